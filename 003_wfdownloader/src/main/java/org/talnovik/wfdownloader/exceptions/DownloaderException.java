package org.talnovik.wfdownloader.exceptions;

/**
 *
 * @message: Message towards the user
 * @cause:   Cause of the exception. This will be some other exception
 */

public class DownloaderException extends Exception
{

    /**
     * Creates a new instance of <code>DownloaderException</code> without detail message.
     */
    public DownloaderException() {
    }


    /**
     * Constructs an instance of <code>DownloaderException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public DownloaderException(String msg) {
        super(msg);
    }

    /**
     * Constructs an instance of <code>DownloaderException</code> with the specified detail message.
     * @param msg the detail message.
     * @param err the error which caused this exception
     */
    public DownloaderException(String msg, Throwable err) {
        super(msg, err);
    }

    /**
     * Wraps another error; the detail message becomes the cause's toString, or null when the cause
     * is null.
     */
    public DownloaderException(Throwable err) {
        super(err);
    }

    /**
     * Lets the caller turn off suppressed exceptions or the stack trace, both of which the other
     * constructors keep enabled.
     */
    public DownloaderException(
            String message,
            Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace
    ) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
    
    
}
