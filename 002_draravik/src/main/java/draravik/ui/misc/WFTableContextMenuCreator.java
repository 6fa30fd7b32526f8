/*
 * Builds the right-click menu for the download table. Each entry reads the items currently
 * selected in the main controller's table when clicked, and shows a message through the controller
 * when nothing is selected. An on-showing handler enables or disables entries from the selection
 * size and the items' states each time the menu opens. Resume, restart, add to queue, remove and
 * edit also set the controller's unsaved-changes flag before acting. Opening a file, whether from
 * "Open" or from the properties box, goes through one shared helper that checks the file first.
 */
package draravik.ui.misc;

import java.io.File;
import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableView;
import javafx.stage.WindowEvent;

import draravik.objects.WFDownloadItem;
import draravik.DraraVik;
import draravik.DownloadJob;
import draravik.RefreshHandler;
import draravik.objects.DownloadItemProperties;
import draravik.ui.DownloadItemInfoBoxController;
import draravik.ui.DownloadItemPropertiesEditBox;
import draravik.ui.MessageDialogBox;
import draravik.ui.WFMainUIController;

public class WFTableContextMenuCreator {

/**
 * Source of the table, its selection, the dialogs and the unsaved-changes flag; the creator holds
 * no other state.
 */
private final WFMainUIController mainController;

public WFTableContextMenuCreator(WFMainUIController mainUI){
this.mainController = mainUI;
}


/**
 * Routes every user-facing warning in this class through the main controller's message display.
 */
private void showAlert(String title, String msg){
  mainController.showMessage(title, msg);
}



