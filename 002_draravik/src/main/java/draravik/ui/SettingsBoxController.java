/*
 * Backs an application settings dialog with three check boxes and a cache expiry field, copying
 * values between those controls and a WFAppConfig through the inherited load and save hooks.
 * Expiry is shown in minutes but stored in seconds. Validation checks that the field is numeric
 * and rewrites it into the accepted range before it can be saved.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import draravik.config.WFAppConfig;

public class SettingsBoxController extends DialogController {

    @FXML
    private CheckBox cbAutoSaveOnExit;

    @FXML
    private CheckBox cbAutoMinorUpdates;

    @FXML
    private CheckBox cbCacheLinksAndDocs;

    @FXML
    private TextField tfCacheExpiry;

    @FXML
    private Button btnSave;

    @FXML
    private Button btnCancel;

    @FXML
    private void cbAutoSaveOnExitPressed(ActionEvent e) {

    }

    @FXML
    private void cbAutoMinorUpdatesPressed(ActionEvent e) {

    }

    @FXML
    private void cbCacheLinksAndDocsPressed(ActionEvent e) {

    }

    @FXML
    private void tfCacheExpiryPressed(ActionEvent e) {

    }

    @FXML
    private void btnSavePressed(ActionEvent e) {
        confirm();
    }

    @FXML
    private void btnCancelPressed(ActionEvent e) {
        cancelEdit();
    }

    @Override
    protected void init() {

    }

    @Override
    protected void resetState() {
        // After the base reset, this clears the form to unticked boxes and an empty expiry field.
        super.resetState();
        reset();
    }

    private void reset() {
        tfCacheExpiry.setText(null);
        cbAutoMinorUpdates.setSelected(false);
        cbAutoSaveOnExit.setSelected(false);
        cbCacheLinksAndDocs.setSelected(false);
    }

    @Override
    protected boolean validate() {
        try {
            // requireNumber must succeed first so clampExpiry can parse the text; a failure there
            // makes the form invalid.
            requireNumber(tfCacheExpiry, "Enter valid cache expiry value in minutes e.g. enter \"15\" for 15 minutes.");
            clampExpiry(tfCacheExpiry);
            return true;
        } catch (InvalidInputException e) {
            return false;
        }
    }

    protected void loadConfig(WFAppConfig data) {
        this.data = data;
        cbAutoMinorUpdates.setSelected(data.isAutoDownloadMinorUpdates());
        cbAutoSaveOnExit.setSelected(data.isAutoSaveOnExit());
        cbCacheLinksAndDocs.setSelected(data.isCacheLinksAndDocs());
        setExpiryText(data.getCacheExpiry(), tfCacheExpiry);
    }

    protected void saveConfig(WFAppConfig config) {
        config.setAutoDownloadMinorUpdates(cbAutoMinorUpdates.isSelected());
        config.setAutoSaveOnExit(cbAutoSaveOnExit.isSelected());
        config.setCacheLinksAndDocs(cbCacheLinksAndDocs.isSelected());
        config.setCacheExpiry(getExpirySeconds(tfCacheExpiry));
    }

    /**
     * Normalises the minutes in place by dropping the sign and capping at 120, so "-45" becomes
     * "45" and "500" becomes "120".
     */
    private void clampExpiry(TextField tf) {
        int val = Integer.parseInt(tf.getText());
        val = Math.abs(val);
        if (val > 120) {
            val = 120;
        }
        tf.setText(String.valueOf(val));
    }

    /**
     * Converts the entered minutes to seconds for storage, so 15 gives 900.
     */
    private int getExpirySeconds(TextField tf) {
        int minutes = Integer.parseInt(tf.getText());
        return 60 * minutes;
    }

    /**
     * Integer division drops leftover seconds, so a stored 90 shows as 1 minute and is saved back
     * as 60.
     */
    private void setExpiryText(int seconds, TextField tf) {
        int minutes = seconds / 60;
        tf.setText(String.valueOf(minutes));
    }

    /**
     * Casts the generic object from the base class; anything other than a WFAppConfig throws
     * ClassCastException.
     */
    @Override
    protected void save(Object object) {
        saveConfig((WFAppConfig) object);
    }

    @Override
    protected void load(Object object) {
        loadConfig((WFAppConfig) object);
    }
}
