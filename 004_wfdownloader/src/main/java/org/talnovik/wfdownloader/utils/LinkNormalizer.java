package org.talnovik.wfdownloader.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.talnovik.wfdownloader.linksfetcher.WebLink;

public class LinkNormalizer {

    private LinkNormalizer() {
    }

    /**
     * Undoes html-escaped ampersands, resolves relative addresses against an http(s) page, and
     * records the page as the referrer of links that have none. The collection is refilled, so sets
     * stay consistent.
     */
    public static void normalize(Collection<WebLink> links, String pageUrl) {
        List<WebLink> all = new ArrayList<>(links);
        links.clear();
        for (WebLink link : all) {
            String address = link.getAddress().trim().replace("&amp;", "&");
            // An address without a scheme, such as //host/v.mp4 in a script, is relative to the page.
            boolean relative = address.startsWith("//") || address.indexOf(':') == -1;
            if (relative && pageUrl != null && HttpUtils.isAbsoluteUrl(pageUrl)) {
                address = HttpUtils.resolveUrl(pageUrl, address);
            }
            link.setAddress(address);
            if (link.getReferringPage() == null && pageUrl != null) {
                link.setReferringPage(pageUrl);
            }
            links.add(link);
        }
    }
}
