/*
 * Reads a last known location once, in the constructor, and keeps its latitude and longitude; it
 * never requests a new fix. GPS is tried first, and the network provider only when GPS is off or
 * has no fix.
 */
package com.calnovia.mfcm.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * 위치 서비스가 마지막으로 알고 있는 현재 위치 (GPS 가 없으면 네트워크 위치). 위치를 모르면 위도, 경도 0.
 */
public class GpsUtil {

	private static final String LOG_TAG = "GpsUtil";

	/**
	 * Both stay 0.0 when no provider has a fix or location permission is missing. In that case 0,
	 * 0 means unknown, not a real place.
	 */
	private double latitude;
	private double longitude;

	public GpsUtil(Context context) {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = null;
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		} catch (SecurityException e) {
			Log.d(LOG_TAG, "위치 권한 없음 : " + e.getMessage());
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
