/*
 * Starts the app fresh for each test and works the batch tree's, item table's and menu bar's
 * commands against a LocalServer on 127.0.0.1. It then checks the downloaded files, the item state
 * and an exported batch. Static helpers start and stop the app, run UI work on the JavaFX thread,
 * fire menu items without blocking on modal dialogs, and find dialogs and their controls by title,
 * type and position. A command that opens a dialog is fired through later; the dialog is then
 * found with window and driven with nodes and press. Each test closes its server through
 * try-with-resources, and teardown stops all downloads before closing the windows.
 */
package draravik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talnovik.wfdownloader.ResumableBatchDownloader;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import app.ui.widgets.KeyValueEditor;
import draravik.objects.WFDownloadItem;
import draravik.ui.WFMainUIController;
import testsupport.LocalServer;

/**
 * Starts the real app and works the batch tree's and the item table's context menus against files
 * served on 127.0.0.1.
 */
class MenusTest {

    /**
     * One robot for the instance helpers; the static helpers take it as a parameter.
     */
    private final FxRobot robot = new FxRobot();
    /**
     * Download folder relative to the working directory; startApp empties it so file checks see
     * only this test's downloads.
     */
    private final File folder = new File("dl-menus");

    @BeforeEach
    void start() throws Exception {
        startApp(folder);
    }

    @AfterEach
    void stop() throws Exception {
        stopApp(robot);
    }

    /** A fresh start of the app, with no wf/ folder and an empty download folder. */
    static void startApp(File folder) throws Exception {
        // Deleting wf/ and the download folder means no config, batches or files carry over from
        // earlier tests.
        FileUtils.deleteDirectory(new File("wf"));
        FileUtils.deleteDirectory(folder);
        FxToolkit.registerPrimaryStage();
        // The static config is dropped so the new start builds its config afresh.
        DraraVik.setAppConfig(null);
        FxToolkit.setupApplication(DraraVik.class);
    }

    static void stopApp(FxRobot robot) throws Exception {
        // Stopped first, while the controller still holds the batches, so no download keeps
        // writing once the windows close.
        for (DownloadJob job : main().getBatches()) {
            job.stopDownloads(true);
        }
        FxToolkit.cleanupStages();
        // Every start of the app adds its icon to the shared primary stage.
        Stage primary = FxToolkit.registerPrimaryStage();
        // The icon list belongs to a stage on the JavaFX thread, so it is cleared through
        // interact.
        robot.interact(() -> primary.getIcons().clear());
    }

    static WFMainUIController main() {
        return DraraVik.getMainUI();
    }

    static void fx(FxRobot robot, Runnable r) {
        // Runs r on the JavaFX thread and waits until it has run.
        robot.interact(r);
    }

    /** Runs an action that opens a modal dialog, without waiting for the dialog to close. */
    static void later(Runnable r) {
        // interact would wait for a handler that blocks in a modal dialog until that dialog
        // closed. runLater returns at once, and waitForFxEvents gives the handler time to open the
        // dialog.
        Platform.runLater(r);
        WaitForAsyncUtils.waitForFxEvents();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls the condition for up to 30 seconds and fails the test with a timeout if it never
        // holds.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, condition);
    }

    static <T extends Window> T window(FxRobot robot, Class<T> type, String title) throws Exception {
        // Waits until a showing window of that type and title exists, then looks it up again to
        // return it; a null title accepts any title.
        waitFor(() -> find(robot, type, title) != null);
        return find(robot, type, title);
    }

    private static <T extends Window> T find(FxRobot robot, Class<T> type, String title) {
        // Only showing windows count, so a closed dialog with the same title is not picked; the
        // first match in TestFX's window list wins.
        return robot.listWindows().stream()
                .filter(w -> type.isInstance(w) && w.isShowing() && (title == null || title.equals(((Stage) w).getTitle())))
                .map(type::cast).findFirst().orElse(null);
    }

    /** The nodes of a type in a window, in layout order. */
    static <T extends Node> List<T> nodes(Window w, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(w.getScene().getRoot(), type, found);
        return found;
    }

