package org.talnovik.wfdownloader.linksfetcher.video.sites;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.talnovik.wfdownloader.linksfetcher.WebLink;

import com.sun.net.httpserver.HttpServer;

import testsupport.LocalServer;

/** www.youtube.com is 127.0.0.1 in the tests (src/test/hosts); its info answer is served on port 80. */
class YoutubeExtractorTest {

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    void infoAnswerGivesTheStreamUrls() throws Exception {
        String url1 = "http://127.0.0.1/videoplayback?id=7&itag=22&mime=video/mp4";
        String url2 = "http://127.0.0.1/videoplayback?id=7&itag=18";
        String streams = String.join(",",
                "itag=22&url=" + enc(url1) + "&quality=hd720&type=" + enc("video/mp4"),
                "itag=18&url=" + enc(url2) + "&sig=AB12.CD&quality=medium",
                "itag=43&url=" + enc("http://127.0.0.1/videoplayback?id=7&itag=43") + "&s=ZYX.987");
        String info = "status=ok&title=Clip&url_encoded_fmt_stream_map=" + enc(streams);

        HttpServer youtube = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        StringBuilder asked = new StringBuilder();
        youtube.createContext("/get_video_info", exchange -> {
            asked.append(exchange.getRequestURI().getQuery());
            LocalServer.send(exchange, 200, "application/x-www-form-urlencoded", info.getBytes(StandardCharsets.UTF_8));
        });
        youtube.start();
        try {
            YoutubeExtractor extractor = new YoutubeExtractor();
            String page = "https://www.youtube.com/watch?v=dQw4w9-_XcQ&t=5";
            assertTrue(extractor.canHandle(page));
            Set<String> links = new TreeSet<>(WebLink.toURLAddresses(extractor.extractLinks(page)));
            assertEquals("video_id=dQw4w9-_XcQ", asked.toString());
            assertEquals(new TreeSet<>(Set.of(url1, url2 + "&signature=AB12.CD")), links);
        } finally {
            youtube.stop(0);
        }
    }

    @Test
    void aBareFlagInTheInfoAnswerStillGivesTheStreamUrls() throws Exception {
        String url1 = "http://127.0.0.1/videoplayback?id=8&itag=22";
        String info = "status=ok&cc3_module&title=Clip&url_encoded_fmt_stream_map="
                + enc("itag=22&url=" + enc(url1) + "&quality=hd720");

        HttpServer youtube = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        youtube.createContext("/get_video_info", exchange ->
                LocalServer.send(exchange, 200, "application/x-www-form-urlencoded", info.getBytes(StandardCharsets.UTF_8)));
        youtube.start();
        try {
            Set<String> links = new TreeSet<>(WebLink.toURLAddresses(
                    new YoutubeExtractor().extractLinks("https://www.youtube.com/watch?v=dQw4w9-_XcQ")));
            assertEquals(Set.of(url1), links);
        } finally {
            youtube.stop(0);
        }
    }
}
