/*
 * Drives one camera view for preview, recording to a local file and live pushing to an RTMP or
 * RTSP address, all through static methods and static state. onPrepare builds the view inside a
 * container and registers a RecordMessageReceiver, which turns recorder events, arriving as
 * broadcasts or posted runnables, into IRecorderCallBack calls. startLive picks file recording, a
 * direct push, or a uid lookup whose pushed-URL reply comes back through pushUrlReceiver. Static
 * flags such as liveId, liveUrl, livePending, reconnecting and localStreaming carry each session,
 * and a static Handler runs the reconnect ping and forced-exit timers. initilize must run first,
 * since later calls read appContext, and onExit tears the session down.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.http.AsyncHttpResponseHandler;
import com.rd.ireader.ExImageReader;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.CpuInfoReader;
import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.lib.utils.ThreadPoolUtils;
import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.IRecorderCallBackShot;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.CameraConfig.AudioConfig;
import com.rd.recorder.CameraConfig.PreviewSize;
import com.rd.recorder.LogHelper.FileNamer;
import com.rd.recorder.LogHelper.LogWriter;
import com.rd.recorder.LogHelper.OrientationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录制管理类,以静态方法提供录制、直播相关的接口
 */
public final class RecorderManager {

    /**
     * 录制源的类型-相机录制
     */
    public static final int RECORDER_SOURCE_TYPE_CAMERA = 0;
    /**
     * 基本滤镜 - 正常
     */
    public static final int BASE_FILTER_ID_NORMAL = 0;
    /**
     * 基本滤镜 - 灰色
     */
    public static final int BASE_FILTER_ID_GRAY = 1;
    /**
     * 基本滤镜 - 复古
     */
    public static final int BASE_FILTER_ID_SEPIA = 2;
    /**
     * 基本滤镜 - 冷色
     */
    public static final int BASE_FILTER_ID_COLD = 3;
    /**
     * 基本滤镜 - 暖色
     */
    public static final int BASE_FILTER_ID_WARM = 4;
    /**
     * 基本滤镜 - 美颜
     */
    public static final int BASE_FILTER_ID_BEAUTIFY = 0x00010002;

    public static String TAG = "RecorderManager";
    /**
     * Listener set by onPrepare and cleared by onExit; most event paths only broadcast or call
     * back while it is non-null, so with no listener they do nothing.
     */
    private static IRecorderCallBack callBack;
    /**
     * Created lazily by initMessageReceiver and reused by later onPrepare calls until onExit nulls
     * it, so its per-session counters live on that one instance.
     */
    private static RecordMessageReceiver recordMessageReceiver = null;
    /**
     * Set only by initilize; broadcasts, preferences, device info and auth all read it, so
     * initilize must come before startLive.
     */
    private static Context appContext;
    /**
     * The single active camera view; null before onPrepare and after recycleCameraView or onExit,
     * and most public getters then return false, 0, -1 or null.
     */
    private static BaseCameraView recorder;
    /**
     * Shared settings object; configureEncoder overwrites it in place through copyFrom rather than
     * replacing the reference.
     */
    private static RecorderSettings settings = new RecorderSettings();
    /**
     * registerOSD sets this and clears osdBuilderClass, and registerOSDBuilder does the reverse,
     * so at most one of the two is non-null.
     */
    private static OSDBuilder osdBuilder;
    private static Class<?> osdBuilderClass;
    private static boolean debugable;

    /**
     * 开启关闭调试模式
     */
    public static void setDebugable(boolean debugable) {
        // Stored for isDebugable and also pushed into LogUtil so library logging follows the same
        // switch.
        RecorderManager.debugable = debugable;
        LogUtil.enableDebug(debugable);
    }

    /**
     * 是否是调试模式
     */
    public static boolean isDebugable() {
        return debugable;
    }

