package org.talnovik.wfdownloader.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper class for an {@link InputStream} which allows to perform read and
 * close operations with a timeout specified
 */
public class TimedInputStream {

    private static final Logger logger = Logger.getLogger(TimedInputStream.class.getName());
    final AtomicBoolean readDone = new AtomicBoolean();
    private final InputStream stream;
    private Exception exception;
    private volatile boolean closeOnInterrupt = false;
    private int readResult = -1;
    private int timeout;
    private enum ReadMode {
        READ_SINGLE,
        READ_RANGE,
        READ_ALL
    }

    /**
     * Creates a new {@link TimedInputStream} of an existing {@link InputStream}
     *
     * @param stream existing {@link InputStream}
     * @param timeout read timeout of the underlying timeout
     */
    public TimedInputStream(InputStream stream, int timeout) {
        this.stream = stream;
        this.timeout = timeout;
    }

    private int performRead(final byte[] buff, final int offset, final int len,
                            final int timeout, final ReadMode mode )
    throws IOException, InterruptedException {
        this.readDone.set(false);
        this.exception = null;
        this.readResult = 0;

        final long timeoutNs = TimeUnit.NANOSECONDS.convert(timeout,
                TimeUnit.MILLISECONDS);
        final long deadline = System.nanoTime() + timeoutNs;
        final Thread thread = Thread.currentThread();
        final AtomicBoolean abandoned = new AtomicBoolean();
        final byte[] target = buff == null ? null : new byte[buff.length];

        Runnable runnable = new Runnable() {
            public void run() {
                int result = 0;
                Exception error = null;
                try {
                    if (mode.equals(ReadMode.READ_ALL)) {
                        result = stream.read(target);
                    } else if (mode.equals(ReadMode.READ_RANGE)) {
                        result = stream.read(target, offset, len);
                    } else if (mode.equals(ReadMode.READ_SINGLE)) {
                        result = stream.read();
                    } else {
                        throw new IllegalArgumentException("Unexpected read mode given");
                    }
                } catch (Exception e) {
                    error = e;
                } finally {
                    synchronized (abandoned) {
                        if (!abandoned.get()) {
                            if (target != null && result > 0) {
                                int start = mode.equals(ReadMode.READ_RANGE) ? offset : 0;
                                System.arraycopy(target, start, buff, start, result);
                            }
                            readResult = result;
                            exception = error;
                            readDone.set(true);
                        }
                    }
                    LockSupport.unpark(thread);
                }
            }
        };
        Thread t = new Thread(runnable);
        t.start();
        while (true) {
            if (Thread.interrupted()) {
                interruptThread(t);
                if (closeOnInterrupt) {
                    closeStreamAsync(stream);
                }
                throw new InterruptedException();
            }
            if (readDone.get()) {
                if (exception != null) {
                    throw new IOException(exception);
                }
                return readResult;
            }
            // no timeout was set
            if (timeoutNs == 0) {
                LockSupport.park(this);
            } else {
                // check for Timeout
                long timeLeft = deadline - System.nanoTime();
                if (timeLeft <= 0) {
                    synchronized (abandoned) {
                        if (!readDone.get()) {
                            abandoned.set(true);
                            throw new SocketTimeoutException(
                                    "Timeout reached before read could be completed");
                        }
                    }
                } else {
                    // not passed yet wait
                    timeLeft = deadline - System.nanoTime();
                    LockSupport.parkNanos(this, timeLeft);
                }
            }
        }
    }

    private void interruptThread(Thread t) {
        try {
            t.interrupt();
        } catch (Exception e) {
            logger.log(Level.SEVERE, null, e);
        }
    }

     /**
     * Reads a single byte with a timeout
     *
     * @return the next byte of data, or <code>-1</code> if the end of the
     *         stream is reached.
     * @throws IOException if an I/O error occurs.
     * @throws InterruptedException  - if the current thread is interrupted
     * @throws SocketTimeoutException - the stream isn't read in the timeout range
     */
    public int read()
    throws IOException, InterruptedException {
         return performRead(null, -1, -1, timeout, ReadMode.READ_SINGLE);
    }

    /**
     * Reads up to <code>byte.length</code> bytes of data from the input stream
     * into an array of bytes until is fully filled or an end of the stream has
     * been reached with a timeout.
     *
     * @param buff
     * @return the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the end of
     *         the stream has been reached.
     * @throws IOException if an I/O error occurs.
     * @throws InterruptedException  - if the current thread is interrupted
     * @throws SocketTimeoutException - the stream isn't read in the timeout range
     */
    public int read(byte[] buff)
    throws IOException, InterruptedException {
         return performRead(buff, -1, -1, timeout, ReadMode.READ_ALL);

    }

    /**
     *
     * @param buff
     * @param offset
     * @param len
     * @return the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the end of
     *         the stream has been reached.
     * @throws IOException if an I/O error occurs.
     * @throws InterruptedException  - if the current thread is interrupted
     * @throws SocketTimeoutException - the stream isn't read in the timeout range
     */
    public int read(byte[] buff, int offset, int len)
    throws IOException, InterruptedException {

        return performRead(buff, offset, len, timeout, ReadMode.READ_RANGE);

    }

    // Closes the stream within a separate thread
    private void closeStreamAsync(final InputStream stream) {

        Thread t = new Thread() {
            public void run() {

                try {
                    stream.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, null, e);
                }

            }
        };
        t.start();

    }

    /**
     * If the current thread is interrupted we may want the underlying stream to
     * be closed.
     *
     * @return wether the stream should be closed if current thread gets
     * interrupted or not.
     */
    public boolean getCloseOnInterrupt() {
        return closeOnInterrupt;
    }

    /**
     * Set this to true if underlying {@link InputStream} should be closed on thread
     * interruption.
     *
     * @param closeOnInterrupt whether underlying stream should be closed on
     * thread interruption.
     */
    public void setCloseOnInterrupt(boolean closeOnInterrupt) {
        this.closeOnInterrupt = closeOnInterrupt;
    }
}
