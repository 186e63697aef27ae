/*
 * Lets remote and notification controls seek the AudioService's player, reading the service's
 * player and playbackState fields directly.
 */
package com.dravatec;

/**
 * Controls of an AudioService's player, for remote and notification controls.
 */
public class PlayerControls {

    public enum Action {
        SEEK_TO
    }

    private final AudioService service;

    public PlayerControls(AudioService service) {
        this.service = service;
    }

    /**
     * Seeking needs a prepared player, that is one playing or paused.
     */
    public boolean supports(Action action) {
        return service.player != null
                && (service.playbackState == AudioService.PlaybackState.Playing
                || service.playbackState == AudioService.PlaybackState.Paused);
    }

    public void seekTo(long position) {
        // Does no state check of its own and needs a non-null player; the long position is
        // narrowed to int for the player.
        service.player.seekTo((int) position);
    }
}
