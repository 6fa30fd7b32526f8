/*
 * Drives the running app to check that a download whose link has gone stale gets a new link by
 * running the registered site script on the link's referring page. expiringSite sets up a page
 * that hands out a new token on each visit and a file that answers in full only for the latest
 * token. addExpiringItem adds a one-item batch whose link starts at the never-valid t=0 and points
 * back to that page. Each test gets the app started in its own folder beforehand and stopped
 * afterwards, and uses the same robot throughout.
 */
package draravik;

import static draravik.MenusTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.utils.DownloaderSettings;
import org.testfx.api.FxRobot;

import draravik.objects.WFDownloadItem;
import testsupport.LocalServer;

/**
 * Expired links in the real app: the batch's downloader gets a fresh link from the page the link
 * came from, through the site script the program's dictionary holds for 127.0.0.1.
 */
class RefreshHandlerTest {

    private final FxRobot robot = new FxRobot();
    /**
     * Relative folder handed to startApp and used as the batch's save folder in addBatch.
     */
    private final File folder = new File("dl-refresh");

    @BeforeEach
    void start() throws Exception {
        // Runs before every test, so each test gets a freshly started app using this folder.
        startApp(folder);
    }

    @AfterEach
    void stop() throws Exception {
        stopApp(robot);
    }

    /**
     * A page that hands out a new file token on each visit; the file answers with the body of a
     * stale token (403, or a small page) until the page has been fetched again.
     */
    private static AtomicInteger expiringSite(LocalServer server, int staleCode, int size) {
        // Starts at 0, so no link is fresh until the page has been visited at least once.
        AtomicInteger token = new AtomicInteger();
        // Each page request bumps the token first, so the first visit hands out t=1, the second
        // t=2, and so on.
        server.handle("/page.html", exchange -> LocalServer.send(exchange, 200, "text/html",
                ("<html><body><div class='dl'><a href='/file.bin?t=" + token.incrementAndGet() + "'>file</a></div></body></html>")
                        .getBytes(StandardCharsets.UTF_8)));
        server.handle("/file.bin", exchange -> {
            // A request counts as fresh only when its query equals the latest token; with token 2,
            // a request for t=1 is stale.
            boolean fresh = token.get() > 0 && ("t=" + token.get()).equals(exchange.getRequestURI().getQuery());
            // A stale request gets the chosen status with a 2000-byte body; only a fresh one gets
            // the full size.
            LocalServer.send(exchange, fresh ? 200 : staleCode, "application/octet-stream", bytes(fresh ? size : 2000));
        });
        // Ties the script to the server's root address: go to the '.dl' element and fetch every
        // link href there.
        DraraVik.getLfd().addCustomCommand(server.url("/"), "goto '.dl' fetch all a_href;");
        // Returned so tests can work out which address the refreshed link should have.
        return token;
    }

    private WFDownloadItem addExpiringItem(LocalServer server) {
        // Token 0 is never fresh, because freshness needs a token above 0, so the first attempt
        // always fails.
        WebLink link = new WebLink(server.url("/file.bin?t=0"));
        // The referring page is where a refresh reads the new link.
        link.setReferringPage(server.url("/page.html"));
        return addBatch(robot, "expiring", folder, link).getItems().get(0);
    }

    @Test
    void aDownloadAnswered403GetsAFreshLinkFromItsPageAndCompletes() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The stale answer is a 403 and the real file is 5000 bytes.
            AtomicInteger token = expiringSite(server, 403, 5000);
            WFDownloadItem item = addExpiringItem(server);

            // The first request for t=0 gets the 403; the item can only complete after visiting
            // the page and retrying.
            startBatch(robot);
            waitFor(item::isCompleted);
            // The finished item holds the link with the latest token the page handed out.
            assertEquals(server.url("/file.bin?t=" + token.get()), item.getDownloadLink().getAddress());
            // 5000 bytes shows that the fresh body was saved and not the 2000-byte stale one.
            assertEquals(5000, item.getDownloadFileLocation().length());

