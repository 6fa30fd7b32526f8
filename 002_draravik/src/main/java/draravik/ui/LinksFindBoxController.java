/*
 * Lets the user review and prune the web links of a LinkSession in a table and refetch them from
 * the session's URL. populate copies the session's links into the table and may start a search at
 * once. A search runs a LinksFetcher on a new thread, and every label, progress and table update
 * goes through Platform.runLater helpers so they can be called from that thread. Confirming writes
 * the remaining rows back into the session through collect, while cancelling skips that write.
 */
package draravik.ui;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.core.LinksFetchListener;
import org.talnovik.wfdownloader.linksfetcher.core.LinksFetcher;

import draravik.model.LinkSession;
import draravik.util.AppHelper;

/**
 * FXML Controller class
 *
 */
public class LinksFindBoxController extends DialogController<LinkSession> {

    private static final Logger LOGGER = Logger.getLogger(LinksFindBoxController.class.getName());

    /**
     * Working copy of the links, replaced by loadLinks on the FX thread and by the fetch thread
     * after a successful search.
     */
    private List<WebLink> links;
    /**
     * When set before the dialog is shown, loadLinks starts a fetch right after showing the stored
     * links.
     */
    private boolean autoSearch;
    @FXML
    private Label lbInfoMessage;
    @FXML
    private Button btnRemoveLinks;
    @FXML
    private Button btnConfirm;
    @FXML
    private Button btnCancel;
    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private Label lbLinksCountInfo;
    @FXML
    private Button btnSearchAgain;
    @FXML
    private TableView<WebLink> tbLinks;
    @FXML
    private Tooltip tpLinksCountInfo;
    @FXML
    private Button btnManualSearch;

    public boolean isAutoSearch() {
        return autoSearch;
    }

