/*
 * Tests RecorderManager's static entry points that work without a running preview: initialisation
 * and logging, the permission check, live starts, saved live state in shared preferences, file
 * marking, backend calls and clamped settings. setUp builds a new Host for each test, which grants
 * the permissions and adds the cameras. tearDown resets the manager's static settings so that
 * tests do not see each other's values.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import com.rd.http.AsyncHttpResponseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The jobs of RecorderManager that need no running preview.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    /**
     * Records callbacks as strings, so tests can compare whole sequences or look for single
     * entries.
     */
    private final Host.Calls calls = new Host.Calls();

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void initialisesOnlyWithAKeyAndSecretAndLogsToTheLogDir() throws Exception {
        String dir = folder.getRoot().getPath();
        // Both a key and a secret are required; an empty key or a null secret is rejected.
        assertFalse(RecorderManager.initilize(host.activity, "", "secret", dir));
        assertFalse(RecorderManager.initilize(host.activity, "key", null, dir));
        assertTrue(RecorderManager.initilize(host.activity, "key", "secret", dir));
        RecorderManager.setDebugable(true);
        assertTrue(RecorderManager.isDebugable());
        RecorderManager.setDebugable(false);
        // With a log directory given, calls are written to recorder.log in it, and a null argument
        // appears as the text null.
        RecorderManager.startLive(null, "title");
        String log = new String(Files.readAllBytes(new File(dir, "recorder.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("startLive:null"));
    }

    @Test
    public void missingPermissionsGiveNoView() {
        // Takes back the camera and microphone permissions that Host granted.
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RecorderManager.onPrepare(host.container, calls);
        // No preview view is added to the container.
        assertEquals(0, host.container.getChildCount());
        assertTrue(calls.toString(), calls.has("onPermissionFailed(-101, 未获得相机、录音权限，前往系统设置打开权限)"));
    }

    @Test
    public void liveByUrlOrUidEndsAtTheLicenceCheck() {
        RecorderManager.initilize(host.activity, "key", "secret", null);
        RecorderManager.onPrepare(host.container, calls);
        RecorderManager.startLive("rtmp://localhost/live/demo", "title");
        RecorderManager.startLive("rtsp://localhost/live/demo", "title");
        RecorderManager.startLive("user42", "title");
        // Each start fails at once, before any idling: rtmp and rtsp URLs both get the Url
        // message, a bare id gets the Uid message, and the callbacks come in call order.
        assertEquals("[onRecordFailed(-1, Url直播功能未开通,请联系我们), onRecordFailed(-1, Url直播功能未开通,请联系我们), "
                + "onRecordFailed(-1, Uid直播功能未开通,请联系我们)]", calls.toString());
        Host.idleFor(100);
        // Nothing starts later either.
        assertFalse(RecorderManager.isLiving());
        assertEquals(null, RecorderManager.getLivingRtmp());
    }

    @Test
    public void savedLiveStateIsRestoredOnceThenCleared() {
        Context context = host.activity;
        RecorderManager.initilize(context, "key", "secret", null);
        // With no saved keys there is no paused live.
        assertFalse(RecorderManager.isLivePausing(context));
        // What an earlier, licensed live run that was interrupted left behind.
        context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE).edit()
                .putString("liveidstr", "42").putString("rtmpstr", "rtmp://localhost/live/demo").commit();
        // Both keys present in livingConfig count as a paused live.
        assertTrue(RecorderManager.isLivePausing(context));
        // Restoring loads the id and the address and removes the saved state, so a second restore
        // returns false.
        assertTrue(RecorderManager.onRestoreInstanceState(context));
        assertEquals("42", RecorderManager.getLiveId());
        assertEquals("rtmp://localhost/live/demo", RecorderManager.getLivingRtmp());
        assertFalse(RecorderManager.isLivePausing(context));
        assertFalse(RecorderManager.onRestoreInstanceState(context));

        // Writes the current id and address back.
        RecorderManager.onSaveInstanceState(context);
        assertTrue(RecorderManager.isLivePausing(context));
        RecorderManager.onClearData(context);
        assertFalse(RecorderManager.isLivePausing(context));
        // After onClearData the address reads as an empty string, not null.
        assertEquals("", RecorderManager.getLivingRtmp());

        // A start message is taken as a start, not as a failed live begin that ends the saved live.
        RecorderManager.onPrepare(host.container, calls);
        context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE).edit()
                .putString("liveidstr", "42").putString("rtmpstr", "rtmp://localhost/live/demo").commit();
        // The start broadcast leaves the saved live in place, so isLivePausing is still true 50 ms
        // later.
        context.sendBroadcast(RecordMessageReceiver.createStartIntent());
        Host.idleFor(50);
        assertTrue(RecorderManager.isLivePausing(context));
    }

    @Test
    public void marksAndRecognisesAnEncryptedVideo() throws Exception {
        File video = folder.newFile("a.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3, 4, 5});
        // 1 means marked, 0 not marked and -1 unreadable; marking returns 0 on success.
        assertEquals(0, RecorderManager.apiIsRDEncyptVideo(video.getPath()));
        assertEquals(0, RecorderManager.apiRDVideoEncypt(video.getPath()));
        assertEquals(1, RecorderManager.apiIsRDEncyptVideo(video.getPath()));
        String missing = new File(folder.getRoot(), "missing.mp4").getPath();
        assertEquals(-1, RecorderManager.apiIsRDEncyptVideo(missing));
        assertEquals(-1, RecorderManager.apiRDVideoEncypt(missing));
    }

    @Test
    public void liveBackendCallsGetNoAnswer() throws Exception {
        final boolean[] answered = {false};
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(String content) {
                answered[0] = true;
            }
        };
        File picture = folder.newFile("thumb.jpg");
        Files.write(picture.toPath(), new byte[]{1});
        // None of these calls leads to an onSuccess within 200 ms, and the uploads leave the
        // picture file in place.
        RecorderManager.getLivingUid(handler, "user42");
        RecorderManager.doUploadpic(picture.getPath());
        RecorderManager.onUploadPic(picture.getPath());
        Host.idleFor(200);
        assertFalse(answered[0]);
        assertTrue(picture.exists());
    }

    @Test
    public void clampsBeautyLevelMixFactorAndUploadTimeout() {
        // The beauty level is clamped to the range 1 to 5.
        RecorderManager.setBeautifyLevel(9);
        assertEquals(5, RecorderManager.getBeautifyLevel());
        RecorderManager.setBeautifyLevel(0);
        assertEquals(1, RecorderManager.getBeautifyLevel());
        RecorderManager.setBeautifyLevel(3);

        int factor = RecorderManager.getMixFactor();
        // While audio mixing is off, setMixFactor is ignored.
        RecorderManager.setMixFactor(factor + 10);
        assertEquals(factor, RecorderManager.getMixFactor());
        RecorderManager.enableMixAudio(true);
        // Once mixing is on, the factor is clamped to the range 0 to 100.
        RecorderManager.setMixFactor(-5);
        assertEquals(0, RecorderManager.getMixFactor());
        RecorderManager.setMixFactor(150);
        assertEquals(100, RecorderManager.getMixFactor());
        RecorderManager.setMixFactor(50);
        RecorderManager.enableMixAudio(false);

        // The argument is clamped to the range 1 to 30 and multiplied by 1,000,000: 0 gives
        // 1,000,000, 100 gives 30,000,000 and 5 gives 5,000,000.
        RecorderManager.setApiLiveSetRtmpUploadPacketTimeout(0);
        assertEquals(1000 * 1000, RecorderManager.getUploadTiming());
        RecorderManager.setApiLiveSetRtmpUploadPacketTimeout(100);
        assertEquals(30 * 1000 * 1000, RecorderManager.getUploadTiming());
        RecorderManager.setApiLiveSetRtmpUploadPacketTimeout(5);
        assertEquals(5 * 1000 * 1000, RecorderManager.getUploadTiming());
    }
}
