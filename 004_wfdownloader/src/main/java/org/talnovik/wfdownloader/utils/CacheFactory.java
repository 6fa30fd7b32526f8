/*
 * Builds Cache instances. A name of "none", or a size of zero or less, gives a cache that stores
 * nothing. Any other name, including null, gives a bounded least-recently-used cache guarded by
 * its own lock, whose entries are checked for expiry when they are read.
 */
package org.talnovik.wfdownloader.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes caches by implementation name: "none" gives a cache that keeps nothing, anything else
 * (or null) a thread-safe LRU cache whose entries expire.
 */
public class CacheFactory {

    private static final Logger LOGGER = Logger.getLogger(CacheFactory.class.getName());

    private CacheFactory() {
    }

    public static <K, V> Cache<K, V> create(String implName, int size) {
        // Even "lru" yields the no-op cache when size <= 0.
        if ("none".equalsIgnoreCase(implName) || size <= 0) {
            return new NoCache<>();
        }
        // Null quietly means lru; any other unknown name is logged and still gets lru.
        if (implName != null && !implName.equalsIgnoreCase("lru")) {
            LOGGER.log(Level.WARNING, "unknown cache implementation {0}, using lru", implName);
        }
        return new LruCache<>(size);
    }

    private static final class LruCache<K, V> implements Cache<K, V> {

        /**
         * Each value is stored as {value, expiry time in epoch millis}, where 0 means it never
         * expires.
         */
        private final Map<K, Object[]> map;

        private LruCache(final int maxSize) {
            // Access order (true) makes each get move its entry to the newest end. For example,
            // with maxSize 2: put a, put b, get a, put c evicts b.
            map = new LinkedHashMap<K, Object[]>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<K, Object[]> eldest) {
                    return size() > maxSize;
                }
            };
        }

        /**
         * Every method is synchronized, because an access-ordered LinkedHashMap changes its own
         * order even on get.
         */
        @Override
        @SuppressWarnings("unchecked")
        public synchronized V get(K key) {
            Object[] entry = map.get(key);
            if (entry == null) {
                return null;
            }
            // Expiry is checked only on read, so expired entries still count in size() until they
            // are read or evicted.
            long expires = (Long) entry[1];
            if (expires > 0 && expires < System.currentTimeMillis()) {
                map.remove(key);
                return null;
            }
            return (V) entry[0];
        }

        @Override
        public synchronized void put(K key, V value, long ttlSeconds) {
            // A ttl of 3600 gives now + 3,600,000 ms; a ttl of 0 or less stores 0 (no expiry).
            long expires = ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000 : 0;
            map.put(key, new Object[]{value, expires});
        }

        @Override
        public synchronized void remove(K key) {
            map.remove(key);
        }

        @Override
        public synchronized void clear() {
            map.clear();
        }

        @Override
        public synchronized int size() {
            return map.size();
        }
    }

    private static final class NoCache<K, V> implements Cache<K, V> {

        @Override
        public V get(K key) {
            return null;
        }

        @Override
        public void put(K key, V value, long ttlSeconds) {
        }

        @Override
        public void remove(K key) {
        }

        @Override
        public void clear() {
        }

        @Override
        public int size() {
            return 0;
        }
    }
}
