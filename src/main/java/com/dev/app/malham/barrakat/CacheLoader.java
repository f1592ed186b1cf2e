package com.dev.app.malham.barrakat;

/**
 * What keeps the cache items (AudioCacheService); its maps report each item change through a
 * StatusListener.
 */
public interface CacheLoader {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
