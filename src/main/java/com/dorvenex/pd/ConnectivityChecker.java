/*
 * Reads the active NetworkInfo from the ConnectivityManager of a static context. A missing manager
 * or no active network also gives false, never an exception.
 */
package com.dorvenex.pd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
ConnectivityChecker - Tells whether the device has a connected network.
*/
public class ConnectivityChecker {
    // Set by AudioCacheService.onCreate (the application context). Without it nothing counts as
    // connected.
    static Context context;

    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // NetworkInfo.isConnected is false while a network is still connecting, so that state
        // counts as offline.
        return info != null && info.isConnected();
    }
}
