/*
 * Handles each load request on the IntentService worker thread, one request at a time. It checks
 * that the file exists, parses it into an AudioCacheMap sized by the service's default capacity,
 * and hands the map to AudioCacheService before telling local receivers the outcome. Exactly one
 * broadcast is sent per request, whatever the result, so a receiver waiting on a load always hears
 * back.
 */
package com.dravatec;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME among the app's private files and registers its map with
 * AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and the
 * MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader
extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.dravatec.extra.FILENAME");
        String action = "com.dravatec.AudioCacheLoader.broadcast.LOADED";
        // getFileStreamPath resolves the bare name inside the app's private files directory, so
        // FILENAME must be a plain name without path separators.
        File file = getFileStreamPath(filename);
        if(!file.exists())
        {
            action = "com.dravatec.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else
        {
            try
            {
                // registered before LOADED is sent, so the service finds the map by its name
                AudioCacheService.registerCache(filename,
                    AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize()));
            }
            catch(IOException ex)
            {
                action = "com.dravatec.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dravatec.extra.FILENAME", filename);
        // The flag is echoed unchanged and defaults to false, so the receiver can decide what to
        // do with the loaded map without keeping its own record of the request.
        result.putExtra("com.dravatec.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.dravatec.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
