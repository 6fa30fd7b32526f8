/*
 * Probes links on a local server and checks the status, content type, length and file name read
 * from each response. It covers one link on its own and a batch of links.
 */
package org.talnovik.wfdownloader.linksfetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.LocalServer;

class LinkInfoTest {

    @Test
    void probesTypeLengthAndFileName() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.file("/img/cat.png", "image/png", new byte[1234]);
            server.handle("/dl", ex -> {
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"notes.pdf\"");
                LocalServer.send(ex, 200, "application/pdf", "%PDF".getBytes(StandardCharsets.UTF_8));
            });

            LinkInfo cat = new WebLink(server.url("/img/cat.png")).getLinkInfo();
            assertEquals(200, cat.getResponseCode());
            assertEquals("image/png", cat.getContentType());
            assertEquals(1234, cat.getContentLength());
            // With no Content-Disposition header, the name comes from the last path segment.
            assertEquals("cat.png", cat.getFileName());

            List<LinkInfo> infos = LinkInfo.fetchInfos(Arrays.asList(
                    new WebLink(server.url("/dl?id=7")), new WebLink(server.url("/gone"))));
            assertEquals(2, infos.size());
            // The batch result is searched by status code rather than by index, so the test does
            // not rely on the order of the returned list.
            LinkInfo pdf = infos.stream().filter(i -> i.getResponseCode() == 200).findFirst().get();
            // The Content-Disposition file name wins over the path segment dl.
            assertEquals("notes.pdf", pdf.getFileName());
            assertEquals(4, pdf.getContentLength());
            LinkInfo gone = infos.stream().filter(i -> i != pdf).findFirst().get();
            // A path the server does not know answers 404 and still yields an info entry with its
            // status message.
            assertEquals(404, gone.getResponseCode());
            assertEquals("Not Found", gone.getResponseMessage());
        }
    }
}
