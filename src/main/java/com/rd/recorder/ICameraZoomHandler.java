package com.rd.recorder;

import android.hardware.Camera;

/**
 * 摄像头变焦控制
 */
public interface ICameraZoomHandler {
    void setMainCamera(Camera camera);

    void initializeZoom();

    /**
     * @param state 0 表示重置
     */
    void setZoomState(int state);

    /**
     * @return 设置给摄像头参数的变焦值
     */
    int getZoomValue();
}
