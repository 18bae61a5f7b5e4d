/*
 * Carries out the SMS commands dispatched by SmsManager and turns each outcome into a device event
 * sent through that manager's application. Sending hands the text to the messaging app through an
 * ACTION_SENDTO intent after registering a SendedMessageObserver on the sent table, and that
 * observer later reports the stored message. Listing and deleting query the SMS provider directly.
 * Received messages arrive as an app-local SMS_RECEIVED broadcast from SmsRecv once recvStart has
 * registered the receiver. errorSend reports failures using the number, text or id remembered by
 * the last send or delete call.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.talrifen.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsHandler {
	private static final String LOG_TAG = "SmsHandler";
	public SmsManager smsManager;
	/**
	 * Guards recvStart and recvStop so the receiver is registered at most once and unregistered
	 * only after it was registered.
	 */
	private boolean mReceiverFlag = false;
	/**
	 * send_del_id, sendPhoneNum and sendMsg hold the context of the last sendSMS or smsDelete call
	 * for errorSend, which reports them and then resets them; "-1" means no message id.
	 */
	private String send_del_id = "-1";
	private String sendPhoneNum = "";
	private String sendMsg = "";
	/**
	 * Static, so the object id of the most recently constructed handler is the target of every
	 * event sent here and in SendedMessageObserver.
	 */
	public static String _id;
	public Cursor mObserverCur = null;
	/**
	 * Set by sendSMS and cleared by SendedMessageObserver once an SMS send has been reported.
	 */
	public static boolean mSmsObserverFlag = false;
	public Uri URI = Uri.parse("content://sms/sent"); 
	/**
	 * Row count of the observed table at the moment sendSMS started watching it.
	 */
	public static int mCountQuery = 0;
	public boolean  mAirplaneMode = false;
	public Activity _activity = null;
	public static ContentResolver contentResolver;
	/**
	 * Static, so only the observer of the latest send is referenced; each sendSMS call replaces
	 * it.
	 */
	public static SendedMessageObserver sendedMessageObserver;
	/**
	 * The observer waits there for the messaging app to store the message, so it runs on this
	 * thread and not on the UI thread.
	 */
	private HandlerThread observerThread;
	
	public SmsHandler(String id, Activity activity){
		_id = id;
		_activity = activity;
	}

	public void setSmsManager(SmsManager smsManager)
	{
		this.smsManager = smsManager;
	}
	
	public SmsManager getSmsManager()
	{
		return this.smsManager;
	}
	
	// Method for observing airplane mode state.
	BroadcastReceiver airPlaneModeDetectionReceiver = new BroadcastReceiver() {

		// State 3 sets mAirplaneMode and any other state clears it, so sendSMS reports error
		// 2001 only while the device is in state 3.
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle intentBundle = intent.getExtras();
			int accessMode = intentBundle.getInt("state");
			switch(accessMode){
			// service mode
			case 3:
				mAirplaneMode =  true;
				break;
			default:
				mAirplaneMode = false;
				break;
			}
		}
	};
	//sms message Receive
	BroadcastReceiver SmsReceiverHandler = new BroadcastReceiver() {
	    // One JSON object is created per receiver and reused across broadcasts, so each event
	    // overwrites the same keys; smsid from an earlier event stays if the inbox query yields no
	    // rows.
	    final JSONObject paramsObj = new JSONObject();
	    @Override
	    public void onReceive(Context context, Intent intent) {
			String id = _activity.getPackageName() + ".";
			// The action carries the package name as its prefix, matching the broadcast SmsRecv
			// builds.
			if(intent.getAction().equals(id + "SMS_RECEIVED")){
		  try{
		  //SMS recv
		  paramsObj.put("phonenumber", intent.getStringExtra("phonenumber"));
		  paramsObj.put("message", intent.getStringExtra("mmsg"));
		  Uri SMS_INBOX = Uri.parse("content://sms/inbox");
		  // The inbox is read oldest first by _id and every row overwrites smsid, so after the
		  // loop it holds the highest _id, which is taken as the message just received.
		  Cursor cursor = _activity.getContentResolver().query(SMS_INBOX, null, null, null, "_id  ASC");
		  try{
		  if(cursor.moveToFirst()){
			  do{
				  String body = cursor.getString(cursor.getColumnIndex("_id"));
				  paramsObj.put("smsid", body);  
				  }while(cursor.moveToNext());
			  }
		  } finally {
			  cursor.close();
		  }
		  }catch(JSONException e){
		  Log.e(LOG_TAG, "Failed get smsid");
		  }
		  Log.d(LOG_TAG, "onReceive~~ :: " + paramsObj.toString());	
		  smsManager.getApplication().sendDeviceEvent(_id, "_onrecvmessage", paramsObj.toString());	
			}
	    }
	  };
	
	public void sendSMS(String phoneNumber, String message){
		Log.d(LOG_TAG,"sendSMS");
		// Remembers the target and text so errorSend can report them; the id is reset because a
		// send has no message id yet.
		send_del_id = "-1";
		sendPhoneNum = phoneNumber;
		sendMsg = message;
		if(mAirplaneMode == true){
			errorSend("2001","Sending SMS Failure");
			return;
		}
		Uri URI;
		String mmsType;
		// An "@" in the target switches to MMS tracking, so the observer watches the MMS table
		// instead of the sent SMS box. The intent fired below is the same smsto: one in both
		// cases.
		if(phoneNumber.contains("@")){ //check phone number string is mms 
			URI = Uri.parse("content://mms");
			Log.d(LOG_TAG, "SET MMS");
			mmsType = "MMS";
		} else {
			URI = Uri.parse("content://sms/sent");
			Log.d(LOG_TAG, "SET SMS");
			mmsType = "SMS";
		}
	  
		contentResolver = _activity.getContentResolver();
		if(mObserverCur != null){
			// Closing the cursor also drops the observers registered on it.
			mObserverCur.close();
		}
    // This query is made only to obtain a cursor to register the observer on; with null projection
    // and selection it covers the whole table.
    mObserverCur = contentResolver.query(URI, null, null, null, null);

		if(sendedMessageObserver != null)
		{
			sendedMessageObserver = null;
		}
		
		// The handler thread is started on the first send and reused for every later send from
		// this handler.
		if (observerThread == null) {
			observerThread = new HandlerThread(LOG_TAG);
			observerThread.start();
		}
    sendedMessageObserver = new SendedMessageObserver(new Handler(observerThread.getLooper()), contentResolver, mObserverCur, mmsType);
		sendedMessageObserver.setSmsManager(smsManager);
		// Registration happens before the intent is fired, so the write made when the messaging
		// app stores the sent message is not missed.
		mObserverCur.registerContentObserver(sendedMessageObserver);
		mCountQuery = mObserverCur.getCount();   
		mSmsObserverFlag = true;
		// The smsto: URI and the sms_body extra prefill the recipient and text. The user still
		// sends from the messaging app, and this code learns of the send only through the
		// observer.
		Uri smsToUri = Uri.parse("smsto:"+phoneNumber); 
    	Intent sendMessage = new Intent(Intent.ACTION_SENDTO);
    	sendMessage.putExtra("sms_body", message);
        sendMessage.setData(smsToUri);
        _activity.startActivity(sendMessage);
	}

	public void smsList(){
		Log.d(LOG_TAG, "SamSung sms list start");
		JSONObject smsJSON = new JSONObject();
        JSONArray messagesArray = new JSONArray();	      
	    Uri SMS_URI = Uri.parse("content://sms");	      
	    ContentResolver contentResolver = _activity.getContentResolver();	      
	    Cursor cursor = contentResolver.query(SMS_URI, null, null, null, null);
	    // Dates are formatted in the device's default time zone, so a stored millisecond value
	    // becomes local "yyyy-MM-dd HH:mm:ss" text.
	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    // One Date and one JSONObject are reused for every row; each row's object is serialized to
	    // a string before the next row overwrites it.
	    Date date = new Date();
	      
	    if(cursor.moveToFirst()) {
	    	do{
	    		String type = cursor.getString(cursor.getColumnIndex("type"));
	    		
	    		//1:received, 2:sent => mean is incomming, Outgoing
	    		if(type.equals("1") || type.equals("2")){
	    			
	    			date.setTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("date"))));
	    			String date_str = format.format(date);
	    			
	    			if(type.equals("1")){			        	   
	    				type = "receive";
	    			}else if(type.equals("2")) {			            			   
	    				type = "send";
	    			}
		    		
			    	try 
			        {
			    		smsJSON.put("id", cursor.getString(cursor.getColumnIndex("_id")));
			    		smsJSON.put("phonenumber", cursor.getString(cursor.getColumnIndex("address")));
			    		smsJSON.put("message", cursor.getString(cursor.getColumnIndex("body")));
			    		smsJSON.put("date",date_str);
			    		smsJSON.put("type", type);
					} catch (JSONException e) 
			        {
						Log.d(LOG_TAG, "JSon exception :"+e.toString());
						e.printStackTrace();
					}
			    	// Each array element is a JSON string, not a nested object, so the receiver of
			    	// the event must parse each element again.
			    	messagesArray.put(smsJSON.toString());
	    		}
	    	
	      } while (cursor.moveToNext());
	    }
	    
	    Log.d(LOG_TAG, "SmS list : "+messagesArray.toString());
	    smsManager.getApplication().sendDeviceEvent(_id, "_onreadmessagelist", messagesArray.toString());
	    cursor.close();
	}

	/**
	 * Scans all SMS rows for the matching _id, deletes that row by its URI and reports its number
	 * and text. If no row matched, or the delete did not remove exactly one row, error 2000 is
	 * sent instead.
	 */
	public void smsDelete(int id){
		// Recorded so that error 2000 carries the requested id.
		send_del_id = Integer.toString(id);
		sendPhoneNum = "";
		sendMsg = "";
			
		Uri SMS_URI = Uri.parse("content://sms");		
		JSONObject delInfo = new JSONObject();
		Cursor cursor = _activity.getContentResolver().query(SMS_URI, null, null, null, null);
	      
	      if(cursor.moveToFirst()) {
	    	  do {
	    		  try 
		    	  {
	    			  // Any exception in a row, including a non-numeric _id, is swallowed and the
	    			  // scan moves on to the next row.
	    			  int smsid = Integer.valueOf(cursor.getString(cursor.getColumnIndex("_id")));
	    			  if(smsid == id) {
	    				  String phNUmber = cursor.getString(cursor.getColumnIndex("address"));
	    				  String message = cursor.getString(cursor.getColumnIndex("body"));
	    				  delInfo.putOpt("smsid", id);
	    				  delInfo.putOpt("phonenumber", phNUmber);
	    				  delInfo.putOpt("message", message);
	    				  
	    				  String str = "content://sms/" + id;	
	    				  int retDel = _activity.getContentResolver().delete(Uri.parse(str), null, null);
	    				  // Only a result of exactly one deleted row counts as success; otherwise
	    				  // the loop continues and, after the last row, falls through to error
	    				  // 2000.
	    				  if(retDel == 1){
	    					  smsManager.getApplication().sendDeviceEvent(_id, "_ondeletemessage", delInfo.toString());
	    					  cursor.close();
	    					  return;
	    				  }
	    			  } 
		    	  } 
	    		  catch(Exception e)
		    	  {}					
	    		  
	    	  } while (cursor.moveToNext());  
	      }
		  cursor.close();
		  errorSend("2000", "An Sms was not deleted. Wrong smsid");	
	 }
	    
	public void recvStart(){
		if(mReceiverFlag == false){			
			String id = _activity.getPackageName() + ".";
			IntentFilter filter = new IntentFilter( id + "SMS_RECEIVED");
			// From API 33 a runtime receiver must declare its export flag; RECEIVER_NOT_EXPORTED
			// takes only broadcasts from this app, which is where SmsRecv sends from.
			if (Build.VERSION.SDK_INT < 33){
				_activity.registerReceiver(SmsReceiverHandler, filter);
			} else {
				_activity.registerReceiver(SmsReceiverHandler, filter, Context.RECEIVER_NOT_EXPORTED );
			}
			mReceiverFlag = true;
		}
	 }
	
	public void recvStop(){   
		if(mReceiverFlag == true){				
			_activity.unregisterReceiver(SmsReceiverHandler);
	    	  mReceiverFlag = false;
	    }
	}
	
	/**
	 * Builds the _onerror payload from the stored send or delete context, leaving out phonenumber
	 * and message when they are empty, and resets that context so a later error does not reuse it.
	 * Example: after sendSMS("123", "hi") while in state 3, the body holds smsid "-1", phonenumber
	 * "123", message "hi" and errorcode "2001".
	 */
	public void errorSend(String errCode,String errMsg){
		//{"smsid": "xxxxx","phonenumber": "xxxxxxxxxxx","message": "xxxxxxxx","errorcode":"xxxx","errormsg":"xxxxxxxxxxxxxxxxxxxxxxxxxxxx"
 
		JSONObject jso = new JSONObject();
		try 
		{
			jso.putOpt("smsid", send_del_id); 
			send_del_id = "-1";
			if(sendPhoneNum.length() > 0) {
				jso.putOpt("phonenumber", sendPhoneNum);					
			}
			sendPhoneNum = "";
			if(sendMsg.length() > 0) {
				jso.putOpt("message", sendMsg);
			}
			sendMsg = "";		
			jso.putOpt("errorcode", errCode);
			jso.putOpt("errormsg", errMsg);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		smsManager.getApplication().sendDeviceEvent(_id, "_onerror", jso.toString());
	}
}
