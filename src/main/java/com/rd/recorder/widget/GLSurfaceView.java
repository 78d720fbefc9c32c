/*
 * Drives a renderer on its own thread, which owns the EGL14 display, context and window surface
 * for this view's surface. Surface callbacks start one thread per created surface, pass each size
 * change to it, and stop it when the surface is destroyed or the view is detached. requestRender
 * and setSize only set flags under the thread's monitor and wake it. The thread draws and swaps
 * about every 33 ms, or sooner when woken, and releases its EGL objects once it leaves the loop.
 * The configuration setters are read only when a thread starts, so they take effect from the next
 * surfaceCreated.
 */
package com.rd.recorder.widget;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView with one GL thread: an EGL14 context and window surface on the view's surface, and a
 * renderer that is called continuously, and at once on requestRender().
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Longest idle wait between frames, so frames nobody requested still come at about 30 per
     * second (1000 / 33).
     */
    private static final int FRAME_INTERVAL_MS = 33;
    private int clientVersion = 2;
    private boolean alpha = false;
    /**
     * Passed to eglChooseConfig as is: depth and stencil are bit sizes, and alpha picks an 8-bit
     * or an absent alpha channel.
     */
    private int depth = 16;
    private int stencil = 0;
    private android.opengl.GLSurfaceView.Renderer renderer;
    /**
     * The running GL thread, or null when there is no surface; replaced on each surfaceCreated and
     * cleared by stopThread.
     */
    private GLThread glThread;

    public GLSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setEGLConfigChooser(boolean alpha, int depth, int stencil) {
        this.alpha = alpha;
        this.depth = depth;
        this.stencil = stencil;
    }

    public void setRenderer(android.opengl.GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    public void requestRender() {
        // Reads the field once, so the null check and the call act on the same thread even if
        // stopThread clears it meanwhile.
        GLThread thread = glThread;
        if (null != thread) {
            thread.requestRender();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stops any earlier thread first, so at most one thread renders into this view.
        stopThread();
        glThread = new GLThread(holder);
        glThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size change that arrives while there is no thread is dropped.
        if (null != glThread) {
            glThread.setSize(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopThread();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopThread();
        super.onDetachedFromWindow();
    }

    private void stopThread() {
        if (null != glThread) {
            // finish waits up to a second for the thread to release its EGL objects before the
            // field is cleared.
            glThread.finish();
            glThread = null;
        }
    }

    private class GLThread extends Thread {
        private final SurfaceHolder holder;
        /**
         * These flags, width and height are shared with the UI thread and are read or written only
         * while holding this thread's monitor.
         */
        private boolean running = true;
        private boolean renderRequested = false;
        private boolean sizeChanged = false;
        private int width;
        private int height;

        GLThread(SurfaceHolder holder) {
            super("GLThread");
            this.holder = holder;
        }

        synchronized void requestRender() {
            renderRequested = true;
            notifyAll();
        }

        synchronized void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            // Repeated calls before the next frame keep only the last size.
            sizeChanged = true;
            notifyAll();
        }

        void finish() {
            synchronized (this) {
                running = false;
                notifyAll();
            }
            try {
                // The join is bounded, so finish returns after 1000 ms even if the thread is still
                // inside a frame.
                join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            // Asks for 8-bit RGB, optional 8-bit alpha, the chosen depth and stencil sizes and ES2
            // rendering; EGL_NONE ends the list.
            int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, alpha ? 8 : 0, EGL14.EGL_DEPTH_SIZE, depth, EGL14.EGL_STENCIL_SIZE, stencil,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            // Only one config is requested, so EGL's first match serves both the context and the
            // window surface.
            EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, new int[1], 0);
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], holder.getSurface(),
                    new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            // Every renderer call runs on this thread with the context current, and gets null in
            // place of its GL10 and EGLConfig arguments.
            renderer.onSurfaceCreated(null, null);
            while (true) {
                boolean changed;
                int surfaceWidth;
                int surfaceHeight;
                synchronized (this) {
                    // Waits only when no frame was requested; requestRender, setSize or finish
                    // wake it early, and otherwise the timeout leads to the next frame anyway.
                    if (running && !renderRequested) {
                        try {
                            wait(FRAME_INTERVAL_MS);
                        } catch (InterruptedException e) {
                            running = false;
                        }
                    }
                    // Checked after the wait, so a finish is seen before another frame is drawn.
                    if (!running) {
                        break;
                    }
                    renderRequested = false;
                    // Copied inside the lock, so the renderer, which runs outside it, gets a width
                    // and height from the same setSize call.
                    changed = sizeChanged;
                    sizeChanged = false;
                    surfaceWidth = width;
                    surfaceHeight = height;
                }
                // Runs at most once per frame, before the draw: two setSize(720, 1280) calls
                // before one frame give a single onSurfaceChanged(720, 1280).
                if (changed) {
                    renderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight);
                }
                renderer.onDrawFrame(null);
                EGL14.eglSwapBuffers(display, surface);
            }
            // Unbinds the context first, so neither the surface nor the context is destroyed while
            // current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
    }
}
