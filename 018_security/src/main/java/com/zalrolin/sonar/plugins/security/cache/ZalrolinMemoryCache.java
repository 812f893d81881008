/*
 * Keeps arbitrary objects under string keys in a ConcurrentHashMap held per instance, so separate
 * instances share nothing; ZalrolinCacheManager hands out one shared instance.
 */
package com.zalrolin.sonar.plugins.security.cache;

import java.util.concurrent.ConcurrentHashMap;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class ZalrolinMemoryCache implements ZalrolinCache {
	private static final Logger LOG = Loggers.get(ZalrolinMemoryCache.class);

	private final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

	@Override
	public void add(String key, Object value) {
		// A null key or value is logged and dropped rather than stored, so add never throws for
		// nulls and any existing entry stays unchanged.
		if (key == null || value == null) {
			LOG.debug("All arguments are required");
		} else {
			cache.put(key, value);
			LOG.debug("Object added to cache with key {}", key);

		}
	}

	@Override
	public void remove(String key) {
		LOG.debug("Removing cache object {}", key);
		cache.remove(key);
		LOG.debug("Cache object {} removed successfully", key);
	}

	@Override
	public Object get(String key) {
		return cache.get(key);
	}

	@Override
	public void clear() {
		cache.clear();
	}

	@Override
	public long size() {
		return cache.size();
	}

	@Override
	public boolean containsProperty(String key) {
		return cache.containsKey(key);
	}

}
