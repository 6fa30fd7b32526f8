/*
 * Recovers downloads whose links have expired by finding a fresh address from the pages they were
 * reached through. The download callbacks shouldStart and handleResumeDisparity, and
 * retryDownload, all funnel into resolveHttpErrorWithTimeout, which runs resolveHttpError on a
 * worker thread and parks the caller until it ends or is interrupted. resolveHttpError walks the
 * link's recent referral history. For each referral tried, replaceExpiredLink re-fetches links
 * through findLinks and rewrites the WebLink's address in place when a candidate fits the old file
 * size. refreshItem starts the same work in the background, with a RefreshState the caller can use
 * to watch or cancel it.
 */
package draravik;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.talnovik.wfdownloader.FileDownloader;
import org.talnovik.wfdownloader.ResumableBatchDownloader;
import org.talnovik.wfdownloader.linksfetcher.AbortHandle;
import org.talnovik.wfdownloader.linksfetcher.LinkFetchException;
import org.talnovik.wfdownloader.linksfetcher.LinkInfo;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.fetch.LinkFetchListener;
import org.talnovik.wfdownloader.linksfetcher.fetch.ScriptQueryEngine;
import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.HttpUtils;

import draravik.parse.LinksFetcherHelper;
import draravik.objects.WFDownloadItem;

/**
 * Used as a ResumableBatchDownloader.ItemFilter; every public entry point blocks its caller until
 * a resolution attempt ends, except refreshItem, which returns at once.
 */
public class RefreshHandler implements ResumableBatchDownloader.ItemFilter {
    private final String linkRecipe = "goto [absolute 1:<div id=\"streams\"> -> all:<div class=\"vmargin\">] fetch first 1 iframe_src indirectly remove any matching #/yucache.net/# {\n goto [absolute 3:<script>] fetch all textlinks only links matching #/gateway.play#\n} keepLinksReferralHistory ;";

    @Override
    public boolean shouldStart(int responseCode, ResumableBatchDownloader.DownloadItem item,
            FileDownloader downloader) {
        // Passes the real response code, so only 403, 404, 410 or a recoverable 416 leads to a
        // refresh; any other code returns false without fetching anything.
        return resolveHttpErrorWithTimeout(responseCode, item.getFileDownloader());
    }
    
    @Override
    public boolean handleResumeDisparity(WebLink link, ResumableBatchDownloader.DownloadItem item, int responseCode,
            String contentType, String newContentType, long oldFileLength, long newFileLength) {
        
        LOGGER.log(Level.INFO,
                "Handling disparity upon resume for {0} with props Response: {1}, ExpCT: {2}, NewCT: {3}, OldFL: {4}, NewFL: {5}",
                new Object[]{link, responseCode, contentType, newContentType, oldFileLength,
                    newFileLength});
        
        // Refresh only when the expected content type was known and the server now answers with a
        // different one that CacheWriter.containsAny matches against text or html, which points to
        // a page served instead of the file, and only when there is a referring page to fetch
        // links from again.
        if (contentType == null ||
                contentType.equals(newContentType) ||
                !CacheWriter.containsAny(true, newContentType, new String[]{"text", "html"}) ||
                item.getDownloadLink().getReferringPage() == null) {
            
            LOGGER.log(Level.INFO, "Failed to handle disparity upon resume for {0}", link);
            return false;
        }
        
        // retryDownload forces code 410, so the refresh is attempted whatever responseCode was.
        boolean retried = retryDownload(item);
        LOGGER.log(Level.INFO, "Handled disparity upon resume for {0}", link);
        return retried;
    }

    private static final Logger LOGGER
            = Logger.getLogger(RefreshHandler.class.getName());

    /**
     * Uses 410 (Gone) so resolveHttpError always takes its refresh branch; blocks until the
     * attempt ends.
     */
    public boolean retryDownload(ResumableBatchDownloader.DownloadItem item) {
        return resolveHttpErrorWithTimeout(410, item.getFileDownloader());
    }

    public boolean retryWithDownloader(FileDownloader downloader) {
        return resolveHttpErrorWithTimeout(410, downloader);
    }

