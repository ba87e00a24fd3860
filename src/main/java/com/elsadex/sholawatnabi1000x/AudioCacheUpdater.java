/*
 * Handles one finished download per request. It takes the named cache, preferring the registered
 * map over the file, marks the item downloaded with its file name, and writes the whole map back
 * to that file.
 */
package com.elsadex.sholawatnabi1000x;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as downloaded in the cache file AUDIO_CACHE_FILENAME,
 * which is no longer the service's current one, and answers SAVED, CANCELLED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by startForegroundService, so it goes into the foreground at once.
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String
                fname = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.AUDIO_CACHE_FILENAME"),
                key = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.KEY"),
                path = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.PATH");
        File
                file = getFileStreamPath(fname);
        String
                result = "SAVED";
        try {
            // A registered map is changed in memory as well as on disk; otherwise the file is read
            // afresh, sized by defaultCacheSize.
            AudioCacheMap
                    map = AudioCacheService.getCache(fname);
            if (map == null && file.exists())
                map = AudioCacheMap.readFrom(file, AudioCacheService.defaultCacheSize());
            // With no registered map and no file, nothing is written.
            if (map == null)
                result = "CANCELLED";
            else {
                // Only the path's last name is stored; pathOf joins it to the shared directory
                // again.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                // A failed read or write ends as ERROR; the reply carries KEY and PATH back.
                map.writeTo(file);
            }
        }
        catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheSaver.reply("com.elsadex.sholawatnabi1000x.AudioCacheUpdater.broadcast." + result, intent));
    }
}
