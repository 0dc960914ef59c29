/*
 * Answers whether the device is online by asking the system connectivity service, reached through
 * the application context that Newsstand holds.
 */
package com.dalvivia.appkiosk.model.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalvivia.appkiosk.controller.Newsstand;

public class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the device has a connected network. Reads Newsstand.applicationContext.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) Newsstand.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both leave info null, which the next line turns
        // into false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
