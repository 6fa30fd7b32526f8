package org.talnovik.wfdownloader.linksfetcher;

/**
 * A link fetch was stopped through its AbortHandle.
 */
public class LinkFetchAbortedException extends FetchRuntimeException {

    public LinkFetchAbortedException(String msg) {
        super(msg);
    }
}
