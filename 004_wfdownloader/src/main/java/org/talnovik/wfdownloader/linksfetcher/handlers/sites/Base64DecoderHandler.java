/*
 * Collects links that a page hides as encoded text, in two regex passes driven by the handler
 * params. The first pass scans the page markup with 'base64.pattern' and passes each captured
 * group to StringDecoder.decode. The second pass scans the decoded text with 'url.pattern' and
 * resolves each captured URL against the page address. Links keep the order in which they are
 * found. All four params are required, and both group params are looked up as group names.
 */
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
import org.talnovik.wfdownloader.linksfetcher.handlers.HandlerException;
import org.talnovik.wfdownloader.linksfetcher.handlers.LinkHandler;
import org.talnovik.wfdownloader.utils.HttpUtils;
import org.talnovik.wfdownloader.utils.StringDecoder;

/**
 * Generic handler for pages that hide their links in base64 text. Each match of the
 * 'base64.pattern' param in the page gives, in its 'base64.group' group, a base64 string; the
 * decoded text is searched with 'url.pattern' and each 'url.group' group found becomes a link,
 * resolved against the page address.
 */
public class Base64DecoderHandler implements LinkHandler {

    private static final Logger LOGGER = Logger.getLogger(Base64DecoderHandler.class.getName());

    private static final String BASE64_PATTERN = "base64.pattern", BASE64_GROUP = "base64.group",
            URL_PATTERN = "url.pattern", URL_GROUP = "url.group";

    @Override
    public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) throws HandlerException {
        List<WebLink> links = new ArrayList<>();
        String base64Pattern = params.get(BASE64_PATTERN);
        String base64Group = params.get(BASE64_GROUP);
        String urlPattern = params.get(URL_PATTERN);
        String urlGroup = params.get(URL_GROUP);
        // A missing param fails the whole call with a HandlerException that lists the params it
        // was given, before any scanning.
        if (base64Pattern == null || base64Group == null || urlPattern == null || urlGroup == null) {
            throw new HandlerException("The 'base64decoder' handler requires the params '" + BASE64_PATTERN + "', '"
                    + BASE64_GROUP + "', '" + URL_PATTERN + "' and '" + URL_GROUP + "' but was given " + params);
        }
        // Compiled once, outside the loop, so the same pattern serves every decoded string.
        Pattern urlRegex = Pattern.compile(urlPattern);
        Matcher m = Pattern.compile(base64Pattern).matcher(sourceElement.html());
        while (m.find()) {
            // group(String) takes a group name, so 'base64.group' must name a named group of
            // 'base64.pattern'; otherwise Matcher throws IllegalArgumentException.
            String decoded = StringDecoder.decode(m.group(base64Group));
            LOGGER.log(Level.FINE, "decoded base64 text: {0}", decoded);
            Matcher um = urlRegex.matcher(decoded);
            while (um.find()) {
                // For example, "/get?id=1&amp;p=2" becomes "/get?id=1&p=2" before resolving.
                String url = um.group(urlGroup).replace("&amp;", "&");
                url = HttpUtils.resolveUrl(link.getAddress(), url);
                LOGGER.log(Level.INFO, "found base64 encoded url: {0}", url);
                links.add(new WebLink(url));
            }
        }
        // Finding nothing is not an error: the empty list is returned with only a warning.
        if (links.isEmpty()) {
            LOGGER.log(Level.WARNING, "didnt find any base64 encoded url for {0}", link);
        }
        return links;
    }
}
