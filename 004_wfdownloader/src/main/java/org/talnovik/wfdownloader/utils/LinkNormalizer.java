package org.talnovik.wfdownloader.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.talnovik.wfdownloader.linksfetcher.WebLink;

public class LinkNormalizer {

    private LinkNormalizer() {
    }

    /**
     * Drops fragments and html-escaped ampersands from the addresses, and records the page as the
     * referrer of links that have none. The collection is refilled, so sets stay consistent.
     */
    public static void normalize(Collection<WebLink> links, String pageUrl) {
        List<WebLink> all = new ArrayList<>(links);
        links.clear();
        for (WebLink link : all) {
            String address = link.getAddress().trim().replace("&amp;", "&");
            int hash = address.indexOf('#');
            if (hash != -1) {
                address = address.substring(0, hash);
            }
            link.setAddress(address);
            if (link.getReferringPage() == null && pageUrl != null) {
                link.setReferringPage(pageUrl);
            }
            links.add(link);
        }
    }
}
