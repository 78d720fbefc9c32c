/*
 * Drives RecorderManager's static API end to end under Robolectric against a camera preview that
 * prepare puts into the host's container. Each test starts from a new Host and Calls and triggers
 * recording, screenshot, camera or renderer actions. It checks the result through the callback
 * strings that Calls collects, the shadowed Camera and AudioRecord, the engine returned by
 * host.engine(), and the files StandInContainer.read parses. Asynchronous results are awaited with
 * Host.idleUntil under a time limit. Host.idleFor is used only where a test needs time to pass,
 * such as recording length or pause length.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.view.View;
import android.widget.TextView;

import com.rd.lib.ui.RotateRelativeLayout;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.RecorderConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The jobs that need a prepared camera preview, through RecorderManager.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * A fresh directory for each test; it is the work directory and holds every output path, so a
     * file left by one test cannot satisfy another test's exists check.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    /**
     * The listener handed over by prepare; callbacks are matched as strings such as
     * onRecordBegin(1, ), exactly or by prefix. Tests that need another listener, or a count from
     * zero after onExit, replace it before the next prepare.
     */
    private Host.Calls calls;

    @Before
    public void setUp() {
        host = new Host();
        calls = new Host.Calls();
    }

    @After
    public void tearDown() {
        // RecorderManager's API is static, so Host.reset runs after every test, failed ones
        // included; a few tests also undo settings they changed before they end.
        Host.reset();
    }

    private void prepare() {
        // Whatever listener calls holds when this runs is the one the test later reads.
        host.prepare(calls, folder.getRoot().getPath());
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private void waitFor(String call) {
        // Waits up to 5000 ms for an exact call string; on timeout the assertion message lists
        // every call recorded, showing what arrived instead.
        assertTrue(calls.toString(), Host.idleUntil(() -> calls.has(call), 5000));
    }

    private void record(String path, long ms) {
        // Idling starts only after onRecordBegin, so ms measures recording rather than start-up;
        // waiting for onRecordEnd lets the caller read the file as soon as this returns.
        RecorderManager.startLive(path, "title");
        waitFor("onRecordBegin(1, )");
        Host.idleFor(ms);
        RecorderManager.stopRecord();
        waitFor("onRecordEnd(1, )");
    }

    private StandInContainer.Info recordShortly() throws Exception {
        // 300 ms is enough for the tests that read only the file's size or frame rate.
        record(path("a.mp4"), 300);
        return StandInContainer.read(path("a.mp4"));
    }

    @Test
    public void preparesTheCameraPreviewInTheContainer() {
        // One child after prepare, the camera view, and the shadowed camera previews before any
        // recording starts.
        prepare();
        assertEquals(1, host.container.getChildCount());
        assertTrue(shadowOf(host.view().camera).isPreviewing());
        assertTrue(RecorderManager.isSupportBeautify());
    }

    @Test
    public void recordsVideoAndAudioToALocalFile() throws Exception {
        prepare();
        String path = path("a.mp4");
        RecorderManager.startLive(path, "title");
        waitFor("onRecordBegin(1, )");
        // Matched by prefix because the status arguments change from report to report; one report
        // is enough to show the recording runs.
        assertTrue(calls.toString(), Host.idleUntil(() -> calls.hasPrefix("onGetRecordStatus("), 5000));
        assertTrue(RecorderManager.isLiving());
        Host.idleFor(600);
        RecorderManager.stopRecord();
        waitFor("onRecordEnd(1, )");
        assertFalse(RecorderManager.isLiving());
        StandInContainer.Info info = StandInContainer.read(path);
        // The settings' output size, not the camera's 640x480.
        assertEquals(1280, info.width);
        assertEquals(720, info.height);
        // More than five video records in about 600 ms of recording.
        assertTrue(info.videoRecords > 5);
        // Some audio sample is non-zero, so microphone data reached the file.
        assertTrue(info.nonZeroSamples > 0);
        // The two-argument startLive leaves the engine speed at 1.0.
        assertEquals(1.0, host.engine().getSpeed(), 0);
    }

    @Test
    public void reportsAMicrophoneThatFailsAndReleasesIt() {
        AudioRecord[] microphone = new AudioRecord[1];
        // Keeps the AudioRecord the library creates and makes every read from it fail with
        // ERROR_INVALID_OPERATION.
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone[0] = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
            };
        });
        prepare();
        RecorderManager.startLive(path("a.mp4"), "title");
        waitFor("onRecordFailed(-3, Audio recorder start failed!)");
        // STATE_UNINITIALIZED after the failure shows the microphone was released.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone[0].getState());
    }

    @Test
    public void reportsAnAudioRecorderThatCannotStartForAPendingStart() {
        RecorderConfig config = new RecorderConfig();
        // A sample rate of 1 Hz, with which the audio recorder cannot start.
        config.setAudioConfig(2, 1, 96 * 1000);
        RecorderManager.setEncoderConfig(config);
        RecorderManager.initilize(host.activity, "key", "secret", folder.getRoot().getPath());
        RecorderManager.onPrepare(host.container, calls);
        // startLive comes before the surface exists, so the start stays pending until
        // createSurface, and the audio failure comes from that pending start.
        RecorderManager.startLive(path("a.mp4"), "title");
        host.createSurface();
        // Matched exactly: this message ends in a full-width exclamation mark after the ASCII one,
        // unlike the message in the failing-microphone test.
        waitFor("onRecordFailed(-3, Audio recorder start failed!！)");
        Host.idleFor(300);
        // 300 ms more with no onRecordBegin: the failed pending start does not go on to begin.
        assertFalse(calls.toString(), calls.hasPrefix("onRecordBegin("));
        assertFalse(RecorderManager.isLiving());
    }

    @Test
    public void refusesASecondStartAndReportsAnUnwritablePath() {
        prepare();
        RecorderManager.startLive(path("a.mp4"), "title");
        waitFor("onRecordBegin(1, )");
        // A second start while a.mp4 records is refused with -4 and does not create b.mp4, checked
        // once the first recording has ended.
        RecorderManager.startLive(path("b.mp4"), "title");
        waitFor("onRecordFailed(-4, 录制进行中..)");
        RecorderManager.stopRecord();
        waitFor("onRecordEnd(1, )");
        assertFalse(new File(path("b.mp4")).exists());

        // A path whose directories do not exist is reported through onRecordBegin with -8, not
        // through onRecordFailed, and leaves the manager not living.
        RecorderManager.startLive(path("missing/dir/c.mp4"), "title");
        waitFor("onRecordBegin(-8, 打开文件或连接服务器失败！)");
        assertFalse(RecorderManager.isLiving());
    }

    @Test
    public void clampsTheSpeedAndPassesItToTheEngine() {
        prepare();
        // The five-argument startLive passes a speed; 25 reaches the engine as 10.0.
        RecorderManager.startLive(path("a.mp4"), "title", "content", "", 25);
        waitFor("onRecordBegin(1, )");
        assertEquals(10.0, host.engine().getSpeed(), 0);
        RecorderManager.stopRecord();
        waitFor("onRecordEnd(1, )");

        // A locale with its own digits and decimal sign does not change what the engine reads.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            RecorderManager.startLive(path("b.mp4"), "title", "content", "", 2);
            // A count of two, because calls still holds the onRecordBegin of the first run.
            assertTrue(Host.idleUntil(() -> calls.count("onRecordBegin(1, )") == 2, 5000));
            assertEquals(2.0, host.engine().getSpeed(), 0);
        } finally {
            // Restored in finally so a failed assertion does not leave ar-EG as the default for
            // later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void writesNothingWhilePaused() throws Exception {
        prepare();
        // -1 before any recording, since there is nothing to pause.
        assertEquals(-1, RecorderManager.onPauseLocal());
        RecorderManager.startLive(path("a.mp4"), "title");
        waitFor("onRecordBegin(1, )");
        Host.idleFor(300);
        // 0 for the first pause of a running recording, -1 for a second pause while already
        // paused.
        assertEquals(0, RecorderManager.onPauseLocal());
        assertTrue(RecorderManager.isPausing());
        assertEquals(-1, RecorderManager.onPauseLocal());
        // Lets status reports queued before the pause arrive, so written counts only those.
        Host.idleFor(100);
        int written = calls.count("onGetRecordStatus(");
        Host.idleFor(600);
        assertEquals(written, calls.count("onGetRecordStatus("));
        // Continuing returns 0, and status reports resume within 2000 ms.
        assertEquals(0, RecorderManager.onContinueLocal());
        assertFalse(RecorderManager.isPausing());
        assertTrue(Host.idleUntil(() -> calls.count("onGetRecordStatus(") > written, 2000));
        RecorderManager.stopRecord();
        waitFor("onRecordEnd(1, )");
        // -1 once the recording has stopped, since there is nothing to continue.
        assertEquals(-1, RecorderManager.onContinueLocal());
    }

    @Test
    public void savesAScreenshotOfTheAskedSize() throws Exception {
        prepare();
        String shot = path("shot.jpg");
        // Two shots asked back to back: only the first, 320x240, is written, and the second is
        // dropped, as the check after 300 ms shows.
        RecorderManager.screenshot(false, shot, 320, 240, 90);
        RecorderManager.screenshot(false, path("second.jpg"), 100, 100, 90);
        waitFor("onScreenShot(1, " + shot + ")");
        byte[] jpeg = Files.readAllBytes(new File(shot).toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the bounds, which are enough to check the asked size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals(320, options.outWidth);
        assertEquals(240, options.outHeight);
        Host.idleFor(300);
        assertFalse(new File(path("second.jpg")).exists());

        // A shot that cannot be saved is reported as a failure, not with its path.
        File notADirectory = folder.newFile("file");
        RecorderManager.screenshot(false, new File(notADirectory, "shot.jpg").getPath(), 320, 240, 90);
        waitFor("onScreenShot(-1, null)");
    }

    @Test
    public void controlsTheCamera() {
        prepare();
        Camera camera = host.view().camera;
        Camera.Parameters parameters = camera.getParameters();
        // The lists the library reads for flash modes and color effects are set through the raw
        // parameter strings.
        parameters.set("flash-mode-values", "off,torch");
        parameters.set("effect-values", "none,mono,sepia");
        camera.setParameters(parameters);

        // setFlashMode(true) ends in torch, one of the listed modes.
        assertTrue(RecorderManager.setFlashMode(true));
        assertTrue(RecorderManager.getFlashMode());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(Arrays.asList("none", "mono", "sepia"), RecorderManager.getSupportedColorEffects());
        RecorderManager.setColorEffect("mono");
        assertEquals("mono", camera.getParameters().getColorEffect());
        // The range is -6 to 6, so 7 is rejected below and the value stays at -6.
        assertEquals(-6, RecorderManager.getMinExposureCompensation());
        assertEquals(6, RecorderManager.getMaxExposureCompensation());
        assertTrue(RecorderManager.setExposureCompensation(-6));
        assertEquals(-6, RecorderManager.getExposureCompensation());
        assertFalse(RecorderManager.setExposureCompensation(7));
        assertEquals(-6, RecorderManager.getExposureCompensation());
        RecorderManager.cameraAutoFocus();
        // The autofocus request is checked after 50 ms of idling.
        Host.idleFor(50);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        List<Camera> zoomed = new ArrayList<>();
        // Collects every camera handed to the zoom handler; after the switch it must hold only the
        // newly opened camera.
        RecorderManager.setCameraZoomHandler(new ICameraZoomHandler() {
            public void setMainCamera(Camera c) {
                zoomed.add(c);
            }

            public void initializeZoom() {
            }

            public void setZoomState(int state) {
            }

            public int getZoomValue() {
                return 0;
            }
        });
        assertFalse(RecorderManager.isFaceFront());
        assertTrue(RecorderManager.switchCamera());
        assertTrue(RecorderManager.isFaceFront());
        // The camera in use before the switch is released by it.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Arrays.asList(host.view().camera), zoomed);
        assertTrue(shadowOf(host.view().camera).isPreviewing());

        // A switch to a camera that cannot be configured fails, and the next switch is not refused.
        host.deliverFrame();
        // Without preview-size-values the next camera gets no preview size, so this switch returns
        // false; with 640x480 listed again, the following switch succeeds.
        parameters.remove("preview-size-values");
        assertFalse(RecorderManager.switchCamera());
        parameters.set("preview-size-values", "640x480");
        assertTrue(RecorderManager.switchCamera());
    }

    @Test
    public void handsBeautyAndFiltersToTheRenderer() {
        prepare();
        // The view's renderer, whose fields show what RecorderManager handed it.
        GL2Renderer renderer = ReflectionHelpers.getField(host.view(), "renderer");
        RecorderManager.setBeautifyLevel(2);
        RecorderManager.enableBeautify(true);
        assertTrue(RecorderManager.isBeautifyEnabled());
        // While beautify is on, beautyLevels holds the level followed by BASE_FILTER_ID_BEAUTIFY;
        // turned off, only the level remains, as checked below.
        assertArrayEquals(new int[]{2, RecorderManager.BASE_FILTER_ID_BEAUTIFY}, ReflectionHelpers.getField(renderer, "beautyLevels"));
        RecorderManager.setBeautifyLevel(1);
        // A new level reaches the renderer at once.
        assertEquals(1, renderer.getBeautyLevel());
        RecorderManager.enableBeautify(false);
        assertArrayEquals(new int[]{1}, ReflectionHelpers.getField(renderer, "beautyLevels"));

        // Filter id gray at alpha 0.5: the renderer gets alpha 0.5 and a filter whose first entry
        // is 0.299, the red weight of the common luma formula.
        RecorderManager.setColorEffect(String.valueOf(RecorderManager.BASE_FILTER_ID_GRAY), "none", 0.5);
        assertEquals(0.5f, ReflectionHelpers.<Float>getField(renderer, "filterAlpha"), 0);
        assertEquals(0.299f, ReflectionHelpers.<float[]>getField(renderer, "filter")[0], 0);

        RecorderManager.setBeautifyLevel(4);
        RecorderManager.startLive(path("a.mp4"), "title");
        waitFor("onRecordBegin(1, )");
        // A level set before startLive reaches the engine after the recording begins.
        assertTrue(Host.idleUntil(() -> host.engine().getBeautifyLevel() == 4, 2000));
        // Low beautify is refused while recording.
        assertFalse(RecorderManager.enableDeviceLowBeautify(true));
    }

    @Test
    public void switchesToALowPreviewSizeForLowBeautyWhenNotRecording() {
        prepare();
        Camera camera = host.view().camera;
        Camera.Parameters parameters = camera.getParameters();
        // Three preview sizes, so 640x360 is there as the low size.
        parameters.set("preview-size-values", "640x360,640x480,1280x720");
        camera.setParameters(parameters);
        // Refused while beautify is off, accepted once it is on.
        assertFalse(RecorderManager.enableDeviceLowBeautify(true));
        RecorderManager.enableBeautify(true);
        assertTrue(RecorderManager.enableDeviceLowBeautify(true));
        assertTrue(RecorderManager.isDeviceLowBeautifyEnabled());
        // Both the camera and the view's preview size move to height 360.
        assertEquals(360, camera.getParameters().getPreviewSize().height);
        assertEquals(360, host.view().getPreviewSize().getHeight());

        // A preview that cannot be reconfigured is reported, and the camera is not left busy.
        host.deliverFrame();
        parameters.remove("preview-size-values");
        // Turning low beautify off still returns true; the failed reconfiguration arrives later as
        // onCamera with -2.
        assertTrue(RecorderManager.enableDeviceLowBeautify(false));
        assertTrue(calls.toString(), Host.idleUntil(() -> calls.hasPrefix("onCamera(-2, "), 2000));
        assertTrue(RecorderManager.switchCamera());
    }

    @Test
    public void carriesTheEncoderConfigurationToTheEngine() throws Exception {
        RecorderConfig config = new RecorderConfig();
        config.setVideoSize(854, 480);
        // 60 fps is asked, but the engine gets 30.
        config.setFrameRate(60);
        config.setBitrate(500 * 1000);
        config.setAudioConfig(2, 48000, 96 * 1000);
        config.setEnableHW(false);
        RecorderManager.setEncoderConfig(config);
        prepare();
        int[] video = host.engine().getVideoParams();
        assertEquals(854, video[0]);
        assertEquals(480, video[1]);
        assertEquals(30, video[2]);
        assertEquals(500 * 1000, video[3]);
        // Audio parameters in engine order: channels, sample rate, 16 bits per sample, bitrate.
        assertArrayEquals(new int[]{2, 48000, 16, 96 * 1000}, host.engine().getAudioParams());
        // Option 6 is 0 with hardware encoding disabled.
        assertEquals(Integer.valueOf(0), host.engine().getOption(6));
        // getOutSize gives the height first: 480, then 854.
        assertArrayEquals(new int[]{480, 854}, RecorderManager.getOutSize());
        // The preview view's size is the camera's 640x480 turned upright, 480 by 640, not the
        // output size.
        int[] sizes = RecorderManager.getPreviewVideoViewSize();
        assertEquals(480, sizes[0]);
        assertEquals(640, sizes[1]);
        StandInContainer.Info info = recordShortly();
        assertEquals(854, info.width);
        assertEquals(480, info.height);
    }

    @Test
    public void appliesAConfigurationChangedWhilePreviewing() throws Exception {
        RecorderConfig config = new RecorderConfig();
        config.setFrameRate(15);
        config.setBitrate(500 * 1000);
        RecorderManager.setEncoderConfig(config);
        prepare();
        // The same config object, changed after prepare and set again, reaches the engine at once.
        config.setFrameRate(25);
        config.setBitrate(1800 * 1000);
        RecorderManager.setEncoderConfig(config);
        int[] video = host.engine().getVideoParams();
        assertEquals(25, video[2]);
        assertEquals(1800 * 1000, video[3]);
        // 600 ms of previewing at the new rate comes before the recording whose frame rate is
        // read.
        Host.idleFor(600);
        assertEquals(25, recordShortly().frameRate);
    }

    @Test
    public void deprecatedConfigurationChoosesTheFrontCamera() throws Exception {
        // setEncoderConfig accepts a LiveConfig, and its front flag makes prepare open the front
        // camera.
        LiveConfig config = new LiveConfig();
        config.setFront(true);
        config.setFrameRate(15);
        config.setVideoSize(480, 480);
        RecorderManager.setEncoderConfig(config);
        prepare();
        assertTrue(RecorderManager.isFaceFront());
        assertEquals(15, host.engine().getVideoParams()[2]);
        StandInContainer.Info info = recordShortly();
        assertEquals(480, info.width);
        assertEquals(480, info.height);
    }

    @Test
    public void drawsTheOsdIntoTheRecording() throws Exception {
        prepare();
        TextView[] label = new TextView[1];
        // getOSDView keeps its TextView in label so its laid-out width can be compared with the
        // overlay in the file.
        OSDBuilder builder = new OSDBuilder(host.activity) {
            @Override
            protected View getOSDView(android.content.Context context) {
                label[0] = new TextView(context);
                label[0].setText("OSD");
                return label[0];
            }

            @Override
            protected void onRefreshOSDView(View view) {
            }

            @Override
            protected void cleanUp() {
            }
        };
        RecorderManager.registerOSD(builder);
        assertTrue(RecorderManager.isOsded());
        String path = path("a.mp4");
        // 1000 ms of recording gives the overlay time to be drawn into the file.
        record(path, 1000);
        StandInContainer.Info info = StandInContainer.read(path);
        assertTrue(info.overlayRecords > 0);
        // A 640x480 frame draws the label at DENSITY_HIGH on this 160 dpi screen: 1.5 times as wide.
        assertEquals(label[0].getWidth() * 1.5, info.overlayWidth, 4);

        // Registered again while the preview is hidden, the OSD still replaces its container.
        host.view().setVisibility(View.INVISIBLE);
        RecorderManager.registerOSD(builder);
        // Exactly one RotateRelativeLayout among the view's children; two would mean the old
        // container was kept beside the new one.
        int containers = 0;
        for (int i = 0; i < host.view().getChildCount(); i++) {
            containers += host.view().getChildAt(i) instanceof RotateRelativeLayout ? 1 : 0;
        }
        assertEquals(1, containers);
    }

    @Test
    public void mutesAndMixesAudioInTheEngine() throws Exception {
        prepare();
        // Mute is set both in the manager and in the engine.
        RecorderManager.setMute(true);
        assertTrue(RecorderManager.isMute());
        assertTrue(host.engine().isMute());
        // With mixing off, setting 80 leaves getMixFactor at 50.
        RecorderManager.setMixFactor(80);
        assertEquals(50, RecorderManager.getMixFactor());
        RecorderManager.enableMixAudio(true);
        assertTrue(host.engine().isMixAudio());
        // Once mixing is on, 180 is handed to the engine as 1.0.
        RecorderManager.setMixFactor(180);
        assertEquals(1.0, host.engine().getMixFactor(), 0);
        String path = path("a.mp4");
        record(path, 700);
        StandInContainer.Info info = StandInContainer.read(path);
        assertTrue(info.audioSamples > 0);
        // Muted, the file has audio samples, but every one is zero.
        assertEquals(0, info.nonZeroSamples);
        // Mixing is turned off so later tests do not start with it on.
        RecorderManager.enableMixAudio(false);
    }

    @Test
    public void handsPreviewFramesToTheApp() {
        // Custom data set before the preview exists is not a crash.
        RecorderManager.setCustomData(new ICustomData() {
        });
        prepare();
        List<String> frames = new ArrayList<>();
        RecorderManager.setPreviewCallBack(new IRecorderPreivewCallBack() {
            @Override
            public void onPreviewFrame(byte[] nv21, int width, int height) {
                // Each frame is logged as length, then width x height; a null buffer counts as
                // length 0.
                frames.add((null == nv21 ? 0 : nv21.length) + " " + width + "x" + height);
            }
        });
        Camera camera = host.view().camera;
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // No frame reaches the app until enableFaceUnity(true).
        assertTrue(frames.isEmpty());
        RecorderManager.enableFaceUnity(true);
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        shadowOf(camera).invokePreviewCallback(new byte[10]);
        // 460800 = 640 * 480 * 3 / 2, an NV21 frame of the 640x480 preview; the 10-byte buffer
        // arrives as null with size 0x0.
        assertEquals(Arrays.asList("460800 640x480", "0 0x0"), frames);

        // The front camera previews at a larger size: its frames fill a buffer of that size.
        Camera front = Camera.open(1);
        Camera.Parameters parameters = front.getParameters();
        parameters.set("preview-size-values", "320x240,960x720");
        front.setParameters(parameters);
        front.release();
        assertTrue(RecorderManager.switchCamera());
        // The larger listed size, 960x720, is chosen.
        assertEquals(720, host.view().getPreviewSize().getHeight());
        shadowOf(host.view().camera).invokePreviewCallback(new byte[960 * 720 * 3 / 2]);
        // 1036800 = 960 * 720 * 3 / 2; it is the third entry, after the two frames above.
        assertEquals("1036800 960x720", frames.get(2));
    }

    @Test
    public void followsDisplayAndCameraOrientation() {
        prepare();
        // With the display at its default rotation, the output and the camera's display
        // orientation are both 90.
        assertEquals(90, RecorderManager.getOutOrientation());
        assertEquals(90, shadowOf(host.view().camera).getDisplayOrientation());
        RecorderManager.setOrientation(90);
        // setOrientation(90) with the camera's 90 gives a total of 180.
        assertEquals(180, host.view().getTotalRotation());
        RecorderManager.startLive(path("a.mp4"), "title");
        waitFor("onRecordBegin(1, )");
        // The engine gets the total rotation as option 5 when the recording starts.
        assertEquals(Integer.valueOf(180), host.engine().getOption(5));
        RecorderManager.setOrientation(180);
        // setOrientation(180) during the recording leaves the total at 180.
        assertEquals(180, host.view().getTotalRotation());
        RecorderManager.stopRecord();
        waitFor("onRecordEnd(1, )");

        shadowOf(host.activity.getWindowManager().getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_90);
        RecorderManager.onOrientationChanged();
        // With the display turned to ROTATION_90, the camera's display orientation drops from 90
        // to 0.
        assertEquals(0, shadowOf(host.view().camera).getDisplayOrientation());
    }

    @Test
    public void rebuildsTheRendererForACropTarget() {
        prepare();
        GL2Renderer renderer = ReflectionHelpers.getField(host.view(), "renderer");
        // Waits for the renderer to be built at the preview width, 640.
        assertTrue(Host.idleUntil(() -> renderer.width == 640, 2000));
        RecorderManager.setCameraTarget(new RectF(10, 20, 110, 220));
        // Asked 10, 20, 110, 220, the stored target ends at right 100 and bottom 200, while the
        // renderer is rebuilt at 100x200, the width and height of the asked rectangle.
        assertEquals(new RectF(10, 20, 100, 200), RecorderManager.cameraTarget);
        assertTrue(Host.idleUntil(() -> renderer.width == 100 && renderer.height == 200, 2000));
        // A null target brings the renderer back to 640.
        RecorderManager.setCameraTarget(null);
        assertTrue(Host.idleUntil(() -> renderer.width == 640, 2000));

        RecorderManager.setCameraTargetOff(5f);
        assertEquals(5f, RecorderManager.cameraTargetOffset, 0);
        ArrayList<RectF> rects = new ArrayList<>(Arrays.asList(new RectF(1, 2, 3, 4), null));
        assertTrue(RecorderManager.setShowList(rects));
        // Each rectangle fills four floats of showRects, and the null entry becomes four zeros.
        assertArrayEquals(new float[]{1, 2, 3, 4, 0, 0, 0, 0}, RecorderManager.showRects, 0);
        assertTrue(RecorderManager.enableMixEncode(true));
        assertTrue(RecorderManager.mixEncode);
    }

    private static class ListenerCalls extends Host.Calls implements IRecorderListener {
        @Override
        public void onReconnection(int what, String msg) {
            // Uses the same name(what, msg) form as the other callbacks, so waitFor can match it.
            add("onReconnection(" + what + ", " + msg + ")");
        }
    }

    @Test
    public void restoredLiveRetriesUntilTheReconnectWindowCloses() {
        // Replaced before prepare so the library gets a listener that logs onReconnection.
        calls = new ListenerCalls();
        prepare();
        // A 200 ms window, which the message below gives in whole seconds: 0.
        RecorderManager.setReconnectionTimeOut(200);
        // What an earlier, licensed live run that was interrupted left behind.
        host.activity.getSharedPreferences("livingConfig", 0).edit()
                .putString("liveidstr", "42").putString("rtmpstr", "rtmp://localhost/live/demo").commit();
        // Restoring finds the saved live id and address and starts reconnecting; as no connection
        // is made within 200 ms, it ends with -23.
        assertTrue(RecorderManager.onRestoreInstanceState(host.activity));
        waitFor("onReconnection(-23, 重连超时,0秒依然未连接成功!)");
        assertFalse(RecorderManager.isLiving());
        // Afterwards the manager is not living, and its RTMP address is empty.
        assertEquals("", RecorderManager.getLivingRtmp());
        // Puts back a 30 s timeout so later tests do not run with 200 ms.
        RecorderManager.setReconnectionTimeOut(30 * 1000);
    }

    @Test
    public void exitReleasesEverythingAndPreparesAgain() {
        prepare();
        CameraTextureView first = host.view();
        Camera camera = first.camera;
        // A rotation just before the exit: its restart, 50 ms later, finds nothing to restart.
        first.dispatchConfigurationChanged(new Configuration());
        RecorderManager.onExit();
        Host.idleFor(100);
        assertTrue(shadowOf(camera).isReleased());
        // Exit empties the container and the view, leaves no receiver for RECORDER_MESSAGE and
        // clears the media players.
        assertEquals(0, host.container.getChildCount());
        assertEquals(0, first.getChildCount());
        assertFalse(RecorderManager.isLiving());
        assertNull(RecorderManager.getMediaPlayers());
        assertTrue(shadowOf(host.activity.getApplication())
                .getReceiversForIntent(new Intent("com.rd.recorder.RECORDER_MESSAGE")).isEmpty());
        // A new listener, so the second run's callbacks are matched without the first run's.
        calls = new Host.Calls();
        prepare();
        // A second prepare builds a new view, and recording works on it.
        assertTrue(host.view() != first);
        record(path("a.mp4"), 300);
    }
}
