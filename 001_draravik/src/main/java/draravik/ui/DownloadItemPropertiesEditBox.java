/*
 * Shows a form for one DownloadItemProperties. loadData copies an item's values into the controls,
 * and saveData writes them back into that same object. Save hands control to the inherited trySave
 * and Cancel to cancelEdit. validate and saveData are the hooks this class supplies for that flow.
 */
package draravik.ui;

import app.ui.widgets.KeyValueEditor;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.talnovik.wfdownloader.FileExistsAction;

import draravik.objects.DownloadItemProperties;

/**
 * Editor for one download item's properties: address, credentials, request, timeouts, retries,
 * conflict action and the request headers (KeyValueEditor).
 */
public class DownloadItemPropertiesEditBox extends EditorDialog<DownloadItemProperties> {

    /**
     * The address, timeout and retry labels are fields because validate passes each one to
     * requireNotBlank or requireNumber along with its input field.
     */
    protected final Label addressLabel = new Label("Address");
    protected final TextField addressField = new TextField();
    protected final TextField usernameField = new TextField();
    protected final PasswordField passwordField = new PasswordField();
    protected final TextField userAgentField = new TextField();
    protected final TextField referrerField = new TextField();
    protected final ComboBox<String> requestMethodCombo = new ComboBox<>();
    protected final Label connectTimeoutLabel = new Label("Connect timeout (ms)");
    protected final TextField connectTimeoutField = new TextField();
    protected final Label readTimeoutLabel = new Label("Read timeout (ms)");
    protected final TextField readTimeoutField = new TextField();
    protected final Label maxRetriesLabel = new Label("Max retries");
    protected final TextField maxRetriesField = new TextField();
    protected final ComboBox<FileExistsAction> fileExistsActionCombo = new ComboBox<>();
    protected final CheckBox redownloadCheckBox = new CheckBox("Download again from the beginning when resuming fails");
    protected final CheckBox hotlinkCheckBox = new CheckBox("Ignore hotlink protection");
    protected final KeyValueEditor headersEditor = new KeyValueEditor();
    protected final Button confirmButton = new Button("Save");
    protected final Button cancelButton = new Button("Cancel");

    public DownloadItemPropertiesEditBox() {
        GridPane grid = new GridPane();
        grid.setHgap(8.0);
        grid.setVgap(8.0);
        grid.addRow(0, addressLabel, addressField);
        grid.addRow(1, new Label("Username"), usernameField);
        grid.addRow(2, new Label("Password"), passwordField);
        grid.addRow(3, new Label("User agent"), userAgentField);
        grid.addRow(4, new Label("Referrer"), referrerField);
        grid.addRow(5, new Label("Request method"), requestMethodCombo);
        grid.addRow(6, connectTimeoutLabel, connectTimeoutField);
        grid.addRow(7, readTimeoutLabel, readTimeoutField);
        grid.addRow(8, maxRetriesLabel, maxRetriesField);
        grid.addRow(9, new Label("Download conflict action"), fileExistsActionCombo);
        addressField.setPrefWidth(400.0);
        // The request method combo has three fixed items. A loaded value outside them is still
        // shown, because a JavaFX ComboBox value need not be one of its items.
        requestMethodCombo.getItems().addAll("GET", "POST", "HEAD");
        fileExistsActionCombo.getItems().addAll(FileExistsAction.values());

        headersEditor.setColumnHeaders("Header", "Value");

        HBox buttonBox = new HBox(8.0, confirmButton, cancelButton);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        // As default and cancel buttons, Save also fires on Enter and Cancel on Escape.
        confirmButton.setDefaultButton(true);
        cancelButton.setCancelButton(true);
        confirmButton.setOnAction(event -> trySave());
        cancelButton.setOnAction(event -> cancelEdit());

        VBox contentBox = new VBox(8.0, grid, redownloadCheckBox, hotlinkCheckBox,
                new Label("Request headers"), headersEditor, buttonBox);
        contentBox.setPadding(new Insets(25.0));
        // root is the inherited field the dialog shows. It must be assigned before the Scene is
        // built from it.
        root = contentBox;
        setScene(new Scene(root));
    }

    /**
     * Checking stops at the first failure. Each require call throws InvalidInputException, which
     * becomes false, so the fields after it go unchecked. Username, password, user agent,
     * referrer, the two combos and the headers are never checked, so they may be empty or unset.
     */
    @Override
    protected boolean validate() {
        try {
            requireNotBlank(addressField, addressLabel);
            requireNumber(connectTimeoutField, connectTimeoutLabel);
            requireNumber(readTimeoutField, readTimeoutLabel);
            requireNumber(maxRetriesField, maxRetriesLabel);
        } catch (InvalidInputException ex) {
            return false;
        }
        return true;
    }

    @Override
    protected void loadData(DownloadItemProperties data) {
        // Keeps the loaded object so the inherited save flow can write the edited values back into
        // this same instance.
        this.data = data;
        addressField.setText(data.getAddress());
        usernameField.setText(data.getUsername());
        passwordField.setText(data.getPassword());
        userAgentField.setText(data.getUserAgent());
        referrerField.setText(data.getReferrer());
        requestMethodCombo.setValue(data.getRequestMethod());
        setIntText(connectTimeoutField, data.getConnectTimeout(), true);
        setIntText(readTimeoutField, data.getReadTimeout(), true);
        setIntText(maxRetriesField, data.getMaxRetries(), true);
        fileExistsActionCombo.setValue(data.getFileExistsAction());
        redownloadCheckBox.setSelected(data.isEnableFileRedownloadFromBeginning());
        hotlinkCheckBox.setSelected(data.isIgnoreHotlinkProtection());
        // Headers are copied from the item's map into the editor's rows; the map itself is not
        // kept.
        headersEditor.setItemsFromMap(data.getHeaders());
    }

    @Override
    protected void saveData(DownloadItemProperties data) {
        data.setAddress(addressField.getText().trim());
        data.setUsername(usernameField.getText());
        data.setPassword(passwordField.getText());
        data.setUserAgent(userAgentField.getText());
        data.setReferrer(referrerField.getText());
        // Null when no method was chosen, and the same holds for the conflict action below.
        data.setRequestMethod(requestMethodCombo.getValue());
        // Integer.parseInt throws NumberFormatException on text it cannot read, so saveData
        // depends on validate having passed all three number fields first.
        data.setConnectTimeout(Integer.parseInt(connectTimeoutField.getText()));
        data.setReadTimeout(Integer.parseInt(readTimeoutField.getText()));
        data.setMaxRetries(Integer.parseInt(maxRetriesField.getText()));
        data.setFileExistsAction(fileExistsActionCombo.getValue());
        data.setEnableFileRedownloadFromBeginning(redownloadCheckBox.isSelected());
        data.setIgnoreHotlinkProtection(hotlinkCheckBox.isSelected());
        data.setHeaders(headersEditor.toMap());
    }
}
