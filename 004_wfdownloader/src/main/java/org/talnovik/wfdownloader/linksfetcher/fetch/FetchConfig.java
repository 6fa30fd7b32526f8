package org.talnovik.wfdownloader.linksfetcher.fetch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.talnovik.wfdownloader.linksfetcher.fetch.model.RequestConfig;
import org.talnovik.wfdownloader.linksfetcher.fetch.model.RuntimeParam;

/**
 * What LinkFetchBuilder makes of one script: its top-level rules, the site id, urls and runtime
 * params of @directive, and the connection properties of @props keyed by their id.
 */
public class FetchConfig {

    private String grammarText;
    private String id;
    private List<String> urls;
    private final List<LinkSpec> specs = new ArrayList<>();
    private final List<RuntimeParam> params = new ArrayList<>();
    private final Map<Integer, RequestConfig> requestConfigs = new ConcurrentHashMap<>();

    public void setGrammarText(String grammarText) {
        this.grammarText = grammarText;
    }

    public List<LinkSpec> getSpecs() {
        return specs;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public List<RuntimeParam> getParams() {
        return params;
    }

    public Map<Integer, RequestConfig> getConnectionProperties() {
        return requestConfigs;
    }

    public Map<Integer, RequestConfig> getRequestConfigs() {
        return requestConfigs;
    }

    /**
     * Stores a config made while fetching (a form or web api request) under a fresh id, which it
     * is given.
     */
    public synchronized void addRequestConfig(RequestConfig config) {
        int id = 1;
        for (int key : requestConfigs.keySet()) {
            id = Math.max(id, key + 1);
        }
        config.setId(id);
        requestConfigs.put(id, config);
    }
}
