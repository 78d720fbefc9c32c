package com.rd.recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The reconnect window of a live session: retries reconnect until the timeout has passed since
 * reset().
 */
final class ReconnectTimer {
    private static int timeout = 30 * 1000;
    /**
     * Until reset() runs, this is 0, so the window is measured from boot.
     */
    private static long startTime = 0;
    /**
     * The main looper makes both callbacks run on the UI thread whatever thread calls retry().
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    static void reset() {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Posts a reconnect to the main thread while the window is open.
     *
     * @return 0 when a reconnect is on its way, -1 once the window has passed
     */
    static int retry() {
        // Example: with the 30000 ms timeout, a retry 31 s after reset() returns -1. Each later
        // call posts the timeout again.
        if (SystemClock.elapsedRealtime() - startTime > timeout) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RecorderManager.onReconnectTimeout();
                }
            });
            return -1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                RecorderManager.reconnect();
            }
        });
        return 0;
    }

    static void setTimeout(int ms) {
        timeout = ms;
    }

    static int getTimeout() {
        return timeout;
    }
}
