/*
 * Answers whether a connected network exists and whether external storage is mounted with write
 * access.
 */
package com.SymeVo.healty.uswa99dev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the device can download now, and whether it has storage to cache downloads.
 */
public final class NetworkUtil {
    private static Context appContext;

    private NetworkUtil() {
    }

    static void init(Context context) {
        // Only the application context is kept, so the static field holds no screen. Until init
        // runs, isAvailable reports false.
        appContext = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean canDownload() {
        return isAvailable();
    }

    public static boolean canCache() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
