/*
 * Parses URL strings (file name, extension, base URL, subdomain, query parameters), probes a URL's
 * content type or length, reads text bodies, and opens HttpURLConnection objects with headers,
 * form POST bodies and manual redirect following. Public overloads fill in timeouts from a WebLink
 * or from Defaults, and add a Referer for hotlink-protected links. The *WithRetry loops then call
 * fetchContentType or getContentLength, which look in the response cache before calling
 * openConnection. openConnection goes through connect and openFollowingRedirects, then hands the
 * connection to cacheResponse, which stores 2xx answers under the requested address. The cache is
 * a static field that getCache builds on first use and that resetCache replaces.
 */
package org.talnovik.wfdownloader.utils;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.WARNING;
import static java.util.logging.Logger.getLogger;
import static org.talnovik.wfdownloader.utils.Defaults.DEFAULT_CACHE_SIZE;
import static org.talnovik.wfdownloader.utils.Defaults.DEFAULT_CONNECT_TIMEOUT;
import static org.talnovik.wfdownloader.utils.Defaults.DEFAULT_READ_TIMEOUT;
import static org.talnovik.wfdownloader.utils.Defaults.DEFAULT_RETRY_COUNT;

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
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.talnovik.wfdownloader.linksfetcher.WebLink;

/**
 * Utility methods for handling http requests.
 *
 */
public class HttpUtils {

    private static final Logger logger = getLogger(HttpUtils.class.getName());
    /**
     * Response cache keyed by the requested address string. It stays null until getCache builds it
     * with DEFAULT_CACHE_SIZE, and resetCache swaps in a new one, so code reads it through
     * getCache rather than through this field.
     */
    private static ResponseCache<String, CachedResponse> cache;
    private static final String PATH_SEPARATOR = "/";
    /**
     * Only read by getDefaultHeaders and replaced by setDefaultHeaders. The request-building code
     * in this class takes its default headers from Settings.getDefaultHeaders(), not from this
     * field.
     */
    private static Map<String, String> defaultHeaders;

