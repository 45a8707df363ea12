package com.talvotor.musicstudio3;

import android.content.Context;
import android.hardware.SensorManager;

/** The app's motion sensors (AppModel.motionSensor): the accelerometer, bound to the SensorManager. */
public final class MotionSensor {
	public final Accelerometer accelerometer = Events.accelerometer;

	MotionSensor(AppModel app, Context context) {
		accelerometer.manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer.app = app;
	}
}
