/*
 * Downloads a minor-update file in the background and reports the outcome on the status bar.
 * startDownload records the versions, splits the target path into a directory and a file name, and
 * hands a FileDownloader the listener built once in the constructor. When the result arrives, a
 * success clears the app's cached lfd value and stores the new lfd version in the app config.
 */
package draravik.update;

import java.io.File;
import java.util.logging.Logger;

import org.talnovik.wfdownloader.DownloadResult;
import org.talnovik.wfdownloader.FileDownloader;

import app.statusbar.StatusMessenger;
import draravik.DraraVik;

public class UpdateDownloader {
    private static final Logger LOGGER = Logger.getLogger(UpdateDownloader.class.getName());     
    
    private final StatusMessenger notifier;
    
    private FileDownloader.ProgressListener listener;
    
    /**
     * Both fields start at -1 until startDownload sets them. onResult reads lfdVersion when the
     * download ends, so a second startDownload before the first result arrives would replace the
     * value that gets stored.
     */
    private int downloadVersion = -1;
    private int lfdVersion = -1;
    

    public UpdateDownloader(StatusMessenger notifier) {
        this.notifier = notifier;
        initListener();
    }
    
    public void startDownload(int downloadVersion, int lfdVersion, String url, String filePath){
        this.downloadVersion = downloadVersion;
        this.lfdVersion = lfdVersion;
        File f = new File(filePath);
        String fdir = f.getParent();
        
        // The download version is appended as a query parameter: "/f.bin" with version 61 is
        // fetched as "/f.bin?v=61".
        url += "?v=" + downloadVersion;
        
        FileDownloader d = new FileDownloader(url, fdir);
        d.setCustomFileName(f.getName());
        d.setProgressListener(listener);
        d.setOverwriteExistingFileMode(true);
        d.setEnableFileRedownloadFromBeginning(true);
        // The download runs off the calling thread, so its outcome reaches this class only through
        // the listener's onResult.
        d.downloadInAnotherThread();
    }
    
    private void initListener(){
        listener = new FileDownloader.ProgressListener(){

            @Override
            public void onStart() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onProgress(long downloaded, long total) {
            }

            @Override
            public void onBytesRead(long bytesRead) {
            }

            @Override
            public void onResume() {
            }

            @Override
            public void onRetry() {
            }

            @Override
            public void onResult(DownloadResult result) {
                String msg;
                // A null result is handled the same way as an unsuccessful one, and the app config
                // is left unchanged.
                if(result == null || !result.isSuccessful()){
                    msg = "Update download failed. Please ensure you are connected to the internet.";
                }else{
                    msg = "Update downloaded successfully.";
                    // The lfd version recorded here is the one passed to startDownload, not the
                    // one passed to the constructor.
                    DraraVik.setLfd(null);
                    DraraVik.getAppConfig().setAppLfdVersion(lfdVersion);
                }
                LOGGER.fine(msg);
                // The field is reset in both branches, so it holds -1 again once a result has been
                // handled.
                lfdVersion = -1;
                notifier.showTimed(msg, 15000);
            }

            @Override
            public void onFileName(String fileName) {
            }
        };
    }
}
