/*
 * Lays out the input dialog in code: an info label at the top, a stack pane holding a text field
 * and a text area one over the other, and a right-aligned bar with Confirm and Cancel. Both input
 * controls start hidden, leaving the subclass to reveal one of them. Button actions go to the
 * abstract btnConfirmPressed and btnCancelPressed. The scene is built from the inherited root once
 * all children are attached.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

public abstract class InputBoxBase extends EditorDialog<String> {

    protected final Label infoLabel = new Label();
    protected final HBox buttonBar = new HBox();
    protected final Button btnConfirm = new Button();
    protected final Button btnCancel = new Button();
    protected final StackPane inputPane = new StackPane();
    protected final TextField singleLineField = new TextField();
    protected final TextArea multiLineArea = new TextArea();

    public InputBoxBase() {

        root = new AnchorPane();
        root.setId("AnchorPane");
        // -1 is Region.USE_COMPUTED_SIZE, so the window sizes itself to its anchored content.
        root.setPrefHeight(-1.0);
        root.setPrefWidth(-1.0);

        AnchorPane.setLeftAnchor(infoLabel, 25.0);
        AnchorPane.setRightAnchor(infoLabel, 25.0);
        AnchorPane.setTopAnchor(infoLabel, 25.0);
        infoLabel.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        infoLabel.setId("lbInfoText");
        infoLabel.setPrefHeight(40.0);
        infoLabel.setPrefWidth(417.0);
        infoLabel.setText("Enter message to display here");
        infoLabel.setWrapText(true);
        AnchorPane.setBottomAnchor(buttonBar, 25.0);
        AnchorPane.setLeftAnchor(buttonBar, 25.0);
        AnchorPane.setRightAnchor(buttonBar, 25.0);
        // Anchored 200 from the top, just below the input pane, which starts at 70 with a
        // preferred height of 118.
        AnchorPane.setTopAnchor(buttonBar, 200.0);
        buttonBar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        buttonBar.setPrefWidth(417.0);
        buttonBar.setSpacing(15.0);

        btnConfirm.setMnemonicParsing(false);
        btnConfirm.setOnAction((ActionEvent event) -> {
            btnConfirmPressed(event);
        });
        btnConfirm.setText("Confirm");

        btnCancel.setMnemonicParsing(false);
        btnCancel.setOnAction((ActionEvent event) -> {
            btnCancelPressed(event);
        });
        btnCancel.setText("Cancel");
        AnchorPane.setLeftAnchor(inputPane, 25.0);
        AnchorPane.setRightAnchor(inputPane, 25.0);
        AnchorPane.setTopAnchor(inputPane, 70.0);
        inputPane.setPrefHeight(118.0);
        inputPane.setPrefWidth(200.0);
        // Top-left alignment keeps the single-line field at the top of the taller stack instead of
        // centred in it.
        StackPane.setAlignment(singleLineField, javafx.geometry.Pos.TOP_LEFT);
        StackPane.setAlignment(singleLineField, javafx.geometry.Pos.TOP_LEFT);
        singleLineField.setPrefWidth(200.0);
        singleLineField.setVisible(false);
        multiLineArea.setPrefWidth(200.0);
        multiLineArea.setVisible(false);
        multiLineArea.setWrapText(true);
        root.getChildren().add(infoLabel);
        buttonBar.getChildren().add(btnConfirm);
        buttonBar.getChildren().add(btnCancel);
        root.getChildren().add(buttonBar);
        // Added in this order, the text area lies above the field in the stack; visibility decides
        // which one the user sees and types into.
        inputPane.getChildren().add(singleLineField);
        inputPane.getChildren().add(multiLineArea);
        root.getChildren().add(inputPane);
            // Setting the scene once here means subclasses only configure the existing controls.
            setScene(new Scene(root));
    }

    protected abstract void btnConfirmPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);

}