    /**
     * 创建录制控件,权限不足时通过onPermissionFailed回调
     */
    @SuppressLint("NewApi")
    private static BaseCameraView createRecorder(Context context) {
        // On API 18 or later the texture view is used; runtime permissions are checked only when
        // both the app's target SDK and the device are Android M or later, otherwise the view is
        // created at once.
        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            if (CoreUtils.getTargetSdk(context) >= Build.VERSION_CODES.M && CoreUtils.hasM()) {
                // 是否存在没有被允许的权限
                StringBuffer sb = new StringBuffer();
                sb.append("未获得");
                boolean isNotPermisstion = false;
                /**
                 * 存储权限
                 */
                if (context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    isNotPermisstion = true;
                    sb.append("存储");
                }
                /**
                 * 摄像头权限
                 */
                if (context.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    // The separator goes in only when an earlier permission was already appended,
                    // so a single missing permission gets no leading "、".
                    if (isNotPermisstion) {
                        sb.append("、");
                    }
                    isNotPermisstion = true;
                    sb.append("相机");
                }

                /**
                 * 录音权限
                 */
                if (context.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    if (isNotPermisstion) {
                        sb.append("、");
                    }
                    isNotPermisstion = true;
                    sb.append("录音");
                }
                // When anything is missing no new view is built and the listener gets
                // onPermissionFailed with -101; with no listener the failure is silent.
                if (isNotPermisstion) {
                    if (null != callBack) {
                        sb.append("权限，前往系统设置打开权限");
                        callBack.onPermissionFailed(-101, sb.toString());
                    }
                } else {
                    recorder = new CameraTextureView(context);
                }

            } else {
                recorder = new CameraTextureView(context);
            }
        } else {
            recorder = new CameraCoderView(context);
        }
        // Returns the static field, so on the permission-failure path the caller gets whatever
        // view the field held before.
        return recorder;
    }

    private static RelativeLayout previewContainer;

    /**
     * 准备录制:创建录制控件并加入父容器,注册录制消息监听
     *
     * @param container 录制的父容器
     */
    public static void onPrepare(final RelativeLayout container, IRecorderCallBack cb) {
        // A null container only logs; callBack and the previous container stay as they were.
        if (null == container) {
            Log.e("onPrepare", "父容器不能为null");
            return;
        }
        callBack = cb;
        previewContainer = container;
        // Old children go first so a repeated onPrepare leaves exactly one camera view in the
        // container.
        previewContainer.removeAllViews();
        BaseCameraView cameraView = createRecorder(container.getContext());
        if (null != cameraView) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            previewContainer.addView(cameraView, params);
        }

        // The mix-player list is created here as well, so players can be added right after
        // preparing.
        if (null == players) {
            players = new ArrayList<RdMediaPlayer>();
        }

        // The receiver is registered on the application context only when a listener was given;
        // receiverRegistered records this so unRegisterReceiver knows whether to unregister.
        initMessageReceiver();
        if (null != callBack) {
            receiverRegistered = true;
            registerAppReceiver(previewContainer.getContext().getApplicationContext(), recordMessageReceiver,
                    new IntentFilter("com.rd.recorder.RECORDER_MESSAGE"));
        }
    }

    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 13 or later the flagged overload marks the receiver not exported, so only
        // broadcasts sent by the app itself reach it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 回收录制控件
     */
    public static void recycleCameraView() {
        // Releases the view but keeps callBack; the receiver is unregistered only if a container
        // is known, since unRegisterReceiver reaches the application context through it.
        if (null != recorder) {
            recorder.release();
            recorder = null;
        }
        if (null != previewContainer) {
            previewContainer.removeAllViews();
            unRegisterReceiver();
        }
    }

    /**
     * 设备方向改变时调用,未在直播中时更新录制的方向
     */
    public static void onOrientationChanged() {
        // Orientation follows the device while idle or while recording to a file, where liveUrl is
        // empty; during a live push it stays fixed.
        if (null != recorder && (!recorder.isRecording() || TextUtils.isEmpty(liveUrl))) {
            recorder.updateOrientation();
        }
    }

    /**
     * Built once; the anonymous subclass holds lastValue and startTime, which onRecordStatus uses
     * to report progress.
     */
    private static void initMessageReceiver() {
        if (null == recordMessageReceiver) {
            recordMessageReceiver = new RecordMessageReceiver() {

                @Override
                public void onScreenShot(Context context, int type, String path) {
                    // shotPending is set when a push starts with auto thumbnail on; the first
                    // screenshot after that is uploaded, and later ones reach only listeners that
                    // implement IRecorderCallBackShot.
                    if (shotPending) {
                        shotPending = false;
                        onUploadPic(path);
                    } else if (null != callBack && callBack instanceof IRecorderCallBackShot) {
                        ((IRecorderCallBackShot) callBack).onScreenShot(type, path);
                    }
                }

                @Override
                public void onPrepared(Context context) {

                }

                @Override
                public void onLiveRecordFailed(Context context, int where, String msg) {
                    LogWriter.writeLog(toString() + "onLocalRecordFailed->" + where + ",.,," + msg);
                    // Resetting lastValue lets the next session's first status count be reported
                    // again, since onRecordStatus drops counts not above it.
                    lastValue = 0L;
                    if (null != callBack) {
                        callBack.onRecordFailed(where, msg);
                    }
                }

                @Override
                public void onFileRecordPrepared(Context context, int what, String msg) {

                }

                @Override
                public void onFileRecordEnd(Context context, int what, String msg) {
                    if (null != callBack) {
                        callBack.onRecordEnd(what, msg);
                    }
                }

                // notifyStartResult routes source type 2 here when a file recording has started,
                // so it is forwarded as onRecordBegin.
                @Override
                public void onFileRecordStop(Context context, int what, String msg) {
                    lastValue = 0L;
                    if (null != callBack) {
                        callBack.onRecordBegin(what, msg);
                    }

                }

                /**
                 * 直播过程出现错误,如网络错误等可发出此事件,提醒用户
                 */
                @Override
                public void onLiveRecordError(Context context, int where, String msg) {
                    // Any live error cancels a pending forced exit; startTime and lastValue are
                    // cleared so the next begin starts timing afresh.
                    handler.removeCallbacks(forcedExitCheck);
                    startTime = 0L;
                    lastValue = 0;
                    // A network state of 0 is the case where the live ends at once; any other
                    // state may lead to a retry.
                    int state = CoreUtils.checkNetworkInfo(context.getApplicationContext());
                    String localmsg = msg;
                    // Only error -10 with state 0 gets the "网络断开,直播已中断!" text; other codes keep
                    // the recorder's message.
                    if ((where == -10) && (state == 0)) {
                        localmsg = "网络断开,直播已中断!";
                    }
                    if (state == 0) {
                        finishLive(true);
                        if (null != callBack) {
                            callBack.onRecordFailed(where, localmsg);
                        }
                    } else {
                        // Code -10 with network present starts a new retry run: the timer is reset
                        // and reconnectEnabled is restored; if retry() returns -1 the live ends
                        // with onRecordFailed, and any other code ends it at once.
                        if (where == -10) {
                            reconnectEnabled = true;
                            ReconnectTimer.reset();
                            // With no anchor the retry runs here; with one, RetryTask first asks
                            // the anchor on a pool thread whether it may push again.
                            if (null == anchor) {
                                if (ReconnectTimer.retry() == -1) {
                                    finishLive(true);
                                    if (null != callBack) {
                                        callBack.onRecordFailed(where, localmsg);
                                    }
                                }
                            } else {
                                ThreadPoolUtils.execute(new RetryTask(where, localmsg));
                            }
                        } else {
                            finishLive(true);
                            if (null != callBack) {
                                callBack.onRecordFailed(where, localmsg);
                            }
                        }
                    }

                }

                // Holds the original code and message so a failed retry is reported the same way
                // the error arrived; if canRepush returns false neither a retry nor a failure
                // follows.
                class RetryTask implements Runnable {

                    private int where;
                    private String localmsg;

                    public RetryTask(int localwhere, String localmsg) {
                        where = localwhere;
                        this.localmsg = localmsg;
                    }

                    @Override
                    public void run() {
                        if (anchor.canRepush()) {
                            // Only the anchor is asked on this pool thread; the retry and its
                            // outcome run on the main thread, where the live state is kept.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (ReconnectTimer.retry() == -1) {
                                        finishLive(true);
                                        if (null != callBack) {
                                            callBack.onRecordFailed(where, localmsg);
                                        }
                                    }
                                }
                            });
                        }
                    }

                }

                @Override
                public void onLiveRecordEnd(Context context, int what, String msg) {
                    // Cancels the forced-exit timer; the end is forwarded without touching live
                    // state.
                    handler.removeCallbacks(forcedExitCheck);
                    LogWriter.writeLog(toString() + "onLiveRecordEnd" + what + ",.,," + msg);
                    if (null != callBack) {
                        callBack.onRecordEnd(what, msg);
                    }
                }

                // Fields of the receiver instance, not of the session; they persist across
                // sessions until onExit drops the receiver.
                private long lastValue = 0L;
                private long startTime = 0L;

                /**
                 * 直播开始完成之后,直播过程中断开,重连过程也会触发本事件
                 */
                @Override
                public void onLiveRecordBegin(Context context, int where, String msg) {
                    handler.removeCallbacks(forcedExitCheck);
                    // startTime marks when pushing began; onRecordStatus subtracts it from the
                    // clock to derive the reported duration.
                    startTime = System.currentTimeMillis();
                    lastValue = 0;
                    // Takes the pending thumbnail as a JPEG at quality 60 with preview height and
                    // width swapped; the result comes back to onScreenShot, which uploads it.
                    if (shotPending) {
                        String shotpath = FileNamer.newFilePath("jpg");
                        PreviewSize previewSize = settings.getPreviewSize();
                        RecorderManager.screenshot(true, shotpath, previewSize.getHeight(),
                                previewSize.getWidth(), 60);
                    }

                    // A non-negative-failure result of 1 or more is success; while livePending is
                    // set it is the first start and goes to onRecordBegin, and later ones count as
                    // reconnections reported to IRecorderListener listeners.
                    if (where >= 1) {
                        if (livePending) {
                            if (null != callBack) {
                                callBack.onRecordBegin(where, msg);
                            }
                        } else {
                            if (null != callBack && callBack instanceof IRecorderListener) {
                                ((IRecorderListener) callBack).onReconnection(3, "重连成功!");
                            }
                        }
                    } else {
                        // Failure path: with state 0 the message is replaced, e.g. code -8 with no
                        // network becomes "网络已断开,无法直播!".
                        int liveNetState = CoreUtils.checkNetworkInfo(context.getApplicationContext());
                        String localmsg = msg;
                        if (liveNetState == 0) {
                            localmsg = "网络断开,直播已中断!";
                        }
                        if (where == -10) {
                            if (liveNetState == 0) {
                                localmsg = "网络断开,无法直播!";
                            }
                        } else if (where == -8) {
                            if (liveNetState == 0) {
                                localmsg = "网络已断开,无法直播!";
                            }
                        }
                        // With no network the failure is still delivered as onRecordBegin carrying
                        // the negative code, not as onRecordFailed.
                        if (liveNetState == 0) {
                            LogWriter.writeLog(toString() + "onLiveRecordBegin" + where + ",.,," + localmsg + "-UNCONNECTED");
                            if (null != callBack) {
                                callBack.onRecordBegin(where, localmsg);
                            }
                        } else if (livePending || (where != -8)) {
                            finishLive(true);
                        } else {
                            if (null == anchor) {
                                ReconnectTimer.retry();
                            } else {
                                ThreadPoolUtils.execute(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (anchor.canRepush()) {
                                            ReconnectTimer.retry();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    // Cleared after the first begin so every later begin of this push counts as a
                    // reconnection.
                    if (livePending) {
                        livePending = false;
                    }
                }

                /**
                 * 录制过程中回调成功帧数,失败帧数
                 */
                @Override
                public void onRecordStatus(Context context, int count, int err) {
                    // Only increasing counts are reported. Duration is wall time since begin minus
                    // count: 10,000 ms since begin with count 9,400 gives 600, count 10,200 gives
                    // -200 and is clamped to 0; file recording always reports 0.
                    if (count > lastValue) {
                        lastValue = count;
                        int duration = localStreaming ? 0 : (int) ((System.currentTimeMillis() - startTime) - count);
                        if (duration <= 0) {
                            duration = 0;
                        }
                        if (null != callBack) {
                            callBack.onGetRecordStatus(count, err, duration);
                        }
                    }

                }

                @Override
                public void onCameraSwitchCompleted(int value, String info) {
                    // A finished camera switch also cancels a pending forced exit before being
                    // forwarded.
                    handler.removeCallbacks(forcedExitCheck);
                    if (null != callBack) {
                        callBack.onCamera(value, info);
                    }

                }

                /**
                 * 录制出错
                 */
                @Override
                public void onError(int result, String err) {
                    // Any recorder error ends the live fully, clearing stored id and URL, before
                    // the failure is reported.
                    handler.removeCallbacks(forcedExitCheck);
                    LogWriter.writeLog(toString() + "onError->" + result + ",.,," + err);
                    finishLive(true);
                    if (null != callBack) {
                        callBack.onRecordFailed(result, err);
                    }
                }

                @Override
                public void onStatusChanged(int what, String msg) {
                    handler.removeCallbacks(forcedExitCheck);
                    // Status -23 ends the live; every status, -23 included, is still forwarded to
                    // IRecorderListener listeners.
                    if (what == -23) {
                        finishLive(true);
                    }
                    if (null != callBack && callBack instanceof IRecorderListener) {
                        ((IRecorderListener) callBack).onReconnection(what, msg);
                    }
                }

                @Override
                public void onReset() {

                }

            };

        }
    }

    /**
     * Applies only to CameraCoderView. Negative padding lets the view overflow the container and
     * crops the excess: a 1080x1800 container with 720x1280 rotated video has ratio 1.78 above
     * 1.67, so height becomes 1080/720*1280 = 1920 and padding is -(1920-1800)/2 = -60 top and
     * bottom.
     */
    private static void updatePreviewPadding() {
        if (null != recorder && recorder instanceof CameraCoderView) {
            if (previewContainer != null) {
                int w = previewContainer.getWidth();
                int h = previewContainer.getHeight();
                PreviewSize ps = recorder.getPreviewSize();

                int vw = ps.getWidth();
                int vh = ps.getHeight();
                // At 90 or 270 degrees the camera's width and height are swapped before the ratios
                // are compared.
                if (recorder.getDisplayRotation() % 180 != 0) {
                    vw = ps.getHeight();
                    vh = ps.getWidth();
                }
                float videoBShow = (float) ((vh + 0.0) / (vw + 0.0));
                float viewBShow = (float) ((h + 0.0) / (w + 0.0));
                Rect padding = new Rect();
                if (videoBShow > viewBShow) {// 宽度填充--size->view的sizeR摄像机,H过高,显示不全
                    int maxH = (int) ((w + 0.0) / (vw + 0.0) * vh);
                    int verticalPadding = -(maxH - h) / 2;
                    padding.left = 0;
                    padding.top = verticalPadding;
                    padding.right = 0;
                    padding.bottom = verticalPadding;
                } else {
                    // 高度填充
                    float scale = (float) (h / (vh + 0.0));
                    // Height-fill case: a 1080x1920 container and 720x1280 video give scale 1.5
                    // and width 1080, so padding is 0.
                    int maxW = (int) (vw * scale);
                    int horizontalPadding = -(maxW - w) / 2;
                    padding.left = horizontalPadding;
                    padding.top = 0;
                    padding.right = horizontalPadding;
                    padding.bottom = 0;
                }
                previewContainer.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            }
        }
    }

    /**
     * 设置摄像机终端朝向
     */
    public static void setOrientation(int rotation) {
        if (null != recorder) {
            recorder.setOrientation(rotation);
        }
    }

    /**
     * 切换前后摄像头
     *
     * @return true-切换成功 false-切换失败
     */
    public static boolean switchCamera() {
        if (null != recorder) {
            return recorder.switchCamera();
        }
        return false;
    }

    /**
     * 按视频比例更新预览容器的内边距
     */
    static void notifyPreviewReady() {
        // Reruns the padding pass, which only changes anything for a CameraCoderView.
        updatePreviewPadding();
    }

    /**
     * 设置是否开启美颜
     *
     * @param enable true-开启 false-不开启
     */
    public static void enableBeautify(boolean enable) {
        // Without a texture view the call is ignored and the stored beautify flag stays unchanged.
        if (null != recorder && recorder instanceof CameraTextureView) {
            getSettings().setEnableBeautify(enable);
            ((CameraTextureView) recorder).refreshBeautify(enable);
        }
    }

    /**
     * 是否开启了美颜
     *
     * @return true-开启 false-不开启
     */
    public static boolean isBeautifyEnabled() {
        return getSettings().isEnableBeautify();
    }

    /**
     * 是否支持美颜(仅当android版本大于4.3时支持)
     *
     * @return true-支持 false-不支持
     */
    public static boolean isSupportBeautify() {
        return isBeautifySupported();
    }

    /**
     * 设置摄像机支持的变焦
     * @param cameraZoomHandler
     */
    public static void setCameraZoomHandler(ICameraZoomHandler cameraZoomHandler) {
        // The handler is passed to the current view only, so it has no effect if called before
        // onPrepare.
        if (recorder != null) {
            recorder.setZoomHandler(cameraZoomHandler);
        }
    }

    /**
     * 当前摄像头是否为前置摄像头
     *
     * @return true-前置 false-非前置
     */
    public static boolean isFaceFront() {
        if (null != recorder) {
            return recorder.isFrontCamera();
        }
        return false;
    }

    /**
     * 获取当前闪光灯状态
     *
     * @return true-打开 false-关闭
     */
    public static boolean getFlashMode() {
        if (null != recorder) {
            return recorder.isFlashOn();
        }
        return false;
    }

    /**
     * 设置闪光灯状态
     * @param enable  true-打开 false-关闭
     * @return true-设置成功 false-设置失败
     */
    public static boolean setFlashMode(boolean enable) {
        if (null != recorder) {
            return recorder.setFlashOn(enable);
        }
        return false;
    }

    /**
     * 获取ColorEffect支持的类型
     *
     * @return ColorEffect支持的类型
     */
    public static List<String> getSupportedColorEffects() {
        // Null without a view, rather than an empty list.
        if (recorder == null) {
            return null;
        }
        return recorder.getSupportedColorEffects();
    }

    /**
     * 设置ColorEffect
     *
     * @param effect 效果
     */
    public static void setColorEffect(String effect) {
        if (null != recorder) {
            recorder.setColorEffect(effect);
        }
    }

    /**
     * 设置滤镜效果
     *
     * @param filterId 滤镜
     * @param effectId 效果
     * @param alpha    程度
     */
    public static void setColorEffect(String filterId, String effectId, final double alpha) {
        // Only the texture view takes the filter form; for other views the call is dropped.
        if (null != recorder && recorder instanceof CameraTextureView) {
            ((CameraTextureView) recorder).setColorEffect(filterId, effectId, alpha);
        }
    }

    /**
     * Passes a null log directory and discards the auth result.
     */
    public static void initilize(final Context context, String skey, String suid, String appKey, String appSecret) {
        initilize(context, skey, suid, appKey, appSecret, null);
    }

    /**
     * 初始化
     *
     * @param context
     * @param appKey
     * @param appSecret
     * @param logDir    日志目录
     * @return
     */
    public static boolean initilize(final Context context, String skey, String suid, String appKey, String appSecret, String logDir) {
        // appContext is set first because initAuth and the later LiveUtils calls read it.
        RecorderManager.appContext = context;
        CoreUtils.init(appContext);
        CpuInfoReader.readCpuAllInfo();
        // Native libraries load only on API 16 or later; the image reader's native init is called
        // either way.
        if (CoreUtils.hasJellyBean()) {
            loadNativeLibs();
        }
        // The result reflects only whether appKey and appSecret were non-empty; skey and suid are
        // not used.
        boolean result = checkAuth(skey, suid, appKey, appSecret, context.getPackageName());
        FileNamer.setLogDir(logDir);
        ExImageReader.native_init();

        return result;
    }

    /**
     * 初始化
     *
     * @param context
     * @param appKey
     * @param appSecret
     * @param logDir    日志目录
     * @return
     */
    public static boolean initilize(final Context context, String appKey, String appSecret, String logDir) {
        // Same as the full form with skey and suid null.
        return initilize(context, null, null, appKey, appSecret, logDir);
    }

    /**
     * 授权校验
     *
     * @param skey
     * @param suid
     * @param appKey
     * @param appSecret
     * @param packageName
     */
    public static boolean checkAuth(String skey, String suid, String appKey, String appSecret, String packageName) {
        // Only appKey and appSecret affect the result; packageName is passed along but initAuth
        // does not read it.
        return initAuth(appKey, appSecret, packageName);
    }

    /**
     * 注册自定义osdBuilder
     *
     * @param osdClazz
     */
    public static void registerOSDBuilder(Class<?> osdClazz) {
        // The class form is instantiated per request through getOSDBuilder; with a view present
        // OSD is switched on exactly when a class was given.
        osdBuilder = null;
        osdBuilderClass = osdClazz;
        if (null != recorder) {
            if (null != osdBuilderClass || osdBuilder != null) {
                recorder.enableOsd(true);
            } else {
                recorder.enableOsd(false);
            }
        }
    }

    /**
     * 注册自定义osdBuilder
     *
     * @param osdBuilder
     */
    public static void registerOSD(OSDBuilder osdBuilder) {
        // Mirror of registerOSDBuilder: the shared instance replaces any class, and OSD is enabled
        // on the current view only if the instance is non-null.
        osdBuilderClass = null;
        RecorderManager.osdBuilder = osdBuilder;
        if (null != recorder) {
            if (null != osdBuilderClass || RecorderManager.osdBuilder != null) {
                recorder.enableOsd(true);
            } else {
                recorder.enableOsd(false);
            }
        }
    }

    /**
     * 是否启用OSD
     *
     * @return
     */
    public static boolean isOsded() {
        // True only when some builder is registered and a view exists to draw it.
        if (null != osdBuilderClass) {
            if (null != recorder) {
                return true;
            }
        }
        if (null != osdBuilder) {
            if (null != recorder) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否注册了osd
     *
     * @return
     */
    public static boolean isRegistedOsd() {
        if (null != osdBuilderClass) {
            return true;
        }
        if (null != osdBuilder) {
            return true;
        }
        return false;
    }

    /**
     * Each call builds a fresh builder through a constructor taking a Context; if reflection fails
     * it logs and returns null instead of falling back to the shared instance.
     */
    static OSDBuilder getOSDBuilder(Context context) {
        if (null != osdBuilderClass) {
            try {
                return (OSDBuilder) osdBuilderClass.getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } else if (null != osdBuilder) {
            return osdBuilder;
        }
        return null;
    }

    /**
     * Ignores a registered class and returns only the shared instance.
     */
    static OSDBuilder getDefaultOSDBuilder() {
        if (null != osdBuilder) {
            return osdBuilder;
        }
        return null;
    }

    /**
     * 设置编码信息
     * <h2>过时的方法</h2>
     *
     * @param config
     */
    @Deprecated
    public static void setEncoderConfig(LiveConfig config) {
        // Maps the old config onto configureEncoder and the flag setters; unlike the
        // RecorderConfig form it sets no audio parameters or exposure.
        if (null != config) {
            configureEncoder(config.getOutWidth(), config.getOutHeight(), config.getFrameRate(), config.getBitrate(),
                    config.isEnableHW(), config.getKeyFrameTime());
            getSettings().setEnableFront(config.isFront());
            getSettings().setEnableBeautify(config.isEnableBeautify());
            getSettings().setEnableFrontMirror(config.isEnableFrontMirror());
            getSettings().setEnableAutoFocus(config.isEnableAutoFocus());
            getSettings().setEnableAutoFocusRecording(config.isEnableAutoFocusRecording());
        }
    }

    /**
     * 设置编码信息
     *
     * @param config
     */
    public static void setEncoderConfig(RecorderConfig config) {
        if (null != config) {
            // A throwaway RecorderSettings derives preview and audio values from the config; only
            // the picked values reach the shared settings.
            RecorderSettings settings = new RecorderSettings();
            settings.setConfig(config);
            PreviewSize previewSize = settings.getPreviewSize();
            configureEncoder(previewSize.getOutWidth(), previewSize.getOutHeight(), previewSize.getFrameRate(),
                    previewSize.getBitrate(), config.isEnableHW(), config.getKeyFrameTime());
            // The flag setters run after configureEncoder, since that call copies a freshly built
            // RecorderSettings into the shared one.
            getSettings().setEnableFront(config.isEnableFront());
            getSettings().setEnableBeautify(config.isEnableBeautify());
            getSettings().setEnableFrontMirror(config.isEnableFrontMirror());
            getSettings().setEnableAutoFocus(config.isEnableAutoFocus());
            getSettings().setEnableAutoFocusRecording(config.isEnableAutoFocusRecording());

            AudioConfig audioConfig = settings.getAudioConfig();
            getSettings().setAudioEncodingParameters(audioConfig.getNumChannels(), audioConfig.getInSamplerate(), audioConfig.getBitrate());
            getSettings().setExposureCompensation(config.getExposureCompensation());
        }
    }

    /**
     * Frame rate is capped at 30. On API 18 or later a non-square output such as 720x1280 captures
     * at 1280x720 on KitKat and above, square output captures at 640x480, and the output keeps the
     * requested size; older devices capture and output 640x480.
     */
    private static void configureEncoder(int outWidth, int outHeight, int frameRate, int bitrate, boolean enableHW, int keyFrameTime) {
        RecorderSettings settings = new RecorderSettings();
        PreviewSize previewSize = new PreviewSize();
        previewSize.setFrameRate(Math.min(30, frameRate));
        previewSize.setBitrate(bitrate);
        previewSize.setKeyFrameTime(keyFrameTime);
        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            if (outWidth != outHeight) { // 不是1:1录制
                if (CoreUtils.hasKitKat()) {
                    previewSize.setSize(1280, 720);
                } else {
                    previewSize.setSize(640, 480);
                }
            } else {
                previewSize.setSize(640, 480);
            }
            previewSize.setOutputSize(outWidth, outHeight);
        } else {
            previewSize.setSize(640, 480);
            previewSize.setOutputSize(previewSize.getWidth(), previewSize.getHeight());
        }
        settings.setPreviewSize(previewSize);

        // A key-frame time of 0 forces software encoding on devices failing
        // checkSupportAllKeyFrame; otherwise hardware encoding needs API 18 or later and the
        // caller's flag.
        if (settings.getKeyFrameTime() == 0 && !DeviceSupportUtils.checkSupportAllKeyFrame()) {
            settings.setEnableHW(false);
        } else {
            settings.setEnableHW(CoreUtils.hasJELLY_BEAN_MR2() && enableHW);
        }

        RecorderManager.settings.copyFrom(settings);
        if (null != recorder) {
            // An idle texture view restarts its preview so the new capture size takes effect;
            // while live or preparing the preview keeps running.
            if (!RecorderManager.isLiving() && !RecorderManager.isPreparing()) {
                if (recorder instanceof CameraTextureView) {
                    recorder.restartPreview();
                }
            }
        }
    }

    /**
     * 获取推流的视频大小
     *
     * @return 数组: 下标 (0,1,2,3)={视频(宽,高),预览控件(宽,高)} 为空时表示无法获取
     */
    public static int[] getPreviewVideoViewSize() {
        if (null != recorder) {
            PreviewSize ps = recorder.getPreviewSize();
            if (null != ps) {

                int w = 0;
                int h = 0;
                // Reports the video size as displayed: 1280x720 at 90 degrees gives {720, 1280,
                // view width, view height}.
                if (recorder.getDisplayRotation() % 180 != 0) {
                    w = ps.getHeight();
                    h = ps.getWidth();

                } else {
                    w = ps.getWidth();
                    h = ps.getHeight();
                }
                return new int[] { w, h, recorder.getWidth(), recorder.getHeight() };
            }
        }

        return null;
    }

    /**
     * RTMP 地址
     *
     * @param url
     */
    private static void startPush(String url) {
        // Storing the URL first marks this as a live push for onOrientationChanged and reconnect;
        // type 1 is the push mode, type 2 file recording.
        liveUrl = url;
        startRecordInternal(RECORDER_SOURCE_TYPE_CAMERA, 1, url);
    }

    /**
     * 暂停本地录制输出
     */
    public static int onPauseLocal() {
        // Only a running, unpaused file recording can be paused; every other case returns -1
        // without calling the view.
        if (localStreaming) {
            if (null != recorder && recorder.isRecording()) {
                if (!recorder.isPaused()) {
                    return recorder.pauseLocal();
                }
            }
        }
        return -1;
    }

    /**
     * 暂停本地录制输出
     */
    @Deprecated
    public static int onPasueLocal() {
        return onPauseLocal();
    }

    /**
     * 继续本地录制输出
     */
    public static int onContinueLocal() {
        // Mirror of onPauseLocal: only a paused file recording resumes, otherwise -1.
        if (localStreaming) {
            if (null != recorder && recorder.isRecording()) {
                if (recorder.isPaused()) {
                    return recorder.continueLocal();
                }
            }
        }
        return -1;
    }

    /**
     * Set by startLiveUrl and consumed by the first screenshot after a successful begin.
     */
    private static boolean shotPending = false;
    /**
     * Used as the screenshot flag when a uid-based live gets its push address.
     */
    static boolean autoShotThumb = true;
    /**
     * 直播开始后自动截图,并上传截图缩略图到后台,以便直播列表查看
     *
     * @param auto true-上传
     */
    public static void onAutoShotThumb(boolean auto) {
        autoShotThumb = auto;
    }

    /**
     * True from startFileRecord until stopLiveInternal or resetState; it keeps file recording out
     * of reconnection and duration reporting.
     */
    static boolean localStreaming = false;

    /**
     * Runs at every startLive so state left from an earlier session never leaks in; anchor,
     * callBack and settings are kept.
     */
    private static void resetState() {
        localStreaming = false;
        shotPending = false;
        liveId = null;
        liveUrl = null;
        reconnectEnabled = true;
        reconnecting = false;
        livePending = false;
        chatRoomId = null;
    }

    /**
     * Default audio path, empty, used by the two-argument startLive.
     */
    public static String getAudioPathDeflaut(){
        return "";
    }

    public static double getSpeedDeflaut(){
        return 1;
    }

    /**
     * True from a push request until the first onLiveRecordBegin, which tells a first start apart
     * from a reconnection.
     */
    static boolean livePending = false;
    /**
     * Title doubles as content, with no audio path and normal speed.
     */
    public static void startLive(String local, String title) {
        startLive(local, title, title, "", RecorderManager.getSpeedDeflaut());
    }

    /**
     * 开始直播或本地录制
     * <ol>
     * <li>1.本地路径(以/开头或以.mp4结尾)则录制到文件</li>
     * <li>2.rtmp或rtsp地址则直接推流</li>
     * <li>3.其他视为uid,先向后台获取推流地址再开始直播</li>
     * </ol>
     * 结果通过{@link com.rd.recorder.api.IRecorderCallBack}回调
     *
     * @param local     本地文件路径、推流地址或uid
     * @param title     直播标题
     * @param content   直播内容
     * @param audioPath 音频路径
     * @param rate      速度
     */
    public static void startLive(String local, String title, String content, String audioPath, double rate
    ) {
        // initDeviceinfo reads appContext, so initilize must have run.
        LogWriter.writeLog("startLive:" + local);
        LiveUtils.initDeviceinfo(appContext);
        resetState();
        // An empty target is only logged; the listener gets nothing.
        if (TextUtils.isEmpty(local)) {
            Log.e("startLive", "Invali local path or url");
        } else {
            if (local.startsWith("/") || local.endsWith(".mp4")) {
                startFileRecord(local, audioPath, rate);
            } else if (local.startsWith("rtmp:") || local.startsWith("rtsp:")) {
                // A direct URL is allowed if either the base or the cloud feature returns 0;
                // otherwise the message follows the base state, 1 giving the expired text.
                int state = RdAuth.enableLiveBase();
                if (state != 0 && RdAuth.enableLiveYun() != 0) {
                    if (null != callBack) {
                        if (state == 1) {
                            callBack.onRecordFailed(-1, "Url直播功能已过期,请联系我们");
                        } else {
                            callBack.onRecordFailed(-1, "Url直播功能未开通,请联系我们");
                        }
                    }
                } else {
                    livePending = true;
                    startPush(local);
                }
            } else {
                int state = RdAuth.enableLiveYun();
                if (state == 0) {
                    // Request body for the uid lookup; a missing title becomes "未知" and also
                    // serves as content when content is empty.
                    JSONObject param = new JSONObject();
                    try {
                        if (TextUtils.isEmpty(title)) {
                            title = "未知";
                        }
                        PreviewSize captureSize = getSettings().getPreviewSize();
                        param.put("title", title);
                        param.put("content", TextUtils.isEmpty(content) ? title : content);
                        param.put("encode", "1");
                        // Bitrate is sent divided by 1000, e.g. 800000 becomes 800.
                        param.put("bitrate", captureSize.getBitrate() / 1000);
                        // Without a preview (no permission, or before onPrepare) no scale is sent.
                        if (null != recorder) {
                            int[] size = recorder.computeCaptureSize();
                            // Sent as "width/height", e.g. "720/1280".
                            param.put("scale", size[0] + "/" + size[1]);
                        }
                        param.put("uid", local);
                        param.put("os", "2");
                        param.put("device", LiveUtils.getDeviceInfo());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The reply receiver is registered before the request goes out so the answer
                    // cannot arrive unheard; registration errors are only printed.
                    try {
                        registerAppReceiver(appContext, pushUrlReceiver, new IntentFilter("thisrdjnirtmp推流地址"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The reply is handled by pushUrlReceiver and parsePushUrlResponse.
                    RdAuth.getUidRtmp(param.toString());
                } else {
                    if (null != callBack) {
                        if (state == 1) {
                            callBack.onRecordFailed(-1, "Uid直播功能已过期,请联系我们");
                        } else {
                            callBack.onRecordFailed(-1, "Uid直播功能未开通,请联系我们");
                        }
                    }
                }

            }
        }
    }

    /**
     * 获取推流地址
     */
    private static BroadcastReceiver pushUrlReceiver = new BroadcastReceiver() {

        // Unregisters itself after the first matching intent, so each uid request is answered
        // once.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("thisrdjnirtmp推流地址")) {
                parsePushUrlResponse(intent.getStringExtra("pushrtmpdata"));
                context.unregisterReceiver(pushUrlReceiver);
            }
        }
    };
    /**
     * Current push address; null or empty means no live push is active, which onOrientationChanged
     * and reconnect test.
     */
    private static String liveUrl;

    /**
     * 解析推流服务器返回信息
     *
     * @param result
     */
    private static void parsePushUrlResponse(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject respJSON = new JSONObject(result);
                int code = respJSON.getInt("code");
                if (code == 200) {
                    JSONObject dataJSON = respJSON.getJSONObject("data");
                    String liveid = dataJSON.getString("liveid");
                    String host = dataJSON.getString("rtmpurl");
                    livePending = true;
                    if (!TextUtils.isEmpty(host) && host.startsWith("rtmp:///live/")) {
                        chatRoomId = "";
                        onPushError("获取推流地址失败,未绑定域名请联系管理员");
                    } else {
                        // getString throws if chatroomid is missing, so such a reply also ends in
                        // the -24 path.
                        chatRoomId = dataJSON.getString("chatroomid");
                        startLiveUrl(host, liveid, autoShotThumb, null);
                    }
                } else {
                    startLiveUrl(null, null, false, respJSON.optString("message", ""));
                }
            } catch (JSONException e) {
                startLiveUrl(null, null, false, e.getMessage());
            }
        }
    }

    /**
     * 设置重连超时时间
     */
    public static void setReconnectionTimeOut(int timeOut) {
        ReconnectTimer.setTimeout(timeOut);
    }

    /**
     * Allows one "准备重连" broadcast and one backend notice per reconnection run; resetState and
     * error -10 set it, reconnect and finishLive clear it.
     */
    private static boolean reconnectEnabled = true;
    /**
     * True while a push start or reconnection is outstanding; reconnectCheck keeps running while
     * it is set, and sendResultBroadcast and finishLive clear it.
     */
    private static boolean reconnecting = false;

    /**
     * 网络断开或有异常中断出现,内部处理重连的问题
     */
    static void reconnect() {
        // Clearing livePending makes the next successful begin count as a reconnection.
        handler.removeCallbacks(forcedExitCheck);
        livePending = false;
        if (!reconnecting) {
            reconnecting = true;
        }
        // File recording or a missing URL cannot reconnect; the listener gets result -22.
        if (localStreaming || TextUtils.isEmpty(liveUrl)) {
            if (null != callBack) {
                if (null != appContext) {
                    sendResultBroadcast(-22, "重连失败!");
                }
            }
        } else {
            shotPending = false;
            // If the push is still not running 15 seconds later, forcedExitCheck stops it; any
            // begin, end, error, status or camera event cancels the check first.
            handler.postDelayed(forcedExitCheck, 15000);
            if (reconnectEnabled) {
                reconnectEnabled = false;
                if (null != callBack) {
                    if (null != appContext) {
                        appContext.sendBroadcast(RecordMessageReceiver.createFailureIntent("准备重连!"));
                    }
                }
                if (!TextUtils.isEmpty(liveId)) {
                    LiveUtils.setReconnection(liveId);
                }
            }
            // Reuses the same URL and id and takes no new thumbnail.
            startLiveUrl(liveUrl, liveId, false, null);

        }
    }

    /**
     * An empty URL clears liveId and reports -24 with the given message or a default; otherwise it
     * stores id and thumbnail flag, starts the 10-second ping timer and pushes.
     */
    private static void startLiveUrl(String url, String id, boolean doshot, String msg) {
        liveUrl = url;
        if (TextUtils.isEmpty(liveUrl)) {
            liveId = "";
            if (null != callBack) {
                if (null != appContext) {
                    sendResultBroadcast(-24, TextUtils.isEmpty(msg) ? "推流地址异常！" : msg);
                }
            }
        } else {
            shotPending = doshot;
            liveId = id;
            scheduleReconnectCheck();
            startPush(liveUrl);
            reconnecting = true;
        }
    }

    /**
     * 获取推流地址失败
     */
    private static void onPushError(String msg) {
        // URL and id are cleared and the listener gets -27 through the prepare broadcast.
        liveUrl = "";
        LogWriter.writeLog("startLiveByJniHostError--->" + liveId + "---" + msg + "--->" + liveUrl);
        liveId = "";
        if (null != callBack && null != appContext) {
            sendResultBroadcast(-27, msg);
        }
    }

    /**
     * reconnecting is cleared even when nothing can be sent; the result rides on a prepare intent
     * under the result and result_info extras.
     */
    private static void sendResultBroadcast(int result, String info) {
        reconnecting = false;
        if (null != callBack && null != appContext) {
            Intent intent = RecordMessageReceiver.createPrepareIntent(0, 1);
            intent.putExtra("result", result);
            intent.putExtra("result_info", info);
            appContext.sendBroadcast(intent);
        }
    }

    /**
     * 录制到本地文件
     */
    static void startFileRecord(String path, String audioPath, double rate) {
        // File recording disables reconnection and has no live id; type 2 selects file output.
        localStreaming = true;
        liveId = null;
        livePending = false;
        reconnectEnabled = false;
        startRecordInternal(RECORDER_SOURCE_TYPE_CAMERA, 2, path, audioPath, rate);
    }

    /**
     * Only camera-sourced starts with a view proceed, anything else is silently dropped; a
     * RecorderStateException becomes a result broadcast, and other exceptions are only logged.
     */
    private static void startRecordInternal(int sourceType, int type, String path, String audioPath, double rate) {
        if (sourceType == RECORDER_SOURCE_TYPE_CAMERA && recorder != null) {
            try {
                if (null == audioPath) {
                    audioPath = "";
                }
                recorder.startRecord(type, path, audioPath, rate);
            } catch (RecorderStateException e) {
                if (null != callBack) {
                    sendResultBroadcast(e.getResult(), e.getMessage());
                }
                LogWriter.writeThrowable(e);
            } catch (Exception e) {
                LogWriter.writeThrowable(e);
            }
        }
    }

    /**
     * Push form with no audio path and speed 1.0.
     */
    private static void startRecordInternal(int sourceType, int type, String path) {
        startRecordInternal(sourceType, type, path, "", 1.0);
    }

    static void notifyRecordError(RecorderStateException e) {
        if (null != e) {
            if (null != callBack) {
                sendResultBroadcast(e.getResult(), e.getMessage());
            }
            LogWriter.writeThrowable(e);
        }
    }

    /**
     * 设置静音
     */
    public static void setMute(boolean mute) {
        if (null != recorder) {
            recorder.setAudioMuted(mute);
        }
    }

    /**
     * 是否静音
     */
    public static boolean isMute() {
        if (null != recorder) {
            return recorder.isAudioMuted();
        }
        return false;
    }

    /**
     * 暂停直播
     */
    public static boolean pauseRecord() {
        // Stops the recorder with a pause rather than an exit: liveId and liveUrl survive and the
        // backend is told the live is pausing.
        return stopLiveInternal(RECORDER_SOURCE_TYPE_CAMERA, false, false);
    }

    /**
     * The timeout is shown in seconds, e.g. 30000 appears as "30秒", before the live is ended.
     */
    static void onReconnectTimeout() {
        sendPushMessage("重连超时," + ReconnectTimer.getTimeout() / 1000 + "秒依然未连接成功!");
        finishLive(true);
    }

    /**
     * Created when the class loads and bound to that thread's Looper; every timer here posts to
     * it.
     */
    private static Handler handler = new Handler();

    /**
     * First ping 10 seconds after a push starts; reconnectCheck then repeats every 60 seconds.
     */
    private static void scheduleReconnectCheck() {
        handler.postDelayed(reconnectCheck, 10000);
    }

    /**
     * Cancels the ping timer but not forcedExitCheck. With exit the backend is told the live ended
     * and the stored id, URL and chat room are cleared; without it only a pausing notice is sent
     * and they are kept.
     */
    private static void finishLive(boolean exit) {
        handler.removeCallbacks(reconnectCheck);
        reconnecting = false;
        reconnectEnabled = false;
        if(exit){
            LiveUtils.setLiveEnd(liveId);
            saveLivingConfig(appContext, "", "");
            liveId = "";
            liveUrl = "";
            chatRoomId = null;
        }else{
            LiveUtils.setLivePausing(liveId);
        }
    }

    /**
     * Stops rescheduling once neither reconnecting nor living; removing itself before posting
     * keeps at most one pending copy.
     */
    private static Runnable reconnectCheck = new Runnable() {

        @Override
        public void run() {
            if (!reconnecting) {
                if (!isLiving()) {
                    handler.removeCallbacks(this);
                    return;
                }
            }
            if (!localStreaming && !TextUtils.isEmpty(liveId)) {
                LiveUtils.setReconnection(liveId);
            }
            handler.removeCallbacks(this);
            handler.postDelayed(reconnectCheck, 60000);
        }
    };

    /**
     * Runs 15 seconds after reconnect; if nothing is recording it ends the live and stops the
     * view, reporting -7 only when the view is not preparing either.
     */
    private static Runnable forcedExitCheck = new Runnable() {

        @Override
        public void run() {
            if (!isLiving()) {
                reconnecting = false;
                LogWriter.writeLog(toString() + "onForcedExitRunnable--" + reconnecting + isLiving());
                stopLiveInternal(RECORDER_SOURCE_TYPE_CAMERA, true, true);
            }
        }
    };

    /**
     * Chat room id from the uid reply; empty when the host had no domain, null after a reset or
     * exit.
     */
    private static String chatRoomId = null;

    /**
     * 获取后台开通的云信id
     *
     * @return
     */
    public static String getChatRoomId() {
        return chatRoomId;
    }

    static void sendPushMessage(String msg) {
        if (null != callBack) {
            if (null != appContext) {
                Intent intent = RecordMessageReceiver.createMessageIntent(msg);
                appContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * localStreaming is cleared before anything else. The result is prepareStop's when recording
     * or preparing, otherwise false; the -7 failure is called directly on the listener, not
     * broadcast.
     */
    private static boolean stopLiveInternal(int sourceType, boolean success, boolean timeout) {
        localStreaming = false;
        finishLive(success);
        if (null != recorder && sourceType == RECORDER_SOURCE_TYPE_CAMERA) {
            if (isLiving() || isPreparing()) {
                return recorder.prepareStop();
            } else {
                if (timeout) {
                    if (null != callBack) {
                        callBack.onRecordFailed(-7, "直播连接超时!");
                    }
                }
            }
        }
        return false;
    }

    /**
     * 停止录制或直播
     */
    public static void stopRecord() {
        stopLiveInternal(RECORDER_SOURCE_TYPE_CAMERA, true, false);
    }

    /**
     * The field is initialised at class load, so this mainly guards against it being nulled.
     */
    static RecorderSettings getSettings() {
        if (null == settings) {
            settings = new RecorderSettings();
        }
        return settings;
    }

    /**
     * All three loads share one try, so a failure stops the rest from loading; errors are only
     * printed.
     */
    private static void loadNativeLibs() {
        try {
            System.loadLibrary("RdBase");
            System.loadLibrary("RdVECore");
            System.loadLibrary("LiveRecorder");
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 签权初始化
     *
     * @param appKey
     * @param appSecret
     * @param packageName
     */
    private static boolean initAuth(String appKey, String appSecret, String packageName) {
        // Empty key or secret returns false without touching RdAuth. The stored secret keeps at
        // most 32 characters, so a 40-character one keeps its first 32, while RdAuth.init receives
        // it untruncated.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            Log.e("Manager->checkAuth", "appkey or appSecret is null");
            return false;
        } else {
            RecorderManager.appKey = appKey;
            if (appSecret.length() > 32) {
                RecorderManager.appSecret = appSecret.substring(0, 32);
            } else {
                RecorderManager.appSecret = appSecret;
            }
            RdAuth.init(appContext, appKey, appSecret);
            try {
                // LiveUtils is initialised only when OkHttp is on the classpath; otherwise
                // Class.forName throws, the exception is swallowed, and true is still returned.
                Class.forName("okhttp3.OkHttpClient");
                LiveUtils.initApp(appContext, RecorderManager.appKey, RecorderManager.appSecret);
            } catch (Exception e) {
            }
            return true;
        }
    }

    /**
     * 判断是否正在直播中
     *
     * @return true-直播中
     */
    public static boolean isLiving() {
        // isRecording is true for file recording as well as pushing.
        if (null != recorder) {
            return recorder.isRecording();
        }
        return false;
    }

    /**
     * 判断是否正在准备
     *
     * @return true-准备中
     */
    public static boolean isPreparing() {
        if (null != recorder) {
            return recorder.isCapturing();
        }
        return false;
    }

    private static String appKey;

    private static String appSecret;
    private static int rtmpPacketTimeout = 5;

    /**
     * The stored seconds are clamped to 1..30 and returned in microseconds: 5 gives 5,000,000, 0
     * gives 1,000,000 and 45 gives 30,000,000.
     */
    static int getUploadTiming() {
        return Math.min(30, Math.max(rtmpPacketTimeout, 1)) * 1000 * 1000;
    }

    /**
     * Stored raw; clamping happens in getUploadTiming.
     */
    public static void setApiLiveSetRtmpUploadPacketTimeout(int timeoutSecond) {
        rtmpPacketTimeout = timeoutSecond;
    }

    /**
     * 直播过程重新自动对焦
     */
    public static void cameraAutoFocus() {
        if (null != recorder) {
            recorder.autoFocus();
        }
    }

    public static void cameraFocus(int x, int y) {
        if (null != recorder) {
            recorder.focusAt(x, y);
        }
    }

    private static String anchorLeaveImgPath;

    /**
     * Stores the path and returns 1 whatever the value.
     */
    public static int setAnchorLeaveImgPath(String value) {
        anchorLeaveImgPath = value;
        return 1;
    }

    private static boolean receiverRegistered = false;
    private static String liveId;
    /**
     * Optional; when set, retries first ask canRepush on a pool thread.
     */
    private static IAnchor anchor;

    /**
     * The flag is cleared before unregistering so a failed attempt is not tried again; exceptions
     * from unregisterReceiver are only printed.
     */
    public static void unRegisterReceiver() {
        if (null != previewContainer) {
            if (receiverRegistered) {
                try {
                    receiverRegistered = false;
                    previewContainer.getContext().getApplicationContext().unregisterReceiver(recordMessageReceiver);
                    LogUtil.i(TAG, "unRegisterReceiver");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 退出,这里不关心传过来的Context参数
     */
    @Deprecated
    public static void onExit(Context mContext) {
        onExit();
    }

    /**
     * 退出,释放资源
     */
    public static void onExit() {
        // The receiver is unregistered while previewContainer still exists, since the unregister
        // reaches the context through it. finishLive(true) also clears the persisted live config,
        // and dropping the receiver makes the next onPrepare start with fresh counters; settings,
        // appContext and anchor are kept.
        try {
            LogUtil.i(TAG, "onExit");
            faceUnity = false;
            previewCallBack = null;
            textureCallBack = null;
            unRegisterReceiver();
            callBack = null;
            receiverRegistered = false;
            if (null != recorder) {
                recorder.release();
                recorder = null;
            }
            finishLive(true);
            osdBuilderClass = null;
            osdBuilder = null;
            FaceOverlay.reload(null);
            FaceOverlay.release();
            if (null != previewContainer) {
                previewContainer.removeAllViews();
                previewContainer = null;
            }
            resetCameraTarget();
            if (null != players) {
                players.clear();
                players = null;
            }
            if (null != playersArray) {
                playersArray = null;
            }
            recordMessageReceiver = null;
            LogUtil.i(TAG, "onExit_over");
            if (null != showRects) {
                showRects = null;
            }
            mixEncode = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a hint to the runtime.
        System.gc();
        System.runFinalization();
    }

    /**
     * Ignored while a previous shot is still writing or with no view; a RemoteException sends -20
     * even without a listener, so appContext must be set.
     */
    public static void screenshot(boolean fullScreen, String path, int scaleWidth, int scaleHeight, int quality) {
        if (null != recorder) {
            if (!recorder.isOutputEnabled()) {
                try {
                    takeScreenshotInternal(fullScreen, path, scaleWidth, scaleHeight, quality, true);
                } catch (RemoteException e) {
                    Intent broadcast = RecordMessageReceiver.createResultIntent(-20, "截图失败");
                    appContext.sendBroadcast(broadcast);
                }
            }
        }
    }

    /**
     * Holding the view's lock keeps the output settings and takeShot together; enabling
     * outputConfig marks the view busy until the shot finishes.
     */
    private static void takeScreenshotInternal(boolean fullscreen, String path, int scaleWidth, int scaleHeight, int quality, boolean sharp) throws RemoteException {
        if (null != recorder) {
            if (recorder.isOutputEnabled()) {
                throw new RecorderStateException("正在截图中...");
            } else {
                synchronized (recorder) {
                    recorder.setFullScreen(fullscreen);
                    recorder.setOutputPath(path);
                    recorder.outputConfig.setEnabled(true);
                    recorder.setOutputConfig(scaleWidth, scaleHeight, quality, sharp);
                    // A full-screen shot refocuses before capture.
                    if (fullscreen) {
                        recorder.autoFocus();
                    }
                    recorder.takeShot();
                }

            }
        }
    }

    /**
     * 发送异常广播
     *
     * @param context
     * @param sourceType
     * @param e
     */
    static void notifyError(Context context, int sourceType, RecorderStateException e) {
        // Result -2 sends only the message in a bind-result intent; any other result sends a state
        // intent with source type, result and text, whether or not a listener is set.
        if (e != null) {
            if (e.getResult() == -2) {
                LogUtil.e(TAG, "setBindResult: " + e.getResult() + "----------" + e.getMessage());
                Intent intent = RecordMessageReceiver.createBindResultIntent(e.getMessage());
                context.sendBroadcast(intent);
            } else {
                Intent intent = RecordMessageReceiver.createStateIntent();
                intent.putExtra("recorderSourceType", sourceType);
                intent.putExtra("result", e.getResult());
                intent.putExtra("result_info", e.getMessage());
                context.sendBroadcast(intent);
            }

        }
    }

    /**
     * 准备完成回调.UI线程回调
     */
    static void notifyPrepared(final int result, final String info) {
        // View.post delivers the callback on the UI thread; callBack is checked again there
        // because onExit may clear it first.
        if (null != callBack && recorder != null) {
            recorder.post(new Runnable() {

                @Override
                public void run() {
                    if (null != callBack) {
                        callBack.onPrepared(result, info);
                    }
                }
            });
        }
    }

    /**
     * 获取正在直播的rtmp推送流地址
     */
    public static String getLivingRtmp() {
        return liveUrl;
    }

    /**
     * 重新启动直播
     */
    private static void restartLive(String liveId, String pushUrl) {
        // Resets the retry timer and pushes again without a thumbnail; livePending stays false, so
        // the begin that follows is reported as a reconnection.
        ReconnectTimer.reset();
        startLiveUrl(pushUrl, liveId, false, null);
    }

    /**
     * Persists id and URL so onRestoreInstanceState can resume the push.
     */
    public static void onSaveInstanceState(Context context) {
        saveLivingConfig(context, liveId, liveUrl);
    }

    /**
     * Tells the backend the live ended and clears both memory and stored values.
     */
    public static void onClearData(Context context) {
        LiveUtils.setLiveEnd(liveId);
        liveId = "";
        liveUrl = "";
        saveLivingConfig(context, "", "");
    }

    /**
     * 获得当前进程号
     *
     * @return 进程号
     */
    public static String getCurProcessName() {
        // Returns a tag like "-pId:1234-" built from the process id, not a process name.
        return "-pId:" + android.os.Process.myPid() + "-";
    }

    public static void registerAnchor(IAnchor registedAnchor) {
        anchor = registedAnchor;

    }

    /**
     * The given context wins, then appContext; with neither nothing is saved, and commit writes
     * synchronously.
     */
    private static void saveLivingConfig(Context context, String liveid, String pushUrl) {
        SharedPreferences preference = null;
        if (null != context) {
            preference = context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
        } else if (null != appContext) {
            preference = appContext.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
        }
        if (null != preference) {
            SharedPreferences.Editor edit = preference.edit();
            edit.putString("liveidstr", liveid);
            edit.putString("rtmpstr", pushUrl);
            edit.commit();
        }
    }

    /**
     * Stored values are cleared before restarting, so each save is restored at most once; a stored
     * URL alone is enough to restart, even with an empty id.
     */
    public static boolean onRestoreInstanceState(Context context) {
        if (null != context) {
            SharedPreferences preference = context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);

            String liveId = preference.getString("liveidstr", "");
            String rtmpPush = preference.getString("rtmpstr", "");
            saveLivingConfig(context, "", "");
            boolean pausing = !TextUtils.isEmpty(rtmpPush);
            if (pausing) {
                restartLive(liveId, rtmpPush);
            }
            return pausing;
        }
        return false;
    }

    /**
     * 判断是否存在已中断的直播,需要重新恢复的
     * @param context
     * @return
     */
    public static boolean isLivePausing(Context context) {
        // Reads the stored URL without clearing it, and only while nothing is recording.
        if (null != context) {
            if (!isLiving()) {
                SharedPreferences preference = context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
                String rtmpPush = preference.getString("rtmpstr", "");
                if (!TextUtils.isEmpty(rtmpPush)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否处于暂停状态
     * @return true 正在暂停 false - 没有暂停
     */
    public static boolean isPausing() {
        if (null != recorder) {
            return recorder.isPaused();
        }
        return false;
    }

    /**
     * 是否处于暂停状态
     * @return true 正在暂停 false - 没有暂停
     */
    @Deprecated
    public static boolean isPasuing() {
        return isPausing();
    }

    /**
     * 在线程池中上传截图,上传成功后删除本地文件
     *
     * @param slocalipath
     */
    public static void doUploadpic(final String slocalipath) {
        // Two steps: the backend gives an upload path, delivered on the main looper, then the file
        // is posted on a pool thread and deleted only when postFile returns non-empty. Non-200
        // replies are ignored, and liveId is read when each step runs.
        LiveUtils.getuploadpath(new AsyncHttpResponseHandler(Looper.getMainLooper()) {

            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject resp = new JSONObject(content);
                    if (null != resp) {
                        int code = resp.getInt("code");
                        if (code == 200) {
                            final String uploadPath = resp.getJSONObject("data").getString("path");
                            ThreadPoolUtils.execute(new Runnable() {

                                @Override
                                public void run() {
                                    if (!TextUtils.isEmpty(LiveUtils.postFile(uploadPath, slocalipath, liveId))) {
                                        new File(slocalipath).delete();
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, liveId);
    }

    /**
     * Needs a live id; an existing zero-length file is deleted without upload, and a missing file
     * is ignored.
     */
    public static void onUploadPic(String slocalipath) {
        if (!TextUtils.isEmpty(liveId)) {
            File picfile = new File(slocalipath);
            if (picfile.exists()) {
                if (picfile.length() != 0) {
                    doUploadpic(slocalipath);
                } else {
                    picfile.delete();
                }
            }
        }
    }

    public static String getLiveId() {
        return liveId;
    }

    public static void getLivingUid(AsyncHttpResponseHandler handler, String uid) {
        LiveUtils.getUserinfo(handler, uid);
    }

    /**
     * 回调录制情况.UI线程回调
     *
     * @param duration
     * @param fps
     */
    static void updateRecordInfo(final int duration, final int fps) {
        // Posted to the view's UI thread; duration feeds onRecordStatus as the count and fps as
        // the error count.
        recorder.post(new Runnable() {

            @Override
            public void run() {
                if (null != recordMessageReceiver) {
                    recordMessageReceiver.onRecordStatus(appContext, duration, fps);
                }
            }
        });
    }

    /**
     * 低端手机美颜,仅在已开启美颜且未直播时生效
     *
     * @param enable true-开启低端手机的美颜
     */
    public static boolean enableDeviceLowBeautify(boolean enable) {
        // Needs beautify support and beautify on. The flag is saved first; with no view it returns
        // true, an idle texture view reconfigures and returns true, and a recording or non-texture
        // view returns false though the flag stays saved.
        if (isBeautifySupported()) {
            boolean enableBeautify = getSettings().isEnableBeautify();
            if (enableBeautify) {
                getSettings().setEnableLowBeautify(enable);
                if (null == recorder) {
                    return true;
                }
                if (recorder instanceof CameraTextureView) {
                    if (!recorder.isRecording()) {
                        ((CameraTextureView) recorder).reconfigurePreview();
                        return true;
                    } else {
                        LogUtil.e("setDeviceLevel", "直播中,无法切换分辨率");
                    }
                }
            }
        }
        return false;
    }

    /**
     * 开启低分辨率预览,录制中无法切换
     *
     * @param enable
     * @return
     */
    static boolean enableLowPreview(boolean enable) {
        // Same pattern as enableDeviceLowBeautify without the beautify preconditions.
        getSettings().setEnableLowPreview(enable);
        if (null == recorder) {
            return true;
        }
        if (recorder instanceof CameraTextureView) {
            if (!recorder.isRecording()) {
                ((CameraTextureView) recorder).reconfigurePreview();
                return true;
            } else {
                LogUtil.e("enableDeviceLowPreview", "录制中,无法切换分辨率");
            }
        }
        return false;
    }

    /**
     * 是否启用了低端手机美颜
     *
     * @return true
     */
    public static boolean isDeviceLowBeautifyEnabled() {
        return getSettings().isEnableLowBeautify();
    }

    /**
     * Default 3 in the 1..5 range.
     */
    private static int beautifyLevel = 3;

    /**
     * 设置美颜级别的接口 1~5
     */
    public static void setBeautifyLevel(int level) {
        if (isSupportBeautify()) {
            // Clamped, so 0 becomes 1 and 9 becomes 5; unchanged when beautify is unsupported.
            beautifyLevel = Math.min(5, Math.max(1, level));
        }
    }

    /**
     * 当前所使用的美颜级别
     *
     * @return
     */
    public static int getBeautifyLevel() {
        return beautifyLevel;
    }

    /**
     * 是否支持自定义推流数据 - 支持 android 4.3及以上的设备使用
     *
     * @return
     */
    public static boolean enableCustomData() {
        return isBeautifySupported();
    }

    /**
     * 是否支持美颜(仅当android版本大于4.3时支持)
     *
     * @return true-支持 false-不支持
     */
    private static boolean isBeautifySupported() {
        // With a view only the texture view supports it; without one, support follows the API-18
        // check.
        if (null != recorder) {
            if (recorder instanceof CameraTextureView) {
                return true;
            }
            return false;
        }
        return CoreUtils.hasJELLY_BEAN_MR2();
    }

    public static void setCustomData(ICustomData customData) {
        if (enableCustomData()) {
            // Support is also reported with no recorder on API 18 or higher, when there is no view
            // to take the data yet.
            if (null != recorder) {
                recorder.setCustomData(customData);
            }
        } else {
            LogUtil.e("设置自定义推流", "当前版本不支持该功能,请在android4.3以上的设备中使用该功能");
        }

    }

    /**
     * 开启或关闭面部识别
     *
     * @param enable
     * @return
     */
    public static boolean enableFacing(boolean enable) {
        // enableFaceShow being true guarantees recorder is a non-null texture view.
        if (enableFaceShow()) {
            if (enable) {
                return recorder.startFaceDetection();
            } else {
                return recorder.stopFaceDetection();
            }
        }
        return false;
    }

    public static boolean isFacing() {
        if (enableFaceShow()) {
            return recorder.isFacing();
        }
        return false;
    }

    /**
     * Face detection is started if needed before the overlay loads the new path.
     */
    public static void reloadFlash(String facePath) {
        if (enableFaceShow()) {
            if (null != recorder) {
                if (!recorder.isFacing()) {
                    recorder.startFaceDetection();
                }
            }
            FaceOverlay.reload(facePath);
        }
    }

    /**
     * 是否启用了面部识别显示
     *
     * @return
     */
    public static boolean enableFaceShow() {
        if (null != recorder && recorder instanceof CameraTextureView) {
            return recorder.isFaceShowEnabled();
        }
        return false;
    }
    /**
     * Unlike isBeautifySupported, a non-texture view still falls through to the API-level check.
     */
    public static boolean isSupportFaceUnity(){
        if (null != recorder && recorder instanceof CameraTextureView) {
            return true;
        }
        return CoreUtils.hasJELLY_BEAN_MR2();
    }


    /**
     * 摄像机输出画面角度
     *
     * @return
     */
    public static int getOutOrientation() {
        if (null != recorder) {
            return recorder.getDisplayRotationValue();
        }

        return -1;
    }

    /**
     * 摄像机输出角度
     *
     * @param context
     * @return
     */
    public static int getDisplayRotation(Context context) {
        // Without a view the rotation comes from the device display through OrientationHelper.
        if (null != recorder) {
            return recorder.getLastRotation();
        }

        return OrientationHelper.getDisplayRotation(context.getApplicationContext());
    }

    /**
     * 输出画面大小
     *
     * @return width height
     */
    public static int[] getOutSize() {
        if (null != recorder) {
            return recorder.computeCaptureSize();
        }
        return null;
    }

    /**
     * The list is the source of truth; the array is a snapshot rebuilt on every change, so
     * getMediaPlayers hands out a fixed array.
     */
    private static ArrayList<RdMediaPlayer> players = null;
    private static RdMediaPlayer[] playersArray = null;

    static void addMixPlayer(RdMediaPlayer player) {
        if (null != player) {
            if (null == players) {
                players = new ArrayList<RdMediaPlayer>();
            }
            // A player already present is ignored, so duplicates never enter and no rebind
            // happens.
            if (!players.contains(player)) {
                players.add(player);
                refreshPlayers();
            }
        }
    }

    static void removeMixPlayer(RdMediaPlayer player) {
        if (null != player) {
            if (null != players) {
                if (players.contains(player)) {
                    players.remove(player);
                    refreshPlayers();
                }
            }
        }
    }

    /**
     * Rebuilds the snapshot, rebinds players on the view and asks a texture view to render again.
     */
    private static void refreshPlayers() {
        playersArray = new RdMediaPlayer[players.size()];
        players.toArray(playersArray);
        if (null != recorder) {
            recorder.bindPlayers();
        }
        if (null != recorder && recorder instanceof CameraTextureView) {
            ((CameraTextureView)recorder).acknowledgeRender();
        }
    }

    /**
     * Null before any player is added and after onExit.
     */
    static RdMediaPlayer[] getMediaPlayers() {
        return playersArray;
    }

    private static boolean mixAudio = false;

    /**
     * 是否启用混音
     *
     * @param enable
     */
    public static void enableMixAudio(boolean enable) {
        // Stored even without a view and pushed to the current one if present.
        mixAudio = enable;
        if (null != recorder) {
            recorder.setMixAudio(mixAudio);
        }
    }

    /**
     * 是否已开启混音
     *
     * @return
     */
    public static boolean isEnableMixAudio() {
        return mixAudio;
    }

    private static int mixFactor = 50;

    /**
     * 混音因子0~100,默认为50,仅在开启混音时生效
     *
     * @param factor
     */
    public static void setMixFactor(int factor) {
        // Ignored while mixing is off; otherwise clamped, so 150 becomes 100 and -5 becomes 0.
        if (mixAudio) {
            mixFactor = Math.min(100, Math.max(0, factor));
            if (null != recorder) {
                recorder.setMixVolume(mixFactor);
            }
        }
    }

    /**
     * 获取混音因子0~100
     *
     * @return
     */
    public static int getMixFactor() {
        return mixFactor;
    }

    private static IRecorderPreivewCallBack previewCallBack;

    private static IRecorderTextureCallBack textureCallBack;

    /**
     * Read by the view through these getters; onExit clears both callbacks.
     */
    static IRecorderTextureCallBack getTextureCallBack() {
        return textureCallBack;
    }

    static IRecorderPreivewCallBack getPreviewCallBack() {
        return previewCallBack;
    }

    /**
     * 设置Camera预览数据回调
     */
    public static void setPreviewCallBack(IRecorderPreivewCallBack callBack) {
        RecorderManager.previewCallBack = callBack;
    }


    /**
     * 设置纹理回调
     */
    public static void setTextureCallBack(IRecorderTextureCallBack callBack) {
        RecorderManager.textureCallBack = callBack;
    }


    static Boolean faceUnity = false;

    static boolean encryptBgr = false;

    /**
     * 是否开启Faceunity
     */
    public static void enableFaceUnity(boolean enable) {
        faceUnity = enable;
    }

    public static int apiRDVideoEncypt(String savepath) {
        return Recorder.apiRDVideoEncypt(savepath);
    }

    public static int apiIsRDEncyptVideo(String path) {
        return Recorder.apiIsRDEncyptVideo(path);
    }

    /**
     * 录制状况回调
     *
     * @param sourceType
     * @param where
     * @param msg
     */
    static void notifyStartResult(final int sourceType, final int where, final String msg) {

        // Posted to the view's UI thread; type 2 goes to onFileRecordStop, type 1 to
        // onLiveRecordBegin, other types are dropped.
        if (null != callBack && recorder != null) {
            recorder.post(new Runnable() {

                @Override
                public void run() {
                    if (null != recordMessageReceiver) {
                        if (sourceType == 2) {
                            // 录制到文件已开始
                            recordMessageReceiver.onFileRecordStop(appContext, where, msg);
                        } else if (sourceType == 1) {
                            // 推流开始
                            recordMessageReceiver.onLiveRecordBegin(appContext, where, msg);
                        }
                    }

                }
            });

        }

    }

    static boolean orientationEnabled = true;

    /**
     * 启动角度检测
     */
    public static void enableOrientation(boolean enable) {
        orientationEnabled = enable;
    }

    /**
     * Holds left, top, width and height in the RectF's left, top, right and bottom slots.
     */
    static RectF cameraTarget = null;
    static float cameraTargetOffset = 0.0f;

    private static void resetCameraTarget() {
        cameraTarget = null;
        cameraTargetOffset = 0.0f;
    }

    /**
     * 设置相机裁剪区域,传入null表示不裁剪
     *
     * @param target
     */
    public static void setCameraTarget(RectF target) {
        // A null target or one with zero width or height removes cropping; (100, 200, 500, 800) is
        // stored as (100, 200, 400, 600).
        if (null != target && target.width() > 0 && target.height() > 0) {
            cameraTarget = new RectF();
            cameraTarget.set(target.left, target.top, target.width(), target.height());
        } else {
            cameraTarget = null;
        }

        // The texture view's renderer is released after every change, including clearing.
        if (recorder != null) {
            if (recorder instanceof CameraTextureView) {
                ((CameraTextureView) recorder).releaseRenderer();
            }
        }
    }

    /**
     * 设置上下偏移量
     *
     * @param value
     */
    public static void setCameraTargetOff(float value) {
        cameraTargetOffset = value;
    }

    /**
     * 获取摄像机最小曝光补偿
     *
     * @return
     */
    public static int getMinExposureCompensation() {
        // Without a view the exposure getters return 0 and the setter returns false.
        if (null != recorder) {
            return recorder.getMinExposure();
        }
        return 0;
    }

    /**
     * 获取摄像机最大曝光补偿
     *
     * @return
     */
    public static int getMaxExposureCompensation() {
        if (null != recorder) {
            return recorder.getMaxExposure();
        }
        return 0;
    }

    /**
     * 设置曝光
     *
     * @param exposureCompensation
     * @return
     */
    public static boolean setExposureCompensation(int exposureCompensation) {
        if (null != recorder) {
            return recorder.setExposure(exposureCompensation);
        }
        return false;
    }

    /**
     * 获取当前曝光补偿的值
     *
     * @return
     */
    public static int getExposureCompensation() {
        if (null != recorder) {
            return recorder.getExposure();
        }
        return 0;
    }

    static float[] showRects;

    /**
     * Packs four floats per rectangle as left, top, right, bottom; null or empty entries leave
     * zeros, so two rectangles with the second empty give eight floats ending in four zeros. A
     * null list clears it; always returns true.
     */
    public static boolean setShowList(ArrayList<RectF> whites) {
        if (null != whites) {
            int size = whites.size();
            showRects = new float[size * 4];
            for (int index = 0; index < size; index++) {
                RectF rect = whites.get(index);
                if (null != rect && !rect.isEmpty()) {
                    int start = index * 4;
                    showRects[start + 0] = rect.left;
                    showRects[start + 1] = rect.top;
                    showRects[start + 2] = rect.right;
                    showRects[start + 3] = rect.bottom;
                }
            }
        } else {
            showRects = null;
        }

        return true;
    }

    static boolean mixEncode = false;

    /**
     * 混合编码
     * @param mix
     */
    public static boolean enableMixEncode(boolean mix){
        // Only stores the flag; onExit resets it to false.
        mixEncode = mix;
        return true;
    }
}
