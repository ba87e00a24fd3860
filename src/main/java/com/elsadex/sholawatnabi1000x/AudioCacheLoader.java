/*
 * One cache file at a time is parsed on the IntentService's worker thread and handed to
 * AudioCacheService.registerCache. The answer is a local broadcast built by AudioCacheSaver.reply,
 * so it carries every extra of the request.
 */
package com.elsadex.sholawatnabi1000x;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and answers
 * LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE, when given, goes back with the answer.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String
                fname = intent.getStringExtra("com.elsadex.sholawatnabi1000x.extra.FILENAME");
        File
                file = getFileStreamPath(fname);
        String
                result = "LOADED";
        // A missing file is not an error: it gets its own answer and nothing is registered.
        if (!file.exists())
            result = "FILE_NOT_FOUND";
        else {
            try {
                // The map is sized by defaultCacheSize, whatever size the cache that wrote the
                // file had.
                AudioCacheService.registerCache(fname, AudioCacheMap.readFrom(file, AudioCacheService.defaultCacheSize()));
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(AudioCacheSaver.reply("com.elsadex.sholawatnabi1000x.AudioCacheLoader.broadcast." + result, intent));
    }
}
