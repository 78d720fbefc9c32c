package com.rd.recorder;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands the camera's detected faces to the view's face handler as message 501.
 */
class FaceTracker implements Camera.FaceDetectionListener {
    private final Handler handler;

    FaceTracker(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // The faces array travels as the message object and is read on the handler's thread.
        handler.obtainMessage(501, faces).sendToTarget();
    }
}
