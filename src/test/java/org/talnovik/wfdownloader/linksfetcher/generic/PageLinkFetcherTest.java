/*
 * Runs the page link fetcher with a content type filter over local pages. One test checks that
 * only links whose served type is an image come back. The other checks that a link whose type
 * cannot be read is reported as failed rather than found.
 */
package org.talnovik.wfdownloader.linksfetcher.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.talnovik.wfdownloader.linksfetcher.ContentTypeFilter;
import org.talnovik.wfdownloader.linksfetcher.WebLink;

import testsupport.LocalServer;

class PageLinkFetcherTest {

    @Test
    void imagesOfAPageWithMixedLinksComeBack() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Both anchors and img tags count. c.pdf, page2.html and e.mp4 are served with
            // non-image types and must be left out.
            server.page("/gallery.html", "<html><body><a href='/pics/a.jpg'>a</a><img src='/pics/b.png'>"
                    + "<a href='/docs/c.pdf'>c</a><a href='/page2.html'>next</a><a href='/pics/d'>d</a>"
                    + "<video src='/clips/e.mp4'></video></body></html>");
            server.file("/pics/a.jpg", "image/jpeg", new byte[]{1});
            server.file("/pics/b.png", "image/png", new byte[]{1});
            server.file("/docs/c.pdf", "application/pdf", new byte[]{1});
            server.page("/page2.html", "<html></html>");
            // d has no extension but is served as image/gif and is expected in the result, so the
            // served type decides, not the file name.
            server.file("/pics/d", "image/gif", new byte[]{1});
            server.file("/clips/e.mp4", "video/mp4", new byte[]{1});

            PageLinkFetcher fetcher = new PageLinkFetcher(ContentTypeFilter.createImageFilter());
            Set<String> found = new TreeSet<>(WebLink.toURLAddresses(fetcher.fetchLinks(server.url("/gallery.html"))));

            assertEquals(new TreeSet<>(Set.of(server.url("/pics/a.jpg"), server.url("/pics/b.png"), server.url("/pics/d"))), found);
            assertFalse(fetcher.hasFailedLinks());
        }
    }

    @Test
    void linksWhoseTypeCannotBeCheckedAreFailedNotFound() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The second link points at port 1 on the loopback address, where the test expects no
            // answer, so its type check cannot complete.
            server.page("/files.html", "<html><body><a href='/files/a.bin'>a</a><a href='http://127.0.0.1:1/gone.bin'>gone</a></body></html>");
            server.file("/files/a.bin", "application/octet-stream", new byte[]{1});

            ContentTypeFilter filter = new ContentTypeFilter();
            // The added entry matches the application/octet-stream type that a.bin is served with.
            filter.getAllowedContentTypes().add("octet-stream");
            PageLinkFetcher fetcher = new PageLinkFetcher(filter);
            Set<String> found = new TreeSet<>(WebLink.toURLAddresses(fetcher.fetchLinks(server.url("/files.html"))));

            assertEquals(Set.of(server.url("/files/a.bin")), found);
            assertTrue(fetcher.hasFailedLinks());
            // The unreachable link appears among the failed links and not in the found set.
            assertEquals(Set.of("http://127.0.0.1:1/gone.bin"), new TreeSet<>(WebLink.toURLAddresses(fetcher.getFailedLinks())));
        }
    }
}
