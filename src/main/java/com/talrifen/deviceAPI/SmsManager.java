/*
 * Plugin entry point for the SMS device API. It filters out unsupported device models, owns the
 * single static SmsHandler and routes each command's "method" to it. init creates the handler and
 * registers its service-state receiver, release unregisters it, and both do nothing on an
 * unsupported model. execute first checks permissions through TalrifenPermissionManager. If they
 * are missing it starts the request on the UI thread; otherwise it runs the command at once, and
 * onPermissionGranted runs whatever command it is handed.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsManager extends TalrifenPlugin {

	private static final String LOG_TAG = "SmsManager";
	
	/**
	 * Static, so a later init replaces the handler used by every SmsManager instance.
	 */
	private static SmsHandler smsHandler;
	
	private String m_strModelNumber = ""; // 현재 단말의 모델 번호
	
	// 생성자
	public SmsManager(String objectName) {
		super(objectName);
	}

	@Override
	public void init(JSONObject paramObject) {
	    // The model must be read before isSupportDevice, which matches against it; before init
	    // runs, the empty model string passes the check.
	    m_strModelNumber = Build.MODEL;

		if(isSupportDevice()){
		    smsHandler = new SmsHandler(getObjectId(), getManager().getActivity());
		    smsHandler.setSmsManager(this);
			IntentFilter filter = new IntentFilter("android.intent.action.SERVICE_STATE");
			if (Build.VERSION.SDK_INT < 33){
				getManager().getActivity().registerReceiver(smsHandler.airPlaneModeDetectionReceiver, filter);
			} else {
				// RECEIVER_EXPORTED here, unlike in recvStart, because the service-state broadcast
				// comes from the system rather than from this app.
				getManager().getActivity().registerReceiver(smsHandler.airPlaneModeDetectionReceiver, filter, Context.RECEIVER_EXPORTED );
			}
		}
	}

	@Override
	public void release(JSONObject paramObject) {
		if(isSupportDevice()){
			getManager().getActivity().unregisterReceiver(smsHandler.airPlaneModeDetectionReceiver);
		}
	}

	@Override
	public void execute(String command, JSONObject paramObject) {
		if(!isSupportDevice()){
			noSupportDevice(getObjectId());
			return;
		}
		
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(getClass());
		if (!permissionManager.hasPermissions()) {
			permissionManager.permissionrunUiThread();
		} else {
			executeMessage(paramObject);
		}
	}

	@Override
	public void onPermissionGranted(JSONObject originalCommand) {
		Log.d(LOG_TAG,"onPermissionGranted()");
		executeMessage(originalCommand);
	}
	
	/**
	 * Dispatches on the "method" string. An unknown method is ignored, and a missing method or
	 * parameter is only logged, so no error event reaches the caller.
	 */
	private void executeMessage(JSONObject paramObject) 
	{
		try 
		{
			String strMethod = paramObject.getString("method");
					
			if (strMethod.equals("recvStart")) {  						
				smsHandler.recvStart();
			} else if (strMethod.equals("recvStop")) {  
				smsHandler.recvStop();
				
			} else if (strMethod.equals("readMessageList")) {   				
				smsHandler.smsList();
			}
			else if(strMethod.equals("sendMessage")) 
			{
				JSONObject params = paramObject.getJSONObject("params");
				String number  = params.getString("number");
				String msg  = params.getString("msg");
				
				smsHandler.sendSMS(number, msg);
			} 
			else if(strMethod.equals("deleteMessage")) 
			{
				JSONObject params = paramObject.getJSONObject("params");
				// getInt also accepts a numeric string such as "12", which org.json converts to an
				// int.
				int id = params.getInt("id");		    
				smsHandler.smsDelete(id);
			} 
		} catch (JSONException ex) {
			Log.e(LOG_TAG, "param parsing error [" + ex.toString() + "]");
		}
		
	}
	
	/**
	 * 지원 단말 확인유무
	 * 
	 * @return 지원유무
	 */
	private boolean isSupportDevice() {
		// 해당 단말일 경우 지원하지 않는 단말로 판단
		List<String> listNeedsToCheck = Arrays.asList("SHW-M380", "SM-T", "LG-SU760");

		// Prefix match, so "SM-T" excludes any model whose name starts with it, such as "SM-T810",
		// while "SM-G900" passes.
		for (String item : listNeedsToCheck) {
			if (m_strModelNumber.startsWith(item))
				return false;
		}
		
		return true;
	}
	
	/**
	 * 지원 단말 아닐시 에러 전송
	 * 
	 * @param strObjectName
	 */
	private void noSupportDevice(String strObjectName){
		// Reported with error code 2002 and no smsid, unlike the errors built by
		// SmsHandler.errorSend.
		JSONObject jsonParam = new JSONObject();
		
		try {
			jsonParam.putOpt("errorcode", "2002");
			jsonParam.putOpt("errormsg", "The phone does not support.");
		} catch (JSONException ex) {
			Log.e(LOG_TAG, "json param create error [" + ex.toString() + "]");
		}
		
		getApplication().sendDeviceEvent(strObjectName, "_onerror",
				jsonParam.toString());
	}
}
