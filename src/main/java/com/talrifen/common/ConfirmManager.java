/*
 * Shows an OK/Cancel dialog with an optional icon and makes the calling thread wait for the
 * answer. Callers set the title, message and icon through the setters, then call setshowDialog.
 * That method creates a new ConditionVariable, posts a Callrun to the UI thread with runOnUiThread
 * and blocks. The two buttons and the cancel listener each store the outcome in confirmResult and
 * open the variable, and isConfirmResult then returns the answer.
 */
package com.talrifen.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.ConditionVariable;

import com.talrifen.util.ResourceUtils;

public class ConfirmManager extends Activity {
	
	private static final String LOG_TAG = "ConfirmManager";
	/**
	 * Static and shared by all instances: each constructor call replaces it, so dialogs are built
	 * with the most recently given context.
	 */
	private static Context _ctx = null;
	
	private ConditionVariable cv = null;
	
	private String pMessage = null;
	private String pTitle   = null;
	private String pIcon    = null;
	
	/**
	 * Kept between calls, so read it only after setshowDialog returns.
	 */
	private boolean confirmResult = false;
	
	public boolean isConfirmResult() {
		return confirmResult;
	}
	public void setConfirmResult(boolean confirmResult) {
		this.confirmResult = confirmResult;
	}
	
	public String getpMessage() {
		return pMessage;
	}
	public void setpMessage(String pMessage) {
		this.pMessage = pMessage;
	}
	public String getpTitle() {
		return pTitle;
	}
	public void setpTitle(String pTitle) {
		this.pTitle = pTitle;
	}
	public String getpIcon() {
		return pIcon;
	}
	public void setpIcon(String pIcon) {
		this.pIcon = pIcon;
	}
	public ConfirmManager(Context ctx)
	{
		_ctx = ctx;
	}
	
	/**
	 * Must not be called on the UI thread. The listeners that open cv run on that thread, so
	 * blocking it would wait forever.
	 */
	public void setshowDialog()
	{
		// A new variable for each call, so an open() left over from an earlier dialog cannot let
		// this call through at once.
		cv = new ConditionVariable();
		callrunUiThread(getpTitle(), getpMessage(), getpIcon());
		cv.block();
    }

	public void callrunUiThread(String title, String msg, String icon)
    {
		runOnUiThread(new Callrun(title, msg, icon));	
    }
    
    /**
     * Only its run() is used: it is handed to runOnUiThread as a Runnable.
     */
    private class Callrun extends java.lang.Thread 
    {
    	private String _msg   = "";
    	private String _title = "";
    	private String _icon  = "";
    	
    	public Callrun(String title, String msg, String icon)
    	{
    		_title = title;
    		_msg = msg;
    		_icon = icon;
    	}
    	
    	public void run()
    	{
    		AlertDialog.Builder adBuilder = new AlertDialog.Builder(_ctx);	
    		
    		// Uses the same keyword-to-drawable mapping as AlertManager; _icon must be non-null.
    		if(_icon.equals("error"))
    		{
    			adBuilder.setIcon(android.R.drawable.ic_delete);
    		}
    		else if(_icon.equals("question"))
    		{
    			adBuilder.setIcon(android.R.drawable.ic_menu_help);
    		}
    		else if(_icon.equals("warning"))
    		{
    			adBuilder.setIcon(android.R.drawable.ic_dialog_alert);
    		}
    		else if(_icon.equals("information"))
    		{
    			adBuilder.setIcon(android.R.drawable.ic_dialog_info);
    		}else{
    			adBuilder.setIcon(null);
    		}
    		
	        // Unlike AlertManager, the title is set even when it is empty or null.
	        adBuilder.setTitle(_title);
	        adBuilder.setMessage(_msg);
	        
	        adBuilder.setPositiveButton(ResourceUtils.getInstance().getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setConfirmResult(true);
					cv.open();
				}
			});

			adBuilder.setNegativeButton(ResourceUtils.getInstance().getStringFromResourceName("cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setConfirmResult(false);
					cv.open();
				}
			});
			
			// Cancelling sets confirmResult to false.
			adBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog) {
					setConfirmResult(false);
					cv.open();
				}
			});
				
			// show() creates and displays the dialog and returns at once; the caller stays blocked
			// until a listener opens cv.
			adBuilder.show();
			super.run();
    	}
    }
}
