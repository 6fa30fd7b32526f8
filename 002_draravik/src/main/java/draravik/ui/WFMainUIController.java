/*
 * Backs the downloader's main window. It owns the list of download batches, mirrors them as
 * children of the batch tree's root, and shows the selected batch in the items table and the
 * batch-info labels. The add and remove paths (addBatch, removeBatch, removeCompletedBatches,
 * removeAllBatches, resetState) keep that list and the tree in step and raise the unsaved-changes
 * flag. Tree selection, batch creation and clearing all go through refreshView, which sets
 * currentBatch and turns the per-batch controls on or off. One DownloadJob.Listener, attached to
 * each added batch, pushes item and progress events into the view for the current batch only. Stop
 * and restart work runs on plain threads and reports back through Platform.runLater.
 */
package draravik.ui;

import app.statusbar.StatusMessenger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Stage;

import org.talnovik.wfdownloader.DownloadResult;
import org.talnovik.wfdownloader.ResumableBatchDownloader;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.utils.DownloaderSettings;
import org.talnovik.wfdownloader.utils.LinkPrinter;

import draravik.BatchInfo;
import draravik.objects.DownloadBatch;
import draravik.objects.DownloadBatchSpec;
import draravik.objects.WFDownloadItem;
import draravik.DraraVik;
import draravik.util.TextUtils;
import draravik.config.WFAppConfig;
import draravik.config.WFProxyConfig;
import draravik.DownloadJob;
import draravik.ui.misc.FileHandler;
import draravik.ui.misc.WFScheduledTasks;
import draravik.ui.misc.WFTableContextMenuCreator;
import draravik.ui.misc.WFTableInitializer;
import draravik.ui.misc.WFTreeContextMenuCreator;
import draravik.ui.misc.WFTreeInitializer;
import draravik.ui.misc.WFUIUtils;
import draravik.update.UpdateNotifier;

