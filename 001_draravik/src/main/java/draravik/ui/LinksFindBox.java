/*
 * Shows a download batch's web links in a table, lets the user remove rows, and searches the
 * batch's source URL for links on background threads. loadData copies the batch links into the
 * table and can start a search right away. startSearch tags each search with a System.nanoTime id
 * and runs createSearchTask on a new thread. That task configures a ScriptQueryEngine, records
 * redirects, fetches links and shows them only if its id still equals currentSearchId, so an older
 * search never overwrites a newer one. Its listener reports progress and queues size lookups,
 * hovering a row fetches HEAD info into linkInfoCache, and saveData writes the table rows back to
 * the batch.
 */
package draravik.ui;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.stage.Window;

import org.talnovik.wfdownloader.linksfetcher.LinkInfo;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.AbortHandle;
import org.talnovik.wfdownloader.linksfetcher.fetch.SiteCommandMap;
import org.talnovik.wfdownloader.linksfetcher.fetch.LinkTransformer;
import org.talnovik.wfdownloader.linksfetcher.fetch.LinkFetchListener;
import org.talnovik.wfdownloader.linksfetcher.fetch.SiteParams;
import org.talnovik.wfdownloader.linksfetcher.fetch.ScriptQueryEngine;
import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.HttpRequestMethod;
import org.talnovik.wfdownloader.utils.SizeFormatter;
import org.talnovik.wfdownloader.utils.HttpUtils;

import draravik.DraraVik;
import draravik.parse.FailureMessages;
import draravik.parse.FxSupport;
import draravik.parse.LinksFetcherHelper;
import draravik.objects.WFDownloadItem;
import draravik.objects.DownloadBatch;
import draravik.ui.misc.WFUIConstants;

public class LinksFindBox extends LinksFindBoxBase {

    private final static Logger LOGGER = Logger.getLogger(LinksFindBox.class.getName());

    /**
     * Read by hover and size-lookup threads and written on the FX thread, hence the concurrent
     * map; prepareShow empties it for each showing.
     */
    private final Map<WebLink, LinkInfo> linkInfoCache;
    /**
     * Formats the content length on the tooltip's Size line.
     */
    private final SizeFormatter sizeFormatter = new SizeFormatter(2, "Unknown");
    /**
     * Counts Search Again presses since prepareShow; from the second press on, and only after a
     * supported page was searched, the clear-cache button appears.
     */
    private int searchAgainCount = 0;
    private boolean searchOnLoad;
    private boolean searchInProgress;
    /**
     * Set by a search task once the URL is supported, whether or not any links come back.
     */
    private boolean hasResults;
    /**
     * Id of the latest search; prepareShow sets it to -1 so no task still running from an earlier
     * showing matches it and its results are dropped.
     */
    private long currentSearchId;
    private SearchParams currentSearch;
    /**
     * Replaced by each supported search; Cancel aborts whichever handle is current.
     */
    private AbortHandle currentAbortHandle;
    /**
     * Holds the batch's own links after loading, then a sorted set after a search completes.
     */
    private Collection<WebLink> foundLinks;
    private PLFConfigEditBox configBox;
    /**
     * Once true, the built-in site list is not redirect-checked again for the life of this dialog.
     */
    private boolean defaultSitesAdded;

    public LinksFindBox() {
        // The base constructor has already built the controls, so the table can be given its real
        // columns here.
        setupLinksTable(linksTable);
        linkInfoCache = new ConcurrentHashMap<>();
        FxSupport.addCopyMenu(statusLabel, WFUIConstants.LINKS_COPY_MENU_ICON);
        
        // let the status tooltip compute its own width
        statusLabel.getTooltip().setPrefWidth(Region.USE_COMPUTED_SIZE);
    }

    /**
     * @return if true, the links search is performed automatically when a batch is loaded
     */
    public boolean isSearchOnLoad() {
        return searchOnLoad;
    }

    public void setSearchOnLoad(boolean searchOnLoad) {
        this.searchOnLoad = searchOnLoad;
    }

