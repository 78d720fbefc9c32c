package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private Host.Calls calls;

    @Before
    public void prepare() throws Exception {
        host = new Host();
        calls = new Host.Calls();
        RecorderManager.initilize(host.activity, "key", "secret", folder.getRoot().getPath());
        RecorderManager.onPrepare(host.container, calls);
        host.createSurface();
        assertTrue(calls.toString(), Host.idleUntil(() -> calls.has("onPrepared(1, 打开预览成功)"), 5000));
    }

    @After
    public void exit() {
        RecorderManager.onExit();
    }

    @Test
    public void recordsToLocalFile() throws Exception {
        String path = new File(folder.getRoot(), "a.mp4").getPath();
        RecorderManager.startLive(path, "title");
        assertTrue(calls.toString(), Host.idleUntil(() -> calls.has("onRecordBegin(1, )"), 5000));
        assertTrue(calls.toString(), Host.idleUntil(() -> calls.hasPrefix("onGetRecordStatus("), 5000));
        Host.idleFor(500);
        RecorderManager.stopRecord();
        assertTrue(calls.toString(), Host.idleUntil(() -> calls.has("onRecordEnd(1, )"), 5000));
        StandInContainer.Info info = StandInContainer.read(path);
        System.out.println("video " + info.videoRecords + " audio " + info.audioRecords + " " + info.width + "x" + info.height);
        assertTrue(info.videoRecords > 0);
        assertTrue(info.audioRecords > 0);
    }
}
