/*
 * Holds the plain, serializable form of a dictionary: two string-to-string command maps, a regex
 * site-matching flag and a version number. LFDictionary.toSave fills one of these before JSON
 * writing, and toLFDictionary turns a parsed one back into a dictionary.
 */
package draravik.config;

import java.util.Map;

import draravik.parse.ClassTarget;

@ClassTarget
public class LFDSave {

    private Map<String, String> lfsCommandsMap;
    private Map<String, String> customLFSCommandsMap;
    private Boolean enableSiteMatchingViaRegex;
    private int version;

    /**
     * Returns null for a null dictionary instead of throwing; otherwise the copying is done by the
     * dictionary's own toSave.
     */
    public static final LFDSave fromLFD(LFDictionary lfds) {
        if(lfds == null)
            return null;
        return lfds.toSave();
    }

    /**
     * There is no null check here, so a null argument throws NullPointerException. The map
     * references go straight to the constructor, while the flag and version are set afterwards
     * through setters.
     */
    public static final LFDictionary toLFDictionary(LFDSave lfds) {
        LFDictionary lfd = new LFDictionary( lfds.lfsCommandsMap, lfds.customLFSCommandsMap);
        lfd.setEnableSiteMatchingViaRegex(lfds.getEnableSiteMatchingViaRegex());
        lfd.setVersion(lfds.getVersion());
        return lfd;
    }

    public Map<String, String> getLfsCommandsMap() {
        return lfsCommandsMap;
    }

    public void setLfsCommandsMap(Map<String, String> lfsCommandsMap) {
        this.lfsCommandsMap = lfsCommandsMap;
    }

    public Map<String, String> getCustomLFSCommandsMap() {
        return customLFSCommandsMap;
    }

    public void setCustomLFSCommandsMap(Map<String, String> customLFSCommandsMap) {
        this.customLFSCommandsMap = customLFSCommandsMap;
    }

    public Boolean getEnableSiteMatchingViaRegex() {
        return enableSiteMatchingViaRegex;
    }

    public void setEnableSiteMatchingViaRegex(Boolean enableSiteMatchingViaRegex) {
        this.enableSiteMatchingViaRegex = enableSiteMatchingViaRegex;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
