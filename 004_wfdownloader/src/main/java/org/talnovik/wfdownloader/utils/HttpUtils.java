/*
 * Static HTTP helpers for a downloader: string work on URLs (file names, base URLs, subdomains,
 * resolving relative links, query strings), probing a link's content type or length with retries,
 * and fetching a response body as text. All requests except the connectivity check go through
 * openConnection, which sets headers and an optional POST body, follows redirects itself, retries
 * 4xx URLs after encoding spaces, and then stores details of 2xx responses in a shared static
 * cache keyed by the requested URL. While caching is enabled, the content-type and content-length
 * probes read that cache first, so a URL opened once can be answered later without a new request.
 * WebLink variants first add a Referer for hotlink-protected links and use default timeouts when
 * the link's timeout is below 1. Retrying methods rethrow the last IOException undeclared, through
 * Lombok's SneakyThrows.
 */
package org.talnovik.wfdownloader.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.talnovik.wfdownloader.linksfetcher.WebLink;

public class HttpUtils {

    //determines if url is of the form http:// or https://
    private static final Pattern HTTP_PREFIX_PATTERN = Pattern.compile("^https?://");
    private static final Logger LOGGER = Logger.getLogger(HttpUtils.class.getName());
    /**
     * Created lazily by getCache with the default size and replaced by resetCache; shared by every
     * caller of this class.
     */
    private static Cache<String, HttpResponseInfo> cache;
    private static final String SLASH = "/";
    /**
     * Stored as given, not copied, so getDefaultHeaders returns the very map passed to
     * setDefaultHeaders.
     */
    private static Map<String, String> defaultHeaders;

    public static String getFileName(final String url) {
        int endIndex = url.indexOf("?") != -1 ? url.indexOf("?") : url.length();
        final int lastSlashIndex = url.lastIndexOf("/", endIndex - 1);
        String fileName = url.substring(lastSlashIndex + 1, endIndex);

        try {
            if (fileName.trim().equals("")) {
                fileName = url.substring(url.lastIndexOf("/", lastSlashIndex - 1) + 1, lastSlashIndex);
            }
            fileName = UrlDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            // If UTF-8 decoding is reported unsupported, only "%20" sequences are turned into
            // spaces; other escapes stay as they are.
            fileName = fileName.replaceAll("%20", " ");
        }
        return fileName;
    }

    public static String getFileExtension(final String url) {
        final String fileName = getFileName(url);
        String ext = "";
        if (fileName != null) {
            final int dotIndex = fileName.lastIndexOf(".");
            ext = dotIndex != -1 ? fileName.substring(dotIndex) : "";
        }
        return ext;
    }

    /**
     * Null-safe wrapper used by the WebLink methods before any request, so a hotlink-protected
     * link carries a Referer.
     */
    private static void applyHotlinkReferer(final WebLink webLink) {
        if (webLink != null && webLink.isHotlinkProtected()) {
            setReferer(webLink);
        }
    }

    public static void setReferer(final WebLink webLink) {
        if (webLink == null) {
            return;
        }
        final String url = webLink.getAddress();
        Map<String, String> hdrs = webLink.getHeaderPropertiesMap();
        if (webLink.isHotlinkProtected()) {
            final String key = "Referer";
            // The link may have no header map yet, so one is created and stored on the link before
            // the Referer is added to it.
            if (hdrs == null) {
                hdrs = new HashMap<String, String>();
                webLink.setHeaderPropertiesMap(hdrs);
            }
            if (hdrs.get(key) == null) {
                hdrs.put(key, getBaseUrl(url));
            }
        }
    }

    /**
     * Returns null when url is null or empty; otherwise returns hdrs (or a new map if hdrs is
     * null) with a Referer of url's base URL. The given map is changed in place, and an existing
     * Referer is replaced only when override is true.
     */
    public static Map<String, String> addReferer(final String url, Map<String, String> hdrs, boolean override) {
        Map<String, String> result = null;

        if (url != null && !url.isEmpty()) {
            final String key = "Referer";
            if (hdrs == null) {
                hdrs = new HashMap<String, String>();
            }
            if (hdrs.get(key) == null || override) {
                hdrs.put(key, getBaseUrl(url));
            }
            result = hdrs;
        }
        return result;
    }

