/*
 * Keeps an application context in a static field and asks ConnectivityManager for the active
 * network; init must run before isConnected.
 */
package com.mitetro.murottal30juz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService gives it its context.
 */
public final class ConnectivityChecker {

    private static Context context;

    private ConnectivityChecker() {
    }

    static void init(Context c) {
        // The application context is stored instead of the caller's, so the static field does not
        // hold on to a service or activity.
        context = c.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
