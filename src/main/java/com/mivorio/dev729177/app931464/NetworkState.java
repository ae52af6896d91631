package com.mivorio.dev729177.app931464;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The state of the device's network and external storage, read through the application Context.
 */
public final class NetworkState {

    /**
     * Static helpers only. This class is never instantiated.
     */
    private NetworkState() {
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both read as offline in the callers.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * @return True if a network connection is up.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * @return True if the connection is Wi-Fi.
     */
    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        // Only the active network counts. Wi-Fi that is up but not the active network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return True if external storage is mounted.
     */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return True if downloads may start now.
     */
    public static boolean isDownloadAllowed() {
        // Reads the current state on every call. Nothing is cached.
        return isConnected() && isStorageReady();
    }
}