    private static <T extends Node> void collect(Node node, Class<T> type, List<T> found) {
        // Depth-first, each node before its children and children in order, so index lookups such
        // as get(0) and get(1) in the tests depend on each dialog's layout.
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(n -> collect(n, type, found));
        }
    }

    static void press(FxRobot robot, Window w, String text) {
        // Firing runs the button's action without a mouse click, so it works even when the dialog
        // is covered. The first button with exactly this text is used, and a missing one throws.
        Button button = nodes(w, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
        fx(robot, button::fire);
    }

    static MenuItem item(ContextMenu menu, String text) {
        // First item with exactly this text; a missing text throws NoSuchElementException.
        return menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().get();
    }

    /** A batch of the given links added to the main window and selected in the tree. */
    static DownloadJob addBatch(FxRobot robot, String name, File folder, WebLink... links) {
        ResumableBatchDownloader downloader = new ResumableBatchDownloader(folder.getAbsolutePath());
        // All items go straight into folder, so tests find each download as folder/<name>.
        downloader.setFolderSaveOptions(ResumableBatchDownloader.FolderSaveOptions.ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER);
        downloader.addLinks(Arrays.asList(links));
        DownloadJob job = new DownloadJob(downloader);
        job.setName(name);
        fx(robot, () -> main().addBatch(job, true));
        // Selecting the batch makes the tree's context menu commands act on it.
        selectBatch(robot, job);
        return job;
    }

    static void selectBatch(FxRobot robot, DownloadJob job) {
        fx(robot, () -> {
            for (TreeItem<DownloadJob> item : main().getBatchTreeView().getRoot().getChildren()) {
                // Compared by identity, so the very job just added is selected even when names
                // repeat.
                if (item.getValue() == job) {
                    main().getBatchTreeView().getSelectionModel().select(item);
                }
            }
        });
    }

    static void treeMenu(String text) {
        // Fired through later because several commands open modal dialogs; the command acts on the
        // batch selected in the tree.
        later(() -> item(main().getBatchTreeView().getContextMenu(), text).fire());
    }

    static void tableMenu(FxRobot robot, int row, String text) {
        // clearAndSelect leaves only this row selected, so the command applies to a single item.
        fx(robot, () -> main().getDownloadItemsTable().getSelectionModel().clearAndSelect(row));
        later(() -> item(main().getDownloadItemsTable().getContextMenu(), text).fire());
    }

    static void startBatch(FxRobot robot) {
        // Fired directly rather than clicked, so the window's position on screen does not matter.
        Button start = robot.lookup("#btnStart").queryButton();
        fx(robot, start::fire);
    }

    static byte[] bytes(int n) {
        // n bytes of the letter x, so a downloaded file's length equals n.
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) 'x');
        return b;
    }

    @Test
    void renameRemoveCompletedAndExportABatchThatReloads() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.file("/a.bin", "application/octet-stream", bytes(3000));
            // The batch holds one link to the 3000-byte file served just above.
            DownloadJob job = addBatch(robot, "first", folder, new WebLink(server.url("/a.bin")));

            treeMenu("Rename");
            Stage input = window(robot, Stage.class, "Enter value...");
            // The spaces around the name are typed on purpose: the batch ends up named without
            // them.
            fx(robot, () -> nodes(input, TextField.class).get(0).setText(" renamed "));
            press(robot, input, "Ok");
            waitFor(() -> "renamed".equals(job.getName()));

            File exportDir = new File(folder, "export");
            exportDir.mkdirs();
            // Exporting writes the selected batch as <name>.wfbxml into the directory, under the
            // new name.
            fx(robot, () -> main().getFileHandler().exportBatch(exportDir.getPath()));
            // A separate downloader reads the export back, which shows the file holds the item's
            // address.
            ResumableBatchDownloader reloaded = new ResumableBatchDownloader(null);
            assertTrue(reloaded.loadState(new File(exportDir, "renamed.wfbxml")));
            assertEquals(server.url("/a.bin"), reloaded.getAllItems().get(0).getDownloadLink().getAddress());

            startBatch(robot);
            waitFor(() -> job.isCompleted() && !job.isRunning());
            assertEquals(3000, new File(folder, "a.bin").length());
            // The menu bar item is found by its id, miRemoveCompletedBatches.
            MenuItem removeCompleted = robot.lookup(".menu-bar").queryAs(MenuBar.class).getMenus().stream()
                    .flatMap(m -> m.getItems().stream()).filter(i -> "miRemoveCompletedBatches".equals(i.getId())).findFirst().get();
            // Fired through later, since the command asks for confirmation in a modal dialog.
            later(removeCompleted::fire);
            press(robot, window(robot, Stage.class, "Confirm Batches Removal"), "Yes");
            // Once confirmed, the completed batch leaves the tree.
            waitFor(() -> main().getBatchTreeView().getRoot().getChildren().isEmpty());
        }
    }

    @Test
    void oneSimultaneousDownloadAndNumberedCopiesSetInBatchProperties() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.file("/s1.bin", "application/octet-stream", bytes(2000));
            folder.mkdirs();
            // An existing file with the name the download would take.
            FileUtils.writeStringToFile(new File(folder, "s1.bin"), "old", StandardCharsets.UTF_8);
            DownloadJob job = addBatch(robot, "props", folder, new WebLink(server.url("/s1.bin")));

            treeMenu("Properties");
            Stage box = window(robot, Stage.class, "Batch Properties");
            fx(robot, () -> {
                // The dialog's first text field is the number of simultaneous downloads; it is set
                // to 1 here and checked below through the downloader.
                nodes(box, TextInputControl.class).get(0).setText("1");
                // Option 1 of the second combo box is the choice that, as the assertions show,
                // keeps the old file and saves the download under a numbered name.
                nodes(box, ComboBox.class).get(1).getSelectionModel().select(1);
            });
            press(robot, box, "Accept");
            waitFor(() -> job.getDownloader().getAllowedNumOfConcurrentDls() == 1);

            startBatch(robot);
            waitFor(() -> job.isCompleted() && !job.isRunning());
            // The old content is untouched.
            assertEquals("old", FileUtils.readFileToString(new File(folder, "s1.bin"), StandardCharsets.UTF_8));
            // Exactly one copy, named s1_ followed by digits, holds the full 2000 bytes.
            File[] copies = folder.listFiles((d, n) -> n.matches("s1_\\d+\\.bin"));
            assertEquals(1, copies.length);
            assertEquals(2000, copies[0].length());
        }
    }

    @Test
    void aFailedItemEditedToAGoodAddressAndHeaderDownloadsAfterRestart() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Answers 200 with 1500 bytes only when the X-Token header is abc; any other request
            // gets 401 with one byte.
            server.handle("/good.bin", exchange -> {
                boolean token = "abc".equals(exchange.getRequestHeaders().getFirst("X-Token"));
                LocalServer.send(exchange, token ? 200 : 401, "application/octet-stream", bytes(token ? 1500 : 1));
            });
            // No handler serves /gone.bin, so the first download fails with a 404, as the viewer's
            // label then shows.
            DownloadJob job = addBatch(robot, "failing", folder, new WebLink(server.url("/gone.bin")));
            startBatch(robot);
            WFDownloadItem item = job.getItems().get(0);
            // Waits for the failure and for the batch to stop running before opening the viewer.
            waitFor(() -> item.isFailed() && !job.isRunning());

            treeMenu("Failed Items");
            Stage viewer = window(robot, Stage.class, "Failed Items");
            TableView<?> failed = nodes(viewer, TableView.class).get(0);
            assertEquals(1, failed.getItems().size());
            fx(robot, () -> failed.getSelectionModel().select(0));
            assertTrue(nodes(viewer, Label.class).stream()
                    .anyMatch(l -> String.valueOf(l.getText()).contains("error response code of 404")));

            // The first item of the failed table's context menu opens the editor for the selected
            // entry.
            later(() -> failed.getContextMenu().getItems().get(0).fire());
            Stage editor = window(robot, Stage.class, "Edit Download Item");
            fx(robot, () -> {
                nodes(editor, TextField.class).get(0).setText(server.url("/good.bin"));
                // This header map is what makes the server answer 200.
                nodes(editor, KeyValueEditor.class).get(0).setItemsFromMap(Map.of("X-Token", "abc"));
            });
            press(robot, editor, "Save");
            // Saving updates this same item object, so the failed item now points to the good
            // address.
            waitFor(() -> server.url("/good.bin").equals(item.getDownloadLink().getAddress()));
            press(robot, viewer, "Close");

            // Restart on row 0 downloads the edited item, and its file is named after the new
            // path, good.bin.
            tableMenu(robot, 0, "Restart");
            waitFor(item::isCompleted);
            assertEquals(1500, new File(folder, "good.bin").length());
        }
    }

    @Test
    void itemInfoShowsTheItemAndRefreshingARunningItemCanBeCancelled() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.handle("/slow.bin", exchange -> {
                // HEAD gets its answer at once, so the size can be known before the slow body
                // arrives.
                if ("HEAD".equals(exchange.getRequestMethod())) {
                    LocalServer.send(exchange, 200, "application/octet-stream", bytes(100_000));
                    return;
                }
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                // The GET body is 100 writes of 1000 bytes, each followed by a 200 ms pause. The
                // download therefore takes about 20 seconds and is still running while the test
                // looks at it.
                exchange.sendResponseHeaders(200, 100_000);
                try (var out = exchange.getResponseBody()) {
                    for (int i = 0; i < 100; i++) {
                        out.write(bytes(1000));
                        out.flush();
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    // the client went away
                }
            });
            // Each look at the page takes a second and finds no link, so a refresh tries it for
            // many seconds unless it is cancelled.
            server.handle("/page.html", exchange -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                LocalServer.send(exchange, 200, "text/html", "<html><body></body></html>".getBytes(StandardCharsets.UTF_8));
            });
            // A link-fetching command for pages on this server that looks for links under '.dl';
            // the empty page has none, so a refresh keeps finding nothing.
            DraraVik.getLfd().addCustomCommand(server.url("/"), "goto '.dl' fetch all a_href;");
            WebLink link = new WebLink(server.url("/slow.bin"));
            // Refreshing the link goes back to this page, which the command above reads.
            link.setReferringPage(server.url("/page.html"));
            DownloadJob job = addBatch(robot, "slow", folder, link);
            startBatch(robot);
            WFDownloadItem item = job.getItems().get(0);
            // Waits until some bytes are on disk, so the item is mid-download when its properties
            // are read.
            waitFor(() -> item.isRunning() && new File(folder, "slow.bin").length() > 0);

            tableMenu(robot, 0, "Properties");
            Stage info = window(robot, Stage.class, "Download Item properties");
            assertEquals(server.url("/slow.bin"), robot.lookup("#tfUrlAddressVal").queryAs(TextField.class).getText());
            assertEquals(new File(folder, "slow.bin").getAbsolutePath(), robot.lookup("#tfSaveToVal").queryAs(TextField.class).getText());
            assertEquals("slow.bin", robot.lookup("#lbNameVal").queryAs(Label.class).getText());
            // 100000 bytes / 1024 = 97.65625, shown with two decimals as 97.66 KB.
            assertEquals("97.66 KB", robot.lookup("#lbSizeVal").queryAs(Label.class).getText());
            // A running item shows a percentage as its status.
            assertTrue(robot.lookup("#lbStatusVal").queryAs(Label.class).getText().endsWith("%"));
            press(robot, info, "Close");

            tableMenu(robot, 0, "Refresh link");
            waitFor(item::isRefreshing);
            ContextMenu menu = main().getDownloadItemsTable().getContextMenu();
            // The menu is shown, as a user would open it, before its Cancel refresh item is
            // checked as enabled.
            fx(robot, () -> menu.show(main().getDownloadItemsTable(), Side.BOTTOM, 0, 0));
            assertFalse(item(menu, "Cancel refresh").isDisable());
            fx(robot, () -> {
                item(menu, "Cancel refresh").fire();
                menu.hide();
            });
            // A cancelled refresh ends within 3 seconds, far sooner than the repeated one-second
            // page loads would.
            WaitForAsyncUtils.waitFor(3, TimeUnit.SECONDS, () -> !item.isRefreshing());
            // The address is unchanged, since the refresh found nothing before it was cancelled.
            assertEquals(server.url("/slow.bin"), item.getDownloadLink().getAddress());
        }
    }
}
