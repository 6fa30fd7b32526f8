/*
 * Presents one batch download item to a JavaFX view as string properties for file name, size,
 * response code, progress, time left and transfer rate. The constructor fills them from the item's
 * saved state and registers a DownloadProgressListener. That listener turns download callbacks
 * into text and runs a timer that every 1.5 seconds derives the rate and the time left from the
 * bytes counted since the last tick. The private update methods queue their writes with
 * Platform.runLater, so download and timer threads never set the properties themselves.
 */
package draravik;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.talnovik.wfdownloader.DownloadResult;
import org.talnovik.wfdownloader.FileDownloader;
import org.talnovik.wfdownloader.ResumableBatchDownloader;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.utils.PathUtils;

import draravik.util.TypeMarker;

@TypeMarker
public final class WFDownloadItem {

    /**
     * Sizes and rates get two decimals, e.g. 1536 bytes shows as 1.50 KB; plain byte counts below
     * 1 KB get none.
     */
    private static final DecimalFormat DEC_FORMAT = new DecimalFormat("#0.00");
    private static final DecimalFormat INT_FORMAT = new DecimalFormat("#0");
    private static final String COMPLETE = "Complete";
    private static final String UNKNOWN = "Unknown";
    private static final String STARTED = "Started";
    private static final String STOPPED = "Stopped";
    private static final String REATTEMPTING = "Reattempting";
    private final StringProperty fileName = new SimpleStringProperty();
    private final StringProperty size = new SimpleStringProperty();
    private final StringProperty responseCode = new SimpleStringProperty();
    private final StringProperty progress = new SimpleStringProperty();
    private final StringProperty timeLeft = new SimpleStringProperty();
    private final StringProperty transferRate = new SimpleStringProperty();
    /**
     * Last total reported, -1 until known; volatile because the timer thread reads it while the
     * JavaFX thread writes it in updateDownloadSize.
     */
    private volatile long expectedSize = -1;
    private final ResumableBatchDownloader.DownloadItem downloadItem;
    private final FileDownloader.DownloadListener fdListener;

    public WFDownloadItem(ResumableBatchDownloader.DownloadItem downloadItem) {
        this.downloadItem = downloadItem;
        String saveLoc = this.downloadItem.getSavePath();
        // Without a save path the name comes from the download URL; otherwise the save file's own
        // name is shown.
        if (saveLoc == null) {
            updateFileName(PathUtils.fileNameFromUrl(downloadItem.getUrl()));
        } else {
            File out = new File(saveLoc);
            updateFileName(out.getName());
        }
        updateDownloadSize(this.downloadItem.getExpectedFileSize());
        DownloadResult dres = this.downloadItem.getDownloadResult();
        // A successful earlier result shows Complete; a failed result or none shows how far the
        // saved state got, as a percentage or a byte count.
        if (dres != null) {
            if (dres.isSuccessful()) {
                updateProgress(COMPLETE);
            } else {
                updateProgress(
                        this.downloadItem.getExpectedFileSize(),
                        this.downloadItem.getDownloadedSize()
                );
            }
        } else {
            updateProgress(
                    this.downloadItem.getExpectedFileSize(),
                    this.downloadItem.getDownloadedSize()
            );
        }
        // The listener is kept in a field and added to the item, so from here on download
        // callbacks keep this object's properties current.
        fdListener = new DownloadProgressListener(this);
        this.downloadItem.addListener(fdListener);
    }

    /**
     * This method and the next three run the item's call on a new thread, so the caller returns at
     * once instead of waiting on the download item.
     */
    public void restartManually() {
        Runnable runnable = () -> {
            if (!downloadItem.isRunning()) {
                downloadItem.restart();
            }
        };
        Thread starter = new Thread(runnable);
        starter.start();
    }

    public void resumeManually() {
        // With no result, or after a success, the download starts over; only an unsuccessful
        // result leads to a resume.
        Runnable runnable = () -> {
            DownloadResult dres = downloadItem.getDownloadResult();
            if (dres == null || dres.isSuccessful()) {
                downloadItem.restart();
            } else {
                downloadItem.resume();
            }
        };
        Thread pauser = new Thread(runnable);
        pauser.start();
    }

