package org.talnovik.wfdownloader.linksfetcher.handlers.sites;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.handlers.LinkHandler;
import org.talnovik.wfdownloader.utils.HttpUtils;

/**
 * A streamango page lists its video files in script as "srces.push({type:"video/mp4",
 * src:d('...', 74), ...})": the src is either given plainly or encoded by the page's d function,
 * a base64 variant over a reversed alphabet whose first byte of each group is xor-ed with the
 * key. Each src, decoded and resolved against the page address, is a link.
 */
public class StreamangoHandler implements LinkHandler {

    private static final Logger LOGGER = Logger.getLogger(StreamangoHandler.class.getName());

    private static final String ALPHABET = "=/+9876543210zyxwvutsrqponmlkjihgfedcbaZYXWVUTSRQPONMLKJIHGFEDCBA";

    private final Pattern sourcePattern = Pattern.compile("srces\\.push\\(\\s*\\{(?<src>.*?)\\}\\s*\\)", Pattern.DOTALL);
    private final Pattern encodedSrcPattern = Pattern.compile("src\\s*:\\s*\\w+\\(\\s*(['\"])(?<enc>.+?)\\1\\s*,\\s*(?<key>\\d+)\\s*\\)");
    private final Pattern plainSrcPattern = Pattern.compile("src\\s*:\\s*(['\"])(?<url>.+?)\\1");

    @Override
    public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) {
        List<WebLink> links = new ArrayList<>();
        Matcher m = sourcePattern.matcher(sourceElement.html());
        while (m.find()) {
            String source = m.group("src");
            String url = null;
            Matcher sm = encodedSrcPattern.matcher(source);
            if (sm.find()) {
                url = decode(sm.group("enc"), Integer.parseInt(sm.group("key")));
            } else {
                sm = plainSrcPattern.matcher(source);
                if (sm.find()) {
                    url = sm.group("url");
                }
            }
            if (url != null && !url.isEmpty()) {
                url = HttpUtils.resolveUrl(link.getAddress(), url);
                LOGGER.log(Level.INFO, "found streamango video url: {0}", url);
                links.add(new WebLink(url));
            }
        }
        if (links.isEmpty()) {
            LOGGER.log(Level.WARNING, "didnt find any streamango video url for {0}", link);
        }
        return links;
    }

    /**
     * Reads the text in groups of four alphabet indexes; index 64 ('=') is padding.
     */
    private static String decode(String encoded, int key) {
        encoded = encoded.replaceAll("[^A-Za-z0-9+/=]", "");
        StringBuilder sb = new StringBuilder();
        int[] sm = new int[4];
        for (int i = 0; i + 3 < encoded.length(); i += 4) {
            for (int j = 0; j < 4; j++) {
                sm[j] = ALPHABET.indexOf(encoded.charAt(i + j));
            }
            sb.append((char) (((sm[0] << 2) | (sm[1] >> 4)) ^ key));
            if (sm[2] != 64) {
                sb.append((char) (((sm[1] & 0xf) << 4) | (sm[2] >> 2)));
            }
            if (sm[3] != 64) {
                sb.append((char) (((sm[2] & 0x3) << 6) | sm[3]));
            }
        }
        return sb.toString();
    }
}
