/*
 * Plays video through a native engine: each control method uses that engine when its context is
 * non-zero, and otherwise falls back to an Android MediaPlayer if one is set. Setting a data
 * source creates an EventHandler on the caller's looper, or the main looper, and registers a weak
 * reference to the player with the engine. The engine reports prepared, completion, size, error
 * and info events through postEventFromNative, which queues them onto that handler. A prepared
 * event gives the player an audio-mix index from a counter shared by all instances, and, if a
 * prepared listener is set, registers it with RecorderManager as a mix player. After start, a
 * runnable on the same handler reports the playback position until pause, stop, reset, release,
 * completion or error cancels it.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class RdMediaPlayer {
    private boolean muted = false;
    /**
     * Width and height start at 1 and go back to 1 on reset and release. Only prepared (1) and
     * size-change (5) events set them from the engine's arguments.
     */
    private int videoWidth = 1;
    private int videoHeight = 1;
    /**
     * Shared by every instance and only ever increased. Each prepared event takes the current
     * value as that player's audio-mix index, so the first prepare in the process gets 1 and the
     * next gets 2. A player that is prepared twice takes two values.
     */
    private static int audioMixCounter = 1;
    /**
     * Non-zero means the native engine is in use. Every control method tests it to choose the
     * native path over mediaPlayer, and handleMessage drops events while it is zero.
     */
    private long m_nNativeContext;
    private Surface videoSurface;
    private EventHandler eventHandler;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(RdMediaPlayer mp, int width, int height);
    }

    public interface OnPreparedListener {
        void onPrepared(RdMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(RdMediaPlayer mp);
    }

    private interface OnBufferingUpdateListener {
        void onBufferingUpdate(RdMediaPlayer mp, int percent);
    }

    public interface OnProgressListener {
        void onProgress(int position);
    }

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnVideoSizeChangedListener videoSizeListener;
    private OnProgressListener progressListener;

    /**
     * These info codes share their values with the android.media.MediaPlayer constants of the same
     * names. handleMessage uses MEDIA_INFO_VIDEO_TRACK_LAGGING to skip logging.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;


    /**
     * 当播放异常时的回调
     */
    public interface OnErrorListener {
        /**
         * Receives arg1 and arg2 of engine event 100. handleMessage ignores the boolean result.
         */
        boolean onError(RdMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(RdMediaPlayer mp, int what, int extra);
    }



    public RdMediaPlayer() {
        // Only the static native_init runs here. native_setup runs later, in setDataSource, so
        // until then control methods reach the engine only if the context is already non-zero.
        native_init();
    }

    /**
     * 设置是否允许丢帧，在设置数据源时生效
     */
    public final void setEnableDropFrame(boolean enable) {
        // Only prepareDataSource reads this flag, so a change takes effect on the next
        // setDataSource call.
        enableDropFrame = enable;
    }

    /**
     * 设置视频资源路径
     *
     * @param path 视频路径
     *
     */
    public final void setDataSource(String path)
            throws java.io.IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // A null path throws NullPointerException from trim before any handler or native setup
        // happens.
        prepareDataSource(path, false);
    }

    public final void setAutoRepeat(boolean repeat)
            throws java.io.IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // Forwarded to the engine without the context check the playback controls make;
        // setTimeRange does the same.
        native_setAutoRepeat(repeat);
    }

    /**
     * 设置播放时间范围
     *
     * @param iStart 起始时间
     * @param iEnd   结束时间
     */
    public final void setTimeRange(int iStart, int iEnd)
            throws java.io.IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        native_setTimeRange(iStart, iEnd);
    }

    private boolean enableDropFrame;
    private void prepareDataSource(String path, boolean bIsLocalPlayMode)
            throws java.io.IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        String trimmedPath = path.trim();
        // Runs on every call, so each setDataSource replaces the previous EventHandler and
        // registers with the engine again.
        attachEventHandler();
        if (m_nNativeContext != 0) {
            // Drop-frame is applied before the source is set, which is why the setter says it
            // takes effect when the data source is set.
            native_enableDropFrame(enableDropFrame);
            native_setDataSource(trimmedPath);
        }
    }

    private void attachEventHandler() {
        Looper looper;
        // Prefers the calling thread's looper, so listeners run on the thread that set the source.
        // A thread without a looper falls back to the main looper.
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            // With no handler, postEventFromNative discards every engine event and position
            // polling never runs.
            eventHandler = null;
        }
        // The engine gets only a weak reference, so the player can still be garbage collected;
        // postEventFromNative unwraps it on each event.
        native_setup(new WeakReference<RdMediaPlayer>(this), RecorderManager.isDebugable());
    }

    /**
     * @param  surface 可以为null
     */
    public final void setSurface(Surface surface) {
        // The surface is stored even when neither engine is active.
        videoSurface = surface;
        if (m_nNativeContext != 0) {
            native_setVideoSurface(surface);
        } else if (null != mediaPlayer) {
            mediaPlayer.setSurface(surface);
        }
    }

    /***
     * @param sh 可以为null
     */
    public final void setDisplay(SurfaceHolder sh) {
        surfaceHolder = sh;
        if (m_nNativeContext != 0) {
            // A null holder clears the engine's surface. The MediaPlayer path is passed the holder
            // itself instead.
            if (null == surfaceHolder) {
                native_setVideoSurface(null);
            } else {
                native_setVideoSurface(surfaceHolder.getSurface());
            }
        } else if (null != mediaPlayer) {
            mediaPlayer.setDisplay(sh);
        }
    }

    /**
     * 跳转到指定位置
     *
     * @param msec 毫秒
     */
    public final void seekTo(int msec) throws IllegalStateException {
        log("seekTo:" + msec);
        if (m_nNativeContext != 0) {
            native_seekTo(msec);
        } else if (null != mediaPlayer) {
            mediaPlayer.seekTo(msec);
        }
    }
    public final void setMute(boolean isset) {
        muted = isset;
        // Sent to the native engine whether or not its context is non-zero.
        native_mute(muted);
    }


    public final void prepareAsync() throws IllegalStateException {
        if (m_nNativeContext != 0) {
            native_prepareAsync();
        } else if (null != mediaPlayer) {
            mediaPlayer.prepareAsync();
        }
    }


    /**
     * 重置播放器
     *
     */
    public final void reset() {
        log("reset");
        // Clearing prepared makes setMixVideoTarget and setMixVideoTargetOff refuse to act until
        // the next prepared event.
        prepared = false;
        if (null != eventHandler) {
            // Cancels any pending progress report before the engine resets.
            eventHandler.removeCallbacks(progressRunnable);
        }
        if (m_nNativeContext != 0) {
            native_reset();
        } else if (null != mediaPlayer) {
            mediaPlayer.reset();
        }
        resetVideoSize();

    }

    private final void resetVideoSize() {
        videoWidth = 1;
        videoHeight = 1;
    }

    /**
     * 释放播放器
     */
    public void release() {

        log("release");
        resetVideoSize();
        // The player leaves the mix list, and every listener is cleared before the engine is
        // released. Events still queued on the handler then find no listener to call.
        RecorderManager.removeMixPlayer(this);
        prepared = false;
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;
        videoSizeListener = null;
        progressListener = null;
        if (m_nNativeContext != 0) {
            native_release();
        } else if (null != mediaPlayer) {
            mediaPlayer.release();
        }

        if (null != eventHandler) {
            eventHandler.removeCallbacks(progressRunnable);
        }
        videoSurface = null;
        surfaceHolder = null;
        System.gc();
    }

    public final boolean isPlaying() {
        if (m_nNativeContext != 0) {
            return native_isPlaying();
        } else if (null != mediaPlayer) {
            return mediaPlayer.isPlaying();
        }
        // Reports not playing when neither engine is present.
        return false;
    }

    public final void start() throws IllegalStateException {
        log("start");
        if (m_nNativeContext != 0) {
            native_start();
            if (null != eventHandler) {
                // The first progress report comes 100 ms after start. If start is called twice
                // before that, two posts are pending, but the first run removes the other, so only
                // one loop continues.
                eventHandler.postDelayed(progressRunnable, 100);
            }
        } else if (null != mediaPlayer) {
            mediaPlayer.start();
            if (null != eventHandler) {
                eventHandler.postDelayed(progressRunnable, 100);
            }
        }
    }

    public final void pause() throws IllegalStateException {
        log("pause");
        if (m_nNativeContext != 0) {
            native_pause();
            if (null != eventHandler) {
                // Pause and stop end position polling; a later start begins it again with the 100
                // ms delay.
                eventHandler.removeCallbacks(progressRunnable);
            }
        } else if (null != mediaPlayer) {
            mediaPlayer.pause();
            if (null != eventHandler) {
                eventHandler.removeCallbacks(progressRunnable);
            }
        }
    }

    public final void stop() throws IllegalStateException {
        log("stop");
        if (m_nNativeContext != 0) {
            native_stop();
            if (null != eventHandler) {
                eventHandler.removeCallbacks(progressRunnable);
            }
        } else if (null != mediaPlayer) {
            mediaPlayer.stop();
            if (null != eventHandler) {
                eventHandler.removeCallbacks(progressRunnable);
            }
        }
    }

    public final int getCurrentPosition() {
        if (m_nNativeContext != 0) {
            return native_getCurrentPosition();
        } else if (null != mediaPlayer) {
            return mediaPlayer.getCurrentPosition();
        }
        // Returns -1 when there is no engine, while getDuration returns 0 in the same case.
        return -1;
    }

    /**
     * 获取持续时间
     */
    public final int getDuration() {
        if (m_nNativeContext != 0) {
            return native_getDuration();
        } else if (null != mediaPlayer) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    /**
     * 设置播放速率
     *
     * @param fRate 播放速率
     */
    public final void setRateRange(long startPts, long endPts, float fRate) {
        // Only the native engine takes rate ranges; on the MediaPlayer path this call does
        // nothing.
        if (m_nNativeContext != 0) {
            native_setRateRange(startPts, endPts, fRate);
        }
    }

    public final void setPreparedListener(OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public final void setCompletionListener(OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public final void setErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * 播放进度回调
     */
    public final void setProgressListener(OnProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Reports the position, then reschedules itself every 300 ms. Removing before posting keeps at
     * most one copy pending. For example, after start at t=0, reports come near 100, 400 and 700
     * ms.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (null != progressListener) {
                progressListener.onProgress(getCurrentPosition());
            }
            if (null != eventHandler) {
                eventHandler.removeCallbacks(progressRunnable);
                eventHandler.postDelayed(progressRunnable, 300);
            }

        }
    };

    public final void setInfoListener(OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    @SuppressLint("HandlerLeak")
    private class EventHandler extends Handler {
        /**
         * Always the enclosing player, because attachEventHandler passes this. The cases therefore
         * update the same instance's fields directly.
         */
        private RdMediaPlayer player;

        public EventHandler(RdMediaPlayer player, Looper l) {
            super(l);
            this.player = player;
        }

        @Override
        public void handleMessage(Message msg) {

            // Events that arrive while the context is zero are logged and dropped.
            if (player.m_nNativeContext == 0) {
                Log.w("RdMediaPlayer", "mediaplayer went away with unhandled events");
                return;
            }

            switch (msg.what) {
                case 0:
                    return;
                case 1:
                    // For the prepared event, arg1 and arg2 carry the video width and height.
                    videoWidth = msg.arg1;
                    videoHeight = msg.arg2;
                    prepared = true;
                    setAudioMixIndex(audioMixCounter);
                    audioMixCounter++;
                    // RecorderManager registration here happens only when a prepared listener is
                    // set; setMixVideoTarget can also register the player.
                    if (preparedListener != null) {
                        preparedListener.onPrepared(player);
                        RecorderManager.addMixPlayer(RdMediaPlayer.this);
                    }
                    return;
                case 2:
                    if (completionListener != null)
                        completionListener.onCompletion(player);
                    // The handler is this object, so the check always passes inside handleMessage
                    // and polling stops after completion.
                    if (null != eventHandler) {
                        removeCallbacks(progressRunnable);
                    }
                    break;
                case 5:
                    videoWidth = msg.arg1;
                    videoHeight = msg.arg2;
                    if (videoSizeListener != null) {
                        videoSizeListener.onVideoSizeChanged(player, videoWidth, videoHeight);
                    }
                    break;
                case 100:
                    Log.e("RdMediaPlayer", m_nNativeContext + "->Error (" + msg.arg1 + "," + msg.arg2 + ")");
                    // An error clears prepared, which blocks mix-target calls, and stops position
                    // polling.
                    prepared = false;
                    if (errorListener != null) {
                        errorListener.onError(player, msg.arg1, msg.arg2);
                    }
                    if (null != eventHandler) {
                        removeCallbacks(progressRunnable);
                    }
                    return;
                case 200:
                    // Lagging reports are kept out of the log but still reach the info listener.
                    if (msg.arg1 != MEDIA_INFO_VIDEO_TRACK_LAGGING) {
                        Log.i("RdMediaPlayer", "Info (" + msg.arg1 + "," + msg.arg2 + ")");
                    }
                    if (infoListener != null) {
                        infoListener.onInfo(player, msg.arg1, msg.arg2);
                    }
                    return;
                default:
                    Log.e("RdMediaPlayer", "Unknown message type " + msg.what);
                    return;
            }
        }
    }

    private static void postEventFromNative(Object mediaplayer_ref, int what,
                                            int arg1, int arg2, Object obj) {
        // The engine passes back the weak reference given to native_setup. If the player has been
        // collected, or has no handler, the event is dropped. Otherwise it is queued with what,
        // arg1, arg2 and obj, and handled on the handler's looper thread rather than the calling
        // thread.
        RdMediaPlayer mp = (RdMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null) {
            return;
        }
        if (mp.eventHandler != null) {
            Message m = mp.eventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.eventHandler.sendMessage(m);
        }
    }

    @Override
    protected void finalize() {
        // Frees the native side only while the context is still non-zero.
        if (m_nNativeContext != 0) {
            native_finalize();
        }
    }

    /**
     * True from a prepared event until reset, release or an error event.
     */
    private boolean prepared = false;

    /**
     * @param rect 设置null消除
     */
    public final void setMixVideoTarget(RectF rect) {
        setMixVideoTarget(rect, false);
    }

    /**
     * @param rect   设置null消除
     */
    public final void setMixVideoTarget(RectF rect, boolean bRight) {
        if (prepared) {
            // A rect needs positive width and height to enable mixing. For example, RectF(10, 20,
            // 110, 220) sends x=10, y=20, w=100, h=200 and adds the player to RecorderManager. A
            // null or empty rect disables mixing and removes the player.
            if (null != rect && rect.width() > 0 && rect.height() > 0) {
                native_setVideoMixTarget(true, rect.left, rect.top, rect.width(), rect.height(), bRight);
                RecorderManager.addMixPlayer(this);

            } else {
                native_setVideoMixTarget(false, 0, 0, 0, 0, false);
                RecorderManager.removeMixPlayer(this);
            }
        } else {
            // This branch runs only when unprepared, so the logged state is always false.
            Log.e("RdMediaPlayer", "unprepared, state is " + prepared);
        }
    }

    /**
     * 微调混合画面的偏移
     */
    public final void setMixVideoTargetOff(float iOff) {
        if (prepared) {
            // Like setMixVideoTarget, this only acts between a prepared event and a reset, release
            // or error.
            native_setVideoMixTargetOff(iOff);
        } else {
            Log.e("RdMediaPlayer", "setMixVideoTargetOff, state is " + prepared);
        }
    }

    private void log(String msg) {

        // Debug output depends on the same RecorderManager flag that native_setup passes to the
        // engine.
        if (RecorderManager.isDebugable())
            Log.d("RdMediaPlayer", msg);
    }

    private static final native void native_init();

    private final native void native_setup(Object mediaplayer_this,
                                           boolean bEnableClearLog);

    private final native void native_finalize();


    private native void native_release();


    private native void native_setVideoSurface(Surface surface);

    private native void native_setDataSource(String path);

    private native void native_setTimeRange(int iStartTime, int iEndTime);

    private native void native_setAutoRepeat(boolean bRepeat);


    public void setAudioMixIndex(int iIndex) {
        // Called from the prepared event with the shared counter's value; a later direct call
        // replaces that index.
        native_setAudioMixIndex(iIndex);

    }

    private native void native_setAudioMixIndex(int iIndex);

    private native void native_setVideoMixTarget(boolean bEnable, float x, float y, float w, float h, boolean bAuto);


    private native void native_setVideoMixTargetOff(float x);

    private native void native_prepareAsync();

    private native void native_mute(boolean isset);

    private native void native_start();


    private native void native_pause();

    private native void native_stop();

    private native void native_seekTo(int msec);

    private native boolean native_isPlaying();

    private native int native_getCurrentPosition();

    private native int native_getDuration();

    private native void native_reset();

    private native void native_setRateRange(long startPts, long endPts, float fRate);

    /**
     * Being static and synchronized, snapshot calls are serialized on the class lock across all
     * instances.
     */
    private synchronized static native boolean native_getSnapshot(long startPts, Bitmap bitmap, boolean bBest);
    private native void native_enableDropFrame(boolean enable);
}