    @Override
    @FXML
    protected void btnRemoveLinksPressed(ActionEvent event) {
        ObservableList<WebLink> items = linksTable.getSelectionModel().getSelectedItems();
        // Copied first because removing rows from the table also changes the live selection list.
        List<WebLink> selItems = new ArrayList<>(items);
        System.out.println("sel items cnt " + selItems.size());
        
        // delete only if a row is selected
        boolean hasSelection = !selItems.isEmpty() && selItems.get(0) != null;
        if(hasSelection) {
            linksTable.getItems().removeAll(selItems);
        }
        else {
            getMessageBox().showInfo("No web links selected", "To remove web links from the table, first select "
                                                                      + "the row corresponding to the link you want "
                                                                      + "to remove from the table");
        }
    }

    @Override
    @FXML
    protected void btnConfirmPressed(ActionEvent event) {
        // A YES answer marks both the search and the batch for update-later, so the search task
        // adds its links to the batch by itself; a NO keeps the dialog open.
        if (isSearchInProgress()) {
            int confirmResult = getMessageBox().showConfirm("Search still in progress", "Search is still in progress. If you can't wait for it " +
                                                                "complete, I can takeover and automatically start it for you "
                                                                + "when I'm through. Is this okay with you? (Note that if no "
                                                                + "links are found nothing happens)");
            if (confirmResult == MessageDialogBox.YES_OPTION) {
                // The search task checks update-later mode and clears searchInProgress inside a
                // block on this same monitor. So either the flag is set before that check, or the
                // search has already finished and the user is told so.
                synchronized (this) {
                    if(isSearchInProgress()) {
                        currentSearch.setUpdateLaterMode(true);

                        // set update later mode of batch
                        setUpdateLaterMode(true);
                    }
                    else {
                        Platform.runLater(() -> getMessageBox().showInfo("Already done!", "No need for that, already done! Please review link search results."));
                        return;
                    }
                }
                
            }
            else { // NO
                return;
            }
        }
        
        // Reached when no search is running or the user agreed to hand it over.
        trySave();
    }
    
    @Override
    @FXML
    protected void btnCancelPressed(ActionEvent event) {
        // Null until a supported search has started.
        if(currentAbortHandle != null) {
            currentAbortHandle.abort();
        }
        
        cancelEdit();
    }

    @Override
    @FXML
    protected void btnSearchAgainPressed(ActionEvent event) {
        searchFromBatch();
        // The search starts before the counter is bumped, so hasResults still reflects earlier
        // searches at this point.
        maybeShowClearCacheButton();
    }

    private void searchFromBatch() {
        // Null until a batch has been loaded, in which case nothing happens.
        if(data != null) {
            startSearch(data.getSource().getUrl());
        }
    }

    /**
     * Prepare the dialog shown
     */
    @Override
    protected void prepareShow() {
        super.prepareShow();

        // Resetting the id makes results from any still-running task from the previous showing be
        // ignored.
        currentSearchId = -1;
        currentSearch = null;
        hasResults = false;
        searchAgainCount = 0;
        setSearchInProgress(false);
        linkInfoCache.clear();
        searchAgainButton.setDisable(false);
        clearCacheButton.setVisible(false);
        setSearchingIndicator(false);
        setStatusText("No download links");
        setManualSearchVisible(false);
        setConfigButtonVisible(false);
    }

    /**
     * Visibility and enabled state are kept in step so a hidden button cannot fire.
     */
    private void setManualSearchVisible(boolean visible) {
        manualSearchButton.setVisible(visible);
        manualSearchButton.setDisable(!visible);
    }

    private void setConfigButtonVisible(boolean visible) {
        configButton.setVisible(visible);
        configButton.setDisable(!visible);
    }

    @Override
    protected boolean validate() {
        // Any table contents are accepted, including an empty table.
        return true;
    }
    
