package org.talnovik.wfdownloader.utils;

/**
 * A bounded key-value store; entries may expire. Made by CacheFactory, filled by
 * CacheWriter.write.
 */
public interface Cache<K, V> {

    /**
     * Null when absent or expired.
     */
    V get(K key);

    /**
     * ttlSeconds <= 0 keeps the entry until it is evicted.
     */
    void put(K key, V value, long ttlSeconds);

    void remove(K key);

    void clear();

    int size();
}
