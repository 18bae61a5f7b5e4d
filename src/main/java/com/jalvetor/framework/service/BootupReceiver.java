/*
 * When the device finishes booting, starts the service registered for the action
 * "com.jalvetor.framework.service.MAIN". Any other action is only logged as an error.
 */
package com.jalvetor.framework.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootupReceiver extends BroadcastReceiver{

	public static final String TAG = "BootupReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.i(TAG, "Received: "+intent.getAction());
			try {
				Intent it = new Intent("com.jalvetor.framework.service.MAIN");
				// On newer Android versions an implicit service intent throws, and the catch logs
				// that instead of crashing.
				context.startService(it);
			} catch (Exception e) {
				Log.e(TAG, "can not start Service");
			}
		} else {
			Log.e(TAG, "Received: unexpected intent "+intent.toString());
		}
	}
}
