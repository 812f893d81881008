/*
 * In-memory cache backed by a ConcurrentHashMap, so threads can share it. Entries stay until
 * removed or cleared; nothing expires.
 */
package com.zalrolin.sonar.plugins.controlcenter.cache;

import java.util.concurrent.ConcurrentHashMap;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class ZalrolinMemoryCache implements ZalrolinCache {

    private static final Logger LOG = Loggers.get(ZalrolinMemoryCache.class);

    private final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

    @Override
    public void add(String propertyKey, Object propertyValue) {
        // ConcurrentHashMap rejects null keys and values, so null input is logged and ignored
        // instead of throwing. Adding an existing key replaces its value.
        if (propertyKey != null && propertyValue != null) {
            cache.put(propertyKey, propertyValue);
            LOG.debug("Object added to cache with key {}", propertyKey);
        } else {
            LOG.debug("All arguments are required");
        }
    }

    @Override
    public void remove(String propertyKey) {
        LOG.debug("Removing cache object {}", propertyKey);
        cache.remove(propertyKey);
        LOG.debug("Cache object {} removed successfully", propertyKey);
    }

    @Override
    public Object get(String propertyKey) {
        // Returns null when the key is absent.
        return cache.get(propertyKey);
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public long size() {
        // Under concurrent adds or removes, the count may already be stale when the caller reads
        // it.
        return cache.size();
    }

    @Override
    public boolean containsProperty(String propertyKey) {
        return cache.containsKey(propertyKey);
    }

}
