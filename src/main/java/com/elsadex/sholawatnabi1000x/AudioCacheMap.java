/*
 * Holds the audio cache as a size-capped, access-ordered LinkedHashMap from source URI to
 * CacheItem; going past the cap evicts the least recently used item and deletes its downloaded
 * file. Setters create a missing item through item(), while getters return a default CacheItem
 * without adding one. Status changes go to statusListener and file deletions to eventListener,
 * both called while the map's lock is held.
 */
package com.elsadex.sholawatnabi1000x;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by URI, least recently used first, at most size of them. Every method is
 * synchronized, since AudioCacheSaver writes a map out on its own thread while the service changes
 * it. writeTo and readFrom hold the one file format of a cache file: a JSON array of the items.
 */
public class AudioCacheMap {

    public interface CacheEventListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With size 0 every put removes the entry it just added, so EMPTY stays empty whatever is set
     * on it.
     */
    public static final AudioCacheMap
            EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the audio files, the same for every map; AudioCacheService.onCreate sets it.
     */
    private static String
            directory = "";

    /**
     * Null means status changes go unreported; nothing in this class sets it, so its owner assigns
     * it directly.
     */
    StatusListener
            statusListener;
    CacheEventListener
            eventListener;

    private final int
            size;
    /**
     * The third constructor argument true orders entries by access, so get and put both move a key
     * to the end, and the front is the least recently used.
     */
    private final LinkedHashMap<String,CacheItem>
            items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
            if (size() <= AudioCacheMap.this.size)
                return false;
            // The least recently used item falls out, and its downloaded file with it.
            if (eldest.getValue().downloaded) {
                File
                        file = new File(pathOf(eldest.getValue()));
                boolean
                        success = file.delete() || !file.exists();
                if (eventListener != null)
                    eventListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
            }
            return true;
        }
    };

    public AudioCacheMap(int size, CacheEventListener listener) {
        this.size = size;
        this.eventListener = listener;
    }

    static void setDirectory(String dir) {
        directory = dir;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The item under key, created when missing.
     */
    private CacheItem item(String key) {
        CacheItem
                item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static String pathOf(CacheItem item) {
        if (item.fileName.length() > 0)
            return new File(directory, item.fileName).getPath();
        return "";
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem
                item = items.get(key);
        // items.get still counts as a use and moves a known key to the most recent end; an unknown
        // key gets a fresh default item that belongs to no map.
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(String key) {
        return pathOf(getItem(key));
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * The URI's last path segment, numbered ("song-1.mp3") where another item uses it already.
     */
    public synchronized String makeFileName(String key) {
        String
                name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        String
                base = name,
                extension = "";
        int
                dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot with the base, so ".mp3" gets no extension and is numbered
        // ".mp3-1".
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        // Counts up until the name is free: if "song.mp3" and "song-1.mp3" belong to other keys,
        // this gives "song-2.mp3". The name is only taken once setFileName stores it.
        for (int i = 1; usedByOther(key, name); ++i)
            name = base + "-" + i + extension;
        return name;
    }

    private boolean usedByOther(String key, String fileName) {
        // Iterating entrySet is not an access, so the order is unchanged; skipping the key's own
        // item means asking again for that key returns its current name.
        for (Map.Entry<String,CacheItem> entry : items.entrySet())
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName))
                return true;
        return false;
    }

    public synchronized void setStatus(String key, CacheItem.ItemStatus status) {
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setPlaybackPosition(String key, int playbackPosition) {
        item(key).playbackPosition = playbackPosition;
    }

    public synchronized void setPlaybackPosition(String key, int playbackPosition, CacheItem.ItemStatus status) {
        item(key).playbackPosition = playbackPosition;
        // Goes through setStatus, so unlike the two-argument form this one reaches statusListener.
        setStatus(key, status);
    }

    /**
     * Copies other's items in; where both hold a key, other's item wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String,CacheItem>
                copy;
        // The copy is taken under other's lock and added under this one, never holding both, so
        // two maps merging into each other cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Other's items go in in other's order and count as use, so they end up most recent,
            // and past the cap the oldest fall out with their files. The copy shares the CacheItem
            // objects, so a later change to a merged item shows in both maps.
            items.putAll(copy);
        }
    }

    /**
     * Writes the map to a file beside file first, then puts it in file's place, so that a reader
     * never sees half a file.
     */
    void writeTo(File file) throws IOException {
        JSONArray
                array = new JSONArray();
        try {
            // Only building the JSON holds the lock; the file write runs without it.
            synchronized (this) {
                for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
                    CacheItem
                            item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("downloaded", item.downloaded)
                            .put("status", item.status.name())
                            .put("playbackPosition", item.playbackPosition));
                }
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        File
                temp = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
            out.write(array.toString());
        }
        // If the rename fails, the temp file is removed and the target keeps its earlier contents.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }

    static AudioCacheMap readFrom(File file, int size) throws IOException {
        StringBuilder
                text = new StringBuilder();
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            char[]
                    buffer = new char[4096];
            int
                    n;
            while ((n = in.read(buffer)) != -1)
                text.append(buffer, 0, n);
        }
        AudioCacheMap
                map = new AudioCacheMap(size, null);
        try {
            JSONArray
                    array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); ++i) {
                JSONObject
                        object = array.getJSONObject(i);
                CacheItem
                        item = new CacheItem();
                item.fileName = object.getString("fileName");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                item.playbackPosition = object.getInt("playbackPosition");
                // Each put runs through removeEldestEntry, so a file with more than size entries
                // keeps only its last size, the earlier ones evicted as they are read.
                map.items.put(object.getString("key"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            // A missing field, a wrong type, an unknown status name, or text that is not a JSON
            // array of objects all end as IOException.
            throw new IOException(e);
        }
        return map;
    }
}
