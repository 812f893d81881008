/*
 * Hands out one process-wide cache, created in memory on first request. The synchronized getter
 * stops concurrent first callers from creating two instances, and later calls return the same
 * object.
 */
package com.zalrolin.sonar.plugins.controlcenter.cache;

public class ZalrolinCacheManager {

    private static ZalrolinCache cacheInstance;

    private ZalrolinCacheManager() {
        // Noop
    }

    public static synchronized ZalrolinCache getCacheInstance() {
        if (cacheInstance == null) {
            cacheInstance = getMemoryCacheInstance();
        }
        return cacheInstance;
    }

    private static ZalrolinMemoryCache getMemoryCacheInstance() {
        return new ZalrolinMemoryCache();
    }

}
