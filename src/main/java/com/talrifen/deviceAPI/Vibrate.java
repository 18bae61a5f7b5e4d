/*
 * Runs vibration patterns on request. execute checks permissions, then executeVibrate dispatches
 * "play" or "stop". play_native turns a delay list and a repeat count into a long[] pattern for
 * the platform Vibrator and posts an _onplay event first, while stop cancels and posts _onstop.
 * The Vibrator is fetched on each play and kept in a static field so stop can cancel it.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.os.Vibrator;

import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Vibrate extends TalrifenPlugin {

	private static final String LOG_TAG = "Vibrator";
	private static Vibrator vibrator;
	
	// 생성자
	public Vibrate(String objectName) {
		super(objectName);
	}
	
	@Override
	public void init(JSONObject paramObject) {
	}

	@Override
	public void release(JSONObject paramObject) {
	}
	
	@Override
	public void execute(String command, JSONObject paramObject) {
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(getClass());
		if (!permissionManager.hasPermissions()) {
			permissionManager.permissionrunUiThread();
		} else {
			executeVibrate(paramObject);
		}
	}


	private void executeVibrate(JSONObject paramObject) {
		Log.d(LOG_TAG, "execute paramObject:" + paramObject.toString());
		String turn = "";
		String delay = "";
		String strMethod = "";
		
		try {
			strMethod = paramObject.getString("method");
			
			if (strMethod.equals("play")) {
				try {
					JSONObject param = paramObject.getJSONObject("params");
					turn = param.getString("turn");
					delay = param.getString("delay");
				} catch (JSONException ex1) {
					ex1.printStackTrace();
				}
				// play runs even when params could not be read; with "" for both values,
				// play_native builds a one-element pattern of 0.
				play(turn, delay);
			} else if (strMethod.equals("stop")) {
				stop();
				return;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
	}
	
	@Override
	public void onPermissionGranted(JSONObject originalCommand) {
		executeVibrate(originalCommand);
	}
	
	private void play(String turn, String delay) {
		Log.d(LOG_TAG, "play turn:" + turn + " delay :");
		play_native(turn, delay);
	}
	
	public void play_native(String turn, String delay) {
		vibrator = (Vibrator)getManager().getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		getApplication().sendDeviceEvent(getObjectId(), "_onplay", "{}");
		
		// Example: turn "2" and delay "0,300" give "0,300,0,300", i.e. the pattern {0,300,0,300},
		// which the platform reads as alternating off and on durations in milliseconds.
		if (turn != null && delay != null) {
			int numTurn = 1;
			try {
				// A non-numeric turn leaves numTurn at 1, so the delay list is used once.
				numTurn = Integer.valueOf(turn.trim());
			} catch (NumberFormatException ex) {}
			
			StringBuilder sBuhfer = new StringBuilder(delay);
			
			for (int i = 0; i < numTurn - 1; i++) {
				sBuhfer.append(",");
				sBuhfer.append(delay);
			}
			
			String[] arItems = sBuhfer.toString().split(",");
			long[] pattern = new long[arItems.length];
			
			for (int i = 0; i < arItems.length; i++) {
				String strItem = arItems[i];
				// Entries that do not parse become 0 instead of aborting the whole pattern.
				pattern[i] = 0;
				
				try {
					pattern[i] = Long.valueOf(strItem.trim());
				} catch (NumberFormatException ex) {}
			}
			
			// A turn of 0 or less adds no copies and makes the pattern repeat from index 0 until
			// stop cancels it; a positive turn plays once.
			if (numTurn > 0) {
				vibrator.vibrate(pattern, -1);
			} else {
				vibrator.vibrate(pattern, 0);
			}
		}
	}
	
	public void stop() {
		// vibrator stays null until the first play, so a stop before any play only sends the
		// event.
		if (vibrator != null)
		vibrator.cancel();
		getApplication().sendDeviceEvent(getObjectId(), "_onstop", "{}");
	}
}
