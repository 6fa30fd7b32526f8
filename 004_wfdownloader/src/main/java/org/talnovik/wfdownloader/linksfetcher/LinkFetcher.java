package org.talnovik.wfdownloader.linksfetcher;

import java.util.Collection;

public interface LinkFetcher {

    /**
     * Extracts all links from the specified web address
     */
    Collection<WebLink> fetchLinks(String fromPage) throws LinkFetchException;

    /**
     * AbstractLinkFetcher implements fetchLinks by calling this with a fresh handle.
     */
    Collection<WebLink> fetch(String fromPage, AbortHandle abortHandle) throws LinkFetchException;
}
