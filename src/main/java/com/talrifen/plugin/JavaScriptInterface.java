/*
 * Dispatches JSON requests from JavaScript to native plugin objects (POs) by id, div and method.
 * For a div registered with the plugin manager, "constructor" creates and initializes a PO under
 * id, "destroy" releases and unregisters it, and any other method goes to the permission manager,
 * then to the plugin manager.
 */
package com.talrifen.plugin;

import android.content.Context;

import com.talrifen.TalrifenApplication;
import com.talrifen.deviceAPI.Browser;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.util.FirstExecution;
import com.talrifen.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class intercepts external javascript processing requests and provides an execution function.
 * 요청에 따라 PO의 생성, 해제, 메소드 실행을 수행한다.
 * 
 */
public class JavaScriptInterface {
    private static final String LOG_TAG = "JavaScriptInterface";
    
    private TalrifenApplication application;

    public JavaScriptInterface(TalrifenApplication app) {
        this.application = app;
    }

    /**
     * id -> PO 식별자
     * div -> 플러그인 이름
     * method -> 함수
     * 
     */
    public void exec(String inputJSON, Context context) throws JSONException, IOException {
        // Input that is not valid JSON throws JSONException to the caller here.
        JSONObject joRequestData = new JSONObject(inputJSON);
        String strDiv = "";
        String strMethod = "";
        String strId = "";

		// Keys are read in order, so a missing id also leaves div and method empty; the error is
		// only logged and dispatch continues with those values.
		try {
			strId = joRequestData.getString("id");
			strDiv = joRequestData.getString("div");
			strMethod = joRequestData.getString("method");
		} catch (JSONException e) {
			Log.i(LOG_TAG, "div/method parsing error [" + e.toString() + "]" + e);
		}

		TalrifenPluginManager pm = TalrifenPluginManager.getInstance();
        TalrifenPermissionManager rm = TalrifenPermissionManager.getInstance();
        TalrifenPlugin plugin = null;
        if (pm.containsPlugin(strDiv)) {
        	
        	// Example: {id:"p1", div:"Foo", method:"constructor"} with Foo registered creates PO
        	// p1; a later call with method "open" and id p1 runs open on it.
        	if (strMethod.equals("constructor")) {
			    try {
			    	plugin = pm.newPluginObject(application, strDiv, strId);
			    	plugin.init(joRequestData);
        	    } catch (TalrifenPluginException e) {
        	        Log.e(LOG_TAG, "Failed create PO[" + strId + "@" + strDiv + "]" + e);
        	    }
        		
        	} else if (strMethod.equals("destroy")) {
        		
        		plugin = pm.getPluginObject(strId);
        		if (plugin != null) {
        			plugin.release(joRequestData);
        			pm.removePluginObject(strId);
        		} else {
        			Log.w(LOG_TAG, "Not found PO[" + strId + "@" + strDiv + "]");
        		}
        		Log.e(LOG_TAG, "Hash Map Destroy!!!!!!");
        		
        	} else {
        		
        		plugin = pm.getPluginObject(strId);
        		
        		if (plugin != null) {
        			try {
        				// Permission handling runs before the method call; a
        				// TalrifenPluginException from either is printed, not rethrown.
        				rm.execute(plugin, joRequestData);
        				pm.execute(plugin, strMethod, joRequestData);
                    } catch (TalrifenPluginException e) {
                        e.printStackTrace();
                    }
        		} else {
		    		// Reached only when Browser is a registered name but no PO exists under id;
		    		// each such call uses a new Browser.
		    		if (strDiv.equals("Browser")) {
		    			(new Browser(context)).execute(strMethod, joRequestData);
		    		} else {
        		        Log.w(LOG_TAG, "Not found PO[" + strId + "@" + strDiv + "]");
		    		}
        		}
        	}

        } else if (strDiv.equals("Update")) {

    		if (strMethod.equals("enableAutoUpdate")) {
    			(new FirstExecution(context)).setFirstExe_enableAutoUpdate(true);
    		} else {
    	        Log.w(LOG_TAG, "Not found PO[" + strId + "@" + strDiv + "]");
    		}

        } else {
        	Log.e(LOG_TAG, "NOT MATCH DIV!!!!!");
        }
    }
}
