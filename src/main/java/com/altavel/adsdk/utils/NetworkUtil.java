/*
 * Wraps the ConnectivityManager of the application context. getInstance builds a new wrapper on
 * each call, and each check reads the active network afresh.
 */
package com.altavel.adsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network.
 */
public class NetworkUtil {
    private final ConnectivityManager connectivityManager;

    private NetworkUtil(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkUtil getInstance(Context context) {
        return new NetworkUtil(context.getApplicationContext());
    }

    public boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isMobileConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // False on Wi-Fi or other network types, while still connecting, or when there is no
        // active network.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
