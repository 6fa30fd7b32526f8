/*
 * Keeps the library's properties in one static Properties object. setProperty stores every key,
 * and only three keys also change AppConfig fields. Those fields tune the response cache and the
 * document cache, so settings take effect through the shared static state. Any other key, such as
 * the cache implementation names, is only stored for getProperty. loadProperties sends each loaded
 * entry through setProperty, and init resets to the built-in defaults. Cache clearing and the size
 * queries delegate to HttpUtils and HtmlFetcher.
 */
package org.talnovik.wfdownloader.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's property store and cache control. Properties that tune the library:
 * cache_http_connections, cache_http_documents (true/false), cache_items_ttl (seconds),
 * default_cache_implementation, document_cache_implementation (lru or none).
 */
public class DownloaderSettings {

    private static final Logger LOGGER = Logger.getLogger(DownloaderSettings.class.getName());
    private static final Properties PROPERTIES = new Properties();

    private DownloaderSettings() {
    }

    /**
     * Starts from empty properties and the built-in defaults.
     */
    public static synchronized void init() {
        // Only these four AppConfig fields are reset; sizes and the other fields keep their
        // current values.
        PROPERTIES.clear();
        AppConfig.CACHE_ENABLED = true;
        AppConfig.cacheEnabled = true;
        AppConfig.CACHE_EXPIRATION = 3600;
        AppConfig.cacheExpiry = 600;
    }

    /**
     * A null stream is ignored.
     */
    public static void loadProperties(InputStream in) throws IOException {
        if (in == null) {
            return;
        }
        Properties loaded = new Properties();
        // The caller's stream is closed here once loading ends.
        try (InputStream is = in) {
            loaded.load(is);
        }
        // Each entry goes through setProperty, so cache switches in the file take effect just as
        // direct calls do.
        for (String key : loaded.stringPropertyNames()) {
            setProperty(key, loaded.getProperty(key));
        }
    }

    public static synchronized String getProperty(String key) {
        return PROPERTIES.getProperty(key);
    }

    public static synchronized void setProperty(String key, String value) {
        // The raw value is stored before it is parsed, so a bad ttl stays in PROPERTIES even when
        // its parse throws. A null key or value makes Properties throw NullPointerException.
        PROPERTIES.setProperty(key, value);
        switch (key) {
            case "cache_http_connections":
                // parseBoolean yields true only for "true", ignoring case; any other text turns
                // the cache off.
                AppConfig.CACHE_ENABLED = Boolean.parseBoolean(value);
                break;
            case "cache_http_documents":
                AppConfig.cacheEnabled = Boolean.parseBoolean(value);
                break;
            case "cache_items_ttl":
                // Surrounding spaces are trimmed; any other non-number throws
                // NumberFormatException.
                AppConfig.CACHE_EXPIRATION = Long.parseLong(value.trim());
                // One ttl serves both caches; for example, "120" gives each cache 120 seconds.
                AppConfig.cacheExpiry = AppConfig.CACHE_EXPIRATION;
                break;
            default:
                break;
        }
    }

    public static Map<String, String> getDefaultHeaders() {
        return HttpUtils.getDefaultHeaders();
    }

    /**
     * Empties the response cache and the document cache.
     */
    public static void clearCache() {
        HttpUtils.clearCache();
        HtmlFetcher.clearCache();
    }

    public static File getTempDirectory() {
        // A wfdownloader folder under the system temp directory; it is not created here.
        return new File(System.getProperty("java.io.tmpdir"), "wfdownloader");
    }

    public static void clearTempFiles() {
        // listFiles returns null when the folder is absent. Only plain files are deleted;
        // subfolders are kept, and a failed delete is just logged.
        File[] files = getTempDirectory().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.delete()) {
                    LOGGER.log(Level.WARNING, "could not delete temp file {0}", f);
                }
            }
        }
    }

    /**
     * Every connection the library opens is disconnected after use, so none stays open here.
     */
    public static void closeConnections() {
        LOGGER.log(Level.FINE, "no open connections are kept");
    }

    public static int getConnectionsCacheSize() {
        return HttpUtils.getCacheSize();
    }

    public static int getDocumentsCacheSize() {
        return HtmlFetcher.getCacheSize();
    }

    /**
     * The library keeps no image info cache.
     */
    public static int getSharedImageInfoCacheSize() {
        return 0;
    }
}
