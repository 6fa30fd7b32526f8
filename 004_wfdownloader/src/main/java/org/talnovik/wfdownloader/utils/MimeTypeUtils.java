/*
 * Maps MIME types to their usual file extension through a fixed table that is filled once, when
 * the class loads.
 */
package org.talnovik.wfdownloader.utils;

import java.util.HashMap;
import java.util.Map;

public class MimeTypeUtils {

    /**
     * Keys are bare lowercase types without parameters, because getExtension lowercases its input
     * and strips the parameters before the lookup. Several types share one extension, such as both
     * JPEG spellings giving .jpg.
     */
    private static final Map<String, String> EXTENSIONS = new HashMap<>();

    static {
        // Each row is {type, extension with its dot}.
        String[][] pairs = {
            {"image/jpeg", ".jpg"}, {"image/jpg", ".jpg"}, {"image/png", ".png"}, {"image/gif", ".gif"},
            {"image/bmp", ".bmp"}, {"image/webp", ".webp"}, {"image/svg+xml", ".svg"}, {"image/tiff", ".tiff"},
            {"image/x-icon", ".ico"}, {"video/mp4", ".mp4"}, {"video/webm", ".webm"}, {"video/x-flv", ".flv"},
            {"video/x-matroska", ".mkv"}, {"video/quicktime", ".mov"}, {"video/x-msvideo", ".avi"},
            {"video/x-ms-wmv", ".wmv"}, {"video/3gpp", ".3gp"}, {"video/mp2t", ".ts"}, {"audio/mpeg", ".mp3"},
            {"audio/mp4", ".m4a"}, {"audio/ogg", ".ogg"}, {"audio/wav", ".wav"}, {"audio/x-wav", ".wav"},
            {"audio/flac", ".flac"}, {"text/html", ".html"}, {"text/plain", ".txt"}, {"text/css", ".css"},
            {"text/csv", ".csv"}, {"text/xml", ".xml"}, {"application/xml", ".xml"}, {"application/json", ".json"},
            {"application/javascript", ".js"}, {"application/pdf", ".pdf"}, {"application/zip", ".zip"},
            {"application/x-rar-compressed", ".rar"}, {"application/x-7z-compressed", ".7z"},
            {"application/gzip", ".gz"}, {"application/x-tar", ".tar"}, {"application/epub+zip", ".epub"},
            {"application/msword", ".doc"}, {"application/vnd.ms-excel", ".xls"},
            {"application/x-shockwave-flash", ".swf"}, {"application/octet-stream", ".bin"}
        };
        for (String[] pair : pairs) {
            EXTENSIONS.put(pair[0], pair[1]);
        }
    }

    private MimeTypeUtils() {
    }

    /**
     * The usual extension, with its dot, of a MIME type (parameters such as charset are ignored);
     * null when unknown.
     */
    public static String getExtension(String mimeType) {
        // Example: "Image/PNG; charset=x" is split at the first semicolon to "Image/PNG", then
        // trimmed and lowercased to "image/png", which gives ".png". Any type not in the table
        // gives null.
        return mimeType == null ? null : EXTENSIONS.get(mimeType.split(";")[0].trim().toLowerCase());
    }
}
