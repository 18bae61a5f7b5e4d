/*
 * Holds one push payload as a flat map of string entries plus the sender, built from a
 * RemoteMessage, a Bundle or JSON. toBundle turns it into intent extras and toJSONObject into the
 * object placed in app events. toBundle always adds the KEY flag, which is one of the markers
 * handleMessage(Intent) looks for.
 */
package com.talrifen.notification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TalrifenNotificationMessage {
	/**
	 * Boolean extra that toBundle adds to mark an intent as carrying a push.
	 */
	public static final String KEY = "talrifen_notification_message";
	/**
	 * The same action string that DefaultHandler sets and handleMessage(Intent) matches as a
	 * prefix.
	 */
	public static final String ACTION = "OPEN_TALRIFEN_ACTIVITY";
	
	private static final String LOG_TAG = new String("NXNotificationMessage");

	/**
	 * Set only by the RemoteMessage constructor; when present, toBundle uses its intent extras
	 * instead of the map.
	 */
	protected RemoteMessage remoteMessage;
	
	protected String from;
	protected Map<String, String> messages;

    public TalrifenNotificationMessage() {
    	this.messages = new HashMap<String, String>();
    }
    
	public TalrifenNotificationMessage(String from, JSONObject json) {
		this.from = from;
		this.messages = new HashMap<String, String>();
		this.fromJSONObject(json);		
	}

	public TalrifenNotificationMessage(String from, String message) {
		this.from = from;
		this.messages = new HashMap<String, String>();
		this.fromJSONString(message);				
	}

    public TalrifenNotificationMessage(RemoteMessage remoteMessage) {
    	this.remoteMessage = remoteMessage;
    	this.from = remoteMessage.getFrom();
    	// Entries come straight from the RemoteMessage data map; sender and data are read from the
    	// same object.
    	this.messages = this.remoteMessage.getData();
	}
    
	public TalrifenNotificationMessage(Bundle bundle) {
    	this.messages = new HashMap<String, String>();
		Object object;
		String string;
		// Only String values are kept, and the listed config keys and framework keys are skipped;
		// for {from:"x", title:"Hi", collapse_key:"c"} the sender becomes "x" and the map holds
		// only {title:"Hi"}.
		for (String key : bundle.keySet()) {
			object = bundle.get(key);
			if (object instanceof String) {
				string = (String)object;
				
				if (key.equals("KeyName") == true) {
					continue;
				} else if (key.equals("StartupURL") == true) {
					continue;
				} else if (key.equals("ProjectURL") == true) {
					continue;
				} else if (key.equals("BootstrapURL") == true) {
					continue;
				} else if (key.equals("AdlURL") == true) {
					continue;
				} else if (key.equals("StartupFilename") == true) {
					continue;
				} else if (key.equals("script") == true) {
					continue;
				} else if (key.equals("from") == true) {
					this.from = string;
					continue;
				} else if (key.startsWith("google.") == true) {
					continue;
				} else if (key.startsWith("gcm.") == true) {
					continue;
				} else if (key.equals("message_type") == true) {
					continue;
				} else if (key.equals("collapse_key") == true) {
					continue;
				}
				this.messages.put(key, string);
			}
		}

	}
	public Bundle toBundle() {
		Bundle bundle;
		// On the RemoteMessage path the full extras of toIntent are used, framework keys included.
		if(this.remoteMessage != null) {
			Intent remoteIntent = this.remoteMessage.toIntent();
			bundle = remoteIntent.getExtras();			
		} else {
			bundle = new Bundle();
			if (this.from != null) bundle.putString("from", this.from);
			if (this.messages != null) {
				for (String key : this.messages.keySet()) {
					bundle.putString(key, this.messages.get(key));
				}
			}
		}
		// Added on both paths, so any bundle from here is recognised by handleMessage(Intent).
		bundle.putBoolean(TalrifenNotificationMessage.KEY, true);
		return bundle;
	}
	
	public String toJSONString() {
		return this.toJSONObject().toString();
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		String key, value;
		for (Iterator<String> it = this.messages.keySet().iterator(); it.hasNext();) {
			key = it.next();
			value = this.messages.get(key);
			try {
				// A key that JSONObject rejects is logged and left out; the other keys are still
				// added.
				json.put(key, value);
			} catch (JSONException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage(), e);
			}
		}
		return json;
	}
	
	public void fromJSONString(String json) {
		// A null string is ignored, and so is a top-level value that is not an object, such as an
		// array.
		if (json == null) return;
		JSONTokener tokener = new JSONTokener(json);
		Object result;
		try {
			result = tokener.nextValue();
			if (result instanceof JSONObject) {
				fromJSONObject((JSONObject)result);
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage(), e);
		}
	}

	public void fromJSONObject(JSONObject json) {
		String key, value;
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			key = it.next();
			value = null;
			try {
				// getString turns non-string values into text, so {"badge":3} is stored as "3"; on
				// failure the key is stored with a null value.
				value = json.getString(key);
			} catch (JSONException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage(), e);
			}
			this.messages.put(key, value);
		}
	}

	public RemoteMessage getRemoteMessage() {
		return this.remoteMessage;
	}

	public String getFrom() {
		return from;
	}

	/**
	 * Returns the map held by this message, so changes made by callers affect it.
	 */
	public Map<String, String> getMessages() {
		return messages;
	}
}
