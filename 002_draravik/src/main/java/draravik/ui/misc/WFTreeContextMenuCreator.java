/*
 * Builds the right-click menu for the batch tree, where each entry acts on the single batch
 * selected in the main controller's tree view. The root node, which stands for all batches, never
 * counts as a selection: selectedBatch and the rename and remove checks exclude it, and those
 * entries show a no-selection message in that case. Properties copies the batch downloader's
 * settings into an edit box and, on confirmation, writes them back to the downloader and to each
 * item's file downloader.
 */
package draravik.ui.misc;

import java.io.File;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.talnovik.wfdownloader.FileExistsAction;
import org.talnovik.wfdownloader.ResumableBatchDownloader;
import org.talnovik.wfdownloader.utils.AppConfig;

import draravik.DownloadJob;
import draravik.DraraVik;
import draravik.objects.DownloadSettings;
import draravik.objects.WFDownloadItem;
import draravik.ui.BatchItemPropertiesEditBox;
import draravik.ui.FailedDownloadItemsViewer;
import draravik.ui.MessageDialogBox;
import draravik.ui.WFMainUIController;

public class WFTreeContextMenuCreator {

  private final static Logger LOGGER = Logger.getLogger(WFTreeContextMenuCreator.class.getName());

  private final WFMainUIController mainController;

  public WFTreeContextMenuCreator(WFMainUIController mainUI) {
    this.mainController = mainUI;
  }


  private void showAlert(String title, String msg) {
    mainController.showMessage(title, msg);
  }

