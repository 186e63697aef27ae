/*
 * Drives SoundboardService through its action intents and checks the resulting playback state, the
 * player's shadow state and data source, the foreground notification title and the audio focus
 * held. Each test sends intents with send, which starts the service through the host and runs one
 * turn, so queued main-looper work lands before the assertions. Because JUnit builds a new
 * instance per test, the host field resets static state for every test, and tearDown destroys
 * whatever is still running.
 */
package com.dravatec;

import static com.dravatec.AudioService.PlaybackState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import java.io.IOException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Built with no actions, so it records no local broadcasts; these tests read service fields
     * instead.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Its shadow records the focus requests the service makes and abandons, and lets a test choose
     * the answer to the next request.
     */
    private final ShadowAudioManager audio = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));

    @After
    public void tearDown() {
        host.destroyAll();
    }

    /**
     * Actions take the form com.dravatec.soundboard.action.NAME, for example PLAY; the url and
     * title extras are added only when a url is given.
     */
    private SoundboardService send(String action, String url, String title) {
        Intent i = new Intent("com.dravatec.soundboard.action." + action, null, host.app, SoundboardService.class);
        if (url != null) i.putExtra("com.dravatec.extra.URL", url).putExtra("com.dravatec.extra.TITLE", title);
        SoundboardService s = host.start(i);
        // One turn, so work the start posted to the main looper has run before the caller asserts.
        host.step();
        return s;
    }

    private static String url(String name) {
        // Registers the url with the shadow player as 60000 ms long and prepared with no delay, so
        // setDataSource and prepare succeed; calling it again for a name re-registers it and
        // returns the same url.
        String url = "http://127.0.0.1/" + name + ".mp3";
        ShadowMediaPlayer.addMediaInfo(toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return url;
    }

    /**
     * Checks state, player, source and notification together; text is the full expected title,
     * such as "Bell (playing)".
     */
    private static void assertPlaying(SoundboardService s, String url, String text) {
        assertEquals(Playing, s.playbackState);
        assertEquals(STARTED, shadowOf(s.player).getState());
        assertEquals(toDataSource(url), shadowOf(s.player).getDataSource());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    private static void assertPaused(SoundboardService s) {
        assertEquals(Paused, s.playbackState);
        assertEquals(PAUSED, shadowOf(s.player).getState());
    }

    @Test
    public void playStartsTheUrlWithNotificationAndFocus() {
        String a = url("a");
        SoundboardService s = send("PLAY", a, "Bell");
        assertPlaying(s, a, "Bell (playing)");
        assertSame(s.audioFocusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioService.AudioFocus.Focused, s.audioFocusState);
        MediaPlayer p = s.player;
        // Moves the player to 3000 ms so the second PLAY of the same url can be seen to rewind it
        // to 0 on the same player.
        shadowOf(p).setCurrentPosition(3000);
        assertEquals(3000, p.getCurrentPosition());
        send("PLAY", a, "Bell");
        assertSame(p, s.player);
        assertEquals(0, p.getCurrentPosition());
        assertPlaying(s, a, "Bell (playing)");
    }

    @Test
    public void pauseAndResume() {
        SoundboardService s = send("PLAY", url("a"), "Bell");
        send("PAUSE", null, null);
        assertPaused(s);
        // Pausing changes the notification title from "Bell (playing)" to "Bell (paused)".
        assertEquals("Bell (paused)", shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // PLAY_IF_PAUSED with no url resumes the current one; PAUSE_IF_PLAYING then pauses it
        // again.
        send("PLAY_IF_PAUSED", null, null);
        assertPlaying(s, url("a"), "Bell (playing)");
        send("PAUSE_IF_PLAYING", null, null);
        assertPaused(s);
    }

    @Test
    public void pauseActionsIgnoredWhenStopped() {
        // With nothing playing, neither pause action nor PLAY_IF_PAUSED, even with a url, creates
        // a player or a notification.
        SoundboardService s = send("PAUSE", null, null);
        send("PAUSE_IF_PLAYING", null, null);
        send("PLAY_IF_PAUSED", url("a"), "Bell");
        assertEquals(Stopped, s.playbackState);
        assertNull(s.player);
        assertNull(shadowOf(s).getLastForegroundNotification());
    }

    @Test
    public void stopReleasesPlayerAndFocus() {
        SoundboardService s = send("PLAY", url("a"), "Bell");
        MediaPlayer p = s.player;
        send("STOP", null, null);
        // END is the shadow's state after release.
        assertEquals(END, shadowOf(p).getState());
        assertNull(s.player);
        assertEquals(Stopped, s.playbackState);
        // The same request object that was granted is abandoned, and the foreground notification
        // is dropped.
        assertSame(s.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.AudioFocus.NoFocus, s.audioFocusState);
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    private static Playlist playlist(String... files) {
        // Passes the file list as both of the first two arrays and arrays of nulls for the other
        // two; the tests then expect each track's url as its notification title.
        return new Playlist.PlaylistExpander("p", "P").expand(files, files, new String[files.length], new String[files.length]).toPlaylist();
    }

    @Test
    public void skipAndRewindPlayPlaylistTracks() {
        Playlist list = playlist(url("a"), url("b"));
        // The playlist is handed over through the static hook before the service exists, so the
        // first SKIP already finds it.
        AudioService.onPlaylistLoaded(list);
        // From no current track, SKIP plays the first entry, the next SKIP plays the second, and
        // REWIND returns to the first.
        SoundboardService s = send("SKIP", null, null);
        assertPlaying(s, url("a"), url("a") + " (playing)");
        send("SKIP", null, null);
        assertPlaying(s, url("b"), url("b") + " (playing)");
        send("REWIND", null, null);
        assertPlaying(s, url("a"), url("a") + " (playing)");
    }

    @Test
    public void skipAndRewindStayWithinPlaylist() {
        // With no playlist loaded, SKIP creates no player.
        SoundboardService s = send("SKIP", null, null);
        assertNull(s.player);
        AudioService.onPlaylistExpanded(playlist(url("a")));
        // REWIND from no current track still leaves no player, and two SKIPs on the one-track list
        // leave its only track playing.
        send("REWIND", null, null);
        assertNull(s.player);
        send("SKIP", null, null);
        send("SKIP", null, null);
        assertPlaying(s, url("a"), url("a") + " (playing)");
    }

    @Test
    public void urlActionMakesUrlCurrent() {
        SoundboardService s = send("PLAY", url("a"), "A");
        MediaPlayer p = s.player;
        // URL with a new url releases the old player, stops playback and makes the url current, so
        // the following PLAY without extras plays it.
        send("URL", url("b"), "B");
        assertEquals(END, shadowOf(p).getState());
        assertEquals(Stopped, s.playbackState);
        send("PLAY", null, null);
        assertPlaying(s, url("b"), "B (playing)");
        p = s.player;
        // URL naming the url already playing keeps the same player running.
        send("URL", url("b"), "B");
        assertSame(p, s.player);
        assertPlaying(s, url("b"), "B (playing)");
    }

    @Test
    public void noisyAudioAndFocusLossPause() {
        SoundboardService s = send("PLAY", url("a"), "A");
        // Sent as a global broadcast, not a local one, and delivered on the next main-looper turn.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.step();
        assertPaused(s);
        send("PLAY", null, null);
        assertPlaying(s, url("a"), "A (playing)");
        // Called directly on the helper, as the audio manager would; the loss pauses playback and
        // sets the focus state to NoFocus.
        s.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertPaused(s);
        assertEquals(AudioService.AudioFocus.NoFocus, s.audioFocusState);
    }

    @Test
    public void bindReturnsService() {
        // An intent with no action, used both to start the service and to bind it; the binder
        // hands back the same instance.
        Intent i = new Intent(host.app, SoundboardService.class);
        SoundboardService s = host.start(i);
        assertSame(s, ((LocalBinder<?>) s.onBind(i)).getService());
    }

    @Test
    public void failuresLeaveServiceStoppedOrRetryFocus() {
        // PLAY with no url and none current makes no player.
        SoundboardService s = send("PLAY", null, null);
        assertNull(s.player);
        String bad = "http://127.0.0.1/bad.mp3";
        // The shadow throws the IOException when the player is given this source, and the service
        // ends Stopped with no player.
        ShadowMediaPlayer.addException(toDataSource(bad), new IOException());
        send("PLAY", bad, "Bad");
        assertNull(s.player);
        assertEquals(Stopped, s.playbackState);
        // Applies to the next focus request only, so the following PLAY, granted again, gains
        // focus and plays.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("PLAY", url("a"), "A");
        assertEquals(AudioService.AudioFocus.NoFocus, s.audioFocusState);
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send("PLAY", url("b"), "B");
        assertEquals(AudioService.AudioFocus.Focused, s.audioFocusState);
        assertPlaying(s, url("b"), "B (playing)");
    }
}
