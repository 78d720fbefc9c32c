/*
 * Drives a native recorder from a private worker thread that serializes start, stop, encode and
 * periodic-info messages, while other threads configure it, push frames and request stops. Callers
 * configure first (color space, audio and video config, prepare), then startRecord posts message
 * 5. The worker runs the native start and reports to RecorderManager. While running,
 * pushPreviewFrame and queueFrame post encode messages 4 and 7. beginStop posts message 6, whose
 * handler stops native transmission and broadcasts through RecordMessageReceiver. The running,
 * preparing and stopping flags are shared across threads under the object monitor, frameLock
 * serializes texture encodes with frame queueing, and native error codes are mapped through
 * errorTable.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.CameraConfig.AudioConfig;
import com.rd.recorder.CameraConfig.PreviewSize;

import java.security.InvalidParameterException;
import java.util.Locale;

@SuppressLint("NewApi")
class Recorder implements Handler.Callback {

    // Accessed by the native library
    private int m_nNativeHandle;

    /**
     * True only between a successful native start and the next stop. Encode messages and frame
     * posts check it.
     */
    private boolean running;

    /**
     * Set when a start is queued and cleared once the worker finishes that attempt or stopRecord
     * runs.
     */
    private boolean preparing;
    private Handler workerHandler;
    /**
     * Written into the first field of both start parameter strings and into stop broadcasts.
     */
    private int sourceType = 0;
    // 2: recording to a local file, 1: live streaming
    private int recordType = 0;
    private HandlerThread workerThread;
    private Handler resultHandler;

    private Context context;

    public void setJobType(int recordType) {
        this.recordType = recordType;
    }

    int getJobType() {
        return recordType;
    }

    private int recordLimit;

    public int getRecordLimit() {
        return recordLimit;
    }

    private String outputPath = null;
    private String extraParams = "";
    private double speed = 1f;

    private boolean stopping;

    private int colorSpace = ImageFormat.NV21;

    /**
     * The native side is initialized with code 7 and the debug flag before the worker exists. The
     * worker's Handler uses this object as its callback, so every posted message runs in
     * handleMessage on that thread.
     */
    Recorder(Context context, int sourceType, final Handler handler) {
        this.context = context;
        this.sourceType = sourceType;
        resultHandler = handler;
        initialize(7, new int[]{RecorderManager.isDebugable() ? 1 : 0});
        workerThread = new HandlerThread("RecorderThread" + sourceType);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), this);
    }

    @SuppressLint("NewApi")
    void release() {
        // Pending preview (4) and texture (7) encode messages are dropped and the worker is ended
        // before the native teardown, so no encode runs on a released native handle.
        if (workerHandler != null) {
            // Removing messages 4 and 7 and nulling workerHandler makes handleMessage ignore
            // anything still queued, because it returns early when the handler is null.
            workerHandler.removeMessages(4);
            workerHandler.removeMessages(7);
            workerHandler = null;
        }
        if (workerThread != null) {
            if (CoreUtils.hasJELLY_BEAN_MR2()) {
                workerThread.quitSafely();
            } else {
                workerThread.quit();
            }
            try {
                // Blocks the caller until the worker has ended, so the native teardown with code 8
                // below never overlaps a message still running.
                workerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            workerThread = null;
        }
        initialize(8, null);
        resultHandler = null;
    }

    /**
     * Returns the device support level, not the sourceType field. startTransmission passes this as
     * the last native argument.
     */
    int getSourceType() {
        return DeviceSupport.getSupportLevel();
    }

    int getColorSpace() {
        return colorSpace;
    }

    void setColorSpace(int colorSpace) {
        // -1 selects surface input and is accepted only on API 18 and above. Any other value
        // except NV21 throws.
        boolean surfaceInput = colorSpace == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        if (colorSpace != ImageFormat.NV21 && !surfaceInput) {
            throw new InvalidParameterException("颜色空间不支持");
        }
        this.colorSpace = colorSpace;
    }


    void setEglContext(EGLContext eglContext) {
        // Only takes effect for surface input. API 21 and above read the native handle as a long,
        // and older versions widen the int handle.
        if (getColorSpace() == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                context = eglContext.getNativeHandle();
            } else {
                context = eglContext.getHandle();
            }
            initializeTransmit(context);
        }
    }

    private native int initializeTransmit(long eglContext);

    native int uninitializeTransmit();

    private synchronized void setRunning(boolean run) {
        running = run;
    }

    synchronized boolean isRunning() {
        return running;
    }

    synchronized boolean isPreparing() {
        return preparing;
    }

    void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    /**
     * Read on the worker by startTransmission, where it skips the native start and turns the start
     * into a stop.
     */
    private boolean destroying = false;

    void setDestroying(boolean destroy) {
        this.destroying = destroy;
    }

    private native int initialize(int what, int[] params);

    public native void enableMixAudio(boolean enable);


    private native void setMixAudioFactor(double factor);

    private int currentVolume = 10000;
    private final int maxVolume = 10000;

    public void setMixAudioVolume(int volume) {
        // The volume is divided by 100 as a double, so 50 becomes a factor of 0.5 and 100 becomes
        // 1.0.
        setMixAudioFactor((double) volume / 100);
    }


    private int applyUploadTiming() {
        return initialize(9, new int[]{RecorderManager.getUploadTiming()});
    }

    void setSwitchOption(boolean is_auto_switch_clarity) {
        initialize(6, new int[]{is_auto_switch_clarity ? 1 : 0});
    }

    void setVideoConfig(PreviewSize videoSize) {
        if (videoSize != null) {
            // A nonzero native return is only logged, and the mirror flag below is still sent even
            // when videoSize is null.
            if (0 != initialize(3, videoSize.getParams())) {
                LogUtil.e("Recorder", "配置了无效视频参数！");
            }
        }
        initialize(10, new int[]{RecorderManager.getSettings().isEnableFrontMirror() ? 1 : 0});
    }

    void setAudioConfig(AudioConfig audioConfig) {
        if (audioConfig != null) {
            if (0 != initialize(2, audioConfig.getConfiguration())) {
                LogUtil.e("Recorder", "配置了无效音频参数！");
            }
        }
    }


    void setOrientation(int rotation) {
        initialize(5, new int[]{rotation});
    }

    public native void onBind(RdMediaPlayer[] obj);

    private final double minSpeed = 0.1;
    private final double maxSpeed = 10f;


    void prepare(String outputPath, String extraParams, double speed) {
        this.outputPath = outputPath;
        this.extraParams = extraParams;
        // Clamped to the range 0.1 to 10, so 20 becomes 10 and 0.05 becomes 0.1.
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speed));
    }

    synchronized void startRecord() throws RecorderStateException {
        if (isRunning()) {
            throw new RecorderStateException(-4, "录制进行中...");
        }
        synchronized (this) {
            if (recordType == 2) {
                // Builds the file parameters as sourceType|url|outputPath|0|extraParams|speed.
                // Locale.US keeps the decimal point in speed, for example 1.000000.
                String url = String.format(Locale.US, "%d|%s|%s|0|%s|%f", sourceType, RecorderManager.getSettings().getSourceRTSPUrl(), outputPath, extraParams, speed);
                preparing = true;
                // Any start still waiting is dropped, so only the latest request reaches the
                // worker.
                workerHandler.removeMessages(5);
                workerHandler.obtainMessage(5, url).sendToTarget();
            } else if (recordType == 1) {
                // Builds the live parameters as sourceType|url|outputPath|bufferTime.
                String params = String.format(Locale.US, "%d|%s|%s|%s",
                        sourceType,
                        RecorderManager.getSettings().getSourceRTSPUrl(), outputPath, RecorderManager.getSettings().getBufferTime() + "");

                preparing = true;
                LogHelper.LogWriter.writeLog(toString() + "startRecordMSG_WHAT_START_RECORDlive");
                workerHandler.removeMessages(5);
                workerHandler.obtainMessage(5, params).sendToTarget();
            } else {
                preparing = false;
                LogHelper.LogWriter.writeLog(toString() + "Start record  failed,wrong recording type");
                throw new RecorderStateException(-1, "Start record  failed,wrong recording type!");
            }
        }
    }

    /**
     * Runs on the worker for message 5. When destroying is set, the native start is skipped and
     * status stays 0, so the success branch sets running. beginStop(false) then queues a forced
     * stop instead of a start notification.
     */
    private void startTransmission(String params) {
        int status = 0;
        String message = "";
        try {
            if (!destroying) {
                status = startStreamTransmission(params, getColorSpace(), 0L, RecorderManager.getMediaPlayers(), getSourceType());
                applyUploadTiming();
                enableMixAudio(RecorderManager.isEnableMixAudio());
                if (RecorderManager.isEnableMixAudio()) {
                    setMixAudioVolume(RecorderManager.getMixFactor());
                }
            }
        } catch (Exception e) {
            LogUtil.i(toString(), "onStartRecordException" + e.getMessage());
            LogHelper.LogWriter.writeLog(toString() + "onStartRecord:Exception：" + message + "ex-" + e.toString());
            e.printStackTrace();
            message = e.getMessage();
        }
        // A nonzero native status is replaced with the app result and text from getErrorInfo
        // before it is reported.
        if (status != 0) {
            NativeErrorInfo info = getErrorInfo(status);
            if (info != null) {
                LogUtil.e(toString(), "onStartRecordException" + info.errorInfo + "-" + info.appResult);
                message = info.errorInfo;
                status = info.appResult;
                LogHelper.LogWriter.writeLog(toString() + "//11-onStartRecord:" + status + "-" + message);
            } else if (recordType == 1) {
                status = -8;
            }
            LogHelper.LogWriter.writeLog(toString() + "onStartRecord:" + status);
            synchronized (this) {
                preparing = false;
            }
            LogHelper.LogWriter.writeLog(toString() + "onStartRecord:" + preparing);
        } else {
            // Success is reported to RecorderManager as status 1, not 0.
            status = 1;
            setRunning(true);
        }
        // preparing is cleared on both outcomes before anyone is notified, so isPreparing is false
        // by the time a listener sees the result.
        synchronized (this) {
            preparing = false;
        }
        if (destroying) {
            beginStop(false);
        } else {
            RecorderManager.notifyStartResult(recordType, status, message);
        }

    }

    /**
     * Only the first call between stops queues a stop; later calls return false until stopRecord
     * clears stopping. For broadcast false, arg1 is 1, which stopRecord reads as a forced stop with
     * no broadcast.
     */
    boolean beginStop(boolean broadcast) {
        synchronized (this) {
            if (stopping) {
                return false;
            }
            stopping = true;
            if (null != workerHandler) {
                // Pending periodic-info and stop messages are dropped so only this stop runs. arg1
                // carries the forced flag that handleMessage reads.
                workerHandler.removeMessages(9);
                workerHandler.removeMessages(6);
                workerHandler.obtainMessage(6, broadcast ? 0 : 1, broadcast ? 0 : 1).sendToTarget();
            }
            return true;
        }
    }

    /**
     * Runs on the worker, from message 6 or from a failed encode. When not running it only clears
     * stopping, so a later beginStop can queue again.
     */
    protected void stopRecord(boolean forceStop) {
        synchronized (this) {
            if (!running) {
                stopping = false;
                return;
            }
        }
        int signal;
        String message = "";
        // Pending preview and texture encodes are dropped before the native stop so none runs
        // after it.
        workerHandler.removeMessages(4);
        workerHandler.removeMessages(7);
        signal = stopStreamTransmission(RecorderManager.getMediaPlayers());
        setRunning(false);
        // A forced stop skips the broadcast. Otherwise a negative signal is mapped to an error
        // status, 1 becomes status 4, and any other non-negative value becomes status 1.
        if (!forceStop) {
            if (signal < 0) {
                NativeErrorInfo info = getErrorInfo(signal);
                int errorStatus;
                if (info != null) {
                    message = info.errorInfo;
                    errorStatus = info.appResult;
                } else {
                    errorStatus = -1;
                }
                context.sendBroadcast(RecordMessageReceiver.createStopIntent(sourceType, recordType, errorStatus, message));
            } else {
                int status;
                if (signal == 1) {
                    status = 4;
                } else {
                    status = 1;
                }
                context.sendBroadcast(RecordMessageReceiver.createStopIntent(sourceType, recordType, status, message));
            }
        }
        // Written outside the lock, unlike stopping below.
        preparing = false;
        synchronized (this) {
            stopping = false;
        }
    }

    private native int startStreamTransmission(String params, int colorSpace, long offset, RdMediaPlayer[] players, int type);

    public native int pauseStreamTransmission(RdMediaPlayer[] rdMediaPlayer);

    public native int continueStreamTransmission(RdMediaPlayer[] rdMediaPlayer);

    private native int stopStreamTransmission(RdMediaPlayer[] rdMediaPlayer);

    private native void setCameraPreviewData(byte[] data);

    private native void setCustomData(Bitmap bitmap, byte[] data);

    void pushPreviewFrame(byte[] data) {
        synchronized (this) {
            if (running && workerHandler != null) {
                // The frame is handed to native at once. Because any pending message 4 is removed
                // before one is sent, a burst of frames leads to a single encode of the latest
                // data.
                setCameraPreviewData(data);
                workerHandler.removeMessages(4);
                workerHandler.sendEmptyMessage(4);
            }
        }
    }

    private boolean paused = false;

    public boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    /**
     * Returns -1 without touching native when not running. Only pending preview encodes (message
     * 4) are dropped, and paused is set before the native call.
     */
    int pauseRecord() {
        int status = -1;
        if (isRunning()) {
            workerHandler.removeMessages(4);
            paused = true;

            status = pauseStreamTransmission(RecorderManager.getMediaPlayers());
            LogUtil.e("onLivePause", status + "...");
        }
        return status;
    }

    int resumeRecord() {
        // Returns -1 unless a pause is in effect.
        int status = -1;
        if (isPaused()) {
            paused = false;
            status = continueStreamTransmission(RecorderManager.getMediaPlayers());
        }
        return status;
    }

    private void handleEncodeMessage(Message msg) {
        int status = 0;
        // Rebuilds the 64-bit timestamp from arg1 (high) and arg2 (low). arg2 is masked to stop
        // sign extension, so arg1 1 and arg2 -1 give 0x1FFFFFFFF.
        final long time = (long) msg.arg1 << 32 | msg.arg2 & 0xFFFFFFFFL;
        if (isRunning()) {
            synchronized (frameLock) {
                switch (msg.what) {
                    case 7:
                        FrameData frame = (FrameData) msg.obj;
                        status = videoTextureEncodeAndTransmit(time, RecorderManager.isFaceFront(), frame.textures, frame.textureIds,
                                frame.faceData, frame.matrix, RecorderManager.getBeautifyLevel(),
                                frame.downY, frame.model, frame.renderer, RecorderManager.encryptBgr);
                        break;
                    // Any other what falls through to case 4 and runs the preview encode.
                    default:
                    case 4:
                        status = videoEncodeAndTransmit();
                        break;
                }
            }
            // Called outside frameLock, so a failure stop does not hold the frame lock.
            onEncodeResult(status);
        }
    }

    /**
     * A status of zero or below counts as failure. Status 0 maps through getErrorInfo to an app
     * result of 0, which is forced to -1 so a failure never reads as success. The worker then
     * force-stops without a stop broadcast, notifies resultHandler and broadcasts a prepare-type
     * intent that the receiver sends to onFileRecordPrepared or onLiveRecordFailed.
     */
    private void onEncodeResult(int status) {
        int errorStatus = status;
        if (status <= 0) {
            String message = "";
            LogHelper.LogWriter.writeLog("handleVideoEncodeOrNotify--nEcodeResultOrNotifyStaus <= 0:" + status);
            NativeErrorInfo info = getErrorInfo(status);
            if (info != null) {
                message = info.errorInfo;
                errorStatus = info.appResult;
                LogHelper.LogWriter.writeLog("handleVideoEncodeOrNotify->" + errorStatus + "---kei" + info.errorInfo);
            } else {
                if (recordType == 1) {
                    errorStatus = -10;
                    message = "推送直播数据失败！";
                } else if (recordType == 2) {
                    errorStatus = -1;
                    message = "本地录制失败！";
                }
                LogHelper.LogWriter.writeLog("handleVideoEncodeOrNotify-live>" + errorStatus + "---kei" + message);
            }
            if (errorStatus == 0) {
                errorStatus = -1;
            }
            stopRecord(true);
            notifyResult(errorStatus);
            Intent intent = RecordMessageReceiver.createPrepareIntent(0,
                    recordType);
            intent.putExtra("result", errorStatus);
            intent.putExtra("result_info", message);
            context.sendBroadcast(intent);
        } else {

            // A positive status refreshes uploaded time and fps in RecorderManager.
            if (recordType == 1 || recordType == 2) {
                RecorderManager.updateRecordInfo(getRecordUploadedTime(), getRecordFps());
            }

        }
    }

    private native int videoEncodeAndTransmit();

    void queueFrame(long timestamp, FrameData frame) {
        // Holding frameLock makes this wait while a texture encode runs. Removing any pending
        // message 7 means only the newest frame is encoded.
        synchronized (frameLock) {
            if (running && workerHandler != null) {
                workerHandler.removeMessages(7);
                // The timestamp is split into its high 32 bits for arg1 and low 32 bits for arg2,
                // and handleEncodeMessage joins them again.
                workerHandler.obtainMessage(7,
                        (int) (timestamp >> 32), (int) timestamp, frame).sendToTarget();
            }
        }
    }

    private native int videoTextureEncodeAndTransmit(long timestamp, boolean frontCamera, int[] textures, int[] textureId, double faceData, float[] matrix, int beautifyLevel, int downY,
                                                     int model, GL2Renderer renderer, boolean encryptBgr);

    public native int audioEncodeAndTransmit(short[] data, int audioBufferReadCount);

    public native int updateOSD(Bitmap bitmap, int x, int y);

    private native int setCountdownTime(long time);

    public native int setAudioMute(boolean bool);

    public native static int apiIsRDEncyptVideo(String filePath);

    public static native int apiRDVideoEncypt(String filePath);

    private native int getRecordUploadedTime();

    private native int getRecordFps();


    @Override
    public boolean handleMessage(Message msg) {
        try {
            // After release nulls workerHandler, every message still delivered is ignored.
            if (workerHandler != null) {
                switch (msg.what) {
                    case 4:
                    case 7: {
                        handleEncodeMessage(msg);
                    }
                    break;
                    case 5: {
                        startTransmission(String.valueOf(msg.obj));
                    }
                    break;
                    case 6:
                        LogHelper.LogWriter.writeLog("handleMessage->MSG_WHAT_STOP_RECORD6");
                        stopRecord(msg.arg1 == 1);
                        break;
                    // Reports progress through onEncodeResult(1) and re-posts itself every 100 ms
                    // while running. Any earlier copy is removed first so only one is ever
                    // pending.
                    case 9: {
                        LogHelper.LogWriter.writeLog("handleMessage->MSG_WHAT_READ_LIVE_UPLOADED_TIME9");
                        onEncodeResult(1);
                        workerHandler.removeMessages(9);
                        if (isRunning()) {
                            Message message = workerHandler.obtainMessage(9);
                            workerHandler.sendMessageDelayed(message, 100);
                        }
                    }
                    break;
                    default:
                        LogHelper.LogWriter.writeLog(toString() + "handleMessage-default" + msg.what);
                        break;
                }
            }
        } catch (Exception e) {
            LogHelper.LogWriter.writeLog(toString() + "Check handler" + msg.what + "," + e.getMessage());
            LogUtil.e("Recorder", "Check handler" + msg.what + "," + e.getMessage());
        }
        return true;
    }

    private void notifyResult(int status) {
        if (resultHandler != null) {
            // what is 1, arg1 is the record type and arg2 is the mapped error status.
            resultHandler.obtainMessage(1, recordType, status).sendToTarget();
        }
    }

    /**
     * Maps a native error number to an app result code and message. getErrorInfo looks entries up
     * by the native number only.
     */
    private static final NativeErrorInfo[] errorTable = {
            new NativeErrorInfo(2, -8, "打开文件或连接服务器失败！"),
            new NativeErrorInfo(3, -10, "推送直播数据失败！"),
            new NativeErrorInfo(4, -11, "打开视频编码器失败！"),
            new NativeErrorInfo(5, -12, "打开音频编码器失败！"),
            new NativeErrorInfo(6, -13, "打开视频解码器失败！"),
            new NativeErrorInfo(7, -14, "打开音频编码器失败！"),
            new NativeErrorInfo(8, -15, "视频编码失败！"),
            new NativeErrorInfo(9, -16, "音频编码失败！"),
            new NativeErrorInfo(10, -17, "视频解码失败！"),
            new NativeErrorInfo(11, -18, "音频编码失败！"),
            new NativeErrorInfo(14, -19, "无效参数！"),

            new NativeErrorInfo(10056, -201, "ImageReader颜色格式不匹配!"),
    };

    public static NativeErrorInfo getErrorInfo(int nativeErrorStatus) {
        int errorLine = 0;
        int errorNo = 0;
        // Codes below -65535 carry the source line in the high 16 bits and the error number in the low 16 bits
        if (nativeErrorStatus < -65535) {
            int extra = -nativeErrorStatus;
            errorLine = (extra >> 16);
            errorNo = extra & 0xFFFF;
        }
        for (int i = 0; i < errorTable.length; i++) {
            if (errorTable[i].nativeErrorNo == errorNo) {
                LogUtil.e("Recorder", String.format("errorLine:%d,errorNo:%d,appResult:%d", errorLine, errorTable[i].nativeErrorNo, errorTable[i].appResult));
                return errorTable[i];
            }
        }
        return new NativeErrorInfo(-errorNo, -errorNo, "", errorLine);
    }

    /**
     * Held around each native encode and by queueFrame, so a frame is not queued while an encode
     * is running.
     */
    public final Object frameLock = new Object();


}
