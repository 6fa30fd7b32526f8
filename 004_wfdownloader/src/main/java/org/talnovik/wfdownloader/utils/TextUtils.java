package org.talnovik.wfdownloader.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class TextUtils {

    private TextUtils() {
    }

    /**
     * Drops the charset parameter from a content type: "text/html; charset=utf-8" gives
     * "text/html". Throws for a charset Java does not know.
     */
    public static String removeCharset(String contentType, String charset) throws UnsupportedEncodingException {
        if (!Charset.isSupported(charset.trim().replace("\"", ""))) {
            throw new UnsupportedEncodingException(charset);
        }
        return contentType.replaceFirst("\\s*;\\s*charset\\s*=.*$", "").trim();
    }
}
