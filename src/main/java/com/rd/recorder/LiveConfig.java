/*
 * Adds only a front-camera flag on top of the newer configuration type.
 */
package com.rd.recorder;

import com.rd.recorder.api.RecorderConfig;

/**
 * 旧版编码配置,请使用 {@link RecorderConfig}
 */
@Deprecated
public class LiveConfig extends RecorderConfig {
    private boolean front = false;

    /**
     * 是否使用前置摄像头
     */
    public void setFront(boolean front) {
        this.front = front;
    }

    public boolean isFront() {
        return front;
    }
}
