/*
 * Runs UpdateNotifier.checkForUpdates the way the scheduled task does, against a LocalServer whose
 * /update/check handler returns the JSON that answer() builds. check() then waits for pending
 * JavaFX events, so the status-bar HBox, the Hyperlink and the status Label can be asserted. Each
 * test starts from a default app config and an lfd path inside the JUnit temp directory, with no
 * lfd loaded, and tearDown clears both static settings again. The version and lfdVersion in the
 * answer, set relative to DraraVik.lfdVersion, choose the path: link shown, lfd replaced, download
 * failed, download disabled, or nothing when the server is down.
 */
package draravik.update;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talnovik.wfdownloader.linksfetcher.AbortHandle;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import app.statusbar.StatusMessenger;
import draravik.DraraVik;
import draravik.config.LFDictionary;
import draravik.config.WFAppConfig;
import draravik.parse.LinksFetcherHelper;
import testsupport.LocalServer;

/**
 * The update check as the scheduled task runs it: the answer of a local update server decides the
 * status-bar link and the lfd download.
 */
class UpdateNotifierTest {

    /**
     * Holds the lfd file that setUp points DraraVik.lfdFilePath at, plus any dictionary a test
     * builds, so the real application files are never touched.
     */
    @TempDir
    Path dir;

    private LocalServer server;
    private final HBox statusBar = new HBox();
    private final Hyperlink link = new Hyperlink();
    private final Label status = new Label();
    /**
     * Query string of the latest /update/check request, written on the server's handler thread by
     * the handler in answer(); it stays null until a check reaches the server.
     */
    private String checkQuery;

    /**
     * Starts the JavaFX toolkit once for the class; the controls and
     * WaitForAsyncUtils.waitForFxEvents depend on it.
     */
    @BeforeAll
    static void toolkit() throws Exception {
        FxToolkit.registerPrimaryStage();
    }

    @BeforeEach
    void setUp() throws Exception {
        server = new LocalServer();
        DraraVik.setAppConfig(WFAppConfig.createDefault());
        // Every lfd read, write and existence check in these tests goes to this path, so the
        // "exists" assertion in the minor-update test sees only this test's file.
        DraraVik.lfdFilePath = dir.resolve("app.lfd").toString();
        DraraVik.setLfd(null);
    }

    @AfterEach
    void tearDown() {
        server.close();
        DraraVik.setLfd(null);
        DraraVik.setAppConfig(null);
    }

