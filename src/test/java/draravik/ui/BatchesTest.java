package draravik.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import draravik.DraraVik;
import draravik.objects.WFDownloadItem;
import testsupport.LocalServer;

/**
 * Starts the real app and makes batches through its dialogs, then runs them against files served
 * on 127.0.0.1.
 */
class BatchesTest {

    private final FxRobot robot = new FxRobot();
    private final File saveFolder = new File("downloads").getAbsoluteFile();
    private LocalServer server;

    @BeforeEach
    void start() throws Exception {
        FileUtils.deleteDirectory(new File("wf"));
        FileUtils.deleteDirectory(saveFolder);
        server = new LocalServer();
        FxToolkit.registerPrimaryStage();
        DraraVik.setAppConfig(null);
        FxToolkit.setupApplication(DraraVik.class);
    }

    @AfterEach
    void stop() throws Exception {
        for (Object batch : DraraVik.getMainUI().getBatches()) {
            ((draravik.DownloadJob) batch).getDownloader().stop();
        }
        FxToolkit.cleanupStages();
        server.close();
    }

    // ---------- helpers ----------

    private static byte[] bytes(int n, int size) {
        byte[] b = new byte[size];
        java.util.Arrays.fill(b, (byte) n);
        return b;
    }

    /** Runs an action on the FX thread without waiting for the dialogs it may open. */
    private void later(Runnable action) {
        Platform.runLater(action);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private void menu(String id) {
        MenuBar menuBar = robot.lookup(".menu-bar").queryAs(MenuBar.class);
        MenuItem item = menuBar.getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> id.equals(i.getId())).findFirst().orElseThrow();
        later(item::fire);
    }

    private void click(String query) {
        Button button = robot.lookup(query).queryAs(Button.class);
        later(button::fire);
    }

    private static void await(String what, BooleanSupplier condition) {
        try {
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition::getAsBoolean);
        } catch (Exception e) {
            fail("waited in vain for " + what);
        }
        WaitForAsyncUtils.waitForFxEvents();
    }

    private static Stage window(String title) {
        await("window " + title, () -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing()));
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                .findFirst().orElseThrow();
    }

    private <T extends Node> T in(Stage stage, String query) {
        return robot.from(stage.getScene().getRoot()).lookup(query).query();
    }

    private void type(TextInputControl field, String text) {
        robot.interact(() -> field.setText(text));
    }

    private WFMainUIController ui() {
        return DraraVik.getMainUI();
    }

    private List<WFDownloadItem> rows() {
        TableView<WFDownloadItem> table = robot.lookup("#tbDownloadItems").queryAs(TableView.class);
        return table.getItems();
    }

    private String label(String id) {
        return robot.lookup(id).queryAs(Label.class).getText();
    }

    private Collection<File> files() {
        return saveFolder.isDirectory() ? FileUtils.listFiles(saveFolder, null, true) : List.of();
    }

    // ---------- jobs ----------

    @Test
    void aPatternBatchDownloadsItsThreeImages() {
        for (int i = 1; i <= 3; i++) {
            server.file("/pics/img" + i + ".png", "image/png", bytes(i, 100 * i));
        }
        menu("miAddBatchWithPattern");
        Stage dialog = window("Add batch download with pattern");
        type(in(dialog, "#tfBatchName"), "pics");
        type(in(dialog, "#tfPatternAddress"), server.url("/pics/img[1-3].png"));
        type(in(dialog, "#tfSaveLocation"), saveFolder.getPath());
        later(() -> ((Button) in(dialog, "#btnAccept")).fire());

        assertEquals("pics", ui().getCurrentBatch().getName());
        assertEquals(3, rows().size());
        click("#btnStart");
        await("3 files", () -> files().size() == 3);
        await("counters", () -> "3".equals(label("#lbNumSuccessfulVal")));
        assertEquals("Complete", rows().get(2).getProgress());
        assertEquals("300 Bytes", rows().get(2).getSize());
    }

    @Test
    void aPageWithThreeImagesBecomesABatchThatDownloadsThem() {
        String images = "";
        for (int i = 1; i <= 3; i++) {
            server.file("/big/" + i + ".png", "image/png", bytes(i, 10));
            images += "<img src='/big/" + i + ".png'>";
        }
        server.page("/gallery.html", "<html><body><div class='small'><img src='/small/1.png'></div>"
                + "<div class='big'>" + images + "</div></body></html>");
        DraraVik.getLfd().addCustomCommand(server.url("/"), "@directive[ @id: 'local' @params: { Size('small'|'big') } ] "
                + "on (Size='small') goto '.small' fetch all img_src else on (Size='big') goto '.big' fetch all img_src;");

        click("#btnAdd");
        BatchAddBox addBox = ui().getBatchAddBox();
        window("Website Link Fetcher");
        type(addBox.linkField, server.url("/gallery.html"));
        assertTrue(addBox.configButton.isVisible());
        later(addBox.configButton::fire);
        Stage config = window("Link Fetch Config");
        robot.interact(() -> robot.from(config.getScene().getRoot()).lookup("big").queryAs(RadioButton.class).setSelected(true));
        later(() -> robot.from(config.getScene().getRoot()).lookup("Accept").queryAs(Button.class).fire());
        type(addBox.folderField, saveFolder.getPath());
        later(addBox.confirmButton::fire);

        LinksFindBox findBox = ui().getLinksFindBox();
        window("Link Search");
        await("3 links", () -> findBox.linksTable.getItems().size() == 3);
        later(findBox.confirmButton::fire);

        assertEquals(3, rows().size());
        click("#btnStart");
        await("3 files", () -> files().size() == 3);
        assertTrue(new File(saveFolder, "big/3.png").isFile());
    }
}
