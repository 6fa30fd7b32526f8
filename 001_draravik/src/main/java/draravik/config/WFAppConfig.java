/*
 * Holds application settings as a JAXB XML root bean: caching and auto-load, save and update
 * flags, recent save files, a nested WFProxyConfig and a free-form string property map.
 * createDefault builds the starting values from DraraVik constants and a fresh proxy config. The
 * property map is created lazily under the object's lock, so putProperty and getProperty always
 * get a map to work on, even after it has been set to null.
 */
package draravik.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import draravik.DraraVik;
import draravik.parse.ClassTarget;

@ClassTarget
@XmlRootElement
public class WFAppConfig {

    private boolean cacheLinksAndDocs;
    private boolean autoLoadLastSaveFolder;
    private boolean autoSaveOnExit;
    private boolean autoDownloadMinorUpdates;
    private int cacheExpiry;
    /**
     * createDefault seeds this from DraraVik.lfdVersion.
     */
    private int appLfdVersion;
    private String lastSaveFile;
    private List<String> recentSaveFiles;
    private WFProxyConfig proxyConfig;
    private Map<String, String> propertiesMap;

    /**
     * cacheExpiry becomes 30 * 60 = 1800. autoSaveOnExit stays false, and recentSaveFiles and
     * propertiesMap stay null. The proxy policy is set to USE_SYSTEM_SETTINGS, replacing
     * WFProxyConfig's NO_PROXY field default.
     */
    public static WFAppConfig createDefault() {
        WFAppConfig defConfig = new WFAppConfig();
        defConfig.setAppLfdVersion(DraraVik.lfdVersion);
        defConfig.setCacheLinksAndDocs(true);
        defConfig.setCacheExpiry(30 * 60);
        defConfig.setAutoLoadLastSaveFolder(true);
        defConfig.setAutoDownloadMinorUpdates(true);
        defConfig.setLastSaveFile(DraraVik.batchesFilePath);
        WFProxyConfig proxyConfig = new WFProxyConfig();
        proxyConfig.setProxyPolicy(WFProxyConfig.USE_SYSTEM_SETTINGS);
        proxyConfig.setUseSameProxySettingsForAllProtocols(true);
        defConfig.setProxyConfig(proxyConfig);
        return defConfig;
    }

    public WFProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public void setProxyConfig(WFProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public boolean isCacheLinksAndDocs() {
        return cacheLinksAndDocs;
    }

    public void setCacheLinksAndDocs(boolean cacheLinksAndDocs) {
        this.cacheLinksAndDocs = cacheLinksAndDocs;
    }

    public boolean isAutoLoadLastSaveFolder() {
        return autoLoadLastSaveFolder;
    }

    public void setAutoLoadLastSaveFolder(boolean autoLoadLastSaveFolder) {
        this.autoLoadLastSaveFolder = autoLoadLastSaveFolder;
    }

    public boolean isAutoDownloadMinorUpdates() {
        return autoDownloadMinorUpdates;
    }

    public void setAutoDownloadMinorUpdates(boolean autoDownloadMinorUpdates) {
        this.autoDownloadMinorUpdates = autoDownloadMinorUpdates;
    }

    public String getLastSaveFile() {
        return lastSaveFile;
    }

    public void setLastSaveFile(String lastSaveFile) {
        this.lastSaveFile = lastSaveFile;
    }

    public List<String> getRecentSaveFiles() {
        return recentSaveFiles;
    }

    public void setRecentSaveFiles(List<String> recentSaveFiles) {
        this.recentSaveFiles = recentSaveFiles;
    }

    public int getCacheExpiry() {
        return cacheExpiry;
    }

    public void setCacheExpiry(int cacheExpiry) {
        this.cacheExpiry = cacheExpiry;
    }

    public boolean isAutoSaveOnExit() {
        return autoSaveOnExit;
    }

    public void setAutoSaveOnExit(boolean autoSaveOnExit) {
        this.autoSaveOnExit = autoSaveOnExit;
    }

    /**
     * Synchronized, so two threads calling this on a null map at the same time create only one map
     * and both get it back.
     */
    public synchronized Map<String, String> getPropertiesMap() {
        if(propertiesMap == null)
            propertiesMap = new HashMap<>();
        return propertiesMap;
    }

    /**
     * Passing null here is allowed; the next getPropertiesMap call replaces it with a new empty
     * map.
     */
    public synchronized void setPropertiesMap(Map<String, String> propertiesMap) {
        this.propertiesMap = propertiesMap;
    }

    /**
     * Goes through getPropertiesMap rather than the field, so a null map is created before the
     * put.
     */
    public void putProperty(String name, String value) {
        getPropertiesMap().put(name, value);
    }

    public String getProperty(String name) {
        return getPropertiesMap().get(name);
    }

    public int getAppLfdVersion() {
        return appLfdVersion;
    }

    public void setAppLfdVersion(int configVersion) {
        this.appLfdVersion = configVersion;
    }
}