    /**
     * Gets the name of a file from a url.
     * @param fileUrl
     * @return
     */
    public static String getFileNameFromUrl(String fileUrl) {
        int qindex = fileUrl.indexOf("?");
        int endindex = (qindex != -1) ? qindex : fileUrl.length();
        int sindex = fileUrl.lastIndexOf(PATH_SEPARATOR, endindex - 1);
        String filename = fileUrl.substring(sindex + 1, endindex);

        //a file url like: http://site.example/path/myfile.txt/ should also work
        //so check if we have an empty filename
        try {
            if (filename.trim().equals("")) {
                int prevIndex = fileUrl.lastIndexOf(PATH_SEPARATOR, sindex - 1);
                filename = fileUrl.substring(prevIndex + 1, sindex);
            }
            // Decoding runs with UTF-8. If it reports an unsupported encoding, the fallback only
            // turns %20 into spaces and leaves every other escape as it was.
            filename = TextUtils.urlDecode(filename, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logger.log(Level.SEVERE, null, ex);
            filename = filename.replaceAll("%20", " ");
        }
        return filename;
    }

    public static String getFileExtension(String fileUrl) {
        String ext = "";
        String filename = getFileNameFromUrl(fileUrl);
        if (filename != null) {
            // Uses the last dot and keeps it in the result, so "archive.tar.gz" gives ".gz" and a
            // name without a dot gives "". Only the final path segment is searched, because the
            // query has already been cut off.
            int eindex = filename.lastIndexOf(".");
            ext = (eindex != -1) ? filename.substring(eindex) : "";
        }
        return ext;
    }

    private static void addHotlinkReferer(WebLink link) {
        // A null link is ignored here, but every caller in this class reads the link's fields
        // right afterwards, so callers still need a non-null link.
        if (link != null && link.isHotlinkProtected()) {
            addReferer(link);
        }
    }

    /**
     * Sets the referer to a baseUrl. This is used for sites that don't allow
     * hot linking/leeching.
     *
     * @param link
     *
     */
    public static void addReferer(WebLink link) {
        if (link == null) {
            return;
        }
        String webpage = link.getAddress();
        // The map is fetched before the check so that, when the link has none, the new map can be
        // attached to the link. Later calls to getConnectionPropertiesMap then return the map that
        // holds the Referer.
        Map<String, String> headersMap = link.getConnectionPropertiesMap();
        if (link.isHotlinkProtected()) {
            String refHeader = "Referer";
            if (headersMap == null) {
                headersMap = new HashMap<>();
                link.setConnectionPropertiesMap(headersMap);
            }
            if (headersMap.get(refHeader) == null) {
                headersMap.put(refHeader, getBaseUrl(webpage));
            }
        }
    }

    /**
     * Sets the referer to a baseUrl. This is used for sites that don't allow
     * hot linking/leeching.
     *
     * @param webpage
     * @param headersMap
     * @param allowMultipleReferer
     * @return
     */
    public static Map<String, String> addRefererHeader(String webpage, Map<String, String> headersMap, boolean allowMultipleReferer) {
        // Returns null, not the given map, when webpage is null or empty. A map holds one value
        // per key, so allowMultipleReferer true means an existing Referer is overwritten with the
        // base URL of webpage instead of kept.
        if (webpage != null && !webpage.isEmpty()) {
            String refHeader = "Referer";
            if (headersMap == null) {
                headersMap = new HashMap<>();
            }
            if (headersMap.get(refHeader) == null || allowMultipleReferer) {
                headersMap.put(refHeader, getBaseUrl(webpage));
            }
            return headersMap;
        }
        return null;
    }

    @SneakyThrows
    private static String fetchContentType(String webpage, Map<String, String> headersMap, String method, Map<String, String> postData, int connectTimeout, boolean getCachedValue) throws IOException {
        // Only strings with no colon are rejected here; anything else is parsed fully by new URL
        // inside openFollowingRedirects.
        if (!webpage.contains(":")) {
            throw new MalformedURLException(webpage + " is an invalid  url");
        }
        String ctype = getCachedContentType(webpage, getCachedValue);
        if (ctype != null) {
            return ctype;
        }
        HttpURLConnection conn = null;
        String contentType;
        try {
            // The connect timeout also serves as the read timeout. Because this goes through
            // openConnection, a 2xx answer carrying a type or length is cached under webpage, so
            // the next probe of the same address is answered from the cache without a request.
            conn = openConnection(webpage, connectTimeout, connectTimeout, method, headersMap, postData);
            contentType = conn.getContentType();
            int respCode = conn.getResponseCode();
            if (!getCachedValue) {
                throwIfErrorResponse(respCode);
            }
            conn.disconnect();
            logger.log(FINER, "{0} contenttype: {1} | respCode:{2}", new Object[]{webpage, contentType, respCode});
        } catch (Exception ex) {
            // The failure is logged and rethrown unchanged so the retry loops can decide whether
            // to try again; the finally block still disconnects.
            logger.log(Level.SEVERE, "An exception occurred while trying to get content-type of: {0}", webpage);
            throw ex;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return contentType;
    }

    public static String getContentType(String webpage, Map<String, String> headersMap) {
        return getContentTypeWithRetry(webpage, headersMap, DEFAULT_CONNECT_TIMEOUT, DEFAULT_RETRY_COUNT);
    }

    /**
     * The link must not be null. A timeout below 1 means the link has none set, so the default
     * connect timeout is used. The referer is added first so the header map read below already
     * contains it.
     */
    public static String getContentType(WebLink link) {
        addHotlinkReferer(link);
        int connectTimeout = link.getConnectionTimeOut();
        if (connectTimeout < 1) {
            connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        }
        return fetchContentTypeWithRetry(link.getAddress(), link.getConnectionPropertiesMap(), link.getRequestMethod(), link.getPostDataMap(), connectTimeout, DEFAULT_RETRY_COUNT);
    }

    @SneakyThrows
    public static String fetchContentTypeWithRetry(String webpage, Map<String, String> headersMap, String method, Map<String, String> postData, int connectTimeout, int maxRetry) {
        String contentType = null;
        IOException ioex = null;
        int attempt = 0;
        do {
            try {
                attempt++;
                contentType = fetchContentType(webpage, headersMap, method, postData, connectTimeout, false);
                ioex = null; //reset
            } catch (IOException ex) {
                ioex = ex;
                logger.log(Level.SEVERE, null, ex);
            }
        } while (ioex != null && attempt <= maxRetry); //ugly hack
        if (ioex != null) {
            throw ioex; //ugly but unthrusting
        }
        logger.log(FINE, "contenttype of {0}: {1}", new Object[]{webpage, contentType});
        return contentType;

    }

    /**
     * Null method and post data leave the request method at the connection's GET default and send
     * no body.
     */
    public static String getContentTypeWithRetry(String webpage, Map<String, String> headersMap, int connectTimeout, int maxRetry) {
        return fetchContentTypeWithRetry(webpage, headersMap, null, null, connectTimeout, maxRetry);
    }

    public static String getContentType(String webpage) {
        return getContentTypeWithRetry(webpage, null, DEFAULT_CONNECT_TIMEOUT, DEFAULT_RETRY_COUNT);
    }

    public static boolean isSubdomain(String webpageUrl) {
        // Only a site root, as decided by isSiteRoot, can count as a subdomain, so any URL with a
        // path returns false.
        if (!isSiteRoot(webpageUrl)) {
            return false;
        }
        String slash = "/";
        String dot = ".";
        if (!webpageUrl.endsWith(slash)) {
            webpageUrl += slash;
        }

        int firstDot = webpageUrl.indexOf(dot);
        int lastDot = webpageUrl.lastIndexOf(dot);
        int startIndex = webpageUrl.indexOf("://") + 3;
        if (firstDot == lastDot || lastDot == -1) {
            return false;
        }

        String dno = webpageUrl.substring(startIndex, firstDot).toLowerCase(); //sub domain no.
        if (!dno.equals("www") && !dno.equals("www2")) {
            return true;
        }
        if ((dno.equals("www") || dno.equals("www2"))
                && webpageUrl.indexOf(dot, firstDot + 1) != lastDot) {
            return true;
        }
        return false;
    }

    /**
     * With treatResponseCodeSeparately true, the cached type is returned whatever the stored
     * response code. With false, entries whose code isErrorResponseCode accepts are ignored. A
     * null result means "not cached" and sends the caller to the network, as does a disabled
     * cache.
     */
    private static String getCachedContentType(String address, boolean treatResponseCodeSeparately) {
        if (!Defaults.CACHE_ENABLED) {
            return null;
        }
        CachedResponse cr = getCache().get(address);
        if (cr == null) {
            return null;
        }
        int respCode = cr.getResponseCode();
        if (treatResponseCodeSeparately || (!isErrorResponseCode(respCode))) {
            return cr.getContentType();
        }
        return null;
    }

    /**
     * -1 stands both for "not cached" and for "length unknown". A cached entry whose stored length
     * is -1 therefore also yields -1, and getContentLength then makes a live request for it.
     */
    private static long getCachedContentLength(String address, boolean treatResponseCodeSeparately) {
        if (!Defaults.CACHE_ENABLED) {
            return -1;
        }
        CachedResponse cr = getCache().get(address);
        if (cr == null) {
            return -1;
        }
        int respCode = cr.getResponseCode();
        if (treatResponseCodeSeparately || (!isErrorResponseCode(respCode))) {
            return cr.getContentLength();
        }
        return -1;
    }

    public static CachedResponse getCachedResponse(String url) {
        if (!Defaults.CACHE_ENABLED) {
            return null;
        }
        // Returns the entry as stored, including its response code, or null when caching is
        // disabled or the address is absent. The address must match the key used when the response
        // was cached.
        return (CachedResponse) getCache().get(url);
    }

    /**
     * Checks if a given web address is an image or not. This is determined by
     * looking at the http header content-type received.
     *
     * @param link
     * @return true if the content-type indicates an image and false otherwise
     */
    public static boolean isImage(WebLink link) {
        // Same setup as getContentType(WebLink): the link must be non-null, the referer is added
        // first, and a link timeout below 1 is replaced by the default.
        addHotlinkReferer(link);
        int connectTimeout = link.getConnectionTimeOut();
        if (connectTimeout < 1) {
            connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        }
        return isImageWithRetry(link.getAddress(), link.getConnectionPropertiesMap(), link.getRequestMethod(), link.getPostDataMap(), connectTimeout, DEFAULT_RETRY_COUNT);

    }

    /**
     * Checks if a given web address is an image or not. This is determined by
     * looking at the http header content-type received.
     *
     * @param webpage
     * @return true if the content-type indicates an image and false otherwise
     */
    public static boolean isImage(String webpage) {
        return isImage(webpage, (Map<String, String>) null, DEFAULT_CONNECT_TIMEOUT, DEFAULT_RETRY_COUNT);
    }

    public static boolean isImage(String webpage, Map<String, String> headersMap) {
        return isImage(webpage, headersMap, DEFAULT_CONNECT_TIMEOUT, DEFAULT_RETRY_COUNT);
    }

    /**
     * Retries like fetchContentTypeWithRetry, with at most maxRetry + 1 calls. attempt is counted
     * after each call, so the retry message is logged from the second call onward with that call's
     * number.
     */
    @SneakyThrows
    public static boolean isImageWithRetry(String webpage, Map<String, String> headersMap, String method, Map<String, String> postData, int connectTimeout, int maxRetry) {
        String contentType = null;
        IOException ioex = null;
        int attempt = 0;
        do {
            try {
                contentType = fetchContentType(webpage, headersMap, method, postData, connectTimeout, false);
                ioex = null; //reset
            } catch (IOException ex) {
                ioex = ex;
                logger.log(Level.SEVERE, null, ex);
            }
            if (++attempt > 1) {
                logger.log(FINE, "{0} retry attempt at verify isImage for {1}", new Object[]{attempt, webpage});
            }
        } while (ioex != null && attempt <= maxRetry); //ugly hack

        if (ioex != null) {
            throw ioex; //ugly but unthrusting
        }
        // A server that sends no Content-Type header ends up here and counts as not an image
        // rather than as an error.
        if (contentType == null) {
            logger.log(FINE, "contenttype of {0} is null", webpage);
            return false;
        }

        contentType = contentType.toLowerCase();
        logger.log(FINE, "contenttype of {0}: {1}", new Object[]{webpage, contentType});

        // Substring matching on the lower-cased type: "image/webp" matches "image",
        // "application/svg+xml" matches "svg", and "text/html" matches nothing. The double
        // negation leaves the result of the OR as it is.
        return !(!(contentType.contains("image") || contentType.contains("jpg") || contentType.contains("jpeg") || contentType.contains("png")
                || contentType.contains("gif") || contentType.contains("bmp") || contentType.contains("svg")));
    }

    public static boolean isImage(String webpage, Map<String, String> headersMap, int connectTimeout, int maxRetry) {
        return isImageWithRetry(webpage, headersMap, null, null, connectTimeout, maxRetry);
    }

    /**
     * setDoOutput must come before getOutputStream, which refuses to open otherwise. The
     * Content-Length is the byte count of the string in the platform charset, the same charset the
     * OutputStreamWriter uses, so header and body agree; "a=1&b=x+y" is 9 bytes. A blank string
     * writes no body but still leaves output enabled.
     */
    private static HttpURLConnection writePostBody(HttpURLConnection conn, String queryString) throws IOException {
        conn.setDoOutput(true);
        conn.setDoInput(true);
        if (queryString != null && !queryString.trim().isEmpty()) {
            conn.setRequestProperty("Content-Length", "" + Integer.toString(queryString.getBytes().length));

            // Send request
            try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
                wr.write(queryString);
                wr.flush();
            }
        }
        return conn;
    }

    private static HttpURLConnection openFollowingRedirects(String url, Map<String, String> headersMap, String method, Map<String, String> postData, int connectTimeout, int readTimeout, int redirectCount) throws IOException, InterruptedException {
        // Builds one request and follows redirects by calling itself. Headers are set in this
        // order: User-Agent, then the Settings defaults, then headersMap. setRequestProperty
        // replaces earlier values, so a caller's header overrides a default, which in turn
        // overrides the built-in User-Agent. The last Content-Type seen is kept only to warn when
        // a POST body will not match it.
        final String PostMethod = "post";
        boolean isPost = method != null && method.toLowerCase().equals(PostMethod);
        URL actualUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) actualUrl.openConnection();
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", Defaults.USER_AGENT);

        // add default headers
        String contentType = null;
        String contentTypeHeaderName = "Content-Type";
        Map<String, String> defaultHeadersMap = Settings.getDefaultHeaders();
        if ((defaultHeadersMap != null) && (!defaultHeadersMap.isEmpty())) {
            for (Entry<String, String> entry : defaultHeadersMap.entrySet()) {
                String hname = entry.getKey();
                String hval = entry.getValue();
                conn.setRequestProperty(hname, hval);
                if (contentTypeHeaderName.equals(hname)) {
                    contentType = hval;
                }
            }
        }

        // add custom headers
        if (headersMap != null) {
            for (Entry<String, String> entry : headersMap.entrySet()) {
                String hname = entry.getKey();
                String hval = entry.getValue();
                conn.setRequestProperty(hname, hval);
                if (contentTypeHeaderName.equals(hname)) {
                    contentType = hval;
                }
            }
        }

        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (method != null) {
            conn.setRequestMethod(method);
        }
        String queryString;
        // A body is sent only for POST with non-empty post data. It is always form-urlencoded
        // UTF-8 from buildQueryString, whatever Content-Type header was set.
        if (isPost && (postData != null && !postData.isEmpty())) {
            if (contentType != null && !contentType.contains("urlencoded")) {
                logger.log(WARNING, "Content-Type of \"{0}\" for POST body data is not supported yet. Will use \"application/x-www-form-urlencoded\".", contentType);
            }
            queryString = buildQueryString(postData, null);

            conn = writePostBody(conn, queryString);
        }
        HttpURLConnection hConn = conn;
        int statusCode = ConnectionUtils.getResponseCode(hConn);
        // A 3xx with a Location header is followed only while the incremented count stays within
        // Defaults.MAX_REDIRECTS; past the limit, the 3xx connection itself is returned. The
        // follow-up is always a GET without a body but keeps headersMap. The finally block
        // disconnects the 3xx connection once the recursive call returns or throws.
        if ((statusCode / 100 == 3) && Defaults.FOLLOW_REDIRECTS) {
            String Location = hConn.getHeaderField("Location");
            if (Location != null) {
                redirectCount++;
                if (redirectCount <= Defaults.MAX_REDIRECTS) {
                    // start over again and follow redirects
                    try {
                        return openFollowingRedirects(Location, headersMap, "GET", null, connectTimeout, readTimeout, redirectCount);
                    } finally {
                        hConn.disconnect();
                    }
                }
            }
        } else if (statusCode == 404 || (statusCode >= 400 && statusCode < 500) || (statusCode == -1 && url.contains(" "))) {
            String exurl = hConn.getURL().toExternalForm();
            if (exurl.contains(" ")) {
                exurl = exurl.replace(" ", "%20");
                HttpURLConnection ehConn = openFollowingRedirects(exurl, headersMap, method, postData, connectTimeout, readTimeout, redirectCount);
                statusCode = ehConn.getResponseCode();
                if (statusCode == 404) {
                    ehConn.disconnect();
                    return hConn;
                }
                hConn.disconnect();
                return ehConn;
            }
        }
        return hConn;
    }

