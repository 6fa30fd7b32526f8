package draravik;

import java.io.File;

import org.talnovik.wfdownloader.DownloadTarget;
import org.talnovik.wfdownloader.FileDownloader;
import org.talnovik.wfdownloader.FileExistsAction;
import org.talnovik.wfdownloader.ResumableBatchDownloader;

import draravik.parse.FxSupport;
import draravik.objects.RefreshSettings;

/**
 * Only acceptDownload does anything. The other hooks return null or false.
 */
public class RefreshRejectionPolicy implements ResumableBatchDownloader.DownloadValidator {
    private final RefreshHandler refreshHandler = new RefreshHandler();
    private final RefreshSettings refreshSettings;

    public RefreshRejectionPolicy(RefreshSettings refreshSettings) {
        this.refreshSettings = refreshSettings;
    }

    @Override
    public DownloadTarget resolveTarget(ResumableBatchDownloader.DownloadItem item, String filePath) {
        return null;
    }

    @Override
    public FileExistsAction onFileExists(ResumableBatchDownloader.DownloadItem item, File file) {
        return null;
    }

    @Override
    public boolean handlePath(ResumableBatchDownloader.DownloadItem item, String path) {
        return false;
    }

    @Override
    public boolean onResumeMismatch(ResumableBatchDownloader.DownloadItem item, String path, long oldLength, long newlength, String oldType, String newType) {
        return false;
    }

    @Override
    public boolean acceptDownload(ResumableBatchDownloader.DownloadItem item, String filePath, 
            StringBuilder outStatusTag) {
        FileDownloader downloader = item.getFileDownloader();
        long downloadedBytes = downloader.getDownloadedBytes();
        String referringPage = downloader.getDownloadLink().getReferringPage();
        // A download under 1024 bytes that has a referring page is treated as an expired link. It
        // is refreshed while this call waits, reset, and rejected.
        if (downloadedBytes < 1024 && referringPage != null) {
            refreshHandler.retryDownload(item);
            downloader.reset();
            return false;
        }
        
        if (refreshSettings != null && refreshSettings.getRefreshSizeLimit() > 0) {
            if (referringPage != null) {
                long upTo = refreshSettings.getRefreshSizeLimit();
                // Refresh range example: with a limit of 5000, a download of 3000 bytes is
                // refreshed and reset, while one of 8000 bytes is not.
                if(downloadedBytes > 0 && downloadedBytes <=
                        upTo){
                    refreshHandler.retryDownload(item);
                    downloader.reset();
                }
            }
            long upTo = refreshSettings.getRefreshSizeLimit();
            outStatusTag.append("Download was rejected because you have requested that all downloads " +
                    FxSupport.getUtils().format(upTo) + " and below to be refreshed and retried.");
            return false;
        }

        // Reached only when no positive refresh size limit is configured.
        return true;
    }
    
}
