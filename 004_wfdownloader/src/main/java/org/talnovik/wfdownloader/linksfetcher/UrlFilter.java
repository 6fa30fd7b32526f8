package org.talnovik.wfdownloader.linksfetcher;

public interface UrlFilter {

    /**
     * Determines whether the url should be included in the final link
     * collection. The url is filtered out if this method returns false
     *
     * @param link the url candidate
     * @return true or false whether the link should or should not be included
     * in the final link collection
     */
    boolean acceptsUrl(String link);

    /**
     * ContentTypeFilter.acceptsUrl wraps the url in a new WebLink and delegates here.
     */
    boolean accepts(WebLink link);

}
