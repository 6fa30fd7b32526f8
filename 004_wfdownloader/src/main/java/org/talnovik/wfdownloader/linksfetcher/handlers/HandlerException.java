/*
 * Checked exception that link handlers throw when they cannot collect links, either with a message
 * or wrapping an underlying I/O, script or fetch failure.
 */
package org.talnovik.wfdownloader.linksfetcher.handlers;

public class HandlerException extends Exception {

    public HandlerException() {
    }

    public HandlerException(String message) {
        super(message);
    }

    public HandlerException(Throwable cause) {
        super(cause);
    }

    public HandlerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
