package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * "fetch rewrite url #regex# as parts": turns a page address into a new address built from the
 * url tokens, the regex groups of the first match in the address and the address' own parts.
 */
public class FileNameFormat {

    private String pattern;
    private final List<UrlToken> urlTokens = new ArrayList<>();

    public static FileNameFormat copyOf(FileNameFormat format) {
        if (format == null) {
            return null;
        }
        FileNameFormat copy = new FileNameFormat();
        copy.pattern = format.pattern;
        for (UrlToken t : format.urlTokens) {
            UrlToken token = new UrlToken();
            token.setType(t.getType());
            token.setValue(t.getValue());
            copy.urlTokens.add(token);
        }
        return copy;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public List<UrlToken> getUrlTokens() {
        return urlTokens;
    }

    /**
     * An address the regex does not match is returned as it is.
     */
    public String rewrite(String address) {
        Matcher m = Pattern.compile(pattern).matcher(address);
        if (!m.find()) {
            return address;
        }
        URL url = null;
        try {
            url = new URL(address);
        } catch (MalformedURLException e) {
            // only the regex groups and strings can be used then
        }
        StringBuilder sb = new StringBuilder();
        for (UrlToken token : urlTokens) {
            String v = token.getValue();
            switch (token.getType()) {
                case "STRING":
                    sb.append(v);
                    break;
                case "REGEX_GROUP":
                    String group = m.group(Integer.parseInt(v));
                    sb.append(group == null ? "" : group);
                    break;
                case "URL_SCHEME":
                    sb.append(url == null ? "" : url.getProtocol());
                    break;
                case "HOST":
                    sb.append(url == null ? "" : url.getHost());
                    break;
                case "PORT":
                    sb.append(url == null || url.getPort() == -1 ? "" : ":" + url.getPort());
                    break;
                case "PATH":
                    sb.append(url == null ? "" : url.getPath());
                    break;
                case "QUERY_STRING":
                    sb.append(url == null || url.getQuery() == null ? "" : url.getQuery());
                    break;
                default:
                    throw new IllegalStateException("Unknown url token type " + token.getType());
            }
        }
        return sb.toString();
    }
}
