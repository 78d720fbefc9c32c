package com.rd.recorder;

/**
 * One drawn camera frame as handed to the encoder and to the screenshot.
 */
class FrameData {
    int[] textures;
    int[] textureIds;
    double faceData;
    /**
     * Filled each frame by SurfaceTexture.getTransformMatrix, which needs 16 floats.
     */
    float[] matrix = new float[16];
    int downY;
    int model;
    GL2Renderer renderer;
    Listener listener;

    interface Listener {
        /**
         * Draws the frame into the current GL context.
         */
        void onFrame(FrameData frame);
    }
}
