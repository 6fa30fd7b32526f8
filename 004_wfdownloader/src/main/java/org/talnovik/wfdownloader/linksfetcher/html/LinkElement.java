package org.talnovik.wfdownloader.linksfetcher.html;

import org.jsoup.nodes.Element;

/**
 * The page element a link was taken from.
 */
public class LinkElement {

    private final Element element;

    public LinkElement(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
