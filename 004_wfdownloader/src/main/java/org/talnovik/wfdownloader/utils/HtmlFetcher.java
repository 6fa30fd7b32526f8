/*
 * Loads HTML documents through jsoup from the network, from file: URIs or from plain paths, and
 * pulls link, image, video, embed and script-embedded URLs out of them. The extractors load their
 * page through loadDocument(url). That method first consults a lazily created static cache and
 * then picks the source by the url prefix. For http urls it goes through fetchWithRetry, which
 * builds a jsoup Connection with default and per-call headers and retries on IOException up to
 * AppConfig.maxRetries attempts in total. Loaded documents are written back to the shared cache
 * through cacheDocument, and getUrlOf supplies the tag-to-attribute rule (href, src or data) that
 * the scanning methods share.
 */
package org.talnovik.wfdownloader.utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.html.LinkElement;
import org.talnovik.wfdownloader.linksfetcher.html.LinkFormatter;
import org.talnovik.wfdownloader.linksfetcher.html.LinkPage;

public class HtmlFetcher {
   
    private static final Logger LOGGER = Logger.getLogger(HtmlFetcher.class.getName());
    
    /**
     * Shared by loadDocument, fetchDocument and fetchResult; null until getCache first builds it
     * and replaced wholesale by resetCache, so read it through getCache rather than this field.
     */
    private static Cache<String, Document> cache;
    
    private HtmlFetcher() {}
    
    /**
     * Loads docUrl with caching on and matches the given links against its anchors as matchLinks
     * does.
     */
    public static Map<WebLink, LinkElement> matchLinksInPage(String docUrl, Collection<WebLink> links) {
        return matchLinks(loadDocument(docUrl), links);
    }
    
    /**
     * For each link, in the order of the collection, records the first anchor whose resolved
     * absolute href equals the link address exactly; links with no such anchor are left out of the
     * result. The scan is links times anchors, e.g. 20 links over 300 anchors is up to 6000
     * comparisons, and the break stops at the first hit so later anchors with the same href are
     * ignored.
     */
    public static Map<WebLink, LinkElement> matchLinks(Document doc, Collection<WebLink> links) {
        
        Map<WebLink, LinkElement> matches = new LinkedHashMap<>();
        
        Elements els = doc.getElementsByTag("a");
        
        for (WebLink link: links) {
            
            for (Element el: els) {
                
                // absUrl resolves relative hrefs against the document base URI and gives an empty
                // string when the attribute is missing or cannot be resolved, so such anchors
                // never equal a non-empty address.
                String elHref = el.absUrl("href");
                
                if (link.getAddress().equals(elHref)) {
                    matches.put(link, new LinkElement(el));
                    break;
                    
                }
            }
        }
        
        return matches;
    }
    
    /**
     * Collects every element named tagName whose tagAttr resolves to a non-blank absolute URL,
     * keyed by that URL in document order. If WebLink treats equal URLs as equal keys, two
     * elements with the same URL collapse into one entry, the later element winning while the key
     * keeps its first position.
     */
    public static Map<WebLink, LinkElement> getLinksByTagAttr(String docUrl, String tagName, String tagAttr) {
        
        Map<WebLink, LinkElement> links = new LinkedHashMap<>();
        
        Document doc = loadDocument(docUrl);
        
        Elements els = doc.getElementsByTag(tagName);
        for (Element el: els) {
            final String url = el.absUrl(tagAttr);
            if (url != null && !url.trim().isEmpty()) {
                WebLink webLink = new WebLink(url);
                LinkElement linkEl = new LinkElement(el);
                links.put(webLink, linkEl);
            }
        }
        
        return links;
    }
    
    /**
     * Scans every element of the page, not just anchors, and keeps those for which getUrlOf yields
     * a non-blank URL, so a, link, img, iframe, frame, embed, audio, video, source and object
     * elements all contribute.
     */
    public static Map<WebLink, LinkElement> getAllLinks(String docUrl) {
        Map<WebLink, LinkElement> links = new LinkedHashMap<>();
        
        Document doc = loadDocument(docUrl);
        Elements els = doc.getAllElements();
        for (Element el: els) {
            final String url = getUrlOf(el);
            if (url != null && !url.trim().isEmpty()) {
                WebLink webLink = new WebLink(url);
                LinkElement linkEl = new LinkElement(el);
                links.put(webLink, linkEl);
            }
        }
        
        return links;
    }
    
