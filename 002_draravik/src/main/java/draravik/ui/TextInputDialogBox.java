package draravik.ui;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Modal Ok/Cancel dialog with a single text field, reused across calls; the entered text is
 * returned to the caller.
 */
public class TextInputDialogBox {

    public static final int OK_OPTION = -1;

    public static final int CANCEL_OPTION = -2;

    private int result = CANCEL_OPTION;

    private Button okButton;

    private Button btnCancel;

    private Label lbMessage;

    private TextField tfInput;

    private FlowPane buttonPane;

    private final Stage dialogStage;

    private EventHandler<ActionEvent> actionHandler = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            // Pressing Enter in the text field fires its action and counts as Ok.
            if (event.getSource() == okButton || event.getSource() == tfInput) {
                result = OK_OPTION;
            } else if (event.getSource() == btnCancel) {
                result = CANCEL_OPTION;
            }
            dialogStage.hide();
        }
    };

    /**
     * 
     * @param owner
     */
    public TextInputDialogBox(Stage owner) {
        dialogStage = new Stage();
        // Placeholder title; showInputWithDefault always sets the real title before display.
        dialogStage.setTitle("Confirm Before Exit");
        dialogStage.setResizable(false);
        dialogStage.initStyle(StageStyle.UTILITY);
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        if (owner != null) {
            dialogStage.initOwner(owner);
        }
        //create the buttons
        okButton = new Button("Ok");
        okButton.setMinWidth(40);
        btnCancel = new Button("Cancel");
        btnCancel.setMinWidth(40);
        //set their action handlers
        okButton.setOnAction(actionHandler);
        btnCancel.setOnAction(actionHandler);
        lbMessage = new Label();
        lbMessage.setWrapText(true);
        lbMessage.setMaxWidth(600);

        tfInput = new TextField();
        tfInput.setPrefWidth(200);
        tfInput.setMaxWidth(300);

        tfInput.setOnAction(actionHandler);
        HBox.setHgrow(tfInput, Priority.ALWAYS);

        buttonPane = new FlowPane(10, 10);
        buttonPane.setAlignment(Pos.CENTER);
        buttonPane.getChildren().addAll(okButton, btnCancel);
        HBox hb = new HBox(8);
        hb.getChildren().addAll(lbMessage, tfInput);
        Separator separator = new Separator(Orientation.HORIZONTAL);
        HBox.setHgrow(separator, Priority.ALWAYS);
        VBox vb = new VBox();
        VBox.getVgrow(lbMessage);
        vb.setPadding(new Insets(8));
        vb.setAlignment(Pos.CENTER);
        vb.setSpacing(10);
        vb.getChildren().addAll(hb, separator, buttonPane);
        Scene scene = new Scene(vb);
        dialogStage.setScene(scene);
    }

    /**
     * Shows an Ok/Cancel dialog box with the specified title & message along with a text input field
     * and returns the text entered. If <code>null</code> is returned then the user clicked on
     * the cancel button or closed the dialog. The text field is prefilled with the default value.
     *
     * @param title
     * @param message
     * @param defaultValue
     * @return
     */
    public String showInputWithDefault(String title, String message, String defaultValue) {
        // Reset on every call, so closing the window without Ok returns null even after an earlier
        // Ok.
        result = CANCEL_OPTION;
        dialogStage.setTitle(title);
        lbMessage.setText(message);
        // A null default shows an empty field.
        tfInput.setText(defaultValue == null ? "" : defaultValue);
        // Selecting the prefilled text lets the first keystroke replace it.
        tfInput.selectAll();
        // Cleared before re-adding because JavaFX rejects duplicate children in a pane.
        buttonPane.getChildren().clear();
        //show only "Ok"/"Cancel" buttons
        buttonPane.getChildren().addAll(okButton, btnCancel);
        tfInput.requestFocus();
        dialogStage.showAndWait();
        String ret = tfInput.getText();
        ret = ret == null ? "" : ret;
        // Null means cancelled or closed. Ok with an empty field returns "" rather than null.
        return result == CANCEL_OPTION ? null : ret;
    }

    /**
     * Shows an Ok/Cancel dialog box with the specified title & message along with a text input field
     * and returns the text entered. If <code>null</code> is returned then the user clicked on
     * the cancel button.
     * 
     * @param title
     * @param message
     * @return 
     */
    public String showInput(String title, String message) {
        return showInputWithDefault(title, message, null);
    }
}
