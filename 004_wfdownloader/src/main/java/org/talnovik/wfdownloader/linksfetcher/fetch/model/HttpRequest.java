/*
 * Holds one web api call as a url, a request method, a post data encoding and an ordered list of
 * parameters, filled through the setters and getParams; copyOf returns null for null.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import java.util.ArrayList;
import java.util.List;

/**
 * "make api call to 'url' with parameters[...] via METHOD 'encoding'".
 */
public class HttpRequest {

    private String url;
    private String requestMethod;
    private String postDataEncoding;
    private final List<WebApiParam> params = new ArrayList<>();

    public static HttpRequest copyOf(HttpRequest request) {
        if (request == null) {
            return null;
        }
        HttpRequest copy = new HttpRequest();
        copy.url = request.url;
        copy.requestMethod = request.requestMethod;
        copy.postDataEncoding = request.postDataEncoding;
        // The copy gets its own list but shares the WebApiParam objects themselves, so adding or
        // removing params later affects only one of the two requests.
        copy.params.addAll(request.params);
        return copy;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * The post data encoding written after the method.
     */
    public void setPostDataEncoding(String postDataEncoding) {
        this.postDataEncoding = postDataEncoding;
    }

    public String getPostDataEncoding() {
        return postDataEncoding;
    }

    /**
     * Returns the live list, not a copy, and adding to it is how parameters are set.
     */
    public List<WebApiParam> getParams() {
        return params;
    }
}
