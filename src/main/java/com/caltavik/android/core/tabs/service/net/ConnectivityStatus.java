/*
 * Reports whether any network the ConnectivityManager lists is currently connected, and returns
 * false when none is or when the lookup throws.
 */
package com.caltavik.android.core.tabs.service.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.caltavik.android.core.tabs.Settings;

public final class ConnectivityStatus {
    
    public static final boolean isCoverageSufficient(final Context ctx) {
        
        boolean status = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] infos = connManager.getAllNetworkInfo();
            for (int index = 0; index < infos.length; index++) {
                // One connected entry is enough, so the loop stops there.
                if (infos[index].isConnected()) {
                    status = true;
                    break;
                }
            }            
        } catch (Exception e) {
            // The failure is swallowed and the result stays false.
            if (!Settings.isProduction) Log.e("ConnectivityStatus#isCoverageSufficient", "Could not determine network coverage.", e);
        }
        
        return status;
    }
}
