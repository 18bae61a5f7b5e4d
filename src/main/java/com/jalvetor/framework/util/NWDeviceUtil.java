package com.jalvetor.framework.util;

import android.content.Context;

/**
 * 단말 정보
 */
public class NWDeviceUtil {

	/**
	 * Height of the display in pixels.
	 */
	public static int getDeviceSizeHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
