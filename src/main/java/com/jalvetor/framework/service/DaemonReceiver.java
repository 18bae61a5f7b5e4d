/*
 * Logs whether the broadcast was a connectivity change, then starts the
 * "com.jalvetor.framework.service.MAIN" service whatever the action was. There is no try/catch
 * here, so a failure to start the service propagates out of onReceive.
 */
package com.jalvetor.framework.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class DaemonReceiver extends BroadcastReceiver {

	public static final String TAG = "DaemonReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			Log.i(TAG, "Received: "+intent.getAction());
		} else {
			Log.e(TAG, "Received: unexpected intent "+intent.toString());
		}
		
		Intent it = new Intent("com.jalvetor.framework.service.MAIN");
		context.startService(it);
	}

}
