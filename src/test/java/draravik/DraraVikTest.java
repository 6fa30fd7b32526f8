/*
 * Drives the whole DraraVik desktop app through TestFX. Each test deletes the wf/ folder and
 * starts the app on the TestFX primary stage. It then works the app through menu clicks, dialogs
 * and direct calls on the main UI controller, and checks the window, files on disk, JVM system
 * properties and the reloaded config. Calling startApp again reads the config and batches back
 * from disk, which is how persistence is tested. UI work runs through robot.interact so that it
 * happens on the JavaFX thread. Process-wide switches the tests flip, such as debug mode, the
 * security manager and TestFX's exception checking, are switched back in finally blocks.
 */
package draravik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talnovik.wfdownloader.ResumableBatchDownloader;
import org.talnovik.wfdownloader.utils.DownloaderSettings;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import draravik.config.WFAppConfig;

/**
 * Starts the real app in the test working directory, where it keeps its wf/ folder, and works
 * its main window through the menus.
 */
class DraraVikTest {

    /**
     * Robot shared by the helpers; it finds nodes and windows among everything TestFX sees as
     * open, not only the main stage.
     */
    private final FxRobot robot = new FxRobot();
    /**
     * The primary stage the app is started on; tests check its title, its icons and whether it is
     * still showing.
     */
    private Stage stage;

    @BeforeEach
    void start() throws Exception {
        // Removing wf/ makes every test a first start, with no config file and no saved batches
        // left over from an earlier test.
        FileUtils.deleteDirectory(new File("wf"));
        // TestFX's primary stage is shared across tests, so the app is set up on it again for each
        // test.
        stage = FxToolkit.registerPrimaryStage();
        startApp();
    }

    @AfterEach
    void stop() throws Exception {
        // Closes every stage the test left open, dialogs included, so the next test's lookups by
        // window title find only its own windows.
        FxToolkit.cleanupStages();
    }

    /** A new start of the app: the config is read again from its file. */
    private void startApp() throws Exception {
        DraraVik.setAppConfig(null);
        FxToolkit.setupApplication(DraraVik.class);
    }

    private void menu(String menu, String item) {
        // Both arguments are matched by visible text, so the menu must open first before its item
        // can be found and clicked.
        robot.clickOn(menu).clickOn(item);
    }

    /** The node of the given id in the window of the given title (ids repeat across windows). */
    private <T extends Node> T inWindow(String title, String id) {
        Window w = robot.window(title);
        // Searching from that window's root keeps a repeated id from resolving to a node in a
        // different open window.
        return robot.from(w.getScene().getRoot()).lookup(id).query();
    }

    private void type(String title, String id, String text) {
        // The click gives the field focus and write appends to what it already holds, so callers
        // clear a field first when it may have a value, as with the cache expiry below.
        robot.clickOn((Node) inWindow(title, id)).write(text);
    }

    private void addBatch(String name) {
        // Adding a batch changes the tree and the table, so it runs on the JavaFX thread and
        // interact waits for it.
        robot.interact(() -> {
            ResumableBatchDownloader downloader = new ResumableBatchDownloader(new File("downloads").getAbsolutePath());
            // One link gives the batch an item; no test in this class starts this batch.
            downloader.addLinkUrls(List.of("http://127.0.0.1:9/a.bin"));
            DownloadJob batch = new DownloadJob(downloader);
            batch.setName(name);
            batch.setFileName(name);
            DraraVik.getMainUI().addBatch(batch, true);
        });
    }

    private List<String> batchNames() {
        TreeView<DownloadJob> tree = robot.lookup("#treeViewBatchItems").queryAs(TreeView.class);
        // Names of the batches directly under the "All Batches" root, in tree order; an empty list
        // means no batch is loaded.
        return tree.getRoot().getChildren().stream().map(i -> i.getValue().getName()).toList();
    }

