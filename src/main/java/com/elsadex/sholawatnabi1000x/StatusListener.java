/*
 * AudioCacheMap.setStatus calls it with the item's key and new status.
 */
package com.elsadex.sholawatnabi1000x;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
}
