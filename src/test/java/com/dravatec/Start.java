package com.dravatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start, no test. The app has no activity: Android starts its services by intent, as
 * `adb shell am startservice` does on a device. Here Robolectric is the host: this starts the
 * service that -Dservice names with -Daction and the extras of -Dextras (am's --es, --ez, --ei
 * and --el, e.g. "--es com.dravatec.extra.FROM_URI http://127.0.0.1:8000/a.mp3"), runs it until
 * its work is done, and prints the local broadcasts it sends and the notifications it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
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
        ServiceHost host = new ServiceHost(actions.toArray(new String[0]));
        Intent intent = new Intent(System.getProperty("action"), null, host.app,
                Class.forName("com.dravatec." + System.getProperty("service")));
        String[] extras = System.getProperty("extras", "").trim().split("\\s+");
        for (int i = 0; i + 2 < extras.length; i += 3) {
            String key = extras[i + 1], value = extras[i + 2];
            if (extras[i].equals("--ez")) intent.putExtra(key, Boolean.parseBoolean(value));
            else if (extras[i].equals("--ei")) intent.putExtra(key, Integer.parseInt(value));
            else if (extras[i].equals("--el")) intent.putExtra(key, Long.parseLong(value));
            else intent.putExtra(key, value);
        }
        String url = intent.getStringExtra(AudioService.EXTRA_URL);
        if (url != null) {
            // the device's player: it knows the sound as ten seconds long and prepares it at once
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        System.out.println("start " + intent);
        host.start(intent);

        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        Set<String> shown = new HashSet<>();
        int printed = 0;
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 1000; ) {
            if (!host.step()) quietSince = System.currentTimeMillis();
            for (; printed < host.broadcasts.size(); printed++) {
                Intent broadcast = host.broadcasts.get(printed);
                System.out.println("broadcast " + broadcast.getAction() + " " + broadcast.getExtras());
            }
            for (StatusBarNotification status : shadowOf(notifications).getActiveNotifications()) {
                Notification notification = status.getNotification();
                String line = "notification " + status.getId() + ": " + notification.extras.get(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.get(Notification.EXTRA_TEXT);
                if (shown.add(line)) System.out.println(line);
            }
        }
    }
}
