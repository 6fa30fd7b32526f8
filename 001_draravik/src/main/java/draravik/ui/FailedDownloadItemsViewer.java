/*
 * Shows the failed items of one DownloadJob in a table, with the selected item's fail reason below
 * it. loadData hands the job to showBatch, which filters its items to those reporting isFailed and
 * refills the table and summary labels; prepareShow clears them beforehand. A context-menu Edit
 * action opens the item's properties in a modal editor from the main UI. On confirm it stores them
 * back on the item and refreshes both this list and the main view's current batch.
 */
package draravik.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import draravik.DraraVik;
import draravik.objects.DownloadItemProperties;
import draravik.DownloadJob;
import draravik.objects.WFDownloadItem;
import draravik.parse.FxSupport;
import draravik.ui.misc.WFUIConstants;

public class FailedDownloadItemsViewer extends FailedDownloadItemsViewerBase {

    public static final Logger LOGGER = Logger.getLogger(FailedDownloadItemsViewer.class.getName());

    public FailedDownloadItemsViewer() {
        // Replaces the base class's placeholder columns with a row-number column and a
        // download-link column.
        setupTable(linksTable);

        FxSupport.addCopyMenu(resultInfo, WFUIConstants.COPY_MENU_ICON);
    }

    private void setupTable(TableView<WFDownloadItem> table) {
        List<TableColumn<WFDownloadItem, ? extends Object>> cols = new ArrayList<>();

        TableColumn<WFDownloadItem, String> cNo = FxSupport.createRowNumberColumn(table, "#");
        cNo.setMinWidth(30);
        cNo.setPrefWidth(40);
        cols.add(cNo);

        TableColumn<WFDownloadItem, String> cLink = FxSupport.createColumn("Download Url", "downloadLink");
        cLink.setMinWidth(400);
        cols.add(cLink);

        table.getColumns().setAll(cols);

        table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Only failed items update the reason text; clearing the selection or selecting a
        // non-failed item keeps the previous text.
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && newValue.isFailed()) {
                resultInfo.setText(newValue.getFailReason());
            };
        });

        table.setContextMenu(createContextMenu(table));
    }

    private ContextMenu createContextMenu(TableView<WFDownloadItem> table) {
        ContextMenu menu = new ContextMenu();

        MenuItem miView = new MenuItem("Edit");
        menu.getItems().add(miView);
        // Single selection mode means selected holds at most one item; the editor is opened later
        // on the FX thread rather than inside the menu handler.
        miView.setOnAction(e -> {
            ObservableList<WFDownloadItem> selected = table.getSelectionModel().getSelectedItems();
            if (selected != null && !selected.isEmpty()) {
                WFDownloadItem dlItem = selected.get(0);
                Platform.runLater(() -> openEditor(dlItem));
            }
        });

        return menu;
    }

    /**
     * Running items are refused. The editor blocks in showModalWithData, and on confirm the same
     * props object is set back on the item before the table is rebuilt from this.data, so an item
     * that no longer reports isFailed drops out of the list. Items whose properties are null are
     * skipped silently.
     */
    private void openEditor(WFDownloadItem dlItem) {
        if (dlItem.isRunning()) {
            getMessageBox().showOk("Error", "Error occured. You cannot edit an item that is currently running. First stop it.");
            return;
        }
        try {
            DownloadItemProperties props = dlItem.getProperties();
            if (props != null) {
                DownloadItemPropertiesEditBox dlItemEditor = DraraVik.getMainUI().createEditBox();
                // The editor is kept above other windows only for this edit and lowered again
                // after it closes.
                dlItemEditor.setAlwaysOnTop(true);
                dlItemEditor.showModalWithData(DraraVik.getPrimaryWindow(), "Edit Download Item", props);
                if (dlItemEditor.isConfirmed()) {
                    dlItem.setProperties(props);
                    showBatch(this.data);
                    DraraVik.getMainUI().refreshView(DraraVik.getMainUI().getCurrentBatch());
                }
                dlItemEditor.setAlwaysOnTop(false);
            }
        } catch (IllegalStateException e) {
            LOGGER.log(Level.SEVERE, "Error editing download-item's properties", e);
            getMessageBox().showOk("Error occured", "An error occurred. Reason: " + e.getMessage());
        }
    }

    @Override
    protected void btnClosePressed(ActionEvent event) {
        // Closing only dismisses the viewer and clears data; nothing is saved.
        cancelEdit();
    }

    @Override
    protected boolean validate() {
        return true;
    }

    @Override
    protected void prepareShow() {
        // Clears labels and rows before loadData repopulates them, so a reused viewer never shows
        // a previous batch's items.
        super.prepareShow();
        reset();
    }

    /**
     * data must be non-null, as its name and items are read directly. Example: a job with 3 failed
     * items out of 10 shows "3 download items failed" and exactly those 3 rows, in the job's
     * order.
     */
    protected void showBatch(DownloadJob data) {
        this.data = data;

        batchNameLabel.setText("Batch Name: " + this.data.getName());

        List<WFDownloadItem> items = failedItemsOf(this.data);
        summaryLabel.setText(items.size() + " download items failed");
        ObservableList<WFDownloadItem> rows = linksTable.getItems();
        rows.clear();
        rows.addAll(items);
    }

    protected void commitBatch(DownloadJob data) {

    }

    
    private void reset() {
        batchNameLabel.setText(null);
        // This hint stays until a failed item is selected.
        resultInfo.setText("Select any of the items above to see why it failed");
        summaryLabel.setText(null);
        
        linksTable.getItems().clear();
    }
    
    private List<WFDownloadItem> failedItemsOf(DownloadJob data) {
        return data.getItems().stream()
                .filter(dli -> dli.isFailed())
                .collect(Collectors.toList());
    }

    @Override
    protected void saveData(DownloadJob data) {
        commitBatch(data);
    }

    @Override
    protected void loadData(DownloadJob data) {
        showBatch(data);
    }
}