    public void stop() {
        Runnable runnable = () -> {
            downloadItem.cancel();
        };
        Thread stopper = new Thread(runnable);
        stopper.start();
    }

    public void remove() {
        downloadItem.remove();
    }

    /**
     * The flag is inverted: managed by the queue means not managed manually.
     */
    public void setQueueManged(boolean managed) {
        Runnable runnable = () -> {
            downloadItem.setManagedManually(!managed);
        };
        Thread changer = new Thread(runnable);
        changer.start();
    }

    public boolean isManagedManually() {
        return downloadItem.isManagedManually();
    }

    public File getParentFolder() {
        return new File(downloadItem.getSaveDirectory());
    }

    public File getDownloadFileLocation() {
        String filePath = downloadItem.getSavePath();
        if (filePath == null) {
            return null;
        }
        return new File(filePath);
    }

    public String getTimeLeft() {
        return timeLeft.get();
    }

    public void setTimeLeft(String value) {
        timeLeft.set(value);
    }

    public StringProperty timeLeftProperty() {
        return timeLeft;
    }

    public String getProgress() {
        return progress.get();
    }

    public void setProgress(String value) {
        progress.set(value);
    }

    public StringProperty progressProperty() {
        return progress;
    }

    public String getResponseCode() {
        return responseCode.get();
    }

    public void setResponseCode(String value) {
        responseCode.set(value);
    }

    public StringProperty responseCodeProperty() {
        return responseCode;
    }

    public String getSize() {
        return size.get();
    }

    public void setSize(String value) {
        size.set(value);
    }

    public StringProperty sizeProperty() {
        return size;
    }

    public String getFileName() {
        return fileName.get();
    }

    public void setFileName(String value) {
        fileName.set(value);
    }

    public StringProperty fileNameProperty() {
        return fileName;
    }

    public String getTransferRate() {
        return transferRate.get();
    }

    public void setTransferRate(String value) {
        transferRate.set(value);
    }

    public StringProperty transferRateProperty() {
        return transferRate;
    }

    public void updateDownloadSize(final long downloadSize) {
        // The expected size is stored on the JavaFX thread too, so the timer sees a new value only
        // after this task has run.
        Platform.runLater(() -> {
            this.expectedSize = downloadSize;
            long theSize = downloadSize;
            // An unknown size on a finished download falls back to the bytes actually downloaded.
            // Examples: 800 gives 800 Bytes, 1536 gives 1.50 KB, 5242880 gives 5.00 MB.
            if (theSize < 0 && isCompleted()) {
                theSize = getDonwloadedSize();
            }
            if (theSize <= -1) {
                size.setValue(UNKNOWN);
            } else if (theSize < 1024) {
                size.setValue(INT_FORMAT.format(theSize) + " Bytes");
            } else if (theSize < (1024 * 1024)) {
                final double kb = theSize / 1024.0;
                size.setValue(DEC_FORMAT.format(kb) + " KB");
            } else {
                final double mb = theSize / (1024 * 1024.0);
                size.setValue(DEC_FORMAT.format(mb) + " MB");
            }
        });
    }

    public long getExpectedDownloadSize() {
        return expectedSize;
    }

    public long getDonwloadedSize() {
        return downloadItem.getDownloadedSize();
    }

    public WebLink getDownloadLink() {
        return downloadItem.getDownloadLink();
    }

    public DownloadResult getDownloadResult() {
        return downloadItem.getDownloadResult();
    }

    /**
     * Bytes per second, bucketed like the size: 20000 gives 19.53 KB/s, and a negative rate shows
     * Unknown.
     */
    private void updateTransferRate(long trfRate) {
        Platform.runLater(() -> {
            if (trfRate <= -1) {
                transferRate.setValue(UNKNOWN);
            } else if (trfRate < 1024) {
                transferRate.setValue(INT_FORMAT.format(trfRate) + " Bytes/s");
            } else if (trfRate < (1024 * 1024)) {
                final double kb = trfRate / 1024.0;
                transferRate.setValue(DEC_FORMAT.format(kb) + " KB/s");
            } else {
                final double mb = trfRate / (1024 * 1024.0);
                transferRate.setValue(DEC_FORMAT.format(mb) + " MB/s");
            }
        });
    }

