/*
 * Collects request settings: an id, three flags, a request method, and two lists of VariableEntry,
 * one for variables and one for post data. Callers fill the lists through getVariables and
 * getPostData, then read them as key-value maps through getVariablesMap and getPostDataMap. Each
 * map is built from its list on the first request and then kept, so the lists must be complete
 * before either map is read.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Container class for holding static and dynamic definitions
 * of website request variables.
 */
public class RequestConfig {

    private static final Logger LOGGER = Logger.getLogger(RequestConfig.class.getName());

    private int id;
    private List<VariableEntry> variables, postData;
    private Map<String, String> variablesMap, postDataMap;
    private boolean hotlinkProtected, cookiesEnabled, ignoreErrors;
    private String requestMethod;

    public RequestConfig() {
    }

    public RequestConfig(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Map<String, String> getVariablesMap() {
        // The map is built once and cached. Entries added to the list later do not appear in it,
        // and calling this before getVariables has created the list caches an empty map.
        if (variablesMap == null) {
            variablesMap = toVariableMap(variables);
        }

        return variablesMap;
    }

    public Map<String, String> getPostDataMap() {
        // Post data follows the same caching rule as getVariablesMap.
        if (postDataMap == null) {
            postDataMap = toVariableMap(postData);
        }

        return postDataMap;
    }

    public List<VariableEntry> getVariables() {
        if (variables == null) {
            variables = new ArrayList<VariableEntry>();
        }

        return variables;
    }

    public List<VariableEntry> getPostData() {
        if (postData == null) {
            postData = new ArrayList<VariableEntry>();
        }

        return postData;
    }

    public boolean isHotlinkProtected() {
        return hotlinkProtected;
    }

    public void setHotlinkProtected(boolean hotlinkProtected) {
        this.hotlinkProtected = hotlinkProtected;
    }

    public boolean isCookiesEnabled() {
        return cookiesEnabled;
    }

    public void setCookiesEnabled(boolean cookiesEnabled) {
        this.cookiesEnabled = cookiesEnabled;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * Keys are put into a HashMap in list order, so a later entry overwrites an earlier one with
     * the same key; entries (a,1) and (a,2) leave a=2. A null list gives an empty map.
     */
    private Map<String, String> toVariableMap(List<VariableEntry> data) {
        Map<String, String> result = new HashMap<String, String>();

        if (data != null) {
            for (VariableEntry varEntry : data) {
                String key = varEntry.getKey(),
                        value = varEntry.getValue();

                if (varEntry.isRuntime()) {
                    // Handling dynamic/runtime variables is not yet
                    // supported
                    LOGGER.log(Level.WARNING, "Runtime variables not yet supported. Setting value for "
                            + "runtime variable '{'{0}'}' to empty string", key);

                    // The runtime entry's stored value is discarded, so a runtime entry ("t","x")
                    // maps to t="".
                    result.put(key, "");
                }
                else {
                    result.put(key, value);
                }
            }
        }

        return result;
    }
}
