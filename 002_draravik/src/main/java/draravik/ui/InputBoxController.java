/*
 * Asks the user for one line or a block of text in a dialog and returns it. ask resets the
 * controls, sets the title, message, input mode and an optional validator, then blocks in
 * showAndWait. The confirm button runs the inherited confirm, which closes the stage only when
 * validate accepts the text. ask then returns that text, or null when the cancelled flag is still
 * set.
 */
package draravik.ui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

/**
 * FXML Controller class
 *
 */
public class InputBoxController extends DialogController<String> {

    /**
     * Supplied per ask call; getReason is read only after isAcceptable returns false, and a null
     * reason falls back to a generic message.
     */
    public interface InputValidator {

        public boolean isAcceptable(String text);

        public String getReason();
    }
    private InputValidator validator;
    @FXML
    private Label lbMessage;
    @FXML
    private Button btnConfirm;
    @FXML
    private Button btnCancel;
    @FXML
    private StackPane inputPanel;
    @FXML
    private TextField tfInput;
    @FXML
    private TextArea taInput;

    private boolean multiline;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void btnConfirmPressed(ActionEvent event) {
        confirm();
    }

    @FXML
    private void btnCancelPressed(ActionEvent event) {
        cancelEdit();
    }

    @Override
    protected void init() {
    }

    /**
     * Reads whichever control is currently visible, as selected by setMultiline.
     */
    private String getInputText() {
        return multiline ? taInput.getText() : tfInput.getText();
    }

    @Override
    protected boolean validate() {
        if (validator != null) {
            boolean acceptable = validator.isAcceptable(getInputText());
            if (!acceptable) {
                String reason = validator.getReason();
                if (reason != null) {
                    messageDialog.showMessage("Input Error!", reason);
                } else {
                    messageDialog.showMessage("Input Error!", "The input given is not acceptable.");
                }

            }
            return acceptable;
        }
        return true;
    }

    /**
     * Hook called with the dialog's data before it is shown.
     *
     * @param text
     */
    protected void presetText(String text) {
    }

    /**
     * Hook called with the dialog's data once the user confirms.
     *
     * @param text
     */
    protected void storeResult(String text) {
    }

    /**
     * Clears both controls and returns to single-line mode, so a previous answer does not appear
     * in the next ask.
     */
    @Override
    protected void resetState() {
        super.resetState();
        setMultiline(false);
        tfInput.setText("");
        taInput.setText("");
    }

    /**
     * Switches between the single-line and the multi-line input control.
     */
    private void setMultiline(boolean value) {
        multiline = value;
        taInput.setVisible(multiline);
        tfInput.setVisible(!multiline);
    }

    public String ask(Window owner, String title, String msg, boolean multiline, InputValidator validator) {
        resetState();
        if (stage.getOwner() != owner) {
            stage.initOwner(owner);
        }
        setTitle(title);
        lbMessage.setText(msg);
        setMultiline(multiline);
        this.validator = validator;
        this.stage.showAndWait();
        // The cancelled flag is cleared only by a successful confirm, so closing the window any
        // other way also yields null.
        return isCancelled() ? null : getInputText();
    }

    /**
     * Passes the inherited data field, not the typed text, to storeResult; ask itself returns the
     * text from the visible control.
     */
    @Override
    protected void collect(String data) {
        storeResult(data);
    }

    @Override
    protected void populate(String data) {
        presetText(data);
    }
}
