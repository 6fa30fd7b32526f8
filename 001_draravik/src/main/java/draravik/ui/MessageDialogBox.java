/*
 * Builds one reusable modal stage with a wrapping message label over a separator and a centred
 * button row, and shows it either as a Yes/No question or as a plain notice. Each show call swaps
 * the buttons in the row, sets the title and text, then blocks in showAndWait until the window
 * hides. One shared handler records the pressed button in result before hiding the stage, and
 * showYesNo returns result once the block ends.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

/**
 * Modal dialog that shows a message with either Yes/No buttons or a single Ok button.
 */
public class MessageDialogBox {

    // button values in dialog box
    public static final int YES_OPTION = -1;
    public static final int NO_OPTION = -2;

    /**
     * Written by the shared handler and read by showYesNo after showAndWait returns; a press of Ok
     * leaves it unchanged.
     */
    private int result = NO_OPTION;

    private final Button yesButton;
    private final Button noButton;
    private final Button okButton;
    private final Label messageLabel;
    private final FlowPane buttonPane;
    private final Stage dialogStage;

    /**
     * All three buttons share this handler: Yes and No set result, and any press, including Ok,
     * hides the stage, which ends the showAndWait in the calling show method.
     */
    private final EventHandler<ActionEvent> actionHandler = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            if (event.getSource() == yesButton) {
                result = YES_OPTION;
            } else if (event.getSource() == noButton) {
                result = NO_OPTION;
            }
            dialogStage.hide();
        }
    };

    /**
     * The stage is built once here and reused by every show call, and the null check lets the
     * dialog be created without an owner window. The title set here is replaced by each show call.
     */
    public MessageDialogBox(Stage owner) {

        dialogStage = new Stage();
        dialogStage.setTitle("Confirm Before Exit");
        dialogStage.setResizable(false);
        dialogStage.initStyle(StageStyle.UTILITY);
        // Application-modal, so the application's other windows get no input while the dialog is
        // shown.
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        if (owner != null) dialogStage.initOwner(owner);
        dialogStage.setOnShown(event -> dialogStage.requestFocus());

        okButton = new Button("Ok");
        okButton.setMinWidth(40);
        yesButton = new Button("Yes");
        yesButton.setMinWidth(40);
        noButton = new Button("No");
        noButton.setMinWidth(40);

        yesButton.setOnAction(actionHandler);
        noButton.setOnAction(actionHandler);
        okButton.setOnAction(actionHandler);

        messageLabel = new Label();
        messageLabel.setWrapText(true);
        messageLabel.setMaxWidth(600);

        buttonPane = new FlowPane(10, 10);
        buttonPane.setAlignment(Pos.CENTER);
        // The Yes/No pair is only the starting content; both show methods replace it before
        // showing.
        buttonPane.getChildren().addAll(yesButton, noButton);

        Separator separator = new Separator(Orientation.HORIZONTAL);
        HBox.setHgrow(separator, Priority.ALWAYS);

        VBox vBox = new VBox();
        VBox.getVgrow(messageLabel);
        vBox.setPadding(new Insets(8));
        vBox.setAlignment(Pos.CENTER);
        vBox.setSpacing(10);
        vBox.getChildren().addAll(messageLabel, separator, buttonPane);

        Scene dialogScene = new Scene(vBox);

        dialogStage.setScene(dialogScene);
    }

    /**
     * Blocks until the dialog is hidden and returns the value from the Yes or No press.
     * result is reset to NO_OPTION on each call, so closing the window reports No.
     */
    public int showYesNo(String title, String message) {
        dialogStage.setTitle(title);
        messageLabel.setText(message);
        buttonPane.getChildren().clear();
        buttonPane.getChildren().addAll(yesButton, noButton);
        result = NO_OPTION;
        dialogStage.showAndWait();
        return result;
    }

    public void showOk(String title, String message) {
        dialogStage.setTitle(title);
        messageLabel.setText(message);
        buttonPane.getChildren().clear();
        // Only Ok is shown, and pressing it hides the stage without touching result.
        buttonPane.getChildren().add(okButton);
        dialogStage.showAndWait();
    }
}
