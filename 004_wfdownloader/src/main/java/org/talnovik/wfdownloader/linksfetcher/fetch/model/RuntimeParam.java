package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One entry of a script's @params, e.g. Quality('360p'|'Any'). Equal by name.
 */
public class RuntimeParam {

    private String name;
    private final List<String> allowedValues = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addValue(String value) {
        allowedValues.add(value);
    }

    /**
     * Empty when the param was declared without values, which allows any value.
     */
    public List<String> getAllowedValues() {
        return allowedValues;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RuntimeParam && Objects.equals(name, ((RuntimeParam) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name + allowedValues;
    }
}
