/*
 * Exercises the audio cache service end to end under Robolectric: downloads from a local HTTP
 * server, deletion, and saving, loading and switching of cache map files. Each test starts or
 * binds the service through ServiceHost, runs it until a given number of broadcasts with one
 * action have been recorded, and then asserts on their extras, on files in app storage and on the
 * service's map. Helpers build action intents from short names and read one string extra from
 * every recorded broadcast of an action.
 */
package com.dravatec;

import static com.dravatec.CacheItem.CacheItemState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A prefixes service actions, B the broadcast actions and X the intent extras; the
     * FileDownloader and AudioCacheSaver broadcasts use their own prefixes.
     */
    static final String A = "com.dravatec.AudioCache.", B = A + "broadcast.", X = "com.dravatec.extra.";
    /**
     * Served as the body of every .mp3 path and compared byte for byte with the downloaded file.
     */
    static final byte[] AUDIO = new byte[100000];
    ServiceHost host;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The broadcast actions handed to the host; await, extras and host.actions read back the
        // recorded broadcasts of these actions.
        host = new ServiceHost(B + "DOWNLOADING", B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "DELETED",
                B + "SAVED", B + "LOADED", B + "ERROR", B + "STATUS_CHANGE");
        // Port 0 lets the system pick a free loopback port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", e -> {
            String p = e.getRequestURI().getPath();
            // Paths ending in .mp3 get AUDIO as audio/mpeg and all others a small HTML page as
            // text/html; paths starting with /missing answer 404 with the same body.
            byte[] body = p.endsWith(".mp3") ? AUDIO : "<html/>".getBytes();
            e.getResponseHeaders().set("Content-Type", p.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            e.sendResponseHeaders(p.startsWith("/missing") ? 404 : 200, body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        host.destroyAll();
        // Zero delay stops the server at once rather than waiting for open exchanges.
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Intent act(String action, String... extras) {
        Intent intent = new Intent(host.app, AudioCacheService.class).setAction(A + "action." + action);
        // Extras come in name/value pairs, each name prefixed with X; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(X + extras[i], extras[i + 1]);
        return intent;
    }

    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        // Starts the service with the START action, then casts the binder from onBind to reach the
        // service object itself.
        return ((LocalBinder<AudioCacheService>) host.start(act("START")).onBind(null)).getService();
    }

    void await(String action, int count) {
        // Counts broadcasts of the action through extras with an empty extra name, so only the
        // size matters; the predicate needs exactly count, not at least count.
        host.runUntil(() -> extras(action, "").size() == count);
    }

    List<String> extras(String action, String extra) {
        return host.broadcasts.stream().filter(i -> i.getAction().equals(B + action))
                .map(i -> "" + i.getStringExtra(X + extra)).collect(Collectors.toList());
    }

    PendingIntent play() {
        return PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    }

    boolean played() {
        // Looks for the "play" broadcast among those the shadow application recorded, showing that
        // the autoplay PendingIntent was sent.
        return shadowOf((Application) host.app).getBroadcastIntents().stream().anyMatch(i -> "play".equals(i.getAction()));
    }

    File cached(AudioCacheService s, String key) {
        // Marks the key as cached with filename key.mp3 and makes the parent directory, but
        // creates no file; each test decides whether a file, a directory or nothing sits at that
        // path.
        s.setItemFlag(key, true);
        s.currentCache.setItemFilename(key, key + ".mp3");
        File f = new File(s.getItemPath(key));
        f.getParentFile().mkdirs();
        return f;
    }

    @Test
    public void downloadFetchesUriIntoCacheDirectory() throws Exception {
        String[] shown = {null};
        // This receiver reads the download notification's text at the moment the downloader
        // broadcasts DOWNLOADED, capturing the notification as it stood then.
        IntentFilter filter = new IntentFilter("com.dravatec.FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
                shown[0] = "" + shadowOf(nm).getNotification(R.id.audio_download_notification).extras.get(Notification.EXTRA_TEXT);
            }
        }, filter);
        String uri = url("/song.mp3");
        AudioCacheService s = host.start(act("DOWNLOAD", "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play()));
        await("DOWNLOADED", 1);
        // The item passes through QUEUED, DOWNLOADING and DOWNLOADED, one STATUS_CHANGE each, in
        // that order.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), extras("STATUS_CHANGE", "STATUS"));
        assertTrue(s.isItemCached(uri));
        File f = new File(s.getItemPath(uri));
        assertEquals(new File(s.getCacheDirectory()), f.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(f.toPath()));
        assertEquals(asList(f.getPath()), extras("DOWNLOADING", "TO_PATH"));
        assertEquals(asList(f.getPath()), extras("DOWNLOADED", "TO_PATH"));
        assertEquals(f.getName(), shown[0]);
        assertTrue(played());
        // The service must have left the foreground once the download is done.
        assertTrue(shadowOf(s).isForegroundStopped());

        // A second download of a cached uri still returns true but only broadcasts
        // ALREADY_IN_CACHE, and the item's state becomes READY.
        assertTrue(s.download(uri, false, false, null));
        await("ALREADY_IN_CACHE", 1);
        assertEquals(READY, s.getItem(uri).state);
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void downloadErrorsReachClients() {
        AudioCacheService s = bind();
        assertTrue(s.download(url("/page.html"), false, false, null));
        assertTrue(s.download(url("/missing.mp3"), false, false, null));
        await("ERROR", 2);
        List<String> errors = extras("ERROR", "FILE");
        // The first error names the unexpected text/html content type and the second the 404
        // status.
        assertTrue(errors.toString(), errors.get(0).contains("text/html") && errors.get(1).contains("404"));
        assertEquals(ERROR, s.getItem(url("/page.html")).state);
        assertFalse(s.isItemDownloaded(url("/missing.mp3")));
        assertTrue(shadowOf(s).isForegroundStopped());

        // With no active network info, download returns false and the service is not left in the
        // foreground.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(s.download(url("/x.mp3"), false, false, null));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService s = bind();
        File f = cached(s, "k");
        f.createNewFile();
        host.start(act("DELETE", "FROM_URI", "k"));
        await("DELETED", 1);
        assertFalse(f.exists());
        assertFalse(s.isItemCached("k"));
        assertEquals(asList(f.getPath()), extras("DELETED", "TO_PATH"));
    }

    @Test
    public void deleteErrorPaths() throws Exception {
        AudioCacheService s = bind();
        File d = cached(s, "d");
        // d is a non-empty directory, which the service fails to delete.
        d.mkdir();
        new File(d, "x").createNewFile();
        cached(s, "gone");
        // gone has no file on disk; the first deleteItem still succeeds and drops the entry, and
        // the second finds no entry and returns false.
        assertTrue(s.deleteItem("gone"));
        assertFalse(s.isItemCached("gone"));
        assertFalse(s.deleteItem("gone"));
        // deleteItem returns true for d even though removing it fails; the failure is reported by
        // an ERROR broadcast.
        assertTrue(s.deleteItem("d"));
        await("ERROR", 1);
        // Filling the map with 1024 new indexed entries pushes out older items, as
        // binderReadsAndChangesCurrentMap also expects, so removing d is tried and fails a second
        // time.
        for (int n = 0; n < 1024; n++) s.setItemIndex("n" + n, n);
        await("ERROR", 2);
        assertEquals(asList("Unable to delete " + d, "Unable to delete " + d), extras("ERROR", "ERROR_MESSAGE"));
        // Failed deletes send no DELETED broadcast.
        assertTrue(extras("DELETED", "").isEmpty());
    }

    @Test
    public void saveWritesMapAndRunsQueuedLoad() throws Exception {
        AudioCacheService s = bind();
        // A SAVE_CACHE without FILENAME writes to currentFilename, so the save and the load below
        // both target cur.
        s.currentFilename = "cur";
        s.setItemFlag("k", true);
        host.start(act("SAVE_CACHE"));
        host.start(act("LOAD_CACHE", "FILENAME", "cur"));
        // The load request is held until the save ends, which is why SAVED comes before LOADED.
        assertEquals(1, shadowOf((Application) host.app).getAllStartedServices().size()); // the saver only
        await("LOADED", 1);
        assertEquals(asList(B + "SAVED", B + "LOADED"), host.actions());
        assertTrue(AudioCacheMap.load(host.app.getFileStreamPath("cur"), 8).isItemDownloaded("k"));

        // With ONLY_IF_CHANGED the save to b still writes; the next one, with nothing changed
        // since, writes no c and broadcasts no SAVED, which runUntilQuiet lets the test check.
        host.start(act("SAVE_CACHE", "FILENAME", "b").putExtra(X + "ONLY_IF_CHANGED", true));
        await("SAVED", 2);
        host.start(act("SAVE_CACHE", "FILENAME", "c").putExtra(X + "ONLY_IF_CHANGED", true));
        host.runUntilQuiet();
        assertEquals(asList("cur", "b"), extras("SAVED", "FILENAME"));
        assertTrue(host.app.getFileStreamPath("b").exists());
        assertFalse(host.app.getFileStreamPath("c").exists());
    }

    @Test
    public void changeDuringSaveIsSavedNextTime() throws Exception {
        AudioCacheService[] s = {null};
        IntentFilter filter = new IntentFilter("com.dravatec.AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs when the saver finishes, so this change comes after the map was written;
                // the following ONLY_IF_CHANGED save has to count it as a change and write the
                // late item.
                s[0].setItemFlag("late", true);
                s[0].setItemState("late", DOWNLOADED);
            }
        }, filter);
        s[0] = bind();
        host.start(act("SAVE_CACHE", "FILENAME", "f"));
        await("SAVED", 1);
        host.start(act("SAVE_CACHE", "FILENAME", "f").putExtra(X + "ONLY_IF_CHANGED", true));
        await("SAVED", 2);
        assertTrue(AudioCacheMap.load(host.app.getFileStreamPath("f"), 8).isItemDownloaded("late"));
    }

    @Test
    public void loadCacheMakesLoadedFileCurrent() throws Exception {
        AudioCacheService s = bind();
        s.setItemFlag("k", true);
        // A separately built map holding only o, saved under o, to be loaded over the service's
        // map.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setItemFlag("o", true);
        saved.save(host.app.getFileStreamPath("o"));
        host.start(act("LOAD_CACHE", "FILENAME", "o"));
        await("LOADED", 1);
        assertEquals("o", s.currentFilename);
        // Loading merges: the entries from o are added, the existing k survives, and o becomes the
        // current file.
        assertTrue(s.isItemDownloaded("o") && s.isItemDownloaded("k"));
    }

    @Test
    public void switchCacheLoadsSavedFileAndMergesOldOne() throws Exception {
        AudioCacheService s = bind();
        s.switchCache("c", false);
        // c is not yet registered, so switching to it only produces an ERROR.
        await("ERROR", 1);
        s.setItemFlag("k", true);
        s.setItemStateAt("k", 2, DOWNLOADED);
        host.start(act("SAVE_CACHE"));
        await("SAVED", 1);
        // Once c is registered, switching clears the in-memory entries at once and then loads c's
        // saved file, restoring k's flag, index and state.
        AudioCacheService.registerCache("c", null);
        s.switchCache("c", false);
        assertFalse(s.isItemDownloaded("k"));
        await("LOADED", 1);
        CacheItem item = s.getItem("k");
        assertTrue(item.flag);
        assertEquals(2, item.index);
        assertEquals(DOWNLOADED, item.state);

        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setItemFlag("old", true);
        File f = host.app.getFileStreamPath("old");
        old.save(f);
        // MERGE_AND_DELETE makes the loader merge old into the current map, delete the file and
        // set notfound_old in the AudioCacheService preferences.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", "old").putExtra(X + "MERGE_AND_DELETE", true));
        // Both conditions are awaited together, the second LOADED belonging to this merge.
        host.runUntil(() -> !f.exists() && extras("LOADED", "").size() == 2);
        assertTrue(s.isItemDownloaded("old") && s.isItemDownloaded("k"));
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
    }

    @Test
    public void loadAndSaveErrorsGiveError() throws Exception {
        bind();
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("bad"))) {
            // A lone brace is malformed JSON.
            out.write("{".getBytes());
        }
        host.start(act("LOAD_CACHE", "FILENAME", "bad"));
        await("ERROR", 1);
        host.start(act("LOAD_CACHE", "FILENAME", "missing"));
        await("ERROR", 2);
        // A directory under the save name makes the write fail.
        host.app.getFileStreamPath("dir").mkdirs();
        host.start(act("SAVE_CACHE", "FILENAME", "dir"));
        await("ERROR", 3);
        // Each failure gives exactly one ERROR and no other recorded broadcast.
        assertEquals(asList(B + "ERROR", B + "ERROR", B + "ERROR"), host.actions());
    }

    @Test
    public void downloadUnderOtherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService s = bind();
        s.switchCache("a", false);
        String uri = url("/t.mp3");
        // Started while a is current, so the finished download is recorded in file a even after
        // switching to b, and the broadcast path is a's.
        assertTrue(s.download(uri, false, true, play()));
        s.switchCache("b", false);
        await("DOWNLOADED", 1);
        AudioCacheMap a = AudioCacheMap.load(host.app.getFileStreamPath("a"), 8);
        assertTrue(a.isItemCached(uri));
        assertEquals(DOWNLOADED, a.getItem(uri).state);
        assertEquals(asList(a.getItemPath(uri)), extras("DOWNLOADED", "TO_PATH"));
        // The current map b knows nothing of the item.
        assertFalse(s.isItemDownloaded(uri));
        assertTrue(played());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void binderReadsAndChangesCurrentMap() throws Exception {
        AudioCacheService s = bind();
        File f = cached(s, "k");
        f.createNewFile();
        // setItemStateAt also sets index 4; across the two state changes only one STATUS_CHANGE
        // broadcast is expected.
        s.setItemStateAt("k", 4, DOWNLOADING);
        s.setItemState("k", DOWNLOADING);
        assertEquals(4, s.getItem("k").index);
        assertTrue(s.isItemCached("k"));
        assertEquals("k.mp3", s.getItemFilename("k"));
        assertEquals(f.getPath(), s.getItemPath("k"));
        await("STATUS_CHANGE", 1);
        assertEquals(asList("k"), extras("STATUS_CHANGE", "FILE"));
        assertEquals(asList("DOWNLOADING"), extras("STATUS_CHANGE", "STATUS"));
        // 1024 new entries push k out of the map, which deletes its file and broadcasts DELETED.
        for (int n = 0; n < 1024; n++) s.setItemIndex("n" + n, n);
        await("DELETED", 1);
        assertFalse(f.exists());
        assertFalse(s.isItemCached("k"));
    }
}