    /**
     * Builds a new menu on each call; the handlers close over the local menu items, so the
     * on-showing handler enables and disables the same items the actions belong to.
     */
    public ContextMenu createMenu() {
        ContextMenu menu = new ContextMenu();
        MenuItem start = new MenuItem("Resume");
        MenuItem restart = new MenuItem("Restart");
        MenuItem stop = new MenuItem("Stop");
        MenuItem addToQ = new MenuItem("Add back to queue");
        MenuItem manualManage = new MenuItem("Manage manually");
        SeparatorMenuItem separator = new SeparatorMenuItem();
        SeparatorMenuItem separator2 = new SeparatorMenuItem();
        MenuItem remove = new MenuItem("Remove");
        MenuItem open = new MenuItem("Open");
        MenuItem openFolder = new MenuItem("Open folder");
        MenuItem properties = new MenuItem("Properties");
        MenuItem edit = new MenuItem("Edit");
        MenuItem refreshLink = new MenuItem("Refresh link");
        MenuItem cancelRefresh = new MenuItem("Cancel refresh");
        // The order here is the on-screen order; the two separators set Remove apart from the
        // entries around it.
        menu.getItems().addAll(start, restart, stop, manualManage, addToQ, open, openFolder, separator, remove, separator2, properties, edit, refreshLink, cancelRefresh);

        // Resumes every selected item and marks unsaved changes first; with an empty selection
        // nothing changes and a message is shown instead.
        start.setOnAction((e) -> {
          TableView<WFDownloadItem> downloadItemsTable = mainController.getDownloadItemsTable();
            ObservableList<WFDownloadItem> selectedItems = downloadItemsTable.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                mainController.setUnsavedChanges(true);
                for (WFDownloadItem item : selectedItems) {
                    item.resumeManually();
                }
            } else {
              showAlert("No Item selected", "First select download items to resume manually.");
            }
        });
        // Same pattern as resume, but each selected item is restarted.
        restart.setOnAction((e) -> {
          TableView<WFDownloadItem> downloadItemsTable = mainController.getDownloadItemsTable();
            ObservableList<WFDownloadItem> selectedItems = downloadItemsTable.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                mainController.setUnsavedChanges(true);
                for (WFDownloadItem item : selectedItems) {
                    item.restartManually();
                }
            }else {
             showAlert("No Item selected", "First select download items to restart manually.");
            }
        });
        // Puts every selected item back under queue management by setting its flag to true, and
        // marks unsaved changes.
        addToQ.setOnAction((e) -> {
          TableView<WFDownloadItem> downloadItemsTable = mainController.getDownloadItemsTable();
          ObservableList<WFDownloadItem> selectedItems = downloadItemsTable.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
              mainController.setUnsavedChanges(true);
                for (WFDownloadItem item : selectedItems) {
                    item.setQueueManged(true);
                }
            }else {
             showAlert("No Item selected", "First select download items to be automatically managed.");
            }
        });
        // Stops each selected item; unlike resume and restart, this leaves the unsaved-changes
        // flag as it is.
        stop.setOnAction((e) -> {
          TableView<WFDownloadItem> downloadItemsTable = mainController.getDownloadItemsTable();
            ObservableList<WFDownloadItem> selectedItems = downloadItemsTable.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                for (WFDownloadItem item : selectedItems) {
                    item.stop();
                }
            }else {
              showAlert("No Item selected", "First select download items to stop.");
            }
        });
        // Inverse of Add back to queue: clears the queue-managed flag on each selected item,
        // without setting the unsaved-changes flag.
        manualManage.setOnAction((e) -> {
          TableView<WFDownloadItem> downloadItemsTable = mainController.getDownloadItemsTable();
          ObservableList<WFDownloadItem> selectedItems = downloadItemsTable.getSelectionModel().getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                for (WFDownloadItem item : selectedItems) {
                    item.setQueueManged(false);
                }
            } else {
              showAlert("No Item selected", "First select download items to be automatically managed.");
            }
        });
        // Asks for confirmation once for the whole selection, then stops and removes each item in
        // turn.
        remove.setOnAction((e) -> {
          TableView<WFDownloadItem> downloadItemsTable = mainController.getDownloadItemsTable();
          ObservableList<WFDownloadItem> selectedItems = downloadItemsTable.getSelectionModel().getSelectedItems();
           if (selectedItems != null && !selectedItems.isEmpty()) {
             // Snapshot of the selection taken before the dialog, so the loop works on a fixed
             // list even if the live selection changes as items are removed.
             ArrayList<WFDownloadItem> ar = new ArrayList(selectedItems);
             int confirm = mainController.getMessageDialog().showConfirm("Confirm Removal", "Are you sure you want to remove the selected download items? You can't undo this action.");
             // Removal goes ahead only when the dialog returns YES_OPTION; any other answer leaves every
             // item untouched.
             if (confirm != MessageDialogBox.YES_OPTION) {
                 return;
             }
             // The flag is set only after a YES answer, so a cancelled removal leaves it as it
             // was.
             mainController.setUnsavedChanges(true);
             for (WFDownloadItem item : ar) {
                 System.out.println(item.getDownloadLink());
                 item.stop(); // stop before remove
                 item.remove();
             }

         }else {
          showAlert("No Item selected", "First select download items to be removed.");
         }
        });
        
        // Shows the info box for the first selected item only; the break ends the loop after its
        // first pass.
        properties.setOnAction((e) -> {
          TableView<WFDownloadItem> downloadItemsTable = mainController.getDownloadItemsTable();
          ObservableList<WFDownloadItem> selectedItems = downloadItemsTable.getSelectionModel().getSelectedItems();
           if (selectedItems != null && !selectedItems.isEmpty()) {
             ArrayList<WFDownloadItem> ar = new ArrayList(selectedItems);  
             System.out.println("ar cnt: "+ar.size());
             for(WFDownloadItem item: ar){
               // An empty batch name is passed when no batch is selected in the tree.
               DownloadJob batch = mainController.getSelectedBatch();
               String batchName = batch == null ? "" : batch.getName();
               DownloadItemInfoBoxController infoBox = mainController.getDownloadItemInfoBox();
               DownloadItemInfoBoxController.DownloadItemInfo itemInfo = new DownloadItemInfoBoxController.DownloadItemInfo(item, batchName);
               // The file-open handler is installed only when the info box has none yet, and later
               // calls reuse it.
               if(infoBox.getFileOpenHandler() == null){
                 infoBox.setFileOpenHandler((File f, boolean isfCompleted) -> {
                     openFile(f, isfCompleted);
                 });
               }
               infoBox.showAndWait(DraraVik.getPrimaryWindow(), "Download Item properties", itemInfo);
               break;
             }
         }else {
          showAlert("No Item selected", "First select download items to be removed.");
         }
        });
        
        // Edits only the first selected item; a running item is refused, and changes are applied
        // only when the box reports confirmation.
        edit.setOnAction((e) -> {
          ObservableList<WFDownloadItem> selectedItems = mainController.getDownloadItemsTable().getSelectionModel().getSelectedItems();
          if (selectedItems != null && !selectedItems.isEmpty()) {
            WFDownloadItem item = selectedItems.get(0);
            if (item.isRunning()) {
              showAlert("Edit error", "You cannot edit an item that is currently running. First stop it.");
              return;
            }
            DownloadItemProperties props = item.getProperties();
            DownloadItemPropertiesEditBox editBox = mainController.createEditBox();
            // The props object passed to the box is the same one written back to the item on
            // confirm.
            editBox.showModalWithData(DraraVik.getPrimaryWindow(), "Edit Download Item", props);
            if (editBox.isConfirmed()) {
              mainController.setUnsavedChanges(true);
              item.setProperties(props);
            }
          } else {
            showAlert("No Item selected", "First select a download item to edit.");
          }
        });
        // Each selected item gets its own new RefreshHandler; the selection is copied first so the
        // loop does not walk the live list.
        refreshLink.setOnAction((e) -> {
          ObservableList<WFDownloadItem> selectedItems = mainController.getDownloadItemsTable().getSelectionModel().getSelectedItems();
          if (selectedItems != null && !selectedItems.isEmpty()) {
            for (WFDownloadItem item : new ArrayList<>(selectedItems)) {
              new RefreshHandler().refreshItem(item);
            }
          } else {
            showAlert("No Item selected", "First select download items whose links are to be refreshed.");
          }
        });
        // With nothing selected the loop does nothing, and the on-showing handler already disables
        // this entry unless some selected item is refreshing.
        cancelRefresh.setOnAction((e) -> {
          for (WFDownloadItem item : new ArrayList<>(mainController.getDownloadItemsTable().getSelectionModel().getSelectedItems())) {
            item.cancelRefresh();
          }
        });

        // Opens the first selected item's download file; openFile chooses the message if the file
        // is missing.
        open.setOnAction((e) -> {
          TableView<WFDownloadItem> downloadItemsTable = mainController.getDownloadItemsTable();
          ObservableList<WFDownloadItem> selectedItems = downloadItemsTable.getSelectionModel().getSelectedItems();
          if (selectedItems != null && !selectedItems.isEmpty()) {
             ArrayList<WFDownloadItem> ar = new ArrayList(selectedItems);
             System.out.println("ar cnt: "+ar.size());
             for(WFDownloadItem item: ar){
                File downLocation = item.getDownloadFileLocation();
                openFile(downLocation, item.isCompleted());
                break;
             }
         } else {
          showAlert("No Item selected", "First select download items to be removed.");
         }
        });
        // Opens the first selected item's parent folder when it exists as a directory; otherwise
        // the message depends on whether the item has completed.
        openFolder.setOnAction((e) -> {
          TableView<WFDownloadItem> downloadItemsTable = mainController.getDownloadItemsTable();
          ObservableList<WFDownloadItem> selectedItems = downloadItemsTable.getSelectionModel().getSelectedItems();
           if (selectedItems != null && !selectedItems.isEmpty()) {
             ArrayList<WFDownloadItem> ar = new ArrayList(selectedItems);
             System.out.println("ar cnt: "+ar.size());
             for(WFDownloadItem item: ar){
               File f = item.getParentFolder();
               if(f != null && f.exists() && f.isDirectory()){
                 WFUIUtils.open(f);
               }else if(item.isCompleted()){
                 showAlert("Folder Open error", "Cannot open folder because the file may have been moved or its folder renamed.");
               }else{
                 showAlert("Folder Open error", "Cannot open folder because it doesn't exist. First start the download.");
               }
                break;
             }


         } else {
          showAlert("No Item selected", "First select download items to be removed.");
         }

        });

        // Runs each time the menu is about to appear, so enabled states follow the current
        // selection rather than the one at build time.
        menu.setOnShowing(new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent event) {
              TableView<WFDownloadItem> downloadItemsTable = mainController.getDownloadItemsTable();
              ObservableList<WFDownloadItem> selectedItems = downloadItemsTable.getSelectionModel().getSelectedItems();

              // size() != 1 already covers the empty case, so Open folder is enabled only for
              // exactly one selected item; Edit and Open copy that state.
              openFolder.setDisable(selectedItems == null || selectedItems.isEmpty() || selectedItems.size() != 1);
              edit.setDisable(openFolder.isDisable());
              // Cancel refresh is offered only while a selected item's link is being refreshed.
              cancelRefresh.setDisable(selectedItems == null || selectedItems.stream().noneMatch(i -> i.isRefreshing()));
              open.setDisable(openFolder.isDisable());
              // Reaching here means exactly one item is selected, so get(0) is that item; Open
              // stays disabled until it has completed.
              if(!openFolder.isDisable()){
                WFDownloadItem item = selectedItems.get(0);
                if(item != null && !item.isCompleted()){
                 open.setDisable(true); 
                }
              }
              // One manually managed item enables only Add back to queue, one queue-managed item
              // enables only Manage manually, several items enable both, and an empty selection
              // disables both.
              if (selectedItems != null && selectedItems.size() > 0) {
                  if (selectedItems.size() == 1) {
                      if (selectedItems.get(0).isManagedManually()) {
                          manualManage.setDisable(true);
                          addToQ.setDisable(!true);
                      } else {
                          manualManage.setDisable(false);
                          addToQ.setDisable(!false);
                      }
                  } else {
                      manualManage.setDisable(false);
                      addToQ.setDisable(false);
                  }
              } else {
                  manualManage.setDisable(true);
                  addToQ.setDisable(true);
              }
            }
        });

        return menu;
    }
    
    /**
     * Shows a message instead of opening when the path is null, missing or not a regular file;
     * isfComplete picks the wording, e.g. a completed item whose file is gone gets the
     * moved-or-renamed message.
     */
    private void openFile(File downLocation, boolean isfComplete){
      if (downLocation == null || !downLocation.exists() || !downLocation.isFile()) {
         if(isfComplete){
          showAlert("File Open error", "Cannot open file because the file may have been moved or its folder renamed.");
         }else{
           showAlert("File Open error", "Cannot open file because it doesn't exist. First start the download.");
         }
         return;
      }
      WFUIUtils.open(downLocation);
    }

}
