/*
 * Checks rules of helper classes that need no camera or preview: how Recorder.getErrorInfo unpacks
 * a negative engine code, which device models DeviceSupport ranks lower, when ShakeSensor reports
 * a shake, and how FrameItem reads sticker JSON. Each test works on the class directly.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

/**
 * Rules of the library's own classes that its API rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void decodesPackedEngineErrors() {
        NativeErrorInfo info = Recorder.getErrorInfo(-((3 << 16) | 8));
        assertEquals(-15, info.appResult);
        assertEquals("视频编码失败！", info.errorInfo);
        assertEquals(-201, Recorder.getErrorInfo(-((1 << 16) | 10056)).appResult);
        NativeErrorInfo unknown = Recorder.getErrorInfo(-((7 << 16) | 77));
        assertEquals(-77, unknown.appResult);
        assertEquals(7, unknown.nativeErrorLine);
        // -5 has no upper bits, so it is not decoded: result 0 and empty text.
        NativeErrorInfo unpacked = Recorder.getErrorInfo(-5);
        assertEquals(0, unpacked.appResult);
        assertEquals("", unpacked.errorInfo);
    }

    @Test
    public void listedDevicesGetTheLowerSupportLevel() {
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setModel("GT-N7100");
        // The listed GT-N7100 gets level 1; the GT-I9300 of the same brand is not listed and gets
        // 2.
        assertEquals(1, DeviceSupport.getSupportLevel());
        ShadowBuild.setModel("GT-I9300");
        assertEquals(2, DeviceSupport.getSupportLevel());
    }

    private static SensorEvent accelerometer(Sensor sensor, float x, float y, float z) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build();
    }

    @Test
    public void shakesOnceTheDeviceRestsAfterMoving() {
        final int[] shakes = {0};
        ShakeSensor sensor = ShakeSensor.getInstance(RuntimeEnvironment.getApplication());
        sensor.setListener(() -> shakes[0]++);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The first reading is only a baseline.
        sensor.onSensorChanged(accelerometer(accelerometer, 0, 0, 9));
        // A change below 1.4 m/s² is no movement.
        sensor.onSensorChanged(accelerometer(accelerometer, 1, 0, 9));
        // 600 ms of rest with no movement before it still gives no shake.
        Host.sleep(600);
        sensor.onSensorChanged(accelerometer(accelerometer, 1, 0, 9));
        assertEquals(0, shakes[0]);
        // Moving, then resting: the shake comes once the rest lasted over 500 ms (of the wall clock).
        sensor.onSensorChanged(accelerometer(accelerometer, 4, 3, 9));
        sensor.onSensorChanged(accelerometer(accelerometer, 4, 3, 9));
        Host.sleep(300);
        // 300 ms of rest is not yet enough.
        sensor.onSensorChanged(accelerometer(accelerometer, 4, 3, 9));
        assertEquals(0, shakes[0]);
        Host.sleep(300);
        sensor.onSensorChanged(accelerometer(accelerometer, 4, 3, 9));
        sensor.onSensorChanged(accelerometer(accelerometer, 4, 3, 9));
        // After 600 ms of rest in total, the two readings give one shake, not two.
        assertEquals(1, shakes[0]);
        sensor.recycle();
    }

    @Test
    public void readsStickerItemsFromJson() throws Exception {
        // With no type, layout is 1 and anchor 0; id goes to name, and position is read as two
        // doubles.
        FrameItem picture = new FrameItem(new JSONObject("{\"id\":\"a\",\"width\":10,\"height\":20,\"position\":[0.25,0.5]}"));
        assertEquals("a", picture.name);
        assertEquals(1, picture.layout);
        assertEquals(0, picture.anchor);
        assertArrayEquals(new double[]{0.25, 0.5}, picture.position, 0);
        // type 2 and pPoint 5 give layout 2 and anchor 5; with no position, it stays null.
        FrameItem mark = new FrameItem(new JSONObject("{\"id\":\"b\",\"width\":10,\"height\":20,\"type\":2,\"pPoint\":5}"));
        assertEquals(2, mark.layout);
        assertEquals(5, mark.anchor);
        assertNull(mark.position);
        // Without height the item is still built without throwing; width is read, but name stays
        // null although id is present.
        FrameItem broken = new FrameItem(new JSONObject("{\"width\":10,\"id\":\"c\"}"));
        assertEquals(10, broken.width);
        assertNull(broken.name);
    }
}
