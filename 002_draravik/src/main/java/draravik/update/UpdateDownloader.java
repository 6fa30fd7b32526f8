package draravik.update;

import java.io.File;
import java.util.logging.Logger;

import org.talnovik.wfdownloader.DownloadResult;
import org.talnovik.wfdownloader.FileDownloader;
import org.talnovik.wfdownloader.linksfetcher.definitions.LinksFetcherDefinitions;

import app.statusbar.StatusMessenger;
import draravik.DraraVik;

public class UpdateDownloader {
    private static final Logger LOGGER = Logger.getLogger(UpdateDownloader.class.getName());     
    
    private final StatusMessenger notifier;
    
    private FileDownloader.DownloadListener listener;
    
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
        
        url += "?v=" + downloadVersion;
        
        FileDownloader d = new FileDownloader(url, fdir);
        d.setFileName(f.getName());
        d.setDownloadListener(listener);
        d.setOverwriteExistingFileMode(true);
        d.setEnableFileRedownloadFromBeginning(true);
        d.start();
    }
    
    private void initListener(){
        listener = new FileDownloader.DownloadListener(){

            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloadPaused() {
            }

            @Override
            public void onProgress(long downloaded, long total) {
            }

            @Override
            public void onTotalSize(long totalSize) {
            }

            @Override
            public void onDownloadResumed() {
            }

            @Override
            public void onDownloadCancelled() {
            }

            @Override
            public void onFinished(DownloadResult result) {
                String msg;
                if(result == null || !result.isSuccessful()){
                    msg = "Update download failed. Please ensure you are connected to the internet.";
                }else{
                    msg = "Update downloaded successfully.";
                    DraraVik.setLfd((LinksFetcherDefinitions)null);
                    DraraVik.getAppConfig().setAppLfdVersion(lfdVersion);
                }
                LOGGER.fine(msg);
                lfdVersion = -1;
                notifier.showTimed(msg, 15000);
            }

            @Override
            public void onMessage(String message) {
            }
        };
    }
}
