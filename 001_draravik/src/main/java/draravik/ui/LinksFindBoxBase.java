/*
 * Builds the link-search dialog's controls in code under an AnchorPane root. An info label sits at
 * the top, a progress row with the status label, clear-cache and search-again buttons below it, a
 * scrollable links table in the middle and a button bar at the bottom. Every button's action calls
 * an abstract handler, so a subclass supplies all the behavior and reaches the controls through
 * the protected fields. The scene is created at the end of the constructor, so every control
 * exists before a subclass constructor runs.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import draravik.objects.DownloadBatch;

public abstract class LinksFindBoxBase extends EditorDialog<DownloadBatch> {

    // --- Main Components ---
    
    // -- Top of the Dialog --
    protected final Label infoLabel = new Label();
    
    // - Button Bar -
    protected final HBox buttonBar = new HBox();
    protected final Button configButton = new Button();
    protected final Tooltip configTooltip = new Tooltip();
    protected final Button manualSearchButton = new Button();
    protected final HBox buttonSpacer = new HBox();
    protected final Button removeLinksButton = new Button();
    protected final Tooltip removeLinksTooltip = new Tooltip();
    protected final HBox confirmCancelBox = new HBox();
    protected final Button confirmButton = new Button();
    protected final Button cancelButton = new Button();
    
    // -- Search Progress and Status --
    protected final HBox progressBox = new HBox();
    protected final ProgressIndicator progressIndicator = new ProgressIndicator();
    protected final HBox statusBox = new HBox();
    protected final Label statusLabel = new Label();
    protected final Tooltip statusTooltip = new Tooltip();
    protected final Button clearCacheButton = new Button();
    protected final Tooltip clearCacheTooltip = new Tooltip();
    protected final Button searchAgainButton = new Button();
    
    // -- Center Table of the Dialog --
    protected final BorderPane mainLayout = new BorderPane();
    protected final ScrollPane tableScrollPane = new ScrollPane();
    /**
     * Raw type; the subclass uses it as a table of web links.
     */
    protected final TableView linksTable = new TableView();
    /**
     * Placeholder columns that the subclass's setAll replaces.
     */
    protected final TableColumn dummyColumn1 = new TableColumn();
    protected final TableColumn dummyColumn2 = new TableColumn();

    public LinksFindBoxBase() {
        // Assigns the root field inherited from EditorDialog; everything below is attached to it.
        root = new AnchorPane();

        root.setId("AnchorPane");
        // -1.0 equals Region.USE_COMPUTED_SIZE, so the root sizes itself from its children.
        root.setPrefHeight(-1.0);
        root.setPrefWidth(-1.0);

        // The anchors stack the sections vertically with 25 px side margins: label at top 25,
        // progress row at 75, table from 125 down to 75 above the bottom, button bar at the bottom
        // 25.
        AnchorPane.setLeftAnchor(infoLabel, 25.0);
        AnchorPane.setRightAnchor(infoLabel, 25.0);
        AnchorPane.setTopAnchor(infoLabel, 25.0);
        infoLabel.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        infoLabel.setId("lbInfoText");
        infoLabel.setPrefHeight(40.0);
        infoLabel.setPrefWidth(500.0);
        infoLabel.setText("Link search is done automatically. If nothing is found or some download links are missing, click on 'Search Again'. ");
        infoLabel.setWrapText(true);

        AnchorPane.setBottomAnchor(buttonBar, 25.0);
        AnchorPane.setLeftAnchor(buttonBar, 25.0);
        AnchorPane.setRightAnchor(buttonBar, 25.0);
        buttonBar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        buttonBar.setPrefWidth(500.0);
        buttonBar.setSpacing(15.0);

        // Reuses the id string of the remove button; the id does not affect the action handler
        // below.
        configButton.setId("btnRemoveLinks");
        configButton.setMnemonicParsing(false);
        // Each handler lambda dispatches to the subclass's override of the abstract method.
        configButton.setOnAction((event) -> {
            btnConfigPressed(event);
        });
        configButton.setText("Config");

        configTooltip.setText("Configure link search options");
        configButton.setTooltip(configTooltip);

        manualSearchButton.setId("btnRemoveLinks");
        manualSearchButton.setMnemonicParsing(false);
        manualSearchButton.setOnAction((event) -> {
            btnManualSearchPressed(event);
        });
        manualSearchButton.setText("Manual Search");

        // The growing spacer pushes the remove, confirm and cancel buttons to the right and keeps
        // config and manual search on the left.
        HBox.setHgrow(buttonSpacer, javafx.scene.layout.Priority.ALWAYS);
        buttonSpacer.setAlignment(javafx.geometry.Pos.CENTER);
        buttonSpacer.setId("HBox");
        buttonSpacer.setSpacing(5.0);

        removeLinksButton.setMnemonicParsing(false);
        removeLinksButton.setOnAction((event) -> {
            btnRemoveLinksPressed(event);
        });
        removeLinksButton.setText("Remove Links");

        removeLinksTooltip.setText("Remove selected links from the table");
        removeLinksButton.setTooltip(removeLinksTooltip);

        confirmCancelBox.setAlignment(javafx.geometry.Pos.CENTER);
        confirmCancelBox.setId("HBox");
        confirmCancelBox.setSpacing(5.0);

        confirmButton.setMnemonicParsing(false);
        confirmButton.setOnAction((event) -> {
            btnConfirmPressed(event);
        });
        confirmButton.setText("Confirm");

        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction((event) -> {
            btnCancelPressed(event);
        });
        cancelButton.setText("Cancel");

        AnchorPane.setLeftAnchor(progressBox, 25.0);
        AnchorPane.setRightAnchor(progressBox, 25.0);
        AnchorPane.setTopAnchor(progressBox, 75.0);
        progressBox.setAlignment(javafx.geometry.Pos.TOP_LEFT);
        // Double.NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, so the row can grow no wider than
        // its 550 preferred width.
        progressBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        progressBox.setPrefWidth(550.0);
        progressBox.setSpacing(15.0);

        progressIndicator.setMaxHeight(Double.NEGATIVE_INFINITY);
        progressIndicator.setMinWidth(Double.NEGATIVE_INFINITY);
        // Shows no progress until the subclass switches it to indeterminate during a search.
        progressIndicator.setProgress(0.0);

        // The status box and label both grow, keeping the two status buttons at the right end.
        HBox.setHgrow(statusBox, javafx.scene.layout.Priority.ALWAYS);
        statusBox.setAlignment(javafx.geometry.Pos.TOP_CENTER);
        statusBox.setId("HBox");
        statusBox.setMaxWidth(Double.MAX_VALUE);
        statusBox.setSpacing(5.0);

        HBox.setHgrow(statusLabel, javafx.scene.layout.Priority.ALWAYS);
        statusLabel.setMaxWidth(Double.MAX_VALUE);
        statusLabel.setMinWidth(-1.0);
        statusLabel.setText("Finding download links...");

        statusTooltip.setMaxHeight(500.0);
        statusTooltip.setMaxWidth(600.0);
        // The subclass later switches the preferred width to computed, while the 600 maximum and
        // wrapping still bound long messages.
        statusTooltip.setPrefWidth(600.0);
        statusTooltip.setText("Empty Tooltip");
        statusTooltip.setWrapText(true);
        statusLabel.setTooltip(statusTooltip);
        
        clearCacheButton.setMnemonicParsing(false);
        clearCacheButton.setOnAction((event) -> {
            btnClearCachePressed(event);
        });
        // A single letter keeps the button small; the tooltip explains it.
        clearCacheButton.setText("C");

        clearCacheTooltip.setText("Clears the cache so that next link search won't use cached responses that have become stale");
        clearCacheButton.setTooltip(clearCacheTooltip);

        // Can stretch wider but never shrinks below its preferred width.
        searchAgainButton.setMaxWidth(Double.MAX_VALUE);
        searchAgainButton.setMinWidth(Double.NEGATIVE_INFINITY);
        searchAgainButton.setMnemonicParsing(false);
        searchAgainButton.setOnAction((event) -> {
            btnSearchAgainPressed(event);
        });
        searchAgainButton.setText("Search Again");

        AnchorPane.setBottomAnchor(mainLayout, 75.0);
        AnchorPane.setLeftAnchor(mainLayout, 25.0);
        AnchorPane.setRightAnchor(mainLayout, 25.0);
        AnchorPane.setTopAnchor(mainLayout, 125.0);
        mainLayout.setPrefHeight(300.0);
        mainLayout.setPrefWidth(200.0);

        // The table fills the scroll pane's viewport in both directions.
        tableScrollPane.setFitToHeight(true);
        tableScrollPane.setFitToWidth(true);
        tableScrollPane.setPrefHeight(200.0);
        tableScrollPane.setPrefWidth(200.0);

        linksTable.setPrefHeight(200.0);
        linksTable.setPrefWidth(200.0);

        dummyColumn1.setPrefWidth(75.0);
        dummyColumn1.setText("Column X");

        dummyColumn2.setPrefWidth(75.0);
        dummyColumn2.setText("Column X");
        tableScrollPane.setContent(linksTable);

        mainLayout.setCenter(tableScrollPane);

        root.getChildren().add(infoLabel);
        // Insertion order is the left-to-right order in the bar: config, manual search, spacer,
        // remove links, then the confirm and cancel pair.
        buttonBar.getChildren().add(configButton);
        buttonBar.getChildren().add(manualSearchButton);
        buttonBar.getChildren().add(buttonSpacer);
        buttonBar.getChildren().add(removeLinksButton);
        confirmCancelBox.getChildren().add(confirmButton);
        confirmCancelBox.getChildren().add(cancelButton);
        buttonBar.getChildren().add(confirmCancelBox);
        root.getChildren().add(buttonBar);
        progressBox.getChildren().add(progressIndicator);
        statusBox.getChildren().add(statusLabel);
        statusBox.getChildren().add(clearCacheButton);
        statusBox.getChildren().add(searchAgainButton);
        progressBox.getChildren().add(statusBox);
        root.getChildren().add(progressBox);
        linksTable.getColumns().add(dummyColumn1);
        linksTable.getColumns().add(dummyColumn2);
        root.getChildren().add(mainLayout);

        // Wraps the finished root in a new scene for this dialog.
        setScene(new Scene(root));
    }

    // ------ EVENT HANDLERS FOR COMPONENTS ----------
    protected abstract void btnConfigPressed(ActionEvent event);

    protected abstract void btnManualSearchPressed(ActionEvent event);

    protected abstract void btnRemoveLinksPressed(ActionEvent event);

    protected abstract void btnConfirmPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);

    protected abstract void btnClearCachePressed(ActionEvent event);

    protected abstract void btnSearchAgainPressed(ActionEvent event);
    
}
