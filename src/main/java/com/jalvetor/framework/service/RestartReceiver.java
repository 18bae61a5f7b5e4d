/*
 * Receives the restart action that NWService's repeating alarm broadcasts, and starts NWService
 * with an explicit intent. Broadcasts with any other action are only logged.
 */
package com.jalvetor.framework.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartReceiver extends BroadcastReceiver {
	public static final String TAG = "RestartReceiver";
	public static final String ACTION_RESTART_SERVICE = "com.jalvetor.framework.service.restart";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Received: " + intent.getAction());
		// Only the restart action leads to a start, so this receiver does nothing for any other
		// broadcast it is given.
		if(intent.getAction().equals(ACTION_RESTART_SERVICE)) {
			Intent it = new Intent(context, NWService.class);
			context.startService(it);
		}
	}
}