    private static HttpURLConnection connect(String address, Map<String, String> headersMap, String method, Map<String, String> postData, int connectTimeout, int readTimeout) throws IOException, InterruptedException {
        // The redirect count starts at 0 for every new request, so MAX_REDIRECTS limits each
        // request's chain on its own.
        return openFollowingRedirects(address, headersMap, method, postData, connectTimeout, readTimeout, 0); //start with 0 redirects
    }

    private static void cacheResponse(String address, HttpURLConnection conn, String requestMethod) {
        // Nothing is stored unless caching is on, the response carries a length or a type, the
        // request is not a POST while CACHE_POST_REQUESTS is off, and the code is 2xx. The key is
        // the requested address, not the redirect target, so a redirected request is found again
        // by its first URL. A null request method is cached like GET.
        if (!Defaults.CACHE_ENABLED) {
            return;
        }
        long contentLength = conn.getContentLengthLong();
        String contentType = conn.getContentType();
        //only cache a response when we have the contentType or the contentLength
        if (contentLength > -1 || contentType != null) {
            //we may not be interested in caching POST request responses
            if (!Defaults.CACHE_POST_REQUESTS && "POST".equalsIgnoreCase(requestMethod)) {
                return;
            }
            try {
                // Reading the response code can throw here. The error is logged and the response
                // is simply left out of the cache; the connection still reaches the caller.
                int responseCode = conn.getResponseCode();
                //only cache 2xx responses.
                if (responseCode / 100 == 2) {
                    //cache the response
                    CacheWriter.write(getCache(), address, new CachedResponse(conn), Defaults.CACHE_MAX_AGE, requestMethod);
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }
    }

    public static boolean isSiteRoot(String webpageUrl) {
        try {
            String baseUrl = getBaseUrl(webpageUrl);
            return webpageUrl.equals(baseUrl) || (webpageUrl + "/").equals(baseUrl);
        } catch (Exception ex) {
            return false;
        }

    }

    public static HttpURLConnection openConnection(String address, int connectTimeout, int readTimeout, String method, Map<String, String> headersMap, Map<String, String> postData) throws IOException, InterruptedException {
        // The returned connection belongs to the caller, who must disconnect it; the probing
        // methods in this class do so after reading what they need.
        if (!address.contains(":")) {
            throw new MalformedURLException(address + " is an invalid  url");
        }
        HttpURLConnection conn = connect(address, headersMap, method, postData, connectTimeout, readTimeout);
        cacheResponse(address, conn, method);
        return conn;
    }

    public static HttpURLConnection openConnection(String address, int connectTimeout, HttpRequestMethod method, Map<String, String> headersMap, Map<String, String> postData) throws IOException, InterruptedException {
        // The enum constant's name becomes the method string, and the one timeout is used for both
        // connect and read.
        return openConnection(address, connectTimeout, connectTimeout, method.name(), headersMap, postData);
    }

    public static HttpURLConnection openConnection(String address, int connectTimeout, Map<String, String> headersMap) throws IOException, InterruptedException {
        return openConnection(address, connectTimeout, connectTimeout, "GET", headersMap, null);
    }

    public static HttpURLConnection openConnection(String address, Map<String, String> headersMap) throws IOException, InterruptedException {
        return openConnection(address, DEFAULT_CONNECT_TIMEOUT, headersMap);
    }

    public static HttpURLConnection openConnection(WebLink link) throws IOException, InterruptedException {
        addHotlinkReferer(link);
        int timeout = link.getConnectionTimeOut();
        // A link timeout of 1 or more is used for both connect and read. Below 1, each falls back
        // to its own default.
        int readTimeout = (timeout < 1) ? DEFAULT_READ_TIMEOUT : timeout;
        int connectTimeOut = (timeout < 1) ? DEFAULT_CONNECT_TIMEOUT : timeout;
        return openConnection(link.getAddress(), connectTimeOut, readTimeout, link.getRequestMethod(), link.getConnectionPropertiesMap(), link.getPostDataMap());
    }

    public static String getDomainWithoutSubdomain(String webpageUrl) {
        if (!isSubdomain(webpageUrl)) {
            return null;
        }
        String slash = "/";
        String dot = ".";
        if (!webpageUrl.endsWith(slash)) {
            webpageUrl += slash;
        }

        String domainWithoutSubdomain;
        int firstDot = webpageUrl.indexOf(dot);
        int lastDot = webpageUrl.lastIndexOf(dot);
        int startIndex = webpageUrl.indexOf("://");
        if (firstDot == lastDot || lastDot == -1) {
            return null;
        }
        String startText;
        String endText;
        if (webpageUrl.indexOf("://www") != -1) {
            int index = webpageUrl.indexOf(dot, firstDot + 1);
            if (index != lastDot) {
                startText = webpageUrl.substring(startIndex, index + 1);
                endText = "://";
                domainWithoutSubdomain = webpageUrl.replace(startText, endText);
                return domainWithoutSubdomain;
            }
        }
        startText = webpageUrl.substring(startIndex, firstDot + 1);
        endText = "://";
        domainWithoutSubdomain = webpageUrl.replace(startText, endText);
        return domainWithoutSubdomain;
    }

    public static String stripSubdomain(String webpage) {
        if (isSubdomain(webpage) || (isSiteRoot(webpage) && webpage.indexOf('.') != webpage.lastIndexOf('.'))) {
            String s1 = "://.*?\\.";
            String s2 = "://";
            webpage = webpage.replaceFirst(s1, s2);
        }
        return webpage;
    }

    /**
     * Same cache rules as fetchContentType. With getCachedValue false, cached error entries are
     * skipped, and a live error response is disconnected before IOException is thrown. A cached
     * length of -1 never short-circuits, so such addresses always get a live request. A result of
     * -1 means the server sent no length.
     */
    @SneakyThrows
    private static long getContentLength(String webpage, Map<String, String> headersMap, String method, Map<String, String> postData, int connectTimeout, boolean getCachedValue) throws IOException {
        if (!webpage.contains(":")) {
            throw new MalformedURLException(webpage + " is an invalid  url");
        }
        long cl = getCachedContentLength(webpage, getCachedValue);
        if (cl > -1) {
            return cl;
        }
        HttpURLConnection conn = openConnection(webpage, connectTimeout, connectTimeout, method, headersMap, postData);

        int respCode = conn.getResponseCode();
        if (!getCachedValue && isErrorResponseCode(respCode)) {
            conn.disconnect();
            throwIfErrorResponse(respCode);
        }
        long contentLength = conn.getContentLengthLong();  //int's size is not enough
        conn.disconnect();
        return contentLength;
    }

    public static long getContentLength(String webpage, Map<String, String> headersMap) {
        return getContentLength(webpage, headersMap, DEFAULT_CONNECT_TIMEOUT, DEFAULT_RETRY_COUNT);
    }

    /**
     * Same retry count as fetchContentTypeWithRetry: at most maxRetry + 1 calls, counted after
     * each call, with the last IOException rethrown undeclared.
     */
    @SneakyThrows
    public static long getContentLengthWithRetry(String webpage, Map<String, String> headersMap, String method, Map<String, String> postData, int connectTimeout, int maxRetry) {
        long contentLength = -1;
        IOException ioex = null;
        int attempt = 0;
        do {
            try {
                contentLength = getContentLength(webpage, headersMap, method, postData, connectTimeout, false);
                ioex = null;
            } catch (IOException ex) {
                ioex = ex;
                logger.log(Level.SEVERE, null, ex);
            }
            attempt++;
        } while (ioex != null && attempt <= maxRetry);

        if (ioex != null) {
            throw ioex;
        }
        logger.log(FINE, "content-length of {0}: {1}", new Object[]{webpage, contentLength});
        return contentLength;
    }

    public static long getContentLength(String webpage, Map<String, String> headersMap, int connectTimeout, int maxRetry) {
        return getContentLengthWithRetry(webpage, headersMap, null, null, connectTimeout, maxRetry);
    }

    /**
     * Same link setup as getContentType(WebLink): a non-null link, the referer added first, and a
     * timeout below 1 replaced by the default.
     */
    public static long getContentLength(WebLink link) {
        addHotlinkReferer(link);
        int connectTimeout = link.getConnectionTimeOut();
        if (connectTimeout < 1) {
            connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        }
        return getContentLengthWithRetry(link.getAddress(), link.getConnectionPropertiesMap(), link.getRequestMethod(), link.getPostDataMap(), connectTimeout, DEFAULT_RETRY_COUNT);
    }

    public static String getBaseUrl(String webpage) {
        String dslash = "//";
        String slash = "/";
        String hostAndDomain = "";

        int startIndex = webpage.indexOf(dslash);
        int endIndex = webpage.indexOf(slash, startIndex == -1 ? 0 : startIndex + dslash.length());
        if (startIndex == -1 && endIndex == -1) {
            throw new IllegalArgumentException("The given webpage '" + webpage + "' is invalid or malformed");
        }
        if (endIndex == -1) {
            hostAndDomain = webpage.trim() + slash;

        } else {
            hostAndDomain = webpage.substring(0, 1 + endIndex);

        }
        return hostAndDomain;
    }

    public static boolean isHtml(WebLink link) {
        if (link.isHotlinkProtected()) {
            addHotlinkReferer(link);
        }
        // The link must be non-null, and a timeout below 1 falls back to the default connect
        // timeout.
        int connectTimeout = link.getConnectionTimeOut();
        connectTimeout = connectTimeout < 1 ? DEFAULT_CONNECT_TIMEOUT : connectTimeout;
        return isHtmlWithRetry(link.getAddress(), link.getConnectionPropertiesMap(), link.getRequestMethod(), link.getPostDataMap(), connectTimeout, DEFAULT_RETRY_COUNT);
    }

    /**
     * Retries like fetchContentTypeWithRetry. A missing Content-Type counts as not HTML. The
     * substring test accepts "text/html" and "application/xhtml+xml" alike.
     */
    @SneakyThrows
    public static boolean isHtmlWithRetry(String webpage, Map<String, String> headersMap, String method, Map<String, String> postData, int connectTimeout, int maxRetry) {
        String contentType = null;
        IOException ioex = null;
        int attempt = 0;
        do {
            try {
                contentType = fetchContentType(webpage, headersMap, method, postData, connectTimeout, false);
                ioex = null; //reset
            } catch (IOException ex) {
                ioex = ex;
                logger.log(Level.SEVERE, null, ex);
            }
            attempt++;
        } while (ioex != null && attempt <= maxRetry);

        if (ioex != null) {
            throw ioex;
        }
        if (contentType == null) {
            logger.log(FINE, "contenttype of {0} is null", webpage);
            return false;
        }

        contentType = contentType.toLowerCase();
        logger.log(FINE, "contenttype of {0}: {1}", new Object[]{webpage, contentType});

        return !(!(contentType.contains("html")));
    }

    public static boolean isHtml(String webpage, Map<String, String> headersMap, int connectTimeout, int maxRetry) {
        return isHtmlWithRetry(webpage, headersMap, null, null, connectTimeout, maxRetry);
    }

    public static boolean isHtml(String webpage) {
        return isHtml(webpage, (Map<String, String>) null, DEFAULT_CONNECT_TIMEOUT, DEFAULT_RETRY_COUNT);
    }

    public static boolean isHtml(String webpage, Map<String, String> headersMap) {
        return isHtml(webpage, headersMap, DEFAULT_CONNECT_TIMEOUT, DEFAULT_RETRY_COUNT);
    }

    public static String fetchText(String url, String expectedContentTypes, Map<String, String> headersMap) {
        // A null map is replaced with an empty one. fetchContent then adds the default User-Agent
        // to whichever map it receives, so a caller's map gains that key. The request is a GET
        // that follows redirects, has no size limit, and fails on an error response or when the
        // Content-Type does not contain expectedContentTypes.
        if (headersMap == null) {
            headersMap = new HashMap<>();
        }
        return fetchContent(url, expectedContentTypes, headersMap, "GET", null, false, true, -1, null);
    }

    public static String fetchJson(String url, Map<String, String> headersMap) {
        // "json" is matched as a substring of the lower-cased Content-Type, so "application/json;
        // charset=utf-8" passes.
        return fetchText(url, "json", headersMap);
    }

    public static String fetchXml(String url, Map<String, String> headersMap) {
        return fetchText(url, "xml", headersMap);
    }

    @SneakyThrows
    public static String fetchContent(String url, String expectedContentTypes, Map<String, String> headers, String method, Map<String, String> postData, boolean allowErrorResponse, boolean followRedirects, int fetchSize, ValueHolder<Integer> outResponseCode) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        // The User-Agent is put into the given map itself, not a copy, so the caller sees the
        // added entry.
        if (!headers.containsKey("User-Agent")) {
            headers.put("User-Agent", Defaults.USER_AGENT);
        }
        WebLink link = new WebLink(url, DEFAULT_CONNECT_TIMEOUT, headers);
        link.setRequestMethod(method);
        link.setPostDataMap(postData);

        HttpURLConnection conn = openConnection(link);
        conn.setDefaultUseCaches(false);

        conn.setInstanceFollowRedirects(followRedirects);

        StringBuilder content = new StringBuilder();
        boolean truncated = false;
        try {
        // The type check comes before the status check, so an error page with an unexpected type
        // fails with the content-type message even when allowErrorResponse is true. Matching is a
        // lower-cased substring test, and a missing Content-Type always fails.
        if (expectedContentTypes != null) {
            expectedContentTypes = expectedContentTypes.trim().toLowerCase();
            String contentType = conn.getContentType();
            if (contentType == null || !contentType.toLowerCase().contains(expectedContentTypes)) {
                throw new IOException("Wrong content-type received. The expected content-type should contain - "
                        + expectedContentTypes
                        + " while the actual content-type gotten is "
                        + contentType);
            }
        }
        if (!allowErrorResponse) {
            throwIfErrorResponse(conn.getResponseCode());
        }
        // outResponseCode receives the status only after both checks pass, so it is left untouched
        // when either one throws.
        if (outResponseCode != null) {
            outResponseCode.setValue(conn.getResponseCode());
        }
            // Error statuses are read from the error stream so their body can be returned when
            // allowed. A null stream gives "", and the finally block still disconnects.
            InputStream in = isErrorResponseCode(conn.getResponseCode()) ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return "";
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String l;
                // readLine drops line terminators, so lines are joined without separators. With
                // fetchSize 10 and the lines "abcdef" and "ghijkl", the length reaches 12, reading
                // stops, and "abcdefghij" is returned. A fetchSize of 0 or less reads everything.
                while ((l = r.readLine()) != null) {
                    content.append(l);
                    if (fetchSize > 0 && content.length() >= fetchSize) {
                        truncated = true;
                        break;
                    }
                }
            }
        } finally {
            conn.disconnect();
        }
        return truncated ? content.substring(0, fetchSize) : content.toString();
    }

