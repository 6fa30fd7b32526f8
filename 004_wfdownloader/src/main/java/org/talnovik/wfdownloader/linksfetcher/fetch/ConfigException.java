package org.talnovik.wfdownloader.linksfetcher.fetch;

/**
 * Exception to throw when task configuration problems are encountered
 */
public class ConfigException extends RuntimeException {

    /**
     * Constructs a new {@link ConfigException} with {@code null} as its
     * detail message.
     */
    public ConfigException() {
    }

    /**
     * Constructs a new {@link ConfigException} with the specified
     * detail message.
     *
     * @param message the detail message. The detail message is saved
     *                for later retrieval by the {@link #getMessage()}
     *                method.
     */
    public ConfigException(final String message) {
        // Unchecked, so it can be thrown without a throws clause. The message is passed on
        // unchanged for getMessage().
        super(message);
    }

}
