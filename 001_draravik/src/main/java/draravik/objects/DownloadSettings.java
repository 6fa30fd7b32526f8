/*
 * Mutable holder for download options: a concurrency limit, a folder save option, an action for
 * files that already exist, a referrer, a hotlink flag, a retry count and a refresh size limit.
 * Every field starts at its Java default (0, false or null) until its setter runs. No setter
 * checks ranges or nulls, so zero or negative counts are stored as given.
 */
package draravik.objects;

import org.talnovik.wfdownloader.FileExistsAction;
import org.talnovik.wfdownloader.ResumableBatchDownloader;

public class DownloadSettings {

    private int maxConcurrentDownloads; 
    private ResumableBatchDownloader.FolderSaveOptions folderSaveOption;
    private FileExistsAction fileExistsAction;
    private String referrer;
    private boolean ignoreHotlinkProtection;
    private int maxRetries;
    /**
     * Held as a long, unlike the int counts above; this class fixes no unit for it.
     */
    private long refreshSizeLimit;

    public int getMaxConcurrentDownloads() {
        return maxConcurrentDownloads;
    }

    public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        this.maxConcurrentDownloads = maxConcurrentDownloads;
    }

    public ResumableBatchDownloader.FolderSaveOptions getFolderSaveOption() {
        return folderSaveOption;
    }

    public void setFolderSaveOption(ResumableBatchDownloader.FolderSaveOptions folderSaveOption) {
        this.folderSaveOption = folderSaveOption;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public boolean isIgnoreHotlinkProtection() {
        return ignoreHotlinkProtection;
    }

    public void setIgnoreHotlinkProtection(boolean ignoreHotlinkProtection) {
        this.ignoreHotlinkProtection = ignoreHotlinkProtection;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }
    
    public FileExistsAction getFileExistsAction() {
        return fileExistsAction;
    }
    
    public void setFileExistsAction(FileExistsAction fileExistsAction) {
        this.fileExistsAction = fileExistsAction;
    }

    public long getRefreshSizeLimit() {
        return refreshSizeLimit;
    }

    public void setRefreshSizeLimit(long refreshSizeLimit) {
        this.refreshSizeLimit = refreshSizeLimit;
    }
}
