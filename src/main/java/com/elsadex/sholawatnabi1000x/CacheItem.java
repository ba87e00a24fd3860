/*
 * A plain holder whose fields AudioCacheMap writes directly; the getters give read access from
 * outside the package.
 */
package com.elsadex.sholawatnabi1000x;

/**
 * One entry of an AudioCacheMap: the cached file's name, whether it is downloaded, its status and
 * its playback position.
 */
public class CacheItem {

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * "" means no file, for which AudioCacheMap gives path "".
     */
    String
            fileName = "";
    boolean
            downloaded;
    ItemStatus
            status = ItemStatus.READY;
    int
            playbackPosition;

    /**
     * A new object on every call, so changing it affects no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public ItemStatus getStatus() {
        return status;
    }

    public int getPlaybackPosition() {
        return playbackPosition;
    }
}
