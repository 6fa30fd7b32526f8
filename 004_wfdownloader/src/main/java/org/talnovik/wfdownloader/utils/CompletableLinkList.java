package org.talnovik.wfdownloader.utils;

/**
 * A work queue that producers fill with addItem and mark completed when done.
 */
public class CompletableLinkList<T> extends WorkQueue<T> {

    public void addItem(T item) {
        enqueue(item);
    }
}
