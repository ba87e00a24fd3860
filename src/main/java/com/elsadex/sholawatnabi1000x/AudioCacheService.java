/*
 * Holds the active AudioCacheMap for one cache filename, takes commands as intents or direct
 * calls, and reports results as local broadcasts. Downloads go to FileDownloader, cache files to
 * AudioCacheSaver and AudioCacheLoader, and completions for a non-current cache file to
 * AudioCacheUpdater. Four inner receivers, registered in onCreate and removed in onDestroy, bring
 * those services' broadcasts back into the map. The map counts as unsaved while lastChangeTime
 * exceeds lastSaveTime, and it is saved when the last counted download ends or the service is
 * destroyed. A static registry maps filenames to maps.
 */
package com.elsadex.sholawatnabi1000x;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods below forward to the field cache and return fixed defaults when it is
 * null, which it is once onDestroy has run.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry from cache filename to map, created lazily by registerCache as a
     * ConcurrentHashMap; being static, it is shared by every instance of this class in the process
     * and keeps its maps referenced after an instance is destroyed.
     */
    private static Map<String,AudioCacheMap>
            caches;
    /**
     * Called after the STATUS_CHANGE broadcast for each status change, when it is not null.
     */
    private StatusListener
            externalStatusListener;

    /**
     * Each receiver is non-null from onCreate until onDestroy; onCreate registers one only while
     * its field is null, so a receiver is never registered twice with the broadcast manager.
     */
    private AudioCacheSaverReceiver
            saverReceiver;
    private AudioCacheLoaderReceiver
            loaderReceiver;
    private AudioCacheUpdaterReceiver
            updaterReceiver;
    private FileDownloaderReceiver
            downloaderReceiver;

    /**
     * Names of the cache file being saved and being loaded, or an empty string when none; onCreate
     * sets both. startSaver and startLoader skip a request whose name matches, so a repeat of an
     * in-flight save or load is dropped. pendingFilename is checked when a save ends: a non-empty
     * value is then loaded and cleared, and a load started for that name also clears it.
     */
    private String
            savingFilename,
            loadingFilename,
            pendingFilename = "";

    /**
     * Wall-clock milliseconds. savingTime is stamped when a save starts and is copied to
     * lastSaveTime only when that save reports SAVED. Example: a change at 1000, a save started at
     * 1500, another change at 1600, then SAVED; lastSaveTime becomes 1500, which is below 1600, so
     * the map still counts as unsaved.
     */
    private long lastSaveTime, lastChangeTime, savingTime;

    /**
     * Filename the active map belongs to. It is the default for SAVE_CACHE and LOAD_CACHE when no
     * FILENAME extra is given, the target of saveIfChanged, and the tag put on each download. Only
     * switchCache sets it; while it is empty, saveIfChanged starts nothing because startSaver
     * rejects empty names.
     */
    String
            currentFilename = "";

    /**
     * URIs whose download was started here or reported DOWNLOADING. Null means none, since every
     * removal path sets the field back to null once the set empties. download returns true at once
     * for a URI found here, so a second request does not start a second transfer.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of started downloads still holding the foreground notification. Each
     * showForegroundNotification call raises it by one, each counted end broadcast lowers it by
     * one, and it is clamped at zero. Reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Built once by getNotificationBuilder and reused, so progress updates change only the text
     * and bar shown under the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Given to every map this service constructs or adopts. It turns a deletion result reported by
     * the map into a DELETED broadcast, or into an ERROR broadcast with a localized message naming
     * the path.
     */
    private AudioCacheMap.CacheEventListener cacheEventListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) broadcastDeleted(fromUri, toPath);
            else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * A map exists from construction on. onCreate replaces it when it is null or the shared EMPTY
     * map, switchCache and a merged load swap in registered maps, and onDestroy sets it to null,
     * which is why the API methods test for null.
     */
    AudioCacheMap
            cache = new AudioCacheMap(defaultCacheSize(), cacheEventListener);

    /**
     * Attached as statusListener to each map this service adopts. On each change it marks the map
     * unsaved, sends STATUS_CHANGE with the status name and the URI, and then calls
     * externalStatusListener.
     */
    private StatusListener
            statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.ItemStatus status) {
            // Stamping here rather than at save time is what makes hasUnsavedChanges true after
            // each change the map reports.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.elsadex.sholawatnabi1000x.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FILE", fromUri);
            // LocalBroadcastManager delivers this only to receivers registered within this app's
            // process.
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Set first thing in onCreate; every register, unregister and send call below relies on it, so
     * nothing here can broadcast before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * First constructor argument for every AudioCacheMap built in this class, so all three
     * construction sites pass the same 1024.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Null or empty names are ignored, and a null map removes the name's entry instead of storing
     * it. Example: registerCache("a", m) followed by registerCache("a", null) leaves no entry for
     * "a". The registry is created on the first call that has a usable name, even when that call
     * passes a null map.
     */
    public static void registerCache(String fname, AudioCacheMap cache) {
        if (fname != null && fname.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(fname, cache);
                else caches.remove(fname);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when the name has no
     * entry; callers treat null as not registered.
     */
    public static AudioCacheMap getCache(String fname) {
        if (fname != null && fname.length() > 0 && caches != null)
            return caches.get(fname);
        return null;
    }

    /**
     * Writes the key notfound_ plus hostId as true into the private preferences file
     * AudioCacheService. apply() updates memory at once and writes to disk in the background.
     * Example: hostId "old" gives the key "notfound_old". A null or empty id writes nothing.
     */
    private static void markNotFound(Context context, String hostId) {
        if (hostId != null && hostId.length() > 0) {
            SharedPreferences
                    prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor
                        editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + hostId, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder constructed with this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Order matters here: the broadcast manager must exist before any receiver is registered, and
     * the network checker and the AudioCacheMap directory are set up before any command can reach
     * download or delete.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        // Passes the audio folder under the app's private files directory to the static
        // AudioCacheMap.setDirectory, before any map here builds a path.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio").getPath());

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the builder's channel id. The id audio_cache must match the one used in
        // getNotificationBuilder. Low importance, secret lockscreen visibility, and no badge,
        // lights or vibration keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel
                    channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Guards against a null map and against the shared static EMPTY instance, so the listener
        // attached on the next line never lands on a map that is shared outside this service.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), cacheEventListener);
        cache.statusListener = statusListener;

        // Listens for the five FileDownloader actions; every filter here also requires the DEFAULT
        // category.
        if (downloaderReceiver == null) {
            IntentFilter       // which notifications are received by the broadcast receiver
                    filter = new IntentFilter("com.elsadex.sholawatnabi1000x.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elsadex.sholawatnabi1000x.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elsadex.sholawatnabi1000x.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elsadex.sholawatnabi1000x.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elsadex.sholawatnabi1000x.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver( downloaderReceiver, filter );
        }
        // Registering the saver receiver resets savingFilename, so no save is considered to be in
        // flight.
        if (saverReceiver == null) {
            IntentFilter       // which notifications are received by the broadcast receiver
                    filter = new IntentFilter("com.elsadex.sholawatnabi1000x.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elsadex.sholawatnabi1000x.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elsadex.sholawatnabi1000x.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver( saverReceiver, filter );
                savingFilename = "";
            }
        }
        // Registering the loader receiver likewise resets loadingFilename, so the next startLoader
        // call proceeds for any name.
        if (loaderReceiver == null) {
            IntentFilter       // which notifications are received by the broadcast receiver
                    filter = new IntentFilter("com.elsadex.sholawatnabi1000x.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elsadex.sholawatnabi1000x.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elsadex.sholawatnabi1000x.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elsadex.sholawatnabi1000x.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver( loaderReceiver, filter );
                loadingFilename = "";
            }
        }
        // The updater receiver keeps no name of its own; its broadcasts are matched by URI through
        // pendingDownloads.
        if (updaterReceiver == null) {
            IntentFilter       // which notifications are received by the broadcast receiver
                    filter = new IntentFilter("com.elsadex.sholawatnabi1000x.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elsadex.sholawatnabi1000x.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elsadex.sholawatnabi1000x.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver( updaterReceiver, filter );
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late broadcast can change state during teardown.
     * Clearing savingFilename here means saveIfChanged below is not skipped, even when a save of
     * the same name is still in flight.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }

        // This runs after the receivers are gone, so no broadcast that follows this save reaches
        // this instance and lastSaveTime stays unchanged.
        saveIfChanged();

        // Detaching both listeners stops a map that stays in the static registry from calling back
        // into this destroyed service. cache is then dropped, and the API methods fall back to
        // their defaults.
        if (cache != null) {
            cache.statusListener = null;
            cache.eventListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches by action, and an unknown action does nothing. With START_NOT_STICKY, the system
     * does not recreate the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.elsadex.sholawatnabi1000x.AudioCache.action.START")) {

        }
        else if (action.equals("com.elsadex.sholawatnabi1000x.AudioCache.action.SAVE_CACHE")) {
            String
                    fname = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME");
            // Without a FILENAME extra the current filename is used. If both are empty, the name
            // stays empty and saveCache starts nothing.
            if ((fname == null || fname.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                fname = currentFilename;
            // ONLY_IF_CHANGED limits the save to an unsaved map. Example: lastChangeTime 2000 and
            // lastSaveTime 2000 give no save, while lastChangeTime 2100 gives one.
            if (intent.getBooleanExtra("com.elsadex.sholawatnabi1000x.extra.ONLY_IF_CHANGED", false) == false || hasUnsavedChanges())
                saveCache(fname);
        }
        else if (action.equals("com.elsadex.sholawatnabi1000x.AudioCache.action.LOAD_CACHE")) {
            String
                    fname = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME");
            // Same fallback as for saving. startLoader ignores an empty name and a name that is
            // already loading.
            if ((fname == null || fname.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                fname = currentFilename;
            startLoader(fname);
        }
        else if (action.equals("com.elsadex.sholawatnabi1000x.AudioCache.action.SET_ITEM")) {
            String
                    fromUri = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI"),
                    status = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.STATUS");
            // A PLAYBACK_POSITION extra, even 0, selects a position update, and the status is
            // applied too when present; otherwise only a STATUS extra changes the item. A status
            // name that is not an ItemStatus constant makes valueOf throw
            // IllegalArgumentException.
            if (intent.hasExtra("com.elsadex.sholawatnabi1000x.extra.PLAYBACK_POSITION")) {
                int position = intent.getIntExtra("com.elsadex.sholawatnabi1000x.extra.PLAYBACK_POSITION", 0);
                if (status != null)
                    setPlaybackPosition(fromUri, position, CacheItem.ItemStatus.valueOf(status));
                else setPlaybackPosition(fromUri, position);
            }
            else if (status != null)
                setStatus(fromUri, CacheItem.ItemStatus.valueOf(status));
        }
        else if (action.equals("com.elsadex.sholawatnabi1000x.AudioCache.action.DOWNLOAD")) {
            String
                    fromUri = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI");
            // OVERWRITE becomes download's resetStatus. AUTOPLAY and the optional AUTOPLAY_INTENT
            // are passed on to the downloader.
            boolean overwrite = intent.getBooleanExtra("com.elsadex.sholawatnabi1000x.extra.OVERWRITE", false),
                    autoplay = intent.getBooleanExtra("com.elsadex.sholawatnabi1000x.extra.AUTOPLAY", false);
            PendingIntent
                    autoplayIntent = intent.getParcelableExtra("com.elsadex.sholawatnabi1000x.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.elsadex.sholawatnabi1000x.AudioCache.action.DELETE")) {
            String
                    fromUri = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI");
            delete(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when a client binds again
     * after all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Saves the active map under fname. startSaver registers that same map object under the name,
     * not a copy.
     */
    final void saveCache(String fname) {
        startSaver(fname, cache);
    }

    /**
     * Skips a null or empty name, a null map, and a name whose save is already in flight. The map
     * is registered under the name before the saver starts. savingTime is taken before the start,
     * so a SAVED reply covers only changes stamped up to this moment.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent
                    saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            saverIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            // startForegroundService lets the saver start while the app is in the background on
            // API 26 and later; the started service must then call startForeground itself within
            // the platform's time limit.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Saves only when the map has changed since the last confirmed save. With an empty
     * currentFilename, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges())
            startSaver(currentFilename, cache);
    }

    /**
     * Runs the loader as a plain started service, unlike the saver and the updater.
     * loadingFilename is set before the start, so a second request for the same name during this
     * load is dropped.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent
                    loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFilename))   //if waiting for same saved file
                pendingFilename = "";
        }
    }

    /**
     * Makes filename the current cache file. If no map is registered for it, a new empty map
     * becomes active, is registered under the name, and a load is started for it. Otherwise the
     * registered map is adopted with this service's listeners; when loaded is true and that map
     * differs from the active one, merge is first called on it with the active map.
     */
    final void switchCache(String filename, boolean loaded) {
        AudioCacheMap
                registeredCache = getCache(filename);
        if (registeredCache == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), cacheEventListener);
            cache.statusListener = statusListener;
            AudioCacheService.registerCache(filename, cache);
            // startService is asynchronous, so the loader's LOADED broadcast can only be handled
            // after this method has set currentFilename, and the handler's name check then sees
            // the new name.
            startLoader(filename);
        }
        else {
            registeredCache.eventListener = cacheEventListener;
            registeredCache.statusListener = statusListener;
            if (loaded && cache != null && registeredCache != cache)
                registeredCache.merge(cache);
            cache = registeredCache;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or when
     * a download was started. Returns false for a null map, a null or empty URI, or no network.
     * The pending check comes first, so a repeat request returns true before the map is even
     * checked.
     */
    public final boolean download(String fromUri, boolean resetStatus, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri))
            return true;

        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // An item marked downloaded whose file is missing falls through to a fresh download. With
        // the file present, no notification or transfer starts: the status becomes READY and
        // ALREADY_IN_CACHE is sent with the path.
        if (!resetStatus && cache.isDownloaded(fromUri)) {
            String path = cache.getPath(fromUri);
            if (new File(path).exists()) {
                cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }
        if (NetworkChecker.isNetworkAvailable()) {
            // The foreground notification goes up only for a download that is started, as only
            // that one has a completion to take it down.
            Notification notification = getNotificationBuilder().setContentText("").build();
            showForegroundNotification(notification);
            // QUEUED is set before the downloader starts, so anyone listening sees it first.
            cache.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
            // The result of mkdirs is not checked; it is also false when the directory already
            // exists.
            File dir = new File(cache.getDirectory());
            dir.mkdirs();
            // The generated name is stored on the item first, and the TO_PATH extra is then read
            // back through getPath for the same URI.
            String
                    baseName = cache.makeFileName(fromUri);
            cache.setFileName(fromUri, baseName);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.TO_PATH", cache.getPath(fromUri));
            downloadIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache file that is current now. FileDownloaderReceiver
            // compares this tag with currentFilename on each broadcast, to choose between updating
            // the live map and handing the completion to AudioCacheUpdater.
            downloadIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                downloadIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.AUTOPLAY_INTENT", autoplayIntent);
            // resetStatus skips the already-in-cache check above and makes the downloader fetch
            // the file again.
            downloadIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.OVERWRITE", resetStatus);
            ArrayList<String>
                    mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.elsadex.sholawatnabi1000x.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(downloadIntent);
            // The URI becomes pending here. Each end broadcast that finds it pending removes it
            // and lowers activeDownloads.
            addPendingDownload(fromUri);
            return true;
        }
        // Without network nothing changes and no notification is shown.
        return false;
    }

    /**
     * Plain download, with no forced refetch and no autoplay.
     */
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false for a null map, a null or empty URI, no network, or an item not marked
     * downloaded. Otherwise it returns true, even when the stored path is empty and nothing
     * changes. The result says only that the delete was taken up; the outcome of the
     * FileDeleteTask arrives later in onDeleteFinished.
     */
    public final boolean delete(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isNetworkAvailable()) {
            if (cache.isDownloaded(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The path goes to FileDeleteTask. path and fromUri are final, so the
                        // listener can use them when the task finishes after this method has
                        // returned.
                        new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                            @Override
                            public final void onDeleteFinished(boolean success) {
                                if (success) {
                                    // cache is null once the service is destroyed.
                                    if (cache != null) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
                                    }
                                    broadcastDeleted(fromUri, path);
                                    return;
                                }
                                // A failed delete leaves the item marked downloaded and sends an
                                // ERROR broadcast with a localized message naming the path.
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    }
                    else {
                        // When the file is already gone, the item is only reset in the map,
                        // without a DELETED broadcast.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the set on first use; adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns false when the set or the URI is null.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Every call raises activeDownloads by one. Because startForeground gets the same id each
     * time, it replaces the one notification rather than adding another.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The comparison is strictly greater: equal stamps, including both at 0 on a fresh service,
     * count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id audio_cache matches the one created in onCreate. Ongoing and only-alert-once
     * keep the notification from being swiped away or alerting again on each progress update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading));
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setTicker("");
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each broadcast helper sends one local broadcast with the DEFAULT category, carrying either
     * the URI and path or the cache filename in extras.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsadex.sholawatnabi1000x.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast( broadcastIntent );
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsadex.sholawatnabi1000x.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast( broadcastIntent );
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsadex.sholawatnabi1000x.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast( broadcastIntent );
    }
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsadex.sholawatnabi1000x.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast( broadcastIntent );
    }
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsadex.sholawatnabi1000x.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast( broadcastIntent );
    }
    /**
     * Unlike broadcastErrorMessage, it carries no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsadex.sholawatnabi1000x.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FILE", "");
        localBroadcastManager.sendBroadcast( broadcastIntent );
    }
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elsadex.sholawatnabi1000x.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast( broadcastIntent );
    }


    /////////////////////////////////////////////////////////////////////
    // implement AudioCacheApi
    public final CacheItem getItem(String fromUri) {
        // Without a map, an empty CacheItem is returned instead of null.
        if (cache != null)
            return cache.getItem(fromUri);
        else return CacheItem.empty();
    }

    /**
     * These accessors give false or an empty string once the map is gone, and the setters below
     * then do nothing.
     */
    public final boolean hasItem(String fromUri) {
        if (cache != null)
            return cache.hasItem(fromUri);
        return false;
    }

    public final boolean isDownloaded(String fromUri) {
        if (cache != null)
            return cache.isDownloaded(fromUri);
        return false;
    }

    public final String getPath(String fromUri) {
        if (cache != null)
            return cache.getPath(fromUri);
        return "";
    }

    public final String getFileName(String fromUri) {
        if (cache != null)
            return cache.getFileName(fromUri);
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        else return "";
    }

    public final void setStatus(String id, CacheItem.ItemStatus status) {
        if (cache != null)
            cache.setStatus(id, status);
    }

    public final void setPlaybackPosition(String id, int playbackPosition) {
        if (cache != null)
            cache.setPlaybackPosition(id, playbackPosition);
    }

    public final void setPlaybackPosition(String id, int playbackPosition , CacheItem.ItemStatus status) {
        if (cache != null)
            cache.setPlaybackPosition(id, playbackPosition, status);
    }

    public final void setDownloaded(String id, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(id, downloaded);
    }

    /////////////////////////////////////////////////////////////////////
    // receiver from AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on results whose FILENAME equals savingFilename; results for any other name
         * are ignored. All three outcomes clear savingFilename and then start a load that was
         * waiting, if any. Only SAVED advances lastSaveTime.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String
                    action = intent.getAction();
            if ("com.elsadex.sholawatnabi1000x.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String
                        fname = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME");
                if (fname != null && fname.equals(savingFilename)) {
                    // The save covers the changes made before it started; any status change after
                    // that start makes the cache dirty again.
                    lastSaveTime = savingTime;
                    // The result is passed on as AudioCache SAVED with the filename.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.elsadex.sholawatnabi1000x.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME", fname);
                    localBroadcastManager.sendBroadcast( broadcastIntent );
                    savingFilename = "";
                    // A load that was waiting for the save to end starts now. The explicit clear
                    // matters because startLoader clears pendingFilename only when it actually
                    // starts, not when it skips a name already loading.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.elsadex.sholawatnabi1000x.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String
                        fname = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME");
                if (fname != null && fname.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map stays unsaved and
                    // a later saveIfChanged tries again.
                    AudioCacheService.this.broadcastCancelled(fname);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.elsadex.sholawatnabi1000x.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String
                        fname = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME");
                if (fname != null && fname.equals(savingFilename)) {
                    // The error is reported through broadcastError, without the filename.
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    // receiver from AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED has two modes. With MERGE_AND_DELETE, a loaded file other than the current one
         * has the active map merged into its map, which is then taken over under currentFilename,
         * and deletion of the old file is started. Without it, only a load of the current file is
         * accepted. Only the plain mode clears loadingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String
                    action = intent.getAction();
            if ("com.elsadex.sholawatnabi1000x.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String
                        fname = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME");
                if (fname != null && fname.length() > 0) {
                    if (intent.getBooleanExtra("com.elsadex.sholawatnabi1000x.extra.MERGE_AND_DELETE", false)) {
                        boolean
                                broadcast = false;
                        // The current file is never merged into itself, and a name with no
                        // registered map is ignored without a broadcast.
                        if (fname != null && fname.length() > 0 && !fname.equals(currentFilename)) {
                            AudioCacheMap
                                    registeredCache = getCache(fname);
                            if (registeredCache != null) {
                                broadcast = true;
                                if (registeredCache != null) {
                                    // The registered map gets this service's listeners, receives
                                    // the active map through merge, becomes active, and is
                                    // registered under currentFilename. Example: with current "a"
                                    // and loaded "old", the map registered as "old" absorbs the
                                    // active map and is then also registered as "a".
                                    registeredCache.eventListener = cacheEventListener;
                                    registeredCache.statusListener = statusListener;
                                    if (registeredCache != cache && cache != null)
                                        registeredCache.merge(cache);
                                    cache = registeredCache;
                                    AudioCacheService.registerCache(currentFilename, cache);
                                }
                                // getFileStreamPath resolves fname inside the app's private files
                                // directory; the delete result is not acted on.
                                File
                                        old = getFileStreamPath(fname);
                                final String
                                        oldPath = old.getAbsolutePath();
                                if (old.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public final void onDeleteFinished(boolean success) {
                                        }
                                    }).execute(oldPath);
                                }
                                // The old name is flagged in preferences and removed from the
                                // registry. This happens after the map was re-registered under
                                // currentFilename, so the map itself stays registered.
                                markNotFound(AudioCacheService.this, fname);
                                if (fname != null && fname.length() > 0) {
                                    if (caches != null)
                                        caches.remove(fname);
                                }
                            }
                        }
                        // Stamping lastChangeTime marks the merged map unsaved, so the next
                        // saveIfChanged writes it under currentFilename.
                        if (broadcast) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fname);
                        }
                    }
                    else if (fname.equals(currentFilename)) {
                        // With loaded true, switchCache adopts the map registered for the name and
                        // merges the active map into it when the two differ; if nothing is
                        // registered, it starts another load instead.
                        switchCache(fname, true);
                        if (fname.equals(pendingFilename))   //if waiting for same saved file
                            pendingFilename = "";
                        // The load counts as a change, so the adopted map is saved again at the
                        // next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fname);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.elsadex.sholawatnabi1000x.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String
                        fname = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME");
                // A cancelled load matters only for the name still recorded as loading.
                if (fname != null && fname.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(fname);
                    loadingFilename = "";
                }
            }
            else if ("com.elsadex.sholawatnabi1000x.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String
                        fname = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME");
                // In merge mode, a missing file is only flagged in preferences: no error is
                // broadcast and loadingFilename is left as it is.
                if (intent.getBooleanExtra("com.elsadex.sholawatnabi1000x.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, fname);
                else if (fname != null && fname.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.elsadex.sholawatnabi1000x.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String
                        fname = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME");
                // Errors in merge mode are ignored here.
                if (! intent.getBooleanExtra("com.elsadex.sholawatnabi1000x.extra.MERGE_AND_DELETE", false) && fname != null && fname.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    // receiver from AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results for completions handed to AudioCacheUpdater, keyed by the download URI
         * in KEY. A SAVED result fires the autoplay PendingIntent when asked; a cancelled
         * PendingIntent is skipped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String
                    action = intent.getAction();
            if ("com.elsadex.sholawatnabi1000x.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String
                        key = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.KEY");
                if (key != null && key.length() > 0) {
                    String
                            path = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.PATH");
                    if (intent.getBooleanExtra("com.elsadex.sholawatnabi1000x.extra.AUTOPLAY", false)) {
                        PendingIntent
                                autoplayIntent = intent.getParcelableExtra("com.elsadex.sholawatnabi1000x.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Only a URI that is still pending counts against activeDownloads; for any
                    // other URI, DOWNLOADED is still broadcast. When the count reaches zero, the
                    // map is saved if it changed, and stopForeground(true) removes the
                    // notification.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else AudioCacheService.this.broadcastDownloaded(key, path);
                }
            }
            else if ("com.elsadex.sholawatnabi1000x.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update sends no broadcast; a pending URI is only cleared
                // and uncounted, as it is for SAVED.
                String
                        key = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elsadex.sholawatnabi1000x.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String
                        key = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    // receiver from FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Every broadcast carries the cache filename the download was tagged with, and current
         * tells whether that is still the active file. When current is false, the live map is
         * touched only for a URI it already holds.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String
                    action = intent.getAction();
            String
                    fname = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.AUDIO_CACHE_FILENAME");
            boolean
                    current = (fname != null && fname.equals(currentFilename));
            if ("com.elsadex.sholawatnabi1000x.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String
                        fromUri = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI");
                // A DOWNLOADING report re-adds the URI to pendingDownloads, so its end broadcast
                // finds it pending even if the report arrives after a switch of cache file.
                if (fromUri != null && fromUri.length() > 0 && (current || cache.hasItem(fromUri))) {
                    String
                            toPath = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.TO_PATH");
                    // DOWNLOADING is set in the map and also passed on as an AudioCache broadcast
                    // with the target path.
                    cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.elsadex.sholawatnabi1000x.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast( broadcastIntent );
                }
            }
            if ("com.elsadex.sholawatnabi1000x.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String
                        fromUri = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Either condition makes this completion count against activeDownloads, so
                    // a download for the current file is decremented even if it never entered
                    // pendingDownloads, and one for a file switched away from still ends.
                    boolean
                            pending = ( current || isPending(fromUri) );
                    // The URI leaves pendingDownloads whether or not it was counted, and an
                    // emptied set is dropped to null.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // setDownloaded comes before the status change, so anything notified of
                    // DOWNLOADED finds the flag already set. The autoplay intent then fires, and
                    // the completion is broadcast.
                    if (current || cache.hasItem(fromUri)) {
                        String
                                toPath = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.elsadex.sholawatnabi1000x.extra.AUTOPLAY", false)) {
                            PendingIntent
                                    autoplayIntent = intent.getParcelableExtra("com.elsadex.sholawatnabi1000x.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                    // The last counted end calls saveIfChanged before stopForeground, so the map
                    // holding the new downloaded flags is handed to the saver.
                    if (pending) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    if (!current) { // the download belongs to another cache file
                        String
                                toPath = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.TO_PATH");
                        if (fname != null && fname.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // The original extras are copied first and the named extras set after
                            // them, so the handed-off completion keeps the autoplay data and names
                            // the cache file it was tagged with. AudioCacheUpdaterReceiver handles
                            // the outcome. Like the saver, the updater is started as a foreground
                            // service.
                            Intent
                                    updaterIntent = new Intent("com.elsadex.sholawatnabi1000x.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.AUDIO_CACHE_FILENAME", fname);
                            updaterIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.elsadex.sholawatnabi1000x.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress updates only the shared notification, not the map. The file name is cut
                // after the last slash or, failing that, the last backslash; for example,
                // "/x/audio/abc.mp3" gives "abc.mp3". Both byte counts default to 0 when absent.
                String
                        fromUri = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cache.hasItem(fromUri))) {
                    long
                            lengthDownloaded = intent.getLongExtra("com.elsadex.sholawatnabi1000x.extra.PROGRESS_BYTES", 0L),
                            total = intent.getLongExtra("com.elsadex.sholawatnabi1000x.extra.TOTAL_BYTES", 0L);
                    String
                            path = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.TO_PATH");
                    String
                            fileName = "";
                    if (path != null) {
                        fileName = path;
                        int
                                i = fileName.lastIndexOf('/');
                        if (i < 0) i = fileName.lastIndexOf('\\');
                        if (i >= 0)
                            fileName = fileName.substring(i+1);
                    }
                    // notify with the id used by startForeground replaces the content of the
                    // foreground notification in place.
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)total, (int)lengthDownloaded, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.elsadex.sholawatnabi1000x.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String
                        fromUri = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI");
                // The CANCELLED status is set only when the download belongs to the current file
                // or the map holds the URI.
                if (fromUri != null && fromUri.length() > 0 && (current || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                }
                // Counted even when the current map does not hold the item, as after a switchCache.
                if (fromUri != null && fromUri.length() > 0) {
                    // Counted when the download belongs to the current file or is still pending,
                    // as for DOWNLOADED.
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elsadex.sholawatnabi1000x.FileDownloader.broadcast.ERROR".equals(action)) {
                String
                        fromUri = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FROM_URI");
                // A specific ERROR_MESSAGE from the downloader is passed on with the URI; without
                // one, the generic broadcastError is used.
                if (fromUri != null && fromUri.length() > 0 && (current || cache.hasItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                    String
                            errorMessage = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.elsadex.sholawatnabi1000x.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.elsadex.sholawatnabi1000x.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast( broadcastIntent );
                    }
                    else AudioCacheService.this.broadcastError();
                }
                // The end of a failed download is counted the same way as a cancelled one.
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
