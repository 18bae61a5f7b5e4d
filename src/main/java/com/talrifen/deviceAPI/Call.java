/*
 * Dials or places a phone call for the engine's "sendCall" command once the runtime permission is
 * in place. execute registers this class with the shared permission manager. Without permission it
 * asks the manager to request it on the UI thread, and onPermissionGranted later runs the same
 * executeCall; otherwise the call goes ahead at once. Callrun starts the intent on the UI thread
 * through the plugin manager's activity.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Call extends TalrifenPlugin implements TalrifenPermissionListener
{
	private static final String LOG_TAG = "Call";
	/**
	 * Static, so the value set through setJson is shared by every Call instance rather than held
	 * per plugin.
	 */
	private static String json = null;

	public Call(String object_id)
	{
		
		super(object_id);
	}

	/**
	 * The one the permission manager makes to dial once the permission is granted; it reaches the
	 * activity through the plugin manager as the others do.
	 */
	public Call(Activity activity)
	{
		super(null);
	}
 

	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		Call.json = json;
	}

	
	public void init(JSONObject param) {}
	public void release(JSONObject param) {}

	public void execute(String command, JSONObject param)
	{
		TalrifenPermissionManager permissionIf = TalrifenPermissionManager.getInstance();
		// The manager is one shared instance, so the plugin class is set on it before each check.
		permissionIf.setClazz(this.getClass());

		if(permissionIf.hasPermissions() == false)
		{
			permissionIf.permissionrunUiThread();
		}
		else 
		{
			executeCall(param);
		}
	}
	
	private void executeCall(JSONObject param)
	{
		try 
        {
			String method = param.getString("method");
			// Any method other than "sendCall" is ignored with no error. params must hold "telNo"
			// as a string and "bAuto" as a boolean, or the JSONException is printed and nothing
			// happens.
			if( method.equals("sendCall") )
			{
	        	JSONObject obj = param.getJSONObject("params");
		        String sTelNo = obj.getString("telNo");
		        boolean bAuto = obj.getBoolean("bAuto");
		        callrunUiThread(sTelNo, bAuto);
			}
        }
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
	}

	private void callrunUiThread(String telNo, boolean bAuto)
	{
		getManager().getActivity().runOnUiThread(new Callrun(telNo, bAuto));
	}

	private class Callrun extends Thread
	{
		private String telNo = "";
		private boolean auto = false;
		
		public Callrun(String telNo, boolean auto)
		{
			this.telNo = telNo;
			this.auto = auto;
		}
		
		public void run()
		{
			Log.d(LOG_TAG, this.telNo);
			// With auto set, ACTION_CALL places the call straight away; otherwise ACTION_DIAL only
			// opens the dialer with the number filled in. The number goes through Uri.encode so
			// characters such as '#' are escaped inside the tel: URI.
			if ( auto )
			{
				try
				{
					Intent i = new Intent(Intent.ACTION_CALL);
					i.setData(Uri.parse("tel:" + Uri.encode(this.telNo)));
					getManager().getActivity().startActivity(i);
				}
				catch( ActivityNotFoundException ex )
				{
					ex.printStackTrace();
				}			
			}
			else
			{
				try 
				{
					Intent i = new Intent(Intent.ACTION_DIAL);
					i.setData(Uri.parse("tel:" + Uri.encode(this.telNo)));
					getManager().getActivity().startActivity(i);
				} 
				catch( ActivityNotFoundException ex )
				{
					ex.printStackTrace();
				}
			}
			super.run();
		}
	}

    @Override
    public void onPermissionGranted(JSONObject param) {
        Log.d(LOG_TAG, "onPermissionGranted()");
        executeCall(param);
    }
}
