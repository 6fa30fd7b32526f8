package org.talnovik.wfdownloader.utils;

public interface Copyable {

    /**
     * A copy that shares no mutable state with this object.
     */
    Object copy();
}
