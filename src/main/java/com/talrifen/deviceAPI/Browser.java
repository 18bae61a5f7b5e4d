/*
 * Opens a URL in whichever app handles viewing it. execute pulls the URL out of the command's
 * params object, execBrowser logs it and passes it to callrunUiThread, and that queues a Callrun
 * on the UI thread, which starts a view intent from the stored context.
 */
package com.talrifen.deviceAPI;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.permission.TalrifenPermissionException;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Browser
{
	private static final String LOG_TAG = "Browser";
	private Context context;
	public Browser(Context context) {
		this.context = context;
	}

	/**
	 * Expects param shaped as {"params": {"url": ...}}. If either key is missing, the
	 * JSONException is only printed and nothing is opened.
	 */
	public void execute(String command, JSONObject param) {
		Log.d(LOG_TAG, "execute");
		try 
		{
			JSONObject obj = param.getJSONObject("params");
			String strUrl = obj.getString("url");
			execBrowser(strUrl);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	
	public void execBrowser(final String url)
	{
		Log.d(LOG_TAG, "url : "+url);
		callrunUiThread(url);
	}
	
	
	public void callrunUiThread(String url) {
		ThreadUtils.runOnUiThread(new Callrun(url));
	}
	
	private class Callrun extends Thread
	{
		private String url = "";
		
		public Callrun(String url)
		{
			this.url = url;
		}
		
		public void run()
		{
			try
			{
				Uri uri = Uri.parse(url);
				Intent i = new Intent( Intent.ACTION_VIEW, uri );
				// the engine's device calls hand over the application's context, which has no task of its own
				if (!(context instanceof Activity)) {
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(i);
			}
			catch (SecurityException e)
			{
				// A SecurityException from startActivity becomes a permission error naming the
				// INTERNET permission. A missing handler app only prints a stack trace.
				String msg = "require permission : " + "\n";
				msg += " " + Manifest.permission.INTERNET;
				new TalrifenPermissionException(context, msg);
			}
			catch( ActivityNotFoundException e )
			{				
				e.printStackTrace();
			}			
			
			super.run();
		}
	}
}