            // a manual restart fetches the link again first (past the page cache)
            DownloaderSettings.clearCache();
            // Worked out before the restart: the next page visit will hand out the current token
            // plus one.
            String refreshed = server.url("/file.bin?t=" + (token.get() + 1));
            tableMenu(robot, 0, "Restart");
            // The address reaching the new token proves that the restart visited the page again.
            waitFor(() -> refreshed.equals(item.getDownloadLink().getAddress()));
            waitFor(item::isCompleted);
        }
    }

    @Test
    void aRefreshTakesTheLinkOfTheStoredSizeAbove2GB() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Two candidate links: a.bin is 10 bytes, and z.bin's size is set below.
            server.page("/page.html", "<html><body><div class='dl'><a href='/a.bin'>s</a><a href='/z.bin'>b</a></div></body></html>");
            server.file("/a.bin", "application/octet-stream", bytes(10));
            // only the size of the big file is told; no body is sent
            server.handle("/z.bin", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.getResponseHeaders().set("Content-Length", "3000000000");
                // A HEAD request gets -1, meaning no body; a GET announces 3,000,000,000 bytes but
                // the exchange is closed without sending any.
                exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : 3_000_000_000L);
                exchange.close();
            });
            DraraVik.getLfd().addCustomCommand(server.url("/"), "goto '.dl' fetch all a_href;");
            String gone;
            // Port 0 binds any free port; closing the socket at the end of the try leaves an
            // address that refuses connections.
            try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
                gone = "http://127.0.0.1:" + closed.getLocalPort() + "/big.bin";
            }
            WebLink link = new WebLink(gone);
            link.setReferringPage(server.url("/page.html"));
            // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so this size only fits in
            // a long.
            WFDownloadItem.putNonStandardLinkSizeProperty(link, 3_000_000_000L);
            WFDownloadItem item = addBatch(robot, "big", folder, link).getItems().get(0);

            // Refresh is asked for directly from row 0's menu, without starting the batch.
            tableMenu(robot, 0, "Refresh link");
            // Waits only until the unreachable address has been replaced.
            waitFor(() -> !gone.equals(item.getDownloadLink().getAddress()));
            // z.bin is chosen because its reported size matches the stored 3,000,000,000, unlike
            // a.bin's 10 bytes.
            assertEquals(server.url("/z.bin"), item.getDownloadLink().getAddress());
        }
    }

    @Test
    void aResumeThatGetsAPageInsteadOfTheFileIsRefreshedAndStartsOver() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Starts at 1, so the item's t=1 link is fresh at first, and the first page visit
            // hands out t=2.
            AtomicInteger token = new AtomicInteger(1);
            server.handle("/page.html", exchange -> LocalServer.send(exchange, 200, "text/html",
                    ("<html><body><div class='dl'><a href='/file.bin?t=" + token.incrementAndGet() + "'>file</a></div></body></html>")
                            .getBytes(StandardCharsets.UTF_8)));
            // The file comes slowly in 1000-byte pieces from the asked position; a stale token
            // gets a small page.
            server.handle("/file.bin", exchange -> {
                // A stale token gets 2000 bytes of text/html, so the answer looks like a page
                // instead of the file.
                if (!("t=" + token.get()).equals(exchange.getRequestURI().getQuery())) {
                    LocalServer.send(exchange, 200, "text/html", bytes(2000));
                    return;
                }
                String range = exchange.getRequestHeaders().getFirst("Range");
                // Removing every non-digit turns a header such as "bytes=3000-" into 3000.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                if (from > 0) {
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-19999/20000");
                }
                // 206 with the remaining length for a resume, otherwise 200 for all 20000 bytes.
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, 20_000 - from);
                try (var out = exchange.getResponseBody()) {
                    // Twenty pieces 100 ms apart, about 2 s in all, which leaves time to stop
                    // partway through.
                    for (int at = from; at < 20_000; at += 1000) {
                        out.write(bytes(1000));
                        out.flush();
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // the download was stopped
                }
            });
            DraraVik.getLfd().addCustomCommand(server.url("/"), "goto '.dl' fetch all a_href;");
            WebLink link = new WebLink(server.url("/file.bin?t=1"));
            link.setReferringPage(server.url("/page.html"));
            WFDownloadItem item = addBatch(robot, "resumed", folder, link).getItems().get(0);
            startBatch(robot);
            // At least three pieces are on disk before the stop.
            waitFor(() -> item.getDonwloadedSize() >= 3000);
            tableMenu(robot, 0, "Stop");
            waitFor(() -> !item.isRunning());
            // Makes the item's t=1 link stale, so the resume gets the small page; the next page
            // visit then hands out t=101.
            token.set(100);

            tableMenu(robot, 0, "Resume");
            waitFor(item::isCompleted);
            // 101 is the value incrementAndGet gives after the token was set to 100.
            assertEquals(server.url("/file.bin?t=101"), item.getDownloadLink().getAddress());
            // The saved file is the full 20000 bytes, not a mix with the 2000-byte page.
            assertEquals(20_000, item.getDownloadFileLocation().length());
        }
    }

    @Test
    void aDownloadBelowTheBatchRefreshThresholdIsRefreshedAndRetried() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Here the stale answer is a 200 with 2000 bytes, so only its size can show that it is
            // not the 50,000-byte file.
            AtomicInteger token = expiringSite(server, 200, 50_000);
            WFDownloadItem item = addExpiringItem(server);

            // Opens the selected batch's properties dialog.
            treeMenu("Properties");
            Stage box = window(robot, Stage.class, "Batch Properties");
            fx(robot, () -> {
                // The first check box, the third text field and the third combo box are picked by
                // their position in the dialog.
                nodes(box, CheckBox.class).get(0).setSelected(true);
                nodes(box, TextInputControl.class).get(2).setText("4");
                nodes(box, ComboBox.class).get(2).getSelectionModel().select("KB");
            });
            press(robot, box, "Accept");
            // 4 KB is 4 × 1024 = 4096 bytes, which the 2000-byte stale answer falls below.
            waitFor(() -> main().getSelectedBatch().getRefreshSizeLimit() == 4096);

            startBatch(robot);
            waitFor(item::isCompleted);
            // A token of 1 means the page was fetched exactly once, by a single refresh.
            assertEquals(1, token.get());
            // The full 50,000-byte body was saved after the retry.
            assertEquals(50_000, item.getDownloadFileLocation().length());
        }
    }
}
