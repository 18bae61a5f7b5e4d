/*
 * Tracks the device's compass heading in degrees from the accelerometer and magnetometer. Start
 * registers one listener for both sensors at UI rate. The listener keeps the latest reading of
 * each and, once both exist, derives the azimuth into a static field. getHeading returns that last
 * value until Stop unregisters the listener.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Compass
{
	private Context context;
	
	public static SensorManager mSensorManager;
	/**
	 * Static, so every Compass shares one heading; it stays 0 until both sensors have reported.
	 */
	private static float m_strHeading = 0;
	
	float[] mGravity = null;
	float[] mGeoMagnetic = null;

	public Compass(Context context)
	{
		this.context = context;
	}
	
	public void Start()
	{
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(SensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(SensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
	}
	
	public void Stop()
	{
		if(mSensorManager != null) 
		{
			mSensorManager.unregisterListener(SensorEventListener);
		}
	}
	
	public float getHeading()
	{
		return m_strHeading;
	}
	
	SensorEventListener SensorEventListener = new SensorEventListener() 
	{
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	 
		public void onSensorChanged(SensorEvent event) 
		{
			switch (event.sensor.getType()) 
			{
				case Sensor.TYPE_ACCELEROMETER:
					// Readings are copied so that later events cannot change the stored values.
					mGravity = event.values.clone(); 
					break;
			    case Sensor.TYPE_MAGNETIC_FIELD:
			    	mGeoMagnetic = event.values.clone();
			    	break;
			}
	
			if (mGravity != null && mGeoMagnetic != null) 
			{
				float R[] = new float[16];
	
				SensorManager.getRotationMatrix(R, null, mGravity, mGeoMagnetic);

				float orientation[] = new float[3];
				SensorManager.getOrientation(R, orientation);
				
				m_strHeading = RadianDegree(orientation[0]);
				
				// getOrientation gives the azimuth in -π..π radians, so negative degrees are
				// shifted into 0..360. For example, -1.5708 rad becomes -90 and then 270.
				if( m_strHeading < 0 ) 
					m_strHeading = m_strHeading + 360f;
			}
		}
	};

	float RadianDegree(float value)
	{
		return value * 180f / 3.1415927f;
	}
}
