/*
 * Hands out one shared ZalrolinCache, creating a ZalrolinMemoryCache on the first getCacheInstance
 * call and returning that same object on every later call.
 */
package com.zalrolin.sonar.plugins.security.cache;

/**
 * Provides the shared cache instance.
 */
public class ZalrolinCacheManager {
	
	private static ZalrolinCache cacheInstance;
	
	private ZalrolinCacheManager() {
		
	}

	public static ZalrolinCache getCacheInstance() {
		if (cacheInstance == null) {
			// only one implementation available
			cacheInstance = getMemoryCacheInstance();
		}
		return cacheInstance;
	}

	private static ZalrolinMemoryCache getMemoryCacheInstance() {
		return new ZalrolinMemoryCache();
	}


}
