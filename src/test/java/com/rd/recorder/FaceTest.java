/*
 * Tests face-driven sticker drawing through RecorderManager on a prepared view. A sticker folder
 * is loaded with reloadFlash, a face is reported through the camera's face listener, and the test
 * reads the view's faceBitmap. Folders are built in a temporary directory, and Host.reset clears
 * the shared recorder state after each test.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Face detection drawing the sticker animation of a folder around the detected face.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * Writes a 10x10 PNG filled with one colour, creating parent folders so frame paths such as
     * a/a_0.png can be written.
     */
    private static void png(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Camera.Face[] face() {
        Camera.Face face = new Camera.Face();
        // Camera face coordinates run from -1000 to 1000 on each axis, so this rectangle sits in
        // the centre of the frame.
        face.rect = new Rect(-200, -200, 200, 200);
        face.score = 100;
        return new Camera.Face[]{face};
    }

    private void detect(Camera.Face[] faces) {
        // Reads the listener from the camera's private field and calls it directly, as the camera
        // would on a detection.
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(host.view().camera, "mFaceListener");
        listener.onFaceDetection(faces, host.view().camera);
        // Runs the work the detection posted to the main looper, so faceBitmap is updated before
        // the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void prepare() {
        host = new Host();
        host.prepare(new Host.Calls(), null);
    }

    private File sticker() throws Exception {
        File sticker = folder.newFolder("sticker");
        // One item of two frames with a 100 ms frame duration; frame 0 is red and frame 1 blue.
        Files.write(new File(sticker, "params.json").toPath(), ("{\"frameDuration\":100,\"itemList\":[{\"id\":\"a\","
                + "\"width\":100,\"height\":100,\"frames\":2,\"type\":1,\"position\":[0.1,0.1]}]}").getBytes("UTF-8"));
        png(new File(sticker, "a/a_0.png"), Color.RED);
        png(new File(sticker, "a/a_1.png"), Color.BLUE);
        return sticker;
    }

    private int centre() {
        // The centre of the 240x320 face bitmap, which the sticker covers.
        return host.view().faceBitmap.getPixel(120, 160);
    }

    @Test
    public void drawsTheAnimationFramesAtTheFace() throws Exception {
        File sticker = sticker();
        prepare();
        // Face drawing stays off until a sticker folder is loaded.
        assertFalse(RecorderManager.isFacing());
        RecorderManager.reloadFlash(sticker.getPath());
        assertTrue(RecorderManager.isFacing());

        detect(face());
        Bitmap first = host.view().faceBitmap;
        // The 480x640 face image is returned at half size; the face's centre is its centre.
        assertEquals(240, first.getWidth());
        assertEquals(320, first.getHeight());
        int color = centre();
        // Which frame shows depends on elapsed time, so either colour is accepted.
        assertTrue(Integer.toHexString(color), color == Color.RED || color == Color.BLUE);
        // Outside the sticker the bitmap stays transparent.
        assertEquals(0, Color.alpha(first.getPixel(10, 10)));

        // Advancing the main looper by one frame duration moves the animation to the other frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        detect(face());
        int next = centre();
        assertNotEquals(Integer.toHexString(next), color, next);
        assertTrue(next == Color.RED || next == Color.BLUE);

        // A detection with no faces clears the face bitmap.
        detect(new Camera.Face[0]);
        assertNull(host.view().faceBitmap);
        RecorderManager.enableFacing(true);
        assertTrue(RecorderManager.isFacing());
        RecorderManager.enableFacing(false);
        // Disabling twice is accepted and leaves face drawing off.
        RecorderManager.enableFacing(false);
        assertFalse(RecorderManager.isFacing());
    }

    @Test
    public void aFolderWithoutParamsOrFramesDoesNotOpen() throws Exception {
        prepare();
        // An empty folder has neither params.json nor frames, so nothing loads.
        RecorderManager.reloadFlash(folder.newFolder("empty").getPath());
        // Nothing plays, so the main looper goes idle.
        assertFalse(ReflectionHelpers.<PlaybackDriver>getStaticField(FaceOverlay.class, "renderer").isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        detect(face());
        // Alpha 0 at the centre means no sticker was drawn on the face.
        assertEquals(0, Color.alpha(centre()));
        // A valid folder loaded after the failed one still plays.
        RecorderManager.reloadFlash(sticker().getPath());
        detect(face());
        assertTrue(centre() == Color.RED || centre() == Color.BLUE);

        // Parameters that list no items do not open either, after an animation that played.
        File noFrames = folder.newFolder("noFrames");
        Files.write(new File(noFrames, "params.json").toPath(), "{\"frameDuration\":100,\"itemList\":[]}".getBytes("UTF-8"));
        // This replaces the playing sticker, and with an empty itemList nothing is drawn
        // afterwards.
        RecorderManager.reloadFlash(noFrames.getPath());
        detect(face());
        assertEquals(0, Color.alpha(centre()));
    }
}
