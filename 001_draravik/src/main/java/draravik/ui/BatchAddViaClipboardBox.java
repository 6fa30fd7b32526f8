/*
 * Supplies the clipboard batch dialog's behaviour: Browse picks a folder into the save field,
 * Confirm calls trySave and Cancel calls cancelEdit. Loading copies the system clipboard text into
 * the links area, and saving writes the name, the folder and the URLs split from that text into
 * the DownloadBatchSpec.
 */
package draravik.ui;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;

import draravik.objects.DownloadBatchSpec;
import draravik.parse.FxSupport;
import draravik.parse.TextUtils;

public class BatchAddViaClipboardBox extends BatchAddViaClipboardBoxBase {

    public BatchAddViaClipboardBox() {
        super();
        infoLabel.setText("You can copy and paste multiple urls in the textarea towards the bottom. "
                    + "Ensure that each link/url starts at a new line");
    }
    
    @FXML
    @Override
    protected void btnBrowseFolderPressed(ActionEvent event) {
        FxSupport.chooseDirectoryInto(this, "Select Save Folder", null, saveFolderField);
    }

    @FXML
    @Override
    protected void btnAcceptPressed(ActionEvent event) {
        trySave();
    }

    @FXML
    @Override
    protected void btnCancelPressed(ActionEvent event) {
        cancelEdit();
    }
    
    @Override
    protected void prepareShow() {
        super.prepareShow();
        // Runs after the inherited preparation, so each showing starts with blank name and folder
        // fields and an empty links area.
        clearFields();
    }

    @Override
    protected boolean validate() {
        try {
            // Each check throws InvalidInputException on a blank value, so the remaining checks
            // are skipped and the first blank field alone makes validate return false.
            requireNotBlank(batchNameField, batchNameLabel);
            requireNotBlank(saveFolderField, "You need to input the parent folder "
                    + "to save the links in. Click the 'Browse' button to specify save location.");
            requireNotBlank(linksArea, "You have not set the links/urls. Copy and paste the "
                    + "urls from the clipboard or from a file ensuring each url starts a new line.");
        } catch (InvalidInputException e) {
            return false;
        }
        return true;
    }

    @Override
    protected void saveData(DownloadBatchSpec value) {
        saveToBatch(value);
    }

    @Override
    protected void loadData(DownloadBatchSpec value) {
        loadFromClipboard(value);
    }

    protected void loadFromClipboard(DownloadBatchSpec data) {
        this.data = data;
        // getString returns null when the clipboard holds no text, which leaves the links area
        // empty.
        String clipboardText = Clipboard.getSystemClipboard().getString();
        linksArea.setText(clipboardText);
    }

    protected void saveToBatch(DownloadBatchSpec batch) {
        batch.setName(batchNameField.getText());
        batch.setFolder(saveFolderField.getText());
        // TextUtils.splitUrls turns the whole text of the area into the URL list; the info label
        // asks the user for one URL per line.
        batch.setUrls(parseLinks(linksArea));
    }
    
    private void clearFields() {
        batchNameField.setText(null);
        saveFolderField.setText(null);
        linksArea.setText("");
    }

    private List<String> parseLinks(TextArea area) {
        return TextUtils.splitUrls(area.getText());
    }
    
}
