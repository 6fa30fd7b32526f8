/*
 * Holds the update description parsed from the checker's JSON: the full application version, its
 * name and its download page url, plus a separate version number and url for the lfd file.
 */
package draravik.update;

import draravik.parse.ClassTarget;

@ClassTarget
public class UpdateInfo {

    /**
     * Compared against the running minor version, while lfdVersion is compared against the lfd
     * version stored in config.
     */
    private int version;
    private String name;
    private String url;
    
    private int lfdVersion;
    private String lfdUrl;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLfdVersion() {
        return lfdVersion;
    }

    public void setLfdVersion(int lfdVersion) {
        this.lfdVersion = lfdVersion;
    }
    
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLfdUrl() {
        return lfdUrl;
    }

    public void setLfdUrl(String lfdUrl) {
        this.lfdUrl = lfdUrl;
    }
}
