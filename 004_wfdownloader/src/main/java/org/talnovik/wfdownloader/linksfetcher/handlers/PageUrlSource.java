package org.talnovik.wfdownloader.linksfetcher.handlers;

import java.util.Collection;
import java.util.Map;

import org.jsoup.nodes.Document;

/**
 * Finds the urls of further pages of a listing, given the loaded page and handler-specific params.
 */
public interface PageUrlSource {

    /**
     *
     * @param baseUrl the url from where the pages should be collected
     * @param sourceElement base element where the pages could be found
     * @return list of urls of those collected pages
     */
    Collection<String> listPages(final String baseUrl, final Document sourceElement, final Map<String, String> params);

}
