/*
 * Runs the app's services as a command-line harness. It expands the broadcast table into full
 * action names, builds a ServiceHost that records them, and copies the listed files into the app's
 * files directory. Then, for each start, it builds an explicit intent, starts it and steps the
 * host until a full second passes with nothing to do, printing new broadcasts and notifications as
 * they appear. One host serves every start, so services, static state and files carry over between
 * them.
 */
package com.dravatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start, no test. The app has no activity: Android starts its services by intent, as a series
 * of `adb shell am startservice` commands does on a device. Here Robolectric is the host: this
 * copies the local files that -Dfiles lists (comma-separated) into the app's private files, as
 * `adb push` would, then runs each start of -Dstart in turn (separated by " ; "): a service, an
 * action and its extras as am takes them (--es, --ez, --ei and --el, e.g. "AudioCacheService
 * com.dravatec.AudioCache.action.DOWNLOAD --es com.dravatec.extra.FROM_URI
 * http://127.0.0.1:8000/a.mp3"), until its work is done, and prints under it the local broadcasts
 * it sends and the notifications it shows. The process and its files stay from one start to the
 * next.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Groups are split on "|"; each group's first word names a sender and the rest its broadcasts,
     * so "FileDownloader PROGRESS" yields com.dravatec.FileDownloader.broadcast.PROGRESS.
     */
    private static final String BROADCASTS = "AudioCache DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED"
            + " LOADED CANCELLED ERROR STATUS_CHANGE|FileDownloader DOWNLOADING PROGRESS DOWNLOADED ERROR"
            + "|AudioCacheSaver SAVED ERROR|AudioCacheLoader LOADED FILE_NOT_FOUND ERROR|AudioCacheUpdater SAVED ERROR"
            + "|Audioplayer_1613071383_1114742d95.PlaylistManager PLAYLIST_NOT_LOADED PLAYLIST_LOADED"
            + " PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR";

    @Test
    public void start() throws Exception {
        List<String> actions = new ArrayList<>();
        for (String group : BROADCASTS.split("\\|")) {
            String[] names = group.split(" ");
            for (int i = 1; i < names.length; i++) actions.add("com.dravatec." + names[0] + ".broadcast." + names[i]);
        }
        // The host takes the actions at construction, because its receiver's filter is fixed
        // there.
        ServiceHost host = new ServiceHost(actions.toArray(new String[0]));
        // the device's player: it knows every sound as ten seconds long and prepares it at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Without -Dfiles the split yields one empty string, which is skipped; each file keeps
        // only its name, with directories dropped, and replaces any file of that name.
        for (String file : System.getProperty("files", "").split(",")) {
            if (!file.isEmpty()) {
                Path path = Paths.get(file);
                Files.copy(path, host.app.getFileStreamPath(path.getFileName().toString()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Index into the host's broadcasts, kept across starts so that each broadcast prints
        // exactly once.
        int printed = 0;
        // -Dstart must be set; starts run in order, each to completion before the next begins.
        for (String start : System.getProperty("start").split(" ; ")) {
            String[] words = start.trim().split("\\s+");
            // The first word is a class name in com.dravatec and the second is the action; the
            // rest come in flag, key, value triples.
            Intent intent = new Intent(words[1], null, host.app, Class.forName("com.dravatec." + words[0]));
            // The bound stops at the last complete triple and drops a trailing partial one; any
            // flag other than --ez, --ei and --el, --es included, stores the value as a string.
            for (int i = 2; i + 2 < words.length; i += 3) {
                String key = words[i + 1], value = words[i + 2];
                if (words[i].equals("--ez")) intent.putExtra(key, Boolean.parseBoolean(value));
                else if (words[i].equals("--ei")) intent.putExtra(key, Integer.parseInt(value));
                else if (words[i].equals("--el")) intent.putExtra(key, Long.parseLong(value));
                else intent.putExtra(key, value);
            }
            System.out.println("start " + start.trim());
            host.start(intent);

            // Reset per start, so a notification still active during the next start prints again
            // under it.
            Set<String> shown = new HashSet<>();
            // Works like runUntilQuiet, but the quiet span is 1000 ms and output is printed each
            // turn as it appears.
            for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 1000; ) {
                if (!host.step()) quietSince = System.currentTimeMillis();
                for (; printed < host.broadcasts.size(); printed++) {
                    Intent broadcast = host.broadcasts.get(printed);
                    System.out.println("  broadcast " + broadcast.getAction() + " " + broadcast.getExtras());
                }
                for (StatusBarNotification status : shadowOf(notifications).getActiveNotifications()) {
                    Notification notification = status.getNotification();
                    String line = "  notification " + status.getId() + ": " + notification.extras.get(Notification.EXTRA_TITLE)
                            + " / " + notification.extras.get(Notification.EXTRA_TEXT);
                    // Printed only when its id, title or text is new for this start, so each
                    // change to a notification prints once.
                    if (shown.add(line)) System.out.println(line);
                }
            }
        }
    }
}
