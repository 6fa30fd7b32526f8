package org.talnovik.wfdownloader.linksfetcher;

import java.io.IOException;

/**
 * A link fetch failed. An IOException, since most failures come from the network.
 */
public class LinkFetchException extends IOException {

    public LinkFetchException(String msg) {
        super(msg);
    }

    public LinkFetchException(Throwable cause) {
        super(cause);
    }

    public LinkFetchException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
