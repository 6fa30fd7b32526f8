/*
 * Drives each site handler through the handler registry with a page served at a path shaped like
 * that site's addresses, and checks the returned addresses in order. A new LocalServer is started
 * before each test and closed after it. The handle helper serves the page, loads it as a document
 * and passes key, link, document and parameters to the registry. One test instead reaches a
 * handler through a site script in the script engine.
 */
package org.talnovik.wfdownloader.linksfetcher.handlers.sites;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.fetch.ScriptQueryEngine;
import org.talnovik.wfdownloader.linksfetcher.fetch.SiteCommandMap;
import org.talnovik.wfdownloader.linksfetcher.handlers.HandlerException;
import org.talnovik.wfdownloader.linksfetcher.handlers.LinkHandlerRegistry;
import org.talnovik.wfdownloader.utils.HtmlFetcher;

import testsupport.LocalServer;

/** Each site handler, reached through the registry as a script reaches it, on a local page of its site's shape. */
class SiteHandlersTest {

    private LocalServer server;
    /**
     * JUnit creates a new test instance per test method by default, so each test gets its own
     * registry.
     */
    private final LinkHandlerRegistry registry = new LinkHandlerRegistry();

    @BeforeEach
    void start() throws Exception {
        server = new LocalServer();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Returns a list so that the assertions compare the handler's order as well as its content.
     */
    private List<String> handle(String key, String path, String html, Map<String, String> params) throws HandlerException {
        server.page(path, html);
        String url = server.url(path);
        Collection<WebLink> links = registry.handle(key, new WebLink(url), HtmlFetcher.loadDocument(url), params);
        return new ArrayList<>(WebLink.toURLAddresses(links));
    }

    @Test
    void animePremiumGivesTheFirstOrEveryDownloadFile() throws Exception {
        // Only the two Download anchors inside .download are expected; the About anchor is not.
        String page = "<html><body><div class='download'><a href='/about.html'>About</a>"
                + "<a href='/files/ep1-720.mp4'>Download 720p</a><a href='/files/ep1-480.mp4?t=1'>Download 480p</a></div></body></html>";
        // With all_links false only the first download link comes back. With true, both come back
        // in page order with the query string kept.
        assertEquals(List.of(server.url("/files/ep1-720.mp4")),
                handle("animepremium.tv", "/video/ep1", page, Map.of("source", "chiaAnime", "all_links", "false")));
        assertEquals(List.of(server.url("/files/ep1-720.mp4"), server.url("/files/ep1-480.mp4?t=1")),
                handle("animepremium.tv", "/video/ep1", page, Map.of("all_links", "true")));
    }

    @Test
    void animePremiumPlayerPageOfAnimeland() throws Exception {
        // With source animeland, the file value of the player setup script is taken and resolved
        // against the page address.
        String page = "<html><body><script>jwplayer('player').setup({file: '/files/ep2.mp4', image: '/p.jpg'});</script></body></html>";
        assertEquals(List.of(server.url("/files/ep2.mp4")),
                handle("animepremium.tv", "/embed/ep2", page, Map.of("source", "animeland")));
    }

    @Test
    void base64DecoderWithoutItsParamsFails() {
        // With no parameters at all, the handler must throw instead of returning nothing.
        assertThrows(HandlerException.class, () -> handle("base64decoder", "/episode-3", "<html></html>", Map.of()));
    }

    @Test
    void base64DecoderRunsFromTheSiteScript() throws Exception {
        // base64 of: <iframe src="/embed/ep3.html" width="600"></iframe>
        server.page("/episode-3", "<html><body><div class='server_play'><script>document.write(Base64.decode("
                + "\"PGlmcmFtZSBzcmM9Ii9lbWJlZC9lcDMuaHRtbCIgd2lkdGg9IjYwMCI+PC9pZnJhbWU+\"));</script></div></body></html>");
        SiteCommandMap dictionary = new SiteCommandMap();
        // base64.pattern and base64.group pick the encoded text from the page. url.pattern and
        // url.group pick the src address from the decoded text. customsubfolder sets the
        // CustomFolderName property checked below.
        dictionary.addCustomCommand(server.url("/"), "fetch via customhandler 'base64decoder' with [ "
                + "'base64.pattern' = 'Base64\\.decode\\(\"(?<val>.+?)\"\\)', 'base64.group' = 'val', "
                + "'url.pattern' = 'src=\"(?<val>.+?)\"', 'url.group' = 'val' ] customsubfolder 'putlocker.gs' keepLinksReferralHistory;");
        // fetchLinks takes only the address, with no abort handle.
        Collection<WebLink> links = new ScriptQueryEngine(dictionary).fetchLinks(server.url("/episode-3"));
        assertEquals(List.of(server.url("/embed/ep3.html")), WebLink.toURLAddresses(links));
        assertEquals("putlocker.gs", links.iterator().next().getProperty("CustomFolderName"));
    }

    @Test
    void kissMangaGivesTheChapterImagesInOrder() throws Exception {
        // The three pushes use an absolute URL, a double-quoted relative path and a single-quoted
        // relative path. All are resolved against the page and kept in push order.
        String page = "<html><head><title>Chapter 1</title></head><body><script type='text/javascript'>"
                + "var lstImages = new Array();\nlstImages.push(\"" + server.url("/img/p1.jpg") + "\");\n"
                + "lstImages.push(\"/img/p2.jpg\");\nlstImages.push('/img/p3.jpg');\n</script></body></html>";
        assertEquals(List.of(server.url("/img/p1.jpg"), server.url("/img/p2.jpg"), server.url("/img/p3.jpg")),
                handle("kissmanga", "/Manga/Some-Title/Chapter-1", page, Map.of()));
    }

    @Test
    void soulAnimeUnpacksThePlayerScript() throws Exception {
        String packed = "eval(function(p,a,c,k,e,d){e=function(c){return c.toString(36)};if(!''.replace(/^/,String))"
                + "{while(c--){d[c.toString(a)]=k[c]||c.toString(a)}k=[function(e){return d[e]}];e=function(){return'\\\\w+'};c=1};"
                + "while(c--){if(k[c]){p=p.replace(new RegExp('\\\\b'+e(c)+'\\\\b','g'),k[c])}}return p}"
                + "('0(\\'1\\').2({3:\"4://5/6/7.8\"});',9,9,'jwplayer|player|setup|file|http|"
                + server.url("").substring(7) + "|v|ep4|mp4'.split('|'),0,{}))\n";
        String page = "<html><body><div id='player'></div><script type='text/javascript'>" + packed + "</script></body></html>";
        assertEquals(List.of(server.url("/v/ep4.mp4")), handle("soulanime", "/embed/ep4", page, Map.of()));
    }

    @Test
    void streamangoDecodesTheSources() throws Exception {
        // Two sources are decoded from their d calls and are expected in push order, 720 before
        // 480.
        String page = "<html><body><video id='mgvideo'></video><script type='text/javascript'>var srces=[];"
                + "srces.push( {type:\"video/mp4\",src:d('npoR1eDf260Pi9zCiNsOid=Qid=QiZHI0JYRht4Q',74),height:720,bitrate:1024} );\n"
                + "srces.push( {type:\"video/mp4\",src:d('8ZoRquDfpK0P9NzC99sO9t=Q9t=Q9pHIv5YR+tgQ',61),height:480} );</script></body></html>";
        assertEquals(List.of(server.url("/v/d/abc123~1520000000~xyz/720"), server.url("/v/d/abc123~1520000000~xyz/480")),
                handle("streamango", "/f/abc123/ep5_mp4", page, Map.of()));
    }

    @Test
    void zippyshareRunsTheButtonScript() throws Exception {
        // The script sets omg to f, so the floor branch runs: floor(826 / 3) = 275, and a + 5/5
        // gives 276. No fimage element exists, so only the dlbutton address, /d/AbC12/276/ep6.mp4,
        // comes back.
        String page = "<html><body><a id='dlbutton' href='#'>Download</a><script type='text/javascript'>\n"
                + "var a = 826;\ndocument.getElementById('dlbutton').omg = \"f\";\n"
                + "if (document.getElementById('dlbutton').omg != 'f') { a = Math.ceil(a/3); } else { a = Math.floor(a/3); }\n"
                + "document.getElementById('dlbutton').href = \"/d/AbC12/\"+(a + 5/5)+\"/ep6.mp4\";\n"
                + "if (document.getElementById('fimage')) { document.getElementById('fimage').href = \"/i/AbC12/\"+(a + 5/5)+\"/ep6.mp4\"; }\n"
                + "</script></body></html>";
        assertEquals(List.of(server.url("/d/AbC12/276/ep6.mp4")), handle("zippyshare", "/v/AbC12/file.html", page, Map.of()));
    }
}
