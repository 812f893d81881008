package com.zalrolin.sonar.plugins.security.cache;

/**
 * The Interface ZalrolinCache.
 */
public interface ZalrolinCache {
	/**
	 * Adds a value to cache.
	 *
	 * @param key   the key
	 * @param value the value
	 */
	void add(String key, Object value);

	/**
	 * Removes a value from the cache.
	 *
	 * @param key the key
	 */
	void remove(String key);

	/**
	 * Gets a value from the cache.
	 *
	 * @param key the key
	 * @return the cache object
	 */
	Object get(String key);

	/**
	 * Clear all cache.
	 */
	void clear();

	/**
	 * Gets the cache size.
	 *
	 * @return the size
	 */
	long size();

	/**
	 * Contains key.
	 *
	 * @param key the key
	 * @return true, if successful
	 */
	boolean containsProperty(String key);
}
