/*
 * An immutable key-value pair with a runtime flag; RequestConfig.toVariableMap maps runtime
 * entries to an empty string instead of their stored value.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

public class VariableEntry {
    private final String key, value;
    private final boolean runtime;

    public VariableEntry(String key, String value, boolean runtime) {
        this.key = key;
        this.value = value;

        this.runtime = runtime;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isRuntime() {
        return runtime;
    }
}
