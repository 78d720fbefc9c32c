package com.rd.recorder;

import com.rd.recorder.api.RecorderConfig;

/**
 * The SDK's own settings: the public options plus the video size and audio objects handed to the
 * camera views and the recorder.
 */
class RecorderSettings extends RecorderConfig {
    private CameraConfig.PreviewSize previewSize = new CameraConfig.PreviewSize();
    private CameraConfig.AudioConfig audioConfig = new CameraConfig.AudioConfig();
    private boolean enableLowPreview = false;
    private boolean enableLowBeautify = false;

    /**
     * Takes the output size, frame rate, bitrate and audio parameters of an app's configuration.
     */
    void setConfig(RecorderConfig config) {
        // Key-frame time is not taken over. getKeyFrameTime below reads the video object, so the
        // inherited setKeyFrameTime does not change what it returns.
        previewSize.setOutputSize(config.getOutWidth(), config.getOutHeight());
        previewSize.setFrameRate(config.getFrameRate());
        previewSize.setBitrate(config.getBitrate());
        audioConfig.set(config.getAudioChannels(), config.getAudioSampleRate(), config.getAudioBitrate());
    }

    CameraConfig.PreviewSize getPreviewSize() {
        return previewSize;
    }

    void setPreviewSize(CameraConfig.PreviewSize previewSize) {
        // Unlike copyFrom, code holding the previous object keeps its old values.
        this.previewSize = previewSize;
    }

    @Override
    public int getKeyFrameTime() {
        return previewSize.getKeyFrameTime();
    }

    CameraConfig.AudioConfig getAudioConfig() {
        return audioConfig;
    }

    void setAudioEncodingParameters(int channels, int inSamplerate, int bitrate) {
        audioConfig.set(channels, inSamplerate, bitrate);
    }

    /**
     * Copies the video parameters and the encoder choice into the objects this instance already
     * hands out.
     */
    void copyFrom(RecorderSettings other) {
        // Audio parameters are not copied, only the video object and the encoder choice.
        previewSize.set(other.previewSize);
        setEnableHW(other.isEnableHW());
    }

    boolean isEnableLowPreview() {
        return enableLowPreview;
    }

    void setEnableLowPreview(boolean enable) {
        enableLowPreview = enable;
    }

    boolean isEnableLowBeautify() {
        return enableLowBeautify;
    }

    void setEnableLowBeautify(boolean enable) {
        enableLowBeautify = enable;
    }

    boolean isEnableRecordingHint() {
        return true;
    }

    String getSourceRTSPUrl() {
        return "rtsp";
    }

    /**
     * Live buffer time in milliseconds.
     */
    int getBufferTime() {
        return 0;
    }
}
