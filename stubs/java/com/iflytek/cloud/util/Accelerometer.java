// Stand-in for the iFlytek MSC SDK's util.Accelerometer: reads the accelerometer and reports the device's quarter-turn direction.
package com.iflytek.cloud.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Accelerometer {

    /**
     * 0: landscape, top to the left; 1: portrait upright; 2: landscape, top to the right;
     * 3: portrait upside down. Portrait until a reading arrives.
     */
    private static volatile int sDirection = 1;

    private final SensorManager mSensorManager;
    private boolean mStarted;

    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            if (Math.abs(x) > Math.abs(y)) {
                sDirection = x > 0 ? 0 : 2;
            } else {
                sDirection = y > 0 ? 1 : 3;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public Accelerometer(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        if (mStarted || mSensorManager == null) {
            return;
        }
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            mStarted = mSensorManager.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (mStarted) {
            mSensorManager.unregisterListener(mListener);
            mStarted = false;
        }
    }

    public static int getDirection() {
        return sDirection;
    }
}