    // ---------- batch load and store ----------
    protected void loadBatch(DownloadBatch data) {
        this.data = data;
        List<WebLink> links = this.data.getLinks();
        
        if(links == null) {
            foundLinks = new ArrayList<>();
        }
        else {
            foundLinks = new ArrayList<>(links); // create new array, copy from array returned by getLinks
        }
        
        showLinks(foundLinks);
        // The config button appears only when the batch's source carries a fetch config.
        setConfigButtonVisible(this.data.getSource().getFetchConfig() != null);

        // The existing links are shown first and stay in the table until the search replaces them.
        if(isSearchOnLoad()) {
            searchFromBatch();
        }
    }
    
    protected void storeLinksToBatch(DownloadBatch data) {
        // A copy, so later edits to the table do not change the list stored in the batch.
        data.setLinks(new ArrayList<>(linksTable.getItems()));
    }
    
    // ---------- methods for link search and display ----------
    private void setupLinksTable(TableView<WebLink> linksTable) {
        List<TableColumn<WebLink, ?>> columns = new ArrayList<>();
        
        TableColumn slNoCol = FxSupport.createRowNumberColumn(linksTable, "#");
        slNoCol.setMinWidth(30);
        slNoCol.setPrefWidth(40);
        columns.add(slNoCol);

        TableColumn linkCol = FxSupport.createColumn("Web Link", "address");
        linkCol.setMinWidth(380);
        linkCol.setPrefWidth(450);
        columns.add(linkCol);
        
        // setAll replaces the two placeholder columns the base class added.
        linksTable.getColumns().setAll(columns);
        
        // link table tooltips
        configureRowFactory(linksTable);
        
        // multi-selection, allow more than one rows selection
        linksTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    private void configureRowFactory(TableView<WebLink> linksTable) {
        // Each row keeps one tooltip instance and reuses it across hovers.
        linksTable.setRowFactory(table -> {
            TableRow<WebLink> row = new TableRow<>();
            
            // tooltip showing the link's info on hover
            Tooltip linkTooltip = new Tooltip();

            // Fires on both hover enter and exit; only an enter over a non-empty row starts a
            // lookup, and an empty row loses its tooltip.
            row.hoverProperty().addListener(obs -> {
                WebLink link = row.getItem();

                if (row.isHover() && link != null) {
                    linkTooltip.setText("connecting...");

                    // sets the tooltip
                    Tooltip.install(row, linkTooltip);

                    // Each hover starts its own thread; cached info skips the network call but
                    // still updates the tooltip.
                    fetchLinkInfoToTooltip(link, row, linkTooltip);
                }

                if (link == null) {
                    // removes the tooltip
                    Tooltip.uninstall(row, linkTooltip);
                }
            });

            return row;
        });
    }

    /**
     * For the tooltip of the link table row
     */
    private void fetchLinkInfoToTooltip(WebLink link, TableRow<WebLink> linkCell, Tooltip linkTooltip) {
        // Runs off the FX thread because getLinkInfo performs network I/O.
        Runnable task = () -> {
            try {
                // copy link, set request method to always use head request method
                WebLink headLink = link.copy();
                headLink.setRequestMethod(HttpRequestMethod.HEAD);

                LinkInfo lInfo = linkInfoCache.get(headLink);

                if (lInfo == null) {
                    lInfo = headLink.getLinkInfo(); // network call
                }
                
                // schedule these critical code blocks on the fx app thread 
                if (lInfo != null) {
                    final LinkInfo linkInf = lInfo;

                    // The cache write and the tooltip update are done together on the FX thread.
                    Platform.runLater(() -> {
                        int responseCode = linkInf.getResponseCode();
                        final boolean success = responseCode == HttpURLConnection.HTTP_OK;

                        // Caches 200 and every code below 500, e.g. a 404 is cached but a 503 is
                        // looked up again on the next hover.
                        if(success || responseCode < 500) {
                            linkInfoCache.put(link, linkInf);
                        }

                        // Only 200 counts as success; a 302 or 404 gets the error text.
                        if(success) {
                            // show the link info in the tooltip
                            String statusText = "Response: " + responseCode + " " + linkInf.getResponseMessage()
                                    + "\n" + "Name: " + getDisplayFileName(link, linkInf) 
                                    + "\n" + "Size: " + sizeFormatter.format(linkInf.getContentLength())
                                    + "\n" + "Classification: " + linkInf.getContentType();
                            linkTooltip.setText(statusText);
                        }
                        else {
                            String errorText = "Response: " + responseCode + " " + linkInf.getResponseMessage()
                                    + "\n" + "Error: Cannot get the intended download file.";
                            linkTooltip.setText(errorText);
                        }
                    });
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "Link info get failed", ex);
                Platform.runLater(() -> linkTooltip.setText("connect error!"));
            }
        };
        
        new Thread(task).start();
    }

    /**
     * To grab the size info to add or display it in the link table rows.
     * Might be called by many threads.
     */
    private Runnable createSizeFetchTask(WebLink link) {
        // Runs on the listener's pool. The size is stored as a link property only for a 200
        // response with a positive content length, so an unknown or zero length leaves the link
        // without one.
        return () -> {
            try {
                // copy link, set request method to always use head request method
                WebLink headLink = link.copy();
                headLink.setRequestMethod(HttpRequestMethod.HEAD);

                LinkInfo lInfo = linkInfoCache.get(headLink);
                
                if (lInfo == null) {
                    lInfo = headLink.getLinkInfo(); // network call
                }

                if (lInfo != null) {
                    int responseCode = lInfo.getResponseCode();

                    final boolean success = responseCode == HttpURLConnection.HTTP_OK;

                    if (success) {
                        long linkSizeBytes = lInfo.getContentLength();
                        
                        if(linkSizeBytes > 0) {
                            WFDownloadItem.putNonStandardLinkSizeProperty(link, linkSizeBytes);
                        }
                    }
                }
            } catch (IOException ex) {
                // Failures are only logged; the link simply gets no size property.
                LOGGER.log(Level.SEVERE, "Failed to obtain size info for " + link, ex);
            }
        };
    }
    
    /**
     * Returns the custom file name set on the link, if any, otherwise the file name from the link info
     */
    private static String getDisplayFileName(WebLink link, LinkInfo linkInfo) {
        // e.g. name "clip" and extension "mp4" give "clip.mp4"; a blank extension gives just
        // "clip"; a blank name falls back to the server's file name.
        String fileName = link.getProperty("CustomFileName");
        
        if(fileName == null || fileName.trim().isEmpty()) {
            return linkInfo.getFileName();
        }
        else {
            String fileExt = link.getProperty("CustomFileExtension");
            
            if(fileExt != null && !fileExt.trim().isEmpty()) {
                fileName = fileName + "." + fileExt;
            }
            
            return fileName;
        }
    }
    
    //----------- search related methods ----------------
    
    private void startSearch(String url) {
        // These buttons stay disabled until the finally block of this same search re-enables them.
        setSearchInProgress(true);
        // Clears the batch's update-later flag so a new search starts in normal mode.
        setUpdateLaterMode(false);
        searchAgainButton.setDisable(true);
        clearCacheButton.setDisable(true);
        configButton.setDisable(true);
        setManualSearchVisible(false);

        setStatusText("Finding download links...");
        setSearchingIndicator(true); // indeterminate progress
        
        // A fresh id supersedes any search still running; that task's later updates fail the id
        // check.
        currentSearchId = System.nanoTime();
        // The batch captured here is the one that update-later mode adds links to, even if data
        // changes afterwards.
        currentSearch = new SearchParams(currentSearchId, false, data); // false for normal operation
        Runnable searchTask = createSearchTask(url, currentSearch);
        
        new Thread(searchTask).start();
    }

    private void setUpdateLaterMode(boolean updateLaterMode) {
        // set update later mode of batch
        if (data != null) data.setUpdateLaterMode(updateLaterMode);
    }

    // task for calling linkfetchers
    private Runnable createSearchTask(String url, SearchParams params) {
        return () -> {
                // Captured once and compared with currentSearchId before every update to the table
                // or buttons.
                long threadSearchId = params.searchId;

                try {
                    // create linkfetcher and set listener
                    ScriptQueryEngine plf = LinksFetcherHelper.createLinksFetcher();
                    plf.setListener(createSearchListener(params));
                    
                    // A null config leaves the engine's defaults, because applyLinkFetchConfig
                    // skips it.
                    SiteParams plfConfig = params.batchCreator.getSource().getFetchConfig();
                    
                    // apply the configuration to the LinksFetcher, e.g. linkfetch options
                    applyLinkFetchConfig(plf, plfConfig);
                    // May register extra sites through redirect checks, which can make the URL
                    // supported before the next check.
                    addDefaultSitesIfSeries(plf, url);

                    // start fetch, have checks for linkfetcher support
                    if (plf.isSupported(url)) {
                        hasResults = true;
                        currentAbortHandle = new AbortHandle();
                        params.batchCreator.attachAbortHandle(currentAbortHandle);
                        // Runs before the fetch so that a redirect target is mapped before links
                        // are requested.
                        checkRedirect(plf, url);
                        
                        // Blocks until the fetch ends or is aborted; the listener callbacks fire
                        // during this call.
                        Collection<WebLink> resultLinks = plf.fetchLinks(url, currentAbortHandle);
                        // The TreeSet sorts the links and drops duplicates according to WebLink's
                        // ordering.
                        foundLinks = new TreeSet<>(resultLinks);
                        
                        synchronized(this) {
                            // update later mode check
                            if(params.isUpdateLaterMode() && !currentAbortHandle.isAborted()) {
                                // The monitor is released during this two second pause, so
                                // the FX thread is not blocked while the links wait to be
                                // queued for the batch.
                                this.wait(2000);
                                // Adds the unsorted result collection to the batch on the FX
                                // thread.
                                Platform.runLater(() -> {
                                    params.batchCreator.addLinks(resultLinks);
                                });
                            }

                            // normal, show values
                            if(threadSearchId == currentSearchId) {
                                showLinks(foundLinks);
                                setSearchInProgress(false);
                            }
                        }
                    }
                    else {
                        // An unsupported URL shows a status message and offers the manual search
                        // button.
                        setStatusText("Failed. Webpage is not supported. Ensure it's not typo error.");
                        Platform.runLater(() -> setManualSearchVisible(true));
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Error occurred during link search for " + url, ex);
                    
                    // Errors from a superseded search are logged but never shown.
                    if(threadSearchId == currentSearchId) {
                        showSearchError(ex);
                    }
                }
                finally {
                    // A superseded task leaves the buttons alone, so the newer search keeps them
                    // disabled until it ends.
                    if(threadSearchId == currentSearchId) {
                        setSearchInProgress(false);
                        Platform.runLater(() -> {
                            searchAgainButton.setDisable(false);
                            clearCacheButton.setDisable(false);
                            configButton.setDisable(false);
                        });
                        setSearchingIndicator(false);
                    }
                }
        };
    }

    private LinkFetchListener createSearchListener(SearchParams params) {
        // One listener per search, so the counter and pool belong to that search only.
        return new LinkFetchListener() {
            // number of links found so far
            private int counter;
            // At most three concurrent size lookups; onFailure shuts the pool down and the next
            // onPageStart replaces it.
            private ExecutorService pool = Executors.newFixedThreadPool(3);

            @Override
            public void onPageStart(String startUrl) {
                // The count restarts for each page the script begins.
                counter = 0;
                // The next rule of the script starts again after onFailure shut the pool down.
                if (pool.isShutdown()) {
                    pool = Executors.newFixedThreadPool(3);
                }
                System.out.println("link finding started for " + startUrl);
                setStatusText("Finding download links...");
                
                if(params.searchId != currentSearchId) {
                    return;
                }

                setSearchingIndicator(true);
            }

            @Override
            public synchronized void onLink(WebLink link) {
                setStatusText((++counter) + " download links found.");
                pool.submit(createSizeFetchTask(link)); // grab size info in parallel
            }

            @Override
            public void onFailure(String startUrl, boolean success, Exception ex) {
                System.out.println("Link finding ended for " + startUrl);
                pool.shutdown();
                
                if(params.searchId != currentSearchId) {
                    return;
                }

                if(!success) {
                    // show error
                    showSearchError(ex);
                }
                else {
                    setStatusText(counter + " download links found.");
                }

                setSearchingIndicator(false);
            }            
        };
    }

    private void showSearchError(Exception ex) {
        // Maps exceptions to readable text. A "status=404" or "status=503" in the exception's
        // string is matched in any case, and a known connection error gets its description.
        if(ex instanceof UnknownHostException) {
            setStatusText("Link search failed either because the server is down or no internet connection.");
        }
        else if(ex instanceof ConnectException) {
            setStatusText("Link search failed due to connection error.");
        }
        else { // more friendly common error messaging
            String msg = ex.toString();
            
            if(msg != null && msg.toLowerCase().contains("status=404")) {
                setStatusText("Http error fetching URL. 404, the resource does not exist.");
            }
            else if(msg != null && msg.toLowerCase().contains("status=503")) {
                setStatusText("Http error fetching URL. 503, either server error/cloudflare blocking.");
            }
            else if(msg != null && !FailureMessages.describeConnectionError(msg).equals(msg)) {
                setStatusText("Search Failed. " + FailureMessages.describeConnectionError(msg));
            }
            else {
                // The fallback appends getMessage, which can be null.
                setStatusText("Unexpected Error occurred. " + ex.getMessage());
            }
        }
    }
    
    private void setStatusText(String msg) {
        // The tooltip repeats the text because the label may be too narrow to show all of it.
        Platform.runLater(() -> {
            statusLabel.setText(msg);
            statusTooltip.setText(msg); // set tooltip too
        });
    }
    
    private void setSearchingIndicator(boolean searching) {
        Platform.runLater(() -> {
            // -1.0 makes the JavaFX indicator indeterminate; 1.0 shows it as complete.
            progressIndicator.setProgress(searching ? -1.0 : 1.0);
        });        
    }
    
    /**
     * Shows the given links in the table, on the FX application thread
     */
    private void showLinks(Collection<WebLink> foundLinks) {
        // setAll copies the given links into the table's own list, so the table never shares the
        // caller's collection.
        Platform.runLater(() -> {
            if(foundLinks != null) {
                linksTable.getItems().setAll(foundLinks);
            }
            else {
                linksTable.getItems().clear();
            }
        });
    }

    /**
     * Guarded by this object's monitor, the same one the search task and btnConfirmPressed use.
     */
    private synchronized boolean isSearchInProgress() {
        return searchInProgress;
    }

    private synchronized void setSearchInProgress(boolean searchInProgress) {
        this.searchInProgress = searchInProgress;
    }

    @Override
    @FXML
    protected void btnManualSearchPressed(ActionEvent event) {
        getMessageBox().showInfo("Not Supported Yet",
                "Currently experimental, this feature will be included in the next major version.");
    }

    @Override
    protected void btnConfigPressed(ActionEvent event) {
        showConfigDialog(data.getSource().getFetchConfig(), this);
    }

    /**
     * Public so the dialog can be opened with any owner window; a null config only shows a
     * message.
     */
    public void showConfigDialog(SiteParams linkFetchConfig, Window window) {
        // gets an existing or create new config editbox
        PLFConfigEditBox plfEditBox = getConfigBox();
        
        if(linkFetchConfig != null) {
             plfEditBox.showModalWithData(window, "Link Fetch Config", linkFetchConfig);
        }
        else {
            getMessageBox().showInfo("No config available", "There is nothing to configure for the given link.");
        }
    }

    /**
     * Created on first use and reused on every later call.
     */
    public PLFConfigEditBox getConfigBox() {
        if(configBox == null) {
            configBox = new PLFConfigEditBox();
        }
        
        return configBox;
    }

    private void applyLinkFetchConfig(ScriptQueryEngine plf, SiteParams plfConfig) {
        if(plfConfig != null) {
            // The config's qualified map becomes the engine's fetch parameters.
            plf.setFetchParams(plfConfig.toQualifiedMap());
        }
    }
    
    @Override
    protected void btnClearCachePressed(ActionEvent event) {
        // Clears the application-wide cache; no new search is started here.
        DraraVik.clearAppCache();
        setStatusText("Cleared links cache, try searching again to get fresh results.");
    }
    
    /**
     * Shows the clear cache button after repeated searches of a supported page
     */
    private void maybeShowClearCacheButton() {
        searchAgainCount++;
        
        if(searchAgainCount >= 2 && hasResults) {
            clearCacheButton.setVisible(true);
        }
    }
    
    /**
     * Opens a connection to a supported URL and reads its content type to force the request,
     * following redirects. If the final URL is not supported, the base URL of that target is
     * mapped to the name the engine's dictionary gives the original URL. So if A is supported and
     * redirects to B, B's base URL gets transform(A). Errors are logged and the connection is
     * always disconnected.
     */
    private void checkRedirect(ScriptQueryEngine fetcher, String url) {
        
        if(fetcher.isSupported(url)) {
            HttpURLConnection conn = null;
            try {
                conn = HttpUtils.openConnectionFor(new WebLink(url));
                // forces the connection so that any redirect is followed
                conn.getContentType();
                String redURL = conn.getURL().toExternalForm();
                
                // we can add new link in redirect cache
                if(!fetcher.isSupported(redURL)) {
                    LinkTransformer linkNameResolver = fetcher.getDictionary();
                    String targetName = linkNameResolver.transform(url);
                    if(linkNameResolver instanceof SiteCommandMap) {
                        // use the name of the request url
                        ((SiteCommandMap)linkNameResolver).addCustomCommand(HttpUtils.getBaseUrl(redURL), targetName);
                    }
                }

            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "PLF Redirect check error", ex);
            } finally {
                if(conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
    
    private void addDefaultSites(ScriptQueryEngine plf) {
        if(!defaultSitesAdded) {
            // Each line becomes one entry; every entry goes through checkRedirect one after
            // another on the search thread.
            String[] sites = (
                    "https://my-project-free.tv/\n"
                    + "http://watchseries.ws/\n"
                    + "https://ewatchseries.io/\n"
                    + "https://www1.swatchseries.to\n"
                    + "http://www.watch-series.ac\n"
                    + "https://seriesfree.to/\n"
                    + "http://www.watchepisodeseries.com\n"
                    + "http://myputlocker.me\n"
                    + "http://putlockers.gs/\n"
                    + "http://watchseriesfree.online")
                    .split("\\r?\\n");
            
            for (String site : sites) {
                checkRedirect(plf, site);
            }
        }
        
        // Set after the first pass, so later searches in this dialog skip the whole list.
        defaultSitesAdded = true;
    }

    private void addDefaultSitesIfSeries(ScriptQueryEngine plf, String url) {
        if(!plf.isSupported(url)) {
            // Only an unsupported URL containing either listed word triggers the built-in site
            // list.
            boolean isSeriesUrl = CacheWriter.containsAny(true, url, new String[]{"series", "putlocker"});

            if(isSeriesUrl) {
                addDefaultSites(plf);
            }
        }
    }

    @Override
    protected void saveData(DownloadBatch data) {
        storeLinksToBatch(data);
    }

    @Override
    protected void loadData(DownloadBatch data) {
        loadBatch(data);
    }

    // Holds search params
    private static class SearchParams {
        /**
         * The id this search was started with, compared against currentSearchId.
         */
        private long searchId;
        /**
         * Written by the FX thread and read by the search task, both while holding the dialog's
         * monitor.
         */
        private boolean updateLaterMode;
        /**
         * The batch this search loads links into.
         */
        private DownloadBatch batchCreator;

        private SearchParams(long searchId, boolean updateLaterMode, DownloadBatch batchCreator) {
            this.searchId = searchId;
            this.updateLaterMode = updateLaterMode;
            this.batchCreator = batchCreator;
        }

        private boolean isUpdateLaterMode() {
            return updateLaterMode;
        }

        private void setUpdateLaterMode(boolean updateLaterMode) {
            this.updateLaterMode = updateLaterMode;
        }
    }
    
}