    /**
     * Runs the same all-element scan as getAllLinks but wraps the map together with the parsed
     * Document in a LinkPage, so callers get the page without loading it a second time.
     */
    public static LinkPage getLinkResult(String docUrl) {
        Map<WebLink, LinkElement> links = new LinkedHashMap<>();
        
        Document doc = loadDocument(docUrl);
        Elements els = doc.getAllElements();
        for (Element el: els) {
            final String url = getUrlOf(el);
            if (url != null && !url.trim().isEmpty()) {
                WebLink webLink = new WebLink(url);
                LinkElement linkEl = new LinkElement(el);
                links.put(webLink, linkEl);
            }
        }
        
        return new LinkPage(doc, links);
    }
    
    /**
     * Returns the resolved href of every anchor, without restricting to anchors that contain
     * images and without handing the document back.
     */
    public static List<String> getLinkUrls(String docUrl) {
        return getLinkUrls(docUrl, (Holder)null);
    }
    
    /**
     * 
     * @param docUrl
     * @param holder receives the loaded document, may be null
     * @return 
     */
    public static List<String> getLinkUrls(String docUrl, Holder<Document> holder) {
        return getLinkUrls(docUrl, false, holder);
    }
    
    /**
     * Returns resolved hrefs in document order with duplicates kept; when containImg is true only
     * anchors with an img somewhere among their descendants count, e.g. an a holding a span
     * holding an img is kept. The holder receives the document before extraction, so it is set
     * even when the page has no anchors.
     */
    public static List<String> getLinkUrls(String docUrl, boolean containImg, Holder<Document> holder) {
        List<String> links = new ArrayList<>();
        Document doc = loadDocument(docUrl);
        if (holder != null) {
            holder.setValue(doc);
        }
        Elements els = doc.getElementsByTag("a");
        if (containImg) {
            for (Element el: els) {
                Elements imgs = el.getElementsByTag("img");
                if (!imgs.isEmpty()) {
                    String linkUrl = el.absUrl("href");
                    if (linkUrl != null && !linkUrl.trim().isEmpty()) {
                        links.add(linkUrl);
                    }
                }
            }
        } else {
            for (Element el: els) {
                String linkUrl = el.absUrl("href");
                if (linkUrl != null && !linkUrl.trim().isEmpty()) {
                    links.add(linkUrl);
                }
            }
        }
        return links;
    }
    
    /**
     * Returns the resolved src of every img in document order, duplicates included, skipping
     * images whose src is absent or blank after resolution.
     */
    public static List<String> getImageUrls(String docUrl) {
        List<String> urls = new ArrayList<>();
        Document doc =  loadDocument(docUrl);
        Elements els = doc.getElementsByTag("img");
        for (Element el: els) {
            final String imgUrl = el.absUrl("src");
            if (imgUrl != null && !imgUrl.trim().isEmpty()) {
                urls.add(imgUrl);
            }
        }
        return urls;
    }
    
    public static List<String> getImageUrls(String docUrl, boolean parentHrefOnly) {
        List<String> urls = new ArrayList<>();
        Document doc =  loadDocument(docUrl);
        Elements els = doc.getElementsByTag("img");
        for (Element el: els) {
            // Only the immediate parent is checked, so an img wrapped in a span inside an anchor
            // is skipped when parentHrefOnly is set.
            if (parentHrefOnly && !el.parent().tagName().toLowerCase().equals("a")) {
                continue;
            }
            final String imgUrl = el.absUrl("src");
            if (imgUrl != null && !imgUrl.trim().isEmpty()) {
                urls.add(imgUrl);
            }
        }
        return urls;
    }
    
