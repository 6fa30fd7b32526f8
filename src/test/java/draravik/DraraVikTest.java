package draravik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

/**
 * Starts the real app (in the test working directory, where it keeps its wf/ folder) and works
 * its main window.
 */
class DraraVikTest {

    private final FxRobot robot = new FxRobot();
    private Stage stage;

    @BeforeEach
    void start() throws Exception {
        FileUtils.deleteDirectory(new File("wf"));
        stage = FxToolkit.registerPrimaryStage();
        startApp();
    }

    @AfterEach
    void stop() throws Exception {
        FxToolkit.cleanupStages();
    }

    /** A new start of the app: the config is read again from its file. */
    private void startApp() throws Exception {
        DraraVik.setAppConfig(null);
        FxToolkit.setupApplication(DraraVik.class);
    }

    @Test
    void mainWindowOpensWithMenusTreeTableAndStatusBar() {
        assertTrue(stage.isShowing());
        assertEquals("WFDownloader App", stage.getTitle());
        assertEquals(1, stage.getIcons().size());
        MenuBar menuBar = robot.lookup(".menu-bar").queryAs(MenuBar.class);
        assertEquals("File Batch Tools Help", String.join(" ",
                menuBar.getMenus().stream().map(m -> m.getText()).toList()));
        TreeView<?> tree = robot.lookup("#treeViewBatchItems").queryAs(TreeView.class);
        assertEquals("All Batches", tree.getRoot().getValue().toString());
        TableView<?> table = robot.lookup("#tbDownloadItems").queryAs(TableView.class);
        assertEquals("#", table.getColumns().get(0).getText());
        assertNotNull(robot.lookup("#statusBar").queryAs(HBox.class).lookup("#lbStatusMessage"));
        assertTrue(new File("wf/appConfig.xml").isFile());
    }
}
