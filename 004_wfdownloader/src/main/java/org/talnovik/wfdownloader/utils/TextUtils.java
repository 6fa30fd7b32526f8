package org.talnovik.wfdownloader.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

public class TextUtils {

    private TextUtils() {
    }

    /**
     * Drops the charset parameter from a content type: "text/html; charset=utf-8" gives
     * "text/html". Throws for a charset Java does not know.
     */
    public static String removeCharset(String contentType, String charset) throws UnsupportedEncodingException {
        boolean supported;
        try {
            supported = Charset.isSupported(charset.trim().replace("\"", ""));
        } catch (IllegalCharsetNameException e) {
            supported = false;
        }
        if (!supported) {
            throw new UnsupportedEncodingException(charset);
        }
        return contentType.replaceFirst("\\s*;\\s*charset\\s*=.*$", "").trim();
    }
}
