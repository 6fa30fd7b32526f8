/*
 * Adapts one ResumableBatchDownloader.DownloadItem for a JavaFX view by keeping six string
 * properties (file name, size, response code, progress, time left, transfer rate) in display form.
 * The private update helpers queue their writes with Platform.runLater so they run on the FX
 * application thread. A TransferProgressListener registered in the constructor turns download
 * callbacks into those updates. It adds a Basic Authorization header on start, removes it on
 * finish, and runs a timer every 1500 ms for the rate and time left. Restart, resume, stop and
 * queue changes are handed to new threads. getProperties and setProperties move editable settings
 * between the item and a DownloadItemProperties, but only while the item is not active.
 */
package draravik.objects;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.codec.binary.Base64;
import org.talnovik.wfdownloader.DownloadResult;
import org.talnovik.wfdownloader.FileDownloader;
import org.talnovik.wfdownloader.ResumableBatchDownloader;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.utils.HttpUtils;

import draravik.parse.CipherHolder;
import draravik.parse.ClassTarget;
import draravik.parse.FailureMessages;
import draravik.RefreshHandler.RefreshState;

/**
 * Wraps the original download item and provides necessary properties to display
 * in the UI. In addition is provides some convenience and glue methods related
 * to the wrapped download item to make it easy to managed from the UI
 * 
 */
@ClassTarget
public final class WFDownloadItem {

    private static final Logger LOGGER = Logger.getLogger(WFDownloadItem.class.getName());
    // a special property on top of the defaults
    private static final String LINK_SIZE_KEY = "LINK_SIZE";
    /**
     * "#0.00" always shows two decimals, e.g. 1.953125 becomes "1.95"; INT_FORMAT shows no
     * fraction.
     */
    private final static DecimalFormat DEC_FORMAT = new DecimalFormat("#0.00");
    private final static DecimalFormat INT_FORMAT = new DecimalFormat("#0");
    /**
     * STARTED and RETRYING are also compared in onFinish to decide whether to show STOPPED, so
     * renaming them changes that check too.
     */
    private static final String COMPLETE = "Complete";
    private static final String UNKNOWN = "Unknown";
    private static final String STARTED = "Started";
    private static final String STOPPED = "Stopped";
    private static final String RETRYING = "Retrying";
    
    private final StringProperty fileName = new SimpleStringProperty();
    private final StringProperty size = new SimpleStringProperty();
    private final StringProperty responseCode = new SimpleStringProperty();
    private final StringProperty progress = new SimpleStringProperty();
    private final StringProperty timeLeft = new SimpleStringProperty();
    private final StringProperty transferRate = new SimpleStringProperty();
    /**
     * Stays -1 until an updateDownloadSize task runs on the FX thread. It is volatile because the
     * rate timer thread reads it to compute bytes left.
     */
    private volatile long expectedSize = -1;
    private final ResumableBatchDownloader.DownloadItem downloadItem;
    private final FileDownloader.DownloadListener fdListener;
    /**
     * Null until setRefreshStatus is called; isRefreshing then reports false and cancelRefresh
     * does nothing.
     */
    private RefreshState refreshStatus;

    public WFDownloadItem(ResumableBatchDownloader.DownloadItem downloadItem) {
        this.downloadItem = downloadItem;
        updateFileNameProperty(this.downloadItem);
        // This only queues the size update, so expectedSize is still -1 when the constructor
        // returns.
        updateDownloadSize(this.downloadItem.getExpectedFileSize());
        DownloadResult downloadResult = this.downloadItem.getDownloadResult();
        
        // A successful result shows "Complete". A failed result, or none yet, shows progress
        // computed from the expected and partial sizes.
        if(downloadResult != null) {
            if(downloadResult.isSuccessful()) {
                updateProgress("Complete");
            }else {
                updateProgress(this.downloadItem.getExpectedFileSize(), this.downloadItem.getPartialFileSize());
            }
        }else {
            // still running or not started
            updateProgress(this.downloadItem.getExpectedFileSize(), this.downloadItem.getPartialFileSize());
        }
        
        fdListener = new TransferProgressListener(this);
        // Registered once here; every later progress, rate and auth-header change flows through
        // this listener.
        this.downloadItem.addListener(fdListener);
    }

