package org.talnovik.wfdownloader.exceptions;

/**
 * Checked exception for configuration problems, so every caller must catch or declare it.
 */
public class ConfigException extends Exception {

    /**
     * Creates a new instance of <code>ConfigException</code> without detail message.
     */
    public ConfigException() {
    }


    /**
     * Constructs an instance of <code>ConfigException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public ConfigException(String msg) {
        super(msg);
    }

    public ConfigException(String msg, Throwable err) {
        super(msg, err);
    }

    /**
     * The detail message is the cause's toString.
     */
    public ConfigException(Throwable err) {
        super(err);
    }

    public ConfigException(
            String message,
            Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace
    ) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
