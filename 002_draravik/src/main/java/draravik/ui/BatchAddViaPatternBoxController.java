/*
 * Dialog controller that creates a batch by expanding a URL pattern into a list of links. A
 * listener on the pattern field re-expands the pattern on every text change, storing the result in
 * expandedLinks and refreshing a short preview label. validate accepts only when that list is
 * non-empty, and fillData then copies it into the BatchInfo and drops the cached list. resetState
 * clears all fields together with the cached expansion.
 */
package draravik.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.talnovik.wfdownloader.urlpattern.UrlPattern;

import draravik.BatchInfo;
import draravik.util.DirectoryDialogs;
import draravik.util.TextUtils;

public class BatchAddViaPatternBoxController extends DialogController {
	private static final Logger LOGGER = Logger.getLogger(BatchAddViaPatternBoxController.class.getName());
	
	/**
	 * Holds the latest expansion of the pattern field; it is null when the field is empty, the
	 * expansion failed, or after fillData or clearFields.
	 */
	private List<String> expandedLinks;
	private final UrlPattern expander = new UrlPattern();
	
	@FXML private Label lbBatchName;
	@FXML private Label lbPatternAddress;
	@FXML private Label lbSaveLocation;
	@FXML private TextField tfPatternAddress;
	@FXML private TextField tfSaveLocation;
	@FXML private Button btnBrowseFolder;
	@FXML private TextField tfBatchName;
	@FXML private Label lbLinksPreview;
	@FXML private Button btnAccept;
	@FXML private Button btnCancel;
	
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
		// Runs on every edit, so the preview and expandedLinks always match the field's current
		// text.
		tfPatternAddress.textProperty().addListener((observable, oldValue, newValue) -> {
			expandedLinks = expandPattern(newValue);
		});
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
			requireInput(tfPatternAddress, "You need to enter the pattern url address"
					+ " e.g. http://www.abc.com/page1/image[1-20].png");
			
			// The three field checks only test for input, so this is where a pattern that expands
			// to nothing, or fails to expand, is rejected.
			if (expandedLinks != null && !expandedLinks.isEmpty()) {
				return true;
			}
			else {
				messageDialog.showMessage("Input url address patter", "You need to enter a "
						+ "valid pattern url address e.g. http://www.abc.com/page1/image[1-20].png");
				tfPatternAddress.selectAll();
				tfPatternAddress.requestFocus();
				// Thrown inside the try so the shared catch turns it into a false result.
				throw new InvalidInputException();
			}
		}
		catch (InvalidInputException e1) {
			return false;
		}
	}
	
	protected void showData(BatchInfo data) {
		this.data = data;
	}

	protected void fillData(BatchInfo data) {
		data.setTitle(tfBatchName.getText());
		data.setUrl(tfSaveLocation.getText());
		
		// Relies on validate having accepted a non-empty expansion; the copy detaches the batch's
		// list from the cached one.
		data.setLinks(new ArrayList<String>(expandedLinks));
		expandedLinks = null;	// clear
	}
	
	private void clearFields() {
		tfBatchName.setText(null);
		// Setting the pattern field can trigger the listener; the preview and cache are then
		// cleared explicitly whether or not it fired.
		tfPatternAddress.setText(null);
		tfSaveLocation.setText(null);
		lbLinksPreview.setText(null);
		expandedLinks = null;
	}

	private List<String> expandPattern(String urlPattern) {
		// Cleared first, so an empty or failing pattern leaves no stale preview.
		lbLinksPreview.setText(null);
		if (urlPattern == null || urlPattern.isEmpty()) return null;
		
		try {
			// The http prefix is ensured before expansion, so a pattern typed without a scheme
			// still expands.
			String fullAddress = TextUtils.ensureHttpPrefix(urlPattern.trim());
			List<String> links = expander.expandPattern(fullAddress);
			
			int i = 0;
			int showMax = 4;
			int linkCount = links.size();
			StringBuilder b = new StringBuilder();
			// With showMax 4 and 10 links the preview shows 1-4, then "...", then "10." and the
			// last link; with 5 links it shows 1-4 then "5." with no "..." line; with 3 links,
			// just 1-3.
			for (String link : links) {
				b.append(++i).append(". ").append(link).append("\n");
				if (i >= showMax) {
					if (linkCount > showMax + 1) b.append("...\n");
					break;
				}
			}			
			if (linkCount > showMax) b.append(linkCount).append(". ").append(links.get(linkCount - 1));
			
			lbLinksPreview.setText(b.toString());			
			return links;
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Link expand error occurred", ex);
			return null;
		}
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
