/*
 * Builds the batch-settings form in code. It assigns root, an anchor pane holding a centred VBox
 * (a four-row label/control grid plus the auto-refresh row) anchored to the top and a
 * right-aligned button bar anchored to the bottom, then passes a Scene around root to setScene.
 * The controls are protected so a subclass can fill, read and bind them. The buttons only forward
 * their events to the two abstract handlers.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import draravik.objects.DownloadSettings;

public abstract class BatchItemPropertiesEditBoxBase extends EditorDialog<DownloadSettings>
{

    protected final VBox contentBox = new VBox();

    protected final GridPane gridPane = new GridPane();

    protected final Label simultaneousLabel = new Label();

    protected final TextField simultaneousField = new TextField();

    protected final Label saveLocationLabel = new Label();

    protected final Label retryLabel = new Label();

    protected final TextField retryField = new TextField();

    /**
     * Raw-typed, so code reading the selected item has to cast it.
     */
    protected final ComboBox folderSaveCombo = new ComboBox();

    protected final Label conflictLabel = new Label();

    protected final ComboBox conflictCombo = new ComboBox();

    protected final ColumnConstraints firstColumn = new ColumnConstraints();

    protected final ColumnConstraints secondColumn = new ColumnConstraints();

    protected final RowConstraints firstRow = new RowConstraints();

    protected final RowConstraints secondRow = new RowConstraints();

    protected final RowConstraints thirdRow = new RowConstraints();

    protected final RowConstraints fourthRow = new RowConstraints();

    protected final HBox autoRefreshBox = new HBox();

    protected final CheckBox autoRefreshCheckBox = new CheckBox();

    protected final HBox thresholdBox = new HBox();

    protected final TextField thresholdField = new TextField();

    /**
     * Holds the unit names the subclass adds; typed as String so they can be compared by prefix.
     */
    protected final ComboBox<String> thresholdUnitCombo = new ComboBox();

    protected final HBox buttonBox = new HBox();

    protected final Button acceptButton = new Button();

    protected final Button cancelButton = new Button();

    
    /**
     * Runs before any subclass constructor body, so the controls exist but are still empty when
     * the subclass starts filling them.
     */
    public BatchItemPropertiesEditBoxBase() {
        root = new AnchorPane();
        root.setId("AnchorPane");
        // The window keeps at least 500 by 300 pixels so the grid and the bottom button bar have
        // room.
        root.setMinHeight(300.0);
        root.setMinWidth(500.0);

        // Anchored on the left, right and top only, so the content keeps its preferred height and
        // the button bar, anchored to the bottom, stays below it.
        AnchorPane.setLeftAnchor(contentBox, 25.0);
        AnchorPane.setRightAnchor(contentBox, 25.0);
        AnchorPane.setTopAnchor(contentBox, 25.0);
       contentBox.setAlignment(Pos.CENTER);
        contentBox.setId("VBox");
        contentBox.setSpacing(10.0);
        
        gridPane.setHgap(8.0);
        gridPane.setVgap(8.0);
        // Grid layout: row 0 simultaneous downloads, row 1 folder-save option, row 2 retries, row
        // 3 conflict action; column 0 holds labels and column 1 holds inputs.
        GridPane.setColumnIndex(simultaneousLabel, 0);
        GridPane.setRowIndex(simultaneousLabel, 0);
        simultaneousLabel.setId("lbBatchName");
        simultaneousLabel.setText("Allowed number of simultaneous downloads");
        GridPane.setColumnIndex(simultaneousField, 1);
        GridPane.setRowIndex(simultaneousField, 0);
        simultaneousField.setAlignment(Pos.CENTER_RIGHT);
        simultaneousField.setId("tfBatchn");
        simultaneousField.setPrefWidth(200.0);
        GridPane.setColumnIndex(saveLocationLabel, 0);
        GridPane.setRowIndex(saveLocationLabel, 1);
        saveLocationLabel.setId("lbSaveLocation");
        saveLocationLabel.setText("Child folder save options");
        GridPane.setColumnIndex(retryLabel, 0);
        GridPane.setRowIndex(retryLabel, 2);
        retryLabel.setId("lbSaveLocation");
        retryLabel.setText("Maximum number of retries on batch fail");
        GridPane.setColumnIndex(retryField, 1);
        GridPane.setRowIndex(retryField, 2);
        retryField.setAlignment(Pos.CENTER_RIGHT);
        retryField.setId("tfBatchn");
        retryField.setPrefWidth(200.0);
        // The folder combo goes in row 1 beside its label, even though it is set up after the
        // retry row.
        GridPane.setColumnIndex(folderSaveCombo, 1);
        GridPane.setRowIndex(folderSaveCombo, 1);
        // An unlimited max width lets the combo stretch across the growing second column.
        folderSaveCombo.setMaxWidth(Double.MAX_VALUE);
        folderSaveCombo.setPrefWidth(150.0);
        GridPane.setColumnIndex(conflictLabel, 0);
        GridPane.setRowIndex(conflictLabel, 3);
        conflictLabel.setId("lbSaveLocation");
        conflictLabel.setText("Download conflict action");
        GridPane.setColumnIndex(conflictCombo, 1);
        GridPane.setRowIndex(conflictCombo, 3);
        conflictCombo.setId("cbChildFolderSaveOpts");
        conflictCombo.setMaxWidth(Double.MAX_VALUE);
        conflictCombo.setPrefWidth(150.0);
        // Only the second column always grows, so extra width goes to the inputs while the label
        // column keeps its content width.
        firstColumn.setHgrow(Priority.SOMETIMES);
        firstColumn.setMinWidth(10.0);
        firstColumn.setPrefWidth(-1.0);
        secondColumn.setHgrow(Priority.ALWAYS);
        secondColumn.setMinWidth(10.0);
        secondColumn.setPrefWidth(100.0);
        // One constraint per grid row; the four added below match rows 0 to 3 in order.
        firstRow.setMinHeight(10.0);
        firstRow.setPrefHeight(30.0);
        firstRow.setVgrow(Priority.SOMETIMES);
        secondRow.setMinHeight(10.0);
        secondRow.setPrefHeight(30.0);
        secondRow.setVgrow(Priority.SOMETIMES);
        thirdRow.setMinHeight(10.0);
        thirdRow.setPrefHeight(30.0);
        thirdRow.setVgrow(Priority.SOMETIMES);
        fourthRow.setMinHeight(10.0);
        fourthRow.setPrefHeight(30.0);
        fourthRow.setVgrow(Priority.SOMETIMES);
        autoRefreshBox.setAlignment(Pos.CENTER_LEFT);
        autoRefreshBox.setId("HBox");
        autoRefreshBox.setSpacing(5.0);
        autoRefreshCheckBox.setId("cbAutoRefreshAndRetry");
        // Mnemonic parsing is off, so underscores in the text are shown as written and not read as
        // keyboard shortcuts.
        autoRefreshCheckBox.setMnemonicParsing(false);
        autoRefreshCheckBox.setText("Automatically refresh and retry downloads with size below");
        thresholdBox.setAlignment(Pos.CENTER);
        thresholdBox.setId("HBox");
        thresholdBox.setSpacing(5.0);
        thresholdField.setAlignment(Pos.CENTER_RIGHT);
        thresholdField.setId("tfAutoRefreshAndRetry");
        thresholdField.setPrefWidth(50.0);
        AnchorPane.setBottomAnchor(buttonBox, 25.0);
        AnchorPane.setLeftAnchor(buttonBox, 25.0);
        AnchorPane.setRightAnchor(buttonBox, 25.0);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setId("HBox");
        buttonBox.setSpacing(8.0);
        acceptButton.setMnemonicParsing(false);
        // The lambdas look up the handlers only when pressed, so the subclass implementation is
        // the one that runs.
        acceptButton.setOnAction(event -> btnAcceptPressed(event));
        acceptButton.setText("Accept");
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction(event -> btnCancelPressed(event));
        cancelButton.setText("Cancel");

                gridPane.getChildren().add(simultaneousLabel);
                gridPane.getChildren().add(simultaneousField);
                gridPane.getChildren().add(saveLocationLabel);
                gridPane.getChildren().add(retryLabel);
                gridPane.getChildren().add(retryField);
                gridPane.getChildren().add(folderSaveCombo);
                gridPane.getChildren().add(conflictLabel);
                gridPane.getChildren().add(conflictCombo);
                gridPane.getColumnConstraints().add(firstColumn);
                gridPane.getColumnConstraints().add(secondColumn);
                gridPane.getRowConstraints().add(firstRow);
                gridPane.getRowConstraints().add(secondRow);
                gridPane.getRowConstraints().add(thirdRow);
                gridPane.getRowConstraints().add(fourthRow);
                contentBox.getChildren().add(gridPane);
                autoRefreshBox.getChildren().add(autoRefreshCheckBox);
                // The threshold field and unit combo sit in their own box inside the auto-refresh
                // row, so the subclass can disable them together by binding one property.
                thresholdBox.getChildren().add(thresholdField);
                thresholdBox.getChildren().add(thresholdUnitCombo);
                autoRefreshBox.getChildren().add(thresholdBox);
                contentBox.getChildren().add(autoRefreshBox);
                root.getChildren().add(contentBox);
                buttonBox.getChildren().add(acceptButton);
                buttonBox.getChildren().add(cancelButton);
                // The button bar is a direct child of root so its bottom anchor applies.
                root.getChildren().add(buttonBox);

        
        setScene(new Scene(root));
    }

    /**
     * Called when Accept is pressed; the subclass decides whether validation and saving happen.
     */
    protected abstract void btnAcceptPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);

}
