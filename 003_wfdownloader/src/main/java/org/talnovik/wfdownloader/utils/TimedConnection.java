package org.talnovik.wfdownloader.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Logger;

/**
 * Safely establish and close a http connection with a specified timeout.
 *
 */
public class TimedConnection {

    private static final Logger logger = Logger.getLogger(TimedConnection.class.getName());
    private HttpURLConnection connection;
    private Exception exception;
    private volatile boolean completed = false;
    private int responseCode = -1;
    private int connectTimeout;

     /**
     * Creates a timedConnection of an existing {@link HttpURLConnection}.
     *
     * @param connection
     *            existing {@link HttpURLConnection}
     *
     */
    private TimedConnection(HttpURLConnection connection) {
        this.connection = connection;
        connectTimeout = connection.getConnectTimeout();
    }

    private void waitForResponse(int timeoutMillis)
    throws IOException, InterruptedException {

        final long timeout = TimeUnit.NANOSECONDS.convert(timeoutMillis, TimeUnit.MILLISECONDS);
        final long deadline = System.nanoTime() + timeout;
        final Thread thread = Thread.currentThread();

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    responseCode = connection.getResponseCode();
                } catch (Exception e) {
                    exception = e;
                    if (connection != null) {
                        disconnectQuietly(connection);
                    }
                } finally {
                    completed = true;
                    LockSupport.unpark(thread);
                }
            }
        };

        new java.lang.Thread(runnable).start();

        while (true) {
            if (Thread.interrupted()) {
                disconnectQuietly(connection);
                throw new InterruptedException();
            }
            if (completed) {
                if (exception != null) {
                    String url = urlOf(connection);
                    String message = "An exception occurred connecting to " + url;
                    throw new IOException(message, exception);
                }
                return;
            }
            // no timeout was set
            if (timeout == 0) {
                LockSupport.park(this);
            } else {
                // check for Timeout
                if (deadline - System.nanoTime() <= 0) {
                    disconnectQuietly(connection);
                    throw new SocketTimeoutException(
                            "Timeout reached before http connection could be established");
                } else {
                    LockSupport.parkNanos(this, deadline - System.nanoTime());
                }
            }
        }
    }

    private void disconnectQuietly(HttpURLConnection connection) {
        try {
            connection.disconnect();
        } catch (Exception ignored) {
        }
    }

    private int awaitResponseCode()
    throws IOException, InterruptedException {

        if (completed) {
            throw new IllegalStateException(
                    "Can only use this object once on a specific httpURLConnection object");
        }

        try {

            waitForResponse(connectTimeout);
            return responseCode;

        } catch (InterruptedException | SocketTimeoutException e) {
            throw e;
        }
    }

    /**
     * Creates {@link TimedConnection} with the connections timeout set via
     * {@link #connectTimeout}. Before a established {@link HttpURLConnection} is
     * handed over the timeout should be set with {@link HttpURLConnection#setConnectTimeout(int) }
     * This will be the maximum time available to establish a http
     * connection.
     *
     * @param connection An initiated http connection.
     * @return the response code of the established connection.
     * @throws IOException If something goes wrong no connection to the server
     *             could be established
     * @throws InterruptedException - if the current thread is interrupted
     * @throws SocketTimeoutException - the response isn't fetched in the
     *                                timeout range
     */
    public static int fetchResponseCode(HttpURLConnection connection )
    throws IOException, InterruptedException {
        return new TimedConnection(connection).awaitResponseCode();
    }
    
    /**
     * Like {@link TimedConnection#fetchResponseCode(HttpURLConnection) }  but automatically sets the timeout
     * 
     * @param connection
     * @param timeoutMillis
     * @return the response code
     * @throws IOException
     * @throws InterruptedException 
     */
    public static int  fetchResponseCodeWithTimeout(HttpURLConnection connection, int timeoutMillis )
    throws IOException, InterruptedException {
        connection.setConnectTimeout(timeoutMillis);
        return new TimedConnection(connection).awaitResponseCode();
    }
    
    private String urlOf(HttpURLConnection connection) {

        if (connection == null) {
            return null;
        }
        return connection.getURL().toString();

    }
}
