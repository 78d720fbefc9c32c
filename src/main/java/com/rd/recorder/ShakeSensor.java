/*
 * Detects a shake from accelerometer readings and tells a listener once the motion has stopped. A
 * lazily made singleton registers itself with the sensor manager on start. Each reading is cut to
 * whole units and compared with the last one, and a change above 1.4 counts as motion. After
 * motion, readings must stay still for over 500 ms before onShake fires. While paused, every
 * reading resets the state.
 */
package com.rd.recorder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Calendar;

/**
 * 重力加速度感应</br>
 */
class ShakeSensor implements SensorEventListener {
	private static ShakeSensor instance;// 启动时再初始化
	private SensorManager sensorManager;
	private Sensor accelerometer;

	private Calendar calendar;

	private ShakeListener listener;

	private int sensitivity = 1;
	/* 上次检测时间 */
	private long lastShakeTime = 0;
	private int lastX;
	private int lastY;
	private int lastZ;
	/** 停留或移动。 要求后移动时停留指定时间后返回。 */
	private int motionState = 0;

	boolean paused = false;
	boolean shaking = false;
	boolean listening = false;

	private ShakeSensor(Context context) {
		if (null != context) {
			// 1. 获取传感器管理者
			sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
			// 2. 获取加速度感应器对象
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		}
	}

	public static ShakeSensor getInstance(Context context) {
		if (instance == null) {
			instance = new ShakeSensor(context);
		}
		return instance;
	}

	public void recycle() {
		if (null != sensorManager) {
			stop();
		}
		accelerometer = null;
		sensorManager = null;
		// Clears the singleton, so the next getInstance makes a new one.
		instance = null;
		Log.d("SensorControler", "recycle");
	}

	public void setListener(ShakeListener listener) {
		this.listener = listener;
	}

	public void start() {
		resetState();
		listening = true;
		// 3. 注册监听事件
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * 注销传感器
	 */
	public void stop() {
		sensorManager.unregisterListener(this, accelerometer);
		listening = false;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent e) {
		if (e.sensor == null) {
			return;
		}
		if (paused) {
			resetState();
			return;
		}
		int x, y, z;
		if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// 4. 读取应用的数据
			x = (int) e.values[0];
			y = (int) e.values[1];
			z = (int) e.values[2];
			// 当前时间
			calendar = Calendar.getInstance();

			long currentTime = calendar.getTimeInMillis();

			// The first reading after a reset only stores its values. Example: (0,9,0) then
			// (1,9,1) differ by sqrt(2) = 1.41, just over 1.4, which counts as motion; one axis
			// off by 1 does not.
			if (motionState != 0) {
				int deltaX = Math.abs(lastX - x);
				int deltaY = Math.abs(lastY - y);
				int deltaZ = Math.abs(lastZ - z);

				double sum = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);

				// 判断是是否有震动。
				if (sum > 1.4) {
					motionState = 2;
				} else {

					// The first still reading after motion starts the timer. onShake fires on a
					// later still reading once more than 500 ms have passed, and new motion
					// restarts the wait.
					if (motionState == 2) {
						lastShakeTime = currentTime;
						shaking = true;
					}
					if (shaking && (currentTime - lastShakeTime) > 500 && !paused) {

						shaking = false;

						if (listener != null) {
							listener.onShake();
						}
					}
					motionState = 1;
				}
			} else {
				lastShakeTime = currentTime;
				motionState = 1;
			}
			lastX = x;
			lastY = y;
			lastZ = z;
		}
	}

	private void resetState() {
		motionState = 0;
		shaking = false;
		lastX = 0;
		lastY = 0;
		lastZ = 0;
	}

	public interface ShakeListener {
		void onShake();
	}

}
