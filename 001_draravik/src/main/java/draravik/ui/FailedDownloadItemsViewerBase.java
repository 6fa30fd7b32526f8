/*
 * Builds the failed-items viewer's window in code: a 600x480 anchor pane holding a content area
 * and a right-aligned bar with one Close button. The content area is a border pane with three
 * parts. The batch name and summary labels sit on top, and the links table inside a scroll pane
 * fills the centre. The wrapping fail-reason label sits between two separators at the bottom.
 * Controls are protected final fields so the subclass fills them, and the Close button's action
 * goes to the abstract btnClosePressed.
 */
package draravik.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import draravik.DownloadJob;

public abstract class FailedDownloadItemsViewerBase extends EditorDialog<DownloadJob> {

    protected final HBox buttonBar = new HBox();
    protected final HBox buttonRow = new HBox();
    protected final Button btnClose = new Button();
    protected final BorderPane contentPane = new BorderPane();
    protected final VBox bottomBox = new VBox();
    protected final Separator separatorTop = new Separator();
    protected final HBox resultBox = new HBox();
    protected final Label resultInfo = new Label();
    protected final Separator separatorBottom = new Separator();
    protected final ScrollPane scrollPane = new ScrollPane();
    /**
     * Raw-typed here; the subclass uses it as a table of download items.
     */
    protected final TableView linksTable = new TableView();
    /**
     * Placeholder columns; the subclass swaps the whole column list with setAll.
     */
    protected final TableColumn firstColumn = new TableColumn();
    protected final TableColumn secondColumn = new TableColumn();
    protected final VBox summaryBox = new VBox();
    protected final Label batchNameLabel = new Label();
    protected final Label summaryLabel = new Label();

    public FailedDownloadItemsViewerBase() {

        // root is the field inherited from EditorDialog; the scene is built from it at the end of
        // this constructor.
        root = new AnchorPane();
        root.setId("AnchorPane");
        root.setPrefHeight(480.0);
        root.setPrefWidth(600.0);

        AnchorPane.setBottomAnchor(buttonBar, 25.0);
        AnchorPane.setLeftAnchor(buttonBar, 25.0);
        AnchorPane.setRightAnchor(buttonBar, 25.0);
        buttonBar.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        buttonBar.setPrefWidth(550.0);
        buttonBar.setSpacing(15.0);

        buttonRow.setAlignment(javafx.geometry.Pos.CENTER);
        buttonRow.setId("HBox");
        buttonRow.setSpacing(5.0);

        btnClose.setId("btnCancel");
        btnClose.setMnemonicParsing(false);
        btnClose.setOnAction((ActionEvent event) -> {
            btnClosePressed(event);
        });
        btnClose.setText("Close");
        // The 75-pixel bottom inset leaves room for the button bar, which sits 25 pixels above the
        // bottom edge.
        AnchorPane.setBottomAnchor(contentPane, 75.0);
        AnchorPane.setLeftAnchor(contentPane, 25.0);
        AnchorPane.setRightAnchor(contentPane, 25.0);
        AnchorPane.setTopAnchor(contentPane, 25.0);
        contentPane.setPrefHeight(300.0);
        contentPane.setPrefWidth(550.0);

        // -1 is Region.USE_COMPUTED_SIZE, letting the box size itself from its children.
        bottomBox.setPrefHeight(-1.0);
        bottomBox.setPrefWidth(-1.0);

        separatorTop.setPrefWidth(200.0);

        // The reason area is held between 60 and 200 pixels high, so long fail reasons wrap rather
        // than grow without limit.
        resultBox.setMaxHeight(200.0);
        resultBox.setMaxWidth(600.0);
        resultBox.setMinHeight(60.0);
        resultBox.setPrefHeight(-1.0);
        resultBox.setPrefWidth(-1.0);
        // Growing horizontally with an unbounded max width lets the label take the full row,
        // giving wrapText a width to wrap at.
        HBox.setHgrow(resultInfo, javafx.scene.layout.Priority.ALWAYS);
        resultInfo.setId("lbResultInfo");
        resultInfo.setMaxWidth(Double.MAX_VALUE);
        resultInfo.setText("Label");
        resultInfo.setWrapText(true);

        separatorBottom.setPrefWidth(200.0);
        bottomBox.setPadding(new Insets(15.0, 0.0, 0.0, 0.0));
        contentPane.setBottom(bottomBox);

        // Fitting both dimensions makes the table fill the scroll pane's viewport instead of being
        // scrolled as fixed-size content.
        scrollPane.setFitToHeight(true);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefHeight(200.0);
        scrollPane.setPrefWidth(200.0);

        linksTable.setId("tbLinks");
        linksTable.setPrefHeight(200.0);
        linksTable.setPrefWidth(200.0);
        firstColumn.setPrefWidth(75.0);
        firstColumn.setText("Column X");
        secondColumn.setPrefWidth(75.0);
        secondColumn.setText("Column X");
        scrollPane.setContent(linksTable);
        contentPane.setCenter(scrollPane);

        summaryBox.setPrefHeight(-1.0);
        summaryBox.setPrefWidth(-1.0);
        batchNameLabel.setText("Batch Name:");
        summaryLabel.setText("failed summary");
        summaryBox.setPadding(new Insets(0.0, 0.0, 15.0, 0.0));
        contentPane.setTop(summaryBox);
        // Children are attached only after every control is configured, and the scene is created
        // last.
        buttonRow.getChildren().add(btnClose);
        buttonBar.getChildren().add(buttonRow);
        root.getChildren().add(buttonBar);
        bottomBox.getChildren().add(separatorTop);
        resultBox.getChildren().add(resultInfo);
        bottomBox.getChildren().add(resultBox);
        bottomBox.getChildren().add(separatorBottom);
        linksTable.getColumns().add(firstColumn);
        linksTable.getColumns().add(secondColumn);
        summaryBox.getChildren().add(batchNameLabel);
        summaryBox.getChildren().add(summaryLabel);
        root.getChildren().add(contentPane);
            setScene(new Scene(root));
    }

    protected abstract void btnClosePressed(ActionEvent event);

}