    private void updateFileNameProperty(ResumableBatchDownloader.DownloadItem dItem) {
        // Until a partial file path exists the name is taken from the link address; afterwards it
        // is taken from the file on disk. setProperties calls this again after the address may
        // have changed.
        String fileLocation = dItem.getPartialFilePath();
        if(fileLocation == null){
            updateFileName(HttpUtils.getFileName(dItem.getDownloadLink().getAddress()));
        }else{
            updateFileName(new File(fileLocation).getName());
        }
    }

    /**
     * Restarts the download on a background thread
     */
    public void restartManually() {

        Runnable doTask = () -> {
            
            // tryRefreshAndRestart is tried first; restartDownload runs only when it returns
            // false.
            if(!downloadItem.tryRefreshAndRestart()) {
                getDownloadItem().restartDownload();
            }
        };

        new Thread(doTask).start();
    }

    /**
     * Resumes a failed download, otherwise restarts it
     */
    public void resumeManually() {

        Runnable doTask = () -> {
            
            DownloadResult dres = getDownloadItem().getDownloadResult();
            
            // Only a finished but unsuccessful download is resumed. A null result (not finished)
            // or a successful one leads to a full restart.
            if(dres != null && !dres.isSuccessful()) {
                getDownloadItem().resumeDownload();
            }else {
                // just restart
                getDownloadItem().restartDownload();
            }

        };

        new Thread(doTask).start();
    }

    /**
     * Stop download
     */
    public void stop() {

        Runnable doTask = () -> getDownloadItem().cancel();

        new Thread(doTask).start();
    }

    /**
     * Remove item
     */
    public void remove() {
        // Runs on the calling thread, unlike the other control methods here.
        getDownloadItem().removeFromBatch();
    }

    //main queueing part
    public void setQueueManged(boolean queueManaged) {

        // The flag is inverted: queueManaged true means the item is not managed manually.
        Runnable doTask = () -> getDownloadItem().setManagedManually(!queueManaged);

        new Thread(doTask).start();
    }

    public boolean isManagedManually() {
        return getDownloadItem().isManagedManually();
    }

    public File getParentFolder() {
        return new File(getDownloadItem().getSaveDirectory());
    }

