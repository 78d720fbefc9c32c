/*
 * Shows the camera preview in a GLES 2 surface and drives the camera, the recorder and still shots
 * from it. Once setupSurface receives the SurfaceTexture and EGL context, it configures the
 * recorder and posts a CameraTextureSetter that opens the camera, registers one NV21 callback
 * buffer, starts the preview and then schedules a pending record start. Each new texture frame
 * requests a render, and onShot queues the frame to a running recorder and serves a pending shot
 * through ScreenShotter. The cameraBusy flag is set by switchCamera, reconfigurePreview and
 * restartPreview, and onFrameAvailable clears it on the next frame. The handler's looper carries
 * the delayed restart, shutdown, resume and pending-start runnables.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Receives two camera streams: texture frames, which only trigger a GL render, and raw NV21 frames
 * in the shared previewBuffer, which go to the external preview callback.
 */
class CameraTextureView extends BaseCameraView implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback {

    final String viewTag = "CameraCoderTextureView";
    private GLSurfaceView glSurfaceView;
    private GL2Renderer renderer;


    public CameraTextureView(Context context) {
        super(context);
        // The GL surface fills the whole frame layout, so the preview covers this view.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        glSurfaceView = new GLSurfaceView(context);

        RecorderConfig config = RecorderManager.getSettings();
        // Without settings, the surface view keeps its default z-order.
        if (null != config) {
            glSurfaceView.setZOrderOnTop(config.getZOrderOnTop());
            glSurfaceView.setZOrderMediaOverlay(config.getZOrderMediaOverlay());
        }

        // The renderer holds a reference to this view, so the view is built before the renderer
        // and the renderer before it is attached to the surface.
        renderer = new GL2Renderer(this);
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setEGLConfigChooser(false, 16, 0);
        glSurfaceView.setRenderer(renderer);
        addView(glSurfaceView, flp);
    }

    @Override
    public void setCustomData(final ICustomData customData) {
        // The object is kept here and also handed to the renderer, so both use the same custom
        // data.
        this.customData = customData;
        renderer.setCustomData(customData);
    }

    GLSurfaceView getGLSurfaceView() {
        return glSurfaceView;
    }

    @Override
    protected void onReset() {

    }

    boolean pendingRestart = false;

    /**
     * After the first call faceBitmap is null, so further calls do nothing, and a bitmap recycled
     * elsewhere is not recycled twice.
     */
    @Override
    protected void recycleBitmap() {
        if(null != faceBitmap){
            if(!faceBitmap.isRecycled()) {
                faceBitmap.recycle();
            }
            faceBitmap = null;
        }
    }

    @Override
    protected void onDetach() {
        // Bitmaps and OSD are freed at once, but the camera teardown waits, so a quick reattach
        // cancels nothing here and still finds the camera open for the restart at 50 ms.
        recycleBitmap();
        releaseOsd();
        pendingRestart = true;
        // Each pending runnable is removed before it is posted again, so repeated detaches leave
        // one restart and one shutdown, both timed from the latest detach.
        handler.removeCallbacks(restartAction);
        handler.postDelayed(restartAction, 50);
        handler.removeCallbacks(detachRunnable);
        handler.postDelayed(detachRunnable, 300);
    }

    /**
     * Ends the camera and the recording once the view stays detached.
     */
    Runnable detachRunnable = new Runnable() {
        @Override
        public void run() {
            // Shutdown goes through MSG_STOP_RECORDING, so it runs on the handler's looper like
            // the other delayed work.
            handler.sendEmptyMessage(MSG_STOP_RECORDING);
        }
    };

    Runnable restartAction = new Runnable() {
        @Override
        public void run() {
            // The renderer refresh comes first, then the camera display orientation is set again
            // from the current rotation.
            refreshRenderer();
            updateOrientation();
        }
    };

