/*
 * Gives link fetchers an abortable base: fetch runs fetchWithAbort with a fresh AbortHandle that
 * no other code holds, so that fetch cannot be aborted, and subclasses call checkAborted between
 * steps to stop a running fetch.
 */
package org.talnovik.wfdownloader.linksfetcher;

import java.util.Collection;

public abstract class AbstractLinkFetcher implements LinkFetcher
{

    @Override
    public Collection<WebLink> fetch(String section) throws LinkFetchException
    {
        AbortHandle handle = new AbortHandle();
        return fetchWithAbort(section, handle);
    }



    @Override
    public abstract Collection<WebLink> fetchWithAbort(String section, AbortHandle handle) throws LinkFetchException;



    protected void checkAborted(AbortHandle handle)
    {
        if (handle != null && handle.isAborted())
        {
            throw new FetchRuntimeException("Link fetch aborted via abort handle");
        }
    }
}
