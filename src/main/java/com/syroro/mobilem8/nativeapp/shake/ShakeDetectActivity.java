/*
 * Wraps the accelerometer for an activity that owns it. The owner calls onResume and onPause from
 * its own lifecycle to register and unregister the sensor listener. Each reading that counts as a
 * shake goes to every listener added so far.
 */
package com.syroro.mobilem8.nativeapp.shake;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects shakes of the device with the accelerometer while its activity is resumed: a reading
 * whose force passes SHAKE_THRESHOLD_GRAVITY is a shake, at most one each SHAKE_SLOP_TIME_MS.
 */
public class ShakeDetectActivity implements SensorEventListener {

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5F;
    private static final int SHAKE_SLOP_TIME_MS = 500;

    private final SensorManager sensorManager;
    private final List<ShakeDetectActivityListener> listeners = new ArrayList<ShakeDetectActivityListener>();
    private long lastShakeTime;

    public ShakeDetectActivity(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void addListener(ShakeDetectActivityListener listener) {
        listeners.add(listener);
    }

    /**
     * If the device has no accelerometer, nothing is registered and no shake is ever reported.
     */
    public void onResume() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void onPause() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by GRAVITY_EARTH gives each axis in g, so a device lying still reads about 1 g
        // in total.
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Example: readings of 20, 10 and 5 m/s² give about 2.04, 1.02 and 0.51 g, a magnitude of
        // about 2.34, which is under 2.5 and ignored.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce < SHAKE_THRESHOLD_GRAVITY) {
            return;
        }
        // Sensor timestamps are in nanoseconds, so this gives milliseconds. With shakes at 1000
        // and 1400 ms, the second one is dropped because 400 is less than 500.
        long now = event.timestamp / 1000000L;
        // A lastShakeTime of 0 means there has been no shake yet, so the first strong reading
        // always passes.
        if (lastShakeTime != 0 && now - lastShakeTime < SHAKE_SLOP_TIME_MS) {
            return;
        }
        lastShakeTime = now;
        for (ShakeDetectActivityListener listener : listeners) {
            listener.shakeDetected();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