    /**
     * 设备方向改变时，重设预览
     *
     * @param newConfig
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This post goes to the view's own queue, not to handler, which is why release removes
        // restartAction from both queues.
        postDelayed(restartAction, 50);
    }

    /**
     * 设屏幕方向变化角度
     */
    @Override
    protected void onOrientationChanged() {
        super.onOrientationChanged();
        // The preview size is passed to the renderer before the refresh, and the callback buffer
        // is sized last, once the size is final.
        CameraConfig.PreviewSize previewSize = getPreviewSize();
        renderer.setPreviewSize(previewSize.getSize());
        refreshCamera();
        allocateBuffer();
    }

    private void allocateBuffer() {
        // NV21 预览格式
        CameraConfig.PreviewSize previewSize = getPreviewSize();
        // NV21 holds one luma byte per pixel plus half as many interleaved chroma bytes, so
        // 1280x720 gives 921600 × 1.5 = 1382400 bytes.
        int size = (int) (previewSize.getWidth() * previewSize.getHeight() * 1.5);
        // A new buffer is allocated whenever the preview size changed, e.g. after a switch or a
        // reconfigure.
        if( null == previewBuffer || previewBuffer.length != size ) {
            previewBuffer = new byte[size];
        }
    }

    public void acknowledgeRender(){
        // The renderer is null after release, so the call is skipped then.
        if(null != renderer){
            renderer.resetFrame();
        }
    }

    @Override
    public int[] computeCaptureSize(){
        CameraConfig.PreviewSize previewSize = getPreviewSize();
        int rotation = getDisplayRotation();
        int[] out = new int[2];
        // At 90 or 270 degrees width and height swap: an output size of 1280x720 gives [720,
        // 1280]; at 0 or 180 it gives [1280, 720].
        if(rotation%180 != 0){
            out[0] = previewSize.getOutHeight();
            out[1] = previewSize.getOutWidth();
        } else {
            out[0] = previewSize.getOutWidth();
            out[1] = previewSize.getOutHeight();
        }
        return out;
    }

    public void refreshCamera(){
        // Orientation, layout, renderer and video orientation are updated in this order, so the
        // layout and renderer see the new display orientation.
        updateOrientation();
        updateLayout();
        refreshRenderer();
        updateVideoOrientation();
    }

    public void refreshRenderer(){
        renderer.refresh();
    }

    @Override
    protected boolean isViewPrepared() {
        return faceDetectionActive;
    }

    /**
     * Raw comparator: compare casts both objects to String and parses them as ints, so a
     * non-numeric entry throws NumberFormatException while sorting.
     */
    private class StringNumericComparator implements Comparator {

        /**
         * Creates a comparator of numeric strings. If descending is true, all
         * comparisons are done in descending order.
         */
        public StringNumericComparator(boolean descending) {
            this.descending = descending;
        }

        /**
         * Compares two numeric strings.
         *
         * @param s1
         *            string 1 to be compared.
         * @param s2
         *            string 2 to be compared.
         */
        public int compareStrings(String s1, String s2) {
            if (descending) {
                // Numeric rather than lexicographic: ascending, "2" against "10" gives 2 - 10 =
                // -8, so "2" sorts first, where string order would put "10" first.
                return Integer.parseInt(s2) - Integer.parseInt(s1);
            } else {
                return Integer.parseInt(s1) - Integer.parseInt(s2);
            }
        }

        /**
         * @param a
         *            Object to be compared.
         * @param b
         *            Object to be compared.
         */
        public int compare(Object a, Object b) {
            return compareStrings((String) a, (String) b);
        }

        private boolean descending;
    }

    @Override
    public List<String> getLevels() {
        // Sorts a copy, so the stored list keeps insertion order. Levels "0".."4" plus "10" and
        // "3" come back as 0,1,2,3,3,4,10, with duplicates kept. Without levels, null is returned.
        if (null != levels) {
            List<String> lstTemp = new ArrayList<String>();
            lstTemp.addAll(levels);
            Collections.sort(lstTemp, new StringNumericComparator(false));
            return lstTemp;
        }
        return levels;
    }

