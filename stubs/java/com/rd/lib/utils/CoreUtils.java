/*
 * Stand-in for CoreUtils of the vendor's utility library (not available here): the API-level checks,
 * the target SDK and the network state, answered from this device.
 */
package com.rd.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class CoreUtils {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJELLY_BEAN_MR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static int getTargetSdk(Context ctx) {
        return ctx.getApplicationInfo().targetSdkVersion;
    }

    /**
     * @return 0 without a connected network, otherwise the connection type plus 1
     */
    public static int checkNetworkInfo(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null == manager ? null : manager.getActiveNetworkInfo();
        return null != info && info.isConnected() ? info.getType() + 1 : 0;
    }
}
