package com.rd.recorder;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.gles.core.EglCore;
import com.gles.core.GlPreviewRenderer;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Renders a frame to a bitmap on its own thread and hands it to a callback.
 *
 */
class ScreenShotter implements Runnable {
    private ShotCallback callback;
    private String filePath;
    private int quality;
    public ScreenShotter(ShotCallback callback) {
        this.callback= callback;
    }

    private Object lock = new Object();

    private class TexturePreviewConfig {
        int width;
        int height;
        String filePath;
        int quality;

        public TexturePreviewConfig(int width, int height,String filePath,int quality) {
            this.width = width;
            this.height = height;
            this.filePath= filePath;
            this.quality= quality;
        }

        @Override
        public String toString() {
            return "TexturePreviewConfig [mWidth=" + width + ", mHeight=" + height
                    + ", mfilepath=" + filePath +  "]";
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public int getQuality() {
        return quality;
    }

    private EglCore eglCore;
    private GlPreviewRenderer renderer;

    private boolean ready;
    private boolean running;
    private boolean stopping;
    /**
     * Written by the shot thread and read by callers, hence volatile.
     */
    private volatile PreviewerHandler shotHandler;
    /**
     * Starts the shot thread, waits until it is ready and sends it the configuration.
     *
     * @param texturePreviewConfig
     *            size, file path and quality of the shot.
     */
    public void start(TexturePreviewConfig texturePreviewConfig) {
        // Blocks the caller until the new thread's handler exists. The running flag keeps a second
        // thread from starting.
        synchronized (lock) {
            if (running) {
                Log.w("EglShotView", "Previewer thread already running");
                return;
            }
            running = true;
            new Thread(this, "ScreenShot").start();
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    /* not expected */
                }
            }
        }
        // CONFIG is queued before the SHOT sent by requestShot(), so the renderer exists when the
        // shot runs.
        shotHandler.sendMessage(shotHandler.obtainMessage(MSG_CONFIG, texturePreviewConfig));
    }
    public void stopHandler(){
        synchronized (lock) {
            if(null != shotHandler){
                stopping = true;
                // STOP releases the GL resources on the thread. QUIT then ends its loop.
                shotHandler.sendMessage(shotHandler.obtainMessage(MSG_STOP));
                shotHandler.sendMessage(shotHandler.obtainMessage(MSG_QUIT));
            }
        }
    }

    public void requestShot(FrameData frameData) {
        synchronized (lock) {
            // Without a running thread the shot is dropped, and no callback fires.
            if(!ready){
                return;
            }
            shotHandler.sendMessage(shotHandler.obtainMessage(MSG_SHOT, 0, 0, frameData));
        }
    }

    public void run() {
        Looper.prepare();
        synchronized (lock) {
            shotHandler = new PreviewerHandler(this);
            ready = true;
            lock.notify();
        }
        Looper.loop();

        // Reset after the loop quits, so the next start() spawns a new thread.
        synchronized (lock) {
            running = false;
            ready = false;
            stopping = false;
            shotHandler = null;
            lock.notifyAll();
        }
    }

    public void capture(EGLContext eglContext,int width, int height,String filepath,int quality,FrameData frame) {
        // A thread that was told to stop is waited for, so this shot gets a thread of its own and
        // the EGL core that thread released is not reused.
        synchronized (lock) {
            while (stopping) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    /* not expected */
                }
            }
        }
        // Created on the calling thread from the shared context. After STOP releases it, the next
        // capture creates a new one.
        if (null == eglCore) {
            eglCore = new EglCore(eglContext, 0);
        }
        start(new TexturePreviewConfig(width, height,filepath,quality));
        requestShot(frame);
    }

    /**
     * Handler for messages by calling the functions it wraps.
     *
     */
    private static class PreviewerHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep the shotter alive.
         */
        private WeakReference<ScreenShotter> screenShotter;

        public PreviewerHandler(ScreenShotter screenShotter) {
            this.screenShotter = new WeakReference<ScreenShotter>(screenShotter);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            final int what= inputMessage.what;
            Object obj= inputMessage.obj;
            ScreenShotter previewer= screenShotter.get();
            if (previewer == null) {
                Log.w("EglShotView", "PreviewerHandler.handleMessage: Previewer is null");
                return;
            }
            switch (what) {
            case MSG_CONFIG:
                previewer.configure((TexturePreviewConfig) obj);
                break;
            case MSG_STOP:
                previewer.release();
                break;
            case MSG_SHOT:
                previewer.handleShot((FrameData)obj);
                break;
            case MSG_QUIT:
                Looper.myLooper().quit();
                break;
            default:
                // Any other message code throws on the shot thread.
                throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }
    private static final int MSG_CONFIG= 0;
    private static final int MSG_STOP= 1;
    private static final int MSG_SHOT= 2;
    private static final int MSG_QUIT= 5;

    /**
     * Handles the configuration message: keeps the file path and quality and creates the renderer.
     *
     * @param config
     *            the shot configuration.
     */
    private void configure(final TexturePreviewConfig config) {
        filePath= config.filePath;
        quality= config.quality;
        createRenderer(config.width, config.height);
    }

    /**
     * Handles the shot message: renders the frame, captures the bitmap and stops the thread.
     */
    private void handleShot(FrameData frameData) {
        // Without a listener no bitmap is read and the callback is never called, but the thread
        // still stops.
        if(null != frameData.listener) {
            frameData.listener.onFrame(frameData);
            captureBitmap();
        }
        // Stops right after one shot, so every capture needs start() again.
        stopHandler();
    }
    private void release(){
        releaseResources();
    }

    private void captureBitmap() {
        try {
            Bitmap snapshot = renderer.readBitmap();
            if (callback != null) {
                callback.onCaptured(snapshot);
            }


        } catch (IOException e) {
            // A read failure reports a null bitmap, which the caller treats as a failed shot.
            if (callback != null) {
                callback.onCaptured(null);
            }
        }

    }

    /**
     * Creates the renderer that draws the shot.
     *
     * @param width
     *            the width of the shot.
     * @param height
     *            the height of the shot.
     */
    private void createRenderer(int width, int height) {

        renderer = new GlPreviewRenderer(eglCore, width, height);
        renderer.setup();
    }

    /**
     * Releases the renderer and the EGL core.
     */
    private void releaseResources() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }


    public interface ShotCallback{
        public void onCaptured(Bitmap bitmap);
    }
}
