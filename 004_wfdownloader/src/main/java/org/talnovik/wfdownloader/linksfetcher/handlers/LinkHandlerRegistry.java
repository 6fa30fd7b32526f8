/*
 * Maps string keys to link handlers, which turn a page's link and parsed document into further web
 * links, and to page sources, which list sibling page URLs for a paginated page. The constructor
 * fills both maps with built-in anonymous implementations and a few handler classes, and callers
 * can add or replace entries afterwards. A caller picks a handler by key and passes it the link,
 * the jsoup document and a parameter map through handle. Most built-in handlers read the page HTML
 * with regular expressions, and some make extra HTTP requests before they return their links.
 */
package org.talnovik.wfdownloader.linksfetcher.handlers;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.talnovik.wfdownloader.linksfetcher.LinkFetchException;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.handlers.sites.AnimePremiumHandler;
import org.talnovik.wfdownloader.linksfetcher.handlers.sites.Base64DecoderHandler;
import org.talnovik.wfdownloader.linksfetcher.handlers.sites.KissMangaHandler;
import org.talnovik.wfdownloader.linksfetcher.handlers.sites.SoulAnimeHandler;
import org.talnovik.wfdownloader.linksfetcher.handlers.sites.StreamangoHandler;
import org.talnovik.wfdownloader.linksfetcher.handlers.sites.ZippyshareHandler;
import org.talnovik.wfdownloader.linksfetcher.finder.VideoLinksFetcher;
import org.talnovik.wfdownloader.utils.CacheWriter;
import org.talnovik.wfdownloader.utils.HtmlFetcher;
import org.talnovik.wfdownloader.utils.HttpUtils;
import org.talnovik.wfdownloader.utils.JsonUtils;
import org.talnovik.wfdownloader.utils.ScriptUtils;
import org.talnovik.wfdownloader.utils.StringDecoder;

/**
 * The link handler registry keeps link handlers and page sources registered under string keys.
 * The link handler registered under a given key is used to process a website's document
 * and collect a list of web links from it.
 * The <b>LinkHandlerRegistry</b> comes with a set of default handlers and page sources and can be
 * configured to include additional <i>key-handler</i> pairs.<br>
 * New handlers can be provided via the {@link #registerHandler(java.lang.String, org.talnovik.wfdownloader.linksfetcher.handlers.LinkHandler)
 * } method to the registry.
 *
 */
public final class LinkHandlerRegistry {

    private static final Logger LOGGER = Logger.getLogger(LinkHandlerRegistry.class.getName());

    /**
     * Plain HashMap: each key holds at most one handler, and a later registration under the same
     * key replaces the earlier one.
     */
    private final Map<String, LinkHandler> pageHandlers = new HashMap<>();
    /**
     * Page sources are kept apart from handlers, so one key such as "anilinkz" can name both a
     * handler and a page source.
     */
    private final Map<String, PageUrlSource> pageSources = new HashMap<>();

    /**
     * Creates a new instance of the <b>LinkHandlerRegistry</b>. Both link handler and page source
     * maps are initialized with default values.
     */
    public LinkHandlerRegistry() {
        // Defaults are registered first, so any registerHandler or registerPageSource call made
        // after construction can override a built-in entry with the same key.
        registerDefaultHandlers();
        registerDefaultPageSources();
    }

    /**
     * Registers a link handler to this registry.
     *
     * @param handlerKey the {@link String} key of the handler to be registered
     * @param handler    the {@link LinkHandler} which will be registered
     * @return previously added {@link LinkHandler} for given handler key
     */
    public LinkHandler registerHandler(String handlerKey, LinkHandler handler) {
        // Map.put returns the handler that was replaced, or null if the key was new.
        return pageHandlers.put(handlerKey, handler);
    }

    /**
     * Retrieves the registered handler for given handlerKey.
     *
     * @param handlerKey the {@link String} key of the handler to be retrieved
     * @return the {@link LinkHandler} corresponding to the given handler key
     */
    public LinkHandler getHandler(String handlerKey) {
        // Returns null for an unknown key; handle relies on this to signal that no handler exists.
        return pageHandlers.get(handlerKey);
    }

