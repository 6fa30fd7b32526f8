/*
 * Runs the script query engine against pages on a local server and checks which link addresses it
 * returns. Most tests register a script as the custom command for the server root through
 * SiteCommandMap, then call fetch and compare the sorted address set. Other checks cover server
 * hit counts, link headers, referral history, listener callbacks and site parameters. The last
 * test requires every built-in script to parse into at least one spec.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.talnovik.wfdownloader.linksfetcher.AbortHandle;
import org.talnovik.wfdownloader.linksfetcher.LinkFetchException;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.RuntimeParam;
import org.talnovik.wfdownloader.linksfetcher.video.sites.VimeoExtractor;

import testsupport.LocalServer;

class ScriptQueryEngineTest {

    /** An engine whose dictionary holds the script as the custom command of the local site. */
    private static ScriptQueryEngine engine(LocalServer server, String script) {
        // Keyed by the server root, so the command applies to any page path on that server, as the
        // tests below rely on.
        SiteCommandMap dictionary = new SiteCommandMap();
        dictionary.addCustomCommand(server.url("/"), script);
        return new ScriptQueryEngine(dictionary);
    }

    private static Set<String> addresses(Collection<WebLink> links) {
        // A sorted set makes the assertions independent of link order and drops duplicate
        // addresses.
        return new TreeSet<>(WebLink.toURLAddresses(links));
    }

    private static void galleryPage(LocalServer server, int n, boolean hasNext) {
        // Page n holds a full image and a thumbnail inside .gallery, one image outside it, and a
        // pager link to page n+1 when hasNext is set. For n = 3 with hasNext false, the pager is
        // empty.
        server.page("/gallery/" + n + ".html", "<html><body><div class='gallery'>"
                + "<img src='/full/" + n + "a.jpg'><img src='/thumb/" + n + "b.jpg'></div>"
                + "<img src='/full/outside" + n + ".jpg'>"
                + "<div class='pager'>" + (hasNext ? "<a href='/gallery/" + (n + 1) + ".html'>next</a>" : "") + "</div>"
                + "</body></html>");
    }

    @Test
    void galleryImagesMatchingThePatternComeFromEveryNextPageUpToThePageLimit() throws Exception {
        try (LocalServer server = new LocalServer()) {
            for (int n = 1; n <= 3; n++) {
                galleryPage(server, n, n < 3);
            }
            // The .gallery selector drops the outside images and the #/full/# pattern drops the
            // thumbnails. The pager link is followed from each new page, so three pages give 1a,
            // 2a and 3a.
            String script = "goto '.gallery' fetch all img_src only links matching #/full/# "
                    + "nextpage location '.pager' followNextPagesOfNextPages;";

            ScriptQueryEngine engine = engine(server, script);
            // Three pages are needed to reach the end of the chain, so a limit of 3 lets the fetch
            // finish.
            engine.setPageLimit(3);
            Collection<WebLink> links = engine.fetch(server.url("/gallery/1.html"), new AbortHandle());
            assertEquals(Set.of(server.url("/full/1a.jpg"), server.url("/full/2a.jpg"), server.url("/full/3a.jpg")),
                    addresses(links));

            // Hits on page 3 are recorded before the limited run, so that run's own requests can
            // be told apart.
            int hitsOfPage3 = server.hits("/gallery/3.html");
            ScriptQueryEngine limited = engine(server, script);
            limited.setPageLimit(2);
            // With a limit of 2, page 2 still links to a next page; the fetch is expected to throw
            // rather than return a partial set, and page 3 is not requested again.
            assertThrows(LinkFetchException.class, () -> limited.fetch(server.url("/gallery/1.html"), new AbortHandle()));
            assertEquals(hitsOfPage3, server.hits("/gallery/3.html"));
        }
    }

    @Test
    void aPageFetchedAgainGivesTheLinksItHoldsNow() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AtomicInteger visits = new AtomicInteger();
            // Each request increments the counter, so the link's query differs per visit. A second
            // fetch returning t=2 shows the page is loaded again rather than answered from an
            // earlier result.
            server.handle("/latest.html", exchange -> LocalServer.send(exchange, 200, "text/html",
                    ("<html><body><div class='dl'><a href='/file.bin?t=" + visits.incrementAndGet() + "'>file</a></div></body></html>")
                            .getBytes(StandardCharsets.UTF_8)));
            ScriptQueryEngine engine = engine(server, "goto '.dl' fetch all a_href;");

            assertEquals(Set.of(server.url("/file.bin?t=1")), addresses(engine.fetch(server.url("/latest.html"), new AbortHandle())));
            assertEquals(Set.of(server.url("/file.bin?t=2")), addresses(engine.fetch(server.url("/latest.html"), new AbortHandle())));
        }
    }

    @Test
    void theUrlPicksTheLabelledRuleAndViaLabelidFollowsWithTheOther() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.page("/gallery/1.html", "<html><body><div class='thumbs'>"
                    + "<a href='/art/1.html'>1</a><a href='/art/2.html'>2</a></div></body></html>");
            server.page("/art/1.html", "<html><body><img class='full' src='/img/1.jpg'></body></html>");
            server.page("/art/2.html", "<html><body><img class='full' src='/img/2.jpg'></body></html>");
            // Rule 1 matches gallery addresses and hands each thumbnail link to rule 2 through via
            // labelid. Rule 2 matches art addresses and takes the full image. The rule is chosen
            // by matching the page address against each urlregex.
            String script = "@label: [id=1, label=\"gallery page\", urlregex=#/gallery/#] "
                    + "goto '.thumbs a' fetch all .attribute_href indirectly {via labelid 2}; "
                    + "or @label: [id=2, label=\"picture page\", urlregex=#/art/#] goto 'img.full' fetch all .attribute_src;";

            ScriptQueryEngine engine = engine(server, script);
            assertEquals(Set.of(server.url("/img/1.jpg"), server.url("/img/2.jpg")),
                    addresses(engine.fetch(server.url("/gallery/1.html"), new AbortHandle())));
            // Starting on an art page selects rule 2 directly, so only that page's image comes
            // back.
            assertEquals(Set.of(server.url("/img/2.jpg")),
                    addresses(engine.fetch(server.url("/art/2.html"), new AbortHandle())));
        }
    }

    @Test
    void programmaticLinksAreFetchedWithTheScriptOfTheirOwnSite() throws Exception {
        try (LocalServer site = new LocalServer(); LocalServer host = new LocalServer()) {
            // The show page lives on one server and links to embed pages on the other; each server
            // has its own command in the dictionary.
            site.page("/show.html", "<html><body><div class='hosts'><a href='" + host.url("/embed/1.html") + "'>1</a>"
                    + "<a href='" + host.url("/embed/2.html") + "'>2</a></div></body></html>");
            host.page("/embed/1.html", "<html><body><video><source src='/v/1.mp4'></video></body></html>");
            host.page("/embed/2.html", "<html><body><video><source src='/v/2.mp4'></video></body></html>");
            SiteCommandMap dictionary = new SiteCommandMap();
            // Because the links are marked programmatically, each href is fetched again with the
            // command of its own site. The result therefore holds the host's video sources, not
            // the embed pages.
            dictionary.addCustomCommand(site.url("/"), "goto '.hosts' fetch all a_href programmatically;");
            dictionary.addCustomCommand(host.url("/"), "goto 'video' fetch all source_src;");

            Collection<WebLink> links = new ScriptQueryEngine(dictionary).fetch(site.url("/show.html"), new AbortHandle());

            assertEquals(Set.of(host.url("/v/1.mp4"), host.url("/v/2.mp4")), addresses(links));
        }
    }

    @Test
    void anElseRuleRunsWhenTheFirstFindsNothingAndItsLinksCarryTheConnectionHeaders() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.page("/files.html", "<html><body><div class='dl'><a href='/f/1.zip'>1</a></div></body></html>");
            // The .missing selector matches nothing, so the else branch runs. connectionPropsId 1
            // attaches the headers of the @props block with id 1, and keepLinksReferralHistory
            // records the page each link came from.
            String script = "goto '.missing' fetch all a_href else goto '.dl' fetch all a_href using connectionPropsId 1 "
                    + "keepLinksReferralHistory; @props[#id:1( @headerField: \"Referer\" = \"https://example.test/\" )]";

            // query takes the script directly, with no dictionary lookup for the address.
            Collection<WebLink> links = new ScriptQueryEngine().query(server.url("/files.html"), script);

            assertEquals(Set.of(server.url("/f/1.zip")), addresses(links));
            WebLink link = links.iterator().next();
            assertEquals("https://example.test/", link.getHeader("Referer"));
            assertEquals(List.of(server.url("/files.html")), link.getReferralHistory());
        }
    }

    @Test
    void aRewriteRuleBuildsTheLinkFromThePageAddressWithoutLoadingIt() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The regex captures abc from /file/abc.html. The template joins scheme, host, port,
            // the literal dl/, that capture, .zip? and the original query, giving /dl/abc.zip?k=1.
            String script = "fetch rewrite url #/file/(\\w+)\\.html# as $scheme://$host$port/'dl/'$1'.zip?'$query;";

            Collection<WebLink> links = new ScriptQueryEngine().query(server.url("/file/abc.html?k=1"), script);

            assertEquals(Set.of(server.url("/dl/abc.zip?k=1")), addresses(links));
            // No request reaches the page, since the rewrite works on the address alone.
            assertEquals(0, server.hits("/file/abc.html"));
        }
    }

    @Test
    void aFormIsSubmittedAndTheAnswerPageGivesTheLinks() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.page("/video.html", "<html><body><form method='post' action='/watch.html'>"
                    + "<input type='hidden' name='id' value='42'></form></body></html>");
            List<String> posted = new ArrayList<>();
            server.handle("/watch.html", exchange -> {
                posted.add(exchange.getRequestMethod() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                LocalServer.send(exchange, 200, "text/html", "<html><body><img class='pic' src='/v/42.jpg'></body></html>"
                        .getBytes(StandardCharsets.UTF_8));
            });
            // The first form element is selected and submitted with its fields, and the braced
            // script runs on the page the server answers with.
            String script = "goto [absolute 1:<form>] submit htmlform {goto 'img.pic' fetch all .attribute_src};";

            Collection<WebLink> links = engine(server, script).fetch(server.url("/video.html"), new AbortHandle());

            assertEquals(Set.of(server.url("/v/42.jpg")), addresses(links));
            // The hidden input is the only field, so the body is id=42, sent with the form's POST
            // method.
            assertEquals(List.of("POST id=42"), posted);
        }
    }

    @Test
    void aWebApiCallTakesItsParameterFromThePageAndTheLinksFromTheJsonAnswer() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.page("/show.html", "<html><head><script>var showToken = \"abc\";</script></head><body></body></html>");
            server.handle("/api.json", exchange -> {
                // The handler answers 200 only when the query carries t=abc and n=5; abc is the
                // value of showToken on the show page.
                String query = exchange.getRequestURI().getQuery();
                String json = "{\"items\":[{\"url\":\"" + server.url("/e/1.mp4") + "\"},{\"url\":\"" + server.url("/e/2.mp4") + "\"}]}";
                LocalServer.send(exchange, query != null && query.contains("t=abc") && query.contains("n=5") ? 200 : 400,
                        "application/json", json.getBytes(StandardCharsets.UTF_8));
            });
            // $jsvar reads the named script variable from the page. The jsonlinks path walks the
            // url field of each element of items in the answer.
            String script = "make api call to \"" + server.url("/api.json") + "\" with parameters["
                    + "\"t\" = $jsvar:\"showToken\", \"n\" = \"5\"] via GET {fetch jsonlinks at ($data -> items[] -> url)};";

            Collection<WebLink> links = engine(server, script).fetch(server.url("/show.html"), new AbortHandle());

            assertEquals(Set.of(server.url("/e/1.mp4"), server.url("/e/2.mp4")), addresses(links));
        }
    }

    @Test
    void aCustomCommandForTheSiteWinsOverTheBuiltInOne() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.page("/page.html", "<html><body><div class='a'><a href='/a.zip'>a</a></div>"
                    + "<div class='b'><a href='/b.zip'>b</a></div></body></html>");
            // The map given to the constructor supplies the first command for the server root.
            SiteCommandMap dictionary = new SiteCommandMap(Map.of(server.url("/"), "goto '.a' fetch all a_href;"), null);
            ScriptQueryEngine engine = new ScriptQueryEngine(dictionary);
            assertTrue(engine.isSupported(server.url("/page.html")));
            assertEquals(Set.of(server.url("/a.zip")), addresses(engine.fetch(server.url("/page.html"), new AbortHandle())));

            // Adding a command for the same root changes what the same engine instance returns, so
            // the dictionary is consulted on each fetch.
            dictionary.addCustomCommand(server.url("/"), "goto '.b' fetch all a_href;");
            assertEquals(Set.of(server.url("/b.zip")), addresses(engine.fetch(server.url("/page.html"), new AbortHandle())));
        }
    }

    @Test
    void anAbortStopsTheFetchAndAPageThatCannotBeLoadedFailsIt() throws Exception {
        try (LocalServer server = new LocalServer()) {
            AbortHandle abortHandle = new AbortHandle();
            // Builds four chained gallery pages; the handler of page 2 aborts the shared handle
            // while serving it.
            for (int n = 1; n <= 4; n++) {
                String html = "<html><body><div class='gallery'><img src='/full/" + n + ".jpg'></div>"
                        + "<div class='pager'><a href='/gallery/" + (n + 1) + ".html'>next</a></div></body></html>";
                // The loop variable n is not effectively final, so the flag is copied into a local
                // that each lambda can capture.
                boolean aborting = n == 2;
                server.handle("/gallery/" + n + ".html", exchange -> {
                    if (aborting) {
                        abortHandle.abort();
                    }
                    LocalServer.send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
                });
            }
            ScriptQueryEngine engine = engine(server, "goto '.gallery' fetch all img_src "
                    + "nextpage location '.pager' followNextPagesOfNextPages;");
            // The abort makes the fetch throw, and page 3 is never requested.
            assertThrows(LinkFetchException.class, () -> engine.fetch(server.url("/gallery/1.html"), abortHandle));
            assertEquals(0, server.hits("/gallery/3.html"));

            // A page answering 404 must fail the fetch and report exactly one failure to the
            // listener, with success false.
            server.status("/gone.html", 404);
            List<String> failures = new ArrayList<>();
            engine.setListener(new LinkFetchListener() {
                public void onPageStart(String pageUrl) {
                }

                public void onLink(WebLink link) {
                }

                // Records each failure as its address followed by the success flag.
                public void onFailure(String fetchUrl, boolean success, Exception e) {
                    failures.add(fetchUrl + " " + success);
                }
            });
            assertThrows(LinkFetchException.class, () -> engine.fetch(server.url("/gone.html"), new AbortHandle()));
            assertEquals(List.of(server.url("/gone.html") + " false"), failures);
        }
    }

    @Test
    void theSiteParamsChosenPickTheRuleOfTheScript() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.page("/episode.html", "<html><body><div class='low'><a href='/low.mp4'>l</a></div>"
                    + "<div class='high'><a href='/high.mp4'>h</a></div></body></html>");
            // The directive declares a Quality parameter with two allowed values, and each on
            // clause guards a rule by that value.
            ScriptQueryEngine engine = engine(server, "@directive[ @id: 'local' @params: { Quality('low'|'high') } ] "
                    + "on (Quality='low') goto '.low' fetch all a_href else on (Quality='high') goto '.high' fetch all a_href;");

            // findConfig returns the declared parameters for the address. Choosing high and
            // passing the qualified map to setFetchParams selects the second rule.
            SiteParams params = engine.findConfig(server.url("/episode.html"));
            assertNotNull(params);
            RuntimeParam quality = params.getParameters().get(0);
            assertEquals(List.of("low", "high"), quality.getAllowedValues());
            params.setValue(quality, "high");
            engine.setFetchParams(params.toQualifiedMap());

            assertEquals(Set.of(server.url("/high.mp4")), addresses(engine.fetch(server.url("/episode.html"), new AbortHandle())));
        }
    }

    @Test
    void everyBuiltInScriptParsesAndBuilds() throws Exception {
        // Gathers every value of the built-in command map, plus two private static query constants
        // of the video extractor class read by reflection.
        List<String> scripts = new ArrayList<>(new SiteCommandMap().lfsCommandsMap.values());
        for (String name : new String[]{"DOWNLOAD_LINKS_QUERY", "CHIP_LINKS_QUERY"}) {
            Field field = VimeoExtractor.class.getDeclaredField(name);
            field.setAccessible(true);
            scripts.add((String) field.get(null));
        }
        // Requiring more than 150 scripts means an empty source fails here instead of passing the
        // loop with nothing checked.
        assertTrue(scripts.size() > 150);
        for (String script : scripts) {
            // Each script must parse into at least one spec; the script is the failure message, so
            // a failing one is named.
            assertFalse(ScriptQueryEngine.parse(script).getSpecs().isEmpty(), script);
        }
    }
}
