/*
 * Reports whether the device has a connected network. It finds the application context itself
 * through reflection, so callers need not hold one.
 */
package com.dravatec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network helpers that need no Context from their callers.
 */
public class NetworkUtils
{
    /**
     * Returns true when the active network is connected. The application context is taken from
     * the running process, since callers have no Context to pass.
     */
    public static boolean isNetworkAvailable()
    {
        try
        {
            // ActivityThread.currentApplication is reached by reflection because it is not in the
            // public SDK; a null result means no application is available and is treated as
            // offline.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
            if(context == null) return false;
            ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // With no active network the info is null, which counts as unavailable.
            return info != null && info.isConnected();
        }
        catch(ReflectiveOperationException ex)
        {
            return false;
        }
    }
}
