/*
 * Stand-in of the native engine's recorder (libraries RdBase, RdVECore, LiveRecorder), which cannot
 * be had here: a Robolectric shadow of Recorder's native methods. It keeps the parameters it is
 * given, writes each video frame and audio buffer it receives into StandInContainer while started
 * and not paused, and answers time and frame rate from what it wrote. No streaming server exists
 * here, so a live start fails as a connection failure.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.opengl.EGLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Media time comes from System.nanoTime with paused spans left out, so it is the wall time spent
 * recording; uploaded time and frame rate are read back from what was written, e.g. 30 frames
 * written by 1000 ms give 30 fps.
 */
@DoNotInstrument
@Implements(className = "com.rd.recorder.Recorder", isInAndroidSdk = false)
public class ShadowRecorder {
    /** errNo 2 of the engine: opening the file or connecting to the server failed. */
    private static final int OPEN_FAILED = -((1 << 16) | 2);
    /** errNo 8 and 9: video and audio encoding failed. */
    private static final int VIDEO_FAILED = -((1 << 16) | 8);
    private static final int AUDIO_FAILED = -((1 << 16) | 9);
    private static final AtomicInteger handles = new AtomicInteger(0);

    @RealObject
    private Object realRecorder;

    private int[] videoParams;
    private int[] audioParams;
    private final Map<Integer, Integer> options = new HashMap<>();
    private StandInContainer output;
    private double speed;
    private int beautifyLevel;
    private boolean paused;
    private boolean mute;
    private boolean mixAudio;
    private double mixFactor;
    private Object[] boundPlayers;
    private long eglContext;
    private byte[] previewData;
    private int[] overlay = {-1, -1, -1, -1};
    private long activeNanos;
    private long resumedAt;
    private long writtenMs;
    private int videoRecords;

    @Implementation
    protected synchronized int initialize(int what, int[] params) {
        switch (what) {
            case 7:
                ReflectionHelpers.setField(realRecorder, "m_nNativeHandle", handles.incrementAndGet());
                return 0;
            case 2:
                if (params[0] <= 0 || params[1] <= 0) {
                    return -1;
                }
                audioParams = params.clone();
                return 0;
            case 3:
                if (params[0] <= 0 || params[1] <= 0 || params[2] <= 0) {
                    return -1;
                }
                videoParams = params.clone();
                return 0;
            case 8:
                finish();
                return 0;
            default:
                options.put(what, params[0]);
                return 0;
        }
    }

    /** @return the value last given for an option (5 rotation, 6 hardware, 9 upload timeout, 10 mirror) */
    public synchronized Integer getOption(int what) {
        return options.get(what);
    }

    public synchronized double getSpeed() {
        return speed;
    }

    /** @return the beauty level given with the last texture frame */
    public synchronized int getBeautifyLevel() {
        return beautifyLevel;
    }

    public synchronized int[] getVideoParams() {
        return videoParams;
    }

    public synchronized int[] getAudioParams() {
        return audioParams;
    }

    public synchronized boolean isMute() {
        return mute;
    }

    public synchronized boolean isMixAudio() {
        return mixAudio;
    }

    public synchronized double getMixFactor() {
        return mixFactor;
    }

    public synchronized Object[] getBoundPlayers() {
        return boundPlayers;
    }

    @Implementation
    protected synchronized int initializeTransmit(long context) {
        eglContext = context;
        return 0;
    }

    @Implementation
    protected synchronized int uninitializeTransmit() {
        eglContext = 0;
        return 0;
    }

    @Implementation
    protected synchronized void enableMixAudio(boolean enable) {
        mixAudio = enable;
    }

    @Implementation
    protected synchronized void setMixAudioFactor(double factor) {
        mixFactor = factor;
    }

    @Implementation
    protected synchronized void onBind(RdMediaPlayer[] players) {
        boundPlayers = players;
    }

    /**
     * File mode: "source|rtsp|path|0|extra|speed"; live mode: "source|rtsp|url|buffer".
     */
    @Implementation
    protected synchronized int startStreamTransmission(String params, int colorSpace, long offset, RdMediaPlayer[] players, int type) {
        String[] fields = params.split("\\|", -1);
        // Besides the six-field file form with '0' in the fourth field, a start needs the audio
        // and video parameters set first; otherwise it also returns the open failure.
        if (fields.length != 6 || !"0".equals(fields[3]) || null == videoParams || null == audioParams) {
            return OPEN_FAILED;
        }
        speed = Double.parseDouble(fields[5].replace(',', '.'));
        try {
            output = new StandInContainer(fields[2], videoParams, audioParams);
        } catch (IOException e) {
            return OPEN_FAILED;
        }
        paused = false;
        activeNanos = 0;
        writtenMs = 0;
        videoRecords = 0;
        resumedAt = System.nanoTime();
        return 0;
    }

