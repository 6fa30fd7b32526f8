package org.talnovik.wfdownloader.linksfetcher.fetch;

import org.talnovik.wfdownloader.linksfetcher.WebLink;

/**
 * Receives crawl progress: the start of each page load, each fetched link, and each failed
 * request, with a flag marking failures reported as permanent.
 */
public interface LinkFetchListener {

    /**
     * To call whenever a page load has started during the crawl process
     * @param pageUrl url of the page being loaded
     */
    void onPageStart(String pageUrl);

    /**
     * To call whenever the crawling code has just fetched a link
     * @param link the link that was just fetched
     */
    void onLink(WebLink link);

    /**
     * To call whenever a request fails
     * @param fetchUrl the url that failed to fetch
     * @param permanent if the failure is permanent
     * @param e the exception thrown
     */
    void onFailure(String fetchUrl, boolean permanent, Exception e);
}
