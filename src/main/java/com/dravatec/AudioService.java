/*
 * Plays one URL at a time, preparing a new MediaPlayer asynchronously for each URL and reusing it
 * while the same URL is paused or playing. Every state change goes through setPlaybackState, which
 * fires the subclass hook for that state. Pausing and the notification keep the service in the
 * foreground, and stop leaves it. The playlist and track index are static, so every instance and
 * subclass shares them: skip and rewind move through that list, and loading a new playlist resets
 * the position.
 */
package com.dravatec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Base of the playback services: plays one URL at a time on a MediaPlayer, in the foreground with
 * a notification, and steps through the playlist handed over by the playlist manager. Subclasses
 * supply the action names, the audio focus handling and onPrepared, which starts the prepared
 * player.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    enum AudioFocus {
        NoFocus,
        Focused
    }

    /**
     * The URL to play and its title, carried by the play and URL actions.
     */
    static final String EXTRA_URL = "com.dravatec.extra.URL";
    static final String EXTRA_TITLE = "com.dravatec.extra.TITLE";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The playlist last handed over by the playlist manager, and the index of its track that was
     * played last.
     */
    private static Playlist playlist;
    /**
     * Starting at -1 makes the first skip play track 0, while a rewind from -1 asks for track -2
     * and is ignored.
     */
    private static int trackIndex = -1;

    /**
     * setPlaybackState changes this field and fires the matching hook. AudioFocusHelper reads the
     * focus state and resets it on loss.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocus audioFocusState = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    PlayerControls remoteControls;
    MediaPlayer player;

    private String currentUrl;
    private String currentTitle = "";

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The completion hook runs before stop, and playback does not advance to the next
            // track by itself.
            onPlaybackComplete();
            stop();
        }
    };

    protected abstract void onPlaybackStart();

    protected abstract void onPlaybackPause();

    protected abstract void onPlaybackStop();

    protected abstract void onPlaybackProgress(String url, long duration);

    protected abstract void onPlaybackComplete();

    protected abstract void onUrlChanged(String url);

    /**
     * The foreground service type passed to startForeground.
     */
    abstract int getServiceType();

    /**
     * The id of the playback notification.
     */
    abstract int getNotificationType();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract void requestAudioFocus();

    abstract AudioFocusRequest buildAudioFocusRequest();

    abstract void abandonAudioFocus();

    /**
     * Called by the playlist manager when a playlist has been loaded.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
        // A new playlist resets the position, so the next skip starts from its first track.
        trackIndex = -1;
    }

    /**
     * Called by the playlist manager with the playlist that it has expanded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        // The index is kept, so an expanded list continues from the same track.
        playlist = expanded;
    }

    /**
     * The tracks of the playlist handed over.
     */
    private static List<Playlist.Track> getTracks() {
        // With no playlist the list is empty, so skip and rewind do nothing.
        return (playlist != null) ? playlist.tracks : Collections.<Playlist.Track>emptyList();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        audioFocusHelper = new AudioFocusHelper(this);
        remoteControls = new PlayerControls(this);

        // Notification channels exist from API 26 on, and this one is created before any
        // notification uses CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // stop runs before super so that the player, the focus and the foreground state are
        // released while the service is still alive.
        stop();
        super.onDestroy();
    }

    /**
     * Plays the URL and title that the intent carries, or the current URL when it carries none.
     * The current URL, once prepared, plays again with the player it has.
     */
    void restart(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (url == null) {
            url = currentUrl;
        }
        if (url == null) {
            return;
        }
        // For example, if URL A is paused with a live player, a PLAY carrying A, or carrying no
        // URL, restarts that player through onPrepared without preparing it again. A PLAY carrying
        // B prepares a new player. A Preparing or Stopped state always prepares anew, even for A.
        if (url.equals(currentUrl) && player != null
                && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            if (title != null) {
                currentTitle = title;
            }
            onPrepared(player);
        } else {
            // The title is the one given; failing that, the kept title for the same URL; failing
            // that, empty.
            play(url, (title != null) ? title : (url.equals(currentUrl) ? currentTitle : ""));
        }
    }

    /**
     * Prepares a new player for the URL; onPrepared starts it.
     */
    private void play(String url, String title) {
        // The previous player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        currentTitle = title;
        // onUrlChanged fires only for a different URL, so replaying the same URL does not report a
        // change.
        if (!url.equals(currentUrl)) {
            currentUrl = url;
            onUrlChanged(url);
        }

        player = new MediaPlayer();
        // Attributes are set before prepareAsync so that they apply to the prepared stream.
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(completionListener);
        try {
            player.setDataSource(url);
            // Preparing is set only after the data source is accepted; on failure, stop moves the
            // state to Stopped.
            setPlaybackState(PlaybackState.Preparing);
            // Returns at once; the MediaPlayer calls onPrepared when the stream is ready.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Takes the audio focus and starts the prepared player.
     */
    void startPlayback() {
        // requestAudioFocus returns nothing, so playback starts whether or not focus was granted.
        requestAudioFocus();
        if (player != null) {
            player.start();
            // The MediaPlayer reports duration in milliseconds, or -1 when it is not known, as
            // with live streams.
            onPlaybackProgress(currentUrl, player.getDuration());
        }
    }

    /**
     * Pauses playback; when stopped, does nothing if ignoreIfStopped is set.
     */
    void pause(boolean ignoreIfStopped) {
        // Pausing twice does nothing. With ignoreIfStopped, a stopped service stays stopped;
        // without it, a stopped service is marked Paused and gets a notification, and playIfPaused
        // later turns that into a restart.
        if (playbackState == PlaybackState.Paused
                || (ignoreIfStopped && playbackState == PlaybackState.Stopped)) {
            return;
        }
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        setPlaybackState(PlaybackState.Paused);
        // The text is the title followed by the localized paused word in parentheses, and the call
        // keeps the service in the foreground.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    void pauseIfPlaying() {
        // Only Playing pauses, so a focus loss while Preparing or Stopped changes nothing here.
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    /**
     * Resumes a paused sound; a paused service without a player plays the intent's URL.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // A surviving player resumes through onPrepared. Without one, for example after a
            // pause that followed stop, the intent's URL or the current URL is prepared again.
            if (player != null) {
                onPrepared(player);
            } else {
                restart(intent);
            }
        }
    }

    /**
     * Releases the player and the audio focus, and leaves the foreground.
     */
    void stop() {
        // The order is: release the player, fire the stop hook, give up focus, then leave the
        // foreground and remove the notification.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
    }

    void skip() {
        playTrack(trackIndex + 1);
    }

    void rewind() {
        playTrack(trackIndex - 1);
    }

    private void playTrack(int index) {
        List<Playlist.Track> tracks = getTracks();
        // An index out of range does nothing and leaves trackIndex unchanged.
        if (index >= 0 && index < tracks.size()) {
            trackIndex = index;
            Playlist.Track track = tracks.get(index);
            // The track's file field serves as the URL to prepare.
            play(track.file, track.title);
        }
    }

    /**
     * Makes the intent's URL, with its title, the current one, ending the playback of the one
     * before. A PLAY without a URL then plays it.
     */
    void handleUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        // The same URL does nothing and keeps any player playing.
        if (url != null && !url.equals(currentUrl)) {
            if (player != null) {
                // The old playback is stopped only when a player exists; otherwise the state is
                // left as it is.
                stop();
            }
            String title = intent.getStringExtra(EXTRA_TITLE);
            currentTitle = (title != null) ? title : "";
            currentUrl = url;
            onUrlChanged(url);
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (state == PlaybackState.Playing) {
            onPlaybackStart();
        } else if (state == PlaybackState.Paused) {
            onPlaybackPause();
        } else if (state == PlaybackState.Stopped) {
            onPlaybackStop();
        }
    }

    String getCurrentTitle() {
        return currentTitle;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Shows the foreground notification with the text and the playback actions.
     */
    void updateNotification(String text) {
        // The middle action toggles: Playing shows pause, while Paused, Preparing or Stopped show
        // play.
        boolean playing = playbackState == PlaybackState.Playing;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.action_rewind),
                        actionIntent(getRewindAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.action_pause : R.string.action_play),
                        actionIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.action_stop),
                        actionIntent(getStopAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.action_skip),
                        actionIntent(getSkipAction()))
                .build();
        // The variant that takes a foreground service type exists from API 29 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(getNotificationType(), notification, getServiceType());
        } else {
            startForeground(getNotificationType(), notification);
        }
    }

    private PendingIntent actionIntent(String action) {
        // The explicit intent targets the runtime subclass, so its action reaches the concrete
        // service. All share request code 0, but their actions differ, and since the action takes
        // part in PendingIntent matching, each button gets its own PendingIntent.
        Intent intent = new Intent(action, null, this, getClass());
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
