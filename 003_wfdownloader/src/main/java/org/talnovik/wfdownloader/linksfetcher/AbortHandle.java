package org.talnovik.wfdownloader.linksfetcher;

/**
 * Handle used to abort a running link fetch
 *
 */
public final class AbortHandle
{

    private volatile boolean aborted;



    public final void abort()
    {
        // Nothing resets the flag, so a handle aborts once for good.
        aborted = true;
    }



    public final boolean isAborted()
    {
        return aborted;
    }

}
