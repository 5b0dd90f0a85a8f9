package com.zenmevik.yehrishtakehlatahai;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. It uses the application context the cache service sets
 * when it is created.
 */
public class ConnectivityCheck {
    /** Application context, set by AudioCacheService.onCreate */
    static Context context;

    /**
     * Returns true when the active network is connected
     */
    static boolean isConnected() {
        // Before the service's onCreate sets context, this reports offline instead of throwing.
        ConnectivityManager manager = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        // With no active network the info is null, which also counts as offline.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * Returns true when downloads can run
     */
    static boolean canDownload() {
        return isConnected();
    }
}
