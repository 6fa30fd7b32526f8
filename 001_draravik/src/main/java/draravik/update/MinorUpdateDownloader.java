/*
 * Downloads the replacement file for a minor update and reports the outcome through a message
 * display. startDownload records the target lfd version, points a FileDownloader at the
 * destination's folder and file name, and starts it. The listener, built once in the constructor,
 * acts only on the finish callback. On success it clears the loaded lfd in DraraVik and saves the
 * new lfd version to config. It reads the lfdVersion field that startDownload set, so a second
 * call before the first download finishes overwrites the version that gets saved.
 */
package draravik.update;

import java.io.File;
import java.util.logging.Logger;

import org.talnovik.wfdownloader.DownloadResult;
import org.talnovik.wfdownloader.FileDownloader;
import org.talnovik.wfdownloader.FileExistsAction;

import app.ui.widgets.MessageDisplay;
import draravik.DraraVik;

/**
 * Class to handle downloading in an update for minor changes to the current
 * version.
 */
public class MinorUpdateDownloader {

    private static final Logger LOGGER = Logger.getLogger(MinorUpdateDownloader.class.getName());

    private int pendingVersion = -1;
    /**
     * Holds the lfd version of the download in progress, with -1 meaning none. The finish callback
     * saves it to config on success and then resets it.
     */
    private int lfdVersion = -1;

    private final MessageDisplay messageSink;
    private FileDownloader.DownloadListener downloadListener;

    public MinorUpdateDownloader(MessageDisplay messageSink) {
        this.messageSink = messageSink;
        // The listener is created once and shared by every downloader that startDownload creates
        // from this instance.
        createDownloadListener();
    }

    public void startDownload(int newAppVersion, int newLfdVersion, String url, String destinationFileName) {

        pendingVersion = newAppVersion;
        lfdVersion = newLfdVersion;

        File fn = new File(destinationFileName);

        // File.getParent returns null when the destination is a bare file name with no folder
        // part.
        String folder = fn.getParent();

        // The app version is added as a query parameter. For example, a url ending in "/data.lfd"
        // with version 5 becomes ".../data.lfd?v=5".
        url = url + "?v=" + newAppVersion;
        FileDownloader downloader = new FileDownloader(url, folder);
        downloader.setFileName(fn.getName());
        downloader.setDownloadListener(downloadListener);
        // An existing file at the destination is replaced, and any partial file is restarted from
        // the first byte rather than resumed.
        downloader.setFileExistsAction(FileExistsAction.OVERWRITE_EXISTING_FILE);
        downloader.setEnableFileRedownloadFromBeginning(true);
        downloader.start();
    }

    private void createDownloadListener() {

        this.downloadListener = new FileDownloader.DownloadListener() {

            @Override
            public void onDownloadStarted() {

            }

            @Override
            public void onConnectionOpened() {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onResponse(int statusCode, String statusMessage, String responseHeader) {
            }

            @Override
            public void onProgress(long fileLength, long totalDownloadedBytes) {
            }

            @Override
            public void onBytesDownloaded(long totalDownloadedBytes) {
            }

            @Override
            public void onDownloadPaused() {
            }

            @Override
            public void onDownloadCancelled() {
            }

            @Override
            public void onDownloadFinished(DownloadResult result) {

                String message;

                // A null result counts as a failure, the same as an unsuccessful one.
                if (result != null && result.isSuccessful()) {
                    message = "Update downloaded successfully.";
                    DraraVik.setLfd(null);
                    DraraVik.getConfig().setAppLfdVersion(lfdVersion);

                } else {
                    message = "Update download failed. Please ensure you are connected to the internet.";
                }

                LOGGER.fine(message);
                // Reset on both outcomes, so a later finish with no new startDownload cannot save
                // a stale version.
                lfdVersion = -1;

                messageSink.showMessage(message, 15000);
            }

            @Override
            public void onPartialDownload(String fileName, Object partialDownloadObject) {
            }
        };
    }
}
