package org.talnovik.wfdownloader.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decoding of urls and pulling urls out of text (scripts, comments, JSON).
 */
public class UrlDecoder {

    private static final Pattern URL_PATTERN = Pattern.compile("(?:https?:)?//[^\\s\"'<>(){}\\[\\]\\\\,;]+");

    private UrlDecoder() {
    }

    public static String decode(String s, String encoding) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, encoding);
    }

    /**
     * Absolute and protocol-relative urls found in the text, in order. JSON-escaped slashes are
     * undone first.
     */
    public static List<String> extractUrls(String text) {
        List<String> urls = new ArrayList<>();
        Matcher m = URL_PATTERN.matcher(unescape(text));
        while (m.find()) {
            urls.add(m.group());
        }
        return urls;
    }

    /**
     * One entry per match of regex in the text: its "val" group when the regex has one, else the
     * first url inside the match, else the whole match.
     */
    public static List<String> split(String text, String regex) {
        List<String> tokens = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        boolean hasVal = regex.contains("(?<val>");
        while (m.find()) {
            String match = hasVal ? m.group("val") : m.group();
            if (match == null) {
                continue;
            }
            List<String> urls = hasVal ? null : extractUrls(match);
            tokens.add(urls == null || urls.isEmpty() ? unescape(match) : urls.get(0));
        }
        return tokens;
    }

    public static List<String> splitDefault(String text) {
        return extractUrls(text);
    }

    private static String unescape(String text) {
        return text.replace("\\/", "/").replace("\\u0026", "&").replace("\\u002F", "/");
    }
}