    private static void throwIfErrorResponse(int responseCode) throws IOException {
        if (isErrorResponseCode(responseCode)) {
            throw new IOException("A http response code of " + responseCode + " received.");
        }
    }

    private static boolean isErrorResponseCode(int responseCode) {
        // Integer division makes this true for 400 through 999. 404 / 400 is 1 and 503 / 500 is 1,
        // while 302 and -1 divide to 0 under both and count as success.
        return responseCode / 400 == 1 || responseCode / 500 == 1;
    }

    public static String getFileNameFromContentDisposition(String contentDispositionString) {
        // Takes everything after the first "filename=" as the value. For the header attachment;
        // filename="a.pdf"; filename*=UTF-8''a.pdf, the trailing filename* part is cut off and the
        // quotes removed, giving a.pdf. A "filename=" at position 0 is not accepted. A header with
        // only filename*= gives null, since that text does not contain "filename=".
        String fname = null;
        if (contentDispositionString != null) {
            logger.log(FINER, "Debug::Content-Disposition:{0}", contentDispositionString);
            String fields = "filename=";
            int index = contentDispositionString.indexOf(fields);
            if (index > 0) {
                fname = contentDispositionString.substring(index + fields.length(), contentDispositionString.length()).trim();
                if (fname.contains("filename*=")) {
                    fname = fname.replaceFirst("\\s*;\\s*filename\\*=.+", "");
                }
                if (fname.startsWith("\"")) {
                    // An opening quote with no later quote leaves lastIndexOf at 0, so the value
                    // is rejected with a warning and null is returned. An empty unquoted value
                    // also gives null.
                    int quoteIndex = fname.lastIndexOf(0x22);
                    if (quoteIndex > 0) {
                        fname = fname.substring(1, quoteIndex);
                    } else {
                        logger.log(Level.WARNING, "couldn''t parse content disposition of: {0}", contentDispositionString);
                        fname = null;
                    }
                } else {
                    if (fname.isEmpty()) {
                        fname = null;
                    }
                }
            }
        }
        return fname;
    }

