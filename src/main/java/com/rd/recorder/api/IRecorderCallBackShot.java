package com.rd.recorder.api;

/**
 * 带截图结果的录制回调
 */
public interface IRecorderCallBackShot extends IRecorderCallBack {
    /**
     * 截图完成, type 为1表示成功, path 为图片路径
     */
    void onScreenShot(int type, String path);
}
