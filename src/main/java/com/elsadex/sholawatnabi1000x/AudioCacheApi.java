package com.elsadex.sholawatnabi1000x;

/**
 * What a bound client can ask of the audio cache: AudioCacheService implements it, and
 * ServiceBinder hands the service out.
 */
public interface AudioCacheApi {
    CacheItem getItem(String filename);
    boolean hasItem(String filename);
    boolean isDownloaded(String filename);
    String getPath(String filename);
    String getFileName(String filename);
    String getCacheDirectory();
    void setStatus(String id, CacheItem.ItemStatus status);
    void setPlaybackPosition(String id, int playbackPosition);
    void setPlaybackPosition(String id, int playbackPosition , CacheItem.ItemStatus status);
    void setDownloaded(String id, boolean downloaded);
}
