package com.rd.recorder;

/**
 * Camera capture and encoder parameters: the video size object and the audio parameters that the
 * settings, the camera views and the recorder share.
 */
class CameraConfig {

    /**
     * Camera preview (capture) size, output size, frame rate, bitrate, key-frame time and facing of
     * one recording.
     */
    static class PreviewSize {
        private int width = 1280;
        private int height = 720;
        private int outWidth = 1280;
        private int outHeight = 720;
        private int frameRate = 24;
        private int bitrate = 1500 * 1000;
        private int keyFrameTime = 1;
        private boolean front = false;

        int getWidth() {
            return width;
        }

        int getHeight() {
            return height;
        }

        void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Returns a fresh array each call, so a caller can keep it without seeing later setSize
         * changes.
         */
        int[] getSize() {
            return new int[]{width, height};
        }

        int getOutWidth() {
            return outWidth;
        }

        int getOutHeight() {
            return outHeight;
        }

        void setOutputSize(int width, int height) {
            outWidth = width;
            outHeight = height;
        }

        int getFrameRate() {
            return frameRate;
        }

        void setFrameRate(int frameRate) {
            this.frameRate = frameRate;
        }

        int getBitrate() {
            return bitrate;
        }

        void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        int getKeyFrameTime() {
            return keyFrameTime;
        }

        void setKeyFrameTime(int keyFrameTime) {
            this.keyFrameTime = keyFrameTime;
        }

        boolean isFront() {
            return front;
        }

        void setFront(boolean front) {
            this.front = front;
        }

        /**
         * Copies field by field into this instance, so code already holding this object sees the
         * new values without being handed a new one.
         */
        void set(PreviewSize other) {
            setSize(other.width, other.height);
            setOutputSize(other.outWidth, other.outHeight);
            frameRate = other.frameRate;
            bitrate = other.bitrate;
            keyFrameTime = other.keyFrameTime;
            front = other.front;
        }

        /**
         * Video parameters for the engine: output width, output height, frame rate, bitrate (bps),
         * key-frame time (s), front camera (1/0).
         */
        int[] getParams() {
            // The engine reads these by position, so the order must not change. With the defaults
            // this is {1280, 720, 24, 1500000, 1, 0}.
            return new int[]{outWidth, outHeight, frameRate, bitrate, keyFrameTime, front ? 1 : 0};
        }
    }

    /**
     * Microphone capture and audio encoder parameters.
     */
    static class AudioConfig {
        private int numChannels = 1;
        private int inSamplerate = 44100;
        private int bitPerSample = 16;
        private int bitrate = 64 * 1000;

        int getNumChannels() {
            return numChannels;
        }

        int getInSamplerate() {
            return inSamplerate;
        }

        int getBitPerSample() {
            return bitPerSample;
        }

        int getBitrate() {
            return bitrate;
        }

        void set(int numChannels, int inSamplerate, int bitrate) {
            this.numChannels = numChannels;
            this.inSamplerate = inSamplerate;
            this.bitrate = bitrate;
        }

        /**
         * Audio parameters for the engine: channels, sample rate (Hz), bits per sample, bitrate (bps).
         */
        int[] getConfiguration() {
            // bitPerSample has no setter and set() leaves it alone, so it is always 16. With the
            // defaults this is {1, 44100, 16, 64000}.
            return new int[]{numChannels, inSamplerate, bitPerSample, bitrate};
        }
    }
}
