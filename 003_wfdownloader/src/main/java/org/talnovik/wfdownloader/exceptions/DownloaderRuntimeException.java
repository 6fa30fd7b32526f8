package org.talnovik.wfdownloader.exceptions;

/**
 * Unchecked counterpart of DownloaderException: it can be thrown from methods that declare no
 * exceptions, such as callbacks.
 */
public class DownloaderRuntimeException extends RuntimeException
{

    
    /**
     * Creates a new instance of <code>DownloaderRuntimeException</code> without detail message.
     */
    
    public DownloaderRuntimeException()
    {
    }



    /**
     * Constructs an instance of <code>DownloaderRuntimeException</code> with the specified detail message.
     *
     * @param msg the detail message.
     */
    
    public DownloaderRuntimeException(String msg)
    {
        super(msg);
    }



    /**
     * Constructs an instance of <code>DownloaderRuntimeException</code> with the specified detail message.
     *
     * @param msg the detail message.
     * @param err the error which caused this exception
     */
    
    public DownloaderRuntimeException(String msg, Throwable err)
    {
        super(msg, err);
    }



    /**
     * The detail message becomes the cause's toString, or null when the cause is null.
     */
    public DownloaderRuntimeException(Throwable err)
    {
        super(err);
    }



    public DownloaderRuntimeException(
            String message,
            Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace
            )
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
