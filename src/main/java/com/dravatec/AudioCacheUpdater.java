/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread. Each request finds the
 * target map in a fixed order: the registered one, then the one in the file, then a new empty one.
 * It sets the key's file name, flag and state, and writes the map back to the same private file.
 * One broadcast follows each handled request. Only a successful save copies the path and the
 * autoplay extras, so receivers can play the file straight away.
 */
package com.dravatec;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished under a cache file that is not the current one: marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, or the one read from
 * the file), saves that file and broadcasts SAVED, or ERROR when that fails.
 */
public class AudioCacheUpdater
extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_updating))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped without a broadcast.
        if(!"com.dravatec.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        String filename = intent.getStringExtra("com.dravatec.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dravatec.extra.KEY");
        String path = intent.getStringExtra("com.dravatec.extra.PATH");

        Intent result = new Intent("com.dravatec.AudioCacheUpdater.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dravatec.extra.KEY", key);
        try
        {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if(cache == null)
            {
                // A map read or built here is not registered with AudioCacheService, so the change
                // reaches only the file.
                cache = file.exists()
                    ? AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize())
                    : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Only the last path segment is stored, and getItemPath later joins it to the cache
            // directory. For example, a PATH of /x/y/123_a.mp3 is stored as 123_a.mp3 and resolves
            // under that directory, not under /x/y.
            cache.setItemFilename(key, new File(path).getName());
            cache.setItemFlag(key, true);
            // A map loaded or built here has no status listener, so this change is announced only
            // by the broadcast.
            cache.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
            cache.save(file);

            // These extras are added only after the save succeeds; an ERROR broadcast carries only
            // KEY.
            result.putExtra("com.dravatec.extra.PATH", path);
            result.putExtra("com.dravatec.extra.AUTOPLAY",
                intent.getBooleanExtra("com.dravatec.extra.AUTOPLAY", false));
            result.putExtra("com.dravatec.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.dravatec.extra.AUTOPLAY_INTENT"));
        }
        catch(IOException ex)
        {
            result.setAction("com.dravatec.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