    /**
     * Always goes to the network via fetchWithRetry and never reads the cache, then optionally
     * writes the result under url. The invalidateCache removal runs after that write, so passing
     * both cacheResult and invalidateCache removes the entry that was just stored under url.
     */
    public static Document fetchDocument(final String url, 
            Map<String, String> headers,
            String method,
            Map<String, String> params,
            boolean ignoreErrors,
            boolean followRedirect,
            boolean cacheResult,
            Map<String, String> cookieJar,
            Holder<Integer> responseCodeHolder,
            int maxBodySize,
            boolean invalidateCache) {
        
        Document doc = fetchWithRetry(url, headers, method, params, ignoreErrors, followRedirect, cacheResult, cookieJar, responseCodeHolder, maxBodySize);
        if (cacheResult) {
            cacheDocument(url, doc, method);
        }
        
        if (invalidateCache) {
            getCache().remove(url);
        }
        
        return doc;
    }
    
    /**
     * SneakyThrows lets the final IOException propagate without a throws clause on the signature.
     */
    @SneakyThrows
    private static Document fetchWithRetry(final String url, 
            Map<String, String> headers,
            String method,
            Map<String, String> params,
            boolean ignoreErrors,
            boolean followRedirect,
            boolean cacheResult,
            Map<String, String> cookieJar,
            Holder<Integer> responseCodeHolder,
            int maxBodySize) {
        
        Document doc = null;
        int retryCount = 0;
        // Attempts are counted against maxRetries in total, not as extra tries: with maxRetries 3,
        // failures one and two loop again and the third failure is rethrown, and with maxRetries 1
        // or less the first failure is rethrown.
        int retriesLeft = AppConfig.maxRetries;
        // Only a method equal to post in any letter case selects POST; null or any other value,
        // including HEAD, results in a GET request.
        boolean usePost = (method != null && method.toLowerCase().equals("post"));
        while (true) {
            try {
                
                // An interrupted thread becomes an IOException and so counts as a failed attempt;
                // as the interrupt flag is not cleared, each remaining attempt fails the same way
                // until the exception is rethrown.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Document fetch was interrupted.");
                }
                Connection conn = Jsoup.connect(url);
                conn.ignoreHttpErrors(ignoreErrors);
                // A maxBodySize of zero or below, such as the -1 passed by fetchResult and the
                // shorter loadDocument overloads, selects the configured default limit.
                conn.maxBodySize(((maxBodySize > 0) ? maxBodySize : AppConfig.maxBodySize));
                conn.userAgent(AppConfig.userAgent);
                conn.followRedirects(followRedirect);
                // Default headers are applied first so that per-call headers with the same name,
                // set afterwards, replace them on the connection.
                Map<String, String> defaultHeaders = DownloaderSettings.getDefaultHeaders();
                if (defaultHeaders != null && !defaultHeaders.isEmpty()) {
                    for (Map.Entry<String, String> it: defaultHeaders.entrySet()) {
                        conn.header(it.getKey(), it.getValue());
                    }
                }
                if (headers != null && !headers.isEmpty()) {
                    for (Map.Entry<String, String> it: headers.entrySet()) {
                        String headerName = it.getKey();
                        String headerValue = it.getValue();
                        // Only a header named exactly Cookie, case included, is split into
                        // individual cookies by parseCookieHeader; a lowercase cookie key goes
                        // through as an ordinary header.
                        if (headerName.equals("Cookie")) {
                            Map<String, String> cookies = parseCookieHeader(headerValue);
                            conn.cookies(cookies);
                        } else {
                            conn.header(headerName, headerValue);
                        }
                    }
                }
                if (usePost) {
                    // Form data is attached only for POST; params given with any other method are
                    // not sent.
                    if (params != null && !params.isEmpty()) {
                        conn.data(params);
                    }
                    LOGGER.log(Level.FINE, "about to make POST request to url {0} with data {1}", new Object[]{url, params});
                    conn.method(Connection.Method.POST);
                } else {
                    LOGGER.log(Level.FINE, "about to make GET request to url {0}", url);
                    conn.method(Connection.Method.GET);
                }
                conn.timeout(AppConfig.DEFAULT_CONNECT_TIMEOUT);
                
                // log the request data
                LOGGER.fine(HtmlFetcher.describeRequest(conn));
                
                // With ignoreErrors false, jsoup throws an IOException subclass for error
                // statuses, which lands in the retry path below; with it true the error page is
                // parsed and returned.
                Connection.Response resp = conn.execute();
                doc = resp.parse();
                
                // Response cookies are merged into the caller's jar, replacing the values of
                // cookies that share a name.
                if (cookieJar != null) {
                    final Map<String, String> newCookies = resp.cookies();
                    cookieJar.putAll(newCookies);
                }
                
                if (responseCodeHolder != null) {
                    responseCodeHolder.setValue(resp.statusCode());
                }
                
                // log the response data
                LOGGER.fine(HtmlFetcher.describeResponse(conn));
                
                LOGGER.log(Level.FINE, "resp doc location: {0}", doc.location());
                LOGGER.log(Level.FINER, "About to print HTML Document from url: {0}", url);
                LOGGER.log(Level.FINER, "---start---\n{0}\n---end---", doc.outerHtml());
                
                break;
                
            } catch (IOException ex) {
                
                LOGGER.log(Level.SEVERE, "An IOException occurred connecting to : {0} with reason: {1}", new Object[]{url, ex.toString()});
                
                retryCount++;
                if (retryCount >= retriesLeft) {
                    throw ex;
                }
                
                LOGGER.log(Level.SEVERE, "About to do " + retryCount + " retry connection to : {0}", url);
                if (retryCount < retriesLeft) {
                    // do nothing to enforce a retry
                    continue;
                } else {
                    break;
                }
            }
        }
        
