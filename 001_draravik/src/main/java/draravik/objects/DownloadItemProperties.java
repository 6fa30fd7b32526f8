/*
 * Plain mutable holder that the properties editor fills in its loadData and writes back in its
 * saveData. It keeps no checks of its own, so until a setter runs the numeric fields are 0, the
 * flags false and the rest null.
 */
package draravik.objects;

import java.util.Map;

import org.talnovik.wfdownloader.FileExistsAction;

/**
 * The editable properties of one download item (WFDownloadItem.getProperties/setProperties):
 * address and credentials, conflict action, timeouts, retries and the request's headers.
 */
public class DownloadItemProperties {

    private String address;
    private String username;
    private String password;
    /**
     * Set from the editor's checkbox about downloading again from the beginning when resuming
     * fails.
     */
    private boolean enableFileRedownloadFromBeginning;
    /**
     * Null until set, in which case the editor's combo shows no choice.
     */
    private FileExistsAction fileExistsAction;
    /**
     * The editor shows both timeouts as milliseconds; nothing here rejects zero or negative
     * values.
     */
    private int connectTimeout;
    private int readTimeout;
    private Map<String, String> headers;
    private boolean ignoreHotlinkProtection;
    /**
     * Defaults to 0. The editor asks for a number, but this setter takes any int.
     */
    private int maxRetries;
    private String referrer;
    /**
     * Any string is stored, though the editor's combo offers only GET, POST and HEAD.
     */
    private String requestMethod;
    private String userAgent;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isEnableFileRedownloadFromBeginning() {
        return enableFileRedownloadFromBeginning;
    }

    public void setEnableFileRedownloadFromBeginning(boolean enableFileRedownloadFromBeginning) {
        this.enableFileRedownloadFromBeginning = enableFileRedownloadFromBeginning;
    }

    public FileExistsAction getFileExistsAction() {
        return fileExistsAction;
    }

    public void setFileExistsAction(FileExistsAction fileExistsAction) {
        this.fileExistsAction = fileExistsAction;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it change this object. On
     * save the editor replaces it with whatever headersEditor.toMap() gives.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public boolean isIgnoreHotlinkProtection() {
        return ignoreHotlinkProtection;
    }

    public void setIgnoreHotlinkProtection(boolean ignoreHotlinkProtection) {
        this.ignoreHotlinkProtection = ignoreHotlinkProtection;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
