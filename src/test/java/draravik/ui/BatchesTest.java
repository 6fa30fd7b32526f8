/*
 * Launches the real app on a primary stage registered with TestFX and works it as a user would:
 * menu items, buttons and dialog fields. Files and pages are served by a LocalServer on 127.0.0.1.
 * Setup removes files left by earlier runs and starts the app; teardown stops every batch's
 * downloader, closes the stages and shuts the server down. Actions that may open a modal dialog go
 * through later, and window or await then poll until a dialog or condition appears, so a test
 * reads as a chain of steps that each wait for the app before going on.
 */
package draravik.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import draravik.DownloadJob;
import draravik.DraraVik;
import draravik.objects.WFDownloadItem;
import testsupport.LocalServer;

/**
 * Starts the real app and makes batches through its dialogs, then runs them against files served
 * on 127.0.0.1.
 */
class BatchesTest {

    private final FxRobot robot = new FxRobot();
    /**
     * An absolute path, typed into the save-folder fields and read back by files() and
     * downloaded().
     */
    private final File saveFolder = new File("downloads").getAbsoluteFile();
    /**
     * A new server for each test, closed in stop().
     */
    private LocalServer server;
    /**
     * The one primary stage TestFX hands out, which every test in turn reuses.
     */
    private Stage stage;

    @BeforeEach
    void start() throws Exception {
        // Each test starts with no wf folder and no download folder left from an earlier run.
        FileUtils.deleteDirectory(new File("wf"));
        FileUtils.deleteDirectory(saveFolder);
        server = new LocalServer();
        stage = FxToolkit.registerPrimaryStage();
        // Done before setupApplication, so the app launches with a null config.
        DraraVik.setAppConfig(null);
        FxToolkit.setupApplication(DraraVik.class);
    }

    @AfterEach
    void stop() throws Exception {
        // Stops each batch's downloader so that no download goes on into the stage cleanup or the
        // next test.
        for (Object batch : DraraVik.getMainUI().getBatches()) {
            ((draravik.DownloadJob) batch).getDownloader().stop();
        }
        FxToolkit.cleanupStages();
        // each start adds the app icon to the shared primary stage
        robot.interact(() -> stage.getIcons().clear());
        // Closed last, after the downloads that use it have been stopped.
        server.close();
    }

    // ---------- helpers ----------

    private static byte[] bytes(int n, int size) {
        // Every byte is set to n; for example, bytes(2, 200) gives 200 bytes that each hold 2.
        byte[] b = new byte[size];
        java.util.Arrays.fill(b, (byte) n);
        return b;
    }

    /** Runs an action on the FX thread without waiting for the dialogs it may open. */
    private void later(Runnable action) {
        // FxRobot.interact would wait until the action returns, which never happens while a modal
        // dialog it opened is waiting; here the action is only queued, and the test waits for
        // pending FX events.
        Platform.runLater(action);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private void menu(String id) {
        MenuBar menuBar = robot.lookup(".menu-bar").queryAs(MenuBar.class);
        // Searches only the direct items of each top-level menu, not submenus; orElseThrow fails
        // the test if no item has the id.
        MenuItem item = menuBar.getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> id.equals(i.getId())).findFirst().orElseThrow();
        later(item::fire);
    }

    private void click(String query) {
        Button button = robot.lookup(query).queryAs(Button.class);
        // Fires the button in code instead of moving the mouse, so window position doesn't matter.
        later(button::fire);
    }