public class WFMainUIController implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(WFMainUIController.class.getName());
    /**
     * How long, in milliseconds, showStatusMessage keeps a status-bar message visible.
     */
    private static final int MESSAGE_DURATION_MS = 5000;

    /**
     * The three dialog helpers are created once in the constructor, each bound to the primary
     * window, and are shared by every action in this controller.
     */
    private final MessageDialogBox messageDialogBox;
    private final TextInputDialogBox textInputDialogBox;
    private final WaitDialogBox waitDialogBox;

    /**
     * System.nanoTime() of the most recent stopAllBatches call, or -1 before any. Each stop-all
     * worker compares its copy against this value so that only the newest run closes the shared
     * wait dialog.
     */
    private long lastStopAllTime = -1;

    /**
     * Capacity of the "recent batch locations" menu. It also sets the size of the reusable
     * menu-item pool in updateRecentLocations.
     */
    private int maxRecentLocations = 4;

    /**
     * Raised by every batch add or remove and by item or progress events of the current batch.
     * confirmExit reads it to decide whether to auto-save or to ask before quitting.
     */
    private boolean hasUnsavedChanges;
    private String lastSaveFile;

    /**
     * Batch whose items and counters are on screen, or null when none. setCurrentBatch stores null
     * in place of any batch that WFUIUtils.isInvalidBatch rejects.
     */
    private DownloadJob currentBatch;
    /**
     * Batches in the order they were added. Each add and remove path here changes this list
     * together with the tree root's children, so the two hold the same jobs.
     */
    private List<DownloadJob> batches;

    /**
     * Created in initialize before any batch can be added. addBatch registers it on each batch, so
     * it must exist before the first add.
     */
    private DownloadJob.Listener batchListener;

    /**
     * Dialog controllers below start as null and are built on first use by their getters, then
     * reused for later openings.
     */
    private InputBox inputBoxController;
    private BatchAddBox batchAddBoxController;
    private LinksFindBox linksFindBoxController;
    private ProxyConfigBoxController proxyConfigBoxController;
    private SettingsBoxController settingsBoxController;
    private DownloadItemInfoBoxController downloadItemInfoBoxController;
    private BatchAddViaPatternBoxController batchAddViaPatternBoxController;
    private BatchAddViaClipboardBox batchAddViaClipboardBoxController;
    private BatchAddViaSingleUrlBoxController batchAddViaSingleUrlBoxController;
    private BatchAddEmptyBox batchAddEmptyBoxController;

    private FileChooser fileChooser;
    private DirectoryChooser directoryChooser;

    /**
     * Pool of menu items for the recent-locations menu. It is rebuilt only when its size no longer
     * equals the requested maximum, and all items share one action handler.
     */
    private List<MenuItem> recentLocationItems;

    private FileHandler fileHandler;
    private StatusMessenger statusMessenger;
    private Hyperlink updateLink;

    private UpdateNotifier updateChecker;
    private WFScheduledTasks scheduledTasks;


    @FXML
    private MenuItem miExit;
    @FXML
    private StackPane stkPaneDownloadItems;
    @FXML
    private TableView<WFDownloadItem> tbDownloadItems;
    @FXML
    private HBox hBoxBatchInfo;
    @FXML
    private StackPane stkPaneBatchItems;
    @FXML
    private TreeView<DownloadJob> treeViewBatchItems;
    @FXML
    private Button btnStart;
    @FXML
    private Button btnStop;
    @FXML
    private Insets x1;
    @FXML
    private Button btnAdd;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnLoad;
    @FXML
    private Label lbBatchName;
    @FXML
    private Label lbBatchNameVal;
    @FXML
    private Label lbTotalDownloads;
    @FXML
    private Label lbTotalDownloadsVal;
    @FXML
    private Label lbNumInProgress;
    @FXML
    private Label lbNumInProgressVal;
    @FXML
    private Label lbNumSuccessful;
    @FXML
    private Label lbNumSuccessfulVal;
    @FXML
    private Label lbNumFailed;
    @FXML
    private Label lbNumFailedVal;
    @FXML
    private Label lbTotalETA;
    @FXML
    private Label lbTotalETAVal;
    @FXML
    private Label lbActionMessage;
    @FXML
    private Label lbActionMessageVal;
    @FXML
    private Insets x2;
    @FXML
    private Button btnSmSave;
    @FXML
    private Button btnSmStop;
    @FXML
    private Button btnSmRestart;
    @FXML
    private MenuItem miClearCache;
    @FXML
    private TextField tfAllowedNumConcurr;
    @FXML
    private MenuItem miSetProxy;
    @FXML
    private MenuItem miClearProxy;
    @FXML
    private CheckMenuItem cbSetProxy;
    @FXML
    private Button btnAddUrl;
    @FXML
    private Button btnAddUrls;
    @FXML
    private MenuItem miCallSystemGC;
    @FXML
    private MenuItem miSaveLastFile;
    @FXML
    private MenuItem miSaveNewFile;
    @FXML
    private MenuItem miLoadLastFile;
    @FXML
    private MenuItem miLoadNewFile;
    @FXML
    private Button btnStopAll;
    @FXML
    private MenuItem miQuickTutorial;
    @FXML
    private MenuItem miAbout;
    @FXML
    private CheckMenuItem cbCacheLinksAndDocs;
    @FXML
    private MenuItem miResetApp;
    @FXML
    private MenuItem miAddBatchWithPattern;
    @FXML
    private MenuItem miAddBatchFromClipboard;
    @FXML
    private MenuItem miAddBatchViaLF;
    @FXML
    private MenuItem miAddEmptyBatch;
    @FXML
    private Menu mnuRecentBatchLocations;
    @FXML
    private HBox statusBar;
    @FXML
    private Label lbStatusMessage;
    @FXML
    private VBox vbRightBtnsPanel;
    @FXML
    private MenuItem miSettings;
    @FXML
    private MenuItem miRemoveCompletedBatches;
    @FXML
    private MenuItem miRemoveAllBatches;
    @FXML
    private VBox vbBatchInfo;
    @FXML
    private HBox hbETA;
    @FXML
    private MenuItem miContactVendor;
    @FXML
    private MenuItem miAddBatchViaSingleUrl;
    @FXML
    private MenuItem miPrintAppMemory;


    /**
     * The dialogs are built against DraraVik's primary window, so that window must already exist
     * when FXML constructs this controller. Two of the dialogs cast it to Stage.
     */
    public WFMainUIController() {
        this.messageDialogBox = new MessageDialogBox((Stage)DraraVik.getPrimaryWindow());
        this.textInputDialogBox = new TextInputDialogBox((Stage)DraraVik.getPrimaryWindow());
        this.waitDialogBox = new WaitDialogBox(DraraVik.getPrimaryWindow());

        this.batches = new ArrayList<>();
        // FileHandler gets this controller so that save and load can call back into addBatch,
        // resetState, the recent-files list and the dialogs.
        this.fileHandler = new FileHandler(this);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs first because setupUpdateChecker, at the end of initialize, hands
        // getStatusMessenger() to the UpdateNotifier.
        this.setStatusMessenger(new StatusMessenger(lbStatusMessage));

        clearRecentLocationsMenu();
        // Must come before autoLoadLastSaveFolder, because loading a file adds batches through
        // addBatch, which registers this listener on each one.
        createBatchListener();
        // Builds the table and the tree before refreshView touches their items.
        setupLayout();

        getFileHandler().setBusy(true);

        // Starts with no batch shown, which clears the labels and disables the per-batch buttons
        // until a batch is selected or added.
        refreshView(null);
        // applyConfig runs before the auto-load because it may replace a missing or stale
        // last-save path in the config with the default batches file. autoLoadLastSaveFolder then
        // reads that corrected path.
        applyConfig(DraraVik.getAppConfig());
        autoLoadLastSaveFolder();

        setupUpdateChecker();
    }


    /**
     * The Hyperlink is created here rather than in FXML and is later given to UpdateNotifier.
     * btnSmSave and the ETA row are taken out of their parents but kept as fields, so
     * setControlsEnabled and clearBatchInfo can still update them without effect on screen.
     */
    private void setupLayout() {
        this.updateLink = new Hyperlink();
        this.vbRightBtnsPanel.getChildren().remove(this.btnSmSave);
        this.vbBatchInfo.getChildren().remove(this.hbETA);

        // Outside debug mode the garbage-collection and memory-print items are removed from
        // whichever menu holds them, so they cannot be reached from the menu bar.
        if (!DraraVik.isDebugMode()) {
            this.miCallSystemGC.getParentMenu().getItems().remove(this.miCallSystemGC);
            this.miPrintAppMemory.getParentMenu().getItems().remove(this.miPrintAppMemory);
        }

        initDownloadItemsTable(getDownloadItemsTable());
        initBatchTree(getBatchTreeView());
    }

    private void clearRecentLocationsMenu() {
        mnuRecentBatchLocations.getItems().clear();
        mnuRecentBatchLocations.setDisable(true);
    }

    private void initDownloadItemsTable(TableView<WFDownloadItem> tableView) {
        new WFTableInitializer(tableView, createTableContextMenu()).initialize();
    }

    private void initBatchTree(TreeView<DownloadJob> batchTree) {
        new WFTreeInitializer(batchTree,
                createTreeContextMenu(),
                createTreeSelectionListener()).initialize();
    }

    private ContextMenu createTableContextMenu() {
        return new WFTableContextMenuCreator(this).createMenu();
    }

    private ContextMenu createTreeContextMenu() {
        return new WFTreeContextMenuCreator(this).createMenu();
    }

    /**
     * Runs on each change of the tree's selected item. Re-selecting the same item or clearing the
     * selection keeps the current view. Selecting a batch that WFUIUtils rejects shows the empty
     * view instead.
     */
    private ChangeListener<TreeItem<DownloadJob>> createTreeSelectionListener() {
        return new ChangeListener<TreeItem<DownloadJob>>() {

            @Override
            public void changed(
                    ObservableValue<? extends TreeItem<DownloadJob>> ov,
                    TreeItem<DownloadJob> oldItem,
                    TreeItem<DownloadJob> newItem) {

                if (oldItem == newItem || newItem == null) {
                    return;
                }

                DownloadJob batch = newItem.getValue();

                if (!WFUIUtils.isInvalidBatch(batch)) {
                    refreshView(batch);
                } else {
                    refreshView(null);
                }
            }
        };
    }

    /**
     * Each callback first checks the event's batch against getCurrentBatch(). Events for batches
     * not on screen are dropped here, and refreshView reloads their items from the job when they
     * are selected. Counter labels change through setLabelText, so those updates always run on the
     * JavaFX thread.
     */
    private void createBatchListener() {
        this.batchListener = new DownloadJob.Listener() {

            @Override
            public void onItemsAdded(DownloadJob batch, List<WFDownloadItem> items) {
                // New items are appended to the table and the table scrolls toward the end, so
                // that additions such as late link-search results come into view.
                if (batch.equals(getCurrentBatch())) {
                    setUnsavedChanges(true);
                    getDownloadItemsTable().getItems().addAll(items);
                    scrollToLastItem(getDownloadItemsTable());
                }
            }

            @Override
            public void onItemsRemoved(DownloadJob batch, List<WFDownloadItem> items) {
                if (batch.equals(getCurrentBatch())) {
                    setUnsavedChanges(true);
                    getDownloadItemsTable().getItems().removeAll(items);
                }
            }

            @Override
            public void onStarted(DownloadJob batch, int numItems) {
                if (batch.equals(getCurrentBatch())) {
                    setActionMessage("Download in progress for " + getCurrentBatch().getName());
                    setLabelText(lbTotalDownloadsVal, String.valueOf(numItems));
                }
            }

            @Override
            public void onProgress(DownloadJob batch, int allNum, int sucNum, int failNum) {
                if (batch.equals(getCurrentBatch())) {
                    // Progress marks the batch as changed because item states, not just the item
                    // list, are part of what gets saved.
                    setUnsavedChanges(true);

                    setLabelText(lbTotalDownloadsVal, String.valueOf(allNum));
                    setLabelText(lbNumSuccessfulVal, String.valueOf(sucNum));
                    setLabelText(lbNumFailedVal, String.valueOf(failNum));
                }
            }

            @Override
            public void onFinished(DownloadJob batch, int allNum, int sucNum, int failNum) {
                if (batch.equals(getCurrentBatch())) {
                    setActionMessage("Downloads completed for " + getCurrentBatch().getName());

                    setLabelText(lbTotalDownloadsVal, String.valueOf(allNum));
                    setLabelText(lbNumSuccessfulVal, String.valueOf(sucNum));
                    setLabelText(lbNumFailedVal, String.valueOf(failNum));
                }
            }
        };
    }


    @FXML
    private void miExitPressed(ActionEvent event) {
        exit();
    }

    @FXML
    private void btnStartPressed(ActionEvent event) {
        // Uses the batch on screen, not a fresh read of the tree selection. Restart runs on the
        // JavaFX thread here, unlike restartBatchAsync, which moves it to a worker thread.
        DownloadJob batch = getSelectedBatch();
        if (batch != null) {
            batch.getDownloader().restart();
        } else {
            showMessage("Start failed", "No download batch selected ");
        }
    }

    @FXML
    private void btnStopPressed(ActionEvent event) {
        stopCurrentBatch();
        // Asks for garbage collection right after the stop request. The stop itself is still
        // running on its worker thread at this point.
        DraraVik.collectGarbage();
    }

    @FXML
    private void btnStopAllPressed(ActionEvent event) {
        stopAllBatches(false);
        DraraVik.collectGarbage();
    }

    /**
     * Behaves the same as stopCurrentBatch. It is the handler target of the small Stop button,
     * while stopCurrentBatch serves the main Stop button.
     */
    private void stopCurrentBatchAndReport() {
        DownloadJob batch = getSelectedBatch();
        if (batch != null) {
            setActionMessage("Stopping batch " + batch.getName());
            stopBatchAsync(batch);
        } else {
            setActionMessage("No download batch selected ");
            showMessage("Stop failed", "No download batch selected ");
        }
    }

    private void stopCurrentBatch() {
        DownloadJob batch = getSelectedBatch();
        if (batch != null) {
            setActionMessage("Stopping batch " + batch.getName());
            stopBatchAsync(batch);
        } else {
            setActionMessage("No download batch selected ");
            showMessage("Stop failed", "No download batch selected ");
        }
    }

    /**
     * Shows a wait dialog, then stops every batch on a new thread. stopDownloads returns how many
     * items are still running, and each batch with a positive count is counted as not stopped. If
     * any remain, the user is offered a forced stop, which calls this method again with forced set
     * to true.
     */
    private void stopAllBatches(final boolean forced) {
        // The worker iterates this same list object, not a copy, while the JavaFX thread stays
        // free to use it.
        final List batchList = getBatches();
        if (batchList == null || batchList.isEmpty()) {
            return;
        }

        final Runnable runnable = new Runnable() {

            // Copy of lastStopAllTime taken when the worker begins. If another stop-all starts in
            // the meantime, lastStopAllTime moves on and this worker leaves the newer wait dialog
            // open.
            long startTime;

            @Override
            public void run() {

                try {
                    this.startTime = lastStopAllTime;
                    int numRunningBatches = 0;
                    DownloadJob running;
                    for (Iterator<DownloadJob> i = batchList.iterator(); i.hasNext(); ) {
                        running = i.next();
                        // With forced false, items the user manages by hand stay running, so a
                        // positive count here usually means such items exist. For example, two
                        // such batches lead to the "2 batches are ... them" wording below.
                        if (running.stopDownloads(forced) > 0) {
                            ++numRunningBatches;
                        }
                    }

                    // The wait dialog is closed before any follow-up dialog, so the confirm box or
                    // result message is not covered by it.
                    closeWaitDialogIfCurrent();
                    if (numRunningBatches > 0) {
                        final String batches = (numRunningBatches == 1) ? " batch is " : " batches are ";
                        final String them = (numRunningBatches == 1) ? " it " : " them ";
                        // Copied into an effectively final local so the runLater lambda can
                        // capture the count.
                        final int numBatches = numRunningBatches;
                        Platform.runLater(() -> {
                            // A showConfirm result of YES_OPTION is treated as the user agreeing, here and
                            // at every other call site in this class.
                            if (showConfirm("Stop All failed", numBatches + batches
                                    + "still running because you have set some download items in"
                                    + them + "to be manually managed by you. You have to stop them manually or "
                                    + "\"add them back to queue\". You can choose to forcefully stop "
                                    + "them now.") == MessageDialogBox.YES_OPTION) {
                                stopAllBatches(true);
                            }
                        });
                    } else {
                        showMessageLater("Stop All successful",
                                "All ongoing download batches have been stopped successfully.");
                    }

                } catch (Exception ex) {
                    // Any failure while stopping is logged and reported, and the wait dialog is
                    // still closed through the same newest-run check.
                    LOGGER.log(Level.SEVERE, null, ex);
                    closeWaitDialogIfCurrent();
                    showMessageLater("Stop All failed",
                            "Unable to stop all ongoing batch downloads. Please try again.");
                }
            }

            private void closeWaitDialogIfCurrent() {
                if (this.startTime == lastStopAllTime) {
                    getWaitDialog().closeLater();
                }
            }
        };
        // The timestamp is set and the dialog shown before the thread starts, so the worker always
        // reads a value at least as new as this call's.
        lastStopAllTime = System.nanoTime();
        getWaitDialog().showMessage("Stopping all batch downloads...", true);
        new Thread(runnable).start();
    }

    /**
     * Stops one batch without forcing, off the JavaFX thread, then posts the outcome back to it. A
     * positive return is reported as manually managed items still running, and zero as success.
     */
    private void stopBatchAsync(final DownloadJob batch) {
        Runnable task = () -> {
            final int numRunning = batch.stopDownloads(false);
            Platform.runLater(() -> {
                if (numRunning > 0) {
                        setActionMessage("Failed to stop " + batch.getName() + ". "
                        + numRunning + " manually managed items running.");

                    showMessage("Stop failed", "Failed to stop " + batch.getName() + " "
                            + "because it contains " + numRunning + " running item(s) which "
                            + "you have set to be manually managed by you. Either stop "
                            + "them manually or add them back to queue.");
                } else {
                        setActionMessage("Successfully stopped " + batch.getName());
                    showMessage("Stop successful", "Successfully stopped " + batch.getName());
                }
            });
        };

        new Thread(task).start();
    }

    /**
     * Restarts on a worker thread. The success message is posted through setActionMessage, which
     * defers the label change to the JavaFX thread, once restart() returns.
     */
    private void restartBatchAsync(final DownloadJob batch) {
        Runnable task = () -> {
            batch.getDownloader().restart();
            setActionMessage("Successfully restarted " + batch.getName());
        };

        new Thread(task).start();
    }

    private void restartCurrentBatch() {
        DownloadJob batch = getSelectedBatch();
        if (batch != null) {
            setActionMessage("Restarting batch " + batch.getName());
            restartBatchAsync(batch);
        } else {
            setActionMessage("No current batch selected ");
        }
    }

    @FXML
    private void btnAddPressed(ActionEvent event) {
        addBatchFromLinkFetcher();
    }

    /**
     * Chains two modal dialogs that share one DownloadBatch: BatchAddBox, prefilled with usable
     * clipboard text, collects the link and save location, then LinksFindBox searches and lets the
     * user approve links. A batch is created only when both dialogs are confirmed.
     */
    private void addBatchFromLinkFetcher() {
        BatchAddBox batchAddBox = getBatchAddBox();
        DownloadBatch downloadBatch = new DownloadBatch();
        String clipboard = getClipboardLink();
        downloadBatch.setLink(clipboard);
        batchAddBox.showModalWithData(DraraVik.getPrimaryWindow(),
                "Website Link Fetcher",
                downloadBatch);
        if (batchAddBox.isConfirmed()) {
            LinksFindBox linksFindBox = getLinksFindBox();
            // Makes the link search start as soon as the dialog opens, using the link entered in
            // the first dialog.
            linksFindBox.setSearchOnLoad(true);
            linksFindBox.showModalWithData(DraraVik.getPrimaryWindow(),
                    "Link Search",
                    downloadBatch);
            if (linksFindBox.isConfirmed()) {
                LinkPrinter.printLinks(downloadBatch.getLinks(), "web links approved");
                // The approved links go into a downloader that saves under the chosen directory
                // with four concurrent downloads, shortened child-folder names and grouping by the
                // short URL-directory form.
                ResumableBatchDownloader downloader = new ResumableBatchDownloader(downloadBatch.getSaveDirectory());
                downloader.setAllowedNumOfConcurrentDls(4);
                downloader.setTruncateNamesForChildFolders(true);
                downloader.setFolderSaveOptions(ResumableBatchDownloader.FolderSaveOptions.GROUP_ITEMS_BY_URL_DIRECTORY_SHORT);
                downloader.addLinks(downloadBatch.getLinks());
                DownloadJob batch = new DownloadJob(downloader);
                // The millisecond timestamp serves as both display name and file name, so batches
                // created within the same millisecond would share both.
                String name = generateTimestampName();
                batch.setName(name);
                batch.setFileName(name);

                addBatch(batch, true);
                // Links of a search confirmed while still running are added to this batch later.
                downloadBatch.setJob(batch);
            }
        }
    }

    /**
     * Returns the clipboard's text after validateLink, so the result is "" rather than null when
     * the clipboard holds no usable text.
     */
    private String getClipboardLink() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        return validateLink(clipboard.getString());
    }

    /**
     * Decimal string of System.currentTimeMillis(), which is unique only per millisecond.
     */
    private String generateTimestampName() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Adds without selecting the new tree row. refreshView still switches the view to the new
     * batch.
     */
    public void addBatchSilently(DownloadJob batch) {
        addBatch(batch, false);
    }

    /**
     * A null batch is ignored. addListenerIfAbsent keeps a batch that is added twice from getting
     * a second listener, but the batch list and the tree would still gain a second entry.
     */
    public void addBatch(DownloadJob batch, boolean show) {
        if (batch != null) {
            batch.addListenerIfAbsent(this.batchListener);

            getBatches().add(batch);
            // With show set, the new row is selected, which also triggers the tree selection
            // listener. refreshView below then shows the batch either way.
            addBatchTreeItem(batch, show);

            refreshView(batch);
            setUnsavedChanges(true);
        }
    }

    /**
     * Stops the batch's downloader, then takes it out of the list and the tree. Changes are
     * flagged only if the batch really was in the list. The tree item must have a parent, which
     * holds for rows added by addBatchTreeItem under the root.
     */
    public void removeBatch(TreeItem<DownloadJob> item) {
        if (item != null) {
            DownloadJob batch = item.getValue();
            if (batch != null) {
                batch.getDownloader().stop();
                boolean removed = getBatches().remove(batch);
                TreeItem<DownloadJob> parent = item.getParent();
                parent.getChildren().remove(item);
                if (removed) {
                    setUnsavedChanges(true);
                }
            }
        }
    }

    /**
     * Walks the root's tree children rather than the batch list, so the iterator can drop each
     * completed row in place. The same job is then removed from the list. Downloaders are not
     * stopped here, and the current view is left as it was.
     */
    private void removeCompletedBatches() {
        final List allBatches = getBatches();
        if (allBatches == null || allBatches.isEmpty()) {
            return;
        }

        TreeView<DownloadJob> batchTree = getBatchTreeView();
        DownloadJob batch;
        TreeItem<DownloadJob> batchTreeItem;
        boolean actionPerformed = false;

        for (Iterator<TreeItem<DownloadJob>> i = batchTree.getRoot().getChildren().iterator(); i.hasNext(); ) {
            batchTreeItem = i.next();
            batch = batchTreeItem.getValue();
            if (batch.isCompleted()) {
                i.remove();
                allBatches.remove(batch);
                actionPerformed = true;
            }
        }

        if (actionPerformed) {
            setUnsavedChanges(true);
        }
    }

    /**
     * Every downloader is stopped before both collections are cleared, so no removed batch keeps
     * downloading. The view is then reset to the empty state.
     */
    private void removeAllBatches() {
        for (DownloadJob batch : getBatches()) {
            batch.getDownloader().stop();
        }
        getBatches().clear();
        getBatchTreeView().getRoot().getChildren().clear();
        refreshView(null);
        setUnsavedChanges(true);
    }

    @FXML
    private void btnSavePressed(ActionEvent event) {
        // The Save button and the "save to last file" menu item pass the same flag, false. The
        // "new file" variant passes true.
        this.getFileHandler().saveBatch(false);
    }

    @FXML
    private void miSaveLastFilePressed(ActionEvent event) {
        this.getFileHandler().saveBatch(false);
    }

    @FXML
    private void miSaveNewFilePressed(ActionEvent event) {
        this.getFileHandler().saveBatch(true);
    }

    @FXML
    private void btnLoadPressed(ActionEvent event) {
        this.getFileHandler().openBatch(false);
    }

    @FXML
    private void miLoadLastFilePressed(ActionEvent event) {
        this.getFileHandler().openBatch(false);
    }

    @FXML
    private void miLoadNewFilePressed(ActionEvent event) {
        this.getFileHandler().openBatch(true);
    }

    public void showStillRunningWarning() {
        showMessage("Some downloads still running", "One or more batches are still downloading. Use the 'Stop' button to"
                + " stop those downloads first.");
    }

    /**
     * Allows controls to be refreshed to correspond to provided download batch.
     *
     * @param batch the download batch to show
     */
    public void refreshView(DownloadJob batch) {
        // setCurrentBatch may turn a rejected batch into null, so the rest of the method reads
        // getCurrentBatch() rather than the argument.
        setCurrentBatch(batch);

        if (getCurrentBatch() != null) {
            updateBatchInfo(getCurrentBatch());
            // setAll replaces the table contents with the batch's item list. Later listener events
            // then add or remove items in the table one at a time.
            getDownloadItemsTable().getItems().setAll(getCurrentBatch().getItems());
        } else {
            getDownloadItemsTable().getItems().clear();
            clearBatchInfo();
        }

        // Per-batch controls are usable only while a batch is shown. This is the precondition
        // btnAddUrlPressed and btnAddUrlsPressed rely on when they use getCurrentBatch() without a
        // null check.
        setControlsEnabled(getCurrentBatch() != null);
    }

    /**
     * Get download batch selected by user.
     */
    public DownloadJob getSelectedBatch() {
        // Same value as getCurrentBatch(). Callers treat null as "no batch selected".
        return getCurrentBatch();
    }

    /**
     * Add download batch info  to the GUI
     *
     */
    private TreeItem<DownloadJob> addBatchTreeItem(DownloadJob info, boolean selected) {
        // The tree's root must already exist, as set up through WFTreeInitializer. Every batch
        // becomes a direct child of it.
        TreeView<DownloadJob> batchTreeView = getBatchTreeView();
        TreeItem<DownloadJob> root = batchTreeView.getRoot();
        TreeItem<DownloadJob> item = new TreeItem<>(info);
        root.getChildren().add(item);
        // The root is expanded before the row index is looked up, because getRow only returns a
        // visible row for children of an expanded parent.
        expandTreeItem(root);

        if (selected) {
            int index = batchTreeView.getRow(item);
            MultipleSelectionModel<TreeItem<DownloadJob>> selectionModel = batchTreeView.getSelectionModel();
            if (selectionModel != null) {
                // Selecting by row index fires the tree selection listener, which refreshes the
                // view for this batch. Focus and scrolling bring the row into sight.
                selectionModel.select(index);
                batchTreeView.requestFocus();
                batchTreeView.scrollTo(index);
            }
        }
        return item;
    }


    private void expandTreeItem(TreeItem<DownloadJob> item) {
        if (item != null && !item.isExpanded()) {
            item.setExpanded(true);
        }
    }

    /**
     * Get the controller class for UI responsible for obtaining simple text input
     * from the user.
     *
     */
    public InputBox getInputBox() {
        // Built on first call and then reused, so any state the box keeps carries over between
        // openings.
        if (inputBoxController == null) {
            inputBoxController = new InputBox();
        }

        return inputBoxController;
    }

    /**
     * Get the controller class for UI responsible for getting input from the user
     * to add a batch download.
     *
     */
    public BatchAddBox getBatchAddBox() {
        if (batchAddBoxController == null) {
            batchAddBoxController = new BatchAddBox();
        }

        return batchAddBoxController;
    }

    /**
     * Get the controller class for the UI responsible for getting confirmation
     * from the user to add the list of discovered file links as a batch download.
     *
     */
    public LinksFindBox getLinksFindBox() {
        if (linksFindBoxController == null) {
            linksFindBoxController = new LinksFindBox();
        }

        return linksFindBoxController;
    }

    /**
     * Get controller class for UI responsible for obtaining proxy configuration
     * from the user.
     *
     */
    public ProxyConfigBoxController getProxyConfigBox() {
        // Loaded from FXML on first call. On IOException the error is logged and null is returned,
        // and the field stays null, so the next call tries the load again.
        if (proxyConfigBoxController == null) {
            try {
                String fxml = "/draravik/ui/ProxyConfigBox.fxml";
                proxyConfigBoxController = DialogController.loadDialog(fxml);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                proxyConfigBoxController = null;
            }
        }

        return proxyConfigBoxController;
    }

    /**
     * Get controller class for UI responsible for obtaining application settings
     * from the user.
     *
     */
    public SettingsBoxController getSettingsBox() {
        // Same lazy FXML load as the proxy dialog: null after a failed load, retried on the next
        // call.
        if (settingsBoxController == null) {
            try {
                String fxml = "/draravik/ui/SettingsBox.fxml";
                settingsBoxController = DialogController.loadDialog(fxml);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                settingsBoxController = null;
            }
        }

        return settingsBoxController;
    }
    
    /**
     * Get controller class for UI responsible for displaying detailed download  
     * information to the user.
     * 
     */
    public DownloadItemInfoBoxController getDownloadItemInfoBox() {
        // Lazy FXML load. Returns null while the load keeps failing.
        if (downloadItemInfoBoxController == null) {
            try {
                String fxml = "/draravik/ui/DownloadItemInfoBox.fxml";
                downloadItemInfoBoxController = DialogController.loadDialog(fxml);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                downloadItemInfoBoxController = null;
            }
        }

        return downloadItemInfoBoxController;
    }
    
    /**
     * Get controller class for UI responsible for obtaining pattern-based download
     * from the user.
     * 
     */
    public BatchAddViaPatternBoxController getBatchAddViaPatternBox() {
        // Lazy FXML load. Returns null while the load keeps failing.
        if (batchAddViaPatternBoxController == null) {
            try {
                String fxml = "/draravik/ui/BatchAddViaPatternBox.fxml";
                batchAddViaPatternBoxController = DialogController.loadDialog(fxml);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                batchAddViaPatternBoxController = null;
            }
        }

        return batchAddViaPatternBoxController;
    }
    
    /**
     * Get controller class for UI responsible for obtaining clipboard-based download
     * from the user.
     * 
     */
    public BatchAddViaClipboardBox getBatchAddViaClipboardBox() {
        // Plain construction with no FXML, so this getter never returns null.
        if (batchAddViaClipboardBoxController == null) {
            batchAddViaClipboardBoxController = new BatchAddViaClipboardBox();
        }

        return batchAddViaClipboardBoxController;
    }
    
    /**
     * Get controller class for UI responsible for obtaining link-based download
     * from the user.
     * 
     */
    public BatchAddViaSingleUrlBoxController getBatchAddViaSingleUrlBox() {
        // Lazy FXML load. Returns null while the load keeps failing.
        if (batchAddViaSingleUrlBoxController == null) {
            try {
                String fxml = "/draravik/ui/BatchAddViaSingleUrlBox.fxml";
                batchAddViaSingleUrlBoxController =
                        DialogController.loadDialog(fxml);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                batchAddViaSingleUrlBoxController = null;
            }
        }

        return batchAddViaSingleUrlBoxController;
    }
    
    /**
     * Get controller class for UI responsible for obtaining basic download
     * from the user.
     * 
     */
    public BatchAddEmptyBox getBatchAddEmptyBox() {
        if (batchAddEmptyBoxController == null) {
            batchAddEmptyBoxController = new BatchAddEmptyBox();
        }

        return batchAddEmptyBoxController;
    }
    
    /**
     * A new editor for one download item's properties (failed-items viewer's Edit).
     */
    public DownloadItemPropertiesEditBox createEditBox() {
        // Unlike the dialog getters, a new editor is returned on each call, so no state carries
        // over between edits.
        return new DownloadItemPropertiesEditBox();
    }

    /**
     * Get controller class responsible for providing access to message dialogs 
     * for viewing messages and/or getting confirmation from the user.
     * 
     */
    public MessageDialogBox getMessageDialog() {
        return this.messageDialogBox;
    }
    
    /**
     * Get controller class responsible for providing access to the text input  
     * dialogs for getting simple (short/single-line) text input from the user.
     * 
     */
    public TextInputDialogBox getTextInputDialog() {
        return this.textInputDialogBox;
    }
    
    /**
     * Get controller class responsible for providing access to the wait dialogs
     * for getting task to notify user to wait.
     * 
     */
    public WaitDialogBox getWaitDialog() {
        return this.waitDialogBox;
    }

    /**
     * Synchronized so two threads asking at once cannot each build a chooser. The single filter
     * limits choices to *.wfdb batch database files.
     */
    public synchronized FileChooser getFileChooser() {
        if (this.fileChooser == null) {
            this.fileChooser = new FileChooser();
            FileChooser.ExtensionFilter wfdbFiles
                    = new FileChooser.ExtensionFilter("WFDownloader DB files (*.wfdb)", "*.wfdb");
            this.fileChooser.getExtensionFilters().add(wfdbFiles);
        }

        return this.fileChooser;
    }

    /**
     * Built once on first use and reused, so the chooser keeps its object across calls.
     */
    public DirectoryChooser getDirectoryChooser() {
        if (this.directoryChooser == null) {
            this.directoryChooser = new DirectoryChooser();
        }

        return this.directoryChooser;
    }

    /**
     * Quits only when confirmExit agrees, so running downloads or a declined confirmation keep the
     * app open.
     */
    public void exit() {
        if (confirmExit()) {
            DraraVik.exit();
        }
    }

    /**
     * Checks if any ongoing activity is preventing downloader app from exiting.
     * E.g, if there are running batch downloads, the application should not be
     * exited. Also if the batches have been modified, they are saved automatically
     * when the app configuration specifies saving on exit; otherwise the user
     * is asked to confirm.
     *
     * @return true if app should exit now. False otherwise.
     */
    public boolean confirmExit() {
        // Running batches block the exit outright, before unsaved changes are looked at.
        final boolean hasRunningBatches = hasRunningBatches();
        if (hasRunningBatches) {
            showStillRunningWarning();
            return false;
        }

        if (!hasUnsavedChanges()) {
            return true;
        }

        WFAppConfig appConfig = DraraVik.getAppConfig();
        if (appConfig.isAutoSaveOnExit()) {
            // With auto-save on, the exit goes ahead only when FileHandler reports a successful
            // save.
            return getFileHandler().autoSaveOnExit();
        } else {
            return showConfirm("Confirm Exit", "Have you saved before trying to exit?") == MessageDialogBox.YES_OPTION;
        }
    }


    @FXML
    private void btnSmSavePressed(ActionEvent event) {
    }


    /**
     * Posted with Platform.runLater so worker threads and listener callbacks can call it. A null
     * text clears the label.
     */
    private void setActionMessage(final String text) {
        Platform.runLater(() -> lbActionMessageVal.setText(text));
    }

    /**
     * Same deferral as setActionMessage, for any label, so counters can be updated from non-JavaFX
     * threads.
     */
    private void setLabelText(final Label label, final String text) {
        Platform.runLater(() -> label.setText(text));
    }

    /**
     * Defers the message dialog to the JavaFX thread so the stop-all worker can report its result.
     */
    private void showMessageLater(final String title, final String message) {
        Platform.runLater(() -> showMessage(title, message));
    }


    @FXML
    private void btnSmStopPressed(ActionEvent event) {
        stopCurrentBatchAndReport();
    }

    @FXML
    private void btnSmRestartPressed(ActionEvent event) {
        restartCurrentBatch();
    }


    /**
     * Empties the batch-info labels but leaves the concurrency field's text as it was. That field
     * is disabled by setControlsEnabled when no batch is shown.
     */
    private void clearBatchInfo() {
        setActionMessage(null);
        this.lbBatchNameVal.setText(null);
        this.lbNumFailedVal.setText(null);
        this.lbNumInProgressVal.setText(null);
        this.lbNumSuccessfulVal.setText(null);
        this.lbTotalDownloadsVal.setText(null);
        this.lbTotalETAVal.setText(null);
    }

    /**
     * Counts come from the downloader's full item list. Active items count as in progress, and
     * finished items count as successful or failed from their DownloadResult. Items with no result
     * are in the total only. For example, 10 items with 2 active, 5 succeeded, 1 failed and 2
     * waiting show total 10, in progress 2, successful 5 and failed 1.
     */
    private void updateBatchInfo(DownloadJob batch) {
        setActionMessage(null);
        this.lbBatchNameVal.setText(batch.getName());
        this.tfAllowedNumConcurr.setText(String.valueOf(batch.getDownloader().getAllowedNumOfConcurrentDls()));
        List items = batch.getDownloader().getAllItems();
        int inProgress = 0;
        int failed = 0;
        int successful = 0;
        for (ResumableBatchDownloader.DownloadItem item : (List<ResumableBatchDownloader.DownloadItem>)items) {
            if (item.isActive()) {
                ++inProgress;
                continue;
            }
            DownloadResult r = item.getDownloadResult();
            if (r != null && r.isSuccessful()) {
                ++successful;
            } else if (r != null && !r.isSuccessful()) {
                ++failed;
            }
        }

        this.lbNumFailedVal.setText(String.valueOf(failed));
        this.lbNumInProgressVal.setText(String.valueOf(inProgress));
        this.lbNumSuccessfulVal.setText(String.valueOf(successful));
        this.lbTotalDownloadsVal.setText(String.valueOf(items.size()));
        // The ETA label always reads "Unknown", and its row was removed from the layout in
        // setupLayout.
        this.lbTotalETAVal.setText("Unknown");
    }

    private static void printCacheSizes() {
        System.out.println("url-connections-cache size: " + DownloaderSettings.getConnectionsCacheSize());
        System.out.println("url-documents-cache size: " + DownloaderSettings.getDocumentsCacheSize());
        System.out.println("url-sharedimageinfo-cache size: " + DownloaderSettings.getSharedImageInfoCacheSize());
        System.out.println("printed cache sizes");
    }

    @FXML
    private void miClearCachePressed(ActionEvent event) {
        // Prints the three cache sizes before and after clearing, so the effect shows on standard
        // output.
        printCacheSizes();
        DraraVik.clearAppCache();
        printCacheSizes();
    }

    /**
     * Parses the typed limit and caps it at 10, so "15" becomes 10. Text that does not parse
     * leaves num at -1 and shows "err", and typing "-1" itself gives the same result. Otherwise
     * the field is refilled with the value read back from the downloader, showing what it actually
     * kept.
     */
    @FXML
    private void tfAllowedNumConcurrAction(ActionEvent event) {
        int num = -1;
        try {
            String text = this.tfAllowedNumConcurr.getText().trim();
            num = Integer.parseInt(text);
            if (num > 10) {
                num = 10;
            }
        } catch (Exception e) {
            // ignore
        }

        if (num == -1) {
            this.tfAllowedNumConcurr.setText("err");
            return;
        } else {
            DownloadJob batch = getSelectedBatch();
            // With no batch shown, a valid number is accepted but goes nowhere, and the field
            // keeps the typed text.
            if (batch != null) {
                ResumableBatchDownloader downloader = batch.getDownloader();
                downloader.setAllowedNumOfConcurrentDls(num);
                this.tfAllowedNumConcurr.setText(String.valueOf(downloader.getAllowedNumOfConcurrentDls()));
            }
        }
    }

    @FXML
    private void miSetProxyPressed(ActionEvent event) {
        ProxyConfigBoxController proxyConfigBox = getProxyConfigBox();

        WFAppConfig appConfig = DraraVik.getAppConfig();

        WFProxyConfig proxyConfig = appConfig.getProxyConfig();
        // When no proxy config exists yet, an empty one is created and stored in the app config
        // first, so the dialog edits the object the config owns.
        if (proxyConfig == null) {
            proxyConfig = new WFProxyConfig();
            appConfig.setProxyConfig(proxyConfig);
        }
        proxyConfigBox.showAndWait(DraraVik.getPrimaryWindow(),
                "Proxy Configuration", proxyConfig);

        if (proxyConfigBox.isConfirmed()) {
            // The proxy is applied only when the dialog is confirmed.
            DraraVik.applyProxyConfig(proxyConfig);
        }
        return;
    }
    
    @FXML
    private void miSettingsPressed(ActionEvent event) {
        SettingsBoxController settingsBox = getSettingsBox();

        WFAppConfig appConfig = DraraVik.getAppConfig();

        // The dialog edits the live app config object. Confirming re-runs applyConfig so cache,
        // expiry, save-file and proxy settings take effect at once.
        settingsBox.showAndWait(DraraVik.getPrimaryWindow(),
                "General Settings", appConfig);

        if (settingsBox.isConfirmed()) {
            applyConfig(appConfig);
        }
    }

    /**
     * Set proxy configuration to global proxy.
     */
    private void enableProxy() {
        // Sets JVM-wide system properties, so they reach any HTTP connection in the process that
        // reads them, not just these downloads.
        System.setProperty("http.proxySet", "true");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8080");
    }

    @FXML
    private void miClearProxyPressed(ActionEvent event) {
        disableProxy();
    }

    /**
     * Remove proxy configuration for global proxy.
     */
    private void disableProxy() {
        // Clears the proxy by setting the same properties to "false" and empty strings rather than
        // removing them.
        System.setProperty("http.proxySet", "false");
        System.setProperty("http.proxyHost", "");
        System.setProperty("http.proxyPort", "");
    }

    @FXML
    private void cbSetProxyPressed(ActionEvent event) {
        // The check item's new state picks the action: checked turns the global proxy on,
        // unchecked turns it off.
        if (cbSetProxy.isSelected()) {
            enableProxy();
            System.out.println("enabled proxy");
        } else {
            disableProxy();
            System.out.println("disabled proxy");
        }
    }


    @FXML
    private void btnAddUrlPressed(ActionEvent event) {
        // Cancel or blank input ends the handler. Otherwise the trimmed text gets an http prefix
        // from TextUtils.ensureHttpPrefix and goes to the current batch's downloader, which is
        // non-null here because this button is disabled when no batch is shown.
        InputBox inputBox = getInputBox();
        String newUrl = inputBox.showInput(DraraVik.getPrimaryWindow(),
                "Add Download URL",
                "Enter a valid url below. "
                + "Make sure it starts with http or else the link may have download problems", null, false, null);
        if (newUrl == null || newUrl.trim().equals("")) {
            return;
        }

        newUrl = TextUtils.ensureHttpPrefix(newUrl.trim());
        getCurrentBatch().getDownloader().addLink(new WebLink(newUrl));
    }

    @FXML
    private void btnAddUrlsPressed(ActionEvent event) {
        InputBox inputBox = getInputBox();
        String links = inputBox.showInput(DraraVik.getPrimaryWindow(),
                "Add Multiple Download URLs",
                "Enter valid urls/links on each new line below. "
                + "Make sure each line starts with http or else the link may have download problems", null, true, null);
        // A cancelled dialog gives null and adds nothing. The text is split into links by
        // TextUtils.splitLinks and added in one call.
        if (links != null) {
            final List list = TextUtils.splitLinks(links);
            getCurrentBatch().getDownloader().addLinkUrls(list);
        }
    }


    @FXML
    private void miCallSystemGCPressed(ActionEvent event) {
        DraraVik.printMemoryUsage();
        DraraVik.collectGarbage();
    }

    @FXML
    private void miPrintAppMemoryPressed(ActionEvent event) {
        DraraVik.printMemoryUsage();
    }

    /**
     * One switch for all per-batch controls. The flag is inverted because JavaFX uses setDisable
     * rather than an enable setter.
     */
    private void setControlsEnabled(boolean enabled) {
        this.btnStart.setDisable(!enabled);
        this.btnStop.setDisable(!enabled);
        this.btnSmSave.setDisable(!enabled);
        this.btnSmStop.setDisable(!enabled);
        this.btnSmRestart.setDisable(!enabled);
        this.btnAddUrl.setDisable(!enabled);
        this.btnAddUrls.setDisable(!enabled);
        this.tfAllowedNumConcurr.setDisable(!enabled);
        this.getDownloadItemsTable().setDisable(!enabled);
    }


    @FXML
    private void miQuickTutorialPressed(ActionEvent event) {
        DraraVik.getHelpStage().show();
    }

    @FXML
    private void miAboutPressed(ActionEvent event) {
        try {
            // Shows the About popup at screen position (200, 100) owned by the primary window. Any
            // runtime failure is logged and the click does nothing more.
            Popup popup = AboutDialog.getInstance().getPopup();
            popup.setOpacity(1);
            popup.show(DraraVik.getPrimaryWindow(), 200, 100);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
    }

    @FXML
    private void cbCacheLinksAndDocsPressed(ActionEvent event) {
        applyCacheSetting(this.cbCacheLinksAndDocs.isSelected());
    }

    /**
     * Also sets the check item itself, so applyConfig can call it to bring the menu in line with
     * the stored config. Turning caching off fires the clear-cache item's action before disabling
     * it, so cached connections and documents are dropped along with the setting.
     */
    private void applyCacheSetting(boolean set) {
        this.cbCacheLinksAndDocs.setSelected(set);
        if (set) {
            DownloaderSettings.setProperty("cache_http_connections", "true");
            DownloaderSettings.setProperty("cache_http_documents", "true");
            this.miClearCache.setDisable(false);
        } else {
            DownloaderSettings.setProperty("cache_http_connections", "false");
            DownloaderSettings.setProperty("cache_http_documents", "false");
            this.miClearCache.fire();
            this.miClearCache.setDisable(true);
        }
        DraraVik.getAppConfig().setCacheLinksAndDocs(set);
    }

    /**
     * Passes the expiry as a string property of seconds to the downloader library and records it
     * in the app config.
     */
    private void applyCacheExpiry(int seconds) {
        DownloaderSettings.setProperty("cache_items_ttl", String.valueOf(seconds));
        DraraVik.getAppConfig().setCacheExpiry(seconds);
    }

    @FXML
    private void miResetAppPressed(ActionEvent event) {
        String title = "Confirm Application Reset";
        String msg = "Are you sure you want to reset the application? This will remove "
                + "all batch download items and remove all temporary cache files used by "
                + "the application. Of course your downloads remain unaffected.";
        int response = showConfirm(title, msg);
        if (response == MessageDialogBox.YES_OPTION) {
            // The controller's own state is cleared only after DraraVik.reset() succeeds.
            // Re-applying the config then restores cache settings and the default save file.
            boolean success = DraraVik.reset();
            if (success) {
                resetState();
                applyConfig(DraraVik.getAppConfig());
                showMessage("Reset Successful", "Application reset was successful.");
            } else {
                showMessage("Reset Failed", "Application reset was unsuccessful.");
            }
        }
    }

    /**
     * Clears batches, tree rows, the view and the recent-locations menu. Null checks let it run
     * before a list or root exists. Downloaders are not stopped here.
     */
    public void resetState() {
        if (getBatches() != null) {
            getBatches().clear();
        }
        TreeItem<DownloadJob> root = getBatchTreeView().getRoot();
        if (root != null) {
            root.getChildren().clear();
        }
        refreshView(null);
        clearRecentLocationsMenu();
    }

    /**
     * Applies cache settings, then picks the last save file. A null path, or one that is not an
     * existing regular file, is replaced by DraraVik.batchesFilePath and written back to the
     * config. For example, a saved path whose file was deleted becomes the default path. The proxy
     * is applied and FileHandler is told which file to use for saving.
     */
    public void applyConfig(WFAppConfig appConfig) {
        String lastSave = appConfig.getLastSaveFile();
        boolean cacheLinksAndDocs = appConfig.isCacheLinksAndDocs();
        int cacheExpiry = appConfig.getCacheExpiry();
        applyCacheSetting(cacheLinksAndDocs);
        applyCacheExpiry(cacheExpiry);

        if (lastSave == null) {
            lastSave = DraraVik.batchesFilePath;
            appConfig.setLastSaveFile(lastSave);
        } else {
            File batchesFile = new File(lastSave);
            if (!batchesFile.exists() || !batchesFile.isFile()) {
                lastSave = DraraVik.batchesFilePath;
                appConfig.setLastSaveFile(lastSave);
            }
        }

        setLastSaveFile(lastSave);
        DraraVik.applyProxyConfig(appConfig.getProxyConfig());
        FileHandler fileHandler = getFileHandler();
        fileHandler.rememberSaveFile(new File(getLastSaveFile()));
    }


    @FXML
    private void miAddBatchWithPatternPressed(ActionEvent event) {
        BatchAddViaPatternBoxController dialog = getBatchAddViaPatternBox();
        // The dialog fills the BatchInfo in place. A confirmed request becomes a batch grouped by
        // the long URL-directory form.
        BatchInfo request = new BatchInfo();
        dialog.showAndWait(DraraVik.getPrimaryWindow(),
                "Add batch download with pattern", request);
        if (dialog.isConfirmed()) {
            addBatchFromRequest(request,
                    ResumableBatchDownloader.FolderSaveOptions.GROUP_ITEMS_BY_URL_DIRECTORY_LONG);
        }
    }

    @FXML
    private void miAddBatchFromClipboardPressed(ActionEvent event) {
        BatchAddViaClipboardBox dialog = getBatchAddViaClipboardBox();
        DownloadBatchSpec request = new DownloadBatchSpec();
        dialog.showModalWithData(DraraVik.getPrimaryWindow(),
                "Add batch download from clipboard", request);

        if (dialog.isConfirmed()) {
            // The clipboard dialog fills a DownloadBatchSpec, which toBatchInfo maps into the
            // BatchInfo that addBatchFromRequest expects.
            addBatchFromRequest(toBatchInfo(request),
                    ResumableBatchDownloader.FolderSaveOptions.GROUP_ITEMS_BY_URL_DIRECTORY_LONG);
        }
    }

    /**
     * Maps spec name to title, spec folder to url and spec urls to links. addBatchFromRequest then
     * uses that url as the downloader's save location.
     */
    private BatchInfo toBatchInfo(DownloadBatchSpec spec) {
        BatchInfo request = new BatchInfo();
        request.setTitle(spec.getName());
        request.setUrl(spec.getFolder());
        request.setLinks(spec.getUrls());
        return request;
    }

    /**
     * Builds a downloader with four concurrent downloads and shortened child-folder names, rooted
     * at request.getUrl(). A null option falls back to short URL-directory grouping. The request
     * title becomes the display name, while the file name is a fresh timestamp, so the two differ
     * on this path.
     */
    private void addBatchFromRequest(BatchInfo request,
            ResumableBatchDownloader.FolderSaveOptions fso) {

        ResumableBatchDownloader downloader = new ResumableBatchDownloader(request.getUrl());
        downloader.setTruncateNamesForChildFolders(true);
        downloader.setAllowedNumOfConcurrentDls(4);
        if (fso == null) {
            fso = ResumableBatchDownloader.FolderSaveOptions.GROUP_ITEMS_BY_URL_DIRECTORY_SHORT;
        }
        downloader.setFolderSaveOptions(fso);
        downloader.addLinkUrls(request.getLinks());
        DownloadJob batch = new DownloadJob(downloader);
        String name = generateTimestampName();
        batch.setName(request.getTitle());
        batch.setFileName(name);

        addBatch(batch, true);
    }

    @FXML
    private void miAddBatchViaLFPressed(ActionEvent event) {
        addBatchFromLinkFetcher();
    }

    @FXML
    private void miAddBatchViaSingleUrlPressed(ActionEvent event) {
        BatchAddViaSingleUrlBoxController dialog = getBatchAddViaSingleUrlBox();
        BatchInfo request = new BatchInfo();
        // validateLink never returns null, so the request always gets a one-element link list,
        // which holds "" when the clipboard had no usable text.
        String clipboard = getClipboardLink();
        if (clipboard != null) {
            List links = new ArrayList();
            links.add(clipboard);
            request.setLinks(links);
        }
        dialog.showAndWait(DraraVik.getPrimaryWindow(), "Download A Url/Link", request);
        if (dialog.isConfirmed()) {
            // The title is a timestamp, and all items go into one folder instead of per-URL
            // subfolders.
            String title = generateTimestampName();
            request.setTitle(title);
            addBatchFromRequest(request,
                    ResumableBatchDownloader.FolderSaveOptions.ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER);
        }
    }

    @FXML
    private void miAddEmptyBatchPressed(ActionEvent event) {
        BatchAddEmptyBox dialog = getBatchAddEmptyBox();
        DownloadBatchSpec request = new DownloadBatchSpec();
        dialog.showModalWithData(DraraVik.getPrimaryWindow(), "Add Empty Batch", request);
        if (dialog.isConfirmed()) {
            addBatchFromRequest(toBatchInfo(request),
                    ResumableBatchDownloader.FolderSaveOptions.GROUP_ITEMS_BY_URL_DIRECTORY_LONG);
        }
    }

    /**
     * Returns true as soon as one downloader reports running. A null or empty list counts as
     * nothing running.
     */
    public boolean hasRunningBatches() {
        List allBatches = getBatches();
        if (allBatches == null || allBatches.isEmpty()) {
            return false;
        }

        for (Iterator<DownloadJob> i = allBatches.iterator(); i.hasNext();) {
            DownloadJob batch = i.next();
            if (batch.getDownloader().isRunning()) {
                return true;
            }
        }
        return false;
    }


    public List<DownloadJob> getBatches() {
        return this.batches;
    }

    public boolean hasUnsavedChanges() {
        return this.hasUnsavedChanges;
    }

    public void setUnsavedChanges(boolean hasChanges) {
        this.hasUnsavedChanges = hasChanges;
    }

    public void showMessage(String title, String message) {
        getMessageDialog().showMessage(title, message);
    }

    public int showConfirm(String title, String message) {
        return getMessageDialog().showConfirm(title, message);
    }

    /**
     * Appends the path, then keeps up to max distinct paths, taking the newest first by working on
     * a reversed list. The list is then reversed back, so the newest entry ends up last. For
     * example, [a, b, c] plus b with max 4 becomes [a, c, b], and with max 2 it becomes [c, b].
     * The list from the config is reordered in place and then set back.
     */
    public void addRecentSaveFile(String fileSave, WFAppConfig appConfig, int max) {
        List<String> recentLocList = appConfig.getRecentSaveFiles();
        if (recentLocList == null) {
            recentLocList = new ArrayList<>();
        }

        recentLocList.add(fileSave);
        Collections.reverse(recentLocList);
        Collection withoutDuplicates = new LinkedHashSet();
        for (Iterator<String> i = recentLocList.iterator(); i.hasNext();) {
            String path = i.next();
            withoutDuplicates.add(path);
            // Stops once max distinct paths are collected, which drops the oldest ones.
            if (withoutDuplicates.size() >= max) {
                break;
            }
        }

        recentLocList.clear();
        recentLocList.addAll(withoutDuplicates);
        Collections.reverse(recentLocList);
        appConfig.setRecentSaveFiles(recentLocList);
        updateRecentLocations(recentLocList, max);
    }

    /**
     * Fills the menu newest-first from a list whose newest entry is last. For [a, c, b] with max 4
     * the menu shows b, c, a. The item pool is rebuilt only when missing or sized differently from
     * max. Each item carries its path as user data for the shared handler.
     */
    private void updateRecentLocations(List<String> recentLocList, final int max) {
        if (this.recentLocationItems == null
                || this.recentLocationItems.isEmpty()
                || this.recentLocationItems.size() != max) {

            this.recentLocationItems = new ArrayList<>();
            EventHandler<ActionEvent> eventHandler = (ActionEvent e) -> {
                MenuItem sourceMenuItem = (MenuItem)e.getSource();
                String fileSave = (String)sourceMenuItem.getUserData();
                try {
                    // A path that fails to load is logged and taken out of the recent list, so
                    // broken entries drop out of the menu on use.
                    getFileHandler().loadBatchFile(fileSave);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    removeRecentFile(fileSave);
                }
            };
            for (int i = 0; i < max; i++) {
                MenuItem menuItem = new MenuItem();
                this.recentLocationItems.add(menuItem);
                menuItem.setOnAction(eventHandler);
            }
        }

        // The menu is cleared and disabled first, and re-enabled at the end only when at least one
        // entry was added.
        clearRecentLocationsMenu();
        if (recentLocList == null || recentLocList.isEmpty()) {
            return;
        }

        ArrayList<String> tempList = new ArrayList<>(recentLocList);
        Collections.reverse(tempList);

        // limit is the smaller of max and the list size. For 6 paths and max 4 only the 4 newest
        // are shown.
        int limit = max;
        if (max > recentLocList.size()) {
            limit = recentLocList.size();
        }
        MenuItem menuItem;
        for (int i = 0; i < limit; i++) {
            menuItem = this.recentLocationItems.get(i);
            String s = tempList.get(i);
            // The default batches file is labelled "<default location>" instead of its path. Its
            // user data still holds the real path for loading.
            if (DraraVik.batchesFilePath.equals(s)) {
                menuItem.setText("<default location>");
            } else {
                menuItem.setText(s);
            }
            menuItem.setUserData(s);
            this.mnuRecentBatchLocations.getItems().addAll(menuItem);
        }

        if (this.mnuRecentBatchLocations.isDisable()) {
            this.mnuRecentBatchLocations.setDisable(false);
        }
    }

    /**
     * The default batches file is never removed from the recent list, even when loading it fails.
     */
    private void removeRecentFile(String fileSave) {
        if (DraraVik.batchesFilePath.equals(fileSave)) {
            return;
        }

        WFAppConfig appConfig = DraraVik.getAppConfig();
        List<String> recentLocList = appConfig.getRecentSaveFiles();

        if (recentLocList != null && !recentLocList.isEmpty()) {
            recentLocList.remove(fileSave);
            updateRecentLocations(recentLocList, getMaxRecentLocations());
        }
    }

    public TableView<WFDownloadItem> getDownloadItemsTable() {
        return this.tbDownloadItems;
    }

    public TreeView<DownloadJob> getBatchTreeView() {
        return this.treeViewBatchItems;
    }

    public void setBatchTreeView(TreeView<DownloadJob> batchTreeView) {
        this.treeViewBatchItems = batchTreeView;
    }

    public void setBatches(List<DownloadJob> batches) {
        this.batches = batches;
    }

    public DownloadJob getCurrentBatch() {
        return this.currentBatch;
    }

    /**
     * Invalid batches, as judged by WFUIUtils.isInvalidBatch, are stored as null, so the rest of
     * the controller only checks for null.
     */
    public void setCurrentBatch(DownloadJob info) {
        if (WFUIUtils.isInvalidBatch(info)) {
            this.currentBatch = null;
        } else {
            this.currentBatch = info;
        }
    }
    
    public int getMaxRecentLocations() {
        return this.maxRecentLocations;
    }

    public void setMaxRecentLocations(int maxRecentLocations) {
        this.maxRecentLocations = maxRecentLocations;
    }

    public FileHandler getFileHandler() {
        return this.fileHandler;
    }

    public void setFileHandler(FileHandler fileHandler) {
        this.fileHandler = fileHandler;
    }

    public StatusMessenger getStatusMessenger() {
        return statusMessenger;
    }

    public void setStatusMessenger(StatusMessenger statusMessenger) {
        this.statusMessenger = statusMessenger;
    }

    /**
     * Shows a timed status-bar message for MESSAGE_DURATION_MS, which is 5 seconds.
     */
    public void showStatusMessage(String message) {
        getStatusMessenger().showTimed(message, MESSAGE_DURATION_MS);
    }

    private void scrollToLastItem(TableView<WFDownloadItem> table) {
        ObservableList l = table.getItems();
        if (l != null && l.size() > 0) {
            table.scrollTo(l.size());
        }
    }

    public Hyperlink getUpdateLink() {
        return updateLink;
    }

    public String getLastSaveFile() {
        return lastSaveFile;
    }

    public void setLastSaveFile(String lastSaveFile) {
        this.lastSaveFile = lastSaveFile;
    }

    /**
     * Loads the config's last save file at startup, but only when auto-load is on and FileHandler
     * accepts the path as a batch file.
     */
    private void autoLoadLastSaveFolder() {
        WFAppConfig appConfig = DraraVik.getAppConfig();
        boolean autoLoad = appConfig.isAutoLoadLastSaveFolder();
        FileHandler fileHandler = getFileHandler();

        if (autoLoad) {
            String fileLoad = appConfig.getLastSaveFile();
            if (fileHandler.isBatchFile(fileLoad)) {
                fileHandler.loadBatchFile(fileLoad);
            }
        }
    }

    @FXML
    private void miRemoveCompletedBatchesPressed(ActionEvent event) {
        String title = "Confirm Batches Removal";
        String msg = "Are you sure you want to remove all completed batches? Your downloads won't"
                + " be affected.";
        int response = showConfirm(title, msg);
        if (response == MessageDialogBox.YES_OPTION) {
            // Runs after a YES answer only, like every confirm call in this class.
            removeCompletedBatches();
        }
    }

    @FXML
    private void miRemoveAllBatchesPressed(ActionEvent event) {
        String title = "Confirm All Batches Removal";
        String msg = "Are you sure you want to remove all batches? Your downloads won't be"
                + " affected.";
        int response = showConfirm(title, msg);
        if (response == MessageDialogBox.YES_OPTION) {
            // After a YES answer, all downloaders are stopped and every batch is removed.
            removeAllBatches();
        }
    }

    private void setupUpdateChecker() {
        // Uses the status messenger from initialize and the Hyperlink made in setupLayout. The
        // scheduled tasks get this controller and start at once, so they should run only after the
        // rest of initialize has finished.
        this.updateChecker = new UpdateNotifier(getStatusMessenger(), 
                this.statusBar, this.updateLink, DraraVik.updateCheckUrl);
        
        this.scheduledTasks = new WFScheduledTasks(this);
        this.scheduledTasks.start();
    }

    public UpdateNotifier getUpdateChecker() {
        return this.updateChecker;
    }

    @FXML
    private void miContactVendorPressed(ActionEvent event) {
        WFUIUtils.openUrl(DraraVik.contactUrl);
    }

    /**
     * Turns null into "" and treats text with neither a '.' nor a '/' as no link. For example,
     * "hello" gives "", while "docs/x" is returned as is.
     */
    private String validateLink(String link) {
        if (link == null) {
            return "";
        }
        if (!link.contains(".") && !link.contains("/")) {
            return "";
        }
        
        return link;
    }
    
}
