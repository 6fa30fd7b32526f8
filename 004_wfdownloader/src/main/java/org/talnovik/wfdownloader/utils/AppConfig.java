package org.talnovik.wfdownloader.utils;

/**
 * Library-wide defaults. The fields are not final: the app changes the cache settings at run
 * time through DownloaderSettings.setProperty.
 */
public class AppConfig {

    // connections (HttpUtils, FileDownloader)
    public static int DEFAULT_CONNECT_TIMEOUT = 30_000;
    public static int DEFAULT_READ_TIMEOUT = 60_000;
    public static int DEFAULT_RETRY_COUNT = 2;
    public static int MAX_REDIRECTS = 10;
    public static boolean FOLLOW_REDIRECTS = true;
    public static String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    /**
     * Passed as the maximum length of fetched JSON; anything <= 0 means no limit.
     */
    public static int MAX_JSON_LENGTH = -1;

    // response cache of HttpUtils; expiry in seconds
    public static boolean CACHE_ENABLED = true;
    public static boolean CACHE_POST_RESPONSES = false;
    public static int DEFAULT_CACHE_SIZE = 500;
    public static long CACHE_EXPIRATION = 3600;

    // file downloads (FileDownloader)
    public static int BUFFER_SIZE = 8192;
    public static int MAX_RETRIES = 3;
    public static int CONTENT_LENGTH_RETRIES = 3;
    public static boolean USE_TIMED_STREAM = false;

    // link fetching
    public static boolean SKIP_INDIRECT = false;
    public static boolean keepReferralHistory = false;
    public static boolean defaultAllowByExtension = true;

    // document cache and page loads of HtmlFetcher; expiry in seconds
    public static boolean cacheEnabled = true;
    public static boolean cacheHeadRequests = false;
    public static int cacheSize = 100;
    public static long cacheExpiry = 600;
    public static int maxRetries = 3;
    public static int maxBodySize = 10 * 1024 * 1024;
    public static String userAgent = USER_AGENT;

    private AppConfig() {
    }
}
