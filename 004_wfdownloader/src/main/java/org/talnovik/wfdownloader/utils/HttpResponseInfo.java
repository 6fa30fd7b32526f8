/*
 * Copies the status and headers of an HttpURLConnection once, at construction, so later reads need
 * no live connection; the setters change the copied fields but not the header map.
 */
package org.talnovik.wfdownloader.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class HttpResponseInfo {
    private int responseCode;
    private long contentLength;
    private long expiration;
    private long lastModified;
    private String contentType;
    private String contentDisposition;
    private String cookie;
    
    private String responseMessage;
    
    private final Map<String, String> headers;
    
    /**
     * Calling getResponseCode can itself send the request, so an I/O failure surfaces here as
     * IOException. Content length is -1 when unknown, and expiration and lastModified are 0 when
     * the server sent none, as HttpURLConnection reports.
     */
    public HttpResponseInfo(HttpURLConnection conn) throws IOException {
        
        this.responseCode = conn.getResponseCode();
        this.responseMessage = conn.getResponseMessage();
        this.contentLength = conn.getContentLengthLong();
        this.expiration = conn.getExpiration();
        this.lastModified = conn.getLastModified();
        this.contentType = conn.getHeaderField("Content-Type");
        this.contentDisposition = conn.getHeaderField("Content-Disposition");
        // Holds a single Set-Cookie value; with several Set-Cookie headers, getHeaderField returns
        // only the last one.
        this.cookie = conn.getHeaderField("Set-Cookie");
        
        // Each header keeps only its last value for the same reason, and getHeaderField lookups
        // here are case-sensitive on the exact key the connection reported, since this is a plain
        // HashMap.
        this.headers = new HashMap<>();
        for (String name: conn.getHeaderFields().keySet()) {
            headers.put(name, conn.getHeaderField(name));
        }
    }

    public String getHeaderField(String key) {
        return headers.get(key);
    }
    
    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
    
}
