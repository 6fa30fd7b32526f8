/*
 * Download callbacks that refuse overwriting, fallback URLs and resuming, give no target, and
 * reject suspiciously small finished downloads after refreshing their links through a
 * RefreshHandler.
 */
package draravik;

import java.io.File;

import org.talnovik.wfdownloader.DownloadTarget;
import org.talnovik.wfdownloader.FileDownloader;
import org.talnovik.wfdownloader.ResumableBatchDownloader;

import draravik.parse.FxSupport;
import draravik.DownloadJob;

public class RefreshRejectionPolicy implements ResumableBatchDownloader.ItemCallbacks {
    private final RefreshHandler refreshHandler = new RefreshHandler();
    private final DownloadJob refreshSettings;

    public RefreshRejectionPolicy(DownloadJob refreshSettings) {
        this.refreshSettings = refreshSettings;
    }

    @Override
    public DownloadTarget resolveTarget(ResumableBatchDownloader.DownloadItem item, String filePath) {
        return null;
    }

    @Override
    public boolean shouldOverwrite(ResumableBatchDownloader.DownloadItem item, File file) {
        return false;
    }

    @Override
    public boolean allowFallbackUrl(ResumableBatchDownloader.DownloadItem item, String path) {
        return false;
    }

    @Override
    public boolean shouldResumeDownload(ResumableBatchDownloader.DownloadItem item, String path, long oldLength, long newlength) {
        return false;
    }

    @Override
    public boolean acceptDownload(ResumableBatchDownloader.DownloadItem item, String filePath, 
            StringBuilder outStatusTag) {
        FileDownloader downloader = item.getFileDownloader();
        long downloadedBytes = downloader.getDownloadedBytes();
        String referringPage = downloader.getDownloadLink().getReferringPage();
        // Under 1024 bytes with a referring page, for example 800 bytes, the link is refreshed,
        // which blocks until done, then the downloader is reset and the download rejected without
        // a status tag.
        if (downloadedBytes < 1024 && referringPage != null) {
            refreshHandler.retryDownload(item);
            downloader.reset();
            return false;
        }
        
        // The configured limit applies only when it is positive; a download at or under it is
        // rejected with a status message even without a referring page, but it is refreshed and
        // reset only when a referring page exists.
        if (refreshSettings != null && refreshSettings.getRefreshSizeLimit() > 0) {
            long upTo = refreshSettings.getRefreshSizeLimit();
            // Refresh range example: with a limit of 5000, a download of 3000 bytes is
            // refreshed, reset and rejected, while one of 8000 bytes is kept.
            if(downloadedBytes > 0 && downloadedBytes <=
                    upTo){
                if (referringPage != null) {
                    refreshHandler.retryDownload(item);
                    downloader.reset();
                }
                outStatusTag.append("Download was rejected because you have requested that all downloads " +
                        FxSupport.getSizeFormatter().format(upTo) + " and below to be refreshed and retried.");
                return false;
            }
        }

        return true;
    }
    
}
