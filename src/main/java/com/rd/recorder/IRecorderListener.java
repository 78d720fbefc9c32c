package com.rd.recorder;

import com.rd.recorder.api.IRecorderCallBack;

/**
 * 带重连状态的录制回调
 */
public interface IRecorderListener extends IRecorderCallBack {
    /**
     * 直播重连状态: 2 准备重连, 3 重连成功, -23 重连超时
     */
    void onReconnection(int what, String msg);
}
