/*
 * Part of the stand-in of the native engine (libraries RdBase, RdVECore, LiveRecorder), which cannot
 * be had here. The stand-in does not encode: it writes what it is given into its own simple
 * container, not MP4:
 *   header  "RDSI", video width, height, frame rate, audio sample rate, channels (ints)
 *   records type 'V' or 'A', media time in ms (long), payload length (int), payload
 *           video: overlay x, y, width, height (ints, -1 without an overlay), then the NV21 bytes
 *           (none for texture frames); audio: the 16-bit samples
 * An encrypted file starts with the mark "RDEN" before the header.
 */
package com.rd.recorder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class StandInContainer {
    static final byte[] MAGIC = {'R', 'D', 'S', 'I'};
    static final byte[] ENCRYPTED_MARK = {'R', 'D', 'E', 'N'};

    private final DataOutputStream out;

    StandInContainer(String path, int[] video, int[] audio) throws IOException {
        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
        out.write(MAGIC);
        out.writeInt(video[0]);
        out.writeInt(video[1]);
        out.writeInt(video[2]);
        out.writeInt(audio[1]);
        out.writeInt(audio[0]);
    }

    void writeVideo(long timeMs, int[] overlay, byte[] frame) throws IOException {
        int length = null == frame ? 0 : frame.length;
        out.writeByte('V');
        out.writeLong(timeMs);
        out.writeInt(16 + length);
        for (int value : overlay) {
            out.writeInt(value);
        }
        if (length > 0) {
            out.write(frame);
        }
    }

    void writeAudio(long timeMs, short[] samples, int count, boolean mute) throws IOException {
        out.writeByte('A');
        out.writeLong(timeMs);
        out.writeInt(count * 2);
        for (int i = 0; i < count; i++) {
            out.writeShort(mute ? 0 : samples[i]);
        }
    }

    void close() throws IOException {
        out.close();
    }

    /**
     * What a container file holds.
     */
    public static final class Info {
        public int width;
        public int height;
        public int frameRate;
        public int sampleRate;
        public int channels;
        public int videoRecords;
        public int audioRecords;
        public long audioSamples;
        public long nonZeroSamples;
        public int overlayRecords;
        public int overlayWidth;
        public long durationMs;
    }

    public static Info read(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (Arrays.equals(magic, ENCRYPTED_MARK)) {
                in.readFully(magic);
            }
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("not a stand-in container: " + path);
            }
            Info info = new Info();
            info.width = in.readInt();
            info.height = in.readInt();
            info.frameRate = in.readInt();
            info.sampleRate = in.readInt();
            info.channels = in.readInt();
            while (true) {
                int type;
                try {
                    type = in.readByte();
                } catch (EOFException end) {
                    return info;
                }
                long time = in.readLong();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                long end = time;
                if (type == 'V') {
                    info.videoRecords++;
                    int overlayWidth = java.nio.ByteBuffer.wrap(payload).getInt(8);
                    if (overlayWidth != -1) {
                        info.overlayRecords++;
                        info.overlayWidth = overlayWidth;
                    }
                } else {
                    info.audioRecords++;
                    int samples = payload.length / 2;
                    info.audioSamples += samples;
                    for (int i = 0; i < payload.length; i += 2) {
                        if (payload[i] != 0 || payload[i + 1] != 0) {
                            info.nonZeroSamples++;
                        }
                    }
                    end = time + samples * 1000L / Math.max(1, info.sampleRate * info.channels);
                }
                info.durationMs = Math.max(info.durationMs, end);
            }
        }
    }
}
