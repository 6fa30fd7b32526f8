/*
 * Dialog controller for creating a batch with no links, taking only a batch name and a save
 * folder. On accept, fillData copies the name into the batch title and the save folder into its
 * url. resetState also empties both fields, so reopening the dialog starts blank. displayInput
 * only stores the given BatchInfo and does not prefill any field.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import draravik.BatchInfo;
import draravik.util.DirectoryDialogs;

public class BatchAddEmptyBoxController extends DialogController {
	@FXML private Label lbInfo;
	@FXML private Label lbBatchName;
	@FXML private TextField tfBatchName;
	@FXML private Label lbSaveLocation;
	@FXML private TextField tfSaveLocation;
	@FXML private Button btnBrowseFolder;
	@FXML private Button btnAccept;
	@FXML private Button btnCancel;
	
	@FXML private void btnBrowseFolderPressed(ActionEvent evt) {
		// Passes the text field itself so the helper can write the chosen path into it.
		DirectoryDialogs.chooseDirectory(stage, "Select Save Folder", null, tfSaveLocation);
	}

	@FXML private void btnAcceptPressed(ActionEvent evt) {
		confirm();
	}
	
	@FXML private void btnCancelPressed(ActionEvent evt) {
		cancelEdit();
	}

	@Override
	protected void init() {		
	}

	@Override
	protected void resetState() {
		super.resetState();
		clearFields();
	}
	
	@Override
	protected boolean validate() {
		try {
			// The name is checked before the folder, so only the first missing value is reported.
			requireNonBlank(tfBatchName, lbBatchName);
			requireInput(tfSaveLocation, "You need to input the parent folder where the links "
					+ "will be saved in. Click the 'Browse' button to specify save location.");
			return true;
		}
		catch (InvalidInputException e) {
			return false;
		}
	}

	/**
	 * Keeps the reference only; the fields stay as resetState left them.
	 */
	protected void showData(BatchInfo data) {
		this.data = data;
	}

	protected void fillData(BatchInfo data) {
		data.setTitle(tfBatchName.getText());
		// The save folder is stored through setUrl, as in the other batch dialogs.
		data.setUrl(tfSaveLocation.getText());		
	}
	
	private void clearFields() {
		tfBatchName.setText(null);
		tfSaveLocation.setText(null);		
	}

	@Override
	protected void collectInput(Object data) {
		fillData((BatchInfo) data);
	}

	@Override
	protected void displayInput(Object data) {
		showData((BatchInfo) data);
		
	}
}