    public static String getContentDispositionFileName(HttpURLConnection conn) {
        String cdh = conn.getHeaderField("Content-Disposition");
        return getFileNameFromContentDisposition(cdh);
    }

    public static Map<String, String> parseQueryParams(String url) {
        String pdata = "";
        String amp = "&";
        String param = "=";
        Map<String, String> params = new LinkedHashMap<>();
        // Keeps keys in URL order through LinkedHashMap; a repeated key keeps its last value, and
        // values are not decoded. For "...?a=1&flag&b=2", "flag" has no "=" before the next "&"
        // and is skipped, giving {a=1, b=2}. A value may contain "=", so "a=x=y" maps a to "x=y".
        // A URL without a query gives an empty map.
        int indexOfQuestion = url.indexOf(0x3f);
        if (indexOfQuestion < 0) { //no params to parse
            return params;
        }
        pdata = url.substring(indexOfQuestion + 1);

        int pindex;
        int aindex;
        while (pdata.contains(param)) {
            pindex = pdata.indexOf(param);
            aindex = pdata.indexOf(amp);
            if (aindex != -1 && aindex < pindex) {
                pdata = pdata.substring(aindex + 1);
                continue;
            }
            String key = pdata.substring(0, pindex);
            String val = (aindex != -1) ? pdata.substring(pindex + 1, aindex) : pdata.substring(pindex + 1, pdata.length());
            params.put(key, val);
            if (aindex == -1) {
                break;
            }
            pdata = pdata.substring(aindex + 1, pdata.length());
        }
        return params;
    }

