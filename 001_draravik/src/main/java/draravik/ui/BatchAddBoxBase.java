/*
 * Builds the add-batch dialog window in code on top of EditorDialog, typed to DownloadBatch. An
 * anchor pane is the scene root and holds two anchored blocks. At the top is a column with an info
 * text and a two-column grid of labelled link and save-folder inputs. Below it is an action row
 * with Config, a status label, Confirm and Cancel. Every button forwards its action to one of four
 * abstract hooks, so subclasses give the behaviour while this class fixes the layout. The scene is
 * set at the end of the constructor, after the whole tree is built.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import draravik.objects.DownloadBatch;

public abstract class BatchAddBoxBase extends EditorDialog<DownloadBatch> {

    protected final VBox mainBox;
    protected final HBox headerBox;
    protected final Label infoLabel;
    protected final GridPane gridPane;
    protected final Label linkLabel;
    protected final Tooltip linkTooltip;
    protected final Label folderLabel;
    protected final Tooltip folderTooltip;
    protected final TextField linkField;
    protected final HBox folderRow;
    protected final TextField folderField;
    protected final Button browseButton;
    protected final ColumnConstraints labelColumn;
    protected final ColumnConstraints fieldColumn;
    protected final RowConstraints firstRow;
    protected final RowConstraints secondRow;
    protected final RowConstraints thirdRow;
    protected final HBox actionBox;
    protected final Button configButton;
    protected final Label statusLabel;
    protected final Button confirmButton;
    protected final Button cancelButton;

    /**
     * All nodes are created first, then set up, then nested. The last step attaches the finished
     * tree as the window's scene.
     */
    public BatchAddBoxBase() {

        // root is declared in EditorDialog and is assigned here, and it is the node later wrapped
        // in the Scene.
        root = new AnchorPane();
        mainBox = new VBox();
        headerBox = new HBox();
        infoLabel = new Label();
        gridPane = new GridPane();
        linkLabel = new Label();
        linkTooltip = new Tooltip();
        folderLabel = new Label();
        folderTooltip = new Tooltip();
        linkField = new TextField();
        folderRow = new HBox();
        folderField = new TextField();
        browseButton = new Button();
        labelColumn = new ColumnConstraints();
        fieldColumn = new ColumnConstraints();
        firstRow = new RowConstraints();
        secondRow = new RowConstraints();
        thirdRow = new RowConstraints();
        actionBox = new HBox();
        configButton = new Button();
        statusLabel = new Label();
        confirmButton = new Button();
        cancelButton = new Button();

        root.setId("AnchorPane");
        root.setPrefHeight(-1.0);
        root.setPrefWidth(-1.0);

        // mainBox is anchored left, right and top but not bottom, so its height follows its
        // content.
        AnchorPane.setLeftAnchor(mainBox, 25.0);
        AnchorPane.setRightAnchor(mainBox, 25.0);
        AnchorPane.setTopAnchor(mainBox, 25.0);
        mainBox.setAlignment(javafx.geometry.Pos.CENTER);
        mainBox.setId("VBox");
        mainBox.setSpacing(8.0);

        headerBox.setAlignment(javafx.geometry.Pos.CENTER);
        headerBox.setId("HBox");
        headerBox.setSpacing(5.0);

        infoLabel.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        infoLabel.setId("lbInfoText");
        infoLabel.setMaxWidth(500.0);
        infoLabel.setPrefHeight(-1.0);
        infoLabel.setPrefWidth(-1.0);
        // The info text wraps within a 500 px cap instead of widening the window.
        infoLabel.setText("Enter web address to fetch links from and also provide the parent save folder on disk to dowload fetched links into. For instance go to your favorite series season page on website http://fztvseries.mobi and copy the url adress in to the box below.");
        infoLabel.setWrapText(true);

        // Grid cells: labels sit in column 0 and inputs in column 1, with the link on row 0 and
        // the folder on row 1.
        GridPane.setColumnIndex(linkLabel, 0);
        GridPane.setRowIndex(linkLabel, 0);
        linkLabel.setText("Link Address:");
        linkTooltip.setText("The url address e.g. http://tvshows4mobile.com/Supergirl/Season-02/index.html");
        linkLabel.setTooltip(linkTooltip);

        GridPane.setColumnIndex(folderLabel, 0);
        GridPane.setRowIndex(folderLabel, 1);
        folderLabel.setText("Save Folder:");
        folderTooltip.setText("Where you want to save the links found");
        folderLabel.setTooltip(folderTooltip);

        GridPane.setColumnIndex(linkField, 1);
        GridPane.setRowIndex(linkField, 0);
        // -1.0 is JavaFX's USE_COMPUTED_SIZE, so the max size is worked out from content.
        linkField.setMaxHeight(-1.0);
        linkField.setMaxWidth(-1.0);
        linkField.setPrefWidth(400.0);

        GridPane.setColumnIndex(folderRow, 1);
        GridPane.setRowIndex(folderRow, 1);
        folderRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        folderRow.setId("HBox");
        folderRow.setSpacing(5.0);
        // The folder field takes all spare width in its row, so the Browse button keeps its
        // natural width beside it.
        HBox.setHgrow(folderField, javafx.scene.layout.Priority.ALWAYS);
        folderField.setMaxHeight(-1.0);
        folderField.setMaxWidth(-1.0);
        folderField.setPrefWidth(320.0);

        browseButton.setMnemonicParsing(false);
        browseButton.setOnAction((ActionEvent event) -> {
            btnBrowseDirectoryPressed(event);
        });
        browseButton.setText("Browse");

        // The label column prefers 100 px and the field column sizes to its content, and both may
        // grow.
        labelColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        labelColumn.setMinWidth(10.0);
        labelColumn.setPrefWidth(100.0);

        fieldColumn.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        fieldColumn.setMinWidth(10.0);
        fieldColumn.setPrefWidth(-1.0);

        // Each row prefers 30 px and is capped at 30 px, so input rows keep a fixed height when
        // the window grows.
        firstRow.setMaxHeight(30.0);
        firstRow.setMinHeight(10.0);
        firstRow.setPrefHeight(30.0);
        firstRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        secondRow.setMaxHeight(30.0);
        secondRow.setMinHeight(10.0);
        secondRow.setPrefHeight(30.0);
        secondRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        thirdRow.setMaxHeight(30.0);
        thirdRow.setMinHeight(10.0);
        thirdRow.setPrefHeight(30.0);
        thirdRow.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        // A fixed top anchor of 200 places the action row at a set distance from the top,
        // independent of mainBox's height.
        AnchorPane.setBottomAnchor(actionBox, 25.0);
        AnchorPane.setLeftAnchor(actionBox, 25.0);
        AnchorPane.setRightAnchor(actionBox, 25.0);
        AnchorPane.setTopAnchor(actionBox, 200.0);
        actionBox.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        actionBox.setPrefWidth(417.0);
        actionBox.setSpacing(15.0);

        // The button starts hidden, and subclasses show it only when there is something to
        // configure.
        configButton.setId("btnPreference");
        configButton.setMnemonicParsing(false);
        configButton.setOnAction((ActionEvent event) -> {
            onConfigPressed(event);
        });
        configButton.setText("Config");
        configButton.setVisible(false);

        // With unbounded max width and ALWAYS grow, the status label takes the slack, pushing
        // Confirm and Cancel to the right edge.
        HBox.setHgrow(statusLabel, javafx.scene.layout.Priority.ALWAYS);
        statusLabel.setMaxWidth(Double.MAX_VALUE);
        statusLabel.setText("");

        // As the default button, Confirm fires on Enter; cancelButton below fires on Escape.
        confirmButton.setDefaultButton(true);
        confirmButton.setMnemonicParsing(false);
        confirmButton.setOnAction((ActionEvent event) -> {
            btnConfirmPressed(event);
        });
        confirmButton.setText("Confirm");

        cancelButton.setCancelButton(true);
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction((ActionEvent event) -> {
            btnCancelPressed(event);
        });
        cancelButton.setText("Cancel");

        headerBox.getChildren().add(infoLabel);

        mainBox.getChildren().add(headerBox);

        gridPane.getChildren().add(linkLabel);
        gridPane.getChildren().add(folderLabel);
        gridPane.getChildren().add(linkField);

        folderRow.getChildren().add(folderField);
        folderRow.getChildren().add(browseButton);

        gridPane.getChildren().add(folderRow);
        // Constraints are added in index order, so the first column and row constraints apply to
        // index 0.
        gridPane.getColumnConstraints().add(labelColumn);
        gridPane.getColumnConstraints().add(fieldColumn);
        gridPane.getRowConstraints().add(firstRow);
        gridPane.getRowConstraints().add(secondRow);
        gridPane.getRowConstraints().add(thirdRow);

        mainBox.getChildren().add(gridPane);

        root.getChildren().add(mainBox);

        actionBox.getChildren().add(configButton);
        actionBox.getChildren().add(statusLabel);
        actionBox.getChildren().add(confirmButton);
        actionBox.getChildren().add(cancelButton);

        root.getChildren().add(actionBox);

        // setScene needs EditorDialog to be a window, which is also why subclasses can pass this
        // as a chooser owner.
        setScene(new Scene(root));
    }
    
    /**
     * Action hooks that subclasses must supply; each is wired to exactly one button above.
     */
    protected abstract void btnBrowseDirectoryPressed(ActionEvent event);
    protected abstract void onConfigPressed(ActionEvent event);
    protected abstract void btnConfirmPressed(ActionEvent event);
    protected abstract void btnCancelPressed(ActionEvent event);

}
