/*
 * Stand-in for GlPreviewRenderer of the GL helper library (not available here): an offscreen EGL14
 * surface of a fixed size on an EglCore, read back into a bitmap with glReadPixels.
 */
package com.gles.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GlPreviewRenderer {
    private final EglCore eglCore;
    private final int width;
    private final int height;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public GlPreviewRenderer(EglCore eglCore, int width, int height) {
        this.eglCore = eglCore;
        this.width = width;
        this.height = height;
    }

    /**
     * Creates the surface and makes it current on the calling thread.
     */
    public void setup() {
        surface = EGL14.eglCreatePbufferSurface(eglCore.display, eglCore.config,
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglCore.display, surface, surface, eglCore.context);
        GLES20.glViewport(0, 0, width, height);
    }

    public Bitmap readBitmap() throws IOException {
        if (width <= 0 || height <= 0) {
            throw new IOException("empty surface " + width + "x" + height);
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new IOException("glReadPixels failed: 0x" + Integer.toHexString(error));
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        // GL rows start at the bottom.
        Matrix flip = new Matrix();
        flip.setScale(1, -1);
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
        bitmap.recycle();
        return upright;
    }

    public void release() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglCore.display, surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
    }
}
