package org.talnovik.wfdownloader.linksfetcher.fetch;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Second chance for a page that failed to load: waits the delay, after which the page is tried
 * again. An interrupted wait gives up.
 */
public class RetryPolicy {

    private static final Logger LOGGER = Logger.getLogger(RetryPolicy.class.getName());

    private int delay;

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean shouldRetry(String url) {
        LOGGER.log(Level.INFO, "Retrying {0} in {1} ms", new Object[]{url, delay});
        try {
            Thread.sleep(delay);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