    /**
     * One uncached probe: rejects strings without a colon, answers from the cache when possible,
     * else opens a connection and reads the Content-Type header, which may be null if the server
     * sends none. With disableError false, a 4xx or 5xx response code becomes an IOException.
     */
    @SneakyThrows
    private static String fetchContentTypeOnce(final String url, final Map<String, String> hdrs, final String httpReqType, final Map<String, String> postDataMap, final int timeoutConnection, final boolean disableError) throws IOException {
        if (!url.contains(":")) {
            throw new MalformedURLException(url + " is an invalid  url");
        }
        // A cache hit skips the network entirely; a cached entry with an error code is ignored
        // unless disableError is true.
        String contentType1 = getCachedContentType(url, disableError);
        if (contentType1 != null) {
            return contentType1;
        }
        HttpURLConnection conn = null;
        String contentType = "";
        try {
            // The same value is used as both connect and read timeout. openConnection also follows
            // redirects and caches a 2xx response, so the next probe for this URL can hit the
            // cache.
            conn = HttpUtils.openConnection(url, timeoutConnection, timeoutConnection, httpReqType, hdrs, postDataMap);
            contentType = conn.getContentType();
            final int respCode = conn.getResponseCode();
            if (!disableError) {
                throwIfErrorResponse(respCode);
            }
            conn.disconnect();
            LOGGER.log(Level.FINER, "{0} contenttype: {1} | respCode:{2}", new Object[]{url, contentType, respCode});
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return contentType;
    }

    /**
     * Plain GET probe with the configured default timeout and retry count.
     */
    public static String getContentType(final String url, final Map<String, String> hdrs) {
        return fetchContentTypeWithTimeouts(url, hdrs, AppConfig.DEFAULT_CONNECT_TIMEOUT, AppConfig.DEFAULT_RETRY_COUNT);
    }

    /**
     * The link's own timeout is used when it is 1 or more; 0 or a negative value falls back to the
     * default connect timeout.
     */
    public static String getContentTypeOf(final WebLink webLink) {
        applyHotlinkReferer(webLink);
        int timeout = webLink.getConnectionTimeOut();
        final int cTimeout = timeout < 1 ? AppConfig.DEFAULT_CONNECT_TIMEOUT : timeout;
        return fetchContentTypeWithRetry(webLink.getAddress(), webLink.getHeaderPropertiesMap(), webLink.getRequestMethod(), webLink.getPostDataMap(), cTimeout, AppConfig.DEFAULT_RETRY_COUNT);
    }

    /**
     * If an error code of 4xx or 5xx occurs, an IOException is thrown once the
     * retries are used up
     */
    @SneakyThrows
    public static String fetchContentTypeWithRetry(
            final String url,
            final Map<String, String> hdrs,
            final String httpReqType,
            final Map<String, String> postDataMap,
            final int connectTimeout,
            final int retryCount) {

        String contType = null;
        int tried = 0;
        IOException throwable = null;
        // Makes up to retryCount + 1 attempts with no pause between them, e.g. retryCount 2 allows
        // three tries. The flag is reset at the start of each attempt, so only the last attempt's
        // failure is rethrown.
        do {
            try {
                throwable = null;
                contType = fetchContentTypeOnce(url, hdrs, httpReqType, postDataMap, connectTimeout, false);
            } catch (IOException ex) {
                throwable = ex;
                LOGGER.log(Level.SEVERE, "Error getting content-type of " + url, ex);
            }
            tried++;
        } while (throwable != null && tried <= retryCount);

        if (throwable != null) {
            throw throwable;
        } else {
            LOGGER.log(Level.FINE, "contenttype of {0}: {1}", new Object[]{url, contType});
            return contType;
        }
    }

    /**
     * GET probe with explicit timeout and retry count; no request method or POST data.
     */
    public static String fetchContentTypeWithTimeouts(final String url, final Map<String, String> hdrs, final int timeout, final int retryCount) {
        return fetchContentTypeWithRetry(url, hdrs, null, null, timeout, retryCount);
    }

    /**
     * Probe with no extra headers and default timeout and retries.
     */
    public static String getContentTypeDefault(final String url) {
        return fetchContentTypeWithTimeouts(url, null, AppConfig.DEFAULT_CONNECT_TIMEOUT, AppConfig.DEFAULT_RETRY_COUNT);
    }

    public static boolean hasSubdomain(final String url) {
        if (!isValidUrl(url)) {
            return false;
        }

        final String slash = "/", period = ".";
        String url2;
        url2 = url.endsWith(slash) ? url : url + slash;
        final int firstDotPos, lastDotPos, schemePos;
        firstDotPos = url.indexOf(period);
        lastDotPos = url.lastIndexOf(period);
        final String www3 = "www2"; // third level domain of www2
        // Index of the first host character, just after "://".
        schemePos = url.indexOf("://") + 3;
        // Two or more dots are needed for a label before the top-level domain pair; a single dot
        // means a bare domain.
        if ((!(firstDotPos == lastDotPos) && lastDotPos != -1)) {
            final String str = url.substring(schemePos, firstDotPos).toLowerCase();
            if (str.equals("www") || str.equals(www3)) {
                //the url contains a www subdomain. investigate further
                //if there's another dot apart from the dot of the top level domain, then return true;
                if ((str.equals("www") || str.equals(www3)) && url.indexOf(period, firstDotPos + 1) != lastDotPos) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        };
        return false;
    }

    /**
     * Returns null when caching is off, when nothing is cached for the URL, or when the cached
     * code is an error code and the check is not disabled; callers treat null as a miss.
     */
    private static String getCachedContentType(final String url, final boolean disableErrorCheck) {
        if (!AppConfig.CACHE_ENABLED) {
            return null;
        }
        String ctype = null;
        final HttpResponseInfo rspInfo = getCache().get(url);
        if (rspInfo != null) {
            int respCode = rspInfo.getResponseCode();
            if (disableErrorCheck || !isErrorResponseCode(respCode)) {
                ctype = rspInfo.getContentType();
            }
        }
        return ctype;
    }

    /**
     * Same lookup rules as getCachedContentType, with -1 for a miss; fetchContentLength treats any
     * value of -1 as a miss and goes to the network.
     */
    private static long getCachedContentLength(final String url, final boolean disableErrorCheck) {
        if (!AppConfig.CACHE_ENABLED) {
            return -1;
        }

        long clen = -1;
        final HttpResponseInfo rspInfo = getCache().get(url);
        if (rspInfo != null) {
            int respCode = rspInfo.getResponseCode();
            if (disableErrorCheck || !isErrorResponseCode(respCode)) {
                clen = rspInfo.getContentLength();
            }
        }
        return clen;
    }

    /**
     * Returns the cached response associated with the given url or null if no
     * response is associated
     */
    public static HttpResponseInfo getCachedResponse(final String url) {
        HttpResponseInfo rspInfo = null;
        if (AppConfig.CACHE_ENABLED) {
            rspInfo = getCache().get(url);
        }
        return rspInfo;
    }

    /**
     * WebLink variant of isImage, with the same Referer and timeout defaults as getContentTypeOf.
     */
    public static boolean isImageLink(final WebLink webLink) {
        applyHotlinkReferer(webLink);
        int timeout = webLink.getConnectionTimeOut();
        final int cTimeout = timeout < 1 ? AppConfig.DEFAULT_CONNECT_TIMEOUT : timeout;
        return isImageWithRetry(webLink.getAddress(), webLink.getHeaderPropertiesMap(), webLink.getRequestMethod(), webLink.getPostDataMap(), cTimeout, AppConfig.DEFAULT_RETRY_COUNT);
    }

    public static boolean isImage(final String url) {
        return isImageWithTimeouts(url, null, AppConfig.DEFAULT_CONNECT_TIMEOUT, AppConfig.DEFAULT_RETRY_COUNT);
    }

    public static boolean isImageWithHeaders(final String url, final Map<String, String> headers) {
        return isImageWithTimeouts(url, headers, AppConfig.DEFAULT_CONNECT_TIMEOUT, AppConfig.DEFAULT_RETRY_COUNT);
    }

    /**
     * Same retry rules as fetchContentTypeWithRetry, logging each retry after the first attempt. A
     * missing content type gives false rather than an error.
     */
    @SneakyThrows
    public static boolean isImageWithRetry(final String url, final Map<String, String> headers, final String httpReqType, final Map<String, String> postDataMap, final int timeout, final int retryCount) {
        String contType = null;
        int tried = 0;
        IOException throwable = null;
        do {
            try {
                throwable = null;
                contType = fetchContentTypeOnce(url, headers, httpReqType, postDataMap, timeout, false);
            } catch (IOException ex) {
                throwable = ex;
                LOGGER.log(Level.SEVERE, "Error getting content-type of " + url, ex);
            }
            tried++;
            if (tried > 1) {
                LOGGER.log(Level.FINE, "{0} retry attempt at verify isImage for {1}", new Object[]{tried, url});
            }
        } while (throwable != null && tried <= retryCount);

        if (throwable != null) {
            throw throwable;
        } else {
            if (contType == null) {
                LOGGER.log(Level.FINE, "contenttype of {0} is null", url);
                return false;
            }
            contType = contType.toLowerCase();
            LOGGER.log(Level.FINE, "contenttype of {0}: {1}", new Object[]{url, contType});
            // Case-insensitive substring test, so "image/png" and also types like
            // "application/svg+xml" count as images.
            return contType.contains("image")
                    || contType.contains("jpg")
                    || contType.contains("jpeg")
                    || contType.contains("png")
                    || contType.contains("gif")
                    || contType.contains("bmp")
                    || contType.contains("svg");
        }
    }

    /**
     * No request method or POST data; the connection's default method is used.
     */
    public static boolean isImageWithTimeouts(final String url, final Map<String, String> headers, final int timeout, final int retryCount) {
        return isImageWithRetry(url, headers, null, null, timeout, retryCount);
    }

    /**
     * Must run before the response code is read, since the body can only be written while the
     * request is still being sent. A null or blank body sets up output but writes nothing.
     */
    private static HttpURLConnection writeRequestBody(HttpURLConnection httpCon, String postBody) throws IOException {
        httpCon.setDoOutput(true);
        final boolean allowInput = true;
        if (allowInput) {
            httpCon.setDoInput(true);
        }
        if (postBody != null && !postBody.trim().isEmpty()) {
            // Length in bytes of the default-charset encoding, which matches the bytes
            // OutputStreamWriter writes with that same default charset; for a URL-encoded body of
            // ASCII characters this equals the character count.
            httpCon.setRequestProperty("Content-Length", "" + Integer.toString(postBody.getBytes().length));
            try (OutputStreamWriter osw = new OutputStreamWriter(httpCon.getOutputStream())) {
                osw.write(postBody);
                osw.flush();
            }
        }
        return httpCon;
    }

    /**
     * Opens the connection and gets its response code, then follows a 3xx Location by calling
     * itself with GET and no body, counting hops in redirCount. The connection returned has
     * already been sent; callers must disconnect it.
     */
    private static HttpURLConnection openConnectionFollowingRedirects(final String url, final Map<String, String> hdrs, final String httpReqType, final Map<String, String> postDataMap, final int connectTimeout, final int readTimeout, int redirCount) throws IOException, InterruptedException {
        final boolean isPost = (httpReqType != null && httpReqType.toLowerCase().equals("post"));
        HttpURLConnection urlConn = (HttpURLConnection) new URL(url).openConnection();
        urlConn.setUseCaches(false);
        // Headers are applied in order User-Agent, DownloaderSettings defaults, then the caller's
        // headers, so a later value for the same key replaces an earlier one and the caller's
        // headers win.
        urlConn.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
        String contentType = null;
        final String contentTypeKey = "Content-Type";
        final Map<String, String> defaultHdrs = DownloaderSettings.getDefaultHeaders();
        if (defaultHdrs != null && !defaultHdrs.isEmpty()) {
            for (Map.Entry<String, String> entry : defaultHdrs.entrySet()) {
                final String key = entry.getKey(), value = entry.getValue();
                urlConn.setRequestProperty(key, value);
                if (contentTypeKey.equals(key)) {
                    contentType = value;
                }
            }
        }
        // Content-Type is matched case-sensitively; a key spelled "content-type" is still sent but
        // is not noticed for the POST warning.
        if (hdrs != null) {
            for (Map.Entry<String, String> entry : hdrs.entrySet()) {
                final String key = entry.getKey(), value = entry.getValue();
                urlConn.setRequestProperty(key, value);
                if (contentTypeKey.equals(key)) {
                    contentType = value;
                }
            }
        }
        urlConn.setConnectTimeout(connectTimeout);
        urlConn.setReadTimeout(readTimeout);
        // When no method is given, HttpURLConnection's default (GET) is used.
        if (httpReqType != null) {
            urlConn.setRequestMethod(httpReqType);
        }
        // A POST body is sent only for a non-empty map and is always form-URL-encoded in UTF-8,
        // whatever Content-Type the headers name.
        if (isPost && postDataMap != null && !postDataMap.isEmpty()) {
            if (contentType != null && !contentType.contains("urlencoded")) {
                LOGGER.log(Level.WARNING, "Content-Type of \"{0}\" for POST body data is not supported yet. Will use \"application/x-www-form-urlencoded\".", contentType);
            }
            urlConn = writeRequestBody(urlConn, buildQueryString(postDataMap, null));
        }

        int respCode = HttpResponses.getResponseCode(urlConn);
        //check if it's a 3xx redirect
        if (respCode / 100 == 3 && AppConfig.FOLLOW_REDIRECTS) {
            // Without a Location header the 3xx connection itself is returned.
            String newUrl = urlConn.getHeaderField("Location");
            //if a location was given
            if (newUrl != null) {
                // Once the count passes MAX_REDIRECTS the last 3xx connection is returned without
                // following it, e.g. with a limit of 5 the sixth redirect stops.
                redirCount++;
                if (redirCount <= AppConfig.MAX_REDIRECTS) {
                    try {
                        // The current connection is released in finally, after the next hop has
                        // been opened, whether or not that hop throws.
                        return openConnectionFollowingRedirects(newUrl, hdrs, "GET", null, connectTimeout, readTimeout, redirCount);
                    } finally {
                        urlConn.disconnect();
                    }
                }
            }
        } else if ((respCode == 404 || (respCode >= 400 && respCode < 500))
                || (respCode == -1 && url.contains(" "))) {//try with %20 if the url contains unescaped space
            // Any 4xx, or a -1 code for a URL with a space, is retried once with spaces written as
            // %20; a URL without spaces is returned as is.
            String newUrl = urlConn.getURL().toExternalForm();
            if (newUrl.contains(" ")) {
                newUrl = newUrl.replace(" ", "%20");
                final HttpURLConnection urlConn2 = openConnectionFollowingRedirects(newUrl, hdrs, httpReqType, postDataMap, connectTimeout, readTimeout, redirCount);
                // The encoded retry is kept unless it also returns 404; in that case it is dropped
                // and the first connection is returned.
                final boolean enc404 = urlConn2.getResponseCode() == 404;
                if (enc404) {
                    urlConn2.disconnect();
                } else {
                    urlConn.disconnect();
                    urlConn = urlConn2;
                }
            }
        }
        return urlConn;
    }

    /**
     * Starts the redirect chain with a hop count of 0.
     */
    private static HttpURLConnection openConnectionInternal(final String url, final Map<String, String> hdrs, final String httpReqType, final Map<String, String> postDataMap, final int timeoutMillis, final int readTimeoutMillis) throws IOException, InterruptedException {
        return openConnectionFollowingRedirects(url, hdrs, httpReqType, postDataMap, timeoutMillis, readTimeoutMillis, 0);
    }

    /**
     * Stores details of a response only when caching is on, its length or type is known, it is not
     * a POST (unless POST caching is enabled), and its code is 2xx. It is keyed by the requested
     * URL, not the final redirected one.
     */
    private static void cacheResponse(final String url, final HttpURLConnection urlConn, final String httpReqType) {
        if (!AppConfig.CACHE_ENABLED) {
            return;
        }
        //cache whatever details we can from the response
        final long contLen = urlConn.getContentLengthLong();
        final String contType = urlConn.getContentType();
        if (contLen > -1 || contType != null) {
            if (!AppConfig.CACHE_POST_RESPONSES && ("POST").equalsIgnoreCase(httpReqType)) {
                return;
            }
            // add to cache if and only if the response code is 2xx
            try {
                // Failure to read the code is logged and ignored, so a caching problem never makes
                // openConnection fail.
                final int respCode = urlConn.getResponseCode();
                boolean is2xx = respCode / 100 == 2;
                if (is2xx) {
                    HttpResponseInfo rspInfo = new HttpResponseInfo(urlConn);
                    CacheWriter.write(getCache(), url, rspInfo, AppConfig.CACHE_EXPIRATION, httpReqType);
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Valid urls have no path components. Therefore if a url is e.g.
     * http://www.abc.com/apage here "apage" is supposed to be a local file or
     * directory name
     */
    public static boolean isValidUrl(final String url) {
        boolean validUrl;
        try {
            final String url2 = getBaseUrl(url);
            validUrl = url.equals(url2) || (url + SLASH).equals(url2);
        } catch (Exception e) {
            //meaning the passed string doesn't represent a valid url
            validUrl = false;
        }
        return validUrl;
    }

    /**
     * Main entry for requests: checks for a colon, opens the connection with redirect handling,
     * then caches a 2xx response. The caller owns the returned connection and must disconnect it.
     */
    public static HttpURLConnection openConnection(final String url, final int timeoutMillis, final int readTimeoutMillis, final String httpReqType, final Map<String, String> hdrs, final Map<String, String> postDataMap) throws IOException, InterruptedException {
        if (!url.contains(":")) {
            throw new MalformedURLException(url + " is an invalid  url");
        }
        HttpURLConnection urlConn = openConnectionInternal(url, hdrs, httpReqType, postDataMap, timeoutMillis, readTimeoutMillis);
        cacheResponse(url, urlConn, httpReqType);
        return urlConn;
    }

    /**
     * Uses the enum's name as the method string and one timeout for both connect and read.
     */
    public static HttpURLConnection openConnectionWithMethod(final String url, final int timeout, final HttpRequestMethod httpReqType, final Map<String, String> hdrs, final Map<String, String> postDataMap) throws IOException, InterruptedException {
        return openConnection(url, timeout, timeout, httpReqType.name(), hdrs, postDataMap);
    }

    /**
     * GET with one timeout for both connect and read and no body.
     */
    public static HttpURLConnection openGetConnection(final String url, final int timeout, final Map<String, String> hdrs) throws IOException, InterruptedException {
        return HttpUtils.openConnection(url, timeout, timeout, "GET", hdrs, null);
    }

    public static HttpURLConnection openGetConnectionDefault(final String url, final Map<String, String> hdrs) throws IOException, InterruptedException {
        return HttpUtils.openGetConnection(url, AppConfig.DEFAULT_CONNECT_TIMEOUT, hdrs);
    }

    /**
     * A link timeout below 1 selects different defaults for connect and read; otherwise both use
     * the link's value.
     */
    public static HttpURLConnection openConnectionFor(final WebLink webLink) throws IOException, InterruptedException {
        applyHotlinkReferer(webLink);
        int timeout = webLink.getConnectionTimeOut();
        final int readTimeout = timeout < 1 ? AppConfig.DEFAULT_READ_TIMEOUT : timeout;
        final int connectTimeout = timeout < 1 ? AppConfig.DEFAULT_CONNECT_TIMEOUT : timeout;
        return openConnection(webLink.getAddress(), connectTimeout, readTimeout, webLink.getRequestMethod(), webLink.getHeaderPropertiesMap(), webLink.getPostDataMap());
    }

    /**
     * Returns the url without the subdomain
     *
     * @param url
     * @return null if the url does not have a sub-domain
     */
    public static String stripSubdomain(final String url) {
        String url2 = null;
        if (!hasSubdomain(url)) {
            return url2;
        }
        final String slash = "/", period = ".";
        final String urlWithSlash = url.endsWith(slash) ? url : url + slash;
        final int firstDotPos, lastDotPos, schemePos;
        firstDotPos = urlWithSlash.indexOf(period);
        lastDotPos = urlWithSlash.lastIndexOf(period);
        schemePos = urlWithSlash.indexOf("://");
        if ((!(firstDotPos == lastDotPos) && lastDotPos != -1)) {
            if (urlWithSlash.indexOf("://www") != -1) {
                final int pos2 = urlWithSlash.indexOf(period, firstDotPos + 1);
                if (pos2 != lastDotPos) {
                    // schemePos points at "://", so the text from "://" through the dot after the
                    // removed labels is replaced by "://".
                    url2 = urlWithSlash.replace(urlWithSlash.substring(schemePos, pos2 + 1), "://");
                } else {
                    url2 = urlWithSlash.replace(urlWithSlash.substring(schemePos, firstDotPos + 1), "://");
                }
            } else {
                url2 = urlWithSlash.replace(urlWithSlash.substring(schemePos, firstDotPos + 1), "://");
            }
        }
        return url2;
    }

    public static String normalizeDomain(String url) {
        if (hasSubdomain(url) || (isValidUrl(url) && url.indexOf('.') != url.lastIndexOf('.'))) {
            // The lazy match removes only up to the first dot after "://", i.e. one label.
            url = url.replaceFirst("://.*?\\.", "://");
        }
        return url;
    }

    /**
     * Same flow as fetchContentTypeOnce but for the length; the connection is disconnected in
     * finally even when the error check throws.
     */
    @SneakyThrows
    private static long fetchContentLength(final String url, final Map<String, String> hdrs, final String httpReqType, final Map<String, String> postDataMap, final int timeout, final boolean disableErrorCheck) throws IOException {
        if (!url.contains(":")) {
            throw new MalformedURLException(url + " is an invalid  url");
        }
        long len = getCachedContentLength(url, disableErrorCheck);
        if (len > -1) {
            return len;
        }
        HttpURLConnection urlConn;
        urlConn = openConnection(url, timeout, timeout, httpReqType, hdrs, postDataMap);
        try {
        //getResponseCode() makes actual connection attempt, so if it's an invalid url it will throw an IOException
        int respCode = urlConn.getResponseCode();
        if (!disableErrorCheck) {
            throwIfErrorResponse(respCode);
        }
        // getContentLengthLong returns -1 when the server sends no usable Content-Length.
        len = urlConn.getContentLengthLong();
        } finally {
            urlConn.disconnect();
        }
        return len;
    }

    public static long getContentLengthWithHeaders(final String url, final Map<String, String> hdrs) {
        return getContentLengthWithTimeouts(url, hdrs, AppConfig.DEFAULT_CONNECT_TIMEOUT, AppConfig.DEFAULT_RETRY_COUNT);
    }

    /**
     * Same retry rules as fetchContentTypeWithRetry: up to retryCount + 1 attempts, and the last
     * IOException is rethrown. A result of -1 means the length is unknown, not a failure.
     */
    @SneakyThrows
    public static long getContentLengthWithRetry(
            final String url,
            final Map<String, String> hdrs,
            final String httpReqType,
            final Map<String, String> postDataMap,
            final int timeout,
            final int retryCount) {

        long len = -1;
        int tried = 0;
        IOException throwable = null;
        do {
            try {
                throwable = null;
                len = fetchContentLength(url, hdrs, httpReqType, postDataMap, timeout, false);
            } catch (IOException ex) {
                throwable = ex;
                LOGGER.log(Level.SEVERE, null, ex);
            }
            tried++;
        } while (throwable != null && tried <= retryCount);

        if (throwable != null) {
            throw throwable;
        } else {
            LOGGER.log(Level.FINE, "content-length of {0}: {1}", new Object[]{url, len});
            return len;
        }
    }

    public static long getContentLengthWithTimeouts(final String url, final Map<String, String> hdrs, final int timeout, final int retryCount) {
        return getContentLengthWithRetry(url, hdrs, null, null, timeout, retryCount);
    }

    /**
     * WebLink variant with the same Referer and timeout defaults as getContentTypeOf.
     */
    public static long getContentLengthOf(final WebLink webLink) {
        applyHotlinkReferer(webLink);
        int timeout = webLink.getConnectionTimeOut();
        final int cTimeout = timeout < 1 ? AppConfig.DEFAULT_CONNECT_TIMEOUT : timeout;
        return getContentLengthWithRetry(webLink.getAddress(), webLink.getHeaderPropertiesMap(), webLink.getRequestMethod(), webLink.getPostDataMap(), cTimeout, AppConfig.DEFAULT_RETRY_COUNT);
    }

    /**
     * returns the base url.
     */
    public static String getBaseUrl(final String aUrl) {
        String result;
        final String slashes = "//", slash = "/";
        int fSlashes = aUrl.indexOf(slashes);
        int fSlash = aUrl.indexOf(slash, fSlashes == -1 ? 0 : fSlashes + slashes.length());
        // A string with neither "//" nor "/" (e.g. "a.com") is rejected with
        // IllegalArgumentException.
        boolean badUrl = fSlashes == -1 && fSlash == -1;
        if (badUrl) {
            throw new IllegalArgumentException("The given webpage '" + aUrl + "' is invalid or malformed");
        } else {
            if (fSlash == -1) {
                result = aUrl.trim() + SLASH;
            } else {
                result = aUrl.substring(0, 1 + fSlash);
            }
        }

        return result;
    }

    public static boolean isAbsoluteUrl(final String url) {
        return HTTP_PREFIX_PATTERN.matcher(url).find();
    }

    /**
     * An absolute http(s) child is returned unchanged; any other child needs an absolute parent or
     * IllegalArgumentException is thrown. The child is appended as given, so "./" or "../"
     * segments remain in the result.
     */
    public static String resolveUrl(final String parentUrlStr, final String childUrl) {
        if (isAbsoluteUrl(childUrl)) {
            return childUrl;
        }
        String result;
        if (isAbsoluteUrl(parentUrlStr)) {
            if (childUrl.startsWith("//")) {
                final String protocol = parentUrlStr.substring(0, parentUrlStr.indexOf("//"));
                result = protocol + childUrl;
            } else if (childUrl.startsWith("/")) {
                final int pos = parentUrlStr.indexOf("/", parentUrlStr.indexOf("//") + 2);
                if (pos == -1) {
                    result = parentUrlStr + childUrl;
                } else {
                    result = parentUrlStr.substring(0, pos) + childUrl;
                }
            } else {
                int pos = parentUrlStr.lastIndexOf("/");

                //check if it's the last slash from the double slashes following the protocol
                pos = parentUrlStr.indexOf("://") + 2 == pos ? -1 : pos;
                if (pos == -1) {
                    result = parentUrlStr + SLASH + childUrl;
                } else {
                    result = parentUrlStr.substring(0, pos) + SLASH + childUrl;
                }
            }
        } else {
            throw new IllegalArgumentException("The parent url must be in absolute form with the protocol given e.g. \"http://www.abc.com/apage.html\" where as \"" + parentUrlStr + "\" was given.");
        }

        return result;
    }

    /**
     * WebLink variant with the same Referer and timeout defaults as getContentTypeOf.
     */
    public static boolean isHtmlLink(final WebLink webLink) {
        if (webLink.isHotlinkProtected()) {
            applyHotlinkReferer(webLink);
        }
        int timeout = webLink.getConnectionTimeOut();
        final int cTimeout = timeout < 1 ? AppConfig.DEFAULT_CONNECT_TIMEOUT : timeout;
        return isHtmlWithRetry(webLink.getAddress(), webLink.getHeaderPropertiesMap(), webLink.getRequestMethod(), webLink.getPostDataMap(), cTimeout, AppConfig.DEFAULT_RETRY_COUNT);
    }

    /**
     * Same retry rules as fetchContentTypeWithRetry; a missing content type gives false.
     */
    @SneakyThrows
    public static boolean isHtmlWithRetry(
            final String url,
            final Map<String, String> hdrs,
            final String httpReqType,
            final Map<String, String> postDataMap,
            final int timeout,
            final int retryCount) {
        String contType = null;
        int tried = 0;
        IOException throwable = null;
        do {
            try {
                throwable = null;
                contType = fetchContentTypeOnce(url, hdrs, httpReqType, postDataMap, timeout, false);
            } catch (IOException ex) {
                throwable = ex;
                LOGGER.log(Level.SEVERE, "Error getting content-type of " + url, ex);
            }
            tried++;
        } while (throwable != null && tried <= retryCount);

        if (throwable != null) {
            throw throwable;
        } else {
            if (contType == null) {
                LOGGER.log(Level.FINE, "contenttype of {0} is null", url);
                return false;
            }
            contType = contType.toLowerCase();
            LOGGER.log(Level.FINE, "contenttype of {0}: {1}", new Object[]{url, contType});
            // Substring test, so both "text/html" and "application/xhtml+xml" count.
            return contType.contains("html");
        }
    }

    public static boolean isHtmlWithTimeouts(
            final String url,
            final Map<String, String> hdrs,
            final int timeout,
            final int retryCount) {
        return isHtmlWithRetry(url, hdrs, null, null, timeout, retryCount);
    }

    public static boolean isHtmlUrl(final String url) {
        return isHtmlWithTimeouts(url, null, AppConfig.DEFAULT_CONNECT_TIMEOUT, AppConfig.DEFAULT_RETRY_COUNT);
    }

    public static boolean isHtmlUrlWithHeaders(final String url, final Map<String, String> headers) {
        return isHtmlWithTimeouts(url, headers, AppConfig.DEFAULT_CONNECT_TIMEOUT, AppConfig.DEFAULT_RETRY_COUNT);
    }

    /**
     * Fetches the given http link and returns its output.This method is primary
     * intended for text retrieval.
     *
     * @param expectedContentType The content-type expected in the response. A
     * {@link IOException} is thrown if the type does not match or pass null to
     * skip the test
     * @return the http response
     */
    public static String fetchText(final String link, final String expectedContentType, final Map<String, String> headers) throws IOException, InterruptedException {
        // A GET that follows redirects, throws on 4xx/5xx and has no length limit.
        return fetchContent(link, expectedContentType, headers != null ? headers : new HashMap<String, String>(), "GET", null, false, true, -1, null);
    }

    public static String fetchJson(final String link, final Map<String, String> headers) throws IOException, InterruptedException {
        // Type check is a substring match, so "application/json; charset=utf-8" passes.
        return fetchText(link, "json", headers);
    }

    public static String fetchXml(final String link, final Map<String, String> headers) throws IOException, InterruptedException {
        return fetchText(link, "xml", headers);
    }

    /**
     * Fetches the given http link and returns its output.This method is
     * primarily intended for text retrieval.Text fetched is in UTF-8 character
     * encoding.
     *
     * @param expectedContentType The content-type expected in the response. A
     * {@link IOException} is thrown if the type does not match or pass null to
     * skip the test
     * @param headers Optional http request headers
     * @param requestMethod Optional http request method e.g. GET, HEAD, POST
     * @param postDataMap Data for http POST requests
     * @param alwaysFetch if true, 4xx and 5xx response codes do not cause an
     * IOException to be thrown
     * @param maxLength specifies the maximum length of data allowed to be
     * fetched. useful when total data may not be known. pass anything <= 0 to
     * turn off this limit.
     * @param respCode if not null, receives the http response code
     * @return the http response
     */
    public static String fetchContent(final String link, final String expectedContentType, final Map<String, String> headers, final String requestMethod, final Map<String, String> postDataMap, final boolean alwaysFetch, final boolean followRedirects, final int maxLength, final Holder<Integer> respCode) throws IOException, InterruptedException {
        // A caller's map is changed in place: a User-Agent is added to it when absent.
        final Map<String, String> headers2 = headers != null ? headers : new HashMap<String, String>();
        final String userAgentKey = "User-Agent";
        if (!headers2.containsKey(userAgentKey)) {
            headers2.put(userAgentKey, AppConfig.USER_AGENT);
        }
        // Going through a WebLink lets openConnectionFor apply its timeout defaults, redirect
        // handling and caching.
        final WebLink webLink = new WebLink(link, AppConfig.DEFAULT_CONNECT_TIMEOUT, headers2);
        webLink.setRequestMethod(requestMethod);
        webLink.setPostDataMap(postDataMap);
        final HttpURLConnection urlConn = openConnectionFor(webLink);
        urlConn.setDefaultUseCaches(false);
        urlConn.setInstanceFollowRedirects(followRedirects);
        boolean stop = false;
        final StringBuilder sb = new StringBuilder();
        try {
        // The type check runs before the status check, so a wrong type throws even for an error
        // response.
        if (expectedContentType != null) {
            final String canonicalExpectedType;
            canonicalExpectedType = expectedContentType.trim().toLowerCase();
            final String receivedType = urlConn.getContentType();
            //throw an IOException if the received content-type does not contain the expected one
            if (receivedType == null || !receivedType.toLowerCase().contains(canonicalExpectedType)) {
                throw new IOException("Wrong content-type received. The expected content-type should contain - " + canonicalExpectedType + " while the actual content-type gotten is " + receivedType);
            }
        }

        // With alwaysFetch true, an error response is read from the error stream instead of
        // throwing.
        if (!alwaysFetch) {
            throwIfErrorResponse(urlConn.getResponseCode());
        }
        if (respCode != null) {
            respCode.setValue(urlConn.getResponseCode());
        }

        final String encoding = "UTF-8";
        // The error stream can be null, e.g. when an error response has no body; then "" is
        // returned and the finally still disconnects.
        final InputStream in = isErrorResponseCode(urlConn.getResponseCode()) ? urlConn.getErrorStream() : urlConn.getInputStream();
        if (in == null) {
            return "";
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, encoding))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                // readLine drops line endings, so lines are joined without separators. Reading
                // stops once the length reaches maxLength and the result is cut to exactly
                // maxLength: lines "abcdef" and "ghijkl" with a limit of 10 give "abcdefghij".
                if (maxLength > 0 && sb.length() >= maxLength) {
                    stop = true;
                    break;
                }
            }
        }
        } finally {
            urlConn.disconnect();
        }
        //limit the number of characters based on a max length if specified
        return stop ? sb.substring(0, maxLength) : sb.toString();
    }

    /**
     * Turns a code that isErrorResponseCode accepts into an IOException carrying the code.
     */
    private static void throwIfErrorResponse(final int respCode) throws IOException {
        if (isErrorResponseCode(respCode)) {
            throw new IOException("A http response code of " + respCode + " received.");
        }
    }

    /**
     * Integer division makes this true for 400 through 999; 2xx, 3xx and -1 give false.
     */
    private static boolean isErrorResponseCode(final int respCode) {
        return (respCode / 400 == 1 || respCode / 500 == 1);
    }

    /**
     * Reads the filename= value of a Content-Disposition header. For attachment; filename="a
     * b.txt" it returns a b.txt; it returns null for a null header, no filename= parameter, an
     * empty value or an unmatched opening quote.
     */
    public static String parseFileNameFromDisposition(final String contentDisposition) {
        String fileName = null;
        if (contentDisposition != null) {
            LOGGER.log(Level.FINER, "Debug::Content-Disposition:{0}", contentDisposition);
            int pos = contentDisposition.indexOf("filename=");
            // Requires filename= after the start; a header that begins with it yields null.
            // filename*= alone does not match, since the star separates the name from the equals
            // sign.
            if (pos > 0) {
                fileName = contentDisposition.substring(pos + "filename=".length(), contentDisposition.length()).trim();
                if (fileName.contains("filename*=")) {
                    // Drops a trailing ; filename*=... part so only the plain value remains, e.g.
                    // "x.txt"; filename*=UTF-8''y.txt keeps "x.txt".
                    fileName = fileName.replaceFirst("\\s*;\\s*filename\\*=.+", "");
                }
                // The text up to the last quote is taken; an unquoted value runs to the end of the
                // header.
                if (fileName.startsWith("\"")) {
                    pos = fileName.lastIndexOf("\"");
                    if (pos > 0) {
                        fileName = fileName.substring(1, pos);
                    } else {
                        fileName = null;
                        LOGGER.log(Level.WARNING, "couldn''t parse content disposition of: {0}", contentDisposition);
                    }
                } else if (fileName.isEmpty()) {
                    fileName = null;
                }
            }
        }
        return fileName;
    }

    /**
     * Returns null when the connection has no Content-Disposition header.
     */
    public static String getDispositionFileName(final HttpURLConnection urlConn) {
        final String contDisp = urlConn.getHeaderField("Content-Disposition");
        return parseFileNameFromDisposition(contDisp);
    }

    /**
     * Splits the text after the first "?" into name/value pairs in their original order, without
     * URL-decoding. Repeated names keep the last value, and an empty or missing query gives an
     * empty map.
     */
    public static Map<String, String> parseQueryParams(final String url) {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final int pos = url.indexOf('?');
        if (pos < 0) {
            return params;
        }
        String queryStr = url.substring(pos + 1);
        while (queryStr.contains("=")) {
            final int equalPos = queryStr.indexOf("=");
            final int andPos = queryStr.indexOf("&");
            // A piece with no "=" before the next "&" is skipped: "a=1&b&c=3" yields a=1 and c=3.
            if (andPos != -1 && andPos < equalPos) {
                queryStr = queryStr.substring(andPos + 1);
                continue;
            }
            String name = queryStr.substring(0, equalPos);
            String value = andPos != -1 ? queryStr.substring(equalPos + 1, andPos) : queryStr.substring(equalPos + 1, queryStr.length());
            params.put(name, value);
            if (andPos == -1) {
                break;
            }
            queryStr = queryStr.substring(andPos + 1, queryStr.length());
        }
        return params;
    }

    /**
     * Appends "?" and the URL-encoded pairs in the map's iteration order; URLEncoder writes spaces
     * as "+". A null or empty map returns the URL unchanged.
     */
    public static String buildGetUrl(final String url, final Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            LOGGER.log(Level.FINE, "unable to construct GET url due to missing params for {0}", url);
            return url;
        }
        final String ENCODING = "UTF-8";
        StringBuilder sb = new StringBuilder(url);
        sb.append('?');
        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                sb.append(URLEncoder.encode(key, ENCODING))
                        .append('=')
                        .append(URLEncoder.encode(value, ENCODING));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            if (iter.hasNext()) {
                sb.append('&');
            }
        }
        LOGGER.log(Level.FINE, "constructed GET url: {0} from {1}", new Object[]{sb.toString(), url});
        return sb.toString();
    }

    /**
     * Same encoding as buildGetUrl but without the URL or "?"; a null map gives null, an empty map
     * gives "". An unknown encoding name becomes a RuntimeException.
     */
    public static String buildQueryString(final Map<String, String> params, final String encoding) {
        String queryStr = null;
        if (params == null) {
            return queryStr;
        }
        final String encodingToUse = encoding == null ? "UTF-8" : encoding;
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                sb.append(URLEncoder.encode(key, encodingToUse))
                        .append('=')
                        .append(URLEncoder.encode(value, encodingToUse));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            if (iter.hasNext()) {
                sb.append('&');
            }
        }
        queryStr = sb.toString();
        return queryStr;
    }

