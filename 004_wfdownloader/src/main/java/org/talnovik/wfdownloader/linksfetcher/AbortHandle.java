/*
 * Stop flag set from one thread; volatile lets a running fetch see it.
 */
package org.talnovik.wfdownloader.linksfetcher;

public final class AbortHandle {

    private volatile boolean aborted;

    public final void abort() {
        aborted = true;
    }

    public final boolean isAborted() {
        return aborted;
    }

}
