/*
 * Handles soundboard playback on top of AudioService. onStartCommand maps each action string to a
 * base-class operation, and the get*Action methods return those same strings. A receiver
 * registered in onCreate and unregistered in onDestroy turns the audio-becoming-noisy broadcast
 * into a PAUSE intent fed straight into onStartCommand. Audio focus goes through audioFocusHelper
 * with a branch on API level, and its state changes only when the helper reports success. The
 * playback callbacks are empty, so state and notification changes come from onPrepared and the
 * base class.
 */
package com.dravatec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Calls onStartCommand directly rather than starting the service, so the pause
                // runs inside this receiver's callback.
                Intent i = new Intent("com.dravatec.soundboard.action.PAUSE", null, context, AudioService.class);
                i.putExtra("com.dravatec.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };

    /**
     * Built once on first use and reused, so the same instance is passed when requesting and when
     * abandoning focus.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    /**
     * If an item is already playing, seeks it back to the beginning (when seeking is supported)
     * before handing the play request to the base service.
     */
    @Override
    final void restart(Intent intent) {
        if (playbackState == PlaybackState.Playing) {
            // Without remote controls or SEEK_TO support, the request passes to the base class
            // with no rewind.
            if ((remoteControls != null) && remoteControls.supports(PlayerControls.Action.SEEK_TO)) {
                remoteControls.seekTo(0);
            }
        }
        super.restart(intent);
    }

    @Override
    protected final void onPlaybackStart() {
    }

    @Override
    protected final void onPlaybackPause() {
    }

    @Override
    protected final void onPlaybackStop() {
    }

    @Override
    protected final void onPlaybackProgress(String url, long duration) {
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    protected final void onUrlChanged(String url) {
    }

    @Override
    final int getServiceType() {
        // Declared as a data-sync foreground service.
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
    }

    @Override
    final int getNotificationType() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.dravatec.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.dravatec.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.dravatec.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.dravatec.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.dravatec.soundboard.action.REWIND";
    }

    @Override
    final void requestAudioFocus() {
        // API 26 and later use the cached AudioFocusRequest; older releases request focus for
        // STREAM_MUSIC. A refused request leaves audioFocusState unchanged, so the next call tries
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState != AudioFocus.Focused) {
                if (audioFocusHelper != null) {
                    if (audioFocusHelper.requestFocus(buildAudioFocusRequest())) {
                        audioFocusState = AudioFocus.Focused;
                    }
                }
            }
        } else {
            if (audioFocusState != AudioFocus.Focused) {
                if (audioFocusHelper != null) {
                    if (audioFocusHelper.requestLegacyFocus(AudioManager.STREAM_MUSIC)) {
                        audioFocusState = AudioFocus.Focused;
                    }
                }
            }
        }
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Asks for transient focus that allows ducking; setWillPauseWhenDucked(true) means a
            // duck is reported to audioFocusHelper instead of being applied by the system, and
            // delayed gain is accepted.
            audioFocusRequest =  new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        // Mirrors requestAudioFocus: focus is released only when held, and the state becomes
        // NoFocus only if the helper reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == AudioFocus.Focused) {
                if (audioFocusHelper != null) {
                    if (audioFocusHelper.abandonFocus(buildAudioFocusRequest())) {
                        audioFocusState = AudioFocus.NoFocus;
                    }
                }
            }
        } else {
            if (audioFocusState == AudioFocus.Focused) {
                if (audioFocusHelper != null) {
                    if (audioFocusHelper.abandonLegacyFocus()) {
                        audioFocusState = AudioFocus.NoFocus;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context; a failure is ignored, leaving the service
            // running without the pause-on-noisy behaviour.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Exceptions are swallowed, which also covers unregistering a receiver whose
            // registration failed.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Sets Playing first, then shows the title with the playing label in parentheses in the
        // notification, then starts playback.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action changes nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dravatec.soundboard.action.PLAY".equals(action)) {
                restart(intent);
            } else if ("com.dravatec.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.dravatec.soundboard.action.SKIP".equals(action)) { // media forward
                skip();
            } else if ("com.dravatec.soundboard.action.STOP".equals(action)) { // stop
                stop();
            } else if ("com.dravatec.soundboard.action.REWIND".equals(action)) { // media rewind
                rewind();
            } else if ("com.dravatec.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.dravatec.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.dravatec.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service
        return new LocalBinder<>(this);
    }

}
