/*
 * Holds encoder and camera options as plain values. The setters store whatever they get, with no
 * checks. RecorderSettings.setConfig copies the output size, frame rate, bitrate and audio values
 * into its own video size and audio objects. The defaults are 640x360 at 24 fps, 800 kbps video,
 * mono 44.1 kHz audio at 64 kbps, and hardware encoding on.
 */
package com.rd.recorder.api;

/**
 * 录制编码配置: 输出视频大小、帧率、码率、音频参数及摄像头选项,通过
 * {@link com.rd.recorder.RecorderManager#setEncoderConfig(RecorderConfig)} 生效
 */
public class RecorderConfig {
    private int outWidth = 640;
    private int outHeight = 360;
    private int frameRate = 24;
    /**
     * In bits per second: 800 * 1000 is 800 kbps.
     */
    private int bitrate = 800 * 1000;
    private int audioChannels = 1;
    private int audioSampleRate = 44100;
    private int audioBitrate = 64 * 1000;
    private boolean enableHW = true;
    /**
     * In seconds.
     */
    private int keyFrameTime = 1;
    private boolean enableFront = false;
    private boolean enableBeautify = false;
    private boolean enableFrontMirror = false;
    private boolean enableAutoFocus = false;
    private boolean enableAutoFocusRecording = false;
    private int exposureCompensation = 0;
    private boolean zOrderOnTop = false;
    private boolean zOrderMediaOverlay = false;

    /**
     * 设置输出视频大小
     */
    public void setVideoSize(int width, int height) {
        // Stored width first, with no swap or check; setConfig turns these into the output size.
        outWidth = width;
        outHeight = height;
    }

    public int getOutWidth() {
        return outWidth;
    }

    public int getOutHeight() {
        return outHeight;
    }

    /**
     * 设置帧率,最大30
     */
    public void setFrameRate(int frameRate) {
        // Stored as given; this class applies no upper limit.
        this.frameRate = frameRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /**
     * 设置视频码率(bps)
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * 设置音频参数: 声道数、采样率(Hz)、码率(bps)
     */
    public void setAudioConfig(int channels, int sampleRate, int bitrate) {
        // All three are replaced together and reach AudioConfig.set in this same order.
        audioChannels = channels;
        audioSampleRate = sampleRate;
        audioBitrate = bitrate;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    /**
     * 是否启用硬件编码
     */
    public void setEnableHW(boolean enable) {
        // RecorderSettings.copyFrom carries this choice across settings objects.
        enableHW = enable;
    }

    public boolean isEnableHW() {
        return enableHW;
    }

    /**
     * 设置关键帧间隔(秒)
     */
    public void setKeyFrameTime(int seconds) {
        // RecorderSettings overrides the getter and reads its video size object instead of this
        // field.
        keyFrameTime = seconds;
    }

    public int getKeyFrameTime() {
        return keyFrameTime;
    }

    /**
     * 是否默认使用前置摄像头
     */
    public void setEnableFront(boolean enable) {
        enableFront = enable;
    }

    public boolean isEnableFront() {
        return enableFront;
    }

    public void setEnableBeautify(boolean enable) {
        enableBeautify = enable;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    /**
     * 前置摄像头输出是否镜像
     */
    public void setEnableFrontMirror(boolean enable) {
        enableFrontMirror = enable;
    }

    public boolean isEnableFrontMirror() {
        return enableFrontMirror;
    }

    /**
     * 摇动设备时是否自动对焦(未录制时)
     */
    public void setEnableAutoFocus(boolean enable) {
        enableAutoFocus = enable;
    }

    public boolean isEnableAutoFocus() {
        return enableAutoFocus;
    }

    /**
     * 摇动设备时是否自动对焦(录制中)
     */
    public void setEnableAutoFocusRecording(boolean enable) {
        enableAutoFocusRecording = enable;
    }

    public boolean isEnableAutoFocusRecording() {
        return enableAutoFocusRecording;
    }

    /**
     * 设置曝光补偿
     */
    public void setExposureCompensation(int value) {
        exposureCompensation = value;
    }

    public int getExposureCompensation() {
        return exposureCompensation;
    }

    public boolean getZOrderOnTop() {
        return zOrderOnTop;
    }

    public boolean getZOrderMediaOverlay() {
        return zOrderMediaOverlay;
    }
}
