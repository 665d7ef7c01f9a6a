/*
 * Answers whether the device has a connected network, by asking the system connectivity service
 * for its active network.
 */
package com.ixlebex.entrytunes.utilities.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetworkConnection {

    /**
     * True when the device has an active, connected network.
     */
    public static boolean isConnectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network the info is null, so that case counts as not connected rather
        // than failing.
        return networkInfo != null && networkInfo.isConnected();
    }
}
