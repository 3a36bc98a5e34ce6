/*
 * Reports whether the active network is connected, reading the connectivity service through the
 * context that MivorioApplication stores in onCreate, so that must have run first.
 */
package com.mivorio.dev453956.app913139;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as unavailable.
        return network != null && network.isConnected();
    }
}