    /**
     * Registers the default page sources for this registry.
     */
    private void registerDefaultPageSources() {
        PageUrlSource anilinkzPageSource = new PageUrlSource() {
            // Both patterns read numeric values from inline script text in the page body. Each
            // expects a trailing comma after the number.
            Pattern pagesPattern = Pattern.compile("pages:\\s*(?<val>\\d+),");
            Pattern currentPagePattern = Pattern.compile("currentPage:\\s*(?<val>\\d+),");

            @Override
            public Collection<String> listPages(String baseUrl, Document sourceElement, Map<String, String> params) {
                final Set<String> pages = new LinkedHashSet<>();
                String html = sourceElement.body().html();
                Matcher m = pagesPattern.matcher(html);
                // -1 marks "not found". If the total is missing, the loop is never reached and an
                // empty set is returned.
                int totalPageCount = -1, currentPage = -1;
                if (m.find()) {
                    totalPageCount = Integer.parseInt(m.group("val"));
                    m = currentPagePattern.matcher(html);
                    if (m.find()) {
                        currentPage = Integer.parseInt(m.group("val"));
                        // Any query string is dropped, so the existing parameters are replaced by
                        // "?page=N" instead of being repeated. For example, with pages: 3 and
                        // currentPage: 2, a base path P gives "P?page=1" and "P?page=3".
                        String basePath = baseUrl.contains("?") ? baseUrl.substring(0, baseUrl.indexOf("?")) : baseUrl;
                        for (int i = 1; i <= totalPageCount; i++) {
                            // The current page is skipped because its document is already loaded.
                            // The LinkedHashSet keeps the pages in ascending order.
                            if (i != currentPage) {
                                StringBuilder sb = new StringBuilder(basePath).append("?page=").append(i);
                                pages.add(sb.toString());
                            }
                        }
                    }
                }
                return pages;
            }
        };

        PageUrlSource foxhqSearchPageSource = new PageUrlSource() {
            // The search term is matched reluctantly and stops at the end of the URL, at
            // whitespace, or at "&page=N". In the last case N is captured as the current page
            // number.
            final Pattern searchPattern = Pattern.compile("/searchgal\\.php\\?search=(?<searchterm>.*?)($|\\s|&page=(?<pagenum>\\d+))");
            final Pattern pagePattern = Pattern.compile("javascript:doSearch\\((?<pagenum>\\d+)\\);");

            @Override
            public Collection<String> listPages(String baseUrl, Document sourceElement, Map<String, String> params) {
                System.out.println("params: " + params);
                final Collection<String> results = new LinkedHashSet<>();
                final Matcher binSearchMatcher = searchPattern.matcher(baseUrl);
                if (binSearchMatcher.find()) {
                    // When the base URL has no page number, page stays -1, so every page number
                    // found in the HTML is listed.
                    int page = -1;
                    String pageNum = binSearchMatcher.group("pagenum");
                    String searchTerm = binSearchMatcher.group("searchterm");
                    if (pageNum != null) {
                        page = Integer.parseInt(pageNum);
                    }
                    String html = sourceElement.html();
                    Matcher pageMatcher = pagePattern.matcher(html);
                    // Each doSearch(N) call in the page yields one URL for page N. Repeated
                    // numbers are dropped by the LinkedHashSet, and the search term is reused
                    // exactly as it appeared in the base URL.
                    while (pageMatcher.find()) {
                        int so = Integer.parseInt(pageMatcher.group("pagenum"));
                        if (so != page) {
                            String url = "http://www.foxhq.com/searchgal.php?search=" + searchTerm + "&page=" + so;
                            results.add(url);
                        }
                    }
                }
                return results;
            }
        };

        // These two keys are the only page sources available unless callers register more.
        registerPageSource("anilinkz", anilinkzPageSource);
        registerPageSource("foxhq-search", foxhqSearchPageSource);
    }