    private String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once; the original stream is put back
        // in finally even if the action throws.
        System.setOut(new PrintStream(buf, true));
        try {
            action.run();
            // Menu handlers run on the JavaFX thread, so their queued output is waited for before
            // System.out is restored; without this wait it could go to the console and be missed.
            WaitForAsyncUtils.waitForFxEvents();
        } finally {
            System.setOut(out);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void mainWindowOpensWithMenusTreeTableAndStatusBar() {
        assertTrue(stage.isShowing());
        // The title and a non-empty icon list show that the app's own start code ran on this
        // stage.
        assertEquals("WFDownloader App", stage.getTitle());
        assertFalse(stage.getIcons().isEmpty());
        MenuBar menuBar = robot.lookup(".menu-bar").queryAs(MenuBar.class);
        // Menu order matters, because the settings test reaches the Tools menu by its index, 2.
        assertEquals(List.of("File", "Batch", "Tools", "Help"), menuBar.getMenus().stream().map(Menu::getText).toList());
        TreeView<?> tree = robot.lookup("#treeViewBatchItems").queryAs(TreeView.class);
        assertEquals("All Batches", tree.getRoot().getValue().toString());
        TableView<?> table = robot.lookup("#tbDownloadItems").queryAs(TableView.class);
        assertEquals("#", table.getColumns().get(0).getText());
        assertNotNull(robot.lookup("#statusBar").queryAs(HBox.class).lookup("#lbStatusMessage"));
        // The config file exists right after start even though start() deleted wf/, so the app
        // writes its config while starting.
        assertTrue(new File("wf/appConfig.xml").isFile());
    }

    @Test
    void batchesAreSavedLoadedListedAsRecentAndLoadedAgainAtTheNextStart() throws Exception {
        // The batch is added straight through the controller, so the save has something to write.
        addBatch("pictures");
        menu("File", "Save Batches");
        // Saving ends in a dialog with an Ok button, which is closed before the next menu click.
        robot.clickOn("Ok");
        assertTrue(new File(DraraVik.batchesFilePath).isFile());

        // Resetting empties the tree, so the batch seen next can only have come from the saved
        // file.
        robot.interact(() -> DraraVik.getMainUI().resetState());
        menu("File", "Load Batches");
        assertEquals(List.of("pictures"), batchNames());

        robot.interact(() -> DraraVik.getMainUI().resetState());
        // Registering the default batches file as a recent save file gives Recent Batch Files an
        // entry, shown as <default location>.
        robot.interact(() -> DraraVik.getMainUI().getFileHandler().rememberSaveFile(new File(DraraVik.batchesFilePath)));
        robot.clickOn("File").clickOn("Recent Batch Files").clickOn("<default location>");
        assertEquals(List.of("pictures"), batchNames());

        // A new start, with no load command, lists the batch again, so saved batches are read at
        // startup.
        startApp();
        assertEquals(List.of("pictures"), batchNames());
    }

    @Test
    void anUnreadableConfigGivesTheDefaultsAndTheRecentFilesKeepTheNewestFourWithoutRepeats() throws Exception {
        // A cut-off XML document that cannot be parsed as the config.
        FileUtils.writeStringToFile(new File("wf/appConfig.xml"), "<wfAppConfig><cacheExpiry>", StandardCharsets.UTF_8);
        startApp();
        // With the file unreadable, the config falls back to its defaults, where the cache expiry
        // is 1800.
        assertEquals(1800, DraraVik.getAppConfig().getCacheExpiry());
        // The defaults are written back over the broken file.
        assertTrue(FileUtils.readFileToString(new File("wf/appConfig.xml"), StandardCharsets.UTF_8)
                .contains("<cacheExpiry>1800</cacheExpiry>"));

        WFAppConfig config = DraraVik.getAppConfig();
        robot.interact(() -> {
            // With a limit of 4: a, b and c give [a, b, c]; a again moves to the end, giving [b,
            // c, a]; d gives [b, c, a, d]; e would make five, so the oldest, b, is dropped,
            // leaving [c, a, d, e].
            for (String f : List.of("a.wfdb", "b.wfdb", "c.wfdb", "a.wfdb", "d.wfdb", "e.wfdb")) {
                DraraVik.getMainUI().addRecentSaveFile(f, config, 4);
            }
        });
        assertEquals(List.of("c.wfdb", "a.wfdb", "d.wfdb", "e.wfdb"), config.getRecentSaveFiles());
    }

    @Test
    void settingsAreSavedInTheConfigAndInForceAfterARestart() throws Exception {
        menu("Tools", "Settings...");
        // Each click flips a checkbox; the assertions after the restart show the three start off,
        // on and on.
        robot.clickOn("Save batches automatically on exit").clickOn("Cache links and documents")
                .clickOn("Download minor updates automatically");
        TextInputControl expiry = inWindow("General Settings", "#tfCacheExpiry");
        // Cleared first, because typing appends to the value already shown.
        robot.interact(() -> expiry.setText(""));
        type("General Settings", "#tfCacheExpiry", "10");
        robot.clickOn((Node) inWindow("General Settings", "#btnSave"));
        // Saving the dialog pushes the cache switch into the downloader settings at once, before
        // the config itself is saved.
        assertEquals("false", DownloaderSettings.getProperty("cache_http_documents"));
        // Writes wf/appConfig.xml so that the restart below reads these values.
        DraraVik.saveAppConfig();

        startApp();
        WFAppConfig config = DraraVik.getAppConfig();
        assertTrue(config.isAutoSaveOnExit());
        assertFalse(config.isCacheLinksAndDocs());
        assertFalse(config.isAutoDownloadMinorUpdates());
        // Typing 10 gives 600, so the field is read in minutes while the config and the downloader
        // keep seconds: 10 × 60 = 600.
        assertEquals(600, config.getCacheExpiry());
        assertEquals("600", DownloaderSettings.getProperty("cache_items_ttl"));
        // Tools is menu 2; its first check item whose text starts with Cache must come back
        // unchecked, matching the saved setting.
        assertFalse(robot.lookup(".menu-bar").queryAs(MenuBar.class).getMenus().get(2).getItems().stream()
                .filter(i -> i instanceof CheckMenuItem && i.getText().startsWith("Cache"))
                .map(i -> ((CheckMenuItem) i).isSelected()).findFirst().get());
    }

    @Test
    void customProxiesWithCredentialsAreAppliedAndTheQuickToggleSetsAndClearsOne() throws Exception {
        String dialog = "Proxy Configuration";
        menu("Tools", "Proxy Settings...");
        // Switches to manual settings and flips the shared option, so each protocol keeps the host
        // and port typed for it below.
        robot.clickOn("Manual proxy configuration").clickOn("Use the same proxy for all protocols");
        type(dialog, "#tfHttpProxyAddr", "127.0.0.1");
        type(dialog, "#tfHttpProxyPort", "3128");
        type(dialog, "#tfHttpsProxyAddr", "127.0.0.1");
        type(dialog, "#tfHttpsProxyPort", "3129");
        type(dialog, "#tfSocksProxyAddr", "127.0.0.1");
        type(dialog, "#tfSocksProxyPort", "1080");
        // Turns on the user and password fields.
        robot.clickOn("Proxy requires authentication");
        type(dialog, "#tfUsername", "ann");
        type(dialog, "#tfPassword", "secret");
        robot.clickOn((Node) inWindow(dialog, "#btnSave"));

        // Saving sets the JVM's standard proxy system properties, and the user and password are
        // set for https as well as http.
        assertEquals("3128", System.getProperty("http.proxyPort"));
        assertEquals("ann", System.getProperty("http.proxyUser"));
        assertEquals("secret", System.getProperty("https.proxyPassword"));
        assertEquals("3129", System.getProperty("https.proxyPort"));
        assertEquals("1080", System.getProperty("socksProxyPort"));
        assertEquals(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", 3128)),
                ProxySelector.getDefault().select(URI.create("http://files.example/")).get(0));
        DraraVik.saveAppConfig();
        String saved = FileUtils.readFileToString(new File("wf/appConfig.xml"), StandardCharsets.UTF_8);
        // The saved config holds a password hash element and never the typed password itself.
        assertTrue(saved.contains("<passwordHash>") && !saved.contains("secret"));

        // The quick item sets the proxy to port 8080 in one click.
        menu("Tools", "Use Proxy 127.0.0.1:8080");
        assertEquals("8080", System.getProperty("http.proxyPort"));
        menu("Tools", "Clear Proxy");
        // Clear Proxy leaves the host property set to an empty string instead of removing it.
        assertEquals("", System.getProperty("http.proxyHost"));

        menu("Tools", "Proxy Settings...");
        robot.clickOn("No proxy").clickOn((Node) inWindow(dialog, "#btnSave"));
        // Choosing No proxy in the dialog removes the property, and the selector then answers with
        // a direct connection.
        assertNull(System.getProperty("https.proxyHost"));
        assertEquals(List.of(Proxy.NO_PROXY), ProxySelector.getDefault().select(URI.create("http://files.example/")));
    }

    @Test
    void aProxyPortThatIsNoNumberIsRefusedWithSharedSettingsOnAndOff() {
        String dialog = "Proxy Configuration";
        // The exact refusal text is looked up as a node; finding it shows the save was refused.
        String refusal = "You need to specify a valid port number e.g. 8080";
        menu("Tools", "Proxy Settings...");
        robot.clickOn("Manual proxy configuration");
        type(dialog, "#tfHttpProxyAddr", "127.0.0.1");
        // A port with a letter in it cannot be parsed as a number.
        type(dialog, "#tfHttpProxyPort", "31x8");
        robot.clickOn((Node) inWindow(dialog, "#btnSave"));
        assertTrue(robot.lookup(refusal).tryQuery().isPresent());
        // Closes the refusal dialog so the proxy dialog can be used again.
        robot.clickOn("Ok");

        robot.clickOn("Use the same proxy for all protocols");
        TextInputControl httpPort = inWindow(dialog, "#tfHttpProxyPort");
        // Even with the HTTP port now a valid 3128 and the shared option flipped, the save below
        // is still refused.
        robot.interact(() -> httpPort.setText("3128"));
        robot.clickOn((Node) inWindow(dialog, "#btnSave"));
        assertTrue(robot.lookup(refusal).tryQuery().isPresent());
        robot.clickOn("Ok");
        // The dialog stays open and no proxy has been applied.
        assertTrue(robot.window(dialog).isShowing());
        assertNull(System.getProperty("http.proxyHost"));
    }

    @Test
    void helpAboutClearCacheResetAndTheDebugItemsWork() throws Exception {
        menu("Help", "Quick Help");
        WebView help = robot.from(robot.window("WFDownloader App Quick Help").getScene().getRoot())
                .lookup(".web-view").query();
        // The help page loads asynchronously in the WebView, so its title is polled for up to 10
        // seconds.
        WaitForAsyncUtils.waitFor(10, java.util.concurrent.TimeUnit.SECONDS,
                () -> "WFDownloader App Quick Help".equals(help.getEngine().getTitle()));
        // WebEngine may only be used on the JavaFX thread, so the script runs through asyncFx; a
        // natural width above zero shows the first image really loaded.
        WaitForAsyncUtils.waitFor(10, java.util.concurrent.TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(
                () -> ((Number) help.getEngine().executeScript("document.images[0].naturalWidth")).intValue() > 0).get());

        menu("Help", "About");
        // The About dialog shows the build version and the JVM's os.name.
        assertTrue(robot.lookup("App Build Version: " + DraraVik.version).tryQuery().isPresent());
        assertTrue(robot.lookup("Operating System: " + System.getProperty("os.name")).tryQuery().isPresent());
        assertTrue(robot.lookup(".text-area").queryAs(TextArea.class).getText().contains("jsoup"));
        robot.clickOn("Close");

        // Clear Cache reports on standard output, which printed captures.
        assertTrue(printed(() -> menu("Tools", "Clear Cache")).contains("cleared app cache"));

        addBatch("music");
        menu("Tools", "Reset Application");
        robot.clickOn("Yes");
        // Reset confirms its success and leaves no batch in the tree.
        assertTrue(robot.lookup("Application reset was successful.").tryQuery().isPresent());
        robot.clickOn("Ok");
        assertEquals(List.of(), batchNames());

        // Debug mode is a static flag, so it is switched back in finally whatever the assertions
        // do.
        DraraVik.setDebugMode(true);
        try {
            // Restarted with debug mode on, the window offers Print Memory Usage and Run Garbage
            // Collection under Tools.
            startApp();
            assertTrue(printed(() -> menu("Tools", "Print Memory Usage")).contains("Used-Memory:"));
            assertTrue(printed(() -> menu("Tools", "Run Garbage Collection")).contains("System.gc() called"));
        } finally {
            DraraVik.setDebugMode(false);
        }
    }

    @Test
    void exitAsksToConfirmThenSavesTheConfigAndTheBatchesWhenAutoSaveIsOn() throws Exception {
        addBatch("docs");
        // Exit first asks whether the batches were saved, and answering No keeps the app running.
        menu("File", "Exit");
        assertTrue(robot.lookup("Have you saved before trying to exit?").tryQuery().isPresent());
        robot.clickOn("No");
        assertTrue(stage.isShowing());

        // Auto save is turned on, with an expiry that differs from the default, so the config
        // written on exit can be told apart.
        DraraVik.getAppConfig().setAutoSaveOnExit(true);
        DraraVik.getAppConfig().setCacheExpiry(420);
        // checkPermission allows every other permission, and only checkExit refuses. This turns
        // System.exit into an exception, so the JVM running the tests keeps going.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // System.exit, blocked here, ends the event handler with a SecurityException.
        WaitForAsyncUtils.autoCheckException = false;
        // With automatic checks off, the exception thrown on the JavaFX thread is not rethrown
        // into this test.
        try {
            menu("File", "Exit");
        } finally {
            // Restored in finally: the security manager is removed, the recorded FX exceptions are
            // dropped and automatic checks are turned back on for later tests.
            System.setSecurityManager(null);
            WaitForAsyncUtils.clearExceptions();
            WaitForAsyncUtils.autoCheckException = true;
        }
        // The window closed before exit was called, and the batches file was written.
        assertFalse(stage.isShowing());
        assertTrue(new File(DraraVik.batchesFilePath).isFile());
        // Dropping the static config makes getAppConfig read wf/appConfig.xml again, so 420 proves
        // the config was saved on exit.
        DraraVik.setAppConfig(null);
        assertEquals(420, DraraVik.getAppConfig().getCacheExpiry());
    }
}
