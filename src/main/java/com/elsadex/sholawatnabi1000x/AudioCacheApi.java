/*
 * Lookups and updates on single cached audio items, each keyed by the source URI string, which the
 * setters call id, so a client reads and writes an item by the same string it downloads from.
 */
package com.elsadex.sholawatnabi1000x;

/**
 * What a bound client can ask of the audio cache: AudioCacheService implements it, and
 * ServiceBinder hands the service out.
 */
public interface AudioCacheApi {
    CacheItem getItem(String fromUri);
    boolean hasItem(String fromUri);
    boolean isDownloaded(String fromUri);
    String getPath(String fromUri);
    String getFileName(String fromUri);
    String getCacheDirectory();
    void setStatus(String id, CacheItem.ItemStatus status);
    void setPlaybackPosition(String id, int playbackPosition);
    void setPlaybackPosition(String id, int playbackPosition , CacheItem.ItemStatus status);
    void setDownloaded(String id, boolean downloaded);
}