    public void schedulePendingStart() {
        // The runnable is created once and reused. Each call posts it again 300 ms later, so two
        // calls before it runs start it twice.
        if (null == pendingStartRunnable) {
            pendingStartRunnable = new Runnable() {

                @Override
                public void run() {
                    startPendingRecord();
                }
            };
        }
        handler.postDelayed(pendingStartRunnable, 300);
    }

    @Override
    public void cancelPendingStart() {
        if (null != pendingStartRunnable) {
            // removeCallbacks drops every queued post of this runnable, and clearing the field
            // makes the next schedule build a fresh one.
            handler.removeCallbacks(pendingStartRunnable);
            pendingStartRunnable = null;
        }
    }

    /**
     * Used to create the markers for the SurfaceView based on the specified
     * level
     *
     * @param repLvl
     *            parameter provided by the application.
     */
    public List<String> addLevel(final int repLvl, final boolean replaceFirst) {
        // The first call seeds "0" to "4" before appending, and replaceFirst resets to that seed.
        // So addLevel(7, false) first gives 0,1,2,3,4,7, and then addLevel(9, true) gives
        // 0,1,2,3,4,9. The live list is returned, not a copy.
        if (levels == null) {
            levels = new ArrayList<String>();
            initLevels();
        } else if (replaceFirst) {
            levels.clear();
            initLevels();
        }
        levels.add(repLvl + "");
        return levels;
    }

    public void initLevels() {
        if (levels == null) {
            levels = new ArrayList<String>();
        }
        // The seeds are appended without clearing, so calling this on a filled list adds a second
        // set of "0" to "4".
        levels.add("0");
        levels.add("1");
        levels.add("2");
        levels.add("3");
        levels.add("4");
    }

