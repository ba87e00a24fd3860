/*
 * Static state ties the helpers together: start resets the process and the recorder, and send
 * feeds intents to the AudioCacheService controller. run plays the system's part of starting and
 * destroying other services until a condition holds. Call start before send or run, since both
 * rely on the controller and receiver it sets up.
 */
package com.elsadex.sholawatnabi1000x;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start: hosts AudioCacheService under Robolectric and does the part that Android does for
 * it, no more. It creates the service with START, binds to it, hands each intent that the app
 * starts a service with to that service (Robolectric only records them) and destroys an
 * IntentService once it has stopped itself. Not named like a test, so `mvn test` leaves it out:
 *
 *   mvn -q test -Dtest=AudioCacheHost -Durl=<url>[,<url>] -Dcache=<name>
 *
 * opens the cache file, downloads each URL and prints every AudioCache broadcast, then each item
 * and the saved cache file. The tests use its host part.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    /**
     * Prefixes of the service's action names, its broadcast actions and extra keys; the recorder
     * strips the latter two for printing.
     */
    static final String
            ACTION = "com.elsadex.sholawatnabi1000x.AudioCache.action.",
            BROADCAST = "com.elsadex.sholawatnabi1000x.AudioCache.broadcast.",
            EXTRA = "com.elsadex.sholawatnabi1000x.extra.";

    /** Every AudioCache broadcast since start, in order. */
    static final List<Intent> broadcasts = new ArrayList<>();
    static ServiceController<AudioCacheService> controller;
    /**
     * Holds one controller per service class, from creation until that service stops itself.
     * AudioCacheService is never in it, so run does not wait for it.
     */
    private static final Map<Class<?>,ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id last given to each class, which run compares with the id of its last stopSelf.
     */
    private static final Map<Class<?>,Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for every startCommand, so start ids rise across all services.
     */
    private static int startId;
    private static boolean print;

    private static final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (print) {
                StringBuilder line = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
                // Each extra key is printed without the EXTRA prefix, so every key must start with
                // it.
                for (String key : intent.getExtras().keySet())
                    line.append(' ').append(key.substring(EXTRA.length())).append('=').append(intent.getExtras().get(key));
                System.out.println(line);
            }
        }
    };

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent action(String name) {
        return new Intent(ACTION + name);
    }

    /**
     * Starts the app's process afresh (no registered caches, a new LocalBroadcastManager), creates
     * the service with START and binds to it.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheService start() throws Exception {
        // Clears AudioCacheService.caches and LocalBroadcastManager.mInstance by reflection. This
        // leaves no map from an earlier start registered, and the recorder goes on a fresh manager
        // with no old receivers.
        for (String name : new String[] { "caches", "mInstance" }) {
            Field field = (name.equals("caches") ? AudioCacheService.class : LocalBroadcastManager.class).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        broadcasts.clear();
        running.clear();
        IntentFilter filter = new IntentFilter();
        // Only AudioCache broadcasts are recorded; FileDownloader's and the cache services'
        // replies use other action prefixes.
        for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE" })
            filter.addAction(BROADCAST + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, ++startId);
        // The binder hands out the service object itself, so callers use its methods directly.
        return ((ServiceBinder<AudioCacheService>)controller.get().onBind(action("START"))).getService();
    }

    /** Hands an intent to the running service. */
    static void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Destroys a running service, as Android does when it stops one. */
    static void stop(Class<?> cls) {
        // cls must be running, or remove returns null and this throws.
        running.remove(cls).destroy();
    }

    /**
     * Does the host's part until done holds or, where done is null, until no work is left; fails
     * after 30 seconds.
     */
    static void run(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs what is queued on the main looper, such as local broadcasts and AsyncTask
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Robolectric only records startService calls; each is taken here and given to its
            // service, which is created on first use and reused while it runs.
            while ((next = shadowOf(app()).getNextStartedService()) != null) {
                Class<? extends Service> cls = classOf(next);
                ServiceController<? extends Service> service = running.get(cls);
                if (service == null)
                    running.put(cls, service = Robolectric.buildService(cls, next).create());
                lastStartIds.put(cls, ++startId);
                service.withIntent(next).startCommand(0, startId);
            }
            for (Iterator<Map.Entry<Class<?>,ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Class<?>,ServiceController<? extends Service>> entry = it.next();
                Service service = entry.getValue().get();
                // IntentService calls stopSelf with each intent's start id once it is handled.
                // Only when that id is the last one given has its queue run empty, so the service
                // is then destroyed.
                if (service instanceof IntentService && shadowOf(service).getStopSelfId() == lastStartIds.get(entry.getKey())) {
                    entry.getValue().destroy();
                    it.remove();
                }
            }
            // With no condition, the work is done when no service is tracked, the main looper is
            // idle and no start is pending.
            if (done != null ? done.getAsBoolean()
                    : running.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app()).peekNextStartedService() == null)
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("the work did not end in time");
            // The pause lets the IntentServices' worker threads progress between rounds.
            Thread.sleep(10);
        }
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            // Works only for explicit intents, whose component names the service class.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Whether any recorded broadcast had that name, at any time since start.
     */
    static boolean received(String name) {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(BROADCAST + name))
                return true;
        return false;
    }

    @Test
    public void main() throws Exception {
        String
                urls = System.getProperty("url", ""),
                cache = System.getProperty("cache", "audio_cache");
        // With no url the test prints usage and passes, so a plain run does nothing.
        if (urls.isEmpty()) {
            System.out.println("usage: mvn -q test -Dtest=AudioCacheHost -Durl=<url>[,<url>] -Dcache=<name>");
            return;
        }
        print = true;
        AudioCacheService service = start();
        service.switchCache(cache, false);
        // Waits until every service started so far has stopped, before the downloads go in.
        run(null);
        for (String url : urls.split(","))
            send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        run(null);
        for (String url : urls.split(","))
            System.out.println(url + ": " + service.getItem(url).getStatus() + " " + service.getPath(url));
        File saved = service.getFileStreamPath(cache);
        System.out.println(saved + ": " + (saved.exists() ? new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8) : "not saved"));
        print = false;
    }
}