    private static void await(String what, BooleanSupplier condition) {
        try {
            // Polls for up to 20 seconds; a timeout or an exception from the condition becomes a
            // failure that names what was awaited.
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition::getAsBoolean);
        } catch (Exception e) {
            fail("waited in vain for " + what);
        }
        // Lets the FX events queued by the change settle before the caller reads the UI.
        WaitForAsyncUtils.waitForFxEvents();
    }

    private static Stage window(String title) {
        // Only a showing Stage with exactly this title counts, so a closed dialog with the same
        // title is ignored.
        await("window " + title, () -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing()));
        // If several showing stages share the title, the first one in Window.getWindows order is
        // returned.
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                .findFirst().orElseThrow();
    }

    private <T extends Node> T in(Stage stage, String query) {
        // The lookup is limited to this stage's scene, so nodes with the same id in other windows
        // are not picked.
        return robot.from(stage.getScene().getRoot()).lookup(query).query();
    }

    private void type(TextInputControl field, String text) {
        // Sets the text on the FX thread and waits for it, since text fields must not be changed
        // from the test thread.
        robot.interact(() -> field.setText(text));
    }

    private WFMainUIController ui() {
        return DraraVik.getMainUI();
    }

    private List<WFDownloadItem> rows() {
        TableView<WFDownloadItem> table = robot.lookup("#tbDownloadItems").queryAs(TableView.class);
        // The table's own item list, so each call shows the rows as they are now.
        return table.getItems();
    }

    private String label(String id) {
        return robot.lookup(id).queryAs(Label.class).getText();
    }

    private Collection<File> files() {
        // Lists every file under the save folder, including subfolders; before the folder exists,
        // the result is an empty list.
        return saveFolder.isDirectory() ? FileUtils.listFiles(saveFolder, null, true) : List.of();
    }

    /** A file sent 1000 bytes each 50 ms, from the asked "Range: bytes=N-" on. */
    private void slowFile(String path, int size) {
        server.handle(path, exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Keeps just the start offset; for example, "bytes=3000-" gives 3000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // Announces only the remaining bytes; with size 40000 and from 3000 that is 37000.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(size - from));
            if (from > 0) {
                // For the same example: "bytes 3000-39999/40000".
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
            }
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // -1 tells the server that a HEAD answer has no body; a range request gets 206.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, head ? -1 : size - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends zero bytes in pieces of at most 1000, 50 ms apart, so 40000 bytes take
                // about 2 s; a HEAD request skips the loop.
                for (int sent = from; !head && sent < size; sent += 1000) {
                    out.write(new byte[Math.min(1000, size - sent)]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException gone) {
                // the app stopped reading
            }
        });
    }

    private void patternBatch(String name, String pattern) {
        menu("miAddBatchWithPattern");
        Stage dialog = window("Add batch download with pattern");
        type(in(dialog, "#tfBatchName"), name);
        // The pattern is typed as a full address on the local server.
        type(in(dialog, "#tfPatternAddress"), server.url(pattern));
        type(in(dialog, "#tfSaveLocation"), saveFolder.getPath());
        // Accept may open a message dialog, so it goes through later.
        later(() -> ((Button) in(dialog, "#btnAccept")).fire());
    }

    /** Answers the message or confirm dialog of that title; gives its message. */
    private String answer(String title, String button) {
        Stage dialog = window(title);
        // The first label in the dialog is taken as its message.
        String message = robot.from(dialog.getScene().getRoot()).lookup(".label").queryAs(Label.class).getText();
        // The button is looked up by the given query, here its shown text such as "Ok" or "Yes".
        later(() -> robot.from(dialog.getScene().getRoot()).lookup(button).queryAs(Button.class).fire());
        return message;
    }

    private boolean downloaded(String path, int size) {
        // A missing file has length 0, so this is false for any nonzero size until the file is
        // complete.
        return new File(saveFolder, path).length() == size;
    }

    private static String imagesPage(int n) {
        String html = "<html><body>";
        // For n = 2 the page holds img tags for /i/1.png and /i/2.png.
        for (int i = 1; i <= n; i++) {
            html += "<img src='/i/" + i + ".png'>";
        }
        return html + "</body></html>";
    }

    /** Adds a batch from the page through the Add box and gives the link search it opens. */
    private LinksFindBox search(String page, String script) {
        // The script applies to every page under the server's root address.
        DraraVik.getLfd().addCustomCommand(server.url("/"), script);
        click("#btnAdd");
        BatchAddBox addBox = ui().getBatchAddBox();
        window("Website Link Fetcher");
        type(addBox.linkField, server.url(page));
        type(addBox.folderField, saveFolder.getPath());
        // Confirming the Add box opens the Link Search window, whose box is returned once it
        // shows.
        later(addBox.confirmButton::fire);
        window("Link Search");
        return ui().getLinksFindBox();
    }

    // ---------- jobs ----------

    @Test
    void aPatternBatchDownloadsItsThreeImages() {
        for (int i = 1; i <= 3; i++) {
            // Image i is 100 × i bytes that each hold i: 100, 200 and 300 bytes.
            server.file("/pics/img" + i + ".png", "image/png", bytes(i, 100 * i));
        }
        // [1-3] is expected to expand to img1, img2 and img3, giving three rows.
        patternBatch("pics", "/pics/img[1-3].png");

        assertEquals("pics", ui().getCurrentBatch().getName());
        assertEquals(3, rows().size());
        click("#btnStart");
        await("3 files", () -> files().size() == 3);
        await("counters", () -> "3".equals(label("#lbNumSuccessfulVal")));
        // The file lands in a subfolder named after the batch.
        assertEquals(300, new File(saveFolder, "pics/img3.png").length());
        assertEquals("Complete", rows().get(2).getProgress());
        assertEquals("300 Bytes", rows().get(2).getSize());
    }

    @Test
    void aPageWithThreeImagesBecomesABatchThatDownloadsThem() {
        String images = "";
        for (int i = 1; i <= 3; i++) {
            // Only the big images are served; /small/1.png never is.
            server.file("/big/" + i + ".png", "image/png", bytes(i, 10));
            images += "<img src='/big/" + i + ".png'>";
        }
        server.page("/gallery.html", "<html><body><div class='small'><img src='/small/1.png'></div>"
                + "<div class='big'>" + images + "</div></body></html>");
        // The directive's Size parameter picks the '.small' section or the '.big' one; choosing
        // big should yield three links.
        DraraVik.getLfd().addCustomCommand(server.url("/"), "@directive[ @id: 'local' @params: { Size('small'|'big') } ] "
                + "on (Size='small') goto '.small' fetch all img_src else on (Size='big') goto '.big' fetch all img_src;");

        click("#btnAdd");
        BatchAddBox addBox = ui().getBatchAddBox();
        window("Website Link Fetcher");
        type(addBox.linkField, server.url("/gallery.html"));
        // This script has parameters, and the test expects the config button to be shown for the
        // link.
        assertTrue(addBox.configButton.isVisible());
        later(addBox.configButton::fire);
        Stage config = window("Link Fetch Config");
        // The radio button is found by its text, "big".
        robot.interact(() -> robot.from(config.getScene().getRoot()).lookup("big").queryAs(RadioButton.class).setSelected(true));
        later(() -> robot.from(config.getScene().getRoot()).lookup("Accept").queryAs(Button.class).fire());
        type(addBox.folderField, saveFolder.getPath());
        later(addBox.confirmButton::fire);

        LinksFindBox findBox = ui().getLinksFindBox();
        window("Link Search");
        // Three links means the '.big' rule ran, not the '.small' one with its single image.
        await("3 links", () -> findBox.linksTable.getItems().size() == 3);
        later(findBox.confirmButton::fire);

        assertEquals(3, rows().size());
        click("#btnStart");
        await("3 files", () -> files().size() == 3);
        assertTrue(new File(saveFolder, "big/3.png").isFile());
    }

    @Test
    void clipboardUrlsBecomeABatch() {
        // file returns the server, so calls can be chained.
        server.file("/c/a.zip", "application/zip", bytes(1, 10)).file("/c/b.zip", "application/zip", bytes(2, 20));
        robot.interact(() -> {
            ClipboardContent content = new ClipboardContent();
            // Two addresses separated by a newline become two items.
            content.putString(server.url("/c/a.zip") + "\n" + server.url("/c/b.zip"));
            Clipboard.getSystemClipboard().setContent(content);
        });
        menu("miAddBatchFromClipboard");
        BatchAddViaClipboardBox box = ui().getBatchAddViaClipboardBox();
        window("Add batch download from clipboard");
        type(box.batchNameField, "two");
        type(box.saveFolderField, saveFolder.getPath());
        later(box.confirmButton::fire);

        assertEquals("two", ui().getCurrentBatch().getName());
        assertEquals(2, rows().size());
        click("#btnStart");
        await("2 files", () -> files().size() == 2);
    }

    @Test
    void clipboardUrlsWithLeadingSpacesKeepTheirAddress() {
        robot.interact(() -> {
            ClipboardContent content = new ClipboardContent();
            // Leading spaces on the first line and a tab on the second must not end up in the
            // stored addresses.
            content.putString("  " + server.url("/c/a.zip") + "\n\t" + server.url("/c/b.zip"));
            Clipboard.getSystemClipboard().setContent(content);
        });
        menu("miAddBatchFromClipboard");
        BatchAddViaClipboardBox box = ui().getBatchAddViaClipboardBox();
        window("Add batch download from clipboard");
        type(box.batchNameField, "indented");
        type(box.saveFolderField, saveFolder.getPath());
        later(box.confirmButton::fire);

        assertEquals(server.url("/c/a.zip"), rows().get(0).getDownloadLink().getAddress());
        assertEquals(server.url("/c/b.zip"), rows().get(1).getDownloadLink().getAddress());
    }

    @Test
    void aSingleUrlIsDownloadedIntoTheFolderItself() {
        server.file("/s/one.pdf", "application/pdf", bytes(1, 50));
        menu("miAddBatchViaSingleUrl");
        Stage dialog = window("Download A Url/Link");
        type(in(dialog, "#tfUrl"), server.url("/s/one.pdf"));
        type(in(dialog, "#tfSaveLocation"), saveFolder.getPath());
        later(() -> ((Button) in(dialog, "#btnAccept")).fire());

        assertEquals(1, rows().size());
        click("#btnStart");
        // A single URL is saved directly in the save folder, not in a subfolder.
        await("the file", () -> new File(saveFolder, "one.pdf").length() == 50);
    }

    @Test
    void anEmptyBatchTakesOneUrlAndThenSeveral() {
        menu("miAddEmptyBatch");
        BatchAddEmptyBox box = ui().getBatchAddEmptyBox();
        window("Add Empty Batch");
        type(box.batchNameField, "empty");
        type(box.saveFolderField, saveFolder.getPath());
        later(box.confirmButton::fire);
        assertEquals(0, rows().size());

        click("#btnAddUrl");
        window("Add Download URL");
        InputBox input = ui().getInputBox();
        // These files are never served; the test only counts rows.
        type(input.singleLineField, server.url("/e/1.txt"));
        later(input.btnConfirm::fire);
        click("#btnAddUrls");
        window("Add Multiple Download URLs");
        // Two lines add two more items, three rows in all.
        type(input.multiLineArea, server.url("/e/2.txt") + "\n" + server.url("/e/3.txt"));
        later(input.btnConfirm::fire);

        assertEquals(3, rows().size());
    }

    @Test
    void urlLinesWithLeadingBlanksKeepTheirAddress() {
        menu("miAddEmptyBatch");
        BatchAddEmptyBox box = ui().getBatchAddEmptyBox();
        window("Add Empty Batch");
        type(box.batchNameField, "indented");
        type(box.saveFolderField, saveFolder.getPath());
        later(box.confirmButton::fire);
        click("#btnAddUrls");
        window("Add Multiple Download URLs");
        InputBox input = ui().getInputBox();
        // The second line begins with two spaces.
        type(input.multiLineArea, server.url("/e/1.txt") + "\n  " + server.url("/e/2.txt"));
        later(input.btnConfirm::fire);

        assertEquals(server.url("/e/2.txt"), rows().get(1).getDownloadLink().getAddress());
    }

    @Test
    void removingAllBatchesStopsTheRunningOneAndLeavesTheRemovalToBeSaved() {
        // 200,000 bytes at 1000 bytes per 50 ms take about 10 s, so the second batch is still
        // running when it is removed.
        slowFile("/r/1.bin", 200_000);
        patternBatch("saved", "/r/[1-1].bin");
        // The first batch is saved, so removing it afterwards leaves a change that has not been
        // saved.
        later(() -> ui().getFileHandler().saveBatch(false));
        answer("Save Successful", "Ok");
        menu("miRemoveAllBatches");
        answer("Confirm All Batches Removal", "Yes");
        assertTrue(ui().hasUnsavedChanges());

        patternBatch("running", "/r/[1-1].bin");
        // Kept because removing the batches takes it out of the list.
        DownloadJob running = ui().getCurrentBatch();
        click("#btnStart");
        // Waits until bytes are on disk, so the removal really interrupts a running download.
        await("bytes on disk", () -> rows().get(0).getDonwloadedSize() > 0);
        menu("miRemoveAllBatches");
        answer("Confirm All Batches Removal", "Yes");
        assertFalse(running.isRunning());
    }

    @Test
    void aBatchStoppedMidDownloadFinishesOnRestart() {
        slowFile("/slow/1.bin", 40_000);
        slowFile("/slow/2.bin", 40_000);
        patternBatch("slow", "/slow/[1-2].bin");
        click("#btnStart");
        // Both items have bytes on disk, so both were running at the same time.
        await("bytes on disk", () -> rows().stream().allMatch(r -> r.getDonwloadedSize() > 0));

        click("#btnStop");
        answer("Stop successful", "Ok");
        assertFalse(ui().getCurrentBatch().isRunning());
        // After the stop, no item is still running and none has been marked complete.
        assertTrue(rows().stream().noneMatch(r -> r.isRunning() || r.isCompleted()));
        // The first file is still short of its 40000 bytes.
        assertFalse(downloaded("slow/1.bin", 40_000));

        click("#btnStart");
        // Starting again finishes both files at their full size.
        await("both files", () -> downloaded("slow/1.bin", 40_000) && downloaded("slow/2.bin", 40_000));
        await("counters", () -> "2".equals(label("#lbNumSuccessfulVal")));
    }

    @Test
    void stopAllStopsEveryBatchAndForcesAManuallyManagedItem() {
        // 60,000 bytes take about 3 s, long enough for both batches to be running together.
        slowFile("/a/1.bin", 60_000);
        slowFile("/b/1.bin", 60_000);
        patternBatch("a", "/a/[1-1].bin");
        // Batch a is started before b is added, so the rows now shown are b's.
        click("#btnStart");
        patternBatch("b", "/b/[1-1].bin");
        WFDownloadItem manual = rows().get(0);
        // Takes b's only item out of queue management and starts it by hand, so b runs without its
        // Start button.
        manual.setQueueManged(false);
        manual.resumeManually();
        await("both running", () -> ui().getBatches().stream().allMatch(b -> b.getItems().get(0).getDonwloadedSize() > 0));

        click("#btnStopAll");
        // Stop All first reports a failure for the item managed by hand; answering Yes goes on
        // until it reports success.
        answer("Stop All failed", "Yes");
        answer("Stop All successful", "Ok");
        assertFalse(ui().hasRunningBatches());
        assertTrue(ui().getBatches().stream().noneMatch(b -> b.getItems().get(0).isRunning()));
        // The wait dialog shown during the stop has to be closed again.
        assertFalse(ui().getWaitDialog().isShowing());
    }

    @Test
    void aMissingFileEndsFailedWithItsReason() {
        server.file("/m/1.png", "image/png", bytes(1, 10));
        // [1-2] asks for 2.png as well, which the server doesn't have, so it gets a 404.
        patternBatch("missing", "/m/[1-2].png");
        click("#btnStart");
        await("counters", () -> "1".equals(label("#lbNumSuccessfulVal")) && "1".equals(label("#lbNumFailedVal")));
        WFDownloadItem missing = rows().get(1);
        assertTrue(missing.isFailed());
        // The failure reason repeats the server's status code and text.
        assertEquals("Can't download this item. The server gave an error response code of 404 Not Found.", missing.getFailReason());
    }

    @Test
    void dialogsRefuseMissingOrBadInputAndStayOpen() {
        click("#btnAdd");
        BatchAddBox addBox = ui().getBatchAddBox();
        window("Website Link Fetcher");
        later(addBox.confirmButton::fire);
        // Confirming with an empty link field is refused with this message.
        assertEquals("Link Address: cannot be blank", answer("Input Validation Error", "Ok"));
        // An address without a scheme is refused as an invalid URL.
        type(addBox.linkField, "example.com/page");
        later(addBox.confirmButton::fire);
        assertTrue(answer("Input Validation Error", "Ok").contains("contains an invalid URL value"));
        assertTrue(addBox.isShowing());
        later(addBox.cancelButton::fire);

        menu("miAddBatchWithPattern");
        Stage dialog = window("Add batch download with pattern");
        type(in(dialog, "#tfBatchName"), "bad");
        type(in(dialog, "#tfSaveLocation"), saveFolder.getPath());
        later(() -> ((Button) in(dialog, "#btnAccept")).fire());
        assertTrue(answer("Input Validation Error", "Ok").startsWith("You need to enter the pattern url address"));
        // 99,999,999,999 is beyond the int range, and the app refuses this pattern.
        type(in(dialog, "#tfPatternAddress"), server.url("/img[1-99999999999].png"));
        later(() -> ((Button) in(dialog, "#btnAccept")).fire());
        // The title is matched exactly as the app shows it.
        assertTrue(answer("Input url address patter", "Ok").startsWith("You need to enter a valid pattern url address"));
        assertTrue(dialog.isShowing());
        later(() -> ((Button) in(dialog, "#btnCancel")).fire());
        // No batch is created by either refused dialog.
        assertTrue(ui().getBatches().isEmpty());
    }

    @Test
    void theLinkSearchRunsAgainShowsLinkInfoAndDropsRemovedLinks() {
        server.page("/p.html", imagesPage(2));
        for (int i = 1; i <= 3; i++) {
            // Three images of 2048 bytes each, shown as 2.00 KB, while the page first lists only
            // two.
            server.file("/i/" + i + ".png", "image/png", bytes(i, 2048));
        }
        LinksFindBox findBox = search("/p.html", "fetch all img_src;");
        await("2 links", () -> findBox.linksTable.getItems().size() == 2);
        // The page now lists three images, so a new search should find three links.
        server.page("/p.html", imagesPage(3));
        // the clear-cache button shows on the second search again
        for (int n = 1; n <= 2; n++) {
            later(findBox.searchAgainButton::fire);
            await("search " + n, () -> !findBox.searchAgainButton.isDisabled());
            // Both searches must show three links.
            assertEquals(3, findBox.linksTable.getItems().size()); // the page is fetched again
        }
        // After the second search, the clear-cache button is expected to be visible.
        assertTrue(findBox.clearCacheButton.isVisible());
        later(findBox.clearCacheButton::fire);
        later(findBox.searchAgainButton::fire);
        await("3 links", () -> findBox.linksTable.getItems().size() == 3);
        assertEquals("3 download links found.", findBox.statusLabel.getText());

        // The row whose item is the first link, found among the table's row cells.
        Node row = robot.from(findBox.linksTable).lookup(".table-row-cell")
                .match((TableRow<?> r) -> r.getItem() == findBox.linksTable.getItems().get(0)).query();
        robot.moveTo(row);
        // An installed tooltip is kept in the node's properties, so the wait looks there for one
        // with the link's response, name, size and type.
        await("link info", () -> row.getProperties().values().stream().anyMatch(v -> v instanceof Tooltip
                && ((Tooltip) v).getText().equals("Response: 200 OK\nName: 1.png\nSize: 2.00 KB\nClassification: image/png")));

        robot.interact(() -> findBox.linksTable.getSelectionModel().select(0));
        later(findBox.removeLinksButton::fire);
        // The first link was removed, so two rows remain and the first is 2.png.
        later(findBox.confirmButton::fire);
        assertEquals(2, rows().size());
        assertEquals("2.png", rows().get(0).getFileName());
    }

    @Test
    void linksOfASearchConfirmedWhileRunningJoinTheBatchLater() {
        server.handle("/slow.html", exchange -> {
            try {
                // The page answers after 1.5 s, so the search is still going when Confirm is
                // pressed.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
            LocalServer.send(exchange, 200, "text/html", imagesPage(3).getBytes());
        });
        for (int i = 1; i <= 3; i++) {
            server.file("/i/" + i + ".png", "image/png", bytes(i, 10));
        }
        LinksFindBox findBox = search("/slow.html", "fetch all img_src;");
        later(findBox.confirmButton::fire);
        // Answering Yes lets the confirm go through while the search runs on.
        answer("Search still in progress", "Yes");
        // No rows exist until the search ends.
        assertEquals(0, rows().size());
        await("links added later", () -> rows().size() == 3);
        // the confirm promised to start the batch once the search is through
        await("3 files", () -> files().size() == 3);
    }

    @Test
    void cancelAbortsTheSearchAndAMissingPageReadsAsA404() {
        // /gone.html is not served, so the page fetch gets a 404.
        LinksFindBox findBox = search("/gone.html", "fetch all img_src;");
        await("the error", () -> findBox.statusLabel.getText().contains("404"));
        assertEquals("Http error fetching URL. 404, the resource does not exist.", findBox.statusLabel.getText());
        later(findBox.cancelButton::fire);

        for (int n = 1; n <= 3; n++) {
            // Copied into a local variable, because the lambda can only use a variable that
            // doesn't change.
            int page = n;
            server.handle("/g/" + n + ".html", exchange -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // Each page has one image and a '.pager' link to the next page, which is served
                // after a one-second delay.
                LocalServer.send(exchange, 200, "text/html", ("<html><body><img src='/i/" + page + ".png'>"
                        + "<div class='pager'><a href='/g/" + (page + 1) + ".html'>next</a></div></body></html>").getBytes());
            });
        }
        // The script follows next-page links, and the next pages of those pages, found under
        // '.pager'.
        LinksFindBox gallery = search("/g/1.html", "fetch all img_src nextpage location '.pager' followNextPagesOfNextPages;");
        await("page 1 asked for", () -> server.hits("/g/1.html") == 1);
        later(gallery.cancelButton::fire);
        // 2.5 s is longer than page 1's 1 s delay, so page 2 would have been asked for by now if
        // the search had gone on.
        WaitForAsyncUtils.sleep(2500, TimeUnit.MILLISECONDS);
        // The cancel stopped the search before it followed any next-page link.
        assertEquals(0, server.hits("/g/2.html"));
        assertTrue(ui().getBatches().isEmpty());
    }

    @Test
    void aSearchOfAPageWhoseServerRefusesTheConnectionSaysSo() throws IOException {
        String site;
        // Port 0 binds any free port, and closing the socket leaves an address that refuses
        // connections.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            site = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        DraraVik.getLfd().addCustomCommand(site, "fetch all img_src;");
        click("#btnAdd");
        BatchAddBox addBox = ui().getBatchAddBox();
        window("Website Link Fetcher");
        type(addBox.linkField, site + "p.html");
        type(addBox.folderField, saveFolder.getPath());
        later(addBox.confirmButton::fire);
        window("Link Search");
        LinksFindBox findBox = ui().getLinksFindBox();
        // Waits for either failure text, then checks the exact wording.
        await("the error", () -> findBox.statusLabel.getText().startsWith("Link search failed")
                || findBox.statusLabel.getText().startsWith("Search Failed"));
        assertEquals("Link search failed due to connection error.", findBox.statusLabel.getText());
    }

    @Test
    void theNextRuleOfTheScriptGivesTheLinksWhenTheFirstFindsNone() {
        // Only the '.b' section exists, so the first rule of the script finds nothing.
        server.page("/two.html", "<html><body><div class='b'><img src='/i/1.png'><img src='/i/2.png'></div></body></html>");
        // "or" gives the script a second rule that is tried after the first.
        LinksFindBox findBox = search("/two.html", "goto '.a' fetch all img_src; or goto '.b' fetch all img_src;");
        await("2 links", () -> findBox.linksTable.getItems().size() == 2);
        // The search-again button is enabled again only when the search is over.
        await("search end", () -> !findBox.searchAgainButton.isDisabled());
        assertEquals("2 download links found.", findBox.statusLabel.getText());
    }

    @Test
    void theMaxDownloadsFieldLimitsTheBatch() {
        slowFile("/x/1.bin", 30_000);
        slowFile("/x/2.bin", 30_000);
        patternBatch("one at a time", "/x/[1-2].bin");
        TextField max = robot.lookup("#tfAllowedNumConcurr").queryAs(TextField.class);
        // A new batch shows 4 as its limit of concurrent downloads.
        assertEquals("4", max.getText());
        type(max, "1");
        // An ActionEvent commits the field, as pressing Enter would.
        later(() -> max.fireEvent(new ActionEvent()));
        assertEquals(1, ui().getCurrentBatch().getDownloader().getAllowedNumOfConcurrentDls());

        click("#btnStart");
        await("a download", () -> rows().get(0).getDonwloadedSize() > 0);
        // Only one of the two items runs at a time.
        assertEquals(1, rows().stream().filter(WFDownloadItem::isRunning).count());
        // The second file hasn't been asked for even once while the first is downloading.
        assertEquals(0, server.hits("/x/2.bin"));
    }
}
