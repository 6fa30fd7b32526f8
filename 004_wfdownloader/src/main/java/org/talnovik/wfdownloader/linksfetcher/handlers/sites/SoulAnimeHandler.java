package org.talnovik.wfdownloader.linksfetcher.handlers.sites;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.talnovik.wfdownloader.linksfetcher.WebLink;
import org.talnovik.wfdownloader.linksfetcher.handlers.HandlerException;
import org.talnovik.wfdownloader.linksfetcher.handlers.LinkHandler;
import org.talnovik.wfdownloader.utils.HttpUtils;
import org.talnovik.wfdownloader.utils.ScriptUtils;

/**
 * Last resort for a soul-anime embed page whose video is neither in an iframe nor in a plain
 * "'file':'http...'" script entry: the video is set up by a packed script, eval(function(p,a,c,k,e,d)...).
 * Such scripts are unpacked and their file/src urls, together with the page's video source tags,
 * are returned in page order.
 */
public class SoulAnimeHandler implements LinkHandler {

    private static final Logger LOGGER = Logger.getLogger(SoulAnimeHandler.class.getName());

    private final Pattern fileUrlPattern = Pattern.compile("(file|src)['\"]?\\s*[:=]\\s*\\\\?['\"](?<url>(https?:)?//.+?)\\\\?['\"]");

    @Override
    public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) throws HandlerException {
        Set<String> urls = new LinkedHashSet<>();
        for (Element source : sourceElement.select("video[src], video source[src]")) {
            urls.add(source.attr("src"));
        }
        for (Element script : sourceElement.getElementsByTag("script")) {
            String code = script.data();
            if (!ScriptUtils.isObfuscated(code)) {
                continue;
            }
            try {
                code = ScriptUtils.deobfuscate(code);
            } catch (Exception e) {
                throw new HandlerException(e);
            }
            LOGGER.log(Level.FINE, "unpacked soulanime script: {0}", code);
            Matcher m = fileUrlPattern.matcher(code);
            while (m.find()) {
                urls.add(m.group("url"));
            }
        }
        Collection<WebLink> links = new ArrayList<>();
        for (String url : urls) {
            url = HttpUtils.resolveUrl(link.getAddress(), url);
            LOGGER.log(Level.INFO, "found soulanime video url: {0}", url);
            links.add(new WebLink(url));
        }
        if (links.isEmpty()) {
            LOGGER.log(Level.WARNING, "didnt find any soulanime video url for {0}", link);
        }
        return links;
    }
}
