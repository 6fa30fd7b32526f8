/*
 * Runs a batch of file downloads. Links or downloaders are wrapped in DownloadItem objects and
 * placed in a queue. An item moves to a processed list when it is handed to a fixed thread pool,
 * and it reports back through a forwarding listener. A background run thread first resubmits
 * unsuccessful processed items, then feeds queued items in rounds capped by the allowed
 * concurrency, which is measured by the DownloadCounter's active count. Items can also be started
 * one at a time; these are tracked in a separate manual list whose emptiness decides when the
 * batch stops being active. All list changes go through one lock, and State captures lists and
 * settings so CacheWriter can save them and setState can rebuild them.
 */
package org.talnovik.wfdownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

import org.talnovik.wfdownloader.exceptions.DownloaderRuntimeException;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.NameValuePair;

public class ResumableBatchDownloader {

    private static final Logger LOGGER =
            Logger.getLogger(ResumableBatchDownloader.class.getName());
    /**
     * Fallback used whenever truncateThreshold is below 1, both for the warning check and for
     * folder-name derivation.
     */
    private static final int defaultTruncateThreshold = 30;
    /**
     * Guards the three item lists, the allowed concurrency value and abortRequested; listener
     * callbacks fired from the add and remove methods run while it is held.
     */
    private final Object lock = new Object();
    /**
     * When true, each submission in the two submit loops prints a line to standard output.
     */
    private boolean debug = true;
    private String name;
    private FolderSaveOptions folderSaveOptions = FolderSaveOptions.DEFAULT;
    /**
     * Thread count used whenever a new executor is created, and the upper bound that
     * setAllowedNumOfConcurrentDls clamps to.
     */
    private int maxAllowableNumOfConcurrentDls = 500;
    /**
     * Soft limit compared with the counter's active count before each submission; it can be
     * changed mid-run and is re-read each round.
     */
    private int allowedNumOfConcurrentDls = 5;
    /**
     * Items not yet handed to the executor, kept in insertion order and polled from the head.
     */
    private Queue<DownloadItem> queuedItems;
    /**
     * Items that were submitted, rejected by the executor, skipped as running or manual, or moved
     * here by startItem.
     */
    private ArrayList<DownloadItem> processedItems;
    /**
     * Items started through DownloadItem methods that have not yet reported a result; while it is
     * non-empty, stop keeps the batch marked active.
     */
    private ArrayList<DownloadItem> manualItems;
    private String parentSaveDir;
    /**
     * Created on demand by either submit loop when null, shut down or terminated, so both phases
     * of one run share the same pool.
     */
    private ExecutorService executor;
    /**
     * Set by each startInBackground call and joined by restart before a new run begins.
     */
    private volatile Thread runThread;
    /**
     * Registered as a progress listener on every item of this batch, through the DownloadItem
     * constructor or rebindItems, so its counts span all items.
     */
    private DownloadCounter downloadCounter;
    private BatchListener batchListener;
    private ItemCallbacks itemCallbacks;
    private ItemFilter itemFilter;
    /**
     * Together with batchActive, started makes up isRunning; ensureNotRunning checks it before
     * reconfiguring or snapshotting.
     */
    private volatile boolean started;
    private volatile boolean batchActive;
    private volatile boolean stopped;
    /**
     * When true, the submit loops end and the final shutdown and completion notice are skipped.
     */
    private volatile boolean abortRequested;
    /**
     * Set true only by shutdownExecutor after a run that was not aborted; while true,
     * startInBackground refuses to start.
     */
    private volatile boolean completed;
    /**
     * These per-item options are copied into each FileDownloader when createDownloadItem builds
     * it, so later changes affect only items created afterwards.
     */
    private volatile boolean createNumberedFileOnFileExists;
    private volatile boolean overwriteExistingFileMode;
    private volatile boolean enableFileRedownloadFromBeginning;
    private volatile boolean handleContentLengthChanges;
    private volatile boolean ignoreHotlinkProtection;
    private volatile boolean truncateNamesForChildFolders;
    /**
     * -1 is passed unchanged to each new FileDownloader, which decides what it means.
     */
    private int maxNumOfRetriesForFailedDownloads = -1;
    private int connectTimeout = -1;
    private int readTimeout = -1;
    private int truncateThreshold = defaultTruncateThreshold;
    /**
     * Headers applied to every link created here; the getter creates an empty map on demand, so a
     * null value never reaches createDownloadItem.
     */
    private Map<String, String> connectionPropertiesMap;

    /**
     * The parent directory may be null, as createFromState does, as long as it is set before links
     * are added.
     */
    public ResumableBatchDownloader(String parentSaveDir) {
        this(parentSaveDir, false);
    }

    /**
     * With applyResumeDefaults true, numbered files, restart from the beginning and
     * content-length-change handling are enabled and overwrite mode is turned off.
     */
    public ResumableBatchDownloader(String parentSaveDir, boolean applyResumeDefaults) {
        this.parentSaveDir = parentSaveDir;
        this.queuedItems = new LinkedList<>();
        this.processedItems = new ArrayList<>();
        this.manualItems = new ArrayList<>();
        this.downloadCounter = new DownloadCounter(this);
        if (applyResumeDefaults) {
            applyCommonDefaults();
        }
    }

    private void applyCommonDefaults() {
        setCreateNumberedFileOnFileExists(true);
        setEnableFileRedownloadFromBeginning(true);
        setOverwriteExistingFileMode(false);
        setHandleContentLengthChanges(true);
    }

    /**
     * Throws while running. Clears all three lists, zeroes the counter and drops the executor
     * reference, so the next run creates a new pool. parentSaveDir is also cleared, but
     * concurrency limits, per-item options, listeners and callbacks are kept.
     */
    public void reset() {
        ensureNotRunning();
        synchronized (lock) {
            queuedItems.clear();
            processedItems.clear();
            manualItems.clear();
            parentSaveDir = null;
            stopped = false;
            abortRequested = false;
            completed = false;
            started = false;
            executor = null;
            downloadCounter.reset();
        }
    }

    /**
     * Same as startInBackground: false if a run is already started or the last run completed.
     */
    public boolean resume() {
        return startInBackground();
    }

