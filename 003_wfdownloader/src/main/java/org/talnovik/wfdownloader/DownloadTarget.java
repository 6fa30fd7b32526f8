package org.talnovik.wfdownloader;

/**
 * Credentials for a download that asked for them (HTTP Basic authentication).
 */
public class DownloadTarget {

    private final String username;

    private final String password;

    public DownloadTarget(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