    @Implementation
    protected synchronized int pauseStreamTransmission(RdMediaPlayer[] players) {
        if (null == output) {
            return -1;
        }
        if (!paused) {
            activeNanos += System.nanoTime() - resumedAt;
            paused = true;
        }
        return 0;
    }

    @Implementation
    protected synchronized int continueStreamTransmission(RdMediaPlayer[] players) {
        if (null == output) {
            return -1;
        }
        if (paused) {
            resumedAt = System.nanoTime();
            paused = false;
        }
        return 0;
    }

    @Implementation
    protected synchronized int stopStreamTransmission(RdMediaPlayer[] players) {
        return null == output ? -1 : finish();
    }

    private int finish() {
        if (null == output) {
            return 0;
        }
        try {
            output.close();
            return 0;
        } catch (IOException e) {
            return OPEN_FAILED;
        } finally {
            output = null;
        }
    }

    @Implementation
    protected synchronized void setCameraPreviewData(byte[] data) {
        previewData = data.clone();
    }

    /**
     * Custom bitmap and byte data are dropped; only bytes given to setCameraPreviewData are
     * written, and texture frames are written with no picture bytes.
     */
    @Implementation
    protected synchronized void setCustomData(Bitmap bitmap, byte[] data) {
    }

    @Implementation
    protected synchronized int videoEncodeAndTransmit() {
        return writeVideo(previewData);
    }

    @Implementation
    protected synchronized int videoTextureEncodeAndTransmit(long stamp, boolean front, int[] textures, int[] textureIds, double faceData,
                                                             float[] matrix, int beautifyLevel, int downY, int model, GL2Renderer renderer, boolean encryptBgr) {
        this.beautifyLevel = beautifyLevel;
        return writeVideo(null);
    }

    private int writeVideo(byte[] frame) {
        if (null == output) {
            return VIDEO_FAILED;
        }
        if (!paused) {
            try {
                output.writeVideo(mediaTimeMs(), overlay, frame);
                videoRecords++;
                writtenMs = mediaTimeMs();
            } catch (IOException e) {
                return VIDEO_FAILED;
            }
        }
        return videoRecords + 1;
    }

    private long mediaTimeMs() {
        return (activeNanos + (paused ? 0 : System.nanoTime() - resumedAt)) / 1000000;
    }

    @Implementation
    protected synchronized int audioEncodeAndTransmit(short[] data, int count) {
        if (null == output || paused || count <= 0) {
            return 0;
        }
        try {
            long time = mediaTimeMs();
            output.writeAudio(time, data, count, mute);
            writtenMs = Math.max(writtenMs, time);
        } catch (IOException e) {
            return AUDIO_FAILED;
        }
        return count;
    }

    @Implementation
    protected synchronized int updateOSD(Bitmap bitmap, int x, int y) {
        overlay = null == bitmap ? new int[]{-1, -1, -1, -1} : new int[]{x, y, bitmap.getWidth(), bitmap.getHeight()};
        return 0;
    }

    @Implementation
    protected synchronized int setCountdownTime(long time) {
        return 0;
    }

    @Implementation
    protected synchronized int setAudioMute(boolean value) {
        mute = value;
        return 0;
    }

    @Implementation
    protected synchronized int getRecordUploadedTime() {
        return (int) writtenMs;
    }

    @Implementation
    protected synchronized int getRecordFps() {
        return (int) (videoRecords * 1000L / Math.max(1, writtenMs));
    }

    /**
     * Encryption here is only the 4-byte mark put before the unchanged content; a file that
     * already has the mark reports 1 and is not marked again.
     */
    @Implementation
    protected static int apiIsRDEncyptVideo(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return -1;
        }
        byte[] head = new byte[4];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            return in.read(head) == 4 && Arrays.equals(head, StandInContainer.ENCRYPTED_MARK) ? 1 : 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int apiRDVideoEncypt(String path) {
        int state = apiIsRDEncyptVideo(path);
        if (state != 0) {
            return state == 1 ? 0 : -1;
        }
        try {
            byte[] content = Files.readAllBytes(new File(path).toPath());
            byte[] marked = Arrays.copyOf(StandInContainer.ENCRYPTED_MARK, 4 + content.length);
            System.arraycopy(content, 0, marked, 4, content.length);
            Files.write(new File(path).toPath(), marked);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