    /**
     * Throws UnsupportedOperationException for any arguments.
     */
    private static String notSupported(Map<String, String> params, String encoding) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Checks if the internet is accessible within the given amount of time in
     * milliseconds. Returns false if it fails to do so.
     *
     * @param timeout
     * @return false if the internet is unreachable before the given timeout is
     * reached
     */
    public static boolean isInternetAvailable(final int timeout) {
        final String link1 = "http://www.google.com", link2 = "http://www.microsoft.com";
        long clen = -1;
        String nextLink = link1;
        HttpURLConnection conn;
        // Each attempt's connect and read timeout is clamped to 1..20000 ms, e.g. a timeout of
        // 50000 gives 20000 per attempt.
        int tries = 0, connTimeout = Math.max(1, Math.min(20_000, timeout));
        long now = System.currentTimeMillis();
        while (clen == -1) {
            // tries is 1 on the first pass, so the second host is tried first and the two
            // alternate after that, with no pause between attempts.
            nextLink = (++tries % 2 == 0) ? link1 : link2;
            conn = null;
            try {
                conn = (HttpURLConnection) new URL(nextLink).openConnection();
                conn.setUseCaches(false);
                conn.setConnectTimeout(connTimeout);
                conn.setReadTimeout(connTimeout);
                conn.getResponseCode();
                // Any response, whatever its code, counts as success; the max with 0 keeps an
                // unknown length of -1 from continuing the loop.
                clen = Math.max(0, conn.getContentLengthLong());
            } catch (IOException ex) {
                LOGGER.log(Level.INFO, "Tried connecting to {0} but failed. Internet connection may be down", nextLink);
            } finally {
                try {
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                }
            }
            long now2 = System.currentTimeMillis();
            int lapse = (int) (now2 - now);
            // Elapsed time is checked only after an attempt, so the whole call can run past
            // timeout by up to one attempt.
            if (lapse >= timeout) {
                break;
            }
        }
        return clen > -1;
    }

