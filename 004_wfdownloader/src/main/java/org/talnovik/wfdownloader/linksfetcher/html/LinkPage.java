package org.talnovik.wfdownloader.linksfetcher.html;

import java.util.Map;

import org.jsoup.nodes.Document;
import org.talnovik.wfdownloader.linksfetcher.WebLink;

/**
 * A loaded page with the links found in it and the elements they came from.
 */
public class LinkPage {

    private final Document document;

    private final Map<WebLink, LinkElement> links;

    public LinkPage(Document document, Map<WebLink, LinkElement> links) {
        this.document = document;
        this.links = links;
    }

    public Document getDocument() {
        return document;
    }

    public Map<WebLink, LinkElement> getLinks() {
        return links;
    }
}