    /**
     * Keeps calling shutdownNow and waiting up to 60 seconds until every pool thread has ended. An
     * interrupt during the wait leaves all flags untouched and sends no completion. Otherwise the
     * batch is marked stopped, not started and not completed. Completion is reported here only if
     * no manually managed item is still running; if one is, onItemFinished reports completion when
     * the last of them finishes.
     */
    private void stopDownloading() {
        LOGGER.fine("In stopDL() about to acquired lock.");
        boolean interruptedException = false;
        try {
            ExecutorService executor = this.executor;
            if (executor != null && !executor.isTerminated()) {
                LOGGER.fine("In stopDL() before executor.shutdownNow()");
                boolean tasksEnded = false;
                try {
                    while (!tasksEnded) {
                        LOGGER.fine("In stopDL() trying executor.shutdownNow()");
                        executor.shutdownNow();
                        tasksEnded = executor.
                                awaitTermination(60, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ex) {
                    interruptedException = true;
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        } finally {
            LOGGER.log(Level.FINE, "Number of concurrent downloads in progress after stop {0}",
                    getNumConcurrentDownloads());
        }
        // Runs even after an interrupted wait, so non-manual items in the manual list are always
        // cancelled.
        cancelNonManualItems();
        LOGGER.fine("In stopDL() before leaving1");
        if (!interruptedException) {
            LOGGER.fine("In stopDL() in interr if()");
            setStopped(true);
            LOGGER.fine("In stopDL() if-block setStopped()");
            setStarted(false);
            LOGGER.fine("In stopDL() if-block setStarted()");
            setCompleted(false);
            LOGGER.fine("In stopDL() if-block setRunCompleted()");
            // Only items flagged managedManually can remain at this point, because
            // cancelNonManualItems removed all others.
            boolean batchExhausted = manualItems.isEmpty();
            if (batchExhausted) {
                setBatchActive(false);
                notifyBatchCompleted();
                LOGGER.fine("In stopDL() if-block notifyBatchDownloadCompleted()");
            }
        }
        LOGGER.fine("In stopDL() before leaving2");
    }

    /**
     * Walks the manual list under the lock and removes every item not flagged managedManually,
     * cancelling it first if it is active. cancel blocks, polling every 500 ms, until the
     * downloader stops, so this can take as long as the slowest download takes to react. Flagged
     * items keep running and stay in the list.
     */
    private void cancelNonManualItems() {
        synchronized (lock) {
            if (!manualItems.isEmpty()) {
                Iterator<DownloadItem> iterator = manualItems.iterator();
                while (iterator.hasNext()) {
                    DownloadItem next = iterator.next();
                    System.out.println("ditem in stopmanual");
                    System.out.println(next.isManagedManually() + " " + next.getFileName());
                    if (!next.isManagedManually()) {
                        System.out.println("not managed manually ditem");
                        if (next.isActive()) {
                            next.cancel();
                        }
                        iterator.remove();
                    }
                }
            }
        }
    }

    public void stop() {
        stopDownloading();
    }

    /**
     * Starts a new run only when neither started nor completed is set. prepareForRun sets started
     * before the thread exists, so a second call right after this one returns false. The result is
     * normally true, because started was just set.
     */
    public boolean startInBackground() {
        LOGGER.log(Level.FINER, "in resume: started: {0}"
                + "completed: {1}", new Object[]{
            isBusy(), isCompleted()});
        if (!isStarted() && !isCompleted()) {
            prepareForRun();
            setCompleted(false);
            Runnable mainTask = new Runnable() {
                @Override
                public void run() {
                    // The size is read on the run thread, and notifyQueueChanged also recounts
                    // successes from the processed items before the first progress event.
                    int initialQueueSize = getItemCount();
                    notifyQueueChanged(initialQueueSize);
                    // Failed, canceled or never-run processed items are resubmitted before any
                    // queued item. The 1.5-second pause separates the two phases.
                    resumeItems(getProcessedItems());
                    sleepQuietly(1500);
                    submitQueuedItems(queuedItems);
                }
            };
            // The run thread is a plain non-daemon thread and ends when submitQueuedItems returns.
            runThread = new Thread(mainTask);
            runThread.start();
            return isStarted();
        } else {
            return false;
        }
    }

    /**
     * stop() blocks until the executor ends and the old run thread is then joined, so the new run
     * never overlaps the old one.
     */
    public void restart() {
        LOGGER.fine("restarting batch (now trying to stop current "
                + "batch if in progress)");
        // stop clears completed, so restart also reruns a batch whose previous run had finished
        // normally.
        this.stop();
        // stopped stays false only when stop's wait was interrupted; then there is no join, and
        // startInBackground returns false because started is still true.
        if (isStopped()) {
            joinRunThread();
        }
        LOGGER.fine("restarting batch (stopped current. now trying to resume)");
        this.startInBackground();
        LOGGER.fine("restarting batch (resume successfully executed)");
    }

    /**
     * Skips the join when called on the run thread itself, which would otherwise wait on itself
     * forever. An interrupt while joining is logged and the thread's interrupt flag is restored.
     */
    private void joinRunThread() {
        Thread thread = runThread;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Clears stopped and abortRequested before setting started, so shouldKeepSubmitting is true
     * for the new run.
     */
    private void prepareForRun() {
        setStopped(false);
        setAbortRequested(false);
        setStarted(true);
    }

    /**
     * Polls each processed item's downloader once a second, one item after another, until it
     * reports it is no longer running.
     */
    @Deprecated
    private void waitForRunningDownloads() {
        for (DownloadItem item : processedItems) {
            FileDownloader fileDownloader = item.getFileDownloader();
            while (fileDownloader.isRunning()) {
                LOGGER.log(Level.FINER,
                        "{0} is still running and delaying stop",
                        fileDownloader.getDownloadAddress());
                sleepQuietly(1000);
            }
        }
    }

    /**
     * Throws while running. A processed item with no result yet counts as failed; queued items are
     * never included.
     */
    public List<WebLink> getFailedLinks() {
        ensureNotRunning();
        List<WebLink> failed = new ArrayList<>();
        for (DownloadItem item : processedItems) {
            FileDownloader fileDownloader = item.getFileDownloader();
            DownloadResult fileDlResult = fileDownloader.getDownloadResult();
            boolean success = fileDlResult != null
                    && fileDlResult.isSuccessful();
            if (!success) {
                failed.add(fileDownloader.getDownloadLink());
            }
            LOGGER.log(Level.FINER, "file: {0} | success: {1}",
                    new Object[]{
                        fileDownloader.getDownloadAddress(), success});
        }
        return failed;
    }

    /**
     * Throws while running. Only processed items with a successful result are included, in
     * processed-list order.
     */
    public List<WebLink> getSuccessfulLinks() {
        ensureNotRunning();
        List<WebLink> succeeded = new ArrayList<>();
        for (DownloadItem item : processedItems) {
            FileDownloader fileDownloader = item.getFileDownloader();
            DownloadResult fileDlResult = fileDownloader.getDownloadResult();
            boolean success = fileDlResult != null
                    && fileDlResult.isSuccessful();
            if (success) {
                succeeded.add(fileDownloader.getDownloadLink());
            }
            LOGGER.log(Level.FINER, "file: {0} | success: {1}",
                    new Object[]{
                        fileDownloader.getDownloadAddress(), success});
        }
        return succeeded;
    }

    /**
     * Each outer round reads the active count, then the inner loop polls items while the active
     * count plus this round's submissions stays below the allowed count. For example, with allowed
     * 5 and 3 active, at most 2 items are submitted, then the loop sleeps one second and reads the
     * count again. The loop ends once the queue is empty or submitting should stop; items added
     * after that wait for a later run.
     */
    private void submitQueuedItems(Queue<DownloadItem> queuedItems) {
        if (executor == null
                || executor.isTerminated()
                || executor.isShutdown()) {
            // The pool has the maximum number of threads, so the allowed count alone decides how
            // many downloads run at once.
            executor = Executors.
                    newFixedThreadPool(maxAllowableNumOfConcurrentDls);
        }
        int numSubmit = 0;
        while (shouldKeepSubmitting()) {
            int numConcurrDl = getNumConcurrentDownloads();
            int numAllowed = getAllowedNumOfConcurrentDls();
            System.out.println("numconcurrdl: "
                    + numConcurrDl + " numallowed: "
                    + numAllowed);
            while (shouldKeepSubmitting()
                    && queuedItems.peek() != null
                    && numConcurrDl < numAllowed) {
                DownloadItem downloadItem = null;
                synchronized (lock) {
                    downloadItem = queuedItems.poll();
                    if (downloadItem != null) {
                        // Running or manually managed items are recorded as processed without
                        // being submitted, and they do not count toward this round's limit.
                        if (downloadItem.isManagedManually()
                                || downloadItem.isActive()) {
                            processedItems.add(downloadItem);
                            continue;
                        }
                        FileDownloader fileDownloader1 =
                                downloadItem.getFileDownloader();
                        try {
                            executor.submit(fileDownloader1);
                            processedItems.add(downloadItem);
                        } catch (RejectedExecutionException ex) {
                            // A rejected item still goes to processed, so it is reported as failed
                            // and the next run's resume phase can pick it up.
                            processedItems.add(downloadItem);
                            LOGGER.log(Level.SEVERE, null, ex);
                        }
                        numConcurrDl++;
                        if (debug) {
                            System.out.println("numConcurrdl: " + numConcurrDl + " "
                                    + "[" + ++numSubmit + ". submitted for: "
                                    + fileDownloader1.getDownloadAddress());
                        }
                    } else {
                        // Reached only when another thread emptied the queue between the peek and
                        // the poll.
                        sleepQuietly(1000);
                    }
                }
                // Leaves the inner loop as soon as the last item is taken, so the outer check can
                // end the run without another one-second sleep.
                if (queuedItems.peek() == null) {
                    break;
                }
            }
            if (queuedItems.peek() == null) {
                break;
            }
            sleepQuietly(1000);
        }
        // After an abort request, the executor is left running, started stays true and no
        // completion is sent. After stop(), no completion is sent here either.
        if (!isAbortRequested() && !isStopped()) {
            // shutdownExecutor blocks until every submitted download, including those resubmitted
            // by resumeItems, has finished, so completion is reported only after the last result.
            shutdownExecutor();
            setStarted(false);
            notifyBatchCompleted();
        }
    }

    /**
     * This walks a snapshot of processedItems and takes the lock one item at a time. Running,
     * manually managed or since-removed items are skipped. The round limit works the same way as in
     * submitQueuedItems.
     */
    private void resumeItems(List<DownloadItem> itemsToResume) {
        if (executor == null
                || executor.isTerminated()
                || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(maxAllowableNumOfConcurrentDls);
        }
        int numSubmit = 0;
        Iterator<DownloadItem> iterator = itemsToResume.iterator();
        // The label lets the end-of-snapshot check leave the outer round loop directly.
        outer:
        while (shouldKeepSubmitting()) {
            int numConcurrDl = getNumConcurrentDownloads();
            int numAllowed = getAllowedNumOfConcurrentDls();
            System.out.println("Rnumconcurrdl: "
                    + numConcurrDl + " numallowed: "
                    + numAllowed);
            while (shouldKeepSubmitting()
                    && iterator.hasNext()
                    && numConcurrDl < numAllowed) {
                DownloadItem downloadItem = null;
                synchronized (lock) {
                    downloadItem = iterator.next();
                    // The contains check runs under the lock, so an item removed from the batch
                    // after the snapshot was taken is skipped.
                    if (downloadItem.isManagedManually()
                            || downloadItem.isActive()
                            || !processedItems.contains(downloadItem)) {
                        continue;
                    }
                    FileDownloader fileDownloader =
                            downloadItem.getFileDownloader();

                    DownloadResult downloadResult =
                            fileDownloader.getDownloadResult();

                    // only canceled, failed or never-run downloads are resubmitted
                    if (!fileDownloader.isCanceled()
                            && downloadResult != null
                            && downloadResult.isSuccessful()) {
                        continue;
                    }
                    // Clears any earlier pause or cancel so that a previously cancelled downloader
                    // runs again when the pool starts it.
                    fileDownloader.clearPauseAndCancel();
                    executor.submit(fileDownloader);
                    // Only actual resubmissions count toward the round limit; skipped items pass
                    // through without using a slot.
                    numConcurrDl++;
                    if (debug) {
                        System.out.println("RnumConcurrdl: " + numConcurrDl
                                + " [" + ++numSubmit + ". submitted resume for: "
                                + fileDownloader.getDownloadAddress()
                                + " was succesful: "
                                + (downloadResult != null && downloadResult.isSuccessful()));
                    }
                }
            }
            // Returns without waiting for the resubmitted downloads; the final shutdownExecutor in
            // submitQueuedItems waits for them on the same pool.
            if (!iterator.hasNext()) {
                break outer;
            }
            sleepQuietly(1000);
        }
    }

    /**
     * An interrupt only cuts the sleep short and is logged. Thread.sleep clears the interrupt flag
     * when it throws, so callers keep looping as if nothing happened.
     */
    private void sleepQuietly(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Does nothing, and leaves completed unchanged, when there is no executor or it has already
     * terminated. Otherwise it accepts no new tasks and waits in 30-second steps until all tasks
     * end. completed ends up true unless an abort was requested; an interrupt stops the wait and
     * leaves completed false.
     */
    @Deprecated
    public void shutdownExecutor() {
        if (executor != null && !executor.isTerminated()) {
            executor.shutdown();
            while (!executor.isTerminated()) {
                try {
                    executor.awaitTermination(30, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    setCompleted(false);
                    break;
                }
            }
            setCompleted(!isAbortRequested());
        }
    }

    /**
     * False while running or while any item is still queued. The check uses copies of each item's
     * result, and an item with no result counts as a failure. An empty batch returns true.
     */
    public boolean allItemsSucceeded() {
        if (isRunning()) {
            return false;
        }
        List<DownloadItem> queuedItems = getQueuedItems();
        if (queuedItems != null && !queuedItems.isEmpty()) {
            return false;
        }
        List<DownloadItem> processedItems = getProcessedItems();
        boolean success = true;
        synchronized (lock) {
            for (DownloadItem item : processedItems) {
                DownloadResult downloadResult =
                        item.getDownloadResult();
                if (downloadResult == null
                        || !downloadResult.isSuccessful()) {
                    success = false;
                    break;
                }
            }
        }
        return success;
    }

    /**
     * Besides reporting the new size, it recounts success and failure from the processed items'
     * current results, so progress after a restart starts from what is already done. It is called
     * at the start of a run and when the first manual item starts on an idle batch.
     */
    private void notifyQueueChanged(int newSize) {
        BatchListener batchListener = this.batchListener;
        if (batchListener != null) {
            batchListener.onQueueSizeChanged(newSize);
        }
        downloadCounter.countSuccessfulItems(processedItems);
        notifyProgress();
    }

    /**
     * The queue size reported is queued plus processed items, which is the batch's total item
     * count, not just what is still waiting.
     */
    private void notifyProgress() {
        BatchListener batchListener = this.getBatchListener();
        if (batchListener != null) {
            int currentQueueSize = getItemCount();
            int numSuccessful = downloadCounter.getSuccessCount();
            int numFailed = downloadCounter.getFailedCount();
            batchListener.onProgress(currentQueueSize,
                    numSuccessful, numFailed);
        }
    }

    /**
     * Wraps the single item in a one-element list, because listeners only receive list-based add
     * and remove events.
     */
    private void notifyItemChanged(DownloadItem item, boolean added) {
        BatchListener batchListener = this.getBatchListener();
        if (batchListener != null) {
            List<DownloadItem> changeItem = new ArrayList<>();
            changeItem.add(item);
            if (added) {
                batchListener.onItemsAdded(changeItem);
            } else {
                batchListener.onItemsRemoved(changeItem);
            }
        }
    }

    private void notifyItemsChanged(List<DownloadItem> items, boolean added) {
        BatchListener batchListener = this.getBatchListener();
        if (batchListener != null) {
            if (added) {
                batchListener.onItemsAdded(items);
            } else {
                batchListener.onItemsRemoved(items);
            }
        }
    }

    /**
     * The first argument is the current total item count, queued plus processed, and the totals
     * come from the shared counter.
     */
    private void notifyBatchCompleted() {
        if (batchListener != null) {
            int currentQueueSize = getItemCount();
            int totalSuccess = downloadCounter.getSuccessCount();
            int totalFailed = downloadCounter.getFailedCount();
            batchListener.onBatchCompleted(currentQueueSize,
                    totalSuccess, totalFailed);
        }
    }

    /**
     * Looks in the queue first and then in the processed list; the manual list is not touched.
     * Listeners are notified only when an item was actually removed, and they are called while the
     * lock is held.
     */
    private boolean removeItem(DownloadItem item) {
        synchronized (lock) {
            boolean removed = false;
            removed = queuedItems.remove(item);
            if (!removed) {
                removed = processedItems.remove(item);
            }
            if (removed) {
                notifyItemChanged(item, false);
                notifyProgress();
            }
            return removed;
        }
    }

    /**
     * The item is built before the lock is taken. A progress event follows only if the batch is
     * busy, because an idle batch reports progress when its next run starts.
     */
    public DownloadItem addLink(WebLink linkToDownload) {
        DownloadItem dItem = createDownloadItem(linkToDownload);
        synchronized (lock) {
            queuedItems.add(dItem);
            notifyItemChanged(dItem, true);
            if (isBusy()) {
                notifyProgress();
            }
        }
        return dItem;
    }

    /**
     * Chooses the save directory, merges header properties and builds a FileDownloader configured
     * from the batch's current options. A CustomFolderName property on the link overrides the
     * folder option. DEFAULT, GROUP_ITEMS_BY_URL_DIRECTORY_SHORT and any unlisted value, including
     * null, all use the short URL-derived name; the LONG option uses the long form, and
     * ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER saves straight into parentSaveDir with no child folder
     * name to check.
     */
    private DownloadItem createDownloadItem(WebLink linkToDownload) {
        Map<String, String> defaultConnectionProps = this.getConnectionPropertiesMap();
        FolderSaveOptions folderChoice = this.getFolderSaveOptions();
        String folderName = linkToDownload.getProperty("CustomFolderName");
        String saveDir;
        if (folderName != null) {
            saveDir = parentSaveDir + File.separator + folderName;
        } else if (FolderSaveOptions.DEFAULT.equals(folderChoice)) {
            folderName = computeFolderName(linkToDownload.getAddress(), true, isTruncateNamesForChildFolders());
            saveDir = parentSaveDir + File.separator + folderName;
        } else if (FolderSaveOptions.ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER.equals(folderChoice)) {
            saveDir = parentSaveDir;
        } else if (FolderSaveOptions.GROUP_ITEMS_BY_URL_DIRECTORY_SHORT.equals(folderChoice)) {
            folderName = computeFolderName(linkToDownload.getAddress(), true, isTruncateNamesForChildFolders());
            saveDir = parentSaveDir + File.separator + folderName;
        } else if (FolderSaveOptions.GROUP_ITEMS_BY_URL_DIRECTORY_LONG.equals(folderChoice)) {
            folderName = computeFolderName(linkToDownload.getAddress(), false, isTruncateNamesForChildFolders());
            saveDir = parentSaveDir + File.separator + folderName;
        } else {
            folderName = computeFolderName(linkToDownload.getAddress(), true, isTruncateNamesForChildFolders());
            saveDir = parentSaveDir + File.separator + folderName;
        }
        if (folderName != null) {
            warnIfFolderNameTooLong(folderName);
        }
        // Link-specific values win over batch defaults: defaults {A=1, B=2} with link values {B=3}
        // give {A=1, B=3}. A link without its own map gets the batch's map object itself, so later
        // edits to that map are seen by the link.
        Map<String, String> linkSpecificProps = linkToDownload.getHeaderPropertiesMap();
        if (linkSpecificProps == null) {
            linkToDownload.setHeaderPropertiesMap(defaultConnectionProps);
        } else {
            Map<String, String> mergedProps = new HashMap<>(defaultConnectionProps);
            mergedProps.putAll(linkSpecificProps);
            linkToDownload.setHeaderPropertiesMap(mergedProps);
        }
        // Timeouts, retry count and file-handling flags are copied now; changing the batch setters
        // later does not reach this downloader.
        FileDownloader fileDownloader = new FileDownloader(linkToDownload, saveDir);
        fileDownloader.setConnectTimeOut(getConnectTimeout());
        fileDownloader.setReadTimeOut(getReadTimeout());
        fileDownloader.setCreateNumberedFileOnFileExists(isCreateNumberedFileOnFileExists());
        fileDownloader.setEnableFileRedownloadFromBeginning(isEnableFileRedownloadFromBeginning());
        fileDownloader.setHandleContentLengthChanges(isHandleContentLengthChanges());
        fileDownloader.setMaxNumOfRetriesForFailedDownloads(maxNumOfRetriesForFailedDownloads);
        fileDownloader.setOverwriteExistingFileMode(isOverwriteExistingFileMode());
        fileDownloader.setIgnoreHotlinkProtection(isIgnoreHotlinkProtection());
        return new DownloadItem(fileDownloader, this);
    }

    /**
     * The caller's downloader keeps its own settings, since no batch option is applied. The
     * DownloadItem constructor still replaces its progress listener, callbacks and response-code
     * handler and registers the counter.
     */
    private DownloadItem wrapDownloader(FileDownloader fileDownloader) {
        return new DownloadItem(fileDownloader, this);
    }

    public DownloadItem addDownloader(FileDownloader downloader) {
        DownloadItem dItem = wrapDownloader(downloader);
        synchronized (lock) {
            queuedItems.add(dItem);
            notifyItemChanged(dItem, true);
            if (isBusy()) {
                notifyProgress();
            }
        }
        return dItem;
    }

    /**
     * Returns null, not an empty list, for null or empty input. All items are built before the
     * lock is taken, then queued in one step and announced to listeners as one event.
     */
    public List<DownloadItem> addLinkUrls(Collection<String> linksToAdd) {
        if (linksToAdd == null || linksToAdd.isEmpty()) {
            return null;
        }
        List<DownloadItem> dItems = new ArrayList<>();
        for (WebLink link : WebLink.toWebLinks(linksToAdd)) {
            DownloadItem dItem = createDownloadItem(link);
            dItems.add(dItem);
        }
        synchronized (lock) {
            queuedItems.addAll(dItems);
            notifyItemsChanged(dItems, true);
            if (isBusy()) {
                notifyProgress();
            }
        }
        return dItems;
    }

    /**
     * Same flow as addLinkUrls, but for ready-made WebLink objects; null or empty input returns
     * null.
     */
    public List<DownloadItem> addLinks(List<WebLink> linksToAdd) {
        if (linksToAdd == null || linksToAdd.isEmpty()) {
            return null;
        }
        List<DownloadItem> dItems = new ArrayList<>();
        for (WebLink link : linksToAdd) {
            DownloadItem dItem = createDownloadItem(link);
            dItems.add(dItem);
        }
        synchronized (lock) {
            queuedItems.addAll(dItems);
            notifyItemsChanged(dItems, true);
            if (isBusy()) {
                notifyProgress();
            }
        }
        return dItems;
    }

    /**
     * Wraps caller-built downloaders without applying batch options; null or empty input returns
     * null.
     */
    public List<DownloadItem> addDownloaders(List<FileDownloader> downloaders) {
        if (downloaders == null || downloaders.isEmpty()) {
            return null;
        }
        List<DownloadItem> dItems = new ArrayList<>();
        for (FileDownloader d : downloaders) {
            DownloadItem downloadItem = wrapDownloader(d);
            dItems.add(downloadItem);
        }
        synchronized (lock) {
            queuedItems.addAll(dItems);
            notifyItemsChanged(dItems, true);
            if (isBusy()) {
                notifyProgress();
            }
        }
        return dItems;
    }

    /**
     * Processed items come first, then queued items. The list is an unmodifiable snapshot, but the
     * items in it are the live objects.
     */
    public List<DownloadItem> getAllItems() {
        List<DownloadItem> copy = new ArrayList<>();
        synchronized (lock) {
            copy.addAll(processedItems);
            copy.addAll(queuedItems);
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Snapshot copy taken under the lock; resumeItems iterates one of these so it does not
     * conflict with additions to the processed list.
     */
    public List<DownloadItem> getProcessedItems() {
        List<DownloadItem> copy = new ArrayList<>();
        synchronized (lock) {
            copy.addAll(processedItems);
        }
        return Collections.unmodifiableList(copy);
    }

    public List<DownloadItem> getQueuedItems() {
        List<DownloadItem> copy = new ArrayList<>();
        synchronized (lock) {
            copy.addAll(queuedItems);
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Called by DownloadItem before it starts its own downloader. It records the item as manual
     * and moves it from the queue to processed, so the submit loop will not also submit it, then
     * marks the batch active. The recount and queue-size notice happen only for the first manual
     * start on an idle batch: no background run and not already active. An item already in
     * processed stays where it is.
     */
    private void startItem(DownloadItem item) {
        synchronized (lock) {
            final boolean wasBatchActive = this.isBatchActive();
            if (!manualItems.contains(item)) {
                manualItems.add(item);
            }
            if (queuedItems.contains(item)) {
                queuedItems.remove(item);
                if (!processedItems.contains(item)) {
                    processedItems.add(item);
                }
            }
            setBatchActive(true);
            if (!isStarted() && !wasBatchActive) {
                final int initialQueueSize = ResumableBatchDownloader.this.getItemCount();
                ResumableBatchDownloader.this.notifyQueueChanged(initialQueueSize);
            }
        }
    }

    /**
     * Called after every item result, including items run by the executor, but it acts only while
     * manual items exist. When the last manual item finishes, the batch stops being active, and
     * completion is reported if no background run is going. Removing an item that is not in the
     * list changes nothing.
     */
    private void onItemFinished(DownloadItem item) {
        synchronized (lock) {
            if (!manualItems.isEmpty()) {
                final boolean wasBatchActive = ResumableBatchDownloader.this.isBatchActive();
                manualItems.remove(item);
                if (manualItems.isEmpty() && wasBatchActive) {
                    ResumableBatchDownloader.this.setBatchActive(false);
                }
                // This fires once the last manually started item finishes while no background run
                // is going.
                if (manualItems.isEmpty() && !ResumableBatchDownloader.this.isStarted()) {
                    notifyBatchCompleted();
                }
            }
        }
    }

    public String getParentSaveDir() {
        return parentSaveDir;
    }

    /**
     * Affects only items created afterwards, because each item's save directory is computed once
     * in createDownloadItem.
     */
    public void setParentSaveDir(String parentSaveDir) {
        this.parentSaveDir = parentSaveDir;
    }

    public int getMaxAllowableNumOfConcurrentDls() {
        return maxAllowableNumOfConcurrentDls;
    }

    /**
     * Throws while running, because the pool size is fixed when the executor is created. It does
     * not lower the current allowed count: allowed 5 with a new maximum of 3 stays 5, but only 3
     * pool threads can run.
     */
    public void setMaxAllowableNumOfConcurrentDls(int newValue) {
        ensureNotRunning();
        maxAllowableNumOfConcurrentDls = newValue;
    }

    public int getAllowedNumOfConcurrentDls() {
        return allowedNumOfConcurrentDls;
    }

    /**
     * Values above the maximum are clamped: with a maximum of 500, a request of 800 stores 500.
     * There is no lower bound; with 0 or less, every round submits nothing and the run loop keeps
     * polling once a second.
     */
    public void setAllowedNumOfConcurrentDls(int newValue) {
        int maxAllowedNum = getMaxAllowableNumOfConcurrentDls();
        if (newValue > maxAllowedNum) {
            newValue = maxAllowedNum;
        }
        synchronized (lock) {
            allowedNumOfConcurrentDls = newValue;
        }
    }

    public BatchListener getBatchListener() {
        return batchListener;
    }

    public void setBatchListener(BatchListener ml) {
        batchListener = ml;
    }

    /**
     * The counter adds one on each item start and subtracts one on each result, across every item
     * of the batch, including manually started ones.
     */
    public int getNumConcurrentDownloads() {
        return downloadCounter.getActiveCount();
    }

    /**
     * Manually started items are counted through the processed list, after startItem has moved
     * them there.
     */
    private int getItemCount() {
        return queuedItems.size() + processedItems.size();
    }

    public boolean isRunning() {
        return isBusy();
    }

    /**
     * True during a background run, or while any manually started item has not finished.
     */
    private boolean isBusy() {
        return isStarted() || isBatchActive();
    }

    private void setStarted(boolean started) {
        this.started = started;
    }

    private boolean isStarted() {
        return started;
    }

    public void setBatchActive(boolean batchActive) {
        this.batchActive = batchActive;
    }

    private boolean isBatchActive() {
        return batchActive;
    }

    public boolean isCompleted() {
        return completed;
    }

    private void setCompleted(boolean completed) {
        this.completed = completed;
    }

    private boolean isStopped() {
        return stopped;
    }

    private void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Read and written under the lock, unlike the other flags, which rely only on being volatile.
     */
    private boolean isAbortRequested() {
        synchronized (lock) {
            return abortRequested;
        }
    }

    private void setAbortRequested(boolean abortRequested) {
        synchronized (lock) {
            this.abortRequested = abortRequested;
        }
    }

    public boolean isAborted() {
        return isAbortRequested();
    }

    /**
     * Checked before every round and every submission, so stop or an abort ends submission within
     * at most one sleep interval.
     */
    private boolean shouldKeepSubmitting() {
        return isStarted() && !isAbortRequested() && !isStopped();
    }

    /**
     * getState throws while the batch is running, so nothing is written in that case.
     */
    public void writeState(OutputStream outputStream)
            throws JAXBException {
        CacheWriter.marshal(getState(), outputStream);
    }

    /**
     * Overwrites the file, and the stream is closed even if marshalling fails.
     */
    public void saveState(File cacheFile)
            throws IOException, JAXBException {
        try (final FileOutputStream fos = new FileOutputStream(cacheFile)) {
            writeState(fos);
        }
    }

    /**
     * Returns false when unmarshalling yields no state. Otherwise setState replaces everything,
     * and it throws if the batch is running.
     */
    public boolean readState(InputStream inputStream)
            throws JAXBException, XMLStreamException {
        State state = CacheWriter.unmarshal(inputStream, State.class);
        if (state != null) {
            setState(state);
            return true;
        }
        return false;
    }

    public boolean loadState(File cacheFile)
            throws IOException,
            JAXBException, XMLStreamException {
        try (final FileInputStream fis = new FileInputStream(cacheFile)) {
            return readState(fis);
        }
    }

    /**
     * Throws while running. Each item is stored as its downloader's saved state, processed and
     * queued separately, and the header map becomes a list of name-value pairs.
     */
    public State getState() {
        ensureNotRunning();
        final State batchState = new State(processedItems, queuedItems);
        batchState.setAllowedNumOfConcurrentDls(allowedNumOfConcurrentDls);
        batchState.setMaxAllowableNumOfConcurrentDls(maxAllowableNumOfConcurrentDls);
        batchState.setName(name);
        batchState.setParentSaveDir(parentSaveDir);
        batchState.setFolderSaveOptions(folderSaveOptions);
        batchState.setConnectionProperties(CacheWriter.
                toNameValuePairs(getConnectionPropertiesMap()));
        batchState.setCreateNumberedFileOnFileExists(createNumberedFileOnFileExists);
        batchState.setOverwriteExistingFileMode(overwriteExistingFileMode);
        batchState.setEnableFileRedownloadFromBeginning(enableFileRedownloadFromBeginning);
        batchState.setHandleContentLengthChanges(handleContentLengthChanges);
        batchState.setIgnoreHotlinkProtection(ignoreHotlinkProtection);
        batchState.setTruncateNamesForChildFolders(truncateNamesForChildFolders);
        batchState.setMaxNumOfRetriesForFailedDownloads(maxNumOfRetriesForFailedDownloads);
        batchState.setConnectTimeout(connectTimeout);
        batchState.setReadTimeout(readTimeout);
        batchState.setTruncateThreshold(truncateThreshold);
        return batchState;
    }

    /**
     * reset() runs first and clears parentSaveDir with the lists, so the saved directory must be
     * restored afterwards. The maximum is applied before the allowed count, so it is clamped
     * against the saved maximum.
     */
    public void setState(State state) {
        ensureNotRunning();
        reset();
        // Restored items are built with no parent batch; rebindItems attaches them to this batch
        // and its counter before they can report events.
        processedItems.addAll(state.restoreProcessedItems());
        rebindItems(processedItems);
        queuedItems.addAll(state.restoreQueuedItems());
        rebindItems(queuedItems);
        // Replaces the header map, so only items created after this call see the restored headers.
        setConnectionPropertiesMap(CacheWriter.toMap(state.getConnectionProperties()));
        setMaxAllowableNumOfConcurrentDls(state.getMaxAllowableNumOfConcurrentDls());
        setAllowedNumOfConcurrentDls(state.getAllowedNumOfConcurrentDls());
        setFolderSaveOptions(state.getFolderSaveOptions());
        setName(state.getName());
        setParentSaveDir(state.getParentSaveDir());
        setCreateNumberedFileOnFileExists(state.isCreateNumberedFileOnFileExists());
        setOverwriteExistingFileMode(state.isOverwriteExistingFileMode());
        setEnableFileRedownloadFromBeginning(state.isEnableFileRedownloadFromBeginning());
        setHandleContentLengthChanges(state.isHandleContentLengthChanges());
        setIgnoreHotlinkProtection(state.isIgnoreHotlinkProtection());
        setTruncateNamesForChildFolders(state.isTruncateNamesForChildFolders());
        setMaxNumOfRetriesForFailedDownloads(state.getMaxNumOfRetriesForFailedDownloads());
        setConnectTimeout(state.getConnectTimeout());
        setReadTimeout(state.getReadTimeout());
        setTruncateThreshold(state.getTruncateThreshold());
    }

    /**
     * The null parent directory is a placeholder that setState replaces with the saved one.
     */
    public static ResumableBatchDownloader createFromState(State state) {
        ResumableBatchDownloader batch = new ResumableBatchDownloader(null);
        batch.setState(state);
        return batch;
    }

    /**
     * addListener ignores duplicates, so binding an item twice does not double its counts.
     */
    private void rebindItems(Collection<DownloadItem> items) {
        for (DownloadItem item : items) {
            item.setParentBatch(this);
            item.addListener(this.downloadCounter);
        }
    }

    /**
     * Running means a background run is started or a manual item is still in progress; both must
     * end before this passes.
     */
    private void ensureNotRunning() {
        if (isRunning()) {
            throw new DownloaderRuntimeException("The batch "
                    + "downloader is still running, "
                    + "first stop it.");
        }
    }

    public FolderSaveOptions getFolderSaveOptions() {
        return folderSaveOptions;
    }

    public void setFolderSaveOptions(FolderSaveOptions folderSaveOptions) {
        this.folderSaveOptions = folderSaveOptions;
    }

    public boolean isCreateNumberedFileOnFileExists() {
        return createNumberedFileOnFileExists;
    }

    public void setCreateNumberedFileOnFileExists(boolean createNumberedFileOnFileExists) {
        this.createNumberedFileOnFileExists = createNumberedFileOnFileExists;
    }

    public boolean isOverwriteExistingFileMode() {
        return overwriteExistingFileMode;
    }

    public void setOverwriteExistingFileMode(boolean overwriteExistingFileMode) {
        this.overwriteExistingFileMode = overwriteExistingFileMode;
    }

    public boolean isEnableFileRedownloadFromBeginning() {
        return enableFileRedownloadFromBeginning;
    }

    public void setEnableFileRedownloadFromBeginning(boolean enableFileRedownloadFromBeginning) {
        this.enableFileRedownloadFromBeginning = enableFileRedownloadFromBeginning;
    }

    public boolean isHandleContentLengthChanges() {
        return handleContentLengthChanges;
    }

    public void setHandleContentLengthChanges(boolean handleContentLengthChanges) {
        this.handleContentLengthChanges = handleContentLengthChanges;
    }

    public int getMaxNumOfRetriesForFailedDownloads() {
        return maxNumOfRetriesForFailedDownloads;
    }

    public void setMaxNumOfRetriesForFailedDownloads(int maxNumOfRetriesForFailedDownloads) {
        this.maxNumOfRetriesForFailedDownloads = maxNumOfRetriesForFailedDownloads;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public ItemCallbacks getItemCallbacks() {
        return itemCallbacks;
    }

    public void setItemCallbacks(ItemCallbacks itemCallbacks) {
        this.itemCallbacks = itemCallbacks;
    }

    /**
     * Returns the live map, not a copy: edits made through it affect every link created
     * afterwards. Setting null makes the next call create a fresh empty map.
     */
    public Map<String, String> getConnectionPropertiesMap() {
        if (connectionPropertiesMap == null) {
            connectionPropertiesMap = new HashMap<>();
        }
        return connectionPropertiesMap;
    }

    public void setConnectionPropertiesMap(Map<String, String> connectionProperties) {
        this.connectionPropertiesMap = connectionProperties;
    }

    public boolean isIgnoreHotlinkProtection() {
        return ignoreHotlinkProtection;
    }

    public void setIgnoreHotlinkProtection(boolean ignoreHotlinkProtection) {
        this.ignoreHotlinkProtection = ignoreHotlinkProtection;
    }

    public ItemFilter getItemFilter() {
        return itemFilter;
    }

    public void setItemFilter(ItemFilter itemFilter) {
        this.itemFilter = itemFilter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTruncateNamesForChildFolders() {
        return truncateNamesForChildFolders;
    }

    public void setTruncateNamesForChildFolders(boolean truncateNamesForChildFolders) {
        this.truncateNamesForChildFolders = truncateNamesForChildFolders;
    }

    public int getTruncateThreshold() {
        return truncateThreshold;
    }

    public void setTruncateThreshold(int truncateThreshold) {
        this.truncateThreshold = truncateThreshold;
    }

    /**
     * Only logs and leaves the name unchanged. A threshold below 1 falls back to 30, so with
     * threshold 0 a 42-character name logs a warning.
     */
    private void warnIfFolderNameTooLong(String folderName) {
        int limit = getTruncateThreshold();
        if (limit < 1) {
            limit = defaultTruncateThreshold;
        }
        if (folderName != null && folderName.length() > limit) {
            LOGGER.log(Level.WARNING, "Child folder name of \"{0}\" is greater than threshold of {1}",
                    new Object[]{folderName, limit});
        }
    }

    /**
     * shortForm is true for every option except GROUP_ITEMS_BY_URL_DIRECTORY_LONG. Truncation,
     * when enabled, is applied by FileDownloader with the effective limit, which is 30 whenever
     * the threshold is below 1.
     */
    private String computeFolderName(String url, boolean shortForm, boolean truncate) {
        int limit = getTruncateThreshold();
        if (limit < 1) {
            limit = defaultTruncateThreshold;
        }
        return FileDownloader.deriveNameFromUrl(url, shortForm, truncate, limit);
    }

    /**
     * Every option except ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER puts each item in a child folder under
     * parentSaveDir, unless the link names its own folder.
     */
    public static enum FolderSaveOptions {

        DEFAULT,
        ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER,
        GROUP_ITEMS_BY_URL_DIRECTORY_SHORT,
        GROUP_ITEMS_BY_URL_DIRECTORY_LONG;
    }

    /**
     * A single progress listener shared by every item of one batch, keeping running totals of
     * active, successful and failed downloads. Counts change under its own monitor, and progress
     * reports are pushed to the batch listener from a small worker pool rather than from the
     * download thread.
     */
    private static class DownloadCounter implements FileDownloader.ProgressListener {

        private ResumableBatchDownloader batchDownloader;
        private int successCount;
        private int failedCount;
        /**
         * Read by the submit loops on the run thread while download threads change it.
         */
        private volatile int activeCount;
        private ExecutorService workers;

        public DownloadCounter(ResumableBatchDownloader batch) {
            this.batchDownloader = batch;
            // Daemon threads: the pool lives as long as the batch and must not keep the process alive.
            workers = Executors.newFixedThreadPool(3, runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
        }

        @Override
        public void onStart() {
            incrementActiveCount();
        }

        @Override
        public void onRetry() {
        }

        /**
         * The active count drops even for a null result, which counts as a failure but is not
         * logged. The progress event is sent asynchronously, so the listener may already see
         * counts from later results.
         */
        @Override
        public void onResult(DownloadResult result) {
            decrementActiveCount();
            if (result != null && result.isSuccessful()) {
                incrementSuccessCount();
                LOGGER.log(Level.FINER, "download of {0} is successful numSuccessCnt:{1}",
                        new Object[]{
                            result.getFileURL(), getSuccessCount()});

            } else {
                incrementFailedCount();
                if (result != null) {
                    LOGGER.log(Level.FINER,
                            "download of {0} is UNsuccessful"
                            + " numFailedCnt:{1}",
                            new Object[]{
                                result.getFileURL(), getFailedCount()});
                }
            }
            workers.submit(new Runnable() {

                @Override
                public void run() {
                    BatchListener ml = batchDownloader.getBatchListener();
                    if (ml != null) {
                        ml.onProgress(
                                batchDownloader.getItemCount(),
                                getSuccessCount(), getFailedCount());
                    }
                }
            });
        }

        @Override
        public void onProgress(long bytesRead, long totalFileSize) {
        }

        @Override
        public void onBytesRead(long bytesRead) {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onFileName(String fileName) {
        }

        private synchronized void incrementSuccessCount() {
            successCount++;
        }

        private synchronized void incrementFailedCount() {
            failedCount++;
        }

        private synchronized int getSuccessCount() {
            return successCount;
        }

        private synchronized int getFailedCount() {
            return failedCount;
        }

        private synchronized void incrementActiveCount() {
            activeCount++;
        }

        private synchronized void decrementActiveCount() {
            activeCount--;
        }

        /**
         * Called only from the batch's reset, which zeroes all three counts.
         */
        private synchronized void reset() {
            activeCount = 0;
            successCount = 0;
            failedCount = 0;
        }

        /**
         * The active count is kept. After a recount, failed is 0 even when processed items had
         * failed, since those items are resubmitted and counted again on their new result.
         */
        private void countSuccessfulItems(List<DownloadItem> items) {
            // The counts are cleared before the empty check, so an empty list leaves both at zero.
            synchronized (this) {
                successCount = 0;
                failedCount = 0;
            }
            if (items == null || items.isEmpty()) {
                return;
            }
            for (DownloadItem item : items) {
                FileDownloader fileDlAfterRestart = item.getFileDownloader();
                DownloadResult dlResult = fileDlAfterRestart.getDownloadResult();
                if (dlResult != null && dlResult.isSuccessful()) {
                    incrementSuccessCount();
                    LOGGER.log(Level.FINER, "numofsuccessful is succ: {0}",
                            getSuccessCount());
                }
            }
        }

        private synchronized int getActiveCount() {
            return activeCount;
        }
    }

    /**
     * shouldStart receives the next attempt number when a downloader asks to retry, and 410 when
     * tryRefreshAndRestart asks for a fresh link.
     */
    public static interface ItemFilter {

        boolean shouldStart(int nextAttempt, DownloadItem item, FileDownloader downloader);

        /**
         * Asked when a resumed item gets another file (size or type) than the one begun. True
         * means the link was replaced and the item starts over with it.
         */
        default boolean handleResumeDisparity(WebLink link, DownloadItem item, int responseCode,
                String contentType, String newContentType, long oldFileLength, long newFileLength) {
            return false;
        }
    }

    /**
     * Each method is reached through a DownloadItem hook. When no callbacks are set, there is no
     * target, no overwrite, no fallback URL and no resume after a size change, and every download
     * is accepted.
     */
    public static interface ItemCallbacks {

        DownloadTarget resolveTarget(DownloadItem item, String download);

        boolean shouldOverwrite(DownloadItem item, File resolvedTopFile);

        boolean allowFallbackUrl(DownloadItem item, String fallbackUrl);

        boolean shouldResumeDownload(DownloadItem item, String finalDownloadUrl,
                long expectedSize, long reportedSize);

        /**
         * Asked when an item has downloaded its whole file. A rejected download is retried, and
         * the reason written to outStatusTag is its failure reason if no retry is left.
         */
        default boolean acceptDownload(DownloadItem item, String filePath, StringBuilder outStatusTag) {
            return true;
        }
    }

    /**
     * Calls arrive from the run thread, from callers that hold the batch lock while adding or
     * removing items, and from the counter's worker pool, so implementations must handle several
     * threads.
     */
    public static interface BatchListener {

        void onItemsAdded(List<DownloadItem> items);

        void onItemsRemoved(List<DownloadItem> items);

        void onQueueSizeChanged(int newSize);

        void onProgress(int currentQueueSize, int numOfSuccDownloads,
                int numOfFailedDownloads);

        void onBatchCompleted(int initialQueueSize, int numSuccDownloads,
                int numFailedDownloads);
    }

    /**
     * Plain bean read and written by CacheWriter; the no-argument constructor and getter and
     * setter pairs are what JAXB uses to rebuild it.
     */
    @XmlRootElement
    public static class State {

        private List<FileDownloader.FileDownloadState> processedDownloadItems;
        private List<FileDownloader.FileDownloadState> unprocessedQueuedItems;
        private int maxAllowableNumOfConcurrentDls = 500;
        private int allowedNumOfConcurrentDls = 5;
        private String name;
        private String parentSaveDir;
        private FolderSaveOptions folderSaveOptions;
        private boolean createNumberedFileOnFileExists;
        private boolean overwriteExistingFileMode;
        private boolean enableFileRedownloadFromBeginning;
        private boolean handleContentLengthChanges;
        private boolean ignoreHotlinkProtection;
        private boolean truncateNamesForChildFolders;
        private int maxNumOfRetriesForFailedDownloads;
        private int connectTimeout;
        private int readTimeout;
        private List<NameValuePair<String, String>> connectionProperties;
        private int truncateThreshold;

        public State() {
        }

        /**
         * Stores each item's downloader state in list order, keeping processed and queued items
         * separate.
         */
        public State(List<DownloadItem> processedItems,
                Queue<DownloadItem> unprocessedQueuedItems) {
            this.storeProcessedItems(processedItems);
            this.storeQueuedItems(unprocessedQueuedItems);
        }

        /**
         * A null list is stored as null; otherwise each item's downloader state is appended to the
         * list, which is created if missing.
         */
        private void storeProcessedItems(List<DownloadItem> processedDownloadItems) {
            if (processedDownloadItems == null) {
                this.setProcessedDownloadItems(null);
            } else {
                if (this.getProcessedDownloadItems() == null) {
                    this.processedDownloadItems = new ArrayList<>();
                }
                for (DownloadItem item : processedDownloadItems) {
                    FileDownloader downloader = item.getFileDownloader();
                    this.processedDownloadItems.add(downloader.saveState());
                }
            }
        }

        private void storeQueuedItems(Queue<DownloadItem> unprocessedQueuedItems) {
            if (unprocessedQueuedItems == null) {
                setUnprocessedQueuedItems(null);
            } else {
                if (this.getUnprocessedQueuedItems() == null) {
                    this.unprocessedQueuedItems = new ArrayList<>();
                }
                for (DownloadItem item : unprocessedQueuedItems) {
                    FileDownloader downloader = item.getFileDownloader();
                    this.unprocessedQueuedItems.add(downloader.saveState());
                }
            }
        }

        /**
         * A missing list gives an empty result. Items are created without a parent batch, and
         * setState binds them afterwards.
         */
        private List<DownloadItem> restoreProcessedItems() {
            List<DownloadItem> items = new ArrayList<>();
            if (this.processedDownloadItems != null) {
                for (FileDownloader.FileDownloadState downloadState : processedDownloadItems) {
                    FileDownloader downloader = FileDownloader.fromState(downloadState);
                    DownloadItem item = new DownloadItem(downloader);
                    items.add(item);
                }
            }
            return items;
        }

        private List<DownloadItem> restoreQueuedItems() {
            List<DownloadItem> items = new ArrayList<>();
            if (unprocessedQueuedItems != null) {
                for (FileDownloader.FileDownloadState downloadState : unprocessedQueuedItems) {
                    FileDownloader downloader = FileDownloader.fromState(downloadState);
                    DownloadItem item = new DownloadItem(downloader);
                    items.add(item);
                }
            }
            return items;
        }

        public List<FileDownloader.FileDownloadState> getProcessedDownloadItems() {
            return processedDownloadItems;
        }

        public void setProcessedDownloadItems(List<FileDownloader.FileDownloadState> processedDownloadItems) {
            this.processedDownloadItems = processedDownloadItems;
        }

        public List<FileDownloader.FileDownloadState> getUnprocessedQueuedItems() {
            return unprocessedQueuedItems;
        }

        public void setUnprocessedQueuedItems(List<FileDownloader.FileDownloadState> unprocessedQueuedItems) {
            this.unprocessedQueuedItems = unprocessedQueuedItems;
        }

        public int getMaxAllowableNumOfConcurrentDls() {
            return maxAllowableNumOfConcurrentDls;
        }

        public void setMaxAllowableNumOfConcurrentDls(int maxAllowableNumOfConcurrentDls) {
            this.maxAllowableNumOfConcurrentDls = maxAllowableNumOfConcurrentDls;
        }

        public int getAllowedNumOfConcurrentDls() {
            return allowedNumOfConcurrentDls;
        }

        public void setAllowedNumOfConcurrentDls(int allowedNumOfConcurrentDls) {
            this.allowedNumOfConcurrentDls = allowedNumOfConcurrentDls;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getParentSaveDir() {
            return parentSaveDir;
        }

        public void setParentSaveDir(String parentSaveDir) {
            this.parentSaveDir = parentSaveDir;
        }

        public FolderSaveOptions getFolderSaveOptions() {
            return folderSaveOptions;
        }

        public void setFolderSaveOptions(FolderSaveOptions folderSaveOptions) {
            this.folderSaveOptions = folderSaveOptions;
        }

        public boolean isCreateNumberedFileOnFileExists() {
            return createNumberedFileOnFileExists;
        }

        public void setCreateNumberedFileOnFileExists(boolean createNumberedFileOnFileExists) {
            this.createNumberedFileOnFileExists = createNumberedFileOnFileExists;
        }

        public boolean isOverwriteExistingFileMode() {
            return overwriteExistingFileMode;
        }

        public void setOverwriteExistingFileMode(boolean overwriteExistingFileMode) {
            this.overwriteExistingFileMode = overwriteExistingFileMode;
        }

        public boolean isEnableFileRedownloadFromBeginning() {
            return enableFileRedownloadFromBeginning;
        }

        public void setEnableFileRedownloadFromBeginning(boolean enableFileRedownloadFromBeginning) {
            this.enableFileRedownloadFromBeginning = enableFileRedownloadFromBeginning;
        }

        public boolean isHandleContentLengthChanges() {
            return handleContentLengthChanges;
        }

        public void setHandleContentLengthChanges(boolean handleContentLengthChanges) {
            this.handleContentLengthChanges = handleContentLengthChanges;
        }

        public int getMaxNumOfRetriesForFailedDownloads() {
            return maxNumOfRetriesForFailedDownloads;
        }

        public void setMaxNumOfRetriesForFailedDownloads(int maxNumOfRetriesForFailedDownloads) {
            this.maxNumOfRetriesForFailedDownloads = maxNumOfRetriesForFailedDownloads;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public int getReadTimeout() {
            return readTimeout;
        }

        public void setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
        }

        public List<NameValuePair<String, String>> getConnectionProperties() {
            return connectionProperties;
        }

        public void setConnectionProperties(List<NameValuePair<String, String>> connectionProperties) {
            this.connectionProperties = connectionProperties;
        }

        public boolean isIgnoreHotlinkProtection() {
            return ignoreHotlinkProtection;
        }

        public void setIgnoreHotlinkProtection(boolean ignoreHotlinkProtection) {
            this.ignoreHotlinkProtection = ignoreHotlinkProtection;
        }

        public boolean isTruncateNamesForChildFolders() {
            return truncateNamesForChildFolders;
        }

        public void setTruncateNamesForChildFolders(boolean truncateNamesForChildFolders) {
            this.truncateNamesForChildFolders = truncateNamesForChildFolders;
        }

        public int getTruncateThreshold() {
            return truncateThreshold;
        }

        public void setTruncateThreshold(int truncateThreshold) {
            this.truncateThreshold = truncateThreshold;
        }

    }

    /**
     * Wraps one FileDownloader and installs its progress listener, callbacks and response-code
     * handler, which send events and decisions back to this item's listeners and to the batch's
     * callbacks and filter. The control methods register the item through startItem before
     * starting the downloader on its own thread, outside the batch executor.
     */
    public static final class DownloadItem {

        private FileDownloader downloader;
        private ResumableBatchDownloader parentBatch;
        /**
         * Installed on the downloader as its only progress listener, and used by dispose as the
         * marker that the item is still wired.
         */
        private FileDownloader.ProgressListener forwardingListener;
        private FileDownloader.DownloadCallbacks hooks;
        private FileDownloader.RetryHandler filterHook;
        private List<FileDownloader.ProgressListener> listeners;
        /**
         * Set by the forwarding listener on start and cleared on result; the submit loops skip
         * active items.
         */
        private volatile boolean active;
        /**
         * Flagged items are skipped by both submit loops and keep running when the batch is
         * stopped.
         */
        private volatile boolean managedManually;

        /**
         * Used when restoring from saved state; the item has no batch until rebindItems sets one.
         */
        private DownloadItem(FileDownloader fileDownloader) {
            this(fileDownloader, null);
        }

        /**
         * The three hook objects are built before the downloader is wired, so none of them is null
         * when installed. A null downloader skips the wiring.
         */
        private DownloadItem(FileDownloader fileDownloader, ResumableBatchDownloader parent) {
            initForwardingListener();
            initHooks();
            initFilterHook();
            this.downloader = fileDownloader;
            if (this.downloader != null) {
                this.downloader.setProgressListener(forwardingListener);
                this.downloader.setCallbacks(hooks);
                this.downloader.setResponseCodeHandler(filterHook);
            }
            listeners = new ArrayList<>();
            this.parentBatch = parent;
            if (this.parentBatch != null) {
                DownloadCounter dlCounter = this.parentBatch.downloadCounter;
                if (dlCounter != null) {
                    this.addListener(dlCounter);
                }
            }
        }

        /**
         * Only a running download is cancelled, and the call blocks until the downloader has
         * stopped and the item is no longer active.
         */
        public void cancel() {
            if (downloader != null && downloader.isRunning()) {
                downloader.cancel();
                waitUntilStopped(downloader);
            }
        }

        /**
         * Has the batch's item filter fetch the link again, as for an expired link (410), and
         * restarts with it. False when there is no filter or it found no fresh link.
         */
        public boolean tryRefreshAndRestart() {
            ItemFilter filter = parentBatch.itemFilter;
            if (filter == null || !filter.shouldStart(410, this, downloader)) {
                return false;
            }
            return restartDownload();
        }

        /**
         * Registers the item as manual, then restarts its downloader with the file reset; the
         * result is always true.
         */
        public boolean restartDownload() {
            parentBatch.startItem(this);
            downloader.restartWithFileReset();
            System.out.println("successful restart");
            return true;
        }

        /**
         * Starts only a queued item that is not active, or a processed item whose downloader has
         * no download mode, checked under the batch lock. The download runs on its own thread, not
         * through the executor; any other item returns false.
         */
        public boolean requeueAndRestart() {
            synchronized (parentBatch.lock) {
                if ((parentBatch.queuedItems.contains(this) && !this.isActive()) || (parentBatch.processedItems.contains(this) && !downloader.hasDownloadMode())) {
                    parentBatch.startItem(this);
                    downloader.downloadInAnotherThread();
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * Requires an existing download mode and an inactive item; unlike the requeue methods, the
         * check is made without the batch lock.
         */
        public boolean resumeDownload() {
            if (downloader.hasDownloadMode() && !this.isActive()) {
                parentBatch.startItem(this);
                downloader.resume();
                return true;
            } else {
                return false;
            }
        }

        /**
         * Any inactive item is started: it resumes when the downloader has a download mode, and
         * starts fresh otherwise.
         */
        public boolean requeueAndResumeOrRestart() {
            synchronized (parentBatch.lock) {
                if (!this.isActive()) {
                    parentBatch.startItem(this);
                    if (downloader.hasDownloadMode()) {
                        downloader.resume();
                    } else {
                        downloader.downloadInAnotherThread();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * Cancels first, which blocks until the download stops, then removes the item from the
         * queue or the processed list and detaches the counter so later events are not counted.
         */
        public boolean removeFromBatch() {
            cancel();
            boolean removed = parentBatch.removeItem(this);
            this.listeners.remove(parentBatch.downloadCounter);
            return removed;
        }

        public long getExpectedFileSize() {
            return downloader.getCachedExpectedFileSize();
        }

        /**
         * -1 when there is no partial-file path or the file does not exist.
         */
        public long getPartialFileSize() {
            String partlyDownloadedFilePath = getPartialFilePath();
            if (partlyDownloadedFilePath != null) {
                File partlyDownloadedFile = new File(partlyDownloadedFilePath);
                if (partlyDownloadedFile.exists()) {
                    return partlyDownloadedFile.length();
                }
            }
            return -1;
        }

        public String getPartialFilePath() {
            return downloader.getPartlyDownloadedFilePath();
        }

        /**
         * The forwardingListener check makes a second call do nothing. removeFromBatch runs first
         * because it still needs parentBatch and the listener list, which are cleared afterwards.
         */
        public void dispose() {
            if (this.forwardingListener != null) {
                removeFromBatch();
                this.listeners.clear();
                this.listeners = null;
                this.hooks = null;
                this.filterHook = null;
                this.downloader.setProgressListener(null);
                this.downloader.setCallbacks(null);
                this.downloader = null;
                this.forwardingListener = null;
                this.parentBatch = null;
            }
        }

        private void setParentBatch(ResumableBatchDownloader parent) {
            this.parentBatch = parent;
        }

        /**
         * Copies every downloader event to this item's listeners. Start and result also toggle
         * active, and a result is reported to the batch only after the listeners, so the counter
         * has already decremented before onItemFinished runs.
         */
        private void initForwardingListener() {
            this.forwardingListener = new FileDownloader.ProgressListener() {

                @Override
                public void onStart() {
                    setActive(true);
                    for (FileDownloader.ProgressListener dl : getListeners()) {
                        dl.onStart();
                    }
                }

                @Override
                public void onResult(DownloadResult result) {
                    setActive(false);
                    for (FileDownloader.ProgressListener dl : getListeners()) {
                        dl.onResult(result);
                    }
                    parentBatch.onItemFinished(DownloadItem.this);
                }

                @Override
                public void onProgress(long bytesRead, long totalFileSize) {
                    for (FileDownloader.ProgressListener dl : getListeners()) {
                        dl.onProgress(bytesRead, totalFileSize);
                    }
                }

                @Override
                public void onBytesRead(long bytesRead) {
                    for (FileDownloader.ProgressListener dl : getListeners()) {
                        dl.onBytesRead(bytesRead);
                    }
                }

                @Override
                public void onRetry() {
                    for (FileDownloader.ProgressListener dl : getListeners()) {
                        dl.onRetry();
                    }
                }

                @Override
                public void onFileName(String fileName) {
                    for (FileDownloader.ProgressListener dl : getListeners()) {
                        dl.onFileName(fileName);
                    }
                }

                @Override
                public void onPause() {
                    for (FileDownloader.ProgressListener dl : getListeners()) {
                        dl.onPause();
                    }
                }

                @Override
                public void onResume() {
                    for (FileDownloader.ProgressListener dl : getListeners()) {
                        dl.onResume();
                    }
                }

                @Override
                public void onError(int failCode, String fileName, String saveDirectory) {
                    for (FileDownloader.ProgressListener dl : getListeners()) {
                        dl.onError(failCode, fileName, saveDirectory);
                    }
                }

                @Override
                public void onEvent(String eventName, Object data) {
                    for (FileDownloader.ProgressListener dl : getListeners()) {
                        dl.onEvent(eventName, data);
                    }
                }
            };
        }

        /**
         * Each hook reads parentBatch.itemCallbacks at call time, so callbacks set after an item
         * was created still apply to it.
         */
        private void initHooks() {
            this.hooks = new FileDownloader.DownloadCallbacks() {
                @Override
                public DownloadTarget provideCredentials(FileDownloader downloader, String downloadUrl) {
                    ItemCallbacks callbacks = parentBatch.itemCallbacks;
                    if (callbacks == null) {
                        return null;
                    }
                    return callbacks.resolveTarget(DownloadItem.this, downloadUrl);
                }

                @Override
                public boolean onFileExists(FileDownloader downloader, File resolvedTopFile) {
                    ItemCallbacks callbacks = parentBatch.itemCallbacks;
                    if (callbacks == null) {
                        return false;
                    }
                    return callbacks.shouldOverwrite(DownloadItem.this, resolvedTopFile);
                }

                @Override
                public boolean allowRedownload(FileDownloader downloader, String fallbackUrl) {
                    ItemCallbacks callbacks = parentBatch.itemCallbacks;
                    if (callbacks == null) {
                        return false;
                    }
                    return callbacks.allowFallbackUrl(DownloadItem.this, fallbackUrl);
                }

                @Override
                public boolean allowContentLengthChange(FileDownloader downloader, String fallbackUrl,
                        long expectedSize, long reportedSize) {
                    ItemCallbacks callbacks = parentBatch.itemCallbacks;
                    if (callbacks == null) {
                        return false;
                    }
                    return callbacks.shouldResumeDownload(DownloadItem.this, fallbackUrl, expectedSize, reportedSize);
                }

                @Override
                public boolean acceptDownload(FileDownloader downloader, String filePath, StringBuilder outStatusTag) {
                    ItemCallbacks callbacks = parentBatch.itemCallbacks;
                    // Without callbacks the download is accepted; otherwise the callback's answer
                    // decides.
                    return callbacks == null || callbacks.acceptDownload(DownloadItem.this, filePath, outStatusTag);
                }
            };
        }

        /**
         * Without a batch filter there is no retry and no handling of a resume mismatch, so both
         * hooks answer false.
         */
        private void initFilterHook() {
            this.filterHook = new FileDownloader.RetryHandler() {
                @Override
                public boolean shouldRetry(int nextAttempt, WebLink link, FileDownloader downloader) {
                    ItemFilter filter = parentBatch.itemFilter;
                    if (filter == null) {
                        return false;
                    }
                    return filter.shouldStart(nextAttempt, DownloadItem.this, downloader);
                }

                @Override
                public boolean handleResumeDisparity(WebLink link, FileDownloader downloader, int responseCode,
                        String contentType, String newContentType, long oldFileLength, long newFileLength) {
                    ItemFilter filter = parentBatch.itemFilter;
                    return filter != null && filter.handleResumeDisparity(link, DownloadItem.this, responseCode,
                            contentType, newContentType, oldFileLength, newFileLength);
                }
            };
        }

        public FileDownloader getFileDownloader() {
            return downloader;
        }

        private List<FileDownloader.ProgressListener> getListeners() {
            return this.listeners;
        }

        /**
         * Duplicates are ignored, so registering the counter twice still counts each event once.
         */
        public synchronized void addListener(FileDownloader.ProgressListener l) {
            List<FileDownloader.ProgressListener> listeners2 = getListeners();
            if (!listeners2.contains(l)) {
                listeners2.add(l);
            }
        }

        public synchronized void removeListener(FileDownloader.ProgressListener l) {
            List<FileDownloader.ProgressListener> listeners2 = getListeners();
            listeners2.remove(l);
        }

        /**
         * Polls every 500 ms until the downloader stops and the forwarding listener has cleared
         * active. An interrupt ends the wait early and is only logged.
         */
        private void waitUntilStopped(FileDownloader downloader) {
            if (downloader == null) {
                return;
            }
            while (downloader.isRunning() || DownloadItem.this.isActive()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    LOGGER.log(Level.SEVERE,
                            "The wait for the download of {0} to be canceled was interrupted",
                            new Object[]{downloader.getDownloadAddress()});
                    break;
                }
            }
        }

        /**
         * Returns the downloader's download address.
         */
        public String getFileName() {
            return downloader.getDownloadAddress();
        }

        public WebLink getDownloadLink() {
            return downloader.getDownloadLink();
        }

        public String getSaveDirectory() {
            return downloader.getSaveDirectory();
        }

        /**
         * Returns a copy, so callers cannot alter the downloader's own result.
         */
        public DownloadResult getDownloadResult() {
            DownloadResult dlResult = downloader.getDownloadResult();
            if (dlResult == null) {
                return dlResult;
            }
            DownloadResult dupOutsideDl = new DownloadResult();
            dupOutsideDl.setHttpResponseCode(dlResult.getHttpResponseCode());
            dupOutsideDl.setFileURL(dlResult.getFileURL());
            dupOutsideDl.setSuccessful(dlResult.isSuccessful());
            dupOutsideDl.setFailureReason(dlResult.getFailureReason());
            dupOutsideDl.setFailCode(dlResult.getFailCode());
            dupOutsideDl.setFailCodeParams(dlResult.getFailCodeParams());

            return dupOutsideDl;
        }

        /**
         * Reflects the last start or result event, not whether the downloader thread is alive.
         */
        public boolean isActive() {
            return active;
        }

        private void setActive(boolean active) {
            this.active = active;
        }

        public boolean isManagedManually() {
            return managedManually;
        }

        public void setManagedManually(boolean managedManually) {
            this.managedManually = managedManually;
        }
    }
}
