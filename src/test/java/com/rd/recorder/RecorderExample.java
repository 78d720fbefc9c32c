/*
 * Runs one session from start to end. The host side prepares a camera preview; the app then
 * records about 1.5 s into an MP4 file, takes a screenshot during it, stops, and prints what
 * StandInContainer.read finds in the output. A final startLive to an RTMP URL shows that callback
 * before onExit.
 */
package com.rd.recorder;

import com.rd.recorder.api.RecorderConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The library's example, run under Robolectric (the Android host here) by the README's example
 * command. It prints what happens and asserts nothing: the host's part (Host) and then an app's part,
 * which uses RecorderManager's public API only.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        File dir = Files.createTempDirectory("recorder-example").toFile();
        Host.Calls calls = new Host.Calls() {
            @Override
            void add(String call) {
                super.add(call);
                // size() counts the call just added, so status callbacks are printed only while
                // fewer than 12 calls are recorded, and every other callback is printed.
                if (!call.startsWith("onGetRecordStatus") || size() < 12) {
                    System.out.println("callback " + call);
                }
            }
        };

        // The app's part.
        System.out.println("initilize -> " + RecorderManager.initilize(host.activity, "appKey", "appSecret", dir.getPath()));
        RecorderConfig config = new RecorderConfig();
        config.setVideoSize(640, 480);
        config.setFrameRate(25);
        config.setBitrate(1000 * 1000);
        RecorderManager.setEncoderConfig(config);
        RecorderManager.onPrepare(host.container, calls);
        // The window system's part: creating the GL surface completes the preparation.
        host.createSurface();
        // The result of idleUntil is ignored, so the example goes on even if a callback never
        // arrives.
        Host.idleUntil(() -> calls.has("onPrepared(1, 打开预览成功)"), 5000);

        String video = new File(dir, "demo.mp4").getPath();
        RecorderManager.startLive(video, "demo");
        Host.idleUntil(() -> calls.hasPrefix("onRecordBegin("), 5000);
        // Records for about 1000 ms before the screenshot and 500 ms after it.
        Host.idleFor(1000);
        String shot = new File(dir, "shot.jpg").getPath();
        RecorderManager.screenshot(false, shot, 320, 240, 90);
        Host.idleUntil(() -> calls.hasPrefix("onScreenShot("), 5000);
        System.out.println("screenshot " + shot + ": " + new File(shot).length() + " bytes");
        Host.idleFor(500);
        RecorderManager.stopRecord();
        Host.idleUntil(() -> calls.hasPrefix("onRecordEnd("), 5000);

        StandInContainer.Info info = StandInContainer.read(video);
        System.out.println("output " + video + ": " + new File(video).length() + " bytes, " + info.width + "x" + info.height
                + ", " + info.videoRecords + " video records, " + info.audioRecords + " audio records ("
                + info.audioSamples + " samples), " + info.durationMs + " ms");

        // RecorderManagerTest shows such a URL start ending in onRecordFailed.
        RecorderManager.startLive("rtmp://127.0.0.1/live/demo", "demo");
        Host.idleFor(100);
        RecorderManager.onExit();
        System.out.println("onExit");
    }
}