    /**
     * <p>
     * Builds a GET url by appending the key-value pairs of a map to a url as
     * query parameters.
     * </p>
     *
     * @param url
     * @param getForm
     * @return
     */
    public static String buildGetUrl(String url, Map<String, String> getForm) {
        if (getForm == null || getForm.isEmpty()) {
            logger.log(FINE, "unable to construct GET url due to missing params for {0}", url);
            return url;
        }
        final String encoding = "UTF-8";
        StringBuilder sb = new StringBuilder(url);
        sb.append('?');

        for (Iterator<Entry<String, String>> it = getForm.entrySet().iterator(); it.hasNext();) {
            Entry<String, String> entry = it.next();
            String name = entry.getKey();
            String value = entry.getValue();

            try {
                sb.append(URLEncoder.encode(name, encoding))
                        .append('=')
                        .append(URLEncoder.encode(value, encoding));
                if (it.hasNext()) {
                    sb.append('&');
                }
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }

        }
        logger.log(FINE, "constructed GET url: {0} from {1}", new Object[]{sb.toString(), url});
        return sb.toString();
    }

    public static String buildQueryString(Map<String, String> params, String encoding) {
        // A null map gives null, while an empty map gives "". The encoding defaults to UTF-8, and
        // an unknown encoding name ends in a RuntimeException wrapping
        // UnsupportedEncodingException. '&' is added only when another entry follows, so there is
        // never a trailing separator.
        if (params == null) {
            return null;
        }
        final String defEncoding = "UTF-8";
        if (encoding == null) {
            encoding = defEncoding;
        }
        StringBuilder sb = new StringBuilder();

        for (Iterator<Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
            Entry<String, String> entry = it.next();
            String name = entry.getKey();
            String value = entry.getValue();

            try {
                sb.append(URLEncoder.encode(name, encoding))
                        .append('=')
                        .append(URLEncoder.encode(value, encoding));
                if (it.hasNext()) {
                    sb.append('&');
                }
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }

        }
        return sb.toString();
    }