    /**
     * Seconds left is the remaining bytes divided by the current rate. A zero rate or a negative
     * remainder, as when the total is still -1, leaves -1 and shows Unknown. For 3000000 bytes at
     * 20000 bytes/s this gives 150 secs, shown as 2 mins 30 secs; 7384 secs shows as 2 hours 3
     * mins.
     */
    private void updateTimeLeft(long trfRate, long sizeRem) {
        long timeLeftSecs = -1;
        if (trfRate > 0 && sizeRem >= 0) {
            timeLeftSecs = (long) ((sizeRem) * 1.0 / trfRate);
        }
        final long timeLeftLng = timeLeftSecs;
        Platform.runLater(() -> {
            if (timeLeftLng <= -1) {
                timeLeft.setValue(UNKNOWN);
            } else if (timeLeftLng <= 60) {
                timeLeft.setValue(INT_FORMAT.format(timeLeftLng) + " secs");
            } else if (timeLeftLng < 3600) {
                long mins = timeLeftLng / 60;
                long secs = timeLeftLng % 60;
                timeLeft.setValue(INT_FORMAT.format(mins) + " mins " + secs + " secs ");
            } else {
                long hours = timeLeftLng / 3600;
                long remSecs = timeLeftLng % 3600;
                long mins = remSecs / 60;
                timeLeft.setValue(INT_FORMAT.format(hours) + " hours " + mins + " mins ");
            }
        });
    }

    private void updateProgress(String value) {
        Platform.runLater(() -> {
            progress.setValue(value);
        });
    }

    /**
     * With a known total the text is a two-decimal percentage, e.g. 500 of 2000 bytes gives
     * 25.00%. Otherwise progressp holds the raw byte count and is shown as a size, e.g. 2048 gives
     * 2.00 KB. A negative downloaded count counts as zero.
     */
    private void updateProgress(long expectedSize, long downloadedSize) {
        downloadedSize = downloadedSize < 0 ? 0 : downloadedSize;
        final double progressp = expectedSize <= 0 
                ? downloadedSize : (downloadedSize * 100.0) / expectedSize;

        final String progressTxt;
        if (expectedSize > 0) {
            progressTxt = DEC_FORMAT.format(progressp) + "%";
        } else if (downloadedSize < 1024) {
            progressTxt = INT_FORMAT.format(progressp) + " Bytes";
        } else if (downloadedSize < (1024 * 1024)) {
            final double kbp = progressp / 1024.0;
            progressTxt = DEC_FORMAT.format(kbp) + " KB";
        } else {
            final double mbp = progressp / (1024 * 1024.0);
            progressTxt = DEC_FORMAT.format(mbp) + " MB";
        }
        updateProgress(progressTxt);
    }

    private void updateFileName(String fName) {
        Platform.runLater(() -> {
            fileName.setValue(fName);
        });
    }

    /**
     * Membership uses the list's equals-based contains on the wrapped item.
     */
    boolean among(List<ResumableBatchDownloader.DownloadItem> downloadItems) {
        return downloadItems.contains(downloadItem);
    }

    public boolean isCompleted() {
        DownloadResult dres = downloadItem.getDownloadResult();
        return dres != null && dres.isSuccessful();
    }

    private static class DownloadProgressListener implements FileDownloader.DownloadListener {

        /**
         * Guards bytesSinceTick, which the download thread adds to while the timer thread reads
         * and resets it.
         */
        private final Object lock = new Object();
        private final WFDownloadItem owner;
        private long totalSize;
        private long downloadedSize;
        private long startNanos;
        private Timer timer;
        private TimerTask timerTask;
        private long bytesSinceTick;
        /**
         * Timer period; it is also the divisor that turns a tick's byte count into bytes per
         * second.
         */
        private int intervalMillis = 1500;

        private DownloadProgressListener(WFDownloadItem owner) {
            this.owner = owner;
        }

