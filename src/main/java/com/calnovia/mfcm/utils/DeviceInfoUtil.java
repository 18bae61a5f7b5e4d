/*
 * Static readers of device facts: the Android ID, SIM and operator values from TelephonyManager,
 * build fields, the wlan0 MAC address, and a tablet check based on the screen size class. Each
 * call asks the system again; nothing is cached.
 */
package com.calnovia.mfcm.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 단말, 전화번호, 통신사, 빌드 정보 (DeviceInfo 로 폼에 알리는 값)
 */
public class DeviceInfoUtil {

	private static final String LOG_TAG = "DeviceInfoUtil";

	/** 단말 ID (ANDROID_ID) */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** 전화번호. 권한이 없거나 알 수 없으면 "" */
	public static String getPhoneNumber(Context context) {
		// Reading the line number needs phone permission. Without it a SecurityException is caught
		// and "" is returned instead.
		try {
			String number = getTelephonyManager(context).getLine1Number();
			// The number may be null when the SIM does not store it; null is mapped to "" here as
			// well.
			return number == null ? "" : number;
		} catch (SecurityException e) {
			Log.d(LOG_TAG, "getPhoneNumber : " + e.getMessage());
			return "";
		}
	}

	/** USIM 의 국가코드 (ISO 3166-1, 예: kr) */
	public static String getIsoCountry(Context context) {
		return getTelephonyManager(context).getSimCountryIso();
	}

	/** 통신사 코드 (MCC+MNC) */
	public static String getOperCode(Context context) {
		return getTelephonyManager(context).getSimOperator();
	}

	/** 통신사 이름 */
	public static String getOperName(Context context) {
		return getTelephonyManager(context).getSimOperatorName();
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/** OS 버전 (예: 15) */
	public static String getDeviceOs() {
		return Build.VERSION.RELEASE;
	}

	/** SDK 버전 (API 레벨) */
	public static String getDeviceSdk() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/** Wi-Fi(wlan0) MAC 주소. 찾지 못하면 "" */
	public static String getMacAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Only the interface named wlan0 is considered; all other interfaces are skipped.
				if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

				byte[] mac = nif.getHardwareAddress();
				// A wlan0 with no hardware address gives "" at once, without looking at any later
				// interface.
				if (mac == null) return "";

				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0) sb.append(':');
					// Each byte becomes two uppercase hex digits, and a negative byte such as -1
					// prints as FF. Six bytes therefore give six pairs joined by colons.
					sb.append(String.format("%02X", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "getMacAddress : " + e.getMessage());
		}
		return "";
	}

	/** 화면 크기가 large 이상이면 태블릿 */
	public static boolean isTablet(Context context) {
		// The mask keeps only the size class bits. LARGE and XLARGE both pass the comparison,
		// while SMALL, NORMAL and UNDEFINED fail it.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
