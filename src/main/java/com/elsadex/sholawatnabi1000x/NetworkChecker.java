/*
 * Keeps static, process-wide state: init must run before isNetworkAvailable can answer anything
 * but false.
 */
package com.elsadex.sholawatnabi1000x;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the active network is connected. AudioCacheService.onCreate hands it the
 * ConnectivityManager through init.
 */
public class NetworkChecker {
    private static ConnectivityManager
            connectivityManager;

    /**
     * Only the system service is kept; the context itself is not stored.
     */
    static void init(Context context) {
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkAvailable() {
        if (connectivityManager == null)
            return false;
        NetworkInfo
                info = connectivityManager.getActiveNetworkInfo();
        // No active network, or one still connecting, counts as unavailable.
        return (info != null && info.isConnected());
    }
}
