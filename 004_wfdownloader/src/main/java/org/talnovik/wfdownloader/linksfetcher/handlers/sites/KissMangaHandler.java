/*
 * Reads the raw text of every script element and returns one link for each image URL pushed there,
 * resolved against the chapter address.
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
import org.jsoup.nodes.Element;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.handlers.LinkHandler;
import org.talnovik.wfdownloader.utils.HttpUtils;

/**
 * A kissmanga chapter page loads its page images in script, one "lstImages.push("url");" per
 * page. The image urls are returned in page order.
 */
public class KissMangaHandler implements LinkHandler {

    private static final Logger LOGGER = Logger.getLogger(KissMangaHandler.class.getName());

    /**
     * The \1 back-reference makes the closing quote match the opening one, and the lazy group
     * stops at the first such quote, so lstImages.push('/img/1.jpg') yields /img/1.jpg.
     */
    private final Pattern imagePattern = Pattern.compile("lstImages\\.push\\(\\s*(['\"])(?<url>.+?)\\1\\s*\\)");

    @Override
    public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) {
        List<WebLink> links = new ArrayList<>();
        for (Element script : sourceElement.getElementsByTag("script")) {
            // data() is the script's raw content, not its rendered text.
            Matcher m = imagePattern.matcher(script.data());
            while (m.find()) {
                String url = HttpUtils.resolveUrl(link.getAddress(), m.group("url"));
                links.add(new WebLink(url));
            }
        }
        // The count is logged even when it is zero; an empty list is returned without a warning.
        LOGGER.log(Level.INFO, "found {0} kissmanga chapter images in {1}", new Object[]{links.size(), link});
        return links;
    }
}
