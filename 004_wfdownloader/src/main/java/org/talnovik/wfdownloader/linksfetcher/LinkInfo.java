/*
 * Pairs a WebLink with the HTTP response details from its last successful updateInfo. The getters
 * return null or -1 until then, and again after setWebLink swaps in another link. The static
 * fetchInfos methods get details for many links through CacheWriter.processAll, retrying each link
 * a fixed number of times.
 */
package org.talnovik.wfdownloader.linksfetcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;

import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.HttpResponseInfo;
import org.talnovik.wfdownloader.utils.HttpUtils;
import org.talnovik.wfdownloader.utils.BatchProcessor;

public class LinkInfo {

    private WebLink webLink;

    private HttpResponseInfo responseInfo;

    public LinkInfo(WebLink webLink) {
        this.webLink = webLink;
    }

    public LinkInfo(String address) {
        webLink = new WebLink(address);
    }

    public void updateInfo() throws IOException {
        // Cleared first so a failed request leaves no stale details behind.
        responseInfo = null;
        HttpURLConnection connection = null;
        try {
            connection = HttpUtils.openConnectionFor(getWebLink());
            responseInfo = new HttpResponseInfo(connection);
        } catch (InterruptedException ex) {
            // Wrapped so the method declares only IOException.
            throw new IOException(ex);
        } finally {
            if (connection != null) {
                // Disconnects even when HttpResponseInfo fails, so that class must read what it
                // needs in its constructor.
                connection.disconnect();
            }
        }
    }

    public boolean hasResponseInfo() {
        return responseInfo != null;
    }

    public String getResponseMessage() {
        return responseInfo == null
                ? null
                : responseInfo.getResponseMessage();
    }

    public int getResponseCode() {
        return responseInfo == null
                ? -1
                : responseInfo.getResponseCode();
    }

    public long getContentLength() {
        return responseInfo == null
                ? -1
                : responseInfo.getContentLength();
    }

    public String getContentType() {
        return responseInfo == null
                ? null
                : responseInfo.getContentType();
    }

    /**
     * Prefers the Content-Disposition name and falls back to a name derived from the address when
     * that parse gives null.
     */
    public String getFileName() {
        if (responseInfo == null) {
            return null;
        } else {
            String address = webLink.getAddress();
            String disposition = responseInfo.getContentDisposition();
            String fileName = HttpUtils.parseFileNameFromDisposition(disposition);
            if (fileName == null) {
                fileName = HttpUtils.getFileName(address);
            }
            return fileName;
        }
    }

    public WebLink getWebLink() {
        return webLink;
    }

    public void setWebLink(WebLink webLink) {
        // Compares references, so an equal but distinct WebLink still clears the details.
        if (this.webLink != webLink) {
            responseInfo = null;
        }
        this.webLink = webLink;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Before updateInfo this prints null for the filename and content type, and -1 for the
        // length.
        b.append("Link: ").append(webLink.getAddress()).
                append(" | Filename: ").append(getFileName()).
                append(" | Content-Type: ").append(getContentType()).
                append(" | Content-Length: ").append(getContentLength()).append(" bytes");
        return b.toString();
    }

    /**
     * Uses the default retry count and default thread pool size
     */
    public static List<LinkInfo> fetchInfos(Collection<WebLink> links) throws InterruptedException {
        // Five attempts per link, on three threads.
        return fetchInfosWithRetry(links, 5, 3);
    }

    /**
     * Uses variable retry count and variable thread pool size
     */
    public static List<LinkInfo> fetchInfosWithRetry(Collection<WebLink> links,
            final int maxAttempts, int threadsCount) throws InterruptedException {
        return CacheWriter.processAll(links, new BatchProcessor() {
            protected LinkInfo fetchWithRetry(WebLink link) throws IOException {
                IOException e = null;
                // Each attempt calls getLinkInfo, which builds a fresh LinkInfo and runs
                // updateInfo. After maxAttempts failures the last IOException is rethrown wrapped;
                // with maxAttempts 0 the wrapped cause is null.
                for (int i = 0; i < maxAttempts; i++) {
                    try {
                        return link.getLinkInfo();
                    } catch (IOException ex) {
                        e = ex;
                    }
                }
                throw new IOException(e);
            }

            @Override
            protected Object process(Object object) throws IOException {
                // Because of the cast, every item given to processAll must be a WebLink.
                return fetchWithRetry((WebLink) object);
            }
        }, threadsCount);
    }
}
