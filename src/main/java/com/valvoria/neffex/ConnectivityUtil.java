/*
 * Keeps one static context set by init and queries the active network on each call, so the answer
 * follows later network changes.
 */
package com.valvoria.neffex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from the system's ConnectivityManager. AudioCacheService.onCreate calls init.
 */
public class ConnectivityUtil {
    private static Context context;

    public static void init(Context context) {
        // Storing the application context means the static field never keeps an activity or
        // service alive.
        ConnectivityUtil.context = context.getApplicationContext();
    }

    /**
     * True when the active network is connected; false before init.
     */
    public static boolean isAvailable() {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
