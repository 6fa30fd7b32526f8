/*
 * Shows a read-only summary of one download item and its batch in a dialog, with a button that
 * hands the file to a caller-supplied FileOpenHandler. The base show methods call resetState,
 * which clears every field through reset, and then populate, which fills them through showInfo, so
 * each showing starts from blank controls. Confirming collects nothing: validate always passes and
 * saveInfo has no body.
 */
package draravik.ui;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.talnovik.wfdownloader.DownloadResult;

import draravik.objects.WFDownloadItem;

public class DownloadItemInfoBoxController extends DialogController<DownloadItemInfoBoxController.DownloadItemInfo> {

    /**
     * Pairs the item with the name of the batch it belongs to; this pair is the dialog's data
     * type.
     */
    public static class DownloadItemInfo {

        private WFDownloadItem item;
        private String batchName;

        public DownloadItemInfo(WFDownloadItem wfDI, String batchName) {
            this.item = wfDI;
            this.batchName = batchName;
        }

        public WFDownloadItem getItem() {
            return item;
        }

        public String getBatchName() {
            return batchName;
        }
    }

    public interface FileOpenHandler {

        void openFile(File downloadFile, boolean completed);
    }
    private FileOpenHandler fileOpenHandler;
    private File downloadFile;
    private boolean completed;
    /**
     * Computed by showInfo and checked again when the open button is pressed, so the handler is
     * called only when both this flag and a handler are present.
     */
    private boolean canOpenFile;
    @FXML
    private Label lbNameVal;
    @FXML
    private Label lbSizeVal;
    @FXML
    private Label lbStatusVal;
    @FXML
    private TextField tfSaveToVal;
    @FXML
    private TextField tfUrlAddressVal;
    @FXML
    private Label lbBatchGroupVal;
    @FXML
    private Label lbQueuePropsVal;
    @FXML
    private Label lbResultInfo;
    @FXML
    private Button btnOpenFile;
    @FXML
    private Button btnClose;

    @FXML
    private void btnOpenFilePressed(ActionEvent event) {
        if (canOpenFile && fileOpenHandler != null) {
            fileOpenHandler.openFile(downloadFile, completed);
        }
    }

    @FXML
    private void btnClosePressed(ActionEvent event) {
        cancelEdit();
    }

    @Override
    protected void init() {

    }

    @Override
    protected void resetState() {
        super.resetState();
        reset();
    }

    @Override
    protected boolean validate() {
        return true;
    }

    protected void showInfo(DownloadItemInfo dItemInfo) {
        WFDownloadItem item = dItemInfo.getItem();
        long fileSize = item.getExpectedDownloadSize();
        long downloadedSize = item.getDonwloadedSize();
        completed = item.isCompleted();
        lbNameVal.setText(item.getFileName());
        lbSizeVal.setText(item.getSize());
        lbStatusVal.setText(item.getProgress());
        downloadFile = item.getDownloadFileLocation();
        // Three cases: no location yet gives "Not yet set", a location with no file on disk gives
        // the moved-or-deleted notice, and otherwise the absolute path is shown.
        String saveTo = downloadFile == null ? "Not yet set" : !downloadFile.exists() ? "File has been moved or deleted" : downloadFile.getAbsolutePath();
        // True when the item is completed and its file exists as a regular file with a handler
        // set, or when the expected size is positive and fully downloaded; for example expected
        // 5000 and downloaded 5000 enables the button even if the file checks fail, while an
        // expected size of 0 never passes the size branch.
        canOpenFile = (completed
                && downloadFile != null && downloadFile.exists() && downloadFile.isFile() && fileOpenHandler != null)
                || fileSize > 0 && fileSize == downloadedSize;
        btnOpenFile.setDisable(!canOpenFile);
        tfSaveToVal.setText(saveTo);

        tfUrlAddressVal.setText(item.getDownloadLink().getAddress());
        lbBatchGroupVal.setText(dItemInfo.getBatchName());
        String queuePsrops = item.isManagedManually() ? "You have set this download item to be mananged manually by you." : "This download item is managed automatically with the others.";
        lbQueuePropsVal.setText(queuePsrops);
        DownloadResult readResult = item.getDownloadResult();
        if (readResult == null) {
            // With no result yet, the label is emptied rather than left showing a previous item's
            // outcome.
            lbResultInfo.setText(null);
        } else {
            lbResultInfo.setText(readResult.isSuccessful() ? "This download was completed successfully." : "Failed.\nReason: " + item.getFailReason());
        }
    }

    protected void saveInfo(DownloadItemInfo data) {
    }

    /**
     * Runs from resetState before any populate call, so it relies on the FXML fields being
     * injected; the flags are cleared too, so the open button does nothing with the previous
     * item's file.
     */
    private void reset() {
        completed = false;
        canOpenFile = false;
        downloadFile = null;
        btnOpenFile.setDisable(true);
        lbBatchGroupVal.setText(null);
        lbNameVal.setText(null);
        lbQueuePropsVal.setText(null);
        lbResultInfo.setText(null);
        lbSizeVal.setText(null);
        lbStatusVal.setText(null);
        tfSaveToVal.setText(null);
        tfUrlAddressVal.setText(null);
    }

    /**
     * @return the fileOpenHandler
     */
    public FileOpenHandler getFileOpenHandler() {
        return fileOpenHandler;
    }

    /**
     * @param fileOpenHandler the fileOpenHandler to set
     */
    public void setFileOpenHandler(FileOpenHandler fileOpenHandler) {
        this.fileOpenHandler = fileOpenHandler;
    }

    @Override
    protected void collect(DownloadItemInfo data) {
        saveInfo(data);
    }

    @Override
    protected void populate(DownloadItemInfo data) {
        showInfo(data);
    }
}
