/*
 * Lets this app exchange requests with other installed apps through broadcasts whose action is a
 * package name plus ".extAPI". init registers a receiver for this app's action and turns each
 * incoming intent into an "_onrecvdata" device event; release unregisters it. Once permissions are
 * granted, execute dispatches "isAccessible" or "execExtAPI". Both check that the target package
 * is installed and report "_onsuccess" or "_onerror"; execExtAPI then broadcasts the call to the
 * target's action.
 */
package com.talrifen.deviceAPI;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalAPI extends TalrifenPlugin {
	private static final String LOG_TAG = "ExternalAPI";
	
	public ExternalAPI(String id) {
		super(id);
	}

	// inter application communication standard 
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context _c, Intent _itnt) {
			
			Log.i(LOG_TAG, "ExternalAPI receiver RECEIVED!!!!");
			// JSONObject.put with a null value removes the key, so a missing "recvID" or
			// "recvdata" extra leaves that key out of the event.
			JSONObject jobj = new JSONObject();
	    	try {
	    		// request type 
	    		jobj.put("eventid", "onrecvdata");
	    		
	    		jobj.put("reason", "1");
	    		
	    		// id from incoming intent object 
	    		jobj.put("recvid", _itnt.getStringExtra("recvID"));
	    		
	    		// data from incoming intent object 
	    		jobj.put("recvdata",_itnt.getStringExtra("recvdata"));
	    		
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
	    	
	    	// Sent even when building the JSON failed, carrying whichever keys were set.
	    	getApplication().sendDeviceEvent(getObjectId(), "_onrecvdata", jobj.toString());	
		}
	};
	
	@Override
	public void init(JSONObject arg0) {
		// register broadcast receiver ; we need this receiver for inter application communication 
		IntentFilter filt = new IntentFilter(getCurPackageName() + ".extAPI");
		// From API 33 a runtime receiver must state whether it is exported; exporting lets
		// broadcasts from other apps, the way requests arrive, reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getManager().getActivity().registerReceiver(receiver,filt,Context.RECEIVER_EXPORTED);
            } else {
                getManager().getActivity().registerReceiver(receiver,filt);
        }
	}

	@Override
	public void execute(String key, JSONObject obj) {
		// When permissions are missing the manager requests them and onPermissionGranted later
		// runs executeExternal, so the request continues only after a grant; key is not used.
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(this.getClass());
		if (!permissionManager.hasPermissions()) {
			permissionManager.permissionrunUiThread();
		} else {
			executeExternal(obj);
		}
	}

	@Override
	public void release(JSONObject arg0) {
		// Unregistering a receiver that was never registered throws IllegalArgumentException,
		// which is logged and ignored, so release can run more than once.
		try {
			getManager().getActivity().unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Log.i(LOG_TAG, "receiver not registered");
		}
		
	}

	private void executeExternal(JSONObject obj) {
		String
			methodName = null ;
		JSONObject
			jobj = null ;

		try {
			methodName = obj.getString("method");
			jobj = obj.getJSONObject("params");
			// Any other method name does nothing and sends no event; a missing key throws before
			// dispatch, so nothing is sent either.
			if(methodName.equals("isAccessible") == true)
			{
				isAccessible(jobj.getString("appID"));
			}
	        else if(methodName.equals("execExtAPI") == true)
	        {
	        	execExtAPI(jobj.getString("recvID"),jobj.getString("appID"),jobj.getString("apiname"),jobj.getString("params"));
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPermissionGranted(JSONObject obj) {
		executeExternal(obj);
	}
	
	// ====================================
    // package name of the top running task
    // ====================================   
	private String getCurPackageName() {
           
        ActivityManager am = (ActivityManager) getManager().getActivity().getSystemService(Context.ACTIVITY_SERVICE); 
        // A limit of 1 returns only the most recent task; its top activity's package names both
        // the receiver action and the "sender" extra, so both calls must see the same package.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1); 
        
        // topActivity => RUNNING 
        ComponentName componentInfo = taskInfo.get(0).topActivity; 
        return componentInfo.getPackageName();
    }
		 
	private boolean _isAccessible(String appID)
	{
		boolean 
			bAccessable = false ;

		PackageManager pm = getManager().getActivity().getPackageManager();      				
		// Linear scan of installed packages, stopping at the first exact package name match.
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);										
		for (ApplicationInfo applicationInfo : packages) {															
			if(applicationInfo.packageName.equals(appID))
			{
				Log.i(LOG_TAG, "applist, " + applicationInfo.packageName+ " class name is : " + applicationInfo.className + "\n uid is : " +String.valueOf(applicationInfo.uid));
				bAccessable = true ;
				break;
			}
		} 
		return bAccessable ;
	}
	
	public void isAccessible(String appID)
	{
		boolean 
			bAccessible = _isAccessible(appID); 
		
		JSONObject 
			jobj = new JSONObject();
        
    	// isAccessible reports success with reason "0", execExtAPI with reason "1"; both use error
    	// code 1601.
    	if(bAccessible == true)
    	{
    		try {
				jobj.put("eventid", "onsuccess");
				jobj.put("reason","0");
				jobj.put("recvid","");
				jobj.put("recvdata","");
			}
    		catch (JSONException e) {
				e.printStackTrace(); 
			}
    		
    		getApplication().sendDeviceEvent(getObjectId(), "_onsuccess", jobj.toString());
    	}
    	else
    	{
    		try {
				jobj.put("eventid","onerror");
				jobj.put("errorcode",String.valueOf(1601));
				jobj.put("errormsg","external module is NOT accessible");
			}
    		catch (JSONException e) {
				e.printStackTrace();
			}
    		
    		getApplication().sendDeviceEvent(getObjectId(), "_onerror", jobj.toString());
    	}     
	}
	
	public void execExtAPI(String recvID,String appID,String apiname,String params)	    
	{
		Log.i(LOG_TAG, "recvID=>" + recvID); 
		Log.i(LOG_TAG, "appID=>" + appID); 
		Log.i(LOG_TAG, "apiname=>" + apiname); 
		Log.i(LOG_TAG, "params=>" + params); 
				
		JSONObject jobj = new JSONObject();
		try {				
			// Success is reported as soon as the package is found and before the broadcast, so it
			// does not mean the target handled the call.
			if(_isAccessible(appID) == false ) {
			    				
	            jobj.put("eventid","onerror");
                jobj.put("errorcode",String.valueOf(1601));
                jobj.put("errormsg", "external module is NOT accessible");
                
            	getApplication().sendDeviceEvent(getObjectId(), "_onerror", jobj.toString());	                   								
			} 
			else { 
				jobj.put("eventid","onsuccess");
				jobj.put("reason","1");
				jobj.put("recvid","");
				jobj.put("recvdata","");
			
				getApplication().sendDeviceEvent(getObjectId(), "_onsuccess", jobj.toString());									
				
				// Implicit broadcast to the target's action, e.g. appID "pkg.demo" gives
				// "pkg.demo.extAPI"; recvID travels with the call, and this app's receiver copies
				// a "recvID" extra into incoming events.
				Intent itnt = new Intent(appID+".extAPI");      
				itnt.putExtra("sender", getCurPackageName()+".extAPI"); 				
				itnt.putExtra("recvID", recvID);  
				itnt.putExtra("apiname", apiname);              
				itnt.putExtra("params", params);                
				
				getManager().getActivity().sendBroadcast(itnt);	
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
