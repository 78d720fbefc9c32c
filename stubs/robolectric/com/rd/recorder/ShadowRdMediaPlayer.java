/*
 * Stand-in of the native engine's media player (libraries RdBase, RdVECore, LiveRecorder), which
 * cannot be had here: a Robolectric shadow of RdMediaPlayer's native methods. It plays files of the
 * engine stand-in's own container (StandInContainer) on a clock over their duration, and reports
 * through RdMediaPlayer.postEventFromNative: 1 prepared (width, height), 2 completed, 100 error.
 */
package com.rd.recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * No frames reach a surface and no sound is played: the position is worked out from uptime since
 * start, and completion is a main-looper callback due at the duration minus the position, so it
 * fires only when that looper runs it.
 */
@DoNotInstrument
@Implements(className = "com.rd.recorder.RdMediaPlayer", isInAndroidSdk = false)
public class ShadowRdMediaPlayer {
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;
    private static final AtomicLong contexts = new AtomicLong(0);

    @RealObject
    private Object realPlayer;

    private Object weakThis;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private String path;
    private int durationMs;
    private int position;
    private long startedAt;
    private boolean playing;
    private boolean mute;
    private int mixIndex;
    private float[] mixTarget;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            position = durationMs;
            playing = false;
            post(MEDIA_PLAYBACK_COMPLETE, 0, 0);
        }
    };

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object mediaplayerThis, boolean enableLog) {
        weakThis = mediaplayerThis;
        // The native context is a number from a process-wide counter, not a pointer into an
        // engine; release sets it back to 0.
        ReflectionHelpers.setField(realPlayer, "m_nNativeContext", contexts.incrementAndGet());
    }

    @Implementation
    protected void native_finalize() {
    }

    @Implementation
    protected void native_release() {
        native_stop();
        ReflectionHelpers.setField(realPlayer, "m_nNativeContext", 0L);
    }

    @Implementation
    protected void native_setVideoSurface(Surface surface) {
    }

    @Implementation
    protected void native_setDataSource(String path) {
        this.path = path;
    }

    /**
     * Time range, auto repeat, rate range and frame dropping are ignored here, so a started file
     * plays once from its position to its full duration and stops.
     */
    @Implementation
    protected void native_setTimeRange(int start, int end) {
    }

    @Implementation
    protected void native_setAutoRepeat(boolean repeat) {
    }

    @Implementation
    protected void native_setAudioMixIndex(int index) {
        mixIndex = index;
    }

    @Implementation
    protected void native_setVideoMixTarget(boolean enable, float x, float y, float w, float h, boolean right) {
        mixTarget = enable ? new float[]{x, y, w, h} : null;
    }

    public float[] getMixTarget() {
        return mixTarget;
    }

    @Implementation
    protected void native_setVideoMixTargetOff(float offset) {
    }

    /**
     * Reads the file's header on another thread, then reports prepared or an error.
     */
    @Implementation
    protected void native_prepareAsync() {
        final String source = path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StandInContainer.Info info = StandInContainer.read(source);
                    durationMs = (int) info.durationMs;
                    position = 0;
                    post(MEDIA_PREPARED, info.width, info.height);
                } catch (IOException | RuntimeException e) {
                    post(MEDIA_ERROR, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                }
            }
        }, "RdMediaPlayerPrepare").start();
    }

    @Implementation
    protected void native_mute(boolean value) {
        mute = value;
    }

    @Implementation
    protected void native_start() {
        if (!playing) {
            if (position >= durationMs) {
                position = 0;
            }
            startedAt = SystemClock.uptimeMillis();
            playing = true;
            clock.postDelayed(completion, durationMs - position);
        }
    }

    @Implementation
    protected void native_pause() {
        if (playing) {
            position = native_getCurrentPosition();
            playing = false;
            clock.removeCallbacks(completion);
        }
    }

    @Implementation
    protected void native_stop() {
        native_pause();
        position = 0;
    }

    @Implementation
    protected void native_seekTo(int msec) {
        boolean wasPlaying = playing;
        native_pause();
        position = Math.max(0, Math.min(durationMs, msec));
        if (wasPlaying) {
            native_start();
        }
    }

    @Implementation
    protected boolean native_isPlaying() {
        return playing;
    }

    @Implementation
    protected int native_getCurrentPosition() {
        return playing ? (int) Math.min(durationMs, position + SystemClock.uptimeMillis() - startedAt) : position;
    }

    @Implementation
    protected int native_getDuration() {
        return durationMs;
    }

    @Implementation
    protected void native_reset() {
        native_stop();
        durationMs = 0;
    }

    @Implementation
    protected void native_setRateRange(long startPts, long endPts, float rate) {
    }

    @Implementation
    protected void native_enableDropFrame(boolean enable) {
    }

    private void post(int what, int arg1, int arg2) {
        ReflectionHelpers.callStaticMethod(realPlayer.getClass(), "postEventFromNative",
                ClassParameter.from(Object.class, weakThis), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, null));
    }
}
