/*
 * Builds, in code, the layout of a dialog for creating an empty download batch. The dialog has an
 * information label, a two-row grid with a batch name field and a save-folder field beside a
 * Browse button, a separator, and Confirm and Cancel buttons. Every control is a final protected
 * field, so a subclass can read the inputs and change the texts. The constructor wires each button
 * to an abstract handler, so the subclass decides what Browse, Confirm and Cancel do. The finished
 * node tree becomes the scene at the end of the constructor.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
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

/**
 * Only the three button handlers are left for the subclass; root and setScene come from
 * EditorDialog, which is typed with DownloadBatchSpec.
 */
public abstract class BatchAddEmptyBoxBase extends EditorDialog<DownloadBatchSpec> {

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
    protected final Separator separator = new Separator();
    protected final HBox buttonBox = new HBox();
    protected final Button confirmButton = new Button();
    protected final Button cancelButton = new Button();
    
    public BatchAddEmptyBoxBase() {

        // The root must be assigned before any node is added to it and before the scene is created
        // at the end.
        root = new AnchorPane();

        root.setId("AnchorPane");
        // -1.0 is JavaFX's USE_COMPUTED_SIZE, so these regions size themselves from their content
        // rather than from a fixed preferred value; the same value recurs below.
        root.setPrefHeight(-1.0);
        root.setPrefWidth(-1.0);

        // Anchoring all four sides at 25 pixels makes contentBox stretch with the window while
        // keeping a 25-pixel inset, and setMaxWidth caps it at 600 pixels wide.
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
        infoBox.setMinHeight(30.0);
        infoBox.setPrefHeight(-1.0);
        infoBox.setPrefWidth(-1.0);

        // Hgrow ALWAYS together with a maximum width of Double.MAX_VALUE lets the label fill the
        // info box, which gives setWrapText a width to wrap at; the box itself stays between 30
        // and 200 pixels high.
        HBox.setHgrow(infoLabel, Priority.ALWAYS);
        infoLabel.setId("lbResultInfo");
        infoLabel.setMaxWidth(Double.MAX_VALUE);
        infoLabel.setText("Enter batch name and save folder for the empty batch you want to create");
        infoLabel.setWrapText(true);

        gridHolder.setPrefHeight(-1.0);
        gridHolder.setPrefWidth(-1.0);

        gridPane.setHgap(8.0);
        gridPane.setVgap(8.0);


        // Grid positions are static constraints on each child and take effect once the child is
        // added to gridPane below, putting labels in column 0 and inputs in column 1 of rows 0 and
        // 1.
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

        // Only the folder field grows, so extra width in the shared cell goes to it while Browse
        // keeps its natural size.
        HBox.setHgrow(saveFolderField, Priority.ALWAYS);
        saveFolderField.setEditable(true);
        saveFolderField.setId("tfUrlAddress");
        saveFolderField.setPrefWidth(200.0);

        browseButton.setId("btnBrowse");
        browseButton.setMnemonicParsing(false);
        // The lambda defers the call, so the subclass override runs at click time rather than
        // while this constructor is still running.
        browseButton.setOnAction(event -> btnBrowseFolderPressed(event));
        browseButton.setText("Browse");

        // Column constraints match columns by list order, so this one governs the label column and
        // column2Constraints, which always grows, governs the input column.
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

        separator.setPrefWidth(200.0);
        VBox.setMargin(separator, new Insets(20.0, 0.0, 0.0, 0.0));

        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        // A 550-pixel minimum keeps the button row from shrinking below that width when the window
        // narrows.
        buttonBox.setMinWidth(550.0);
        buttonBox.setPrefHeight(-1.0);
        buttonBox.setPrefWidth(-1.0);
        buttonBox.setSpacing(8.0);

        // As the default button, Confirm fires on Enter; Cancel below fires on Escape as the
        // cancel button.
        confirmButton.setDefaultButton(true);
        confirmButton.setId("btnOpen");
        confirmButton.setMnemonicParsing(false);
        confirmButton.setOnAction(event -> btnAcceptPressed(event));
        confirmButton.setText("Confirm");

        cancelButton.setCancelButton(true);
        cancelButton.setId("btnClose");
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction(event -> btnCancelPressed(event));
        cancelButton.setText("Cancel");

        // Children are appended in display order, so contentBox shows info, grid, separator and
        // buttons from top to bottom.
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
        contentBox.getChildren().add(separator);

        buttonBox.getChildren().add(confirmButton);
        buttonBox.getChildren().add(cancelButton);

        contentBox.getChildren().add(buttonBox);
        root.getChildren().add(contentBox);
        // Creating the scene last ensures it wraps the complete tree.
        setScene(new Scene(root));
    } // end constructor

    protected abstract void btnBrowseFolderPressed(ActionEvent event);

    protected abstract void btnAcceptPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);
    
}
