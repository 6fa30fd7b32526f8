/*
 * Dialog controller that creates a batch from a block of pasted URLs plus a name and save folder.
 * Each time input is displayed, the current system clipboard text is pasted into the URL area. On
 * accept, the area's text is split into a link list by TextUtils.splitLinks and stored with the
 * title and save folder on the BatchInfo. resetState clears all three inputs.
 */
package draravik.ui;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;

import draravik.BatchInfo;
import draravik.util.DirectoryDialogs;
import draravik.util.TextUtils;

public class BatchAddViaClipboardBoxController extends DialogController {
	@FXML private Label lbInfo;
	@FXML private TextField tfBatchName;
	@FXML private TextField tfSaveLocation;
	@FXML private Button btnBrowseFolder;
	@FXML private TextArea taUrls;
	
	@FXML private Button btnAccept;
	@FXML private Button btnCancel;
	@FXML private Label lbBatchName;
	@FXML private Label lbSaveLocation;
	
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
		// Set in code rather than FXML, so this text is what the user sees.
		lbInfo.setText("You can copy and paste multiple urls in the textarea towards the bottom. Ensure that each link/url starts at a new line");	
	}

	@Override
	protected void resetState() {
		super.resetState();
		clearFields();
	}
	
	@Override
	protected boolean validate() {
		try {
			requireNonBlank(tfBatchName, lbBatchName);
			requireInput(tfSaveLocation, "You need to input the parent folder to save "
					+ "the links in. Click the 'Browse' button to specify save location.");
			// Only checks that the area has input; individual lines are not checked as URLs here.
			requireInput(taUrls, "You have not set the links/urls. Copy and paste the "
					+ "urls from the clipboard or from a file ensuring each url starts a new line.");
			return true;
		}
		catch (InvalidInputException e1) {
			return false;
		}
	}
	
	protected void showDataAndPaste(BatchInfo data) {
		this.data = data;
		// Clipboard.getString returns null when the clipboard holds no text, which leaves the area
		// empty.
		String text = Clipboard.getSystemClipboard().getString();
		taUrls.setText(text);
	}	

	protected void fillData(BatchInfo data) {
		data.setTitle(tfBatchName.getText());
		data.setUrl(tfSaveLocation.getText());
		data.setLinks(parseUrls(taUrls));
	}
	
	private void clearFields() {
		tfBatchName.setText(null);
		tfSaveLocation.setText(null);
		// Uses an empty string here, unlike the text fields, which are set to null.
		taUrls.setText("");
	}

	/**
	 * Splitting is left entirely to TextUtils.splitLinks.
	 */
	private List<String> parseUrls(TextArea urlTextArea) {
		String text = urlTextArea.getText();
		return TextUtils.splitLinks(text);
	}

	@Override
	protected void collectInput(Object data) {
		fillData((BatchInfo) data);
	}

	@Override
	protected void displayInput(Object data) {
		showDataAndPaste((BatchInfo) data);
	}
}
