/*
 * Turns accelerometer readings into shake notifications. init fetches the sensor and vibrator
 * services and builds one listener, and startCatch and stopCatch register and unregister it. Each
 * qualifying reading vibrates and posts SENSOR_SHAKE to ShakeHandler.instance, which must already
 * be created.
 */
package com.sina.merp.sub_activity.shake;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Message;
import android.os.Vibrator;

public class ShakeController {

	private static SensorManager sensorManager;
	private static Vibrator vibrator;
	private static SensorEventListener listener;
	
	public static void init(Activity activity) {
		
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator)activity.getSystemService(Service.VIBRATOR_SERVICE);
		listener = new SensorEventListener() {
			
			public void onSensorChanged(SensorEvent event) {
				
				 float[]values = event.values;
				 float x = values[0];
				 float y = values[1];
				 float z = values[2];
				 int medumValue = 15;// 判定为摇晃的加速度阈值
				 // A reading counts as a shake when any axis exceeds 15 m/s² in magnitude, above
				 // the roughly 9.8 of gravity at rest; e.g. (3, -16.2, 4) qualifies on y. Each
				 // such reading sends its own message.
				 if(Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue) { 
				  vibrator.vibrate(200); 
				  Message msg = new Message(); 
				  msg.what = ShakeHandler.SENSOR_SHAKE; 
				  ShakeHandler.instance.sendMessage(msg); 
			   } 
			}
			
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				
			}
		};
	}
	
	public static void startCatch() {
		if (sensorManager != null) {
			sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL); 
		}
		 
	}

	public static void stopCatch() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(listener);
		}
		
	}
}
