package draravik.ui.misc;

import java.io.File;

import draravik.DownloadJob;
import draravik.parse.FxSupport;

/**
 * Small helpers of the main window: batch checks and opening files and links.
 */
public class WFUIUtils {

    private WFUIUtils() {
    }

    /**
     * True for null and for the "All Batches" root, which has no downloader and no items.
     */
    public static boolean isInvalidBatch(DownloadJob batch) {
        return batch == null || batch.getDownloader() == null;
    }

    public static boolean isNull(DownloadJob batch) {
        return isInvalidBatch(batch);
    }

    public static void open(File file) {
        FxSupport.openFile(file);
    }

    public static void openUrl(String url) {
        FxSupport.openUrl(url);
    }
}
