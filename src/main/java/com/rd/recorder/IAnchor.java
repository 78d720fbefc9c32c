package com.rd.recorder;

/**
 * 主播状态,直播中断后决定是否重新推流
 */
public interface IAnchor {
    /**
     * 在后台线程中调用,可以阻塞
     */
    boolean canRepush();
}
