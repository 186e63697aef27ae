/*
 * Holds the per-URI cache items in a LinkedHashMap ordered by access, evicts the least recently
 * used item past the capacity, and deletes that item's file as it goes. Setters create a missing
 * item on demand, and setItemState also notifies the status listener. save writes the items as a
 * JSON array, least recently used first, and load reads that array back in the same order, so the
 * recency order survives a round trip. mergeFrom folds another map in while never holding both
 * maps' locks at once.
 */
package com.dravatec;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Items of one audio cache file, keyed by URI, in least recently used order. When more items
 * than the capacity are held, the least recently used one is dropped and its file deleted. The
 * map is used by the main thread and by the saver, loader and updater threads, so every access
 * is synchronized.
 */
public class AudioCacheMap
{
    /**
     * Reports the deletion of a file dropped from the map
     */
    public interface DeleteListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Shared map that stands for "no cache"; never gets listeners.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Read once per setItemState call and invoked after the lock is released; when null, state
     * changes are recorded but nobody is told.
     */
    public AudioCacheListener.StatusListener statusChangeListener;
    public DeleteListener deleteListener;

    private final String cacheDirectory;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // The app's folder on shared storage, which is known without a Context
        this.cacheDirectory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.dravatec/cache/audio").getAbsolutePath();
        // The third argument true orders entries by access, so both get and put move a key to the
        // end, and iteration runs from least to most recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // removeEldestEntry runs after each insertion. With capacity 3, adding a fourth
                // key makes size() 4 and drops the eldest. With capacity 0, as in EMPTY_CACHE,
                // every new item is dropped right after its own put, so setters on that map leave
                // it empty.
                if(size() <= capacity) return false;
                String path = getItemPath(eldest.getValue());
                File file = new File(path);
                // An item with no file name yields an empty path and deletes nothing. The listener
                // hears only about files that existed, but the entry is removed in every case.
                if(path.length() > 0 && file.exists())
                {
                    boolean success = file.delete();
                    if(AudioCacheMap.this.deleteListener != null)
                    {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creates and inserts a blank item when the key is missing, and that put can evict another
     * item. Every caller here either holds this map's lock or owns a map that no other thread can
     * see yet.
     */
    private CacheItem obtainItem(String key)
    {
        CacheItem item = items.get(key);
        if(item == null)
        {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private String getItemPath(CacheItem item)
    {
        return(item == null || item.filename.length() == 0)
            ? "" : new File(cacheDirectory, item.filename).getAbsolutePath();
    }

    /**
     * Never returns null: a missing key gives a fresh blank item that is not added to the map. A
     * hit counts as an access and moves the key to the most recently used end.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return(item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isItemDownloaded(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    public synchronized boolean isItemCached(String key)
    {
        CacheItem item = items.get(key);
        // Requires both the downloaded flag and a file name, whereas isItemDownloaded checks only
        // the flag.
        return item != null && item.flag && item.filename.length() > 0;
    }

    /**
     * Returns the full path of the item's file, or "" when it has none
     */
    public synchronized String getItemPath(String key)
    {
        return getItemPath(items.get(key));
    }

    public synchronized String getItemFilename(String key)
    {
        CacheItem item = items.get(key);
        return(item != null) ? item.filename : "";
    }

    public synchronized void setItemFilename(String key, String filename)
    {
        obtainItem(key).filename = (filename != null) ? filename : "";
    }

    /**
     * Returns a new file name for a download from fromUri: the last part of its path, made unique
     * by the current time.
     */
    public String generateFilename(String fromUri)
    {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        if(end >= 0) name = name.substring(0, end);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return System.currentTimeMillis() + "_" + name;
    }

    public synchronized void setItemFlag(String key, boolean flag)
    {
        obtainItem(key).flag = flag;
    }

    public synchronized void setItemIndex(String key, int index)
    {
        obtainItem(key).index = index;
    }

    public void setItemState(String key, CacheItem.CacheItemState state)
    {
        boolean changed;
        // The item is changed under the lock, but the listener is called only after the lock is
        // released, so the listener never runs while this map's monitor is held.
        synchronized(this)
        {
            CacheItem item = obtainItem(key);
            // Only a real change is reported; setting the same state twice calls the listener
            // once.
            changed = item.state != state;
            item.state = state;
        }
        // The field is copied into a local, so if it is set to null between the check and the
        // call, the call still uses the listener that was checked.
        AudioCacheListener.StatusListener listener = statusChangeListener;
        if(changed && listener != null) listener.onStatusChanged(key, state);
    }

    public void setItemStateAt(String key, int index, CacheItem.CacheItemState state)
    {
        // These are two separate locked steps, so another thread can see the new index before the
        // new state.
        setItemIndex(key, index);
        setItemState(key, state);
    }

    public String getCacheDirectory()
    {
        return cacheDirectory;
    }

    /**
     * Copies the other map's items into this one. An item this map holds as downloaded is kept
     * when the other map's copy is not downloaded.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        CacheItem[] others;
        // The other map's items are copied under its lock alone, and this map is locked only
        // afterwards. Because the two monitors are never held together, two maps can merge into
        // each other at the same time without deadlocking.
        synchronized(other)
        {
            others = other.items.values().toArray(new CacheItem[0]);
        }
        synchronized(this)
        {
            for(CacheItem item : others)
            {
                CacheItem mine = items.get(item.key);
                // The other map's item wins when this map lacks the key, when the other's copy is
                // downloaded, or when this map's copy is not. Only a downloaded item here facing
                // an undownloaded one survives. Items are copied, so the two maps never share a
                // CacheItem, and each put may evict an item.
                if(mine == null || item.flag || !mine.flag) items.put(item.key, new CacheItem(item));
            }
        }
    }

    /**
     * Writes the items, least recently used first, as JSON
     */
    synchronized void save(File file) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray();
            // Iterating values() does not count as an access, so the array follows the current
            // recency order.
            for(CacheItem item : items.values())
            {
                array.put(new JSONObject()
                    .put("key", item.key)
                    .put("filename", item.filename)
                    .put("flag", item.flag)
                    .put("index", item.index)
                    .put("state", item.state.name()));
            }
            try(OutputStream out = new FileOutputStream(file))
            {
                // Encoded as UTF-8 to match the decoding in load.
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        catch(JSONException ex)
        {
            throw new IOException(ex);
        }
    }

    /**
     * Reads a map written by save()
     */
    static AudioCacheMap load(File file, int capacity) throws IOException
    {
        // Items are added in their saved order, least recently used first, which rebuilds the
        // recency order. If the capacity is smaller than the saved count, the earliest items are
        // evicted as later ones arrive.
        AudioCacheMap cache = new AudioCacheMap(capacity, null);
        try(InputStream in = new FileInputStream(file))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for(int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for(int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = cache.obtainItem(object.getString("key"));
                item.filename = object.getString("filename");
                item.flag = object.getBoolean("flag");
                item.index = object.getInt("index");
                item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
            }
        }
        catch(JSONException | IllegalArgumentException ex)
        {
            throw new IOException(ex);
        }
        return cache;
    }
}
