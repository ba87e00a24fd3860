package com.elsadex.sholawatnabi1000x;

public interface StatusListener {
    void onStatusChanged(String fname, CacheItem.ItemStatus status);
}
