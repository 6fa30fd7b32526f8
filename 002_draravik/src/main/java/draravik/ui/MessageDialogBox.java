/*
 * Builds one reusable modal JavaFX window with a wrapping message label above a separator and a
 * centred row of buttons, then shows it as either a Yes/No confirmation or an Ok-only message. The
 * constructor creates all controls once. Each show method retitles the stage, sets the text, swaps
 * which buttons sit in the button row, and blocks in showAndWait until a shared handler hides the
 * stage. The handler records the pressed button in the result field, which showConfirm resets
 * before showing and reads after the window closes.
 */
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
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MessageDialogBox {

    /**
     * These are the return codes of showConfirm; callers compare against these constants rather
     * than relying on their negative values.
     */
    public static final int YES_OPTION = -1;

    public static final int NO_OPTION = -2;

    /**
     * Holds the last choice. The action handler writes it, and each confirm resets it to
     * NO_OPTION, so closing the window without pressing a button still reports No.
     */
    private int result = NO_OPTION;

    private Button yesButton;

    private Button noButton;

    private Button okButton;

    private Label lbMessage;

    private FlowPane buttonPane;

    private final Stage dialogStage;

    private EventHandler<ActionEvent> actionHandler = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            // One handler serves all three buttons, and the identity of the event source picks the
            // result; Ok leaves result unchanged because the message dialog returns nothing.
            if (event.getSource() == yesButton) {
                result = YES_OPTION;
            } else if (event.getSource() == noButton) {
                result = NO_OPTION;
            }
            // Hiding the stage ends the blocking showAndWait call in the show method, which then
            // reads result.
            dialogStage.hide();
        }
    };

    /**
     * 
     * @param owner
     */
    public MessageDialogBox(Stage owner) {
        dialogStage = new Stage();
        dialogStage.setTitle("Confirm Before Exit");
        dialogStage.setResizable(false);
        dialogStage.initStyle(StageStyle.UTILITY);
        // Application-modal blocks input to every other window of this application until the
        // dialog is hidden.
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        if (owner != null) {
            dialogStage.initOwner(owner);
        }
        //create the buttons
        okButton = new Button("Ok");
        okButton.setMinWidth(40);
        yesButton = new Button("Yes");
        yesButton.setMinWidth(40);
        noButton = new Button("No");
        noButton.setMinWidth(40);

        //set their action handlers
        yesButton.setOnAction(actionHandler);
        noButton.setOnAction(actionHandler);
        okButton.setOnAction(actionHandler);
        lbMessage = new Label();
        lbMessage.setWrapText(true);
        lbMessage.setMaxWidth(600);

        buttonPane = new FlowPane(10, 10);
        buttonPane.setAlignment(Pos.CENTER);
        buttonPane.getChildren().addAll(yesButton, noButton);

        Separator separator = new Separator(Orientation.HORIZONTAL);
        HBox.setHgrow(separator, Priority.ALWAYS);
        VBox vb = new VBox();
        VBox.getVgrow(lbMessage);
        vb.setPadding(new Insets(8));
        vb.setAlignment(Pos.CENTER);
        vb.setSpacing(10);
        vb.getChildren().addAll(lbMessage, separator, buttonPane);
        Scene scene = new Scene(vb);
        dialogStage.setScene(scene);
    }

    /**
     * Shows a Yes/No dialog box with the specified title & message. The method returns one of
     * {@linkplain #YES_OPTION} or {@linkplain #NO_OPTION} depending on which buttton was pressed.
     *
     * @param title
     * @param message
     * @return
     */
    public int showConfirm(String title, String message) {
        result = NO_OPTION;
        dialogStage.setTitle(title);
        lbMessage.setText(message);
        // Both dialog kinds reuse this pane, so it is emptied before this call's buttons are
        // added; otherwise the Ok button from an earlier showMessage would remain.
        buttonPane.getChildren().clear();
        //show only "Yes"/"No" buttons
        buttonPane.getChildren().addAll(yesButton, noButton);
        // Blocks until a button handler hides the stage or the user closes the window, and only
        // then is result read.
        dialogStage.showAndWait();
        return result;
    }

    /**
     * Shows a message with the specified title. Only "Ok" button is displayed.
     *
     * @param title
     * @param message
     */
    public void showMessage(String title, String message) {
        dialogStage.setTitle(title);
        lbMessage.setText(message);
        buttonPane.getChildren().clear();
        //show only "Ok" button
        buttonPane.getChildren().add(okButton);
        dialogStage.showAndWait();
    }

    public void showOk(String title, String message) {
        // Delegates unchanged to showMessage, giving the same Ok-only dialog.
        showMessage(title, message);
    }

    public void showInfo(String title, String message) {
        showMessage(title, message);
    }

}
