/*
 * Renders each camera frame on the GL thread. onSurfaceCreated makes the external texture and its
 * SurfaceTexture and hands both to the view. Each onDrawFrame then latches the newest camera image
 * and re-reads size, mirroring and crop when a flag is set or the view's preview size differs. It
 * uploads a changed face overlay, draws one full-viewport quad, and passes the reused FrameData to
 * view.onShot. Setters called from other threads only write fields or flags, and onDrawFrame,
 * where the GL context is current, acts on them: destroy() rebuilds the GL objects, and release()
 * frees them and stops drawing.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera texture on the GL view with the beauty level, the colour filter, the crop target
 * and the face overlay, and hands every drawn frame to the view for encoding and screenshots.
 */
class GL2Renderer implements GLSurfaceView.Renderer {
    /**
     * Positions pass through unchanged, and texture coordinates go through the SurfaceTexture
     * transform. Overlay coordinates come from clip space so the bitmap covers the viewport
     * top-down: position (-1, 1), the top-left corner, gives overlay (0, 0).
     */
    private static final String VERTEX_SHADER = ""
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec2 vOverlayCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "    vOverlayCoord = vec2(aPosition.x + 1.0, 1.0 - aPosition.y) * 0.5;\n"
            + "}\n";
    /**
     * The steps run in a fixed order: blur mixed in by uBeauty, then the colour matrix mixed in by
     * uFilterAlpha, then the overlay blended by its alpha times uOverlayOn. uTexel must be one
     * texel per axis so the four samples are adjacent pixels; with uBeauty 0 and uFilterAlpha 0
     * the camera colour passes through unchanged.
     */
    private static final String FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "varying vec2 vOverlayCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "uniform sampler2D sOverlay;\n"
            + "uniform vec2 uTexel;\n"
            + "uniform float uBeauty;\n"
            + "uniform mat3 uFilter;\n"
            + "uniform float uFilterAlpha;\n"
            + "uniform float uOverlayOn;\n"
            + "void main() {\n"
            + "    vec3 c = texture2D(sTexture, vTexCoord).rgb;\n"
            + "    vec3 s = texture2D(sTexture, vTexCoord + vec2(uTexel.x, 0.0)).rgb\n"
            + "            + texture2D(sTexture, vTexCoord - vec2(uTexel.x, 0.0)).rgb\n"
            + "            + texture2D(sTexture, vTexCoord + vec2(0.0, uTexel.y)).rgb\n"
            + "            + texture2D(sTexture, vTexCoord - vec2(0.0, uTexel.y)).rgb;\n"
            + "    c = mix(c, s * 0.25, uBeauty);\n"
            + "    c = mix(c, uFilter * c, uFilterAlpha);\n"
            + "    vec4 o = texture2D(sOverlay, vOverlayCoord);\n"
            + "    gl_FragColor = vec4(mix(c, o.rgb, o.a * uOverlayOn), 1.0);\n"
            + "}\n";
    /**
     * Triangle-strip corners in the order bottom-left, bottom-right, top-left, top-right;
     * updateSize writes texCoords in this same order.
     */
    private static final float[] POSITIONS = {-1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Colour matrices (column-major) of the base filters: normal, gray, sepia, cold, warm.
     */
    private static final float[][] FILTERS = {
            {1, 0, 0, 0, 1, 0, 0, 0, 1},
            {0.299f, 0.299f, 0.299f, 0.587f, 0.587f, 0.587f, 0.114f, 0.114f, 0.114f},
            {0.393f, 0.349f, 0.272f, 0.769f, 0.686f, 0.534f, 0.189f, 0.168f, 0.131f},
            {0.9f, 0, 0, 0, 1, 0, 0, 0, 1.1f},
            {1.1f, 0, 0, 0, 1, 0, 0, 0, 0.9f},
    };

    private final CameraTextureView view;
    private ICustomData customData;
    private SurfaceTexture surfaceTexture;
    /**
     * External texture the camera writes into; 0 until onSurfaceCreated, and newFrame copies it
     * into each frame's first texture slot.
     */
    private int textureId = 0;
    /**
     * Created lazily by uploadOverlay; freeGl sets it back to 0 so the next upload makes a new
     * one.
     */
    private int overlayTexture = 0;
    /**
     * Last uploaded bitmap, compared by identity to skip re-uploads; null makes drawFrame turn the
     * overlay off.
     */
    private Bitmap overlayBitmap;
    /**
     * 0 means the program is built on the next drawn frame.
     */
    private int program = 0;
    /**
     * Width and height last applied by updateSize; they set the texel step and the crop fractions.
     */
    private int[] previewSize = {0, 0};
    /**
     * When drawing, only whether this carries the beauty id matters; the strength comes from
     * getBeautyLevel.
     */
    private volatile int[] beautyLevels = {RecorderManager.getBeautifyLevel()};
    private volatile float[] filter = FILTERS[0];
    private volatile float filterAlpha = 0;
    /**
     * Starts true so the first frame computes texCoords, width and height.
     */
    private volatile boolean sizeChanged = true;
    private volatile boolean cameraChanged = false;
    private volatile boolean destroyed = false;
    private volatile boolean released = false;
    /**
     * Reused from frame to frame until resetFrame clears it.
     */
    private FrameData frame;
    private final FloatBuffer positions = floatBuffer(POSITIONS);
    private FloatBuffer texCoords = floatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
    /**
     * Starts at 1 so the viewport is non-empty before onSurfaceChanged arrives.
     */
    private int surfaceWidth = 1;
    private int surfaceHeight = 1;

    /**
     * Whether the frame is drawn mirrored (front camera with mirroring on).
     */
    boolean mirrored = false;
    /**
     * Size of the drawn frame: the preview size, or the crop target's size.
     */
    int width = 0;
    int height = 0;

    GL2Renderer(CameraTextureView view) {
        this.view = view;
    }

    void setCustomData(ICustomData customData) {
        this.customData = customData;
    }

    void setPreviewSize(int[] size) {
        previewSize = size;
        sizeChanged = true;
    }

    /**
     * The next frame is built anew, with a texture slot for each mixed player.
     */
    void resetFrame() {
        frame = null;
    }

    void refresh() {
        sizeChanged = true;
    }

    /**
     * @param values {level} or {level, BASE_FILTER_ID_BEAUTIFY} to smooth the picture by the app's
     *               current level
     */
    void setBeautyLevels(int[] values) {
        beautyLevels = values;
    }

    void setBeautyLevels(int[] values1, int[] values2, double ratio) {
        // Only the first entry of each array is read, so both must be non-empty. For example,
        // levels 2 and 4 at ratio 0.25 give round(1.5 + 1.0) = 3. Smoothing stays on if either
        // side has it on.
        int level = (int) Math.round(values1[0] * (1 - ratio) + values2[0] * ratio);
        setBeautyLevels(isBeautyOn(values1) || isBeautyOn(values2)
                ? new int[]{level, RecorderManager.BASE_FILTER_ID_BEAUTIFY} : new int[]{level});
    }

    /**
     * The app's current level: the preview draws with it, as the engine does.
     */
    int getBeautyLevel() {
        return RecorderManager.getBeautifyLevel();
    }

    private static boolean isBeautyOn(int[] values) {
        // A one-element array means smoothing is off.
        return values.length > 1 && values[1] == RecorderManager.BASE_FILTER_ID_BEAUTIFY;
    }

    /**
     * @param filterId one of the base filter ids ("0".."4"); others draw unfiltered
     * @param alpha    strength 0..1
     */
    void setFilter(String filterId, double alpha) {
        int index = 0;
        // Any parse failure, a null id included, keeps index 0.
        try {
            index = Integer.parseInt(filterId);
        } catch (Exception e) {
        }
        // Out-of-range ids fall back to normal: "7" draws normal and "2" draws sepia.
        filter = FILTERS[index >= 0 && index < FILTERS.length ? index : 0];
        // Clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
        filterAlpha = (float) Math.max(0, Math.min(1, alpha));
    }

    void setCameraChanged(boolean changed) {
        cameraChanged = changed;
    }

    SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * GL objects are freed by the GL thread on its next frame.
     */
    void release() {
        released = true;
    }

    /**
     * GL objects are rebuilt on the next frame, with the size and crop read again.
     */
    void destroy() {
        destroyed = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The texture must exist before the SurfaceTexture that feeds it is made.
        textureId = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(textureId);
        view.setupSurface(surfaceTexture, EGL14.eglGetCurrentContext(), textureId);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Checked before anything else, because after release surfaceTexture is null and
        // updateTexImage would fail.
        if (released) {
            freeGl();
            if (null != surfaceTexture) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            return;
        }
        if (destroyed) {
            // The program is rebuilt in this same frame because program is now 0; sizeChanged
            // forces the crop to be read again.
            freeGl();
            destroyed = false;
            sizeChanged = true;
        }
        if (0 == program) {
            program = buildProgram();
        }
        // Must run before getTransformMatrix so the matrix belongs to the image just latched.
        surfaceTexture.updateTexImage();
        CameraConfig.PreviewSize size = view.getPreviewSize();
        // For example, the view switching from 1280x720 to 640x480 triggers an update even when no
        // flag is set.
        if (sizeChanged || cameraChanged || size.getWidth() != previewSize[0] || size.getHeight() != previewSize[1]) {
            previewSize = size.getSize();
            updateSize();
        }
        // Taken once into a local so a concurrent resetFrame cannot turn it null mid-frame.
        FrameData current = frame;
        if (null == current) {
            current = newFrame();
            frame = current;
        }
        // The matrix and offset are written under the recorder's frameLock, so code holding the
        // same lock reads a matching pair.
        synchronized (view.recorder.frameLock) {
            surfaceTexture.getTransformMatrix(current.matrix);
            current.downY = (int) RecorderManager.cameraTargetOffset;
        }
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        // Runs before drawing so this frame shows the newest overlay.
        uploadOverlay();
        drawFrame(current);
        view.onShot(EGL14.eglGetCurrentContext(), surfaceTexture, current);
    }

    private FrameData newFrame() {
        FrameData data = new FrameData();
        RdMediaPlayer[] players = RecorderManager.getMediaPlayers();
        data.textures = new int[]{textureId};
        // Zero slots when getMediaPlayers returns null.
        data.textureIds = new int[null == players ? 0 : players.length];
        data.renderer = this;
        // The listener redraws with this renderer's program and current uniforms, so it needs a
        // context in which that program is valid.
        data.listener = new FrameData.Listener() {
            @Override
            public void onFrame(FrameData frame) {
                drawFrame(frame);
            }
        };
        return data;
    }

    /**
     * Reads the preview size, the mirroring and the crop target again.
     */
    private void updateSize() {
        // Flags are cleared first, so a flag set by another thread during this method triggers
        // another update on the next frame.
        sizeChanged = false;
        cameraChanged = false;
        mirrored = view.isFrontCamera() && RecorderManager.getSettings().isEnableFrontMirror();
        int previewWidth = previewSize[0];
        int previewHeight = previewSize[1];
        // The crop target keeps its width and height in the right and bottom slots.
        RectF target = RecorderManager.cameraTarget;
        // Without a crop target the whole texture is used.
        float left = 0, top = 0, right = 1, bottom = 1;
        // The target's left and top are pixel offsets. With preview 1280x720, target (160, 0, 960,
        // 720) and offset 0, this gives left 0.125, right 0.875, top 0 and bottom 1, and the drawn
        // size is 960x720.
        if (null != target && previewWidth > 0 && previewHeight > 0) {
            width = (int) target.right;
            height = (int) target.bottom;
            left = target.left / previewWidth;
            // The offset moves the crop window down by that many preview pixels.
            top = (target.top + RecorderManager.cameraTargetOffset) / previewHeight;
            right = left + target.right / previewWidth;
            bottom = top + target.bottom / previewHeight;
        } else {
            width = previewWidth;
            height = previewHeight;
        }
        // Mirroring swaps the horizontal bounds, so the shader needs no change.
        if (mirrored) {
            float swap = left;
            left = right;
            right = swap;
        }
        texCoords = floatBuffer(new float[]{left, bottom, right, bottom, left, top, right, top});
    }

    private void drawFrame(FrameData data) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, data.textures[0]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sOverlay"), 1);
        // Set to 0 without a bitmap, so whatever texture is bound on unit 1 has no effect.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uOverlayOn"), null == overlayBitmap ? 0 : 1);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, data.matrix, 0);
        // Math.max avoids dividing by zero before a size is known; a 1280-pixel width gives a step
        // of 1/1280.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uTexel"),
                1f / Math.max(1, previewSize[0]), 1f / Math.max(1, previewSize[1]));
        // When on, the weight is level/5: level 3 gives 0.6 of the blurred colour. When off, it is
        // 0.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBeauty"), isBeautyOn(beautyLevels) ? getBeautyLevel() / 5f : 0);
        GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(program, "uFilter"), 1, false, filter, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uFilterAlpha"), filterAlpha);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabled again so attribute state is not left enabled in the shared context.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Uploads the view's latest face overlay when it changed.
     */
    private void uploadOverlay() {
        Bitmap bitmap = view.faceBitmap;
        // A recycled bitmap is treated as none, so it is never uploaded.
        if (null != bitmap && bitmap.isRecycled()) {
            bitmap = null;
        }
        // An object mutated in place keeps the same identity and is not uploaded again.
        if (bitmap != overlayBitmap) {
            overlayBitmap = bitmap;
            if (0 == overlayTexture) {
                overlayTexture = createTexture(GLES20.GL_TEXTURE_2D);
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
            // When the bitmap becomes null the texture is kept, and the null overlayBitmap
            // switches the overlay off.
            if (null != bitmap) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            }
        }
    }

    /**
     * A new texture, bound, with linear filtering and clamped edges.
     */
    private static int createTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        // Leaves the new texture bound on the active unit.
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    private int buildProgram() {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int id = GLES20.glCreateProgram();
        GLES20.glAttachShader(id, vertex);
        GLES20.glAttachShader(id, fragment);
        GLES20.glLinkProgram(id);
        // Deleting after linking is allowed; the shaders stay alive while attached to the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return id;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private void freeGl() {
        if (0 != program) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (0 != overlayTexture) {
            GLES20.glDeleteTextures(1, new int[]{overlayTexture}, 0);
            overlayTexture = 0;
            // Cleared with the texture so uploadOverlay refills the new texture on the next frame.
            overlayBitmap = null;
        }
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Direct, native-order, 4 bytes per float, and rewound to position 0 so GL reads from the
        // start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
