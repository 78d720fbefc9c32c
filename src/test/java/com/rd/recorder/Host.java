package com.rd.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.rd.recorder.api.IRecorderCallBackShot;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that the window system, the device and the user play on a phone: an activity with
 * a container, the permissions, a back and a front camera, a microphone that delivers samples in
 * real time, and the GL view's surface. Not instrumented, so that its clock is the wall clock.
 */
@DoNotInstrument
final class Host {
    final Activity activity;
    final RelativeLayout container;

    Host() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        // Camera id 0 faces back at 90 degrees, id 1 faces front at 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // For example, a read of 4410 samples blocks for 100 ms; fewer than 45 samples round
            // to 0 and still block for 1 ms.
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // A microphone at 44.1 kHz: a read returns once that many samples were captured.
                sleep(Math.max(1, sizeInShorts * 1000L / 44100));
                // Values cycle through 1 to 100 and are never 0.
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (i % 100 + 1);
                }
                return sizeInShorts;
            }
        });
        // setup() takes the activity through create, start and resume, so the container is
        // attached to a resumed activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new RelativeLayout(activity);
        activity.setContentView(container);
    }

    /**
     * The app initialises the SDK and prepares the preview; the window system creates the surface.
     */
    void prepare(Calls calls, String logDir) {
        RecorderManager.initilize(activity, "key", "secret", logDir);
        RecorderManager.onPrepare(container, calls);
        createSurface();
        // Preparing completes only after the GL surface exists; the 5 second bound is wall-clock
        // time.
        if (!idleUntil(() -> calls.has("onPrepared(1, 打开预览成功)"), 5000)) {
            throw new AssertionError("preview not prepared: " + calls);
        }
    }

    CameraTextureView view() {
        // The SDK's view must be the container's first child, or the cast fails.
        return (CameraTextureView) container.getChildAt(0);
    }

    ShadowRecorder engine() {
        return Shadow.extract(view().recorder);
    }

    /**
     * What the app's exit leaves behind, and the shared settings, are cleared between tests.
     */
    static void reset() {
        RecorderManager.onExit();
        // Static fields outlive a test within the same process, so each is set back to the value
        // the tests expect.
        ReflectionHelpers.setStaticField(RecorderManager.class, "settings", new RecorderSettings());
        ReflectionHelpers.setStaticField(RecorderManager.class, "mixAudio", false);
        ReflectionHelpers.setStaticField(RecorderManager.class, "mixFactor", 50);
        ReflectionHelpers.setStaticField(RecorderManager.class, "beautifyLevel", 3);
        ReflectionHelpers.setStaticField(RecorderManager.class, "localStreaming", false);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * The window system creates the GL view's surface.
     */
    void createSurface() {
        SurfaceView view = view().getGLSurfaceView();
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callbacks are copied so the loop is not disturbed if a callback adds or removes
        // callbacks.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            // Each callback gets created and then changed to 720x1280, in the order the window
            // system uses.
            callback.surfaceChanged(holder, 0, 720, 1280);
        }
    }

    /**
     * The camera delivers a frame to the preview texture.
     */
    void deliverFrame() {
        view().onFrameAvailable(null);
    }

    /**
     * Runs the main looper until the condition holds, while the worker, GL and audio threads work.
     */
    static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // Wall clock, not the looper's clock, because the other threads run in real time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each turn advances the main looper 20 ms and sleeps 10 ms, so posted delays run at
            // most twice as fast as real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(10);
        }
        return true;
    }

    static void idleFor(long ms) {
        // The condition never holds, so this always runs for the full time.
        idleUntil(() -> false, ms);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so callers carry on.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * An app's callback that notes every call as "name(arg, arg)".
     */
    static class Calls implements IRecorderCallBackShot {
        /**
         * Guarded by the Calls instance, since callbacks can arrive on worker threads.
         */
        private final List<String> calls = new ArrayList<>();

        synchronized void add(String call) {
            calls.add(call);
        }

        synchronized int size() {
            return calls.size();
        }

        synchronized boolean has(String call) {
            return calls.contains(call);
        }

        synchronized boolean hasPrefix(String prefix) {
            return count(prefix) > 0;
        }

        /**
         * Counts calls that start with the prefix, such as "onGetRecordStatus(".
         */
        synchronized int count(String prefix) {
            int count = 0;
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public String toString() {
            // Locks so that a list being added to on another thread is printed whole.
            synchronized (this) {
                return calls.toString();
            }
        }

        @Override
        public void onPrepared(int result, String info) {
            add("onPrepared(" + result + ", " + info + ")");
        }

        @Override
        public void onPermissionFailed(int code, String msg) {
            add("onPermissionFailed(" + code + ", " + msg + ")");
        }

        @Override
        public void onRecordBegin(int what, String msg) {
            add("onRecordBegin(" + what + ", " + msg + ")");
        }

        @Override
        public void onRecordEnd(int what, String msg) {
            add("onRecordEnd(" + what + ", " + msg + ")");
        }

        @Override
        public void onRecordFailed(int what, String msg) {
            add("onRecordFailed(" + what + ", " + msg + ")");
        }

        @Override
        public void onGetRecordStatus(int frame, int err, int duration) {
            add("onGetRecordStatus(" + frame + ", " + err + ", " + duration + ")");
        }

        @Override
        public void onCamera(int value, String info) {
            add("onCamera(" + value + ", " + info + ")");
        }

        @Override
        public void onScreenShot(int type, String path) {
            add("onScreenShot(" + type + ", " + path + ")");
        }
    }
}
