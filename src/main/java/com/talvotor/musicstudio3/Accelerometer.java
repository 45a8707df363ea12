/*
 * Registers with the sensor manager for accelerometer readings at game rate and passes each
 * reading's x and y, in units of standard gravity, to the app. start does nothing while enabled or
 * without a manager; stop unregisters only after a successful start.
 */
package com.talvotor.musicstudio3;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The accelerometer through Android's SensorManager (Events.accelerometer, also
 * AppModel.motionSensor.accelerometer). While started it hands each reading, in g, to the app.
 */
public final class Accelerometer implements SensorEventListener {
	SensorManager manager;
	AppModel app;
	private boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

	public void start() {
		if (enabled || manager == null) return;
		final Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Stays false without an accelerometer or after a failed registration, so a later start
		// tries again.
		enabled = sensor != null && manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		if (enabled) manager.unregisterListener(this);
		enabled = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (app != null) {
			// Example: an x reading of 9.80665 m/s² arrives as 1.0; the z axis is not passed on.
			app.onAcceleration(event.values[0] / SensorManager.GRAVITY_EARTH, event.values[1] / SensorManager.GRAVITY_EARTH);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
