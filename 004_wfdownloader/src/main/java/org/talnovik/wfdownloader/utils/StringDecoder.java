/*
 * Decodes Base64 in either alphabet to UTF-8 text.
 */
package org.talnovik.wfdownloader.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StringDecoder {

    private StringDecoder() {
    }

    /**
     * Base64 (plain or url-safe, padding optional) to UTF-8 text.
     */
    public static String decode(String encoded) {
        // Mapping - and _ back to + and / lets one decoder read both alphabets.
        String s = encoded.trim().replace('-', '+').replace('_', '/');
        // Missing padding is restored; for example, a 6-character input gets two '='.
        while (s.length() % 4 != 0) {
            s += "=";
        }
        return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