        return doc;
    }
    
    /**
     * Formats the request method, headers, cookies, data and redirect flag for FINE logging; it
     * reads conn.request(), so it reflects the settings applied just before execute.
     */
    private static String describeRequest(Connection conn) {
        if (conn == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Connection.Request req = conn.request();
        sb.append("Connection request details for ").append(req.url()).append("\n")
            .append("Request Method: ").append(req.method()).append("\n")
            .append("Headers: ").append(req.headers()).append("\n")
            .append("Cookies: ").append(req.cookies()).append("\n")
            .append("Data: ").append(req.data()).append("\n")
            .append("Follows Redirect: ").append(req.followRedirects());
        return sb.toString();
    }
    
    /**
     * Formats the response status, charset, content type, headers and cookies for FINE logging; it
     * runs after execute, since only then does conn.response() hold the received data.
     */
    private static String describeResponse(Connection conn) {
        if (conn == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Connection.Response resp = conn.response();
        sb.append("Connection response details for ").append(resp.url()).append("\n")
                .append("Request Method: ").append(resp.method()).append("\n")
                .append("Status: ").append(resp.statusCode()).append("\n")
                .append("Status Message: ").append(resp.statusMessage()).append("\n")
                .append("Charset: ").append(resp.charset()).append("\n")
                .append("Content-type: ").append(resp.contentType()).append("\n")
                .append("Headers: ").append(resp.headers()).append("\n")
                .append("Cookies: ").append(resp.cookies()).append("\n");
        return sb.toString();
    }
    
    /**
     * Fetches fresh into a new cookie map that collects the response cookies, so the returned
     * FetchResult carries both the document and the cookies the server set. No status code is
     * captured and the default body size limit applies; the cache is written but never read here.
     */
    public static FetchResult fetchResult(final String url,
            Map<String, String> headers,
            String method,
            Map<String, String> params,
            boolean ignoreErrors,
            boolean followRedirect, 
            boolean cacheResult) {
        Document doc;
        Map<String, String> cookies = new HashMap<>();

        Holder<Integer> responseCodeHolder = null;
        doc = fetchWithRetry(url, headers, method, params, ignoreErrors, followRedirect, cacheResult, cookies, responseCodeHolder, -1);
        if (cacheResult) {
            cacheDocument(url, doc, method);
        }

        return new FetchResult(doc, cookies);
    }
    
    /**
     * Shortest entry point used by the extractors: no extra headers, a null method and caching on.
     */
    public static Document loadDocument(final String url) {
         return loadDocument(url, (Map<String, String>)null);
    }
    
    public static Document loadDocument(final String url, Map<String, String> headers) {
        return loadDocument(url, headers, null, null, true);
    }
    
    public static Document loadDocument(final String url, Map<String, String> headers,
            String method, Map<String, String> params,
            boolean useCache) {
        return loadDocument(url, headers, method, params, useCache, -1);
    }
    
    /**
     * Returns the cached document when the method allows cache reads and useCache is set;
     * otherwise chooses the source by the url text. Urls starting with file: in any case are
     * converted through URI to a File. Urls starting with lowercase http that contain a colon go
     * to the network with errors not ignored and redirects followed. Anything else is read as a
     * local path, and a malformed file: URI surfaces as an IOException wrapping the
     * URISyntaxException.
     */
    @SneakyThrows
    public static Document loadDocument(final String url, Map<String, String> headers,
            String method, Map<String, String> params,
            boolean useCache, int maxBodySize) {
        
        Document doc;
        // Cache reads happen only when HttpRequestMethod reports a GET, or a HEAD while
        // AppConfig.cacheHeadRequests is on; other methods always load afresh.
        boolean canCache = HttpRequestMethod.isGet(method) || (HttpRequestMethod.isHead(method) && AppConfig.cacheHeadRequests);
        if (canCache && useCache) {
            doc = getCachedDocument(url);
            if (doc != null) {
                return doc;
            }
        }
        // decide whether to fetch document from a file, else how
        if (url.toLowerCase().startsWith("file:")) {
            
            // fetch from file
            try {
                File sourceDoc = new File(new URI(url));
                String charsetName = null;
                // A null charset name lets jsoup detect the encoding from a byte order mark or
                // meta tag, falling back to UTF-8.
                doc = Jsoup.parse(sourceDoc, charsetName);
            } catch (URISyntaxException ex) {
                throw new IOException(ex);
            }
            
        } else {
            
            if (url.contains(":") && url.startsWith("http")) {
                // fetch from internet
                doc = fetchWithRetry(url, headers, method, params, false, true, useCache, null, null, maxBodySize);
            } else {
                // anything else is treated as a plain file path
                File sourceDoc = new File(url);
                String charsetName = null;
                doc = Jsoup.parse(sourceDoc, charsetName);
            }
            
        }
        
        // When useCache is set, every loaded document, whether from a file or the network, goes
        // through cacheDocument, keyed by the url string as given.
        if (useCache) {
            cacheDocument(url, doc, method);
        }
        
        return doc;
    }
    
    /**
     * Writes nothing when caching is disabled in AppConfig or when url or doc is null. POST
     * results are stored only when cacheHeadRequests is on, while every other method, including
     * null, is stored; the entry goes through CacheWriter with the configured expiry and the
     * method.
     */
    private static void cacheDocument(String url, Document doc, String method) {
        if (!AppConfig.cacheEnabled) {
            return;
        }
        boolean canCache = AppConfig.cacheHeadRequests || !"POST".equalsIgnoreCase(method);
        if (url != null && doc != null && canCache) {
            CacheWriter.write(getCache(), url, doc, AppConfig.cacheExpiry, method);
        }
    }
    
    /**
     * Returns null when caching is disabled, so loadDocument falls through to a fresh load.
     */
    private static Document getCachedDocument(String url) {
        if (!AppConfig.cacheEnabled) {
            return null;
        }
        return getCache().get(url);
    }
    
    /**
     * Collects getUrlOf results from every non-script element in document order, duplicates kept.
     */
    public static List<String> getTextUrls(String docUrl) {
        List<String> textUrls = new ArrayList<>();
        Document doc = loadDocument(docUrl);
        Elements els = doc.getAllElements();
        for (Element el: els) {
            if (el.tagName().toLowerCase().equals("script")) {
                // never mind a text elements within the script tag
                continue;
            }
            final String imgUrl = getUrlOf(el);
            if (imgUrl != null && !imgUrl.trim().isEmpty()) {
                textUrls.add(imgUrl);
            }
        }
        return textUrls;
    }
    
    /**
     * Loads the page and returns its inline-script URLs as a new mutable list.
     */
    public static List<String> getScriptUrls(String docUrl) {
        final List<String> scriptUrls = new ArrayList<>();
        scriptUrls.addAll(extractScriptUrls(loadDocument(docUrl)));
        return scriptUrls;
    }

    /**
     * Collects urls of images, videos and urls found in script contents.
     * @param docUrl
     * @param getImages
     * @param getVideos
     * @param getScriptContentUrls
     * @return 
     */
    public static List<String> getMediaUrls(String docUrl, boolean getImages, boolean getVideos, boolean getScriptContentUrls) {
        // Output order is script-content URLs, then img URLs, then video and source URLs; only the
        // script part is de-duplicated, so a URL present both in a script and an img appears
        // twice.
        final List<String> mediaUrls = new ArrayList<>();
        final Document doc = loadDocument(docUrl);
        if (getScriptContentUrls) {
            mediaUrls.addAll(extractScriptUrls(doc));
        }
        if (getImages) {
            Elements eles = doc.select("img");
            for (Element e: eles) {
                String src = getUrlOf(e);
                if (src != null && !src.trim().isEmpty()) {
                    mediaUrls.add(src);
                }
            }
        }
        if (getVideos) {
            // Selects video elements and source elements that are direct children of a video, both
            // resolved through src by getUrlOf; a source under audio or picture is not included.
            Elements eles = doc.select("video, video > source");
            for (Element e: eles) {
                String src = getUrlOf(e);
                if (src != null && !src.trim().isEmpty()) {
                    mediaUrls.add(src);
                }
            }
        }
        return mediaUrls;
    }
    
    /**
     * Uses one document load to produce the script-content URLs followed by the same non-script
     * element scan as getTextUrls.
     */
    public static List<String> getAllUrls(String docUrl) {
        List<String> allUrls = new ArrayList<>();
        Document doc = loadDocument(docUrl);
        allUrls.addAll(extractScriptUrls(doc));
        Elements els = doc.getAllElements();
        for (Element el: els) {
            if (el.tagName().toLowerCase().equals("script")) {
                // never mind a text elements within the script tag
                continue;
            }
            final String imgUrl = getUrlOf(el);
            if (imgUrl != null && !imgUrl.trim().isEmpty()) {
                allUrls.add(imgUrl);
            }
        }
        return allUrls;
    }
    
    /**
     * Runs UrlDecoder.extractUrls over the text of each script element with non-blank content; the
     * LinkedHashSet drops repeats across all scripts while keeping first-seen order. Only inline
     * content is read, not a script's src attribute.
     */
    private static Set<String> extractScriptUrls(Document jsoupDoc) {
        final Set<String> scriptUrls = new LinkedHashSet<>();
        Elements scriptTags = jsoupDoc.getElementsByTag("script");
        for (Element scriptTag : scriptTags) {
            final String scriptContent = scriptTag.data();
            if (scriptContent != null && !scriptContent.trim().isEmpty()) {
                final List<String> foundUrls = UrlDecoder.extractUrls(scriptContent);
                scriptUrls.addAll(foundUrls);
            }
        }
        return scriptUrls;
    }

    /**
     * not necessarily an html url link tag like &lt;link href="..." /&gt;
     * @param el
     * @return the media, url link to load the media file, e.g. image url
     */
    public static String getUrlOf(Element el) {
        // Tag-to-attribute table: a and link use href; img, iframe, frame, embed, audio, video and
        // source use src; object uses data. Any other tag, e.g. div, logs at FINER and returns
        // null, which the scanning callers treat as having no URL.
        if (CacheWriter.matchesAny(true, el.tagName(), "a", "link")) {
            return el.absUrl("href");
        } else if (CacheWriter.matchesAny(true, el.tagName(), 
                "img", "iframe", "frame", "embed", "audio", "video", "source")) {

            return el.absUrl("src");
        } else if (CacheWriter.matchesAny(true, el.tagName(),
                "object")) {

            return el.absUrl("data");
        }
        LOGGER.log(Level.FINER, "cannot extract url attribute from {0}", el.tag());
        return null;
    }

    /**
     * Same tag table as getUrlOf but takes a bare tag name and returns the attribute name rather
     * than a resolved URL; an unknown tag logs at WARNING and returns null. Both tables must
     * change together when a tag is added.
     */
    public static String getUrlAttributeName(String tagName) {
        if (CacheWriter.matchesAny(true, tagName, "a", "link")) {
            return "href";
        } else if (CacheWriter.matchesAny(true, tagName,
                "img", "iframe", "frame", "embed", "audio", "video", "source")) {

            return "src";
        } else if (CacheWriter.matchesAny(true, tagName, "object")) {
            return "data";
        }
        LOGGER.log(Level.WARNING, "do not know url link tag attribute name for {0}", tagName);
        return null;
    }

    /**
     * @param docUrl
     * @return the list of "extra" document urls found on the docUrl page 
     * like those pointed by &lt;iframe&gt;, &lt;embed&gt; etc.
     */
    public static List<String> getEmbedUrls(String docUrl) {
        final List<String> furtherDocUrls = new ArrayList<>();
        final Document doc = loadDocument(docUrl);
        final Elements els = doc.getAllElements();
        for (Element el: els) {
            // Only frame-like containers count; their URL comes from src for iframe, frame and
            // embed and from data for object, via getUrlOf.
            if (CacheWriter.matchesAny(true, el.tagName(), 
                    "iframe", "frame", "embed", "object")) {
                
                final String furtherDocUrl = getUrlOf(el);
                if (furtherDocUrl != null && !furtherDocUrl.trim().isEmpty()) {
                    furtherDocUrls.add(furtherDocUrl);
                }
            }
        }
        return furtherDocUrls;
    }
    
    /**
     * Empties the shared cache but keeps its instance and size.
     */
    public static void clearCache() {
        HtmlFetcher.getCache().clear();
    }
    
    /**
     * Clears the current cache, first building a default-sized one if none exists yet, then
     * installs a new cache of newCacheSize from the configured implementation in place of the old
     * instance.
     */
    public static void resetCache(int newCacheSize) {
        HtmlFetcher.getCache().clear();
        cache = createCache(newCacheSize);
    }
    
    public static int getCacheSize() {
        return HtmlFetcher.getCache().size();
    }
    
    private static Cache<String, Document> getCache() {
        if (cache == null) {
            cache = createCache(AppConfig.cacheSize);
        }
        return cache;
    }
    
    /**
     * The implementation is picked by the document_cache_implementation setting and handed to
     * CacheFactory together with the size.
     */
    private static Cache<String, Document> createCache(int cacheSize) {
        String prop = DownloaderSettings.getProperty("document_cache_implementation");
        return CacheFactory.create(prop, cacheSize);
    }
    
    /**
     * Splits a Cookie header value on semicolons and on the first equal sign of each pair; names
     * are trimmed, values are kept as written. For a=1; b=2 the first pass stores a with 1 and
     * leaves " b=2", and the second stores b with 2 and stops because no semicolon remains. A
     * trailing segment without an equal sign ends the loop and is dropped.
     */
    private static Map<String, String> parseCookieHeader(String header) {
        Map<String, String> cookies = new HashMap<>();
        while (header.contains("=")) {
            int firstEqualSign = header.indexOf("=");
            int firstColon = header.indexOf(";");
            String cookieName = header.substring(0, firstEqualSign).trim();
            String cookieValue = (firstColon != -1) ? header.substring(firstEqualSign + 1, firstColon) : header.substring(firstEqualSign + 1, header.length());
            cookies.put(cookieName, cookieValue);
            header = header.substring(firstColon + 1, header.length());
            if (firstColon == -1) {
                break;
            }
        }
        return cookies;
    }
    
    /**
     * Parses the raw query string into a Map of String keys (input name)
     * and String values (input value).
     *
     * @param queryString An HTML-escaped query string (ampersand-separated key-value
     * pairs delimited by equal signs. No leading question mark.)
     * @param decode whether names and values are URL-decoded
     */
    private static Map<String, String> parseQueryString(String queryString, boolean decode) {
        Map<String, String> keyValuePairs = new LinkedHashMap<>();
        while (queryString.contains("=")) {
            int firstEqualSign = queryString.indexOf("=");
            int firstAmp = queryString.indexOf("&");
            
            String name = queryString.substring(0, firstEqualSign);
            String value = (firstAmp != -1) 
                    ? queryString.substring(firstEqualSign + 1, firstAmp) 
                    : queryString.substring(firstEqualSign + 1, queryString.length());
            
            if (decode) {
                try {
                    name = UrlDecoder.decode(name, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
                try {
                    value = UrlDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
            }
            
            keyValuePairs.put(name, value);
            
            queryString = queryString.substring(firstAmp + 1, queryString.length());
            if (firstAmp == -1) {
                break;
            }
        }

        return keyValuePairs;
    }
    
    /**
     * Rebuilds a start tag from the element name and each attribute in order, e.g. <img
     * src="p.png" alt="x">; values are inserted as stored and children are not included.
     */
    public static String openTagWithAttributes(Element el) {
        StringBuilder builder = new StringBuilder();
        builder.append("<").append(el.tagName());
        for (Attribute attr: el.attributes()) {
            builder.append(" ").append(attr.getKey()).append("=\"").append(attr.getValue()).append("\"");
        }
        builder.append(">");
        return builder.toString();
    }
    
    /**
     * Only the tag name, e.g. <div>, with no attributes.
     */
    public static String openTag(Element el) {
        StringBuilder builder = new StringBuilder();
        builder.append("<").append(el.tagName()).append(">");
        return builder.toString();
    }
    
    /**
     * Numbers only the elements that pass matchesAttributes, writing each start tag and the
     * LinkFormatter text of a LinkElement built from it. The FINE log runs for every element with
     * the count reached so far, so a non-matching element is logged under the previous number.
     */
    public static String describeMatchingElements(String docUrl, String tagName, Map<String, String> attributeNameValuePairs) {
        StringBuilder builder = new StringBuilder();
        Document doc = loadDocument(docUrl);
        Elements els = doc.getElementsByTag(tagName);
        int count = 0;
        for (Element el : els) {
            if (matchesAttributes(el, attributeNameValuePairs)) {
                count++;
                builder.append(count).append(". ").append(openTagWithAttributes(el));
                final LinkElement linkEl = new LinkElement(el);
                builder.append("\n").append(LinkFormatter.format(linkEl)).append("\n");
            }
            LOGGER.log(Level.FINE, "{0}. {1}", new Object[]{count, HtmlFetcher.openTagWithAttributes(el)});
        }
        return builder.toString();

    }

    /**
     * Requires every given attribute to equal the element's value exactly, and an empty or null
     * map matches all. Because jsoup returns an empty string for a missing attribute, a pair with
     * an empty value also matches elements lacking that attribute.
     */
    private static boolean matchesAttributes(Element el, Map<String, String> attributeNameValuePairs) {
        if (attributeNameValuePairs == null || attributeNameValuePairs.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, String> it : attributeNameValuePairs.entrySet()) {
            String attrName = it.getKey();
            String attrValue = it.getValue();
            String actualAttrValue = el.attr(attrName);
            if (!actualAttrValue.equals(attrValue)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Pairs a fetched document with the cookies collected while fetching it; fetchResult fills it
     * with the map that received the response cookies.
     */
    public static class FetchResult {
        
        private Document document;
        private Map<String, String> cookies;
        
        public FetchResult(Document doc, Map<String, String> cookies) {
            this.document = doc;
            this.cookies = cookies;
        }

        public Document getDocument() {
            return document;
        }

        public void setDocument(Document document) {
            this.document = document;
        }

        public Map<String, String> getCookies() {
            return cookies;
        }

        public void setCookies(Map<String, String> cookies) {
            this.cookies = cookies;
        }
        
        
    }
}
