/*
 * Dialog controller for a batch made of one URL and a save folder. displayInput prefills the URL
 * field with the batch's first link when it has any, and fillData writes the field back as a new
 * one-element list along with the save folder. resetState clears both fields.
 */
package draravik.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import draravik.BatchInfo;
import draravik.util.DirectoryDialogs;

public class BatchAddViaSingleUrlBoxController extends DialogController {
	@FXML private Label lbInfo;
	@FXML private Label lbSaveLocation;
	@FXML private TextField tfSaveLocation;
	@FXML private Button btnBrowseFolder;
	@FXML private Button btnAccept;
	@FXML private Button btnCancel;
	@FXML private Label lbUrl;
	@FXML private TextField tfUrl;
	
	@FXML private void btnBrowseFolderPressed(ActionEvent evt) {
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
			// Only checks that the URL is non-blank; its format is not checked here.
			requireNonBlank(tfUrl, lbUrl);
			requireInput(tfSaveLocation, "You need to input the folder where the link "
					+ "will be saved in. Click the 'Browse' button to specify save location.");
			return true;
		}
		catch (InvalidInputException e1) {
			return false;
		}
	}

	protected void showData(BatchInfo data) {
		this.data = data;
		// The cast is redundant because data was just assigned from a BatchInfo parameter.
		List<String> links = ((BatchInfo) this.data).getLinks();
		
		// A null or empty list clears the field, so the URL field never shows a previous batch's
		// link.
		if (links != null && !links.isEmpty()) {
			tfUrl.setText(links.get(0));
		}
		else {
			tfUrl.setText(null);
		}
	}
	
	protected void fillData(BatchInfo data) {
		// The save folder is stored through setUrl, as in the other batch dialogs.
		data.setUrl(tfSaveLocation.getText());
		
		// A fresh list replaces any links the batch had, so it ends up with exactly this one URL.
		List<String> links = new ArrayList<>();
		links.add(tfUrl.getText());
		data.setLinks(links);
	}
	
	private void clearFields() {
		tfUrl.setText(null);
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
