package org.talnovik.wfdownloader.linksfetcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.talnovik.wfdownloader.utils.WorkQueue;

/**
 * Filters given web links based on a specified filter.
 */
public final class LinkFilter {

    private static final Logger LOGGER = Logger.getLogger(LinkFilter.class.getName());

    /**
     * Guards the result list, the async list and failedLinks, because pool threads write to all of
     * them at the same time.
     */
    private final Object lock = new Object();

    /**
     * Holds links whose attempts all threw, and links stopped by an abort. Every filtering run
     * clears it at its start.
     */
    private Set<WebLink> failedLinks; // Set of failed links while filtering
    private ExecutorService executor;
    /**
     * Read only when a new pool is created, so a change takes effect on the next run. It must be
     * at least 1, or Executors.newFixedThreadPool throws IllegalArgumentException.
     */
    private int threadCount = 10;
    /**
     * Counts retries after the first attempt. The default of 4 allows up to 5 calls to accepts per
     * link.
     */
    private int maxRetries = 4;

    /**
     * Creates a new <b>LinkFilter</b> instance.
     */
    public LinkFilter() {
        this.failedLinks = new HashSet<>();
    }

    /**
     * Blocking variant that runs without an abort handle.
     */
    public List<WebLink> filter(Collection<WebLink> links, final UrlFilter filter) {
        return filterLinks(links, filter, null);
    }

    /**
     * @param filter     the filter to be used for filtering the given links
     * @param abortHandle optional abort handle object used while filtering the links. The current running process can
     *                    be aborted while filtering.
     * @return a list of links which were accepted by the filter
     */
    public List<WebLink> filterLinks(Collection<WebLink> links, final UrlFilter filter, final AbortHandle abortHandle) {
        resetFailedLinks();
        // Every run shuts its pool down, so a shut-down pool is replaced here by a fresh one
        // sized by the current thread count.
        if (this.executor == null || executor.isShutdown()) {
            this.executor = Executors.newFixedThreadPool(getThreadCount());
        }
        // Filled in completion order, not input order. A link the filter rejects is neither added
        // here nor counted as failed.
        final List<WebLink> result = new ArrayList<>();
        for (WebLink link : links) {
            final WebLink wl = link;
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    int retryCount = 0;
                    // Read when the task starts running, so setMaxRetries during a run only
                    // affects tasks that have not started yet.
                    int limit = maxRetries;
                    while (true) {
                        try {
                            // Checked before every attempt, including retries, so an abort also
                            // stops a link that is being retried.
                            checkAborted(abortHandle);
                            if (filter.accepts(wl)) {
                                synchronized (lock) {
                                    result.add(wl);
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "An exception occurred while trying to filter link {0}", wl);
                            LOGGER.log(Level.SEVERE, null, e);
                            // An abort is never retried and goes straight to failedLinks. Any
                            // other exception is retried until retryCount reaches the limit; with
                            // a limit of 0 the first exception already marks the link failed.
                            if (retryCount < limit && !(e instanceof LinkFetchAbortedException)) {
                                retryCount++;
                                LOGGER.log(Level.INFO, "on to {0} filter retry for {1}", new Object[]{retryCount, wl});
                                if (retryCount <= limit) {
                                    continue;
                                }
                            }
                            synchronized (lock) {
                                failedLinks.add(wl);
                            }
                        }
                        return;
                    }
                }
            });
        }
        // No further tasks are accepted after this, but submitted ones still run. The loop waits
        // in 5-minute slices until all of them have finished.
        executor.shutdown();
        try {
            while (!executor.isTerminated()) {
                executor.awaitTermination(5, TimeUnit.MINUTES);
            }
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, null, e);
            System.out.println("Executor was awaiting termination but was interrupted");
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        synchronized (lock) {
            return new ArrayList<>(result);
        }
    }

    /**
     * Returns at once. Accepted links are added to the returned list as they are found, and the
     * list is marked completed once the pool has terminated. The failed set is only final after
     * completion.
     */
    public WorkQueue<WebLink> filterLinksAsync(Collection<WebLink> links, final UrlFilter filter, final AbortHandle abortHandle) {
        resetFailedLinks();
        if (this.executor == null || executor.isShutdown()) {
            this.executor = Executors.newFixedThreadPool(getThreadCount());
        }
        final WorkQueue<WebLink> links2 = new WorkQueue<>();
        for (final WebLink link : links) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    int retryCount = 0;
                    int limit = maxRetries;
                    while (true) {
                        try {
                            checkAborted(abortHandle);
                            if (filter.accepts(link)) {
                                synchronized (lock) {
                                    links2.enqueue(link);
                                }
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "An exception occurred while trying to filter link {0}", link);
                            LOGGER.log(Level.SEVERE, null, e);
                            if (retryCount < limit && !(e instanceof LinkFetchAbortedException)) {
                                retryCount++;
                                LOGGER.log(Level.INFO, "on to {0} filter retry for {1}", new Object[]{retryCount, link});
                                if(retryCount <= limit) {
                                    continue;
                                }
                            }
                            synchronized (lock) {
                                failedLinks.add(link);
                            }
                        }
                        return;
                    }
                }
            });
        }
        executor.shutdown();
        final ExecutorService pool = executor;
        // Runs on its own thread so the caller is not blocked. It marks the list completed even
        // when interrupted.
        Runnable waiter = new Runnable() {
            @Override
            public void run() {
                try {
                    while (!pool.isTerminated()) {
                        pool.awaitTermination(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    LOGGER.log(Level.SEVERE, null, e);
                    System.out.println("Executor awaiting termination but timer expired or interrupted exception");
                }
                links2.setCompleted(true);
            }
        };
        new Thread(waiter).start();

        return links2;
    }

    /**
     * Throws the unchecked LinkFetchAbortedException, which the retry loop treats as final.
     */
    protected void checkAborted(AbortHandle abortHandle) {
        if (abortHandle != null && abortHandle.isAborted()) {
            throw new LinkFetchAbortedException("Link filter process aborted via abort handle");
        }
    }

    /**
     * Resets the failed links that could not be filtered. These are the links causing
     * an exception likely due to connection errors.
     */
    public void resetFailedLinks() {
        // Also called at the start of each run, so failures from an earlier run are lost at that
        // point.
        failedLinks.clear();
    }

    /**
     * @return a set of links that could not be filtered, e.g. links causing an exception
     */
    public Set<WebLink> getFailedLinks() {
        // Returns the live set, not a copy, so it may still grow while an async run is active.
        return failedLinks;
    }

    /**
     * @return the no. of threads to be used for filtering the links
     */
    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Sets the no. of threads to be used for filtering the links.
     *
     * @param concurrentFetchCount number of threads to be used.
     */
    public void setThreadCount(int concurrentFetchCount) {
        this.threadCount = concurrentFetchCount;
    }

    /**
     * Returns the maximal amount of retries for failed filter requests, defaults to a value of {@code 4}.
     *
     * @return the max. amount of retries for failed filter requests
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Sets the maximal amount of retries for failed filter requests.
     *
     * @param maxRetries the max. amount of retries for failed filter requests
     */
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

}
