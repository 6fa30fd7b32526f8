/*
 * Collects a batch name and a save folder for a DownloadBatchSpec. Each time the dialog is shown,
 * both fields are cleared. Validation requires both fields to be non-blank. Saving copies the two
 * texts into the spec, and loading only keeps the spec reference. Browse fills the folder field
 * through an FxSupport directory chooser.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;

import draravik.objects.DownloadBatchSpec;
import draravik.parse.FxSupport;

public class BatchAddEmptyBox extends BatchAddEmptyBoxBase {

    @FXML
    @Override
    protected void btnBrowseFolderPressed(ActionEvent event) {
        // The helper opens the chooser with this window as owner and puts the chosen path into
        // saveFolderField.
        FxSupport.chooseDirectoryInto(this, "Select Save Folder",
                null, saveFolderField);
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
        // The superclass preparation runs first, then the inputs are cleared, so text from an
        // earlier use never shows.
        super.prepareShow();
        resetInputs();
    }

    @Override
    protected boolean validate() {
        try {
            requireNotBlank(batchNameField, batchNameLabel);
            // This check passes a full message instead of a label, so the user is told to use
            // Browse.
            requireNotBlank(saveFolderField, "You need to input the parent folder where the links will be saved in. "
                    + "Click the 'Browse' button to specify save location.");
        } catch (EditorDialog.InvalidInputException ex) {
            return false;
        }
        return true;
    }

    protected void loadData(DownloadBatchSpec data) {
        // The fields are not filled from the spec, because prepareShow clears them on every show.
        this.data = data;
    }

    protected void saveData(DownloadBatchSpec data) {
        data.setName(batchNameField.getText());
        data.setFolder(saveFolderField.getText());
    }
    
    private void resetInputs() {
        batchNameField.setText(null);
        saveFolderField.setText(null);
    }

    /**
     * Untyped entry points; an argument that is not a DownloadBatchSpec makes the cast throw
     * ClassCastException.
     */
    protected void save(Object input) {
        saveData((DownloadBatchSpec) input);
    }

    protected void load(Object data) {
        loadData((DownloadBatchSpec) data);;
    }

}
