package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The next pages of a rule: "nextpage location selector [tag_attribute] [relative]" takes the
 * page links from the selected elements, "nextpage via customhandler 'name' with [...]" from a
 * registered page source. While pages are walked it holds the pages still to visit and those
 * visited.
 */
public class LinkSource {

    private TypedKey attributeKey;
    private boolean allowEmpty;
    private String handlerName;
    private Map<String, String> params = new HashMap<>();
    private final List<SelectorTrace> selectorTraces = new ArrayList<>();

    private String currentUrl;
    private final Deque<String> links = new ArrayDeque<>();
    private final Set<String> visited = new HashSet<>();

    public LinkSource copy() {
        LinkSource copy = new LinkSource();
        copy.attributeKey = attributeKey == null ? null : attributeKey.duplicate();
        copy.allowEmpty = allowEmpty;
        copy.handlerName = handlerName;
        copy.params = new HashMap<>(params);
        for (SelectorTrace trace : selectorTraces) {
            copy.selectorTraces.add(trace.duplicate());
        }
        return copy;
    }

    public TypedKey getAttributeKey() {
        return attributeKey;
    }

    public void setAttributeKey(TypedKey attributeKey) {
        this.attributeKey = attributeKey;
    }

    public void setRelative(boolean relative) {
        this.allowEmpty = relative;
    }

    public boolean isAllowEmpty() {
        return allowEmpty;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void addSelectorTrace(SelectorTrace trace) {
        selectorTraces.add(trace);
    }

    public SelectorTrace getSelectorTrace() {
        return selectorTraces.isEmpty() ? null : selectorTraces.get(0);
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    /**
     * The pages found on the latest page replace those still waiting.
     */
    public void setLinks(Collection<String> pageLinks) {
        links.clear();
        links.addAll(pageLinks);
    }

    public boolean hasNext() {
        return !links.isEmpty();
    }

    public String next() {
        return links.poll();
    }

    public void markVisited(String url) {
        visited.add(url);
    }

    public boolean isVisited(String url) {
        return visited.contains(url);
    }

    public void reset() {
        links.clear();
        visited.clear();
        currentUrl = null;
    }
}
