/*
 * Holds the mutable fields of one cache entry: file name, downloaded flag, list index and state.
 * AudioCacheMap reads and writes them directly under its own lock and copies whole items when
 * merging.
 */
package com.dravatec;

/**
 * One entry of an audio cache, keyed by the URI it was downloaded from.
 */
public class CacheItem
{
    public enum CacheItemState
    {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY
    }

    /**
     * The URI the file is downloaded from
     */
    public final String key;

    /**
     * Name of the file inside the cache directory, "" until a download is started
     */
    public String filename = "";

    /**
     * True once the file has been downloaded
     */
    public boolean flag;

    /**
     * Position of the item in the client's list, -1 when not set
     */
    public int index = -1;

    /**
     * Starts as READY, and load overwrites it from the saved state name.
     */
    public CacheItemState state = CacheItemState.READY;

    public CacheItem(String key)
    {
        this.key = key;
    }

    CacheItem(CacheItem other)
    {
        // Used by mergeFrom to copy every field, so two maps never share one item.
        this(other.key);
        filename = other.filename;
        flag = other.flag;
        index = other.index;
        state = other.state;
    }

    /**
     * Returns an item for a key the cache does not hold
     */
    public static CacheItem empty()
    {
        // Each call builds a fresh item with an empty key, so changes made to it reach no map.
        return new CacheItem("");
    }
}