    /**
     * For version 61 the name becomes "Beta-0.61", which the link text shows. Both url and lfdUrl
     * point back at this server, so server.hits("/app.lfd") counts any lfd download the answer
     * triggers.
     */
    private void answer(int version, int lfdVersion) {
        String json = "{\"version\":" + version + ",\"name\":\"Beta-0." + version + "\",\"url\":\""
                + server.url("/get") + "\",\"lfdVersion\":" + lfdVersion + ",\"lfdUrl\":\"" + server.url("/app.lfd") + "\"}";
        server.handle("/update/check", ex -> {
            checkQuery = ex.getRequestURI().getQuery();
            LocalServer.send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * A fresh notifier shares the same three controls on each call. waitForFxEvents only flushes
     * UI updates already posted; tests that wait for a background lfd download poll the status
     * text with waitFor.
     */
    private void check(String url) {
        new UpdateNotifier(new StatusMessenger(status), statusBar, link, url).checkForUpdates();
        WaitForAsyncUtils.waitForFxEvents();
    }

    @Test
    void aNewerVersionShowsTheLinkAndAnEqualOneDoesNot() {
        answer(61, DraraVik.lfdVersion);
        check(server.url("/update/check"));
        // The running version goes out as the v parameter; it is 60 here, so an answer of 61 is
        // newer and 60 is equal.
        assertEquals("v=60", checkQuery);
        assertTrue(statusBar.getChildren().contains(link));
        assertEquals("New version avaiable. Click to get Beta-0.61", link.getText());
        assertNotNull(link.getOnAction());

        // Clearing the bar first means the next assertion proves the equal version did not add the
        // link back.
        statusBar.getChildren().clear();
        answer(60, DraraVik.lfdVersion);
        check(server.url("/update/check"));
        assertFalse(statusBar.getChildren().contains(link));
        // The answer's lfdVersion equals the current one in both checks, so no lfd request may be
        // made.
        assertEquals(0, server.hits("/app.lfd"));
    }

    @Test
    void aNewerLfdReplacesTheFileAndTheLinkFetcherUsesItsCustomCommand() throws Exception {
        // Known old content, so the assertion after the download shows the file was replaced byte
        // for byte.
        Files.writeString(dir.resolve("app.lfd"), "old");
        server.page("/gallery.html", "<html><body><a href='/a.zip'>a</a><a href='/b.txt'>b</a></body></html>");
        Map<String, String> custom = new HashMap<>();
        // The custom command is keyed by the server root and keeps only links matching .zip. The
        // final fetch of gallery.html therefore returns /a.zip without /b.txt, which shows the
        // downloaded dictionary is the one in use.
        custom.put(server.url("/"), "goto 'body' fetch all a_href only links matching #.zip#;");
        LFDictionary lfd = new LFDictionary(new HashMap<>(), custom);
        File made = dir.resolve("made.lfd").toFile();
        LFDictionary.saveCompressedToFile(lfd, made);
        server.file("/app.lfd", "application/octet-stream", Files.readAllBytes(made.toPath()));
        answer(60, DraraVik.lfdVersion + 1);

        check(server.url("/update/check"));
        // The lfd download runs in the background; this success text in the status label marks its
        // end, with a 10 second limit.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> "Update downloaded successfully.".equals(status.getText()));
        assertArrayEquals(Files.readAllBytes(made.toPath()), Files.readAllBytes(dir.resolve("app.lfd")));
        // The config's lfd version moves to the server's value only after a successful download;
        // the next test checks that it stays put on failure.
        assertEquals(DraraVik.lfdVersion + 1, DraraVik.getAppConfig().getAppLfdVersion());
        assertEquals(Set.of(server.url("/a.zip")), Set.copyOf(WebLink.toURLAddresses(
                LinksFetcherHelper.createLinksFetcher().fetch(server.url("/gallery.html"), new AbortHandle()))));
    }

    @Test
    void aFailedLfdDownloadKeepsTheFileAndTheConfigVersion() throws Exception {
        Files.writeString(dir.resolve("app.lfd"), "old");
        server.status("/app.lfd", 404);
        answer(60, DraraVik.lfdVersion + 1);
        check(server.url("/update/check"));
        // startsWith because the failure message carries more text after this prefix.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> status.getText().startsWith("Update download failed."));
        assertEquals("old", Files.readString(dir.resolve("app.lfd")));
        assertEquals(DraraVik.lfdVersion, DraraVik.getAppConfig().getAppLfdVersion());
    }

    @Test
    void withMinorUpdatesOffNothingIsDownloadedAndTheStatusBarSaysWhy() throws Exception {
        // With automatic minor updates off, a newer lfdVersion must produce only the status
        // message.
        DraraVik.getAppConfig().setAutoDownloadMinorUpdates(false);
        server.file("/app.lfd", "application/octet-stream", new byte[] {1, 2, 3});
        answer(60, DraraVik.lfdVersion + 1);
        check(server.url("/update/check"));
        assertEquals("Could not perform minor update as it has been disabled in Settings.", status.getText());
        assertEquals(0, server.hits("/app.lfd"));
        // setUp never creates the lfd file here, so its absence shows nothing was written.
        assertFalse(new File(DraraVik.lfdFilePath).exists());
        assertEquals(DraraVik.lfdVersion, DraraVik.getAppConfig().getAppLfdVersion());
    }

    @Test
    void aServerThatIsDownGivesNoLink() {
        // The URL is taken before closing, so it names a port that no longer listens.
        String url = server.url("/update/check");
        server.close();
        check(url);
        assertFalse(statusBar.getChildren().contains(link));
        // An empty status shows the failed check reports nothing to the user.
        assertEquals("", status.getText());
    }
}
