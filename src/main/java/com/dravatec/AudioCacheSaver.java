/*
 * Handles each save request on the IntentService worker thread, in arrival order, after onCreate
 * has put the service in the foreground with a fixed notification id. It writes whichever map is
 * registered under the name at that moment and sends one broadcast per request.
 */
package com.dravatec;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file among the app's private files, then
 * broadcasts SAVED or ERROR with the FILENAME. Started as a foreground service, so it shows a
 * notification while it works.
 */
public class AudioCacheSaver
extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs once per service instance, so every request queued on the same instance shares this
        // one notification.
        startForeground(R.id.audio_cache_saver_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.dravatec.extra.FILENAME");
        String action = "com.dravatec.AudioCacheSaver.broadcast.SAVED";
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // An unregistered name is reported as ERROR, just like a failed write.
            if(cache == null) throw new IOException("No cache is registered as " + filename);
            cache.save(getFileStreamPath(filename));
        }
        catch(IOException ex)
        {
            action = "com.dravatec.AudioCacheSaver.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dravatec.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
