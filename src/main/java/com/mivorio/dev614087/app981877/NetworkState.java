/*
 * Wraps the platform ConnectivityManager in two static checks that read the active network on
 * every call, keeping only the application context between calls.
 */
package com.mivorio.dev614087.app981877;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers about the device's connectivity. setContext must run once, where the app first has a
 * context, before any question is asked.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {}

    static void setContext(Context context) {
        // Keeping the application context rather than the caller's, such as an activity, means
        // this static field does not hold that screen alive after it closes.
        NetworkState.context = context.getApplicationContext();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and that counts as not
        // connected.
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean isOnWifi() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
