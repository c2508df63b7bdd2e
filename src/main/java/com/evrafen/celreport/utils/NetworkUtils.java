/*
 * Answers connectivity questions from the system's active network. Both public checks read the
 * same NetworkInfo through one private lookup, and they treat a missing service or no active
 * network as offline.
 */
package com.evrafen.celreport.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection state through the ConnectivityManager.
 */
public class NetworkUtils {

    /**
     * True when a network connection is up.
     */
    public static boolean isOnline(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the connection in use is Wi-Fi.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Only the active network is examined, so any other network that happens to be connected
        // is not considered.
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager becomes the same null as having no active network, and
        // both callers read that null as not connected.
        if (connectivityManager == null) {
            return null;
        }
        return connectivityManager.getActiveNetworkInfo();
    }
}
