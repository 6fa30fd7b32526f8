/*
 * Turns a URL pattern into a batch. Each edit of the pattern field expands the pattern with
 * PatternExpander, stores the resulting list in patternLinks and shows a short numbered preview.
 * validate then rejects a blank name, folder or pattern, and also any pattern that failed or
 * expanded to nothing. saveToBatch then copies the list into the DownloadBatchSpec. The listener,
 * validate and saveToBatch all share patternLinks, which is reset to null on save and when the
 * fields are cleared.
 */
package draravik.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;

import org.talnovik.wfdownloader.pattern.PatternExpander;

import draravik.objects.DownloadBatchSpec;
import draravik.parse.FxSupport;
import draravik.parse.TextUtils;

public class BatchAddViaPatternBox extends BatchAddViaPatternBoxBase {
    
    private static final Logger LOGGER = Logger.getLogger(BatchAddViaPatternBox.class.getName());
    private List<String> patternLinks;
    private final PatternExpander patternExpander = new PatternExpander();
    
    public BatchAddViaPatternBox() {
        // The implicit super() has already built patternField, so the listener can be attached
        // here; it recomputes the links on every text change.
        patternField.textProperty()
                .addListener((observable, oldValue, newValue) -> patternLinks = expandPattern(newValue));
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
        clearFields();
    }
    
    @Override
    protected boolean validate() {
        try {
            requireLabeledNotBlank(batchNameField, batchNameLabel);
            requireNotBlank(saveFolderField, "You need to input the parent folder "
                    + "to save the links in. Click the 'Browse' button to specify save location.");
            requireNotBlank(patternField, "You need to enter the pattern url address e.g. http://www.abc.com/page1/image[1-20].png");
            // A null list means the expansion failed or the field was empty, and an empty list
            // means the pattern matched nothing; either case shows a warning and puts focus back
            // on the pattern.
            if (patternLinks == null || patternLinks.isEmpty()) {
                alerts.showWarning("Input url address patter",
                        "You need to enter a valid pattern url address e.g. http://www.abc.com/page1/image[1-20].png");
                patternField.selectAll();
                patternField.requestFocus();
                // Thrown to reach the shared catch, so this case returns false just like the
                // blank-field checks.
                throw new InvalidInputException();
            }
        } catch (InvalidInputException ex) {
            return false;
        }
        return true;
    }

    protected void loadSettings(DownloadBatchSpec data) {
        this.data = data;
    }

    protected void saveToBatch(DownloadBatchSpec batch) {
        batch.setName(batchNameField.getText());
        batch.setFolder(saveFolderField.getText());
        // The batch receives its own copy of the list, and patternLinks then stays null until the
        // next pattern edit.
        batch.setUrls(new ArrayList<>(patternLinks));
        patternLinks = null;
    }
    
    private void clearFields() {
        batchNameField.setText(null);
        // Setting the field to null fires the listener when the text actually changes, which
        // clears the preview; patternLinks is also reset below for the case where no change event
        // fires.
        patternField.setText(null);
        saveFolderField.setText(null);
        previewArea.setText(null);
        patternLinks = null;
    }

    private List<String> expandPattern(String pattern) {
        previewArea.setText(null);
        if (pattern != null && !pattern.isEmpty()) {
            try {
                String normalized = TextUtils.normalizeUrl(pattern);
                List<String> links = patternExpander.expand(normalized);
                Iterator<String> iterator = links.iterator();
                int count = 0;
                // With a limit of 4, 20 links preview as items 1 to 4, then "...", then "20. "
                // with the last link; 5 links show items 1 to 4 and then item 5 with no "..."; 3
                // links show all three as the loop runs out.
                int previewLimit = 4;
                int size = links.size();
                StringBuilder builder = new StringBuilder();
                // preview lists the first few links, then the last one
                while (iterator.hasNext()) {
                    String link = iterator.next();
                    count++;
                    builder.append(count).append(". ").append(link).append("\n");
                    if (count < previewLimit) {
                        continue;
                    }
                    if (size > previewLimit + 1) {
                        builder.append("...\n");
                    }
                    break;
                }
                // Adds the last link only when the loop stopped before reaching it.
                if (size > previewLimit) {
                    builder.append(size).append(". ").append(links.get(size - 1));
                }
                previewArea.setText(builder.toString());
                return links;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Link expand error occurred", ex);
                return null;
            }
        }
        return null;
    }

    @Override
    protected void saveData(Object value) {
        saveToBatch((DownloadBatchSpec)value);
    }
    
    @Override
    protected void loadData(Object value) {
        loadSettings((DownloadBatchSpec)value);
    }
    
}
