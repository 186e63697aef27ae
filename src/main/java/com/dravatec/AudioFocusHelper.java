/*
 * Wraps AudioManager focus calls for an AudioService, for both the request-object API and the
 * older stream-type API, and turns every result into a granted-or-not boolean. As the legacy
 * listener, it pauses the service and marks it unfocused whenever focus is lost.
 */
package com.dravatec;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for an AudioService, and pauses its playback when the
 * focus is lost.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    public AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestFocus(AudioFocusRequest request) {
        // A delayed grant is reported as false, the same as a refusal.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean requestLegacyFocus(int streamType) {
        // Passes this object as the listener, so losses on this legacy request reach
        // onAudioFocusChange.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean abandonLegacyFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every loss, transient or not, pauses; the focus is asked for again on the next play.
        if (focusChange < 0) {
            service.audioFocusState = AudioService.AudioFocus.NoFocus;
            service.pauseIfPlaying();
        }
    }
}