    public File getDownloadFileLocation() {
        String downloadFileLocation = getDownloadItem().getPartialFilePath();
        // Null while the item has no partial file path yet.
        return downloadFileLocation == null ? null : new File(downloadFileLocation);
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

    /**
     *
     * @param downloadSizeL in bytes
     */
    public void updateDownloadSize(long downloadSizeL) {

        // The whole body runs later on the FX thread, including the expectedSize assignment. For
        // example, 500 gives "500 Bytes", 1536 gives "1.50 KB" and 3145728 gives "3.00 MB".
        Platform.runLater(() -> {
            
            expectedSize = downloadSizeL;
            
            long corretedSize = downloadSizeL;
            
            // an unknown size of a completed download falls back to the downloaded bytes
            if(downloadSizeL < 0 && isCompleted()) {
                corretedSize = getDonwloadedSize();
            }
            
            // Any negative size that was not replaced above is shown as Unknown.
            if (corretedSize <= -1) {
                size.setValue(UNKNOWN);
            } else if (corretedSize < 1024) {
                size.setValue(INT_FORMAT.format(corretedSize) + " Bytes");
            } else if (corretedSize < (1024 * 1024)) {
                size.setValue(DEC_FORMAT.format(corretedSize / 1024.0) + " KB");
            } else {
                size.setValue(DEC_FORMAT.format(corretedSize / (1024.0 * 1024.0)) + " MB");
            }
        });

    }
    
    public long getExpectedDownloadSize() {
        return expectedSize;
    }
    
    public long getDonwloadedSize() {
        return getDownloadItem().getPartialFileSize();
    }
    
    public WebLink getDownloadLink() {
        return getDownloadItem().getDownloadLink();
    }
    
    public DownloadResult getDownloadResult() {
        return getDownloadItem().getDownloadResult();
    }

    private void updateTransferRate(long bytesPerSec) {

        Platform.runLater(() -> {

            // Same 1024-based steps as the size. For example, 2000 bytes per second gives "1.95
            // KB/s".
            if (bytesPerSec <= -1) {
                transferRate.setValue(UNKNOWN);
            } else if (bytesPerSec < 1024) {
                transferRate.setValue(INT_FORMAT.format(bytesPerSec) + " Bytes/s");
            } else if (bytesPerSec < (1024 * 1024)) {
                transferRate.setValue(DEC_FORMAT.format(bytesPerSec / 1024.0) + " KB/s");
            } else {
                transferRate.setValue(DEC_FORMAT.format(bytesPerSec / (1024.0 * 1024.0)) + " MB/s");
            }
        });
    }

    private void updateTimeLeft(long bytesPerSec, long bytesLeft) {
        
        // Computed on the caller's thread. It is -1 when the rate is zero, or when bytes left is
        // negative, as happens while expectedSize is still -1. For example, 10,000,000 bytes left
        // at 2000 bytes per second is 5000 seconds, shown as "1 hours 23 mins ".
        long secondsLeft = (bytesPerSec > 0 && bytesLeft >= 0)?(long) (bytesLeft * 1.0 / bytesPerSec):-1;
        
        Platform.runLater(() -> {

            if (secondsLeft <= -1) {
                timeLeft.setValue(UNKNOWN);
            } else if (secondsLeft <= 60) {
                timeLeft.setValue(INT_FORMAT.format(secondsLeft) + " secs");
            } else if (secondsLeft < 3600) {
                final long mins = secondsLeft/60;
                final long secs = secondsLeft % 60;
                timeLeft.setValue(INT_FORMAT.format(mins) + " mins " +  secs + " secs ");
            } else {
                final long hours = secondsLeft/3600;
                final long mins = (secondsLeft%3600)/60;
                timeLeft.setValue(INT_FORMAT.format(hours) + " hours " + mins + " mins ");
            }
        });
    }

    private void updateProgress(String progressStr) {
        Platform.runLater(() -> progress.setValue(progressStr));
    }

    /**
     * Show either % or size depending if size is known
     * @param downloadSizeL - in bytes
     * @param downloadedBytes - in bytes 
     */
    private void updateProgress(long downloadSizeL, long downloadedBytes) {

        // downloadedBytes == -1 when it's not started yet
        downloadedBytes = (downloadedBytes < 0) ? 0 : downloadedBytes;
        // With an unknown size, percent holds the raw byte count, which the branches below scale
        // to bytes, KB or MB. For example, size 2000 with 500 downloaded gives "25.00%"; size 0
        // with 2048 downloaded gives "2.00 KB".
        final double percent = (downloadSizeL <= 0) ? downloadedBytes : downloadedBytes * 100.0 / downloadSizeL;

        String progressStr;
        if (downloadSizeL > 0) {
            progressStr = DEC_FORMAT.format(percent) + "%";
        } else if (downloadedBytes < 1024) {
            progressStr = INT_FORMAT.format(percent) + " Bytes";
        } else if (downloadedBytes < (1024 * 1024)) {
            progressStr = DEC_FORMAT.format(percent / 1024.0) + " KB";
        } else {
            progressStr = DEC_FORMAT.format(percent / (1024 * 1024.0)) + " MB";
        }
        
        updateProgress(progressStr);
    }

    private void updateFileName(String fileNameStr) {
        Platform.runLater(() -> fileName.setValue(fileNameStr));
    }

    public boolean among(List<ResumableBatchDownloader.DownloadItem> currWinDownloads) {
        // Membership depends on the DownloadItem's equals.
        return currWinDownloads.contains(getDownloadItem());
    }

    public boolean isRunning() {
        if (getDownloadItem() == null) {
            return false;
        } else {
            return getDownloadItem().isActive();
        }
    }

    public boolean isCompleted() {
        final DownloadResult downloadResult = getDownloadItem().getDownloadResult();
        return downloadResult != null && downloadResult.isSuccessful();
    }
    
    public boolean isFailed() {
        DownloadResult downloadResult = getDownloadResult();
        // A null result means the download has not finished, so it counts as not failed.
        return downloadResult == null ? false : !downloadResult.isSuccessful();
    }
    
    public String getFailReason() {
        return FailureMessages.describeFailure(getDownloadResult());
    }

    public DownloadItemProperties getProperties() {

        // Throws IllegalStateException when there is no item or the item is active; settings are
        // read only from an idle download.
        verifyDownloadItemSet();
        verifyNotRunning();
        
        final ResumableBatchDownloader.DownloadItem downloadItem = getDownloadItem();
        final FileDownloader fileDownloader = downloadItem.getFileDownloader();
        final WebLink downloadLink = fileDownloader.getDownloadLink();
        final DownloadItemProperties prop = new DownloadItemProperties();
        
        prop.setAddress(downloadItem.getDownloadLink().getAddress());
        // The username and password are stored as link properties and decrypted by
        // CredentialHelper; either comes back null if absent or if decryption fails.
        prop.setUsername(CredentialHelper.getUsername(downloadLink));
        prop.setPassword(CredentialHelper.getPassword(downloadLink));
        // General
        prop.setEnableFileRedownloadFromBeginning(fileDownloader.isEnableFileRedownloadFromBeginning());
        prop.setFileExistsAction(fileDownloader.getFileExistsAction());
        
        // Advanced
        prop.setConnectTimeout(fileDownloader.getConnectTimeOut());
        prop.setReadTimeout(fileDownloader.getReadTimeOut());
        prop.setHeaders(downloadLink.getHeaderPropertiesMap());
        prop.setIgnoreHotlinkProtection(fileDownloader.isIgnoreHotlinkProtection());
        prop.setMaxRetries(fileDownloader.getMaxNumOfRetriesForFailedDownloads());
        prop.setReferrer(downloadLink.getReferringPage());
        prop.setRequestMethod(downloadLink.getRequestMethod());

        // user-agent
        prop.setUserAgent(downloadLink.getHeader("User-Agent"));
        
        return prop;
    }

    public void setProperties(DownloadItemProperties prop) {

        verifyDownloadItemSet();
        verifyNotRunning();
        
        final ResumableBatchDownloader.DownloadItem downloadItem = getDownloadItem();
        final FileDownloader fileDownloader = downloadItem.getFileDownloader();
        final WebLink downloadLink = fileDownloader.getDownloadLink();

        // general
        CredentialHelper.storeCredentials(downloadLink, prop.getUsername(), prop.getPassword());
        downloadLink.setAddress(prop.getAddress());
        // combineWithHeadersMap puts User-Agent and Referer into the map from prop when that map
        // is non-null, so the caller's map is changed too.
        downloadLink.setHeaderPropertiesMap(combineWithHeadersMap(prop.getHeaders(), prop.getUserAgent(), prop.getReferrer()));
        downloadLink.setReferringPage(prop.getReferrer());
        downloadLink.setHotlinkProtected(prop.isIgnoreHotlinkProtection());
        downloadLink.setRequestMethod(prop.getRequestMethod());
        
        // Advanced
        fileDownloader.setEnableFileRedownloadFromBeginning(prop.isEnableFileRedownloadFromBeginning());
        fileDownloader.setFileExistsAction(prop.getFileExistsAction());
        fileDownloader.setConnectTimeOut(prop.getConnectTimeout());
        fileDownloader.setReadTimeOut(prop.getReadTimeout());
        fileDownloader.setIgnoreHotlinkProtection(prop.isIgnoreHotlinkProtection());
        fileDownloader.setMaxNumOfRetriesForFailedDownloads(prop.getMaxRetries());
        
        // reset the name and filename - in case url was changed or file path
        updateFileNameProperty(downloadItem);
    }

    private void verifyDownloadItemSet() {
        if (getDownloadItem() == null) {
            throw new IllegalStateException("The internal state (ie. DownloadItem) has not been set.");
        }
    }

    private void verifyNotRunning() {

        // A missing item is left for verifyDownloadItemSet to report, so this check alone never
        // throws on null.
        if (getDownloadItem() == null) {
            return;
        }

        if (getDownloadItem().isActive()) {
            throw new IllegalStateException("This download is currently running.");
        }
    }

    private void applyUserAgentToWebLink(String userAgent, WebLink webLink) {

        if (webLink == null) {
            return;
        }

        // A null or blank user agent removes any existing header rather than setting an empty one.
        if (userAgent == null || userAgent.trim().isEmpty()) {
            webLink.removeHeader("User-Agent");
        } else {
            webLink.putHeader("User-Agent", userAgent);
        }
    }
    
    /**
     * For example, a null map, user agent "x" and an empty referrer gives a new map holding only
     * User-Agent=x. A null map with neither value stays null.
     */
    private Map<String, String> combineWithHeadersMap(Map<String, String> headersMap, String userAgent, String referrer) {
     
        if(userAgent != null && !userAgent.isEmpty()) {
            if(headersMap == null) {
                headersMap = new HashMap<>();
            }
            
            headersMap.put("User-Agent", userAgent);
        }
        
        if(referrer != null && !referrer.isEmpty()) {
            if(headersMap == null) {
                headersMap = new HashMap<>();
            }
            headersMap.put("Referer", referrer);
        }
        
        // An empty map is returned as null, so the link gets no header map instead of an empty
        // one.
        if(headersMap != null && headersMap.isEmpty()) {
            headersMap = null;
        }
        
        return headersMap;
    }

    // applies the stored auth name and password as a basic authorization header
    private void applyNonStandardPropsToDownloadItem() {

        // Any Throwable is logged rather than propagated, so a failure here does not stop onStart
        // from updating progress and starting the timer.
        try {
            
            // Apply auth name and password
            WebLink downloadLink = getDownloadLink();
            String username = CredentialHelper.getUsername(downloadLink);

            if (username != null) {
                String password = CredentialHelper.getPassword(downloadLink);
                // The Basic scheme sends "name:password" as UTF-8 bytes in Base64; for example,
                // "user:pw" becomes "dXNlcjpwdw==".
                String userNPass = username + ":" + password;
                downloadLink.putHeader("Authorization", 
                        "Basic " + Base64.encodeBase64String(userNPass.getBytes("UTF-8")));
            }

        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Error applying non standard props to download item", t);
        }
    }

    // removes the authorization header from the web link
    private void removeNonStandardPropsFromDownloadItem() {

        try {
            final WebLink downloadLink = getDownloadLink();

            final String userName = CredentialHelper.getUsername(downloadLink);
            // The header is removed only when a username is stored, so an Authorization header
            // that came from the headers map stays when there are no stored credentials.
            if (userName != null) {
                downloadLink.removeHeader("Authorization");
            }
            
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Error removing non-standard props from download item", t);
        }
    }

    public static void putNonStandardLinkSizeProperty(WebLink webLink, long size) {
        // Stored as a decimal string, since link properties hold strings.
        webLink.putProperty(LINK_SIZE_KEY, String.valueOf(size));
    }

    public static long getNonStandardLinkSizeProperty(WebLink webLink) {

        final String linkSize = webLink.getProperty(LINK_SIZE_KEY);

        // Returns -1 when the property is absent, 0 when it cannot be parsed, otherwise the stored
        // number.
        if (linkSize != null) {
            try {
                return Long.parseLong(linkSize);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return -1;
        }
    }

    public void setRefreshStatus(RefreshState refreshStatus) {
        this.refreshStatus = refreshStatus;
    }

    public boolean isRefreshing() {
        if (refreshStatus == null) {
            return false;
        }
        
        return refreshStatus.isRefreshing();
    }
    
    public void cancelRefresh() {
        if (refreshStatus != null) {
            refreshStatus.cancelRefresh();
        }
    }

    public ResumableBatchDownloader.DownloadItem getDownloadItem() {
        return downloadItem;
    }

    // stores and reads the encrypted auth name and password kept as web link properties
    private static class CredentialHelper {
        
        private final static String USERNAME_KEY = "AUTH_USERNAME";
        private final static String PASSWORD_KEY = "AUTH_PASSWORD";

        /**
         * Credentials live as properties on the WebLink itself, so they travel with the link
         * rather than with this wrapper.
         */
        private static String getUsername(WebLink webLink) {
            return decodeProperty(USERNAME_KEY, webLink);
        }
        
        private static String getPassword(WebLink webLink) {
            return decodeProperty(PASSWORD_KEY, webLink);
        }

        private static String decodeProperty(String propertyKey, WebLink webLink) {
            
            String cipherText = webLink.getProperty(propertyKey), result = null;
            // Null or empty gives null. A decryption error is logged and also yields null, so
            // callers cannot tell it from a missing value.
            if(cipherText == null || cipherText.isEmpty()) {
                result = null;
            }else {
                try {
                    result = CipherHolder.getInstance().decrypt(cipherText);
                }catch(Throwable t) {
                    LOGGER.log(Level.SEVERE, "Error extracting auth", t);
                }
            }
            
            return result;
        }

        private static void storeCredentials(WebLink webLink, String username, String password) {
            
            try {
                // The password is encrypted as given only when a username is present; otherwise
                // both keys are removed.
                if (username != null && !username.isEmpty()) {
                    webLink.putProperty(USERNAME_KEY, CipherHolder.getInstance().encrypt(username));
                    webLink.putProperty(PASSWORD_KEY, CipherHolder.getInstance().encrypt(password));
                } else {
                    webLink.removeProperty(USERNAME_KEY);
                    webLink.removeProperty(PASSWORD_KEY);
                }
            }catch(Throwable t) {
                LOGGER.log(Level.SEVERE, "Error extracting auth", t);
            } 
        }
    } // end CredentialHelper

    /**
     * Receives FileDownloader callbacks on the download's threads and forwards them to the owner's
     * update helpers. A daemon Timer samples the bytes counted since the last tick to derive the
     * rate and time left. onStart starts the timer, onFinish stops it, and the auth header is
     * added and removed at those same points.
     */
    private static class TransferProgressListener implements FileDownloader.DownloadListener {
        
        /**
         * Guards only bytesSinceTick, which the download callbacks add to and the timer thread
         * reads and resets; the other counters are not locked.
         */
        private final Object lock = new Object();
        private long startNanos;            // in nanos
        /**
         * Serves both as the timer period and as the divisor when converting a tick's bytes into
         * bytes per second.
         */
        private final int REPORT_INTERVAL_MS = 1500;
        private long totalSize;             // size of this transfer in bytes
        private long downloadedSize;        // size downloaded in bytes
        private long bytesSinceTick;        // since the last timer tick
        private final WFDownloadItem owner;
        private Timer timer;
        private TimerTask rateTask;

        private TransferProgressListener(WFDownloadItem owner) {
            this.owner = owner;
        }
        
        private synchronized void startRateTimer() {
            // Stopping first keeps at most one task running when onStart fires again, for example
            // on restart.
            stopRateTimer();
            rateTask = new TimerTask() {
                @Override
                public void run() {
                    long localBytes;
                    synchronized (lock) {
                        localBytes = bytesSinceTick;
                        bytesSinceTick = 0;
                    }
                    // Convert to bytes per second
                    long bytesPerSecond = (long) (localBytes * 1000.0 / REPORT_INTERVAL_MS);
                    // For example, 3000 bytes counted in one 1500 ms tick gives 2000 bytes per
                    // second.
                    owner.updateTransferRate(bytesPerSecond);
                    // Update time left based on remaining bytes and current rate
                    long bytesLeft = owner.expectedSize  - owner.getDownloadItem().getPartialFileSize();
                    owner.updateTimeLeft(bytesPerSecond, bytesLeft);
                }
            };
            if (timer == null) {
                // A cancelled Timer cannot schedule new tasks, so stopRateTimer nulls it and a
                // fresh daemon Timer is made here; a daemon timer does not keep the JVM alive.
                timer = new Timer(true);
            }
            timer.scheduleAtFixedRate(rateTask, REPORT_INTERVAL_MS, REPORT_INTERVAL_MS);
        }
        
        private synchronized void stopRateTimer() {
            if (rateTask != null) {
                rateTask.cancel();
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        
        @Override
        public void onStart() {
            // totalSize stays -1 until onSizeDetermined, and the progress text shows bytes instead
            // of a percentage meanwhile.
            totalSize = -1;
            downloadedSize = 0;
            bytesSinceTick = 0;
            startNanos = System.nanoTime();
            
            // add provision for authorization via username and password
            owner.applyNonStandardPropsToDownloadItem();
            owner.updateProgress(STARTED);
            startRateTimer();
        }

        @Override
        public void onRetry() {
            owner.updateProgress(RETRYING);
        }

        @Override
        public void onFileNameResolved(String originalFileName) {
            owner.updateFileName(originalFileName);
        }

        @Override
        public void onError(int errorCode, String fileName, String fileDir) {}

        @Override
        public void onSizeDetermined(long expectedDownloadSize, long remainingBytes) {
            
            // reset    
            synchronized (lock) {
                // Clears the bytes counted before the size was known, so the next tick's rate
                // excludes them.
                bytesSinceTick = 0;
            }
            totalSize = expectedDownloadSize;
            // On a resume, expected 10000 with 4000 remaining gives downloadedSize 6000, so
            // progress continues from 60%.
            downloadedSize = (totalSize <= 0) ? 0 : expectedDownloadSize - remainingBytes;
            
            owner.updateDownloadSize(expectedDownloadSize);
        }

        @Override
        public void onBytesTransferred(long bytes) {

            downloadedSize += bytes;
            
            final double percent = (totalSize <= 0) ? downloadedSize : downloadedSize * 100.0 / totalSize;

            String progressStr;
            if (totalSize > 0) {
                // Whole percent here (e.g. "60%"), unlike the two decimals the owner's own
                // updateProgress shows.
                progressStr = INT_FORMAT.format(percent) + "%";
            } else if (downloadedSize < 1024) {
                progressStr = INT_FORMAT.format(percent) + " Bytes";
            } else if (downloadedSize < (1024 * 1024)) {
                progressStr = DEC_FORMAT.format(percent / 1024.0) + " KB";
            } else {
                progressStr = DEC_FORMAT.format(percent / (1024 * 1024.0)) + " MB";
            }
            
            owner.updateProgress(progressStr);
            
            synchronized (lock) {
                // Added under the lock so that a concurrent timer tick either sees these bytes or
                // resets the counter before they are added, and never loses a write.
                bytesSinceTick += bytes;
            }
        }

        @Override
        public void onPause() {
            owner.updateProgress("Paused");
        }

        @Override
        public void onResume() {
            owner.updateProgress("Resumed");
        }

        @Override
        public void onFinish(DownloadResult downloadResult) {
            
            // Stopped first so no rate update is queued after the finish state.
            stopRateTimer();
            
            owner.removeNonStandardPropsFromDownloadItem();
            
            if(downloadResult != null && downloadResult.isSuccessful()) {
                owner.updateProgress(COMPLETE);
                // an unknown size is shown as the downloaded size once completed
                owner.updateDownloadSize(this.totalSize);
            }else {
                // adjust progress in case STARTED indicator was never updated or retrying because HTTP error
                final String progressSt = owner.getProgress();
                
                // Only these two transient texts are replaced. A failure that occurs after bytes
                // were shown keeps its last progress value.
                if(RETRYING.equals(progressSt) || STARTED.equals(progressSt)) {
                    owner.updateProgress(STOPPED);
                }
            }
        }

       @Override
        public void onEvent(String wfEventName, Object wfData) {
            
            // Maps the three HTTP error refresh events to progress texts; any other event name is
            // only logged at INFO.
            if("RESOLVING_HTTP_ERROR".equals(wfEventName)) {
                owner.updateProgress("Refreshing");
            }else if("HTTP_ERROR_RESOLVED".equals(wfEventName)) {
                owner.updateProgress("Refresh Ok");
            }else if("HTTP_ERROR_UNRESOLVED".equals(wfEventName)){
                owner.updateProgress("Refresh Failed");
            }else {
                LOGGER.log(Level.INFO, "Unsupported wf-event {0}", wfEventName);
            }
        }

    } // end TransferProgressListener

}