  public ContextMenu createMenu() {
    ContextMenu menu = new ContextMenu();
    MenuItem open = new MenuItem("Open Folder");
    MenuItem rename = new MenuItem("Rename");
    MenuItem remove = new MenuItem("Remove");
    MenuItem properties = new MenuItem("Properties");
    MenuItem failedItems = new MenuItem("Failed Items");
    MenuItem export = new MenuItem("Export");
    menu.getItems().addAll(open, rename, remove, properties, failedItems, export);

    // The folder comes from the downloader's parent save directory, which may not exist yet, so it
    // is checked before opening.
    open.setOnAction((e) -> {
      DownloadJob batch = selectedBatch(mainController.getBatchTreeView());
      if (batch != null) {
        File batchFolder = new File(batch.getDownloader().getParentSaveDir());
        if (batchFolder.exists() && batchFolder.isDirectory()) {
          WFUIUtils.open(batchFolder);
        } else {
          showAlert("Batch Folder Open Error", "Cannot open batch folder because it doesn't exist. It may have been moved, renamed or hasn't been started yet.");
        }
      } else {
        showAlert("No batch item selected", "You have not selected a batch item");
      }
    });
    // Platform.runLater defers the input dialog until this handler has returned.
    rename.setOnAction((e) -> {
      TreeItem<DownloadJob> selectedItem = selectedTreeItem(mainController.getBatchTreeView());
      TreeItem<DownloadJob> root = mainController.getBatchTreeView().getRoot();
      if (selectedItem != null && root != null && !root.equals(selectedItem)) {
        DownloadJob batch = selectedItem.getValue();
        if (batch != null) {
          Platform.runLater(() -> {
            String oldName = batch.getName();
            String newName = mainController.getTextInputDialog().showInputWithDefault("Enter value...", "Enter new name for the batch: ", oldName);
            // A cancelled dialog (null) or a blank name leaves the batch and the unsaved flag
            // unchanged; names are stored trimmed, e.g. "  Docs " becomes "Docs".
            if (newName == null || newName.trim().isEmpty()) {
              return;
            }
            mainController.setUnsavedChanges(true);
            batch.setName(newName.trim());
            // Setting null and then the batch again makes the tree item report a change, since
            // setting the same object alone would not fire one, so the cell redraws with the new
            // name.
            selectedItem.setValue(null);
            selectedItem.setValue(batch);
          });
        }
      } else {
        showAlert("No batch item selected", "You have not selected a batch item");
      }
    });
    // Removal needs a non-root selection with a batch value and a YES answer to the confirmation.
    remove.setOnAction((e) -> {

      TreeItem<DownloadJob> selectedItem = selectedTreeItem(mainController.getBatchTreeView());
      TreeItem<DownloadJob> root = mainController.getBatchTreeView().getRoot();
      if (selectedItem != null && root != null && !root.equals(selectedItem)) {
        DownloadJob batch = selectedItem.getValue();
        if (batch != null) {
          int ans = mainController.showConfirm("Confirm batch removal", "Are you sure you want to remove batch '" + batch.getName() + "'? Only the batch information will be removed and your "
                  + "downloads will remain intact.");
          // The batch is removed only when the confirm call returns YES_OPTION.
          if (ans != MessageDialogBox.YES_OPTION) {
                     return;
                  }
          mainController.removeBatch(selectedItem);
        }
      } else {
        showAlert("No batch item selected", "You have not selected a batch item");
      }

    });
    // Builds a fresh settings object from the live downloader, lets the user edit it in a modal
    // box, and applies it only if the box was confirmed.
    properties.setOnAction((e) -> {
      DownloadJob batch = selectedBatch(mainController.getBatchTreeView());
      if (batch != null) {
        ResumableBatchDownloader downloader = batch.getDownloader();
        DownloadSettings settings = new DownloadSettings();
        settings.setMaxConcurrentDownloads(downloader.getAllowedNumOfConcurrentDls());
        settings.setFolderSaveOption(downloader.getFolderSaveOptions());
        // A negative count stands for the downloader's default.
        settings.setMaxRetries(downloader.getMaxNumOfRetriesForFailedDownloads() < 0 ? AppConfig.MAX_RETRIES
                : downloader.getMaxNumOfRetriesForFailedDownloads());
        // Overwrite wins over numbering: if both downloader flags are true the action is
        // OVERWRITE_EXISTING_FILE, and if neither is the action is ASK_WHAT_TO_DO.
        settings.setFileExistsAction(downloader.isOverwriteExistingFileMode() ? FileExistsAction.OVERWRITE_EXISTING_FILE
                : downloader.isCreateNumberedFileOnFileExists() ? FileExistsAction.CREATE_NUMBERED_FILENAME : FileExistsAction.ASK_WHAT_TO_DO);
        settings.setRefreshSizeLimit(batch.getRefreshSizeLimit());
        BatchItemPropertiesEditBox editBox = new BatchItemPropertiesEditBox();
        editBox.showModalWithData(DraraVik.getPrimaryWindow(), "Batch Properties", settings);
        if (editBox.isConfirmed()) {
          downloader.setAllowedNumOfConcurrentDls(settings.getMaxConcurrentDownloads());
          downloader.setFolderSaveOptions(settings.getFolderSaveOption());
          downloader.setMaxNumOfRetriesForFailedDownloads(settings.getMaxRetries());
          // Both flags are written from one enum value, so at most one ends up true;
          // ASK_WHAT_TO_DO clears both.
          downloader.setOverwriteExistingFileMode(settings.getFileExistsAction() == FileExistsAction.OVERWRITE_EXISTING_FILE);
          downloader.setCreateNumberedFileOnFileExists(settings.getFileExistsAction() == FileExistsAction.CREATE_NUMBERED_FILENAME);
          // Items already in the batch take the retries and the conflict action too.
          for (WFDownloadItem item : batch.getItems()) {
            item.getDownloadItem().getFileDownloader().setMaxNumOfRetriesForFailedDownloads(settings.getMaxRetries());
            item.getDownloadItem().getFileDownloader().setFileExistsAction(settings.getFileExistsAction());
          }
          batch.setRefreshSizeLimit(settings.getRefreshSizeLimit());
          mainController.setUnsavedChanges(true);
          // Unsaved changes are marked and the view refreshed only on the confirm path.
          mainController.refreshView(batch);
        }
      } else {
        showAlert("No batch item selected", "You have not selected a batch item");
      }
    });
    failedItems.setOnAction((e) -> {
      DownloadJob batch = selectedBatch(mainController.getBatchTreeView());
      if (batch != null) {
        // The viewer is given the whole batch rather than a list of items.
        new FailedDownloadItemsViewer().showModalWithData(DraraVik.getPrimaryWindow(), "Failed Items", batch);
      } else {
        showAlert("No batch item selected", "You have not selected a batch item");
      }
    });
    export.setOnAction((e) -> {
      DownloadJob batch = selectedBatch(mainController.getBatchTreeView());
      if (batch != null) {
        // Cancelling the directory chooser returns null, so nothing is exported and no status is
        // shown.
        File folder = mainController.getDirectoryChooser().showDialog(DraraVik.getPrimaryWindow());
        if (folder != null) {
          mainController.getFileHandler().exportBatch(folder.getAbsolutePath());
          mainController.showStatusMessage("Batch '" + batch.getName() + "' exported to '" + folder + "'");
        }
      } else {
        showAlert("No batch item selected", "You have not selected a batch item");
      }
    });

    return menu;
  }

  /**
   * Returns the first selected tree item, or null when nothing is selected.
   */
  private TreeItem<DownloadJob> selectedTreeItem(TreeView<DownloadJob> view) {
    ObservableList<TreeItem<DownloadJob>> selectedItems = view.getSelectionModel().getSelectedItems();
    if (selectedItems != null && !selectedItems.isEmpty()) {
      return selectedItems.get(0);
    }
    return null;
  }

  /**
   * Returns null for no selection and for the root node, so callers treat the root like no
   * selection; it reads the main controller's tree.
   */
  private DownloadJob selectedBatch(TreeView<DownloadJob> view) {
    TreeItem<DownloadJob> selectedItem = selectedTreeItem(mainController.getBatchTreeView());
    TreeItem<DownloadJob> root = mainController.getBatchTreeView().getRoot();
    if (selectedItem != null && root != null && !root.equals(selectedItem)) {
      return selectedItem.getValue();
    }
    return null;
  }

}
