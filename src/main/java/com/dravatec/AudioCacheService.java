/*
 * Runs an Android service that owns the current audio cache map. It starts downloads into that map
 * and keeps the map saved, loaded and merged by handing the work to separate downloader, saver,
 * loader and updater services, whose results come back as local broadcasts. Four inner receivers
 * turn those broadcasts into item state changes on currentCache and into this service's own
 * AudioCache broadcasts for clients. A static registry maps cache filenames to maps, so a map
 * already in memory can be reused when switching or merging. Downloads are counted in
 * activeDownloads and tracked by URI in pendingDownloads; when the count falls to zero the service
 * saves if anything changed and leaves the foreground. Saves and loads are sequenced through
 * savingFilename, loadingFilename and queuedFilename.
 */
package com.dravatec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Clients reach it either by binding, which returns a LocalBinder around this instance, or by
 * start commands handled in onStartCommand. The AudioCacheListener methods forward to currentCache
 * and return empty or false values when it is null, as it is after onDestroy.
 */
public class AudioCacheService
extends Service
implements AudioCacheListener
{
    /**
     * Handles FileDownloader events
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver
    {
        /**
         * A downloader event is acted on only when its FROM_URI is non-empty and either its cache
         * filename equals currentFilename or currentCache.isItemDownloaded is true for that URI.
         * DOWNLOADED is the exception: for another map it is also forwarded to the updater. The
         * action blocks are separate ifs, but an intent has one action, so at most one of them
         * runs.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isCurrent = false;
            // A missing extra leaves isCurrent false, so the event then counts only if the item
            // test in each block passes.
            String audioCacheFilename = intent.getStringExtra("com.dravatec.extra.AUDIO_CACHE_FILENAME");
            if(audioCacheFilename != null && audioCacheFilename.equals(currentFilename))
            {
                isCurrent = true;
            }

            // Recording the URI as pending here is what lets the later DOWNLOADED, CANCELLED or
            // ERROR event decrement activeDownloads. The set ignores a URI that download() already
            // added.
            if("com.dravatec.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dravatec.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 &&
                    (isCurrent || currentCache.isItemDownloaded(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.dravatec.extra.TO_PATH");
                    currentCache.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADING);

                    addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dravatec.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dravatec.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.dravatec.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }

            }

            // Marks the item flagged and DOWNLOADED in currentCache, fires autoplay and relays the
            // event when this map owns it, settles the download count, and hands downloads for
            // other maps to the updater.
            if("com.dravatec.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dravatec.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || currentCache.isItemDownloaded(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.dravatec.extra.TO_PATH");
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        // When the updater is started below, its SAVED fires autoplay and
                        // broadcasts DOWNLOADED instead, so each happens once.
                        boolean relay = isCurrent || audioCacheFilename == null || audioCacheFilename.isEmpty() ||
                            toPath == null || toPath.isEmpty();
                        // A cancelled PendingIntent is swallowed, so a stale autoplay target
                        // cannot stop the bookkeeping that follows.
                        if(relay && intent.getBooleanExtra("com.dravatec.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.dravatec.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null)
                            {
                                try { pendingIntent.send(); } catch(PendingIntent.CanceledException ex) {}
                            }
                        }

                        // wasActive has to be computed before the URI is removed from
                        // pendingDownloads; afterwards isPendingDownload would return false and
                        // the count would never be decremented.
                        boolean wasActive = false;
                        if(isCurrent || isPendingDownload(fromUri)) wasActive = true;
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            // Setting the set back to null when it is empty keeps null as the
                            // single "nothing pending" state, which addPendingDownload and
                            // isPendingDownload both expect.
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if(relay) broadcastDownloaded(fromUri, toPath);

                        if(wasActive)
                        {
                            // Clamping at zero stops an extra result event from leaving the count
                            // negative. For example, at -1 two new downloads would raise it only
                            // to 1, and the first to finish would drop it to 0 and remove the
                            // foreground notification while the second still runs.
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // Saving happens before leaving the foreground, so the item states
                                // just recorded are written once no download is outstanding.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This block can run even after the block above, when the item also passes
                    // currentCache.isItemDownloaded. In that case relay was false, so autoplay and
                    // the DOWNLOADED broadcast come later from the updater's SAVED event.
                    if(!isCurrent)
                    {
                        // the download belongs to another cache map: let the updater record it there
                        String toPath = intent.getStringExtra("com.dravatec.extra.TO_PATH");
                        if(audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty())
                        {
                            Intent serviceIntent = new Intent("com.dravatec.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Copying all the downloader extras first carries AUTOPLAY and
                            // AUTOPLAY_INTENT over to the updater. The three extras put next then
                            // overwrite any extras of the same name.
                            if(intent != null) serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.dravatec.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            serviceIntent.putExtra("com.dravatec.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.dravatec.extra.PATH", toPath);

                            // Started as a foreground service so it can run while the app is in
                            // the background on newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            // Updates the shared download notification for items of this map. It changes no item
            // state and no counters.
            if("com.dravatec.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dravatec.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || currentCache.isItemDownloaded(fromUri))
                    {
                        long progressBytes = intent.getLongExtra("com.dravatec.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dravatec.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.dravatec.extra.TO_PATH");

                        // extract just the filename
                        String filename = "";
                        if(toPath != null)
                        {
                            filename = toPath;
                            int ix = filename.lastIndexOf("/");
                            if(ix < 0) ix = filename.lastIndexOf("\\");
                            if(ix >= 0) filename = filename.substring(ix+1);
                        }

                        // The builder is shared and cached, so the text and progress set here stay
                        // on it for later builds until something overwrites them. download()
                        // resets only the text.
                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        // Posts under the same id that startForeground uses, so the foreground
                        // notification is replaced in place rather than a second one being added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            }

            // Marks the item CANCELLED. It settles the pending set and the count only for events
            // of the current map or for URIs that are still pending. Autoplay does not fire and
            // nothing is relayed to clients.
            if("com.dravatec.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dravatec.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || currentCache.isItemDownloaded(fromUri))
                    {
                        currentCache.setItemState(fromUri, CacheItem.CacheItemState.CANCELLED);

                        if(isCurrent || isPendingDownload(fromUri))
                        {
                            if(pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            }

            // Marks the item ERROR, relays an AudioCache ERROR, and then settles the pending set
            // and the download count in the same way as DOWNLOADED.
            if("com.dravatec.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dravatec.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || currentCache.isItemDownloaded(fromUri))
                    {
                        currentCache.setItemState(fromUri, CacheItem.CacheItemState.ERROR);

                        // A non-empty message goes out in the FILE extra. Without one,
                        // broadcastError sends an ERROR whose FILE is empty.
                        String errMsg = intent.getStringExtra("com.dravatec.extra.ERROR_MESSAGE");
                        if(errMsg != null && errMsg.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dravatec.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dravatec.extra.FILE", errMsg);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else broadcastError();

                        // As with DOWNLOADED, this is read before the removal below clears the
                        // pending entry.
                        boolean wasActive = false;
                        if(isCurrent || isPendingDownload(fromUri)) wasActive = true;
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if(wasActive)
                        {
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver events
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver
    {
        /**
         * Acts only on saver events whose FILENAME equals savingFilename, so results from a save
         * that a newer startSaver call has replaced are ignored. Each of the three outcomes clears
         * savingFilename and starts any load that was queued while the save ran.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dravatec.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.dravatec.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    // Only a successful save advances lastSaveTime, to the time the save started,
                    // so changes made while it ran stay unsaved. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true, so the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dravatec.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dravatec.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // Clearing savingFilename lets a later LOAD_CACHE command call loadFile
                    // directly instead of queuing.
                    savingFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0)
                    {
                        // queuedFilename is cleared here whatever happens, including when loadFile
                        // starts nothing because that file is already loading.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.dravatec.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.dravatec.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.dravatec.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.dravatec.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";

                    if(queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader events
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        /**
         * LOADED with MERGE_AND_DELETE folds the loaded file into the current map. A plain LOADED,
         * CANCELLED, FILE_NOT_FOUND or ERROR is acted on only when it matches loadingFilename.
         */
        public void onReceive(Context context, Intent intent)
        {
            // Unlike the other events, a merge LOADED does not depend on loadingFilename, so a
            // merge can finish while another load is in progress.
            String action = intent.getAction();
            if("com.dravatec.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.dravatec.extra.FILENAME");
                if(filename != null && filename.length() > 0)
                {
                    if(intent.getBooleanExtra("com.dravatec.extra.MERGE_AND_DELETE", false))
                    {
                        // mergeFrom returns false when no map is registered under filename or when
                        // filename is the current file; in that case no LOADED broadcast is sent.
                        boolean notifyListener = mergeFrom(filename);
                        if(notifyListener) broadcastLoaded(filename);
                    }
                    else if(filename.equals(loadingFilename))
                    {
                        // If no map is registered under filename, switchCache installs a new empty
                        // map and calls loadFile. That call starts nothing here because
                        // loadingFilename still equals filename; it is cleared only at the end of
                        // this block.
                        switchCache(filename, true);
                        if(filename.equals(queuedFilename)) queuedFilename = "";
                        // Moving lastChangeTime marks the newly switched map as unsaved, so the
                        // next saveIfChanged writes it under its new name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if("com.dravatec.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.dravatec.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.dravatec.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.dravatec.extra.FILENAME");
                boolean shouldDelete = intent.getBooleanExtra("com.dravatec.extra.MERGE_AND_DELETE", false);
                // When a merge source is missing, the filename is recorded as not found and no
                // error reaches clients. Otherwise the error is reported only for the load in
                // progress.
                if(shouldDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if(filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if("com.dravatec.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.dravatec.extra.FILENAME");
                boolean shouldDelete = intent.getBooleanExtra("com.dravatec.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped without a client broadcast and without a
                // not-found mark.
                if(!shouldDelete && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater events
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        /**
         * The updater records downloads for maps that are not current. Its SAVED event fires
         * autoplay whenever that was requested and broadcasts DOWNLOADED in both branches. The
         * download count is touched only when the key is still pending here.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dravatec.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.dravatec.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.dravatec.extra.PATH");

                    if(intent.getBooleanExtra("com.dravatec.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dravatec.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null)
                        {
                            try {pendingIntent.send();}
                            catch(PendingIntent.CanceledException ex){}
                        }
                    }

                    // A key that is not pending has nothing to settle, so only the DOWNLOADED
                    // broadcast goes out.
                    if(isPendingDownload(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, toPath);

                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(key, toPath);
                }
            }
            else if("com.dravatec.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Updater cancellations and errors send nothing to clients; they only release a
                // pending download and its count.
                String key = intent.getStringExtra("com.dravatec.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    if(isPendingDownload(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.dravatec.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.dravatec.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    if(isPendingDownload(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registry of audio cache maps, keyed by filename
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Persists a flag marking the specified filename as not found
     */
    private static void markNotFound(Context context, String filename)
    {
        // Nothing is written for a null or empty filename. apply() commits the flag to the private
        // "AudioCacheService" preferences without blocking the caller.
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Notifies ongoing state changes
     */
    private AudioCacheListener.StatusListener statusListener;

    /**
     * Filename of the current audio cache
     */
    String currentFilename = "";

    /**
     * Keeps track of the filename being saved, and the filename to be loaded as soon as the
     * current saving operation completes. This enables saving one cache map and loading a
     * different one in quick succession.
     */
    private String savingFilename;
    /**
     * Empty when idle. loadFile sets it, and the loader receiver clears it on LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR for the same file.
     */
    private String loadingFilename;
    /**
     * Holds one filename only, so a second LOAD_CACHE during the same save replaces the first
     * request.
     */
    private String queuedFilename = "";

    /**
     * Local broadcast related items for sending messages back to listening clients
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The four receivers are created and registered in onCreate and unregistered and set to null
     * in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When item states change, send out a local broadcast message
     */
    private AudioCacheListener.StatusListener statusChangeListener = new AudioCacheListener.StatusListener()
    {
        // Every status change moves lastChangeTime, which makes hasUnsavedChanges true until a
        // save that starts later completes. The STATUS_CHANGE broadcast carries the enum name and
        // the item key.
        public void onStatusChanged(String key, CacheItem.CacheItemState state)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dravatec.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dravatec.extra.STATUS", state.name());
            intent.putExtra("com.dravatec.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if(statusListener != null) statusListener.onStatusChanged(key, state);
        }
    };

    /**
     * Reports the result of deleting cached files.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        // Results are turned into DELETED or ERROR broadcasts, and the ERROR uses the localized
        // "unable to delete" message with the path.
        public void onFileDeleted(String key, String path, boolean success)
        {
            if(success) broadcastDeleted(key, path);
            else
            {
                String errMsg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, errMsg);
            }
        }
    };

    /**
     * Keeps track of the current audio cache. The reference is replaced
     * as new cache files are loaded.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Notification manager, used to update the download progress notification.
     */
    private NotificationManager notificationManager;

    /**
     * Each bind returns a new LocalBinder wrapping this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward; on older versions the channel id
        // given to the builder is not used. The low importance and the disabled lights, vibration
        // and badge keep download progress quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built currentCache with deleteListener, which is
        // non-null at that point only because it is declared earlier in the class. This replaces
        // the map only when it is null or EMPTY_CACHE.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // The status listener is attached here rather than in the initializer, so status changes
        // broadcast only once the service is created.
        currentCache.statusChangeListener = statusChangeListener;

        if(downloaderReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.dravatec.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dravatec.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dravatec.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dravatec.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dravatec.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.dravatec.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dravatec.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dravatec.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Set to "" only once the saver receiver is registered, so equals checks against
                // it never see null after onCreate.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.dravatec.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dravatec.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dravatec.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dravatec.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.dravatec.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dravatec.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dravatec.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are removed first so that no event changes state during teardown. savingFilename
     * is cleared before saveIfChanged, so startSaver does not skip the final save as a duplicate
     * of one still running.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if(currentCache != null)
        {
            currentCache.statusChangeListener = null;
            currentCache.deleteListener = null;
        }
        // cacheMaps is static and outlives this instance, so listeners are detached from every
        // registered map. This keeps them from calling into a destroyed service.
        if(cacheMaps != null)
        {
            // Maps that were current before a switch stay in the registry too.
            for(AudioCacheMap cache : cacheMaps.values())
            {
                cache.statusChangeListener = null;
                cache.deleteListener = null;
            }
        }
        // After this, the AudioCacheListener methods return empty or false values through their
        // null checks.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. Unknown actions and the START and SET_ITEM actions do
     * nothing. The service is not recreated with a null intent after being killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(action.equals("com.dravatec.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if(action.equals("com.dravatec.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.dravatec.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename. If both are empty, startSaver
            // receives an empty name and starts nothing.
            if((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // ONLY_IF_CHANGED skips the save when lastChangeTime is not newer than lastSaveTime.
            // Without it the save runs unconditionally.
            if(!intent.getBooleanExtra("com.dravatec.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }
        else if(action.equals("com.dravatec.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.dravatec.extra.FILENAME");
            if((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // A load asked for during a save is queued and starts when the save ends.
            if(savingFilename != null && savingFilename.length() > 0) queuedFilename = filename;
            else loadFile(filename);
        }
        else if(action.equals("com.dravatec.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if(action.equals("com.dravatec.AudioCache.action.DOWNLOAD"))
        {
            // Missing extras default to false and null. download() rejects a null or empty URI by
            // returning false.
            String fromUri = intent.getStringExtra("com.dravatec.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dravatec.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dravatec.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravatec.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.dravatec.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.dravatec.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // This ensures onRebind will be called on future binds
        return true;
    }

    /**
     * Folds the registered map for filename into the current one, then deletes filename's file and
     * forgets it. For example, with "a" current and "b" registered: b.mergeFrom(the map of "a")
     * runs, the map of "b" becomes currentCache and is registered under "a", the "b" file is
     * deleted and marked not found, and "b" leaves the registry. currentFilename stays "a".
     * Returns true only when a registered map was found.
     */
    boolean mergeFrom(String filename)
    {
        boolean notifyListener = false;

        if(filename != null && filename.length() > 0 && !filename.equals(currentFilename))
        {
            AudioCacheMap cache = getCache(filename);
            if(cache != null)
            {
                if(cache != null)
                {
                    cache.deleteListener = deleteListener;
                    cache.statusChangeListener = statusChangeListener;
                    if(cache != currentCache && currentCache != null)
                    {
                        cache.mergeFrom(currentCache);
                    }
                    currentCache = cache;
                    registerCache(currentFilename, currentCache);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                String filepath = file.getAbsolutePath();
                if(file.exists())
                {
                    // The delete result is ignored; the file is marked not found whether or not
                    // the delete succeeds.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        public void onComplete(boolean success)
                        {
                        }
                    });
                    task.execute(filepath);
                }
                markNotFound(this, filename);
                if(filename.length() > 0 && cacheMaps != null)
                {
                    cacheMaps.remove(filename);
                }

                notifyListener = true;
            }
        }

        if(notifyListener)
        {
            // The merged map now differs from what is saved under currentFilename, so it is marked
            // as changed.
            lastChangeTime = System.currentTimeMillis();
        }

        return notifyListener;
    }

    void broadcastDownloaded(String key, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravatec.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravatec.extra.FROM_URI", key);
        intent.putExtra("com.dravatec.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String errMsg)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravatec.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravatec.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("com.dravatec.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty FILE marks an error that is not tied to a single item.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.dravatec.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravatec.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravatec.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravatec.extra.FROM_URI", key);
        intent.putExtra("com.dravatec.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravatec.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravatec.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravatec.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravatec.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dravatec.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravatec.extra.FROM_URI", key);
        intent.putExtra("com.dravatec.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if the local disk cache has unsaved changes
     */
    private boolean hasUnsavedChanges()
    {
        // For example, if a change at 5000 happens during a save that started at 4000, a
        // successful save sets lastSaveTime to 4000 and 5000 > 4000 still reports unsaved. Both
        // times start at 0, so there is nothing to save until the first change.
        return(lastChangeTime > lastSaveTime) ? true : false;
    }


    private void addPendingDownload(String key)
    {
        if(pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    boolean isPendingDownload(String key)
    {
        // A null key or an empty set returns false rather than throwing.
        return(pendingDownloads != null && key != null && pendingDownloads.contains(key))
            ? true : false;
    }

    /**
     * Always saves under currentFilename, so nothing is written while that name is still empty.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges())
        {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Skips a second save of the file already being saved. A save of a different filename replaces
     * savingFilename, so the saver receiver then matches only the newer file's result.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if(filename != null && filename.length() > 0 && cache != null)
        {
            if(!filename.equals(savingFilename))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Registering the map before the saver starts makes getCache(filename) return it.
                registerCache(filename, cache);
                intent.putExtra("com.dravatec.extra.FILENAME",filename);
                savingFilename = filename;
                // Recorded here so that a successful SAVED can advance lastSaveTime to the time
                // the save began.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes filename current. It reuses a registered map, folding the old current map into it when
     * shouldMerge is set, or installs a new empty map and asks the loader to fill it.
     */
    void switchCache(String filename, boolean shouldMerge)
    {
        AudioCacheMap cache = getCache(filename);
        if(cache == null)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusChangeListener = statusChangeListener;
            registerCache(filename, currentCache);
            // The new map is registered first, so the LOADED that follows finds it through
            // getCache.
            loadFile(filename);
        }
        else
        {
            cache.deleteListener = deleteListener;
            cache.statusChangeListener = statusChangeListener;

            if(shouldMerge && currentCache != null && cache != currentCache)
            {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }
        // Set in both branches, so it names the new map even while its load is still running.
        currentFilename = filename;
    }

    void loadFile(String filename)
    {
        // A repeated request for the file already loading starts nothing. An empty name is
        // ignored.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dravatec.extra.FILENAME", filename);
            loadingFilename = filename;
            // A plain startService, unlike the saver and the updater, which are started as
            // foreground services.
            startService(intent);

            // Dropping a matching queued request keeps the saver receiver from loading the same
            // file again.
            if(filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    public static void registerCache(String filename, AudioCacheMap cache)
    {
        // Ignored for a null or empty filename. A null cache removes the entry. The map is created
        // lazily as a ConcurrentHashMap.
        if(filename != null && filename.length() > 0)
        {
            if(cacheMaps == null)
            {
                cacheMaps = new java.util.concurrent.ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(cacheMaps != null)
            {
                if(cache != null) cacheMaps.put(filename, cache);
                else cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCache(String filename)
    {
        // Returns null for an empty filename, for an unknown filename, or before anything has been
        // registered.
        AudioCacheMap cache = null;
        if(filename != null && filename.length() > 0 && cacheMaps != null)
        {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Downloads and caches a file
     */
    public boolean downloadFile(String fromUri)
    {
        // Downloads without overwrite or autoplay; the result is the same as download's.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when the item is cached and its file exists
     * (and ALREADY_IN_CACHE is broadcast), or when a download is started. Returns false for a null
     * or empty URI, a null currentCache, or no network.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean success = false;

        // Because of this early return, a second request for a URI in flight is a no-op and cannot
        // raise activeDownloads twice.
        if(isPendingDownload(fromUri)) return true;

        if(currentCache != null && fromUri != null && fromUri.length() > 0)
        {
            // overwrite forces a new download even when the cached file exists. It only decides
            // whether to download; the downloader is always sent OVERWRITE false.
            if(overwrite || !currentCache.isItemCached(fromUri)
                || !(new File(currentCache.getItemPath(fromUri))).exists())
            {
                if(NetworkUtils.isNetworkAvailable())
                {
                    // Foreground notification
                    NotificationCompat.Builder builder =  getNotificationBuilder().setContentText("");
                    // This raises activeDownloads, so every download started here must be matched
                    // by a DOWNLOADED, CANCELLED or ERROR result for the service to leave the
                    // foreground.
                    showForegroundNotification(builder.build());

                    currentCache.setItemState(fromUri, CacheItem.CacheItemState.QUEUED);
                    File dir = new File(currentCache.getCacheDirectory());
                    // mkdirs returns false when the directory already exists; the result is not
                    // needed.
                    dir.mkdirs();

                    // The generated name is stored on the item before the path is read, so TO_PATH
                    // points at the new file.
                    String filename = currentCache.generateFilename(fromUri);
                    currentCache.setItemFilename(fromUri, filename);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dravatec.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dravatec.extra.TO_PATH", currentCache.getItemPath(fromUri));
                    intent.putExtra("com.dravatec.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dravatec.extra.AUTOPLAY", autoplay);
                    // The downloader echoes this name back, and the receiver compares it with
                    // currentFilename to decide which map the result belongs to.
                    intent.putExtra("com.dravatec.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.dravatec.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) intent.putExtra("com.dravatec.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("com.dravatec.extra.OVERWRITE", false);

                    // Listing text/html as unacceptable lets the downloader reject an HTML page
                    // served in place of audio.
                    ArrayList<String> notAllowed = new ArrayList<String>();
                    notAllowed.add("text/html");
                    intent.putStringArrayListExtra("com.dravatec.extra.UNACCEPTABLE_MIME_TYPES", notAllowed);

                    startService(intent);
                    // Added right away, not only on DOWNLOADING, so a repeat call returns early
                    // even before the downloader reports back.
                    addPendingDownload(fromUri);
                    success = true;
                }
            }
            else
            {
                String path = currentCache.getItemPath(fromUri);
                currentCache.setItemState(fromUri, CacheItem.CacheItemState.READY);
                broadcastAlreadyInCache(fromUri, path);
                success = true;
            }
        }
        return success;
    }

    /**
     * Deletes a downloaded item.
     *
     * @param fromUri  Key of the cached item
     * @return True if the network is available and the item is cached, false otherwise.
     */
    public boolean deleteItem(String fromUri)
    {
        // Returns true once the item is cached, even when its path is empty or its file is already
        // gone. The actual delete runs asynchronously, so true does not mean the file is deleted.
        boolean success = false;

        if(currentCache != null && fromUri != null && fromUri.length() > 0)
        {
            if(NetworkUtils.isNetworkAvailable())
            {
                if(currentCache.isItemCached(fromUri))
                {
                    final String path = currentCache.getItemPath(fromUri);
                    if(path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if(file.exists())
                        {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                public void onComplete(boolean success)
                                {
                                    // currentCache is read when the callback runs, which may be
                                    // after a switch to another map.
                                    if(success)
                                    {
                                        currentCache.setItemFlag(fromUri, false);
                                        currentCache.setItemState(fromUri, CacheItem.CacheItemState.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        String errMsg = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(fromUri, errMsg);
                                    }
                                }
                            });
                            task.execute(path);
                        }
                        else
                        {
                            // When the file is already missing, the item is reset without a
                            // DELETED broadcast.
                            currentCache.setItemFlag(fromUri, false);
                            currentCache.setItemState(fromUri, CacheItem.CacheItemState.READY);
                        }
                    }
                    success = true;
                }
            }
        }
        return success;
    }

    // ========================================================
    // AudioCacheListener implementation
    // ========================================================

    static int getDefaultCacheSize()
    {
        // Passed as the size to every AudioCacheMap this class constructs.
        return 1024;
    }

    @Override
    public CacheItem getItem(String key)
    {
        // Returns CacheItem.empty() instead of null when there is no current map.
        return((currentCache != null) ? currentCache.getItem(key) : CacheItem.empty());
    }

    /**
     * Saves the current cache to disk under the specified filename
     */
    void saveCache(String filename)
    {
        // Saves the current map under any filename; the file name and the map are not checked
        // against each other.
        startSaver(filename, currentCache);
    }

    public boolean isItemDownloaded(String key)
    {
        return((currentCache != null) ? currentCache.isItemDownloaded(key) : false);
    }

    public boolean isItemCached(String key)
    {
        return((currentCache != null) ? currentCache.isItemCached(key) : false);
    }

    public String getItemPath(String key)
    {
        String path = "";
        // Returns "" when there is no current map; otherwise it returns whatever the map returns.
        if(currentCache != null) path = currentCache.getItemPath(key);
        return path;
    }

    public String getItemFilename(String key)
    {
        String filename = "";
        if(currentCache != null) filename = currentCache.getItemFilename(key);
        return filename;
    }

    @Override
    public void setItemFlag(String key, boolean flag)
    {
        if(currentCache != null) currentCache.setItemFlag(key, flag);
    }

    @Override
    public void setItemIndex(String key, int index)
    {
        if(currentCache != null) currentCache.setItemIndex(key, index);
    }

    @Override
    public void setItemStateAt(String key, int index, CacheItem.CacheItemState state)
    {
        if(currentCache != null) currentCache.setItemStateAt(key, index, state);
    }

    @Override
    public void setItemState(String key, CacheItem.CacheItemState state)
    {
        if(currentCache != null) currentCache.setItemState(key, state);
    }

    @Override
    public String getCacheDirectory()
    {
        return((currentCache != null) ? currentCache.getCacheDirectory() : "");
    }

    // ========================================================
    // Utilities
    // ========================================================

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised by showForegroundNotification and lowered by result events, with a floor of 0. It
     * reaching 0 is what triggers the save and stopForeground.
     */
    private int activeDownloads;
    /**
     * All are System.currentTimeMillis() values. lastChangeTime moves on state changes, loads and
     * merges, saveStartTime when a save starts, and lastSaveTime only on a successful save.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Null whenever no download is pending, never an empty set.
     */
    private Set<String> pendingDownloads;

    /**
     * Built once and reused, using the "audio_cache" channel that onCreate creates. Later callers
     * change the text and progress on this same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            Context context = getApplicationContext();

            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);

        }
        return notificationBuilder;
    }

    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        // Each call raises the count and restarts the foreground state with the same notification
        // id.
        startForeground(R.id.audio_download_notification, notification);
    }

}
