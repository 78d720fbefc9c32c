/*
 * Tests RdMediaPlayer on a file written with StandInContainer. It covers asynchronous preparation,
 * the playback position, pause, seek and completion, and how the player is bound to the prepared
 * view's recorder through its mix target. Listener calls are noted as strings in events, and the
 * test polls that list with Host.idleUntil.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RdMediaPlayer on a file of the engine stand-in, mixed into a prepared view's recording.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Synchronized because the listener callbacks and the test's polling need not run on the same
     * thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * Registers every listener before prepareAsync, so no event from preparation is missed.
     */
    private RdMediaPlayer player(String path) throws Exception {
        RdMediaPlayer player = new RdMediaPlayer();
        player.setDataSource(path);
        player.setPreparedListener(mp -> events.add("prepared " + mp.getVideoWidth() + "x" + mp.getVideoHeight()));
        player.setProgressListener(position -> events.add("progress"));
        player.setCompletionListener(mp -> events.add("completed"));
        player.setErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
        player.prepareAsync();
        return player;
    }

    @Test
    public void playsAFileAndIsMixedIntoTheRecording() throws Exception {
        Host host = new Host();
        RecorderManager.initilize(host.activity, "key", "secret", null);
        RecorderManager.onPrepare(host.container, new Host.Calls());
        String path = new File(folder.getRoot(), "mix.mp4").getPath();
        StandInContainer file = new StandInContainer(path, new int[]{320, 240, 25}, new int[]{1, 8000, 16, 64000});
        file.writeVideo(0, new int[]{-1, -1, -1, -1}, null);
        file.writeAudio(0, new short[8000], 8000, false);
        // Closing finishes the file before the player opens it.
        file.close();

        RdMediaPlayer player = player(path);
        assertTrue(events.toString(), Host.idleUntil(() -> events.contains("prepared 320x240"), 2000));
        // The player reports the file as 1000 ms long.
        assertEquals(1000, player.getDuration());
        // Preparing alone binds the player to the view's recorder, before any mix target is set.
        assertArrayEquals(new Object[]{player}, host.engine().getBoundPlayers());
        player.setMixVideoTarget(new RectF(0, 0, 0.5f, 0.5f));
        // The target reaches the player's shadow as left, top, right and bottom fractions.
        assertArrayEquals(new float[]{0, 0, 0.5f, 0.5f}, ((ShadowRdMediaPlayer) Shadow.extract(player)).getMixTarget(), 0);

        player.start();
        assertTrue(player.isPlaying());
        assertTrue(Host.idleUntil(() -> events.contains("progress"), 2000));
        player.pause();
        int paused = player.getCurrentPosition();
        // After a pause the position lies strictly inside the file, and it does not move during
        // 200 ms of idling.
        assertTrue(paused > 0 && paused < 1000);
        Host.idleFor(200);
        assertEquals(paused, player.getCurrentPosition());
        assertFalse(events.contains("completed"));
        // Seeking to 900 of 1000 ms leaves a short tail, so completion comes within the 2 s wait.
        player.seekTo(900);
        player.start();
        assertTrue(events.toString(), Host.idleUntil(() -> events.contains("completed"), 2000));
        assertFalse(player.isPlaying());

        // Clearing the mix target unbinds the player from the recorder.
        player.setMixVideoTarget(null);
        assertEquals(0, host.engine().getBoundPlayers().length);
        player.release();
        assertEquals(-1, player.getCurrentPosition());
    }

    @Test
    public void reportsAnErrorForAMissingFile() throws Exception {
        RdMediaPlayer player = player(new File(folder.getRoot(), "missing.mp4").getPath());
        // A missing file is reported through the error listener; prepareAsync itself returned
        // without throwing.
        assertTrue(events.toString(), Host.idleUntil(() -> events.contains("error 1 -1004"), 2000));
        player.setMixVideoTarget(new RectF(0, 0, 1, 1));
        // Setting a target on the failed player leaves getMediaPlayers at null, not an empty
        // array.
        assertEquals(null, RecorderManager.getMediaPlayers());
        player.release();
    }
}
