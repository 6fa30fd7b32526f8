package org.talnovik.wfdownloader.utils;

/**
 * An out-parameter: the callee sets the value, the caller reads it.
 */
public class Holder<T> {

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
