package org.talnovik.wfdownloader.linksfetcher.html;

import org.jsoup.nodes.Element;
import org.talnovik.wfdownloader.utils.HtmlFetcher;

public class LinkFormatter {

    private LinkFormatter() {
    }

    /**
     * The element's url and its text, e.g. "url: http://a/b.jpg | text: Next".
     */
    public static String format(LinkElement linkElement) {
        Element el = linkElement.getElement();
        String url = HtmlFetcher.getUrlOf(el);
        return "url: " + (url == null || url.isEmpty() ? "-" : url) + " | text: " + el.text();
    }
}
