/*
 * Declares per-key item operations with the same signatures as AudioCacheMap's getters and
 * setters, plus the cache directory, so callers can reach items without holding a map.
 * StatusListener is the callback type that AudioCacheMap.setItemState calls when a state really
 * changes.
 */
package com.dravatec;

/**
 * Access to the items of an audio cache, implemented by AudioCacheService for its current map.
 */
public interface AudioCacheListener
{
    /**
     * Told when the state of an item changes.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }

    CacheItem getItem(String key);

    void setItemFlag(String key, boolean flag);

    void setItemIndex(String key, int index);

    void setItemStateAt(String key, int index, CacheItem.CacheItemState state);

    void setItemState(String key, CacheItem.CacheItemState state);

    String getCacheDirectory();
}
