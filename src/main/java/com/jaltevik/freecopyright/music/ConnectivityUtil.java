/*
 * Reports whether the active network is connected, reaching the application Context through
 * reflection on android.app.ActivityThread.currentApplication.
 */
package com.jaltevik.freecopyright.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Asks Android whether a network is connected, for callers that hold no Context. */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    public static boolean isConnected() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // No active network gives a null NetworkInfo and so false.
            return (info != null) && info.isConnected();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
