package org.talnovik.wfdownloader.linksfetcher.handlers.sites;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Collects the video files of an animepremium page. Its download page (reached from chia-anime, or
 * opened directly) lists the files as download anchors; the player page embedded by animeland gives
 * them in video source tags or a "file: 'url'" player setup. The 'source' param names the referring
 * site and so which of the two is looked at first; 'all_links'='true' returns every file (all
 * qualities and mirrors), otherwise only the first one found.
 */
public class AnimePremiumHandler implements LinkHandler {

    private static final Logger LOGGER = Logger.getLogger(AnimePremiumHandler.class.getName());

    private final Pattern videoFilePattern = Pattern.compile("\\.(mp4|mkv|flv|avi|webm|mov|m4v)($|\\?)", Pattern.CASE_INSENSITIVE);
    private final Pattern playerFilePattern = Pattern.compile("file['\"]?\\s*:\\s*['\"](?<url>.+?)['\"]");

    @Override
    public Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) {
        boolean allLinks = Boolean.parseBoolean(params.get("all_links"));
        Set<String> urls = new LinkedHashSet<>();
        if ("animeland".equalsIgnoreCase(params.get("source"))) {
            collectPlayerFiles(sourceElement, urls);
            collectDownloadFiles(sourceElement, urls);
        } else {
            collectDownloadFiles(sourceElement, urls);
            collectPlayerFiles(sourceElement, urls);
        }
        List<WebLink> links = new ArrayList<>();
        for (String url : urls) {
            links.add(new WebLink(HttpUtils.resolveUrl(link.getAddress(), url)));
            if (!allLinks) {
                break;
            }
        }
        LOGGER.log(Level.INFO, "found {0} animepremium video urls in {1}", new Object[]{links.size(), link});
        return links;
    }

    private void collectDownloadFiles(Document doc, Set<String> urls) {
        for (Element a : doc.select("a[href]")) {
            String href = a.attr("href").trim();
            if (videoFilePattern.matcher(href).find()) {
                urls.add(href);
            }
        }
    }

    private void collectPlayerFiles(Document doc, Set<String> urls) {
        for (Element source : doc.select("video[src], video source[src]")) {
            urls.add(source.attr("src").trim());
        }
        for (Element script : doc.getElementsByTag("script")) {
            Matcher m = playerFilePattern.matcher(script.data());
            while (m.find()) {
                urls.add(m.group("url"));
            }
        }
    }
}
