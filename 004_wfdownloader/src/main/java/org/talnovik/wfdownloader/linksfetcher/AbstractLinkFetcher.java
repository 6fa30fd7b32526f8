/*
 * Base for link fetchers: fetchLinks delegates to fetch with a fresh handle that nobody can abort,
 * and checkAborted lets subclasses stop with LinkFetchAbortedException. A null handle never
 * aborts.
 */
package org.talnovik.wfdownloader.linksfetcher;

import java.util.Collection;

public abstract class AbstractLinkFetcher implements LinkFetcher {

    @Override
    public Collection<WebLink> fetchLinks(String fromPage) throws LinkFetchException {
        return fetch(fromPage, new AbortHandle());
    }

    @Override
    public abstract Collection<WebLink> fetch(String fromPage, AbortHandle abortHandle) throws LinkFetchException;

    protected void checkAborted(AbortHandle abortHandle) {
        if (abortHandle != null && abortHandle.isAborted()) {
            throw new LinkFetchAbortedException("Link fetch aborted via abort handle");
        }
    }

}
