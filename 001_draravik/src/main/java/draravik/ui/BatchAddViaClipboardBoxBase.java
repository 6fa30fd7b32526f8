/*
 * Builds, in code, the layout of a dialog that creates a batch from pasted links. It has an
 * information label, a grid with batch name and save-folder inputs plus a Browse button, a ten-row
 * text area for the links, and a right-aligned Confirm and Cancel bar. Every control is a final
 * protected field, so the subclass can read the inputs, fill the links area and replace the
 * placeholder info text. Button actions reach three abstract handlers through lambdas, which call
 * the subclass overrides only when a button fires. The constructor ends by placing the finished
 * node tree in a new scene.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import draravik.objects.DownloadBatchSpec;

public abstract class BatchAddViaClipboardBoxBase extends EditorDialog<DownloadBatchSpec>{

    protected final VBox contentBox = new VBox();
    protected final HBox infoBox = new HBox();
    protected final Label infoLabel = new Label();
    protected final BorderPane gridHolder = new BorderPane();
    protected final GridPane gridPane = new GridPane();
    protected final Label batchNameLabel = new Label();
    protected final TextField batchNameField = new TextField();
    protected final Label saveToLabel = new Label();
    protected final HBox saveFolderBox = new HBox();
    protected final TextField saveFolderField = new TextField();
    protected final Button browseButton = new Button();
    protected final ColumnConstraints column1Constraints = new ColumnConstraints();
    protected final ColumnConstraints column2Constraints = new ColumnConstraints();
    protected final RowConstraints row1Constraints = new RowConstraints();
    protected final RowConstraints row2Constraints = new RowConstraints();
    protected final HBox linksBox = new HBox();
    protected final TextArea linksArea = new TextArea();
    protected final HBox buttonBar = new HBox();
    protected final Button confirmButton = new Button();
    protected final Button cancelButton = new Button();
    
    public BatchAddViaClipboardBoxBase() {

        // root is inherited; it has to exist before nodes are added to it and before the scene is
        // built.
        root = new AnchorPane();

        root.setId("AnchorPane");
        // -1.0 is USE_COMPUTED_SIZE in JavaFX, so these regions take their size from their
        // children; the later -1.0 values mean the same.
        root.setPrefHeight(-1.0);
        root.setPrefWidth(-1.0);

        // Equal 25-pixel anchors stretch contentBox with the window, inset on every side, up to
        // its 600-pixel maximum width.
        AnchorPane.setBottomAnchor(contentBox, 25.0);
        AnchorPane.setLeftAnchor(contentBox, 25.0);
        AnchorPane.setRightAnchor(contentBox, 25.0);
        AnchorPane.setTopAnchor(contentBox, 25.0);
        contentBox.setMaxWidth(600.0);
        contentBox.setPrefHeight(-1.0);
        contentBox.setPrefWidth(-1.0);
        contentBox.setSpacing(8.0);

        infoBox.setMaxHeight(200.0);
        infoBox.setMaxWidth(600.0);
        // Keeps the info row at least 60 and at most 200 pixels tall, whatever text the subclass
        // puts in the label.
        infoBox.setMinHeight(60.0);
        infoBox.setPrefHeight(-1.0);
        infoBox.setPrefWidth(-1.0);

        HBox.setHgrow(infoLabel, Priority.ALWAYS);
        infoLabel.setId("lbResultInfo");
        infoLabel.setMaxWidth(Double.MAX_VALUE);
        // This is placeholder text, which BatchAddViaClipboardBox overwrites in its constructor.
        infoLabel.setText("info message here");
        infoLabel.setWrapText(true);

        gridHolder.setPrefHeight(-1.0);
        gridHolder.setPrefWidth(-1.0);

        gridPane.setHgap(8.0);
        gridPane.setVgap(8.0);


        // Static grid constraints put labels in column 0 and inputs in column 1 of rows 0 and 1;
        // they apply once the children are added below.
        GridPane.setColumnIndex(batchNameLabel, 0);
        GridPane.setRowIndex(batchNameLabel, 0);
        batchNameLabel.setText("Batch Name");

        GridPane.setColumnIndex(batchNameField, 1);
        GridPane.setRowIndex(batchNameField, 0);
        batchNameField.setId("tfBatchn");
        batchNameField.setPrefWidth(200.0);

        GridPane.setColumnIndex(saveToLabel, 0);
        GridPane.setRowIndex(saveToLabel, 1);
        saveToLabel.setText("Save To");

        GridPane.setColumnIndex(saveFolderBox, 1);
        GridPane.setRowIndex(saveFolderBox, 1);
        saveFolderBox.setAlignment(Pos.CENTER);
        saveFolderBox.setId("HBox");
        saveFolderBox.setSpacing(5.0);

        // Only the folder field grows, so extra width goes to it while Browse keeps its natural
        // size.
        HBox.setHgrow(saveFolderField, Priority.ALWAYS);
        saveFolderField.setEditable(true);
        saveFolderField.setId("tfUrlAddress");
        saveFolderField.setPrefWidth(200.0);

        browseButton.setId("btnBrowse");
        browseButton.setMnemonicParsing(false);
        browseButton.setOnAction(event -> btnBrowseFolderPressed(event));
        browseButton.setText("Browse");

        // Column constraints match columns by list order: the first applies to the label column
        // and the second, with Hgrow ALWAYS, to the input column.
        column1Constraints.setHgrow(Priority.SOMETIMES);
        column1Constraints.setMinWidth(10.0);
        column1Constraints.setPrefWidth(-1.0);

        column2Constraints.setHgrow(Priority.ALWAYS);
        column2Constraints.setMinWidth(10.0);
        column2Constraints.setPrefWidth(100.0);

        row1Constraints.setMinHeight(10.0);
        row1Constraints.setPrefHeight(30.0);
        row1Constraints.setVgrow(Priority.SOMETIMES);

        row2Constraints.setMinHeight(10.0);
        row2Constraints.setPrefHeight(30.0);
        row2Constraints.setVgrow(Priority.SOMETIMES);

        gridHolder.setCenter(gridPane);

        linksBox.setMaxHeight(-1.0);
        linksBox.setMaxWidth(600.0);
        linksBox.setMinHeight(-1.0);
        linksBox.setPrefHeight(-1.0);
        linksBox.setPrefWidth(-1.0);

        // The text area grows to the full width of linksBox, which is capped at 600 pixels.
        HBox.setHgrow(linksArea, Priority.ALWAYS);
        // Ten preferred rows set the natural height of the area.
        linksArea.setPrefRowCount(10);
        linksArea.setPrefWidth(-1.0);
        // With wrapping off, each pasted URL stays on its own visual line, matching the
        // one-URL-per-line input the info text asks for, and long lines scroll sideways.
        linksArea.setWrapText(false);
        // Margins are static VBox constraints read while linksBox sits in contentBox; this adds 10
        // pixels above the links, and the button bar gets the same margin further down.
        VBox.setMargin(linksBox, new Insets(10.0, 0.0, 0.0, 0.0));

        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        // The 550-pixel minimum width keeps the bar from collapsing when the window narrows.
        buttonBar.setMinWidth(550.0);
        buttonBar.setPrefHeight(-1.0);
        buttonBar.setPrefWidth(-1.0);
        buttonBar.setSpacing(8.0);

        // Confirm fires on Enter as the default button, and Cancel fires on Escape as the cancel
        // button.
        confirmButton.setDefaultButton(true);
        confirmButton.setId("btnOpen");
        confirmButton.setMnemonicParsing(false);
        // Each lambda calls its abstract method only on a click, so the override runs after the
        // subclass constructor has finished.
        confirmButton.setOnAction(event -> btnAcceptPressed(event));
        confirmButton.setText("Confirm");

        cancelButton.setCancelButton(true);
        cancelButton.setId("btnClose");
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction(event -> btnCancelPressed(event));
        cancelButton.setText("Cancel");
        VBox.setMargin(buttonBar, new Insets(10.0, 0.0, 0.0, 0.0));

        // Nodes are appended from top to bottom: info row, grid, links, buttons.
        infoBox.getChildren().add(infoLabel);
        contentBox.getChildren().add(infoBox);
        gridPane.getChildren().add(batchNameLabel);
        gridPane.getChildren().add(batchNameField);
        gridPane.getChildren().add(saveToLabel);

        saveFolderBox.getChildren().add(saveFolderField);
        saveFolderBox.getChildren().add(browseButton);
        gridPane.getChildren().add(saveFolderBox);

        gridPane.getColumnConstraints().add(column1Constraints);
        gridPane.getColumnConstraints().add(column2Constraints);
        gridPane.getRowConstraints().add(row1Constraints);
        gridPane.getRowConstraints().add(row2Constraints);
        contentBox.getChildren().add(gridHolder);

        linksBox.getChildren().add(linksArea);
        contentBox.getChildren().add(linksBox);

        buttonBar.getChildren().add(confirmButton);
        buttonBar.getChildren().add(cancelButton);
        contentBox.getChildren().add(buttonBar);
        root.getChildren().add(contentBox);

        // The scene is built last, after every child is attached.
        setScene(new Scene(root));
    } // end constructor

    protected abstract void btnBrowseFolderPressed(ActionEvent event);

    protected abstract void btnAcceptPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);
}
