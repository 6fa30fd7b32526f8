/*
 * Edits a DownloadBatch's link and save folder in a dialog. Each change to the link field is
 * checked. When the text is an absolute URL, a links fetcher looks up a matching SiteParams, the
 * Config button is shown only if one is found, and the result is stored on the batch. Validation
 * needs a non-blank link that starts with "http" and a non-blank folder. Saving copies the link
 * and a sanitized folder back into the batch. The Config button opens a PLFConfigEditBox for the
 * stored config, and that box is created once and reused.
 */
package draravik.ui;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

import org.talnovik.wfdownloader.linksfetcher.fetch.SiteParams;
import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.HttpUtils;

import draravik.objects.DownloadBatch;
import draravik.parse.LinksFetcherHelper;

public class BatchAddBox extends BatchAddBoxBase {
    
    private DirectoryChooser directoryChooser;    
    private PLFConfigEditBox configEditBox;

    public BatchAddBox() {
        // The listener also fires on the setText calls in prepareShow and loadData. It can write
        // to data, so data must be set before any absolute URL lands in the field.
        linkField.textProperty().addListener((observable, oldValue, newValue) -> {
            onLinkChanged(newValue);
        });
        
        configButton.setTooltip(new Tooltip("Set your preference"));
        browseButton.setTooltip(new Tooltip("Choose save folder"));
    }

    @Override
    protected void prepareShow() {
        linkField.setText("");
        // Hiding the button here covers the case where the field was already empty, since
        // setText("") then raises no change event.
        configButton.setVisible(false);
    }

    @FXML
    @Override
    protected void btnConfirmPressed(ActionEvent event) {
        trySave();
    }

    @FXML
    @Override
    protected void btnCancelPressed(ActionEvent event) {
        cancelEdit();
    }

    @FXML
    @Override
    protected void btnBrowseDirectoryPressed(ActionEvent event) {
        // showDialog returns null when the chooser is cancelled, which leaves the current folder
        // text as it was.
        File selectedDir = getDirectoryChooser().showDialog(this);
        if (selectedDir != null) {
            folderField.setText(selectedDir.getAbsolutePath());
        }
    }

    @Override
    protected boolean validate() {
        // Checks stop at the first one that throws, so only one problem is reported at a time, in
        // order: link, then URL form, then folder.
        try {
            requireNotBlank(linkField, linkLabel);
            validateUrlField(linkField, linkLabel);
            requireNotBlank(folderField, folderLabel);
        } catch (EditorDialog.InvalidInputException ex) {
            return false;
        }
        return true;
    }

    protected void loadData(DownloadBatch batch) {
        // data is assigned before the link text changes, so the listener this triggers stores the
        // found config on this batch.
        this.data = batch;
        linkField.setText(this.data.getLink());
        folderField.setText(this.data.getSaveDirectory());
    }

    protected void saveData(DownloadBatch batch) {
        batch.setLink(linkField.getText());
        // Only the stored value passes through CacheWriter.sanitize with "_"; the text in the
        // field is left unchanged.
        batch.setSaveDirectory(CacheWriter.sanitize(folderField.getText(), "_"));
    }

    public DirectoryChooser getDirectoryChooser() {
        if (directoryChooser == null) {
            directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle("Select folder to save downloads in");
        }
        return directoryChooser;
    }

    private void validateUrlField(TextInputControl textField, Label label) throws EditorDialog.InvalidInputException {
        String text = textField.getText().trim().toLowerCase();
        if (!(text.startsWith("http"))) {
            // The message is shown and focus moved to the field before the throw, so validate can
            // just return false.
            messageBox.showMessage("Input Validation Error",
                        label.getText() + " contains an invalid URL value. "
                        + "Make sure you copy and paste it from your web browser. \n"
                        + "An example is http://www.tvshows4mobile.com/Supergirl/Season-02/index.html");
            textField.requestFocus();
            throw new EditorDialog.InvalidInputException();
        }
    }
    
    @Override
    protected void onConfigPressed(ActionEvent event) {
        // The config passed here is whatever the link listener last stored on the batch, and it
        // may be null.
        showConfigDialog(data.getLinkFetchConfig(), this);        
    }
    
    public void showConfigDialog(SiteParams config, Window owner) {
        PLFConfigEditBox dialog = getConfigEditBox();
        if (config != null) {
            dialog.showModalWithData(owner, "Link Fetch Config", config);
        } else {
            getMessageBox().showMessage("No config available", "There is nothing to configure for the given link.");
        }
    }

    public PLFConfigEditBox getConfigEditBox() {
        if (configEditBox == null) {
            configEditBox = new PLFConfigEditBox();
        }
        return configEditBox;
    }
    
    private void onLinkChanged(String newValue) {
        // For null, empty or non-absolute text the button is hidden and the method returns,
        // leaving the config already stored on the batch as it was.
        if (newValue == null || newValue.isEmpty() || !HttpUtils.isAbsoluteUrl(newValue)) {
            configButton.setVisible(false);
            return;
        }
        // A new links fetcher is created for every change that passes the URL check.
        SiteParams config = LinksFetcherHelper.createLinksFetcher().findConfig(newValue);
        configButton.setVisible(config != null);
        // A null result is stored too, so an absolute link with no match clears an earlier config.
        data.setLinkFetchConfig(config);
    }

    /**
     * Untyped entry points; an argument that is not a DownloadBatch makes the cast throw
     * ClassCastException.
     */
    protected void save(Object input) {
        saveData((DownloadBatch) input);
    }

    protected void load(Object data) {
        loadData((DownloadBatch) data);
    }
    
}
