/*
 * Stands in for Android's service machinery in Robolectric tests. start keeps one controller per
 * service class and delivers each start command with a rising start id. step runs one turn of the
 * main looper, starts any services the code itself started, and tears down services that have
 * stopped themselves once their worker looper is idle. runUntil and runUntilQuiet repeat step
 * against a wall-clock limit, while the constructor's receiver records local broadcasts for last
 * and actions to read. Construct the host before any service starts, since it resets static state,
 * and call destroyAll when done.
 */
package com.dravatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for the app's services under Robolectric: a fresh process (static state
 * cleared), one instance of each service class, created at its first start and destroyed, with its
 * foreground notification, once it has stopped itself and its worker is idle, the main looper run,
 * and the local broadcasts recorded.
 */
class ServiceHost {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast that matches the constructor's filter, in arrival order; it is never
     * cleared, so last and actions see the whole run.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Live controllers keyed by service class, one per class as on a device; insertion order keeps
     * step and destroyAll in order of creation.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Shared by all services and only ever incremented, so the first start command gets 1 and no
     * two commands share an id.
     */
    private int startId;

    ServiceHost(String... actions) {
        // Nulls the static singletons so the broadcast manager, cache maps and playlists start
        // empty, as in a new process; the manager must be reset before registering below, or the
        // receiver would join the old instance.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audioplayer_1613071383_1114742d95_PlaylistManager.setLoadedPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        // With no actions the filter matches no broadcast that has an action, so nothing is
        // recorded; the default category lets intents that carry it match too.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the service that the intent names, as Context.startService does on a device. */
    @SuppressWarnings("unchecked")
    <S extends Service> S start(Intent intent) {
        // Reuses the live instance of the class, so a second start reaches the same service and
        // only the first start runs onCreate.
        ServiceController<S> controller = (ServiceController<S>) running.get(classOf(intent));
        if (controller == null) {
            controller = Robolectric.buildService((Class<S>) classOf(intent), intent).create();
            running.put(classOf(intent), controller);
        }
        // Each call is one onStartCommand with flags 0 and the next start id; the returned
        // instance is the one the tests inspect.
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /**
     * The intent must name an explicit component; its class name is loaded with this class's
     * loader.
     */
    private static Class<?> classOf(Intent intent) {
        return ReflectionHelpers.loadClass(ServiceHost.class.getClassLoader(), intent.getComponent().getClassName());
    }

    /** One turn of the host; true when nothing was left to do. */
    boolean step() {
        // Read before idling: the turn counts as quiet only if nothing was queued on the main
        // looper, no service was started and every worker was idle.
        boolean quiet = shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        // Starts the services that the code under test started through the context, each one
        // marking the turn busy; the loop also drains services started by earlier starts in this
        // same turn.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; quiet = false) {
            start(next);
        }
        // Iterates a copy because stopped services are removed from the map inside the loop.
        for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
            Service service = controller.get();
            // Only an IntentService has a worker; its private looper field is read to see whether
            // queued intents remain.
            boolean idle = !(service instanceof IntentService)
                    || shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).isIdle();
            quiet &= idle;
            // A service is destroyed only after it has called stopSelf and its worker is idle;
            // removing it first means a later start builds a fresh instance that runs onCreate
            // again.
            if (idle && shadowOf(service).isStoppedBySelf()) {
                running.remove(service.getClass());
                controller.destroy();
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE); // as Android does for a destroyed service
            }
        }
        try {
            // A short real pause per turn, so the loops around step measure their limits in
            // wall-clock time while work on other threads can go on.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return quiet;
    }

    /** Runs the host until the condition holds, failing after ten seconds. */
    void runUntil(BooleanSupplier done) {
        // Ten seconds of real time; on timeout the message lists every broadcast action recorded
        // so far.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; broadcasts: " + actions());
            step();
        }
    }

    /** Runs the host until it has had nothing to do for half a second. */
    void runUntilQuiet() {
        // Any busy turn restarts the clock, so this returns only after an unbroken 500 ms of quiet
        // turns, about a hundred of them at the 5 ms pause each.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 500) {
            if (!step()) quietSince = System.currentTimeMillis();
        }
    }

    /** The last recorded broadcast with the action, or null. */
    Intent last(String action) {
        // Scans from the newest entry, so the latest match wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        }
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction());
        return actions;
    }

    /**
     * Destroys in creation order without removing foreground notifications, and leaves recorded
     * broadcasts in place.
     */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
    }
}
