package com.rd.recorder.api;

/**
 * 摄像头预览数据回调
 */
public interface IRecorderPreivewCallBack {
    /**
     * @param nv21 NV21格式的预览帧,与当前预览大小不符时为null
     */
    void onPreviewFrame(byte[] nv21, int width, int height);
}