    /**
     * Runs once the camera preview has started: carries out a pending start and attaches the OSD.
     */
    private Runnable afterPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            schedulePendingStart();
        }
    };

    private Runnable pendingStartRunnable = null;
    private ArrayList<String> levels;
    private CameraTextureSetter surfaceSetter;

    @Override
    public void setBeautifyLevel(String level) {
        if (!TextUtils.isEmpty(level)) {
            // A non-empty level that does not parse falls back to 0, and a null or empty level
            // changes nothing.
            int n = 0;
            try {
                n = Integer.parseInt(level);
            } catch (Exception e) {

            }
            int[] values;
            // The array's shape tells the renderer which beauty path applies: "3" gives {3,
            // BASE_FILTER_ID_BEAUTIFY} when built-in beauty is on and faceUnity is off, and {3}
            // otherwise.
            if (RecorderManager.isBeautifyEnabled() && !RecorderManager.faceUnity) {// extra flag for the beauty plugin
                values = new int[]{n, RecorderManager.BASE_FILTER_ID_BEAUTIFY};
            } else {
                values = new int[]{n};
            }
            if(null != renderer) {
                renderer.setBeautyLevels(values);
            }
        }
    }

    public void setBeautifyLevels(String level1,String level2, double ratio) {
        if (!TextUtils.isEmpty(level1) && !TextUtils.isEmpty(level2)) {
            // Both levels must be non-empty. n is shared between them, so if level2 does not parse
            // it keeps level1's value: "4" and "x" give level 4 in both arrays.
            int n = 0;
            try {
                n = Integer.parseInt(level1);
            } catch (Exception e) {

            }
            int[] values1;
            if (RecorderManager.isBeautifyEnabled() && !RecorderManager.faceUnity) {// extra flag for the beauty plugin
                values1 = new int[]{n, RecorderManager.BASE_FILTER_ID_BEAUTIFY};
            } else {
                values1 = new int[]{n};
            }
            try {
                n = Integer.parseInt(level2);
            } catch (Exception e) {

            }
            int[] values2;
            if (RecorderManager.isBeautifyEnabled() && !RecorderManager.faceUnity) {// extra flag for the beauty plugin
                values2 = new int[]{n, RecorderManager.BASE_FILTER_ID_BEAUTIFY};
            } else {
                values2 = new int[]{n};
            }

            if(null != renderer) {
                // ratio goes to the renderer unchanged, together with both level arrays.
                renderer.setBeautyLevels(values1,values2,ratio);
            }
        }
    }

    @Override
    public void release() {
        // The base release runs first, then pending restarts are removed from both the handler and
        // the view queue, so neither runs against a renderer that is already gone.
        super.release();
        // A restart still pending from a detach or a rotation would find no renderer.
        handler.removeCallbacks(restartAction);
        removeCallbacks(restartAction);
        if (null != renderer) {
            renderer.release();
            renderer = null;
        }
        if (null != levels) {
            levels.clear();
            levels = null;
        }
        // Dropping the buffer is harmless for a later setup, since allocateBuffer creates a new
        // one when the field is null.
        previewBuffer = null;
    }

    public void updateOrientation() {
        // Without an open camera nothing changes, and displayOrientation keeps its last value,
        // which rotateBitmap reads for shots.
        if (null != camera) {
            displayOrientation = getDisplayRotation();
            camera.setDisplayOrientation(displayOrientation);
        }
    }

    protected boolean previewing = false;
    private byte[] previewBuffer;
    /**
     * Inner thread used for setting the surface texture and invoking the
     * Camera.
     */
    private class CameraTextureSetter implements Runnable {

        SurfaceTexture texture;

        public CameraTextureSetter(SurfaceTexture texture) {
            this.texture = texture;
        }

        @Override
        public void run() {
            // surfaceValid is checked again when the runnable runs, since shutdown may clear it
            // during the 100 ms delay, and then no camera is opened.
            if (surfaceValid) {
                openCamera();
                if (null != camera) {
                    texture.setOnFrameAvailableListener(CameraTextureView.this);
                    try {
                        allocateBuffer();
                        // The camera fills only buffers it was given. onPreviewFrame returns this
                        // one with addCallbackBuffer, and until then no further raw frames arrive.
                        camera.addCallbackBuffer(previewBuffer);
                        camera.setPreviewCallbackWithBuffer(CameraTextureView.this);
                        // The buffer callback and the texture are set up before startPreview, so
                        // the first frame already reaches both.
                        camera.setPreviewTexture(texture);
                        displayOrientation = getDisplayRotation();
                        camera.setDisplayOrientation(displayOrientation);
                        camera.startPreview();
                        previewRunning = true;
                        onPreviewStarted();

                        // Posted rather than run directly, so the pending start is scheduled after
                        // this runnable finishes.
                        handler.post(afterPreviewRunnable);
                        RecorderManager.notifyPrepared(1, "打开预览成功");
                    } catch (Exception e) {
                        LogUtil.e(RecorderManager.TAG,"onSetCameraTexture->-2-msg:->"+e.getMessage()+"------viewPrepared:"+surfaceValid);
                        // An error is only reported while the surface is still valid, so a failure
                        // caused by shutdown passes silently. The view is released in either case.
                        if(surfaceValid){
                            RecorderStateException ex = new RecorderStateException(-2, e.getMessage());
                            RecorderManager.notifyError(getContext(),0,ex);
                        }
                        release();
                    }

                }
            }
            surfaceSetter = null;
        }
    }

    /**
     * Handles the SurfaceTexture once its created.
     *
     * @param surfaceTexture
     *            instance
     */
    @SuppressLint("NewApi")
    void setupSurface(SurfaceTexture surfaceTexture, EGLContext context, int textureId) {
        //绘制camera预览
        recorder.setColorSpace(-1);
        // The recorder gets the colour space, the hardware option and the renderer's EGL context
        // before the camera exists, so it is ready when frames start.
        recorder.setSwitchOption(RecorderManager.getSettings().isEnableHW());
        recorder.setEglContext(context);

        surfaceSetter = new CameraTextureSetter(surfaceTexture);
        // The camera opens 100 ms later on the view's queue, not inside this call.
        postDelayed(surfaceSetter, 100);
    }

    private void stopSurfaceSetup() {
        // Both a pending record start and a camera setup that has not run yet are cancelled.
        cancelPendingStart();
        if (null != surfaceSetter) {
            removeCallbacks(surfaceSetter);
            surfaceSetter = null;
        }

        // The transmit teardown goes through handler, so it runs after the messages already queued
        // there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                recorder.uninitializeTransmit();
            }
        });
    }

    @Override
    public void shutdown() {
        // The flag is cleared first, so a CameraTextureSetter that still runs skips opening the
        // camera.
        surfaceValid = false;
        stopSurfaceSetup();
        releaseCamera();
        prepareStop();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // cameraBusy stays set from a switch or reconfigure until the first frame from the new
        // preview arrives; that frame tells the renderer the camera changed and lets busy
        // operations run again.
        if (cameraBusy) {
            renderer.setCameraChanged(true);
            cameraBusy = false;
        }
        glSurfaceView.requestRender();
    }

    final int MSG_STOP_RECORDING = 566;
    /**
     * Handler() binds to the looper of the thread that builds the view, so shutdown and the posted
     * runnables run there.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_STOP_RECORDING:
                    shutdown();
                    break;
            }
        };
    };
    /**
     * Set 300 ms after takeShot and consumed by the next onShot, so one request yields one
     * capture.
     */
    private boolean shotRequested = false;


    @Override
    protected void takeShot() {
        // 重拍时不是预览，不进行拍照
        if (isCameraAvailable() && previewRunning) {// while previewing
            screenShotter = new ScreenShotter(new ScreenShotter.ShotCallback() {
                @Override
                public void onCaptured(Bitmap bitmap) {
                    boolean saved = false;
                    if (null != bitmap) {
                        Bitmap bitmap2 = rotateBitmap(bitmap);
                        // rotateBitmap may return its input. The source is recycled only if a new
                        // bitmap was made, since otherwise it is the one saved.
                        if(bitmap != bitmap2){
                            bitmap.recycle();
                        }
                        saved = saveBitmap(bitmap2,screenShotter.getQuality(),screenShotter.getFilePath());
                    }
                    if (saved) {
                        // A result is broadcast only while outputConfig is enabled, and it is
                        // disabled right after, so each enabled request produces one result
                        // intent: 1 with the path, or -1.
                        if (outputConfig.isEnabled()) {
                            getContext().sendBroadcast(
                                    RecordMessageReceiver.createResultIntent(1,
                                            screenShotter.getFilePath()));
                            outputConfig.setEnabled(false);
                        }
                    } else if (outputConfig.isEnabled()) {
                        getContext().sendBroadcast(
                                RecordMessageReceiver.createResultIntent(-1, null));
                        outputConfig.setEnabled(false);
                    }
                    outputConfig.quality = 80;// 恢复，为再次拍照做好准备。
                }
            });
            // The flag is raised after a delay, so the shot comes from a frame rendered at least
            // 300 ms after the request.
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    shotRequested = true;
                }
            }, 300);
        }
    }

    public void onShot(EGLContext sharedContext, SurfaceTexture previewTexture, FrameData frame) {
        if (recorder.isRunning()) {
            // SurfaceTexture timestamps are in nanoseconds, and a zero value is replaced with
            // System.nanoTime so the recorder still gets a time base.
            long timestamp = previewTexture.getTimestamp();
            if( timestamp == 0){
                timestamp = System.nanoTime();
            }
            recorder.queueFrame(timestamp, frame);
        }

        if (shotRequested) {
            // The flag is cleared before capturing, so a slow capture cannot be started again by
            // the next frame.
            shotRequested = false;
            if (null != camera) {
                // The renderer's mirror state is copied here, since rotateBitmap later runs on the
                // shot thread's callback.
                mirrored = renderer.mirrored;
                if (null != screenShotter) {
                    screenShotter.capture(sharedContext,
                            renderer.width, renderer.height,
                            outputConfig.path,
                            outputConfig.quality, frame);
                }
            }
        }
    }

    private boolean mirrored = false;

    /**
     * The output depends on whether the camera faces front, the display orientation (0, 90,
     * 180 or 270) and the mirror flag. Some combinations return the input unchanged. Any other
     * orientation value gives an identity copy.
     */
    private Bitmap rotateBitmap(Bitmap bitmap){
        // Each flip pairs a scale with a translate that keeps the image in bounds: postScale(-1,
        // 1) then postTranslate(w, 0) maps x to w - x, so with w = 720, x = 0 lands at 720.
        Matrix m = new Matrix();
        if (isFrontCamera()) {
            if (displayOrientation == 90) {// 正常竖屏
                    if (mirrored) {
                        return bitmap;
                    } else {
                        m.postScale(-1, 1); // mirror horizontally
                        m.postTranslate(bitmap.getWidth(), 0);// m[2] = w;
                    }

            } else if (displayOrientation == 0) {
                if (mirrored) {
                    m.postRotate(180, bitmap.getWidth() / 2.0f,
                            bitmap.getHeight() / 2.0f);
                } else {
                    m.postScale(1, -1); // mirror vertically
                    m.postTranslate(0, (bitmap.getHeight()));// m[5] = h;
                }

            } else if (displayOrientation == 180) {
                if (mirrored) {
                    m.postRotate(180, bitmap.getWidth() / 2.0f,
                            bitmap.getHeight() / 2.0f);
                } else {
                    m.postScale(1, -1); // mirror vertically
                    m.postTranslate(0, (bitmap.getHeight()));// m[5] = h;
                }

            } else if (displayOrientation == 270) {
                if (mirrored) {
                    return bitmap;
                } else {
                    m.postScale(-1, 1); // mirror horizontally
                    m.postTranslate(bitmap.getWidth(), 0);// m[2] = w;
                }

            }
        } else {
            if (displayOrientation == 90) {// 正常竖屏
                m.postScale(-1, 1); // mirror horizontally
                m.postTranslate(bitmap.getWidth(), 0);// m[2] = w;
            } else if (displayOrientation == 0) {
                if (mirrored) {
                    m.postScale(1, -1); // mirror vertically
                    m.postTranslate(0, (bitmap.getHeight()));// m[5] = h;
                } else {
                    // A 180-degree turn about the centre maps (x, y) to (w - x, h - y), and the
                    // horizontal flip that follows brings x back, so the result is (x, h - y), a
                    // vertical flip.
                    m.postRotate(180, bitmap.getWidth() / 2.0f,
                            bitmap.getHeight() / 2.0f);
                    m.postScale(-1, 1); // mirror horizontally
                    m.postTranslate(bitmap.getWidth(), 0);// m[2] = w;
                }

            } else if (displayOrientation == 180) {
                m.postScale(1, -1); // mirror vertically
                m.postTranslate(0, (bitmap.getHeight()));// m[5] = h;
            } else if (displayOrientation == 270) {
                if (mirrored) {
                    m.postScale(-1, 1); // mirror horizontally
                    m.postTranslate(bitmap.getWidth(), 0);// m[2] = w;
                } else {
                    return bitmap;
                }
            }

        }

        // The copy has the same size as the input, which holds for these transforms because none
        // is a 90-degree rotation.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bitmap3 = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bitmap3);
        cv.drawBitmap(bitmap, m, paint);// bitmap3 now has our output
        cv.save();
        return bitmap3;
    }

    private boolean saveBitmap(Bitmap bitmap,int quality,String filePath){
        // Adding 0.0 forces floating-point division; 720 / 1280 in integers would be 0. A 720x1280
        // source (0.5625) with a 480x640 output (0.75) takes getScaleBitmap, and equal ratios take
        // getZoomBitmap.
        final double originalRatio = bitmap.getWidth() / (bitmap.getHeight() + 0.0);
        final double destRatio = outputConfig.width / (outputConfig.height + 0.0);
        Bitmap bitmapDest = null;
        if (destRatio != originalRatio) {
            bitmapDest = BitmapUtils.getScaleBitmap(bitmap,outputConfig.width,outputConfig.height);
        } else {
           bitmapDest = BitmapUtils.getZoomBitmap(bitmap,outputConfig.width,outputConfig.height);
        }
        try {
            if (null != bitmapDest) {
                BitmapUtils.saveBitmapToFile(bitmapDest,quality,filePath);
            } else {
                BitmapUtils.saveBitmapToFile(bitmap,quality,filePath);
            }
            // true means only that saveBitmapToFile did not throw.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both bitmaps are recycled after saving, whether it succeeded or failed.
            if (null != bitmapDest) {
                bitmapDest.recycle();
            }
            // The caller's bitmap is recycled here as well, so it must not be used after this
            // call.
            bitmap.recycle();
        }
    }

    /**
     * 重新选择预览大小，重启相机预览
     * */
    public void reconfigurePreview() {
        if (!cameraBusy) {// prevent twice call while last process not
            // finished.
            cameraBusy = true;

            try {
                if (null != camera) {
                    camera.stopPreview();
                    previewRunning = false;
                    // The preview is stopped before the size is chosen again, and the camera and
                    // renderer are refreshed before it starts.
                    configurePreview();
                    refreshCamera();
                    camera.startPreview();
                    previewRunning = true;
                    onPreviewStarted();
                }
            } catch (Exception e) {
                // No frame will clear cameraBusy, so it is cleared here and the app is told.
                cameraBusy = false;
                RecorderManager.notifyError(getContext(), 0, new RecorderStateException(-2, e.getMessage()));
            }
        }
    }

    private ScreenShotter screenShotter;

    protected boolean restarting = false;

    /**
     * 重新设置预览参数并重启相机预览。
     */
    @Override
    public void restartPreview() {
        // Refused while another camera change runs, or while the recorder is running or preparing,
        // since the preview stops here.
        if (!cameraBusy && !recorder.isRunning() && !recorder.isPreparing()) {
            previewing = true;
            cameraBusy = true;
            try {
                if (null != camera) {
                    restarting = true;
                    camera.stopPreview();

                    // configureCamera runs while the preview is stopped. onOrientationChanged then
                    // gives the renderer the new size and sizes the callback buffer.
                    configureCamera();
                    previewRunning = false;
                    onOrientationChanged();
                    refreshCamera();

                    // Only one resume stays pending. The preview starts 500 ms later, and
                    // restarting stays true until then.
                    handler.removeCallbacks(resumeRunnable);
                    handler.postDelayed(resumeRunnable, 500);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            // The buffer is sized again because configureCamera may have changed the preview size.
            // It is handed back to the camera before startPreview, so raw frames flow again.
            allocateBuffer();
            if (null != camera) {
                camera.addCallbackBuffer(previewBuffer);
                camera.setPreviewCallbackWithBuffer(CameraTextureView.this);
                camera.startPreview();
            }
            restarting = false;
            previewRunning = true;
        }
    };

    /**
     * Switches to the next camera.
     *
     * @return true if a camera is opened,otherwise return false.
     */
    @Override
    public boolean switchCamera() {
        // A second switch is refused until the first frame of the new camera clears cameraBusy.
        if (!cameraBusy) {// prevent twice call while last process not finished.
            cameraBusy = true;
            if (null != camera) {
                stopFaceDetection();
                // All callbacks and the texture are detached and the camera is released before the
                // next one is opened, because Camera.open fails on a camera that is still held.
                camera.setPreviewCallback(null);
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                previewRunning = false;
                try {
                    camera.setPreviewTexture(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                camera.release();
                camera = null;
            }
            int count = getCameraCount();
            // Cycles through the camera ids: with two cameras, 0 becomes 1 and 1 becomes 0.
            cameraId = (cameraId + 1) % count;
            try {
                if (CoreUtils.hasFroyo()) {
                    camera = Camera.open(cameraId);
                } else {
                    camera = Camera.open();
                }
                // The no-argument Camera.open returns null when the device has no back-facing
                // camera. Then busy is cleared and false is returned.
                if (camera != null) {
                    if (zoomHandler != null)
                        zoomHandler.setMainCamera(camera);
                    configureCamera();

                    if (zoomHandler != null)
                        zoomHandler.initializeZoom();
                    // The renderer gets the new camera's preview size and the display orientation
                    // is set before the preview starts, so the first frames are drawn correctly.
                    renderer.setPreviewSize(getPreviewSize().getSize());
                    displayOrientation = getDisplayRotation();
                    camera.setDisplayOrientation(displayOrientation);
                    try {

                        allocateBuffer();
                        camera.addCallbackBuffer(previewBuffer);
                        camera.setPreviewCallbackWithBuffer(this);
                        camera.setPreviewTexture(renderer.getSurfaceTexture());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Set before startPreview, and set again by the first frame in
                    // onFrameAvailable, which also clears cameraBusy.
                    renderer.setCameraChanged(true);
                    camera.startPreview();
                    previewRunning = true;
                    onPreviewStarted();

                    // Here the pending start waits 1000 ms, while the first camera open posts it
                    // without delay.
                    handler.postDelayed(afterPreviewRunnable, 1000);
                    if (faceDetectionActive) {
                        startFaceDetection();
                    }
                    return true;
                }
                cameraBusy = false;
            } catch (Exception e) {
                // On failure no camera is assigned, and later switches are not refused.
                cameraBusy = false;
                return false;
            }
        }
        return false;
    }

    /**
     * 重新应用当前的美颜等级。
     */
    @Override
    protected void refreshBeautify(boolean isOn) {
            if (null != renderer) {
                int[] values = null;

                // Uses the same array shape as setBeautifyLevel with the level the renderer
                // already holds, so the current level is applied again.
                if (RecorderManager.isBeautifyEnabled() && !RecorderManager.faceUnity) {// extra flag for the beauty plugin
                    values = new int[]{renderer.getBeautyLevel(), RecorderManager.BASE_FILTER_ID_BEAUTIFY};
                } else {
                    values = new int[]{renderer.getBeautyLevel()};
                }
                renderer.setBeautyLevels(values);

            }
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        // Only what == 1 is reported as handled, after the base class has seen the message.
        switch (msg.what) {
            case 1:
                return true;
        }
        return false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // Raw frames are forwarded only with faceUnity and a registered callback. Outside this
        // branch the buffer is not handed back, so the camera sends no more raw frames until a
        // buffer is added again.
        if(null != this.camera && RecorderManager.faceUnity && null != RecorderManager.getPreviewCallBack()){
            CameraConfig.PreviewSize previewSize = getPreviewSize();
            // A length that differs from the current buffer means a frame sized for an earlier
            // preview size, and the callback gets null with 0x0 instead.
            if(null != data && data.length == previewBuffer.length) {
                RecorderManager.getPreviewCallBack().onPreviewFrame(data,previewSize.getWidth(),previewSize.getHeight());
            } else {
                RecorderManager.getPreviewCallBack().onPreviewFrame(null,0,0);
            }
            // data is this same array, and handing it back lets the camera overwrite it, so the
            // callback must copy anything it keeps.
            this.camera.addCallbackBuffer(previewBuffer);
        }



    }

    /**
     * Sets the renderer's colour filter and the camera's colour effect.
     */
    public void setColorEffect(String filterId, String effectId, double alpha) {
        if (null != renderer) {
            // The renderer filter is skipped once the renderer is released, but the camera colour
            // effect is still applied.
            renderer.setFilter(filterId, alpha);
        }
        setColorEffect(effectId);
    }

    public void releaseRenderer() {
        // Unlike release, the renderer field is kept, so later calls still reach the destroyed
        // renderer.
        if(null != renderer){
            renderer.destroy();
        }
    }
}
