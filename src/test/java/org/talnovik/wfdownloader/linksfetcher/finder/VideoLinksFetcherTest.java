/*
 * Serves a page that points at videos in several ways alongside non-video links, and checks that
 * the video fetcher returns exactly the five video addresses.
 */
package org.talnovik.wfdownloader.linksfetcher.finder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.talnovik.wfdownloader.linksfetcher.WebLink;

import testsupport.LocalServer;

class VideoLinksFetcherTest {

    @Test
    void videoTagDataAttributeAndScriptUrlComeBack() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Videos come from a video tag, an object data attribute, two script strings and,
            // through the iframe, a source tag on the player page. The about page and the image
            // are left out. substring(5) drops the http: prefix, so the second script string is a
            // scheme-relative address that has to be resolved against the page.
            server.page("/watch.html", "<html><body><video src='/v/a.mp4' controls></video>"
                    + "<object data='/v/b.flv' type='video/x-flv'></object>"
                    + "<script>var clip = \"" + server.url("/v/c.webm") + "\"; var hd = \"" + server.url("/v/e.mp4").substring(5) + "\";</script>"
                    + "<a href='/about.html'>about</a><img src='/pics/x.jpg'><iframe src='/player.html'></iframe></body></html>");
            server.page("/player.html", "<html><body><video controls><source src='/v/d.mp4' type='video/mp4'></video></body></html>");
            // Every linked address is served with its own content type, including the ones
            // expected to be left out.
            server.file("/v/d.mp4", "video/mp4", new byte[]{1});
            server.file("/v/a.mp4", "video/mp4", new byte[]{1});
            server.file("/v/b.flv", "video/x-flv", new byte[]{1});
            server.file("/v/c.webm", "video/webm", new byte[]{1});
            server.file("/v/e.mp4", "video/mp4", new byte[]{1});
            server.page("/about.html", "<html></html>");
            server.file("/pics/x.jpg", "image/jpeg", new byte[]{1});

            Set<String> found = new TreeSet<>(WebLink.toURLAddresses(new VideoLinksFetcher().fetchLinks(server.url("/watch.html"))));

            assertEquals(new TreeSet<>(Set.of(server.url("/v/a.mp4"), server.url("/v/b.flv"), server.url("/v/c.webm"), server.url("/v/d.mp4"), server.url("/v/e.mp4"))), found);
        }
    }
}
