/*
 * Modal text prompt that returns what the user typed, or null when cancelled. showInput resets the
 * dialog, loads the initial text into both the single-line field and the multi-line area, shows
 * the chosen one and blocks. Confirm runs validate through trySave, which asks the optional
 * validator and reports its reason on rejection. Cancel, or closing the window, leaves the dialog
 * cancelled.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.stage.Window;

public class InputBox extends InputBoxBase {

    private InputValidator validator;
    private boolean multiLine;

    @Override
    @FXML
    protected void btnConfirmPressed(ActionEvent event) {
        trySave();
    }

    @Override
    @FXML
    protected void btnCancelPressed(ActionEvent event) {
        cancelEdit();
    }

    private String currentText() {
        return multiLine ? multiLineArea.getText() : singleLineField.getText();
    }

    @Override
    protected boolean validate() {
        // With no validator every text, including an empty one, is accepted; a rejection keeps the
        // dialog open for another try.
        if (validator != null) {
            boolean valid = validator.isValid(currentText());
            if (!valid) {
                String reason = validator.getReason();
                if (reason != null) {
                    messageBox.showOk("Input Error!", reason);
                } else {
                    messageBox.showOk("Input Error!", "The input given is not acceptable.");
                }
            }
            return valid;
        }
        return true;
    }

    protected void loadValue(String data) {
    }

    protected void saveValue(String data) {
    }

    @Override
    protected void prepareShow() {
        super.prepareShow();
        setMultiLine(false);
        singleLineField.setText("");
        multiLineArea.setText("");
    }

    /**
     * Exactly one of the two stacked controls is visible, and currentText reads from that same
     * one.
     */
    private void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
        multiLineArea.setVisible(this.multiLine);
        singleLineField.setVisible(!this.multiLine);
    }

    public String showInput(final Window parent, final String title, final String infoText, String initialText, boolean multiLine, final InputValidator validator) {

        prepareShow();

        if (getOwner() != parent) {
            initOwner(parent);
        }
        setTitle(title);
        infoLabel.setText(infoText);
        String data = initialText == null ? "" : initialText;
        multiLineArea.setText(data);
        singleLineField.setText(data);
        setMultiLine(multiLine);
        // Replaces any validator from an earlier call, including with null.
        this.validator = validator;
        showAndWait();
        // Closing through the title bar never calls trySave, so it returns null just like Cancel.
        if (isCancelled()) {
            return null;
        }
        return currentText();
    }

    @Override
    protected void saveData(String data) {
        saveValue(data);
    }

    @Override
    protected void loadData(String data) {
        loadValue(data);
    }

    public interface InputValidator {

        public boolean isValid(String currentText);

        public String getReason();
    }
}