    private static String notSupported(Map<String, String> postData, String encoding) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * <p>
     * Checks that the host can connect to the internet. It does this by attempting to open a connection alternatively
     * with microsoft.com and google.com until a content-length is received or the given time has elapsed. If a
     * content-length is received then the internet connection is deemed to be online.
     *
     * @param maxWaitMillis the maximum time in milliseconds to keep trying the connection
     * @return
     */
    public static boolean isInternetAvailable(int maxWaitMillis) {
        // Alternates between the two test sites, starting with the second entry because attempt is
        // 1 on the first pass. Any attempt that ends with an IOException or a length of -1,
        // including a reachable site that sends no length, is followed by another, until a length
        // arrives or maxWaitMillis has passed. Time is checked only after an attempt, and one
        // attempt can block up to 20000 ms to connect and again to read, so the total can exceed
        // maxWaitMillis. Plain URL connections are used, without default headers, redirect
        // handling or caching.
        String[] testSites = {
            "http://www.google.com",
            "http://www.microsoft.com",};
        long contentLength = -1;
        int attempt = 0;
        int timeout = 20000;
        long startTime = System.currentTimeMillis();
        while (contentLength == -1) {
            String url = (++attempt % 2 == 0) ? testSites[0] : testSites[1];
            HttpURLConnection conn = null;
            try {
                URL site = new URL(url);
                conn = (HttpURLConnection) site.openConnection();
                conn.setUseCaches(false);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                contentLength = conn.getContentLengthLong();  //int's size is not enough
            } catch (IOException ex) {
                //ignore the exception; we deliberately want to fail silently if none of the hosts can be connected to
                logger.log(INFO, "Tried connecting to {0} but failed. Internet connection may be down", url);
            } finally {
                try {
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception ex) {
                }
            }
            long timeNow = System.currentTimeMillis();
            if (timeNow - startTime >= maxWaitMillis) {
                break;
            }
        }
        return contentLength > -1;

    }

    public static void clearCache() {
        // Goes through getCache, so the cache is created first if it did not exist yet.
        getCache().clear();
    }

    public static void resetCache(int newSize) {
        // The old cache is emptied before it is replaced. The implementation class name comes from
        // the setting "default_cache_implementation" and is passed to CacheFactory together with
        // newSize.
        getCache().clear();
        cache = createCache(newSize);
    }

    public static int getCacheSize() {
        return getCache().size();
    }

    private static ResponseCache<String, CachedResponse> createCache(int size) {
        String className = Settings.getProperty("default_cache_implementation");
        return CacheFactory.create(className, size);
    }

    private static ResponseCache<String, CachedResponse> getCache() {
        // Creates the cache with DEFAULT_CACHE_SIZE on first use; every cache lookup in this class
        // goes through here.
        if (cache == null) {
            cache = createCache(DEFAULT_CACHE_SIZE);
        }
        return cache;
    }

    public static Map<String, String> getDefaultHeaders() {
        return defaultHeaders;
    }

    public static void setDefaultHeaders(Map<String, String> defaultHeaders) {
        HttpUtils.defaultHeaders = defaultHeaders;
    }
}
