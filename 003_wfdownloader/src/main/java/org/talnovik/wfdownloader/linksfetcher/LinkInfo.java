/*
 * Wraps a WebLink together with the headers of one request to it. updateInfo opens a connection
 * through HttpUtils and snapshots it in a CachedResponse, and the getters read from that snapshot,
 * returning -1 or null until it exists. fetchAllWithRetries builds LinkInfo objects for many links
 * through CacheWriter.processAll, retrying each link's WebLink.getLinkInfo call.
 */
package org.talnovik.wfdownloader.linksfetcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;

import org.talnovik.wfdownloader.utils.BatchProcessor;
import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.CachedResponse;
import org.talnovik.wfdownloader.utils.HttpUtils;

public class LinkInfo {

    private WebLink webLink;

    private CachedResponse responseInfo;

    public LinkInfo(WebLink webLink) {
        this.webLink = webLink;
    }

    public LinkInfo(String address) {
        webLink = new WebLink(address);
    }

    /**
     * Clears the old snapshot before connecting, so a failed call leaves hasInfo false. An
     * interrupt while opening is rethrown as IOException, and the connection is disconnected
     * whether or not the snapshot was taken.
     */
    public void updateInfo() throws IOException {
        HttpURLConnection con = null;
        responseInfo = null;
        try {
            con = HttpUtils.openConnection(getWebLink());
            responseInfo = new CachedResponse(con);
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public boolean hasInfo() {
        return responseInfo != null;
    }

    public int getResponseCode() {
        if (responseInfo == null) {
            return -1;
        } else {
            return responseInfo.getResponseCode();
        }
    }

    public long getContentLength() {
        if (responseInfo == null) {
            return -1L;
        } else {
            return responseInfo.getContentLength();
        }
    }

    public String getContentType() {
        if (responseInfo == null) {
            return null;
        } else {
            return responseInfo.getContentType();
        }
    }

    /**
     * Prefers the name from the Content-Disposition header and only derives one from the URL when
     * that yields null.
     */
    public String getFileName() {
        if (responseInfo == null) {
            return null;
        }
        String address = webLink.getAddress();
        String fileName = HttpUtils.getFileNameFromContentDisposition(responseInfo.getHeaderField("Content-Disposition"));
        if (fileName == null) {
            fileName = HttpUtils.getFileNameFromUrl(address);
        }
        return fileName;
    }

    public WebLink getWebLink() {
        return webLink;
    }

    /**
     * Cached headers are dropped only when a different object is passed. The check compares
     * references, so a separate but equal WebLink with the same address still clears them.
     */
    public void setWebLink(WebLink webLink) {
        if (this.webLink != webLink) {
            responseInfo = null;
        }
        this.webLink = webLink;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Link: ");
        sb.append(webLink.getAddress())
                .append(" | Filename: ")
                .append(getFileName())
                .append(" | Content-Type: ")
                .append(getContentType())
                .append(" | Content-Length: ")
                .append(getContentLength())
                .append(" bytes");
        return sb.toString();
    }

    /**
     * Defaults to 5 attempts per link and 3 worker threads.
     */
    public static List<LinkInfo> fetchAll(Collection<WebLink> links) throws InterruptedException {
        return fetchAllWithRetries(links, 5, 3);
    }

    public static List<LinkInfo> fetchAllWithRetries(Collection<WebLink> links, final int maxAttempts, final int workerThreads) throws InterruptedException {
        return CacheWriter.processAll(links, new BatchProcessor() {

            // Tries up to maxAttempts times and returns the first success. After all attempts fail
            // it throws an IOException wrapping the last failure; with maxAttempts of zero or less
            // it makes no request and the thrown exception has no cause.
            protected LinkInfo fetchLinkInfo(WebLink link) throws IOException {
                IOException e = null;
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
            protected Object process(Object o) throws IOException {
                return fetchLinkInfo((WebLink) o);
            }
        }, workerThreads);
    }
}
