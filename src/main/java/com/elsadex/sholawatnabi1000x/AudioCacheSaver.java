/*
 * Runs as a foreground IntentService that saves one registered cache map per request to the app's
 * private files and replies by local broadcast. Its reply and startInForeground helpers serve
 * AudioCacheLoader, AudioCacheUpdater and FileDownloader as well.
 */
package com.elsadex.sholawatnabi1000x;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, and answers
 * SAVED, CANCELLED (no such map) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A result broadcast of these services: the action, with the request's own extras.
     */
    static Intent reply(String action, Intent request) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT to match, since every category of
        // an intent has to be in the filter.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver tell which request an answer belongs to, for
        // example by FILENAME.
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    /**
     * The notification that AudioCacheSaver and AudioCacheUpdater start in the foreground with, on
     * the channel that AudioCacheService creates; its id is not the download notification's.
     */
    static void startInForeground(android.app.Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
        // Android requires startForeground soon after startForegroundService; both callers use
        // this one notification id.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by startForegroundService, so it goes into the foreground at once.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String
                fname = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME");
        AudioCacheMap
                map = AudioCacheService.getCache(fname);
        String
                result = "SAVED";
        // With no map registered under fname, the file on disk is left untouched.
        if (map == null)
            result = "CANCELLED";
        else {
            try {
                // writeTo replaces the file through a temp file, so a failed save leaves the last
                // saved file whole.
                map.writeTo(getFileStreamPath(fname));
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply("com.elsadex.sholawatnabi1000x.AudioCacheSaver.broadcast." + result, intent));
    }
}
