/*
 * Dialog controller that asks for a link address and a parent save folder, edits them into a
 * DownloadSettings, and rejects input that fails the blank and URL checks. The untyped
 * displayInput and collectInput hooks cast to DownloadSettings and go to showData and fillData.
 * The Browse button writes the chosen folder into the save-folder field.
 */
package draravik.ui;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.stage.DirectoryChooser;

import draravik.model.DownloadSettings;

public class BatchAddBoxController extends DialogController {
	@FXML private Label lbInfoMessage;
	@FXML private Button btnConfirm;
	@FXML private Button btnCancel;
	
	@FXML private Label lbLinkAddress;
	@FXML private Label lbParentSaveDirectory;
	@FXML private TextField tfLinkAddress;
	@FXML private TextField tfParentSaveDirectory;
	@FXML private Button btnBrowseDirectory;
	
	private DirectoryChooser folderChooser;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {		
	}

	@FXML private void btnConfirmPressed(ActionEvent event) {
		confirm();
	}
	
	@FXML private void btnCancelPressed(ActionEvent event) {
		cancelEdit();
	}
	
	@FXML private void btnBrowseDirectoryPressed(ActionEvent event) {
		// showDialog returns null when the user cancels, and in that case the field keeps its old
		// text.
		File dir = getFolderChooser().showDialog(stage);
		if(dir != null) {
			tfParentSaveDirectory.setText(dir.getAbsolutePath());
		}
	}

	@Override
	protected void init() {
		
	}

	@Override
	protected boolean validate() {
		try {
			requireNonBlank(tfLinkAddress, lbLinkAddress);
			validateUrl(tfLinkAddress, lbLinkAddress);
			requireNonBlank(tfParentSaveDirectory, lbParentSaveDirectory);
			return true;
		}
		catch (InvalidInputException e) {
			return false;
		}
	}
	
	/**
	 * The link field shows the settings' name, and fillData writes it back to the name, so both
	 * directions use the same property.
	 */
	protected void showData(DownloadSettings data) {
		this.data = data;
		tfLinkAddress.setText(((DownloadSettings) this.data).getName());
		tfParentSaveDirectory.setText(((DownloadSettings) this.data).getSaveDirectory());
	}

	protected void fillData(DownloadSettings data) {
		data.setName(tfLinkAddress.getText());
		data.setSaveDirectory(tfParentSaveDirectory.getText());
	}

	/**
	 * Created on first use and reused, so the title is set only once.
	 */
	public DirectoryChooser getFolderChooser() {
		if (folderChooser == null) {
			folderChooser = new DirectoryChooser();
			folderChooser.setTitle("Select folder to save downloads in");
		}
		
		return folderChooser;
	}
	
	private void validateUrl(TextInputControl tf, Label lb) throws InvalidInputException {
		String text = tf.getText().trim().toLowerCase();
		
		if(!text.startsWith("http")) {
			messageDialog.showMessage("Input Validation Error", 
				lb.getText() + " contains an invalid URL value. Make sure you copy and paste it "
				+ "from your web browser. \n"
				+ "An example is http://www.tvshows4mobile.com/Supergirl/Season-02/index.html");
			tf.requestFocus();
			throw new InvalidInputException();
		}
	}

	@Override
	protected void collectInput(Object data) {
		// Passing an object that is not a DownloadSettings throws ClassCastException here and in
		// displayInput.
		fillData((DownloadSettings) data);
	}

	@Override
	protected void displayInput(Object data) {
		showData((DownloadSettings) data);
	}

}