        /**
         * Any earlier timer is cancelled first, so a restarted download never has two tasks
         * counting the same bytes. The daemon timer does not keep the JVM alive, and its first
         * tick comes one interval after the start.
         */
        private synchronized void startTimer() {
            stopTimer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    long bytesTransfered;
                    // Reading and resetting in one locked step keeps an increment from landing
                    // between the two and being lost.
                    synchronized (lock) {
                        bytesTransfered = bytesSinceTick;
                        bytesSinceTick = 0;
                    }
                    // 30000 bytes in a 1500 ms tick gives 20000 bytes per second.
                    long trfRate = (long) (bytesTransfered * 1000.0 / intervalMillis);
                    owner.updateTransferRate(trfRate);
                    // Remaining bytes use the item's own downloaded count; while the expected size
                    // is -1 the result is negative and the time left shows Unknown.
                    long sizeRem = owner.expectedSize - owner.downloadItem.getDownloadedSize();
                    owner.updateTimeLeft(trfRate, sizeRem);
                }
            };
            if (timer == null) {
                timer = new Timer(true);
            }
            timer.scheduleAtFixedRate(timerTask, intervalMillis, intervalMillis);
        }

        private synchronized void stopTimer() {
            if (timerTask != null) {
                timerTask.cancel();
            }
            if (timer != null) {
                // A cancelled Timer cannot take new tasks, so it is dropped here and startTimer
                // builds a fresh one.
                timer.cancel();
                timer = null;
            }
        }

        public void onStarted() {
            this.totalSize = -1;
            this.downloadedSize = 0;
            this.bytesSinceTick = 0;
            this.startNanos = System.nanoTime();
            owner.updateProgress(STARTED);
            startTimer();
        }

        @Override
        public void onReattempting() {
            owner.updateProgress(REATTEMPTING);
        }

        @Override
        public void onSizeDetermined(long totalSize, long offset) {
            synchronized (lock) {
                // Bytes counted before the size was known are dropped from the current tick's
                // rate.
                this.bytesSinceTick = 0;
            }
            this.totalSize = totalSize;
            // With a known total the counter starts at totalSize minus offset, e.g. 10000 and 4000
            // give 6000; with no known total it starts at zero.
            this.downloadedSize = this.totalSize <= 0 ? 0 : totalSize - offset;
            owner.updateDownloadSize(totalSize);
        }

        public void onProgress(long increment) {
            downloadedSize += increment;
            // Same rule as the outer updateProgress, except that the percentage has no decimals,
            // e.g. 500 of 2000 gives 25%.
            final double progressp = totalSize <= 0 ? downloadedSize : (downloadedSize * 100.0) / totalSize;
            final String progressTxt;
            if (totalSize > 0) {
                progressTxt = INT_FORMAT.format(progressp) + "%";
            } else if (downloadedSize < 1024) {
                progressTxt = INT_FORMAT.format(progressp) + " Bytes";
            } else if (downloadedSize < (1024 * 1024)) {
                final double kbp = progressp / 1024.0;
                progressTxt = DEC_FORMAT.format(kbp) + " KB";
            } else {
                final double mbp = progressp / (1024 * 1024.0);
                progressTxt = DEC_FORMAT.format(mbp) + " MB";
            }
            owner.updateProgress(progressTxt);
            synchronized (lock) {
                bytesSinceTick += increment;
            }
        }

        @Override
        public void onPaused() {
            owner.updateProgress("Paused");
        }

        @Override
        public void onResumed() {
            owner.updateProgress("Resumed");
        }

        public void onFinished(DownloadResult result) {
            stopTimer();
            // On success the size is shown again; if the total stayed unknown, updateDownloadSize
            // falls back to the downloaded byte count when the item reports success.
            if (result != null && result.isSuccessful()) {
                owner.updateProgress(COMPLETE);
                owner.updateDownloadSize(this.totalSize);
            } else {
                // Otherwise only the Started and Reattempting labels become Stopped, so Paused or
                // a last percentage stays visible. The check reads the property as it stands,
                // before any runLater update still in the queue.
                String progress = owner.getProgress();
                if (REATTEMPTING.equals(progress)
                        || STARTED.equals(progress)) {
                    owner.updateProgress(STOPPED);
                }
            }
        }

        @Override
        public void onFileNameChanged(String fileName) {
            owner.updateFileName(fileName);
        }
    }
}
