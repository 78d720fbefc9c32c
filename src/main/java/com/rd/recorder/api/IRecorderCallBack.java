package com.rd.recorder.api;

/**
 * 录制回调,结果在UI线程中返回
 */
public interface IRecorderCallBack {
    /**
     * 预览准备完成
     */
    void onPrepared(int result, String info);

    /**
     * 缺少存储、相机或录音权限(code -101)
     */
    void onPermissionFailed(int code, String msg);

    /**
     * 录制或直播开始, what 为1表示成功
     */
    void onRecordBegin(int what, String msg);

    /**
     * 录制或直播结束
     */
    void onRecordEnd(int what, String msg);

    /**
     * 录制或直播失败
     */
    void onRecordFailed(int what, String msg);

    /**
     * 录制进度
     */
    void onGetRecordStatus(int frame, int err, int duration);

    /**
     * 摄像头状态
     */
    void onCamera(int value, String info);
}