    /**
     * Runs resolveHttpError on a new thread and parks the caller until the worker sets done; the
     * loop re-checks done because park may return spuriously, and an unpark that comes before park
     * is not lost since it leaves a permit.
     */
    private boolean resolveHttpErrorWithTimeout(int responseCode, FileDownloader downloader) {
        AtomicBoolean done = new AtomicBoolean(false);
        AtomicBoolean handled = new AtomicBoolean();
        final Thread callerThread = Thread.currentThread();
        final AbortHandle abortHandle = new AbortHandle();
        Runnable r = () -> {
            try {
                handled.set(resolveHttpError(responseCode, downloader, abortHandle));
            } finally {
                done.set(true);
                LockSupport.unpark(callerThread);
            }
        };

        Thread thread = new Thread(r);
        thread.start();

        // Wait for the worker, aborting it if the calling thread gets interrupted
        while (!done.get()) {
            LockSupport.park();
            // On interrupt, signal the abort handle and interrupt the worker, wait up to 30
            // seconds for it, then restore the caller's interrupt flag; handled is returned as it
            // stands, so it stays false if the worker has not finished.
            if (Thread.interrupted()) {
                try {
                    abortHandle.abort();
                    thread.interrupt();
                    thread.join(30000);
                    Thread.currentThread().interrupt();
                    break;
                } catch (InterruptedException ex) {
                    // Reached when the caller is interrupted again while joining the worker.
                    LOGGER.log(Level.SEVERE, "timed out waiting", ex);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        return handled.get();
    }

    /**
     * Returns true only if the link address was rewritten or the referral history was cleared;
     * status notifications bracket the attempt, so listeners see RESOLVING_HTTP_ERROR followed by
     * a resolved or unresolved status.
     */
    private boolean resolveHttpError(int responseCode, FileDownloader downloader, AbortHandle abortHandle) {
        boolean resolvedLink = false;
        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN
                || responseCode == HttpURLConnection.HTTP_NOT_FOUND
                || responseCode == HttpURLConnection.HTTP_GONE
                || isRangeErrorRecoverable(responseCode, downloader)) {
            
            WebLink link = downloader.getDownloadLink();
            LOGGER.log(Level.INFO, "about to handle http error {0} for {1}",
                    new Object[]{responseCode, link});
            
            downloader.notifyStatus("RESOLVING_HTTP_ERROR", null);
            
            // A link whose first referral contains the literal checked there counts as resolved
            // just by dropping its referral history, without fetching anything.
            if (clearKissmangaReferral(link)) {
                downloader.notifyStatus("HTTP_ERROR_RESOLVED", null);
                resolvedLink = true;
                return resolvedLink;
            }
            
            List<String> referralHistory = link.getReferralHistory();
            if (!referralHistory.isEmpty()) {
                referralHistory = new ArrayList<>(referralHistory);
                int mayHaveRefreshesConfined = 6;
                int refreshesLimitedTo = 2;
                int referralsCursor = 0;
                int size = referralHistory.size();
                // Only the newest six referrals are scanned, newest first: with 10 entries from is
                // 4, so indices 9 down to 4 are visited; with 3 entries from is 0.
                int from = size -
                        (size > mayHaveRefreshesConfined ?
                        mayHaveRefreshesConfined :
                        size);
                
                ScriptQueryEngine linksFetcher
                        = LinksFetcherHelper.createLinksFetcher();
                linksFetcher.setPageLimit(5);
                for (int i = size - 1; i >= from; i--) {
                    String referral = referralHistory.get(i);
                    if (linksFetcher.isSupported(referral)) {
                        // Only supported referrals count toward the limit of two fetch attempts;
                        // unsupported ones are skipped without using it up.
                        referralsCursor++;
                        
                        if (referralsCursor > refreshesLimitedTo) {
                            break;
                        }
                        
                        try {
                            if ((resolvedLink = replaceExpiredLink(referral, downloader,
                                    linksFetcher, abortHandle))) {
                                break;
                            }
                        } catch (LinkFetchException |
                                InterruptedException ex) {
                            LOGGER.log(Level.SEVERE, "Failed to resolve http error", ex);
                            // A failed fetch moves on to the next referral unless the attempt has
                            // been aborted.
                            if (abortHandle.isAborted()) {
                                break;
                            }
                        }
                    }
                }
            }
                    
            downloader.notifyStatus(resolvedLink ?
                    "HTTP_ERROR_RESOLVED" :
                    "HTTP_ERROR_UNRESOLVED", null);
        }
        if (!resolvedLink) {
            LOGGER.log(Level.INFO, "unable to handle http error {0} for {1}",
                new Object[]{responseCode, downloader.getDownloadAddress()});
        }

        return resolvedLink;
    }

    /**
     * Fetches links from the referral page up to eight times and stops at the first non-empty
     * result. If the listener recorded an InterruptedException, the thread's interrupt flag is set
     * again and retries stop. The last result is returned, which may be null or empty.
     */
    private Collection<WebLink> findLinks(String referral, ScriptQueryEngine linksFetcher,
            String linkRecipe, AbortHandle abortHandle) {
        
        Collection<WebLink> links = null;
        LinkFindingListener linkFindingListener = new LinkFindingListener();
        linksFetcher.setListener(linkFindingListener);
        
        int retries = 8;
        for (int i = 0; i < retries; i++) {
            links = (linkRecipe == null) ?
                linksFetcher.fetchLinks(referral, abortHandle) :
                linksFetcher.fetchLinks(referral, linkRecipe, abortHandle);
            
            if (links != null && !links.isEmpty()) {
                break;
            } else {
                Exception exception = linkFindingListener.getException();
                if (exception != null && exception instanceof InterruptedException) {
                    LOGGER.log(Level.INFO, "InExIsinterruptsillthere?: {0}",
                            Thread.currentThread().isInterrupted());
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        
        LOGGER.log(Level.INFO, "isinterruptsillthere?: {0}",
                Thread.currentThread().isInterrupted());
        return links;
    }

    /**
     * Returns true after rewriting the expired WebLink's address in place, so the downloader
     * holding that link uses the new address. A null fetch result gives false, and the declared
     * exceptions propagate to resolveHttpError, which logs them.
     */
    private boolean replaceExpiredLink(String referral, FileDownloader downloader,
            ScriptQueryEngine linksFetcher,
            AbortHandle abortHandle) throws LinkFetchException, InterruptedException {
        
        boolean replaced = false;
        
        if (linksFetcher.isSupported(referral)) {
            WebLink expiredLink = downloader.getDownloadLink();
            Collection<WebLink> linksToCheck
                = findLinks(referral, linksFetcher, null, abortHandle);
            if (linksToCheck == null) {
                return replaced;
            }
            
            LOGGER.log(Level.INFO,
                    "gotten {0} new links for {1}\nNow about to get reference file size from server to compare with",
                    new Object[]{linksToCheck, expiredLink});

            long fSize;
            try {
                fSize = HttpUtils.getContentLengthOf(downloader.getDownloadLink());
            } catch (Exception ex) {
                // An expired link mostly answers with an error, so its size is unknown.
                fSize = -1;
            }
            // When the server gives no size, fall back to the size stored on the link by
            // WFDownloadItem.
            if (fSize < 0) {
                fSize = WFDownloadItem.getNonStandardLinkSizeProperty(expiredLink);
            }
            LOGGER.log(Level.INFO,
                    "reference file size from server for {0}: {1}\nNow about to get link infos",
                    new Object[]{expiredLink, fSize});

            List<LinkInfo> infos = LinkInfo.fetchInfos(linksToCheck);
            String allInfos = infos.size() + " link infos gotten\n";

            for (LinkInfo info : infos) {
                allInfos += info + "\n";
            }

            LOGGER.log(Level.INFO, "Thread interrupted status: {0}",
                    Thread.currentThread().isInterrupted());
            LOGGER.info(allInfos);

            boolean newLinkFound = false;
            // With a known reference size or data already downloaded, candidates are checked by
            // size; otherwise the first fetched link is taken unchecked.
            if (fSize >= 0 || downloader.getDownloadedBytes() > 0) {
                // Take the first link whose size matches the reference, or the first one when there is no positive reference size
                for (LinkInfo info : infos) {
                    LOGGER.log(Level.INFO, "Expired link: {0} fSize: {1}\nCurrent link: {2} fSize: {3}",
                            new Object[] {expiredLink.getAddress(), fSize, info.getWebLink().getAddress(),
                                info.getContentLength()});
                    // Parsed as (has response info and length equals fSize) or fSize <= 0: with
                    // fSize 0, or -1 when bytes were already downloaded, the first info is taken
                    // whatever its size; with fSize 5000 only a candidate reporting exactly 5000
                    // bytes qualifies.
                    if (info.hasResponseInfo() && info.getContentLength() == fSize ||
                            fSize <= 0) {
                        LOGGER.log(Level.INFO, "About to replace expired link \"{0}\" with \"{1}\"",
                                new Object[] {expiredLink.getAddress(), info.getWebLink().getAddress()});
                        expiredLink.setAddress(info.getWebLink().getAddress());
                        newLinkFound = true;
                        break;
                    }
                }
            } else {
                if (!linksToCheck.isEmpty()) {
                    WebLink link = linksToCheck.iterator().next();
                    LOGGER.log(Level.INFO, "Without reference, about to replace expired link \"{0}\" with \"{1}\"",
                            new Object[] {expiredLink, link.getAddress()});
                    expiredLink.setAddress(link.getAddress());
                    newLinkFound = true;
                }
            }
            
            if (!newLinkFound) {
                if(!linksToCheck.isEmpty()) {
                    LOGGER.log(Level.INFO, "Could not replace expired link {0} via standard means. Will try using some further checks.",
                            expiredLink.getAddress());
                    // Last resort for small reference sizes: with fSize 4000 and no exact match,
                    // the first candidate is accepted and the downloader reset so the download
                    // starts over; a size of 6000 or more, or an unknown one, leaves the link
                    // unchanged.
                    if (fSize > 0 && fSize < 6000) {
                        LinkInfo info = infos.iterator().next();
                        expiredLink.setAddress(info.getWebLink().getAddress());
                        LOGGER.log(Level.INFO, "About to replace expired link \"{0}\" with \"{1}\"",
                                new Object[]{expiredLink.getAddress(), info.getWebLink().getAddress()});
                        expiredLink.setAddress(info.getWebLink().getAddress());
                        downloader.reset();
                        newLinkFound = true;
                    }
                }
            }
            replaced = newLinkFound;
        }
        
        return replaced;
    }
    
    /**
     * Clears the history when its first entry contains the literal; the cast assumes the raw list
     * holds strings.
     */
    private boolean clearKissmangaReferral(WebLink link) {
        List referralHistory;
        if ((referralHistory = link.getReferralHistory()) != null &&
                !referralHistory.isEmpty()
                && ((String) referralHistory.get(0)).contains("kissmanga")) {
            link.setReferralHistory(null);
            return true;
        }
        
        return false;
    }

    /**
     * A 416 counts as recoverable only when the link info has a response whose content type
     * contains text and whose length is at most 50000 bytes, that is, a small text page rather
     * than the file. An IOException from getLinkInfo is logged and gives false.
     */
    private boolean isRangeErrorRecoverable(int responseCode, FileDownloader downloader) {
        if (responseCode == 416) {
            try {
                LinkInfo linkInfo = downloader.getDownloadLink().getLinkInfo();
                if (!linkInfo.hasResponseInfo()) {
                    return false;
                }

                long contentLength = linkInfo.getContentLength();
                String contentType = linkInfo.getContentType();
                if (contentType == null
                        || !contentType.toLowerCase().contains("text")
                        || contentLength > 50000) {
                    return false;
                }

                return true;

            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }

        return false;
    }

    /**
     * Stores the state on the item, then runs the same 410 resolution on a background thread with
     * the state's abort handle, keeping refreshing true while it runs. The thread is recorded
     * before start so cancelRefresh can interrupt it.
     */
    private void refreshItemAsync(WFDownloadItem item, RefreshState state) {
        item.setRefreshStatus(state);
        int responseCode = HttpURLConnection.HTTP_GONE;
        final FileDownloader downloader = item.getDownloadItem().getFileDownloader();
        AtomicBoolean done = new AtomicBoolean(false);
        AtomicBoolean handled = new AtomicBoolean();
        
        Runnable r = () -> {
            try {
                state.setRefreshing(true);
                handled.set(
                    resolveHttpError(responseCode, downloader, state.getAbortHandle())
                );
            } finally {
                done.set(true);
                state.setRefreshing(false);
            }
        };
        
        Thread thread = new Thread(r);
        state.setRefreshThread(thread);
        thread.start();
    }
    
    /**
     * Returns immediately; the outcome is not reported to the caller.
     */
    public void refreshItem(WFDownloadItem item) {
        RefreshState refreshState = new RefreshState();
        
        refreshItemAsync(item, refreshState);
    }

    private void deleteFile(String path) {
        if (path == null) {
            return;
        }
        java.io.File file = new java.io.File(path);
        if (file.exists()
                && !file.isDirectory()) {
            try {
                file.delete();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to delete " + path, e.getMessage());
            }
        }
    }

    /**
     * Records the exception of the latest failed fetch so findLinks can tell an interruption from
     * an empty result; onPageStart clears it so a failure from an earlier page does not carry
     * over.
     */
    private static class LinkFindingListener implements LinkFetchListener {

        private Exception exception;
        
        @Override
        public void onPageStart(String content) {
            exception = null;
        }
        
        @Override
        public void onLink(WebLink link) {
            
        }

        @Override
        public void onFailure(String s,
                boolean completed, Exception e) {
            
            LOGGER.log(Level.INFO, "link finding ended completed {0} ex: {1}",
                    new Object[]{completed, e});
            exception = e;
        }
        
        public Exception getException() {
            return exception;
        }
        
    }
    
    
    /**
     * Shared between the refresh thread and callers; the flags are volatile so isRefreshing sees
     * the worker's latest write. Its constructor is private, so only RefreshHandler creates one.
     */
    public static final class RefreshState {
        private volatile boolean refreshing;
        private volatile Thread refreshThread;
        
        private AbortHandle abortHandle;

        private RefreshState() {
            abortHandle = new AbortHandle();
        }
        
        /**
         * Aborts the fetch through the handle first, then interrupts the thread and forgets it, so
         * a second call only aborts again.
         */
        public void cancelRefresh() {
            getAbortHandle().abort();
            if (refreshThread != null) {
                refreshThread.interrupt();
                setRefreshThread(null);
            }
        }
        
        public boolean isRefreshing() {
            return refreshing;
        }

        private void setRefreshing(boolean refreshing) {
            this.refreshing = refreshing;
        }

        private void setRefreshThread(Thread refreshThread) {
            this.refreshThread = refreshThread;
        }

        private AbortHandle getAbortHandle() {
            return abortHandle;
        }
    }
}
