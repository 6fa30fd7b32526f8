package org.talnovik.wfdownloader.utils;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread safe variant of a {@link Queue}
 *
 * @param <T> type of items in queue
 */
public class WorkQueue<T> {

    private Queue<T> items;
    private volatile boolean completed = false;

    public WorkQueue() {
        items = new LinkedBlockingQueue<T>();
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public synchronized T takeNext() {
        return items.remove();
    }

    public synchronized void enqueue(T object) {
        items.add(object);

    }

    public boolean isCompleted() {
        return completed;
    }

    public synchronized void setCompleted(boolean value) {
        completed = value;
    }
}