    public void setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
    }

    @FXML
    private void btnRemoveLinksPressed(ActionEvent event) {
        // The selection is copied because removing rows changes the live selected-items list that
        // removeAll would otherwise be reading.
        List<WebLink> sellectionItems = new ArrayList<WebLink>(tbLinks.getSelectionModel().getSelectedItems());
        System.out.println("sel items cnt " + sellectionItems.size());
        // An empty selection or a null first entry is treated as nothing selected and only shows a
        // hint.
        if (sellectionItems.isEmpty() || sellectionItems.get(0) == null) {
            getMessageDialog().showMessage("No web links selected", "To remove web links from the table, first select the row corresponding to the link you want to remove from the table");
        } else {
            tbLinks.getItems().removeAll(sellectionItems);
        }
    }

    @FXML
    private void btnConfirmPressed(ActionEvent event) {
        confirm();
    }

    @FXML
    private void btnCancelPressed(ActionEvent event) {
        cancelEdit();
    }

    @FXML
    private void btnSearchAgainPressed(ActionEvent event) {
        searchAgain();
    }

    private void searchAgain() {
        // data is set by loadLinks, so before the dialog is populated there is no URL and
        // searching does nothing.
        if (data != null) {
            findLinks(data.getSettings().getUrl());
        }
    }

    @Override
    protected void init() {
        // Runs from the base initialize during FXML loading, after the table is injected but
        // before a stage exists.
        setupColumns(tbLinks);
        tbLinks.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    @Override
    protected void resetState() {
        super.resetState();
        // These updates are posted with runLater, so they take effect after the current event
        // finishes rather than immediately.
        setProgressActive(false);
        setInfoMessage("No download links");
        setManualSearchVisible(false);
    }

    private void setManualSearchVisible(boolean flag) {
        btnManualSearch.setVisible(flag);
        btnManualSearch.setDisable(!flag);
    }

    @Override
    protected boolean validate() {
        return true;
    }

    protected void loadLinks(LinkSession linkUrl) {
        this.data = linkUrl;
        // The session's list is never handed to the table directly; a null list becomes an empty
        // table.
        List<WebLink> rawLinks = this.data.getLinks();
        if (rawLinks == null) {
            links = new ArrayList<WebLink>();
        } else {
            links = new ArrayList<WebLink>(rawLinks);
        }
        showLinks(links);

        if (isAutoSearch()) {
            searchAgain();
        }
    }

    protected void collectLinks(LinkSession data) {
        // Writes a fresh list of the rows still in the table, in table order, so removed rows are
        // dropped from the session.
        data.setLinks(new ArrayList<WebLink>(tbLinks.getItems()));
    }

    private void setupColumns(TableView<WebLink> tableView) {
        List<TableColumn<WebLink, ?>> colls = new ArrayList<TableColumn<WebLink, ?>>();
        TableColumn<WebLink, String> countCol = createIndexColumn(tableView, "#");
        countCol.setMinWidth(30);
        countCol.setPrefWidth(40);
        colls.add(countCol);

        // PropertyValueFactory resolves "address" against WebLink by reflection, reading an
        // addressProperty or getAddress accessor.
        TableColumn<WebLink, String> fileNameCol = createColumn("Web Link", "address");
        fileNameCol.setMinWidth(380);
        colls.add(fileNameCol);

        tableView.getColumns().setAll(colls);
    }

    private <S, T> TableColumn<S, T> createColumn(String columnName, String propertyName) {
        // -1 means no minimum width; the preferred width is always 110.
        return createColumn(columnName, propertyName, -1);
    }

    private <S, T> TableColumn<S, T> createColumn(String columnName, String propertyName, int minWidth) {
        TableColumn<S, T> col = new TableColumn<S, T>(columnName);
        col.setCellValueFactory(new PropertyValueFactory<S, T>(propertyName));
        if (minWidth > 0) {
            col.setMinWidth(minWidth);
        }
        col.setPrefWidth(110);
        return col;
    }

    private <S> TableColumn<S, String> createIndexColumn(final TableView<S> table, String columnName) {
        TableColumn<S, String> col = new TableColumn<S, String>(columnName);
        col.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<S, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<S, String> p) {
                // Row numbers come from the item's position in the table plus one, so the third
                // link shows "3"; indexOf returns the first equal item, so equal links would share
                // a number.
                return new ReadOnlyObjectWrapper<String>((table.getItems().indexOf(p.getValue()) + 1) + "");
            }
        });
        col.setSortable(false);
        return col;
    }

    private void findLinks(final String url) {
        setManualSearchVisible(false);
        final LinksFetcher fetcher = AppHelper.createFetcher();

        setInfoMessage("Finding download links...");
        setProgressActive(true);

        fetcher.setListener(new LinksFetchListener() {
            // Reset at each search start and increased for each found link, giving the running
            // count shown in the label.
            private int counter;

            @Override
            public void onSearchStarted(String url) {
                counter = 0;
                System.out.println("link finding ended for " + url);
                setInfoMessage("Finding download links...");
                setProgressActive(true);
            }

            @Override
            public void onLinkFound(WebLink l) {
                setInfoMessage(++counter + " download links found.");
            }

            @Override
            public void onSearchFinished(String url, boolean success, Exception ex) {
                System.out.println("Link finding ended for " + url);
                if (!success) {
                    showError(ex);
                } else {
                    setInfoMessage(String.valueOf(counter) + " download links found.");
                }
                setProgressActive(false);
            }
        });
        new Thread() {

            @Override
            public void run() {
                try {
                    if (fetcher.isSupported(url)) {
                        Collection<WebLink> list = fetcher.fetchLinks(url);
                        // A TreeSet drops links that compare equal and sorts the rest, e.g. three
                        // links where two compare equal become two; the table is then replaced,
                        // discarding earlier removals.
                        links = new ArrayList<WebLink>(new TreeSet<WebLink>(list));
                        showLinks(links);
                    } else {
                        setInfoMessage("Failed. Webpage is not supported. Ensure it's not typo error.");
                        // The manual search button is shown on the FX thread, since this code runs
                        // on the fetch thread.
                        Platform.runLater(() -> setManualSearchVisible(true));
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                    showError(ex);
                } finally {
                    // Runs after a failure as well, so the indicator stops spinning whatever the
                    // outcome.
                    setProgressActive(false);
                }
            }
        }.start();
    }

    private void showError(Exception ex) {
        // UnknownHostException extends IOException, so it is tested first to get its own message.
        if (ex instanceof UnknownHostException) {
            setInfoMessage("Link search failed either because the server is down or no internet connection.");
        } else if (ex instanceof IOException) {
            setInfoMessage("Link search failed due to connection error.");
        } else {
            setInfoMessage("Unexpected Error occurred. " + ex.getMessage());
        }
    }

    private void setInfoMessage(String infoMessage) {
        Platform.runLater(() -> {
            lbLinksCountInfo.setText(infoMessage);
            //this sets a separate additional tooltip on the 
            //label to provide extra information when the 
            //label value gets truncated.
            tpLinksCountInfo.setText(infoMessage);
        });
    }

    private void setProgressActive(final boolean value) {
        Platform.runLater(() -> {
            // -1 makes the indicator indeterminate (spinning) and 1 shows it as complete.
            progressIndicator.setProgress(value ? -1 : 1);
        });
    }

    private void showLinks(final Collection<WebLink> links) {
        Platform.runLater(() -> {
            if (links != null) {
                tbLinks.getItems().setAll(links);
            } else {
                tbLinks.getItems().clear();
            }
        });
    }

    @FXML
    private void btnManualSearchPressed(ActionEvent event) {
        // Only shows a notice; no manual search is performed.
        getMessageDialog().showMessage("Not Supported Yet", "Currently experimental, this feature will be included in the next major version.");
    }

    @Override
    protected void collect(LinkSession data) {
        collectLinks(data);
    }

    /**
     * Called by the base show methods after resetState and before the stage appears.
     */
    @Override
    protected void populate(LinkSession data) {
        loadLinks(data);
    }
}
