/*
 * Listens to the default accelerometer at game rate and hands each reading to native code on the
 * engine thread through AppActivity.runOnLuaThread. Readings arrive only between enable and
 * disable, which register and unregister this listener.
 */
package com.lanveria.made;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 重力感应：监听加速度传感器，把每次读数在GL线程上交给引擎。
 */
public class AppAccelerometer implements SensorEventListener {
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;

	public AppAccelerometer(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Null on a device without an accelerometer.
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void enable() {
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public void disable() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The values are copied into finals because the framework may reuse the event object after
		// this callback returns.
		final float x = event.values[0];
		final float y = event.values[1];
		final float z = event.values[2];
		final long timestamp = event.timestamp;
		// The native call runs on the engine thread, not on the sensor callback thread.
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				nativeAccelerometer(x, y, z, timestamp);
			}
		});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private static native void nativeAccelerometer(float x, float y, float z, long timestamp);
}
