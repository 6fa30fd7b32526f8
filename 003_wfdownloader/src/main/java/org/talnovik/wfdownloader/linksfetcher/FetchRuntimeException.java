package org.talnovik.wfdownloader.linksfetcher;

/**
 * Unchecked, so checkAborted in AbstractLinkFetcher can throw it through fetch code that declares
 * only LinkFetchException.
 */
public class FetchRuntimeException extends RuntimeException {

    /**
     * Creates a new instance of <code>FetchRuntimeException</code> without detail message.
     */
    public FetchRuntimeException() {
    }


    /**
     * Constructs an instance of <code>FetchRuntimeException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public FetchRuntimeException(String msg) {
        super(msg);
    }


    public FetchRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * The detail message is the cause's toString, or null when the cause is null.
     */
    public FetchRuntimeException(Throwable cause) {
        super(cause);
    }

    public FetchRuntimeException(
            String message,
            Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace
    ) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
