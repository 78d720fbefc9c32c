/*
 * Stand-in for the client of the vendor's live backend (device registration, live state reports,
 * user info and picture upload). The backend cannot be reached here: nothing is sent, no handler is
 * ever called back, and an upload always fails.
 */
package com.rd.auth;

import android.content.Context;
import android.os.Build;

import com.rd.http.AsyncHttpResponseHandler;

public class LiveUtils {

    public static void initDeviceinfo(Context context) {
    }

    public static void initApp(Context context, String appKey, String appSecret) {
    }

    public static void setLiveEnd(String liveId) {
    }

    public static void setLivePausing(String liveId) {
    }

    public static void setReconnection(String liveId) {
    }

    public static void getuploadpath(AsyncHttpResponseHandler handler, String liveId) {
    }

    public static void getUserinfo(AsyncHttpResponseHandler handler, String uid) {
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
    }

    /**
     * @return the uploaded file's address, or null when the upload failed (always, here)
     */
    public static String postFile(String url, String localPath, String liveId) {
        return null;
    }
}