    /**
     * Registers the default link handlers for this registry. The handler instances are registered
     * with the corresponding handler keys via the {@link #registerHandler(java.lang.String, org.talnovik.wfdownloader.linksfetcher.handlers.LinkHandler) }
     * method.
     */
    private void registerDefaultHandlers() {
        LinkHandler watchSeriesHandler = new LinkHandler() {

            // Only word characters after "?r=" are captured. The handler works from the link
            // address alone and ignores the document.
            private Pattern redirectPattern = Pattern.compile("\\?r=(?<enclink>\\w+)");

            @Override
            public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) {
                String href = link.getAddress();
                List<WebLink> links = new ArrayList<>();
                // The match is against the link's own address. A link without the redirect
                // parameter yields an empty list rather than an error.
                Matcher m = redirectPattern.matcher(href);
                if (m.find()) {
                    String enc = m.group("enclink");
                    String actLink = StringDecoder.decode(enc);
                    links.add(new WebLink(actLink));
                } else {
                    LOGGER.log(Level.WARNING, "The url ''{0}'' provided for thewatchseries handler is unexpected. No links will be fetched.", href);
                }
                return links;
            }
        };

        LinkHandler anilinkzHandler = new LinkHandler() {

            // escapeCallPattern takes the argument of the first escapeall('...') call. urlPattern
            // then finds quoted strings that begin with "http" or "//" inside the unescaped
            // result.
            private Pattern escapeCallPattern = Pattern.compile("escapeall\\('(?<escstr>.+?)'\\)");
            private Pattern urlPattern = Pattern.compile("['\"](?<url>(http.+?|//.+?))['\"]");

            @Override
            public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) throws HandlerException {
                List<WebLink> links = new ArrayList<>();
                String html = sourceElement.html();
                boolean found = false;
                Matcher m = escapeCallPattern.matcher(html);
                // Only the first escapeall call in the page is processed.
                if (m.find()) {
                    String escStr = m.group("escstr");
                    // Uppercase letters and the listed symbols are removed before unescaping,
                    // because ScriptUtils.unescape is given only the remaining characters. A
                    // ScriptException from that call is rethrown as a HandlerException.
                    String s = escStr.replaceAll("([A-Z\\~\\!\\@\\#\\$\\*\\{\\}\\[\\]\\-\\+\\.])", "");
                    try {
                        s = ScriptUtils.unescape(s);
                    } catch (ScriptException e) {
                        throw new HandlerException(e);
                    }
                    LOGGER.log(Level.FINE, "unescaped anilinkz video url string: {0}", s);
                    m = urlPattern.matcher(s);
                    while (m.find()) {
                        String url = m.group("url").replace("&amp;", "&");
                        // Protocol-relative URLs are given an "http:" scheme so they can be
                        // fetched directly.
                        if (url.startsWith("//")) {
                            url = "http:" + url;
                        }
                        found = true;
                        LOGGER.log(Level.INFO, "found anilinkz video-url: {0}", url);
                        links.add(new WebLink(url));
                    }
                }
                if (!found) {
                    LOGGER.log(Level.WARNING, "didnt find any anilinkz video-url for {0}", link);
                }
                return links;
            }
        };

        LinkHandler masteraniHandler = new LinkHandler() {

            // Group 1 is the numeric id and group 2 is the title slug. The slug ends at the next
            // "/", at "#", or at the end of the address.
            private Pattern infoPattern = Pattern.compile("/info/(\\d+)-(.*?)(/|#|$)");
            private static final String apiPrefix = "https://www.masterani.me/api/anime/";
            private static final String watchPrefix = "https://www.masterani.me/anime/watch/";
            private static final String episodeCountKey = "episode_count";

            @Override
            public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) throws HandlerException {
                List<WebLink> links = new ArrayList<>();
                String href = link.getAddress();
                Matcher m = infoPattern.matcher(href);
                if (m.find()) {
                    String animeId = m.group(1);
                    String animeTitle = m.group(2);
                    // The id alone selects the details endpoint, while the slug is only used later
                    // to build the watch URLs.
                    String detailsUrl = new StringBuilder(apiPrefix).append(animeId).append("/detailed").toString();
                    String json;
                    try {
                        json = HttpUtils.fetchJson(detailsUrl, null);
                    } catch (IOException | InterruptedException e) {
                        throw new HandlerException(e);
                    }
                    // If the JSON lacks the episode_count key, no links are produced.
                    JsonElement ecElement = JsonUtils.getElement(JsonUtils.parse(json), episodeCountKey);
                    if (ecElement != null) {
                        // A count that is not an integer makes parseInt throw a
                        // NumberFormatException. That exception is not wrapped in a
                        // HandlerException.
                        int episodeCount = Integer.parseInt(ecElement.getAsString());
                        if (episodeCount > 0) {
                            // One watch URL is built per episode, numbered from 1. For example, a
                            // count of 3 for id 12 and slug s gives ".../12-s/1", "/2" and "/3".
                            for (int i = 1; i <= episodeCount; i++) {
                                StringBuilder sb = new StringBuilder(watchPrefix).append(animeId).append("-").append(animeTitle).append("/").append(i);
                                links.add(new WebLink(sb.toString()));
                            }
                        }
                    }
                }
                return links;
            }
        };

        LinkHandler hitomiHandler = new LinkHandler() {

            // The address is lower-cased before matching. The gallery pattern is tested first, so
            // an address that matches both patterns is treated as a gallery.
            Pattern galleryPattern = Pattern.compile("s/(?<galleryid>\\d+).html");
            Pattern picPattern = Pattern.compile("r/(?<galleryid>\\d+).html#(?<picNum>\\d+)");

            @Override
            public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) {
                List<WebLink> links = new ArrayList<>();
                final String host = "hitomi.la";
                StringBuilder sb;

                String address = link.getAddress().toLowerCase();
                Matcher galleryMatcher = galleryPattern.matcher(address);
                Matcher picMatcher = picPattern.matcher(address);

                // For a gallery page, file entries embedded in the HTML are preferred. Only when
                // none are present is the first reader page linked instead, and that reader link
                // is handled by the picture branch on a later pass.
                if (galleryMatcher.find()) {
                    String html = sourceElement.html();
                    Matcher m = RegexUtils.matcher2("file:\\s*\"(?<parturl>//.*?)\",", html);
                    if (m.find()) {
                        // The find in the if-test consumes the first match, so the matcher is
                        // reset to include that match in the loop.
                        m.reset();
                        while (m.find()) {
                            String parturl = m.group("parturl");
                            parturl = "http:" + parturl;
                            parturl = unescapeUnicode(parturl);
                            links.add(new WebLink(parturl));
                        }
                    } else {
                        int page = 1;
                        sb = new StringBuilder("https://").append(host).append("/reader/");
                        sb.append(galleryMatcher.group("galleryid")).append(".html#").append(page);
                        links.add(new WebLink(sb.toString()));
                    }
                } else if (picMatcher.find()) {
                    // On a reader page, each element with class img-url holds a protocol-relative
                    // image address as text, which is trimmed and prefixed with "https:".
                    Elements pages = sourceElement.getElementsByClass("img-url");
                    for (Element e : pages) {
                        String imgText = e.text();
                        sb = new StringBuilder("https:").append(imgText.trim());
                        links.add(new WebLink(sb.toString()));
                    }

                }
                return links;
            }

            private String unescapeUnicode(String unicodeStr) {
                Pattern tmpPattern = Pattern.compile("\\\\u[a-fA-F0-9]{4,4}");
                Matcher tmpMatcher = tmpPattern.matcher(unicodeStr);
                // The string is rescanned from the start after each replace. Replace substitutes
                // every occurrence of that escape at once, and the new matcher avoids using
                // offsets from the old string.
                while (tmpMatcher.find()) {
                    String hexCode = tmpMatcher.group();
                    String unichar = String.valueOf((char) Integer
                            .parseInt(hexCode.substring(hexCode.length() - 4), 16));
                    unicodeStr = unicodeStr.replace(hexCode, unichar);
                    tmpMatcher = tmpPattern.matcher(unicodeStr);
                }
                return unicodeStr;
            }
        };

        LinkHandler bakavideoHandler = new LinkHandler() {
            @Override
            public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) throws HandlerException {
                List<WebLink> links = new ArrayList<>();
                String html = sourceElement.html();
                // Captures the quoted argument that starts with "file" and is followed by ");". It
                // becomes a path under a fixed base URL that serves a second document.
                Matcher m = RegexUtils.matcher2(",\\s*'(?<appendurl>file.*?)'\\s*\\);", html);
                if (m.find()) {
                    String appendUrl = m.group("appendurl");
                    String url = "http://bakavideo.tv/get/" + appendUrl;
                    Document document;
                    try {
                        document = HtmlFetcher.loadDocument(url);
                    } catch (Exception e) {
                        throw new HandlerException(e);
                    }
                    // A failure to load the second document is wrapped as a HandlerException. The
                    // "content" value in that document is then decoded with StringDecoder.
                    m = RegexUtils.matcher2("\"content\":\"(?<enc>.*?)\"", document.html());
                    if (m.find()) {
                        String fileStr = m.group("enc");
                        fileStr = StringDecoder.decode(fileStr);
                        // The decoded text is searched for HTML source tags, and every src value
                        // becomes one link.
                        m = RegexUtils.matcher2("<source.*?src\\s*=\\s*\"(?<vidurl>.*?)\"", fileStr);
                        while (m.find()) {
                            String vidUrl = m.group("vidurl");
                            links.add(new WebLink(vidUrl));
                        }
                    }
                }
                return links;
            }
        };

        LinkHandler theVideoHandler = new LinkHandler() {
            // All quoted {"file": "http..."} entries are collected. The token and jwConfig
            // patterns are used only if at least one file URL is found.
            Pattern fileUrlPattern = Pattern.compile("\\{\\s*\"file\":\\s*(\"|')(?<val>http.*?)(\"|')");
            Pattern tokenPattern = Pattern.compile("thief\\s*=\\s*'(?<val>.*?)';");
            Pattern jwConfigPattern = Pattern.compile("\\|jwConfig\\|(?<val>\\w+?)\\|");

            @Override
            public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) throws HandlerException {
                List<WebLink> links = new ArrayList<>();
                String fileUrl;
                List<String> fileUrls = new ArrayList<>();
                String tokenStr;
                String html = sourceElement.outerHtml();
                // params must supply tokenVar and signUrl. tokenVar names the script variable that
                // holds the token, and signUrl is the base of the token request.
                String tokenVariable = params.get("tokenVar");
                String signUrl = params.get("signUrl");
                // The field is recompiled on every call from tokenVar, so the "thief" default
                // pattern is only a starting value.
                tokenPattern = Pattern.compile(tokenVariable + "\\s*=\\s*'(?<val>.*?)';");
                String tokenUrl;

                Matcher m = fileUrlPattern.matcher(html);
                while (m.find()) {
                    fileUrl = m.group("val");
                    fileUrls.add(fileUrl);
                }
                // Without file URLs the handler returns an empty list and makes no network
                // request.
                if (!fileUrls.isEmpty()) {
                    m = tokenPattern.matcher(html);
                    if (m.find()) {
                        tokenStr = m.group("val");
                    } else {
                        // File URLs without a token make this a failure, not an empty result.
                        throw new HandlerException("Cannot fetch links from " + link.getAddress() + ". Couldn't find token which is required by 'thevideo' handler.");
                    }
                    if (tokenStr != null) {
                        // The slash is added so the token forms the last path segment. For
                        // example, sign URL S and token T give "S/T".
                        if (!signUrl.endsWith("/")) {
                            signUrl += "/";
                        }
                        tokenUrl = signUrl + tokenStr;
                        String xmlStr;
                        try {
                            // The response text is searched for the value between "|jwConfig|" and
                            // the next "|".
                            xmlStr = HttpUtils.fetchText(tokenUrl, "text", null);
                        } catch (IOException | InterruptedException e) {
                            throw new HandlerException(e);
                        }
                        if (xmlStr != null) {
                            String tmpToken;
                            m = jwConfigPattern.matcher(xmlStr);
                            if (m.find()) {
                                tmpToken = m.group("val");
                                for (String url : fileUrls) {
                                    // The same value is appended as the vt query parameter to
                                    // every collected file URL. If the response has no such value,
                                    // the list stays empty.
                                    String mergedUrl = url + "?vt=" + tmpToken;
                                    links.add(new WebLink(mergedUrl));
                                }
                            }
                        }
                    }
                }
                return links;
            }

        };

        LinkHandler vidupHandler = new LinkHandler() {
            Pattern fileUrlPattern = Pattern.compile("\\{\\s*\"file\":\\s*(\"|')(?<val>http.*?)(\"|')");
            Pattern tokenPattern = Pattern.compile("thief\\s*=\\s*'(?<val>.*?)';");
            // This handler follows the same steps as the one above, except that the value appended
            // as vt comes from between "|direct|" and the next "|" in the sign response.
            Pattern directPattern = Pattern.compile("\\|direct\\|(?<val>\\w+?)\\|");

            @Override
            public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) throws HandlerException {
                List<WebLink> links = new ArrayList<>();
                String fileUrl;
                List<String> fileUrls = new ArrayList<>();
                String tokenStr;
                String html = sourceElement.outerHtml();
                String tokenVariable = params.get("tokenVar");
                String signUrl = params.get("signUrl");
                tokenPattern = Pattern.compile(tokenVariable + "\\s*=\\s*'(?<val>.*?)';");
                String tokenUrl;

                Matcher m = fileUrlPattern.matcher(html);
                while (m.find()) {
                    fileUrl = m.group("val");
                    fileUrls.add(fileUrl);
                }
                if (!fileUrls.isEmpty()) {
                    m = tokenPattern.matcher(html);
                    if (m.find()) {
                        tokenStr = m.group("val");
                    } else {
                        throw new HandlerException("Cannot fetch links from " + link.getAddress() + ". Couldn't find token which is required by 'thevideo' handler.");
                    }
                    if (tokenStr != null) {
                        if (!signUrl.endsWith("/")) {
                            signUrl += "/";
                        }
                        tokenUrl = signUrl + tokenStr;
                        String xmlStr;
                        try {
                            xmlStr = HttpUtils.fetchText(tokenUrl, "text", null);
                        } catch (IOException | InterruptedException e) {
                            throw new HandlerException(e);
                        }
                        if (xmlStr != null) {
                            String tmpToken;
                            m = directPattern.matcher(xmlStr);
                            if (m.find()) {
                                tmpToken = m.group("val");
                                for (String url : fileUrls) {
                                    String mergedUrl = url + "?vt=" + tmpToken;
                                    links.add(new WebLink(mergedUrl));
                                }
                            }
                        }
                    }
                }
                return links;
            }

        };

        LinkHandler wfVideoFinderHandler = new LinkHandler() {

            // One fetcher instance is created with the handler and shared by all of its calls.
            private final VideoLinksFetcher videoLinksFetcher = new VideoLinksFetcher();

            @Override
            public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) throws HandlerException {
                try {
                    // Only the link address is passed on. The document and params are ignored, and
                    // a LinkFetchException is rethrown as a HandlerException.
                    return videoLinksFetcher.fetchLinks(link.getAddress());
                } catch (LinkFetchException e) {
                    throw new HandlerException(e);
                }
            }
        };

        LinkHandler musicMp3Handler = new LinkHandler() {
            @Override
            public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) {
                List<WebLink> links = new ArrayList<>();
                // Each element with class song gives at most one link, taken from the first anchor
                // inside its play button.
                Elements songDivs = sourceElement.select(".song");
                for (Element song : songDivs) {
                    Elements songs = song.select(".song .song__play_button a");
                    if (songs != null && !songs.isEmpty()) {
                        Element s = songs.get(0);
                        String mp3 = s.attr("rel");
                        // The rel attribute holds the file path appended to a fixed host. Songs
                        // without it are skipped.
                        if (mp3 != null && !mp3.isEmpty()) {
                            String url = "https://listen.musicmp3.ru/" + mp3;
                            WebLink l = new WebLink(url);
                            Elements songNameElements = song.select(".song__name span");
                            Element songNameElement = songNameElements.first();
                            if (songNameElement != null) {
                                String songName = songNameElement.text();
                                if (songName != null && !songName.isEmpty()) {
                                    // The custom file name is only set when the song name is not
                                    // empty. It takes the form "<name>_<rel>.mp3".
                                    l.putProperty("CustomFileName", songName + "_" + mp3 + ".mp3");
                                }
                            }
                            // The page title is looked up again for every song, so all songs on a
                            // page get the same folder name.
                            Elements pageTitleElements = sourceElement.select(".page_title h1");
                            Element pageTitleElement = pageTitleElements.first();
                            if (pageTitleElement != null) {
                                String pageTitle = pageTitleElement.text();
                                if (pageTitle != null && !pageTitle.isEmpty()) {
                                    // Titles longer than 30 characters are cut to their first 30
                                    // before sanitizing. For example, a 45-character title keeps
                                    // characters 0 to 29.
                                    int pageTitleMaxLength = 30;
                                    String folder = pageTitle.length() > pageTitleMaxLength ? pageTitle.substring(0, pageTitleMaxLength) : pageTitle;
                                    folder = CacheWriter.sanitize(folder, "_");
                                    l.putProperty("CustomFolderName", folder);
                                }
                            }
                            links.add(l);
                        }
                    }
                }
                return links;
            }
        };

        LinkHandler animePremiumHandler = new AnimePremiumHandler();
        LinkHandler kissMangaHandler = new KissMangaHandler();
        LinkHandler soulAnimeHandler = new SoulAnimeHandler();
        LinkHandler streamangoHandler = new StreamangoHandler();
        LinkHandler zippyshareHandler = new ZippyshareHandler();
        LinkHandler base64DecoderHandler = new Base64DecoderHandler();

        // Each key registered here is a lookup string for handle and getHandler.
        registerHandler("thewatchseries", watchSeriesHandler);
        registerHandler("anilinkz", anilinkzHandler);
        registerHandler("masterani.me", masteraniHandler);
        registerHandler("animepremium.tv", animePremiumHandler);
        registerHandler("kissmanga", kissMangaHandler);
        registerHandler("soulanime", soulAnimeHandler);
        registerHandler("hitomi.la", hitomiHandler);
        registerHandler("bakavideo", bakavideoHandler);
        registerHandler("thevideo", theVideoHandler);
        registerHandler("vidup.me", vidupHandler);
        registerHandler("wf_video_finder", wfVideoFinderHandler);
        registerHandler("musicmp3.ru", musicMp3Handler);
        registerHandler("streamango", streamangoHandler);
        registerHandler("zippyshare", zippyshareHandler);
        registerHandler("base64decoder", base64DecoderHandler);
    }

    /**
     * Registers the given {@code pageSource} associated with {@code pageSourceKey} key
     * to this registry.
     * @param pageSourceKey the key to be associated with the {@code pageSource}
     * @param pageSource the page source to be used for page source lookups
     * @return the page source previously associated with the pageSourceKey
     */
    public PageUrlSource registerPageSource(final String pageSourceKey, final PageUrlSource pageSource) {
        // Replaces any page source already under the key, and returns it or null.
        return pageSources.put(pageSourceKey, pageSource);
    }

    /**
     * Retrieves the page source associated with the given key from this registry.
     * @param pageSourceKey the key to be used for lookup
     * @return the page source associated with given key
     */
    public PageUrlSource getPageSource(final String pageSourceKey) {
        return pageSources.get(pageSourceKey);
    }

    /**
     * Collects web links from the given source document using the handler registered
     * under the specified handleKey.
     *
     * @param handleKey     the key string used to find a suitable handler
     * @param link          the link being handled
     * @param sourceElement the source document
     * @param params        additional parameters passed to the handler
     * @return the links collected by the handler, or {@code null} if no handler is registered for the key
     * @throws HandlerException if the handler fails to collect the links
     */
    public Collection<WebLink> handle(final String handleKey, WebLink link, Document sourceElement, Map<String, String> params) throws HandlerException {
        LinkHandler l = getHandler(handleKey);
        // An unknown key returns null, which callers can tell apart from a handler that ran and
        // returned an empty collection.
        if (l == null) {
            return null;
        }
        return l.collectLinks(link, sourceElement, params);
    }

    public static class RegexUtils {

        /**
         * Compiles a new Pattern on each call, so matchers from separate calls share no state.
         */
        public static Matcher matcher2(String pattern, String input) {
            return Pattern.compile(pattern).matcher(input);
        }
    }
}
