/*
 * Drives the playlist manager service through load, expand, save and cancel requests. Each test
 * checks the broadcast a request ends with, its STATUS or id extra, and the playlist read back
 * through the static getLoadedPlaylist. send clears the recorded broadcasts, starts one intent and
 * runs until a broadcast of the expected action arrives. cancelDuring pauses the service's worker
 * looper so a CANCEL lands before the task runs. dump flattens a playlist into one string so whole
 * playlists compare with assertEquals.
 */
package com.dravatec;

import static com.dravatec.Audioplayer_1613071383_1114742d95_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use this prefix, while extras use the shorter X prefix.
     */
    static final String A = "com.dravatec.Audioplayer_1613071383_1114742d95.PlaylistManager.";
    static final String X = "com.dravatec.PlaylistManager.extra.";
    static final String LOADED = A + "broadcast.PLAYLIST_LOADED", NOT_LOADED = A + "broadcast.PLAYLIST_NOT_LOADED",
            EXPANDED = A + "broadcast.PLAYLIST_EXPANDED", SAVED = A + "broadcast.PLAYLIST_SAVED", ERROR = A + "broadcast.ERROR";
    /**
     * The dump of p.json as written in setUp: id, five metadata fields, then one track as file,
     * title, description and type.
     */
    static final String ONE = "id1|T|D|Au|img|cat|a.mp3,One,First,music";
    Application app;
    ServiceHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        // The timestamp is now, so p.json counts as fresh under the 60000 ms maximum age that load
        // sets.
        write("p.json", "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"id1\",\"title\":\"T\",\"description\":\"D\",\"author\":\"Au\","
                + "\"imageName\":\"img\",\"category\":\"cat\",\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"One\",\"description\":\"First\",\"type\":\"music\"}]}");
    }

    @After
    public void tearDown() {
        host.destroyAll();
    }

    private void write(String name, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private Intent intent(String action) {
        return new Intent(A + "action." + action, null, app, Audioplayer_1613071383_1114742d95_PlaylistManager.class);
    }

    private Intent load(String fileName) {
        // With a 60000 ms maximum age, a file written more than a minute ago loads as STALE.
        return loadIntent(app, fileName).putExtra(X + "MAX_AGE_MILLISECS", 60000L);
    }

    private Intent expand() {
        // Four platform string arrays serve as the files, titles, descriptions and track types;
        // their entries make up the expanded tracks checked in expandsAndSavesLoadedPlaylist.
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", android.R.array.organizationTypes)
                .putExtra(X + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(X + "DESCRIPTIONS_RES_ID", android.R.array.imProtocols)
                .putExtra(X + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes);
    }

    private Intent send(Intent intent, String action) {
        // Clearing first makes last return this request's broadcast, not one left over from an
        // earlier call.
        host.broadcasts.clear();
        host.start(intent);
        host.runUntil(() -> host.last(action) != null);
        return host.last(action);
    }

    private String status(Intent intent, String action) {
        return send(intent, action).getStringExtra(X + "STATUS");
    }

    // The ignored NONE intent creates the service, whose worker is then held while the task and CANCEL arrive.
    private String cancelDuring(Intent intent) {
        host.broadcasts.clear();
        // The service's mServiceLooper field is read by reflection; pausing it holds back the
        // queued work.
        Looper looper = ReflectionHelpers.getField(host.start(intent("NONE")), "mServiceLooper");
        shadowOf(looper).pause();
        host.start(intent);
        host.start(intent("CANCEL"));
        shadowOf(looper).unPause();
        host.runUntilQuiet();
        // Exactly one broadcast, the ERROR carrying the cancelled status; the NONE intent sends
        // none.
        assertEquals(1, host.broadcasts.size());
        return host.last(ERROR).getStringExtra(X + "STATUS");
    }

    private static String dump(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.description + "|" + p.author + "|" + p.imageName + "|" + p.category);
        for (Playlist.Track t : p.tracks) s.append("|" + t.file + "," + t.title + "," + t.description + "," + t.type);
        return s.toString();
    }

    @Test
    public void loadsFreshPlaylist() {
        assertEquals("id1", send(load("p.json"), LOADED).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(ONE, dump(getLoadedPlaylist()));
        assertEquals(PlaylistStatus.FRESH, getStoredStatus(app));
    }

    @Test
    public void loadFailures() throws Exception {
        // Written 120000 ms ago, twice the 60000 ms limit, so loading it reports STALE.
        write("old.json", "{\"timestamp\":" + (System.currentTimeMillis() - 120000) + ",\"id\":\"o\",\"tracks\":[]}");
        write("bad.json", "not json");
        assertEquals("STALE", status(load("old.json"), NOT_LOADED));
        assertEquals("NOT_FOUND", status(load("missing.json"), NOT_LOADED));
        assertEquals("ERROR_LOADING", status(load("bad.json"), NOT_LOADED));
        // An empty filename fails differently: it ends in an ERROR broadcast rather than
        // NOT_LOADED, still with ERROR_LOADING.
        assertEquals("ERROR_LOADING", status(load(""), ERROR));
        // None of the failed loads leaves a loaded playlist.
        assertNull(getLoadedPlaylist());
    }

    @Test
    public void expandsAndSavesLoadedPlaylist() {
        send(load("p.json"), LOADED);
        assertEquals("x.json", send(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "x.json"), SAVED)
                .getStringExtra(X + "FILENAME"));
        // Expansion keeps p.json's metadata but replaces its single track with three built from
        // the string arrays, one per entry.
        String expanded = "id1|T|D|Au|img|cat|Work,Home,AIM,Home|Other,Mobile,Windows Live,Work|Custom,Work,Yahoo,Other";
        assertEquals("id1", host.last(EXPANDED).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(expanded, dump(getLoadedPlaylist()));
        // The manager hands the same Playlist object to AudioService's static playlist field.
        assertSame(getLoadedPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        // Loading x.json back shows the expanded playlist was saved in full.
        send(load("x.json"), LOADED);
        assertEquals(expanded, dump(getLoadedPlaylist()));
    }

    @Test
    public void savesLoadedPlaylist() {
        send(load("p.json"), LOADED);
        // SAVE writes the loaded playlist unchanged, so reloading c.json gives ONE again.
        assertEquals("c.json", send(intent("SAVE").putExtra(X + "FILENAME", "c.json"), SAVED).getStringExtra(X + "FILENAME"));
        send(load("c.json"), LOADED);
        assertEquals(ONE, dump(getLoadedPlaylist()));
    }

    @Test
    public void expandAndSaveFailures() {
        // Expanding before any load fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(expand(), ERROR));
        // SAVE with no loaded playlist, and below SAVE without FILENAME, both end in ERROR_SAVING,
        // and c.json is never written.
        assertEquals("ERROR_SAVING", status(intent("SAVE").putExtra(X + "FILENAME", "c.json"), ERROR));
        send(load("p.json"), LOADED);
        assertEquals("ERROR_SAVING", status(intent("SAVE"), ERROR));
        assertFalse(app.getFileStreamPath("c.json").exists());
    }

    @Test
    public void cancelsLoadAndExpansion() {
        assertEquals("CANCELLED_LOADING", cancelDuring(load("p.json")));
        // A cancelled load leaves no loaded playlist.
        assertNull(getLoadedPlaylist());
        send(load("p.json"), LOADED);
        assertEquals("CANCELLED_EXPANDING", cancelDuring(expand()));
        // A cancelled expansion leaves the loaded playlist as it was.
        assertEquals(ONE, dump(getLoadedPlaylist()));
    }

    @Test
    public void readsStoredStatus() {
        // With no stored status, getStoredStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, getStoredStatus(app));
        // Each entry is a status name and three digits for the expected isLoading, isSaving and
        // isExpanding; EXPANDING 111 means all three are true while expanding.
        for (String s : new String[] {"LOADING 100", "EXPANDING 111", "SAVING 010", "SAVED 000"}) {
            String[] p = s.split(" ");
            // The preferences file is named A without its trailing dot, and the status is stored
            // under STATUS by name.
            app.getSharedPreferences(A.substring(0, A.length() - 1), 0).edit().putString("STATUS", p[0]).commit();
            assertEquals(p[0], getStoredStatus(app).name());
            assertEquals(s, p[0] + " " + (isLoading(app) ? 1 : 0) + (isSaving(app) ? 1 : 0) + (isExpanding(app) ? 1 : 0));
        }
    }
}
