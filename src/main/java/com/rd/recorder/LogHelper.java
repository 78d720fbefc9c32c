package com.rd.recorder;

import android.content.Context;
import android.view.WindowManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log file, generated file names and orientation helpers.
 */
final class LogHelper {

    /**
     * Writes time-stamped lines to recorder.log in the log directory; does nothing without one.
     */
    static final class LogWriter {

        static void writeLog(String msg) {
            write(msg, null);
        }

        static void writeThrowable(Throwable throwable) {
            write(String.valueOf(throwable), throwable);
        }

        /**
         * Synchronized so lines from different threads do not interleave. The file is opened in
         * append mode for every line and closed again. An IOException is printed, not thrown.
         */
        private static synchronized void write(String msg, Throwable throwable) {
            String dir = FileNamer.logDir;
            if (null == dir) {
                return;
            }
            new File(dir).mkdirs();
            try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "recorder.log"), true))) {
                out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + msg);
                if (null != throwable) {
                    throwable.printStackTrace(out);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The log directory and new file names in it (or in the temporary directory without one).
     */
    static final class FileNamer {
        private static String logDir;
        private static int counter = 0;

        static void setLogDir(String dir) {
            logDir = dir;
        }

        static synchronized String newFilePath(String ext) {
            // Falls back to java.io.tmpdir. Unlike write(), this creates no directory.
            String dir = null != logDir ? logDir : System.getProperty("java.io.tmpdir");
            // The counter never resets, so two names made in the same second differ in the suffix,
            // e.g. _0 and _1.
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_" + (counter++);
            return new File(dir, name + "." + ext).getPath();
        }
    }

    static final class OrientationHelper {

        /**
         * Rounds a device orientation to 0, 90, 180 or 270, keeping the previous value until the
         * device is turned 50 degrees away from it; -1 means no previous value.
         */
        static int roundOrientation(int degrees, int previous) {
            if (previous != -1) {
                // The distance wraps around 360. With previous 0 and degrees 350 the distance is
                // 10, so 0 is kept.
                int distance = Math.abs(degrees - previous);
                if (Math.min(distance, 360 - distance) < 50) {
                    return previous;
                }
            }
            // Examples: 130 gives 90, 136 gives 180, and 359 gives 360 % 360 = 0.
            return ((degrees + 45) / 90 * 90) % 360;
        }

        static int getDisplayRotation(Context context) {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // getRotation returns 0 to 3, so multiplying by 90 gives degrees.
            return manager.getDefaultDisplay().getRotation() * 90;
        }
    }
}
