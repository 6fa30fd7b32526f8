/*
 * Pairs a type string with a value string. toString joins them with an underscore, so type "img"
 * and value "42" give img_42, and duplicate and copy return a new key holding the same two
 * strings.
 */
package org.talnovik.wfdownloader.linksfetcher.fetch.model;

import org.talnovik.wfdownloader.utils.Copyable;

public final class TypedKey implements Copyable {

    private String type;
    private String value;

    public TypedKey(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return getType() + "_" + getValue();
    }

    public TypedKey duplicate() {
        return new TypedKey(this.type, this.value);
    }

    @Override
    public Object copy() {
        return duplicate();
    }
}
