/*
 * Lets callers ask for a cached URL's state and saved play position, and defines the callback for
 * state changes keyed by that URL.
 */
package com.mivorio.dev137436.app239156;

/**
 * Read access to the per-URL audio cache. AudioCacheService implements it.
 */
public interface CacheManager {

	/**
	 * Told of every state change of a cache item. The key is the item's URL.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState newState);
	}

	int getProgress(String key);

	CacheItem.CacheState getState(String key);
}
