package org.talnovik.wfdownloader.linksfetcher.handlers;

import java.util.Collection;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.talnovik.wfdownloader.linksfetcher.WebLink;

/**
 * Collects the links of one site's page; registered under a key in the {@link LinkHandlerRegistry}
 * and reached from a script by "fetch via customhandler 'key' with [...]".
 */
public interface LinkHandler {

    /**
     * @param link          the page being handled
     * @param sourceElement the loaded page
     * @param params        the handler parameters given by the script, never null
     * @return the links found, or null for none
     */
    Collection<WebLink> collectLinks(WebLink link, Document sourceElement, Map<String, String> params) throws HandlerException;

}
