/*
 * Tests FileDownloader against a LocalServer created for each test instance and closed after each
 * test, saving into the JUnit temp directory. Every downloader built here has retries set to 0, so
 * a failed request returns its DownloadResult at once. The tests cover how the saved file is named
 * (Content-Disposition, URL path, or a custom name plus an extension from the content type), the
 * four FileExistsAction choices, and resuming from a restored FileDownloadState with and without
 * Range support. They also cover a credentials callback after a 401 and the fail codes for an HTTP
 * error and a refused connection.
 */
package org.talnovik.wfdownloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talnovik.wfdownloader.linksfetcher.WebLink;

import testsupport.LocalServer;

class FileDownloaderTest {

    @TempDir
    Path dir;

    /**
     * JUnit makes a new instance for each test, so the constructor gives every test its own
     * server.
     */
    private final LocalServer server;

    FileDownloaderTest() throws IOException {
        server = new LocalServer();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Bytes cycle through 0..250 (i % 251), so data written at the wrong offset differs from the
     * expected array. For example, byte 4000 holds 4000 % 251 = 235, while byte 0 holds 0.
     */
    private static byte[] body(int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i % 251);
        }
        return b;
    }

    private FileDownloader downloader(String path) {
        FileDownloader fd = new FileDownloader(server.url(path), dir.toString());
        fd.setMaxNumOfRetriesForFailedDownloads(0);
        return fd;
    }

    @Test
    void namesTheFileFromContentDispositionOrTheUrl() throws IOException {
        server.file("/files/photo.jpg", "image/jpeg", body(3000));
        // The path ends in "get", so the file can only be named "report 1.txt" if the quoted
        // filename in Content-Disposition wins over the URL, space included.
        server.handle("/get", ex -> {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"report 1.txt\"");
            LocalServer.send(ex, 200, "text/plain", "hello".getBytes(StandardCharsets.UTF_8));
        });

        assertTrue(downloader("/files/photo.jpg").downloadInCurrentThread().isSuccessful());
        assertTrue(downloader("/get?id=1").downloadInCurrentThread().isSuccessful());

        assertArrayEquals(body(3000), Files.readAllBytes(dir.resolve("photo.jpg")));
        assertEquals("hello", Files.readString(dir.resolve("report 1.txt")));
    }

    @Test
    void aCustomNameGetsTheExtensionOfAContentTypeWithAQuotedCharset() throws IOException {
        // The charset parameter is in single quotes, and the extension must still come out as
        // .txt.
        server.file("/get/notes", "text/plain; charset='utf-8'", "hello".getBytes(StandardCharsets.UTF_8));
        WebLink link = new WebLink(server.url("/get/notes"));
        link.putProperty("CustomFileName", "notes");
        // WORKOUT_EXTENSION_MODE makes the downloader add an extension derived from the content
        // type to the custom name "notes".
        link.putProperty("FileExtensionHandleMethod", FileDownloader.WORKOUT_EXTENSION_MODE);
        FileDownloader fd = new FileDownloader(link, dir.toString());
        fd.setMaxNumOfRetriesForFailedDownloads(0);

        assertTrue(fd.downloadInCurrentThread().isSuccessful());
        assertEquals("hello", Files.readString(dir.resolve("notes.txt")));
    }

    @Test
    void anExistingFileIsSkippedNumberedOverwrittenOrAppendedTo() throws IOException {
        // The four steps share one a.txt and one directory, so their order matters: each step's
        // file counts and contents depend on the steps before it.
        server.file("/a.txt", "text/plain", "new".getBytes(StandardCharsets.UTF_8));
        Path existing = dir.resolve("a.txt");
        Files.writeString(existing, "old");

        FileDownloader skip = downloader("/a.txt");
        skip.setFileExistsAction(FileExistsAction.FAIL);
        DownloadResult skipped = skip.downloadInCurrentThread();
        assertFalse(skipped.isSuccessful());
        assertEquals(DownloadResult.FILE_EXISTS, skipped.getFailCode());
        // The fail parameter "value" carries the absolute path of the file that blocked the
        // download.
        assertEquals(existing.toFile().getAbsolutePath(), skipped.getFailCodeParamsAsMap().get("value"));
        assertEquals("old", Files.readString(existing));

        FileDownloader numbered = downloader("/a.txt");
        numbered.setFileExistsAction(FileExistsAction.CREATE_NUMBERED_FILENAME);
        assertTrue(numbered.downloadInCurrentThread().isSuccessful());
        assertEquals("old", Files.readString(existing));
        // The numbered copy's path is read back from the downloader; its name must be
        // a_<digits>.txt beside the untouched original.
        File copy = new File(numbered.getPartlyDownloadedFilePath());
        assertTrue(copy.getName().matches("a_\\d+\\.txt"), copy.getName());
        assertEquals("new", Files.readString(copy.toPath()));

        FileDownloader overwrite = downloader("/a.txt");
        overwrite.setFileExistsAction(FileExistsAction.OVERWRITE_EXISTING_FILE);
        assertTrue(overwrite.downloadInCurrentThread().isSuccessful());
        assertEquals("new", Files.readString(existing));
        // Only a.txt and the numbered copy exist, so overwriting created no third file.
        assertEquals(2, dir.toFile().list().length);

        // Two bytes on disk make the append start at offset 2. Since the stock file handler
        // honours Range, the server sends only "w" from "new".
        Files.writeString(existing, "ab");
        FileDownloader append = downloader("/a.txt");
        append.setFileExistsAction(FileExistsAction.APPEND_TO_EXISTING_FILE);
        assertTrue(append.downloadInCurrentThread().isSuccessful());
        // resumed after the two bytes on disk
        assertEquals("abw", Files.readString(existing));
    }

    /**
     * A download restored from its saved state with 4000 of 10000 bytes on disk.
     */
    private FileDownloader partlyDownloaded(String path, byte[] full) throws IOException {
        Path part = dir.resolve("big.bin");
        Files.write(part, Arrays.copyOf(full, 4000));
        // A fresh downloader's saved state carries the URL and save directory. The fields set next
        // make it look interrupted after 4000 of 10000 bytes, written to big.bin.
        FileDownloader.FileDownloadState state = downloader(path).saveState();
        state.setPartlyDownloadedFilePath(part.toString());
        state.setDownloadedBytes(4000);
        state.setExpectedFileSize(full.length);
        // Running in the current thread lets the tests read getDownloadResult() as soon as
        // resume() returns.
        state.setDownloadMode("IN_CURRENT_THREAD");
        return FileDownloader.fromState(state);
    }

    @Test
    void resumesWithARangeRequest() throws IOException {
        byte[] full = body(10000);
        List<String> ranges = new ArrayList<>();
        server.file("/big.bin", "application/octet-stream", full);
        // Records every Range header and answers 206 with bytes 4000..9999, matching the
        // Content-Range it declares.
        server.handle("/resume", ex -> {
            ranges.add(ex.getRequestHeaders().getFirst("Range"));
            ex.getResponseHeaders().add("Content-Range", "bytes 4000-9999/10000");
            LocalServer.send(ex, 206, "application/octet-stream", Arrays.copyOfRange(full, 4000, 10000));
        });

        FileDownloader fd = partlyDownloaded("/resume", full);
        fd.resume();

        assertTrue(fd.getDownloadResult().isSuccessful(), fd.getDownloadResult().toString());
        // Exactly one request, and it starts at the 4000 bytes already downloaded.
        assertEquals(List.of("bytes=4000-"), ranges);
        assertArrayEquals(full, Files.readAllBytes(dir.resolve("big.bin")));
    }

    @Test
    void aServerIgnoringRangeRestartsFromTheBeginning() throws IOException {
        byte[] full = body(10000);
        // the stock handler honours Range, so this one answers every request with the whole file
        server.handle("/norange", ex -> LocalServer.send(ex, 200, "application/octet-stream", full));

        FileDownloader fd = partlyDownloaded("/norange", full);
        fd.resume();

        assertTrue(fd.getDownloadResult().isSuccessful(), fd.getDownloadResult().toString());
        assertArrayEquals(full, Files.readAllBytes(dir.resolve("big.bin")));
    }

    @Test
    void credentialsGivenAfterA401AreSentWithTheRetry() throws IOException {
        // Only one exact Authorization value gets the file; any other request, including the first
        // one without credentials, gets 401.
        server.handle("/private.bin", ex -> {
            if ("Basic dTpw".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                LocalServer.send(ex, 200, "application/octet-stream", body(500));
            } else {
                LocalServer.send(ex, 401, "text/plain", "login".getBytes(StandardCharsets.UTF_8));
            }
        });
        FileDownloader fd = downloader("/private.bin");
        // Only provideCredentials matters here; the other callbacks refuse by returning false.
        fd.setCallbacks(new FileDownloader.DownloadCallbacks() {
            public DownloadTarget provideCredentials(FileDownloader failedDownloader, String failedAddress) {
                return new DownloadTarget("u", "p");
            }

            public boolean onFileExists(FileDownloader failedDownloader, File existingFile) {
                return false;
            }

            public boolean allowRedownload(FileDownloader failedDownloader, String destinationUrl) {
                return false;
            }

            public boolean allowContentLengthChange(FileDownloader failedDownloader, String destinationUrl, long expectedSize, long currentSize) {
                return false;
            }
        });

        DownloadResult result = fd.downloadInCurrentThread();

        assertTrue(result.isSuccessful(), result.toString());
        assertArrayEquals(body(500), Files.readAllBytes(dir.resolve("private.bin")));
    }

    @Test
    void notFoundAndRefusedConnectionFailWithCodeAndReason() throws IOException {
        // No handler is registered for this path, so the server answers 404, and its reason phrase
        // "Not Found" comes back as the fail parameter.
        DownloadResult notFound = downloader("/missing.zip").downloadInCurrentThread();
        assertFalse(notFound.isSuccessful());
        assertEquals(404, notFound.getHttpResponseCode());
        assertEquals(DownloadResult.HTTP_ERROR, notFound.getFailCode());
        assertEquals("Not Found", notFound.getFailCodeParamsAsMap().get("value"));

        int closedPort;
        // Binding port 0 picks a free port, and closing the socket right away leaves nothing
        // listening there, so the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        FileDownloader refusedDl = new FileDownloader("http://127.0.0.1:" + closedPort + "/x.bin", dir.toString());
        refusedDl.setMaxNumOfRetriesForFailedDownloads(0);
        DownloadResult refused = refusedDl.downloadInCurrentThread();
        assertFalse(refused.isSuccessful());
        assertEquals(DownloadResult.CONNECTION_ERROR, refused.getFailCode());
        // The failure reason includes the exception class name, which the assertion matches.
        assertTrue(refused.getFailureReason().contains("java.net.ConnectException: "), refused.getFailureReason());
    }
}