    /**
     * Empties the current cache but keeps its implementation and capacity.
     */
    public static void clearCache() {
        getCache().clear();
    }

    /**
     * Empties the old cache, creating it first if needed, then swaps in a new one of the given
     * size.
     */
    public static void resetCache(int size) {
        getCache().clear();
        cache = createCache(size);
    }

    public static int getCacheSize() {
        return getCache().size();
    }

    /**
     * The implementation is chosen by the default_cache_implementation setting and passed to
     * CacheFactory with the size.
     */
    private static Cache<String, HttpResponseInfo> createCache(int size) {
        final String impl = DownloaderSettings.getProperty("default_cache_implementation");
        return CacheFactory.create(impl, size);
    }

    /**
     * Lazily builds the cache at the default size on first use, so every cache method can be
     * called before any setup.
     */
    private static Cache<String, HttpResponseInfo> getCache() {
        if (cache == null) {
            cache = createCache(AppConfig.DEFAULT_CACHE_SIZE);
        }
        return cache;
    }

    /**
     * @return the defaultHeaders
     */
    public static Map<String, String> getDefaultHeaders() {
        return defaultHeaders;
    }

    /**
     * Stores the given map itself; later changes to it are seen through getDefaultHeaders.
     */
    public static void setDefaultHeaders(final Map<String, String> hdrs) {
        defaultHeaders = hdrs;
    }
}
