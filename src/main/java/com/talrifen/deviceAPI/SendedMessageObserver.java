/*
 * Reports a message the user just sent through the messaging app back to the web layer as an
 * _onsendmessage device event. SmsHandler.sendSMS registers one instance on a cursor over the sent
 * SMS or MMS table. The first onChange unregisters it and closes that cursor, so each instance
 * fires once. It then waits, queries the newest sent SMS or MMS parts, builds a JSON object with
 * smsid, message and phonenumber, and hands it to the SmsManager given through setSmsManager,
 * which must be set before a change arrives. For MMS the text comes from the part row or its
 * stored data, and the number from a separate query of the MMS address table.
 */
package com.talrifen.deviceAPI;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

class SendedMessageObserver extends ContentObserver
{
	private final String LOG_TAG = "SendedMessageObserver";
	private SmsManager smsManager;
	ContentResolver contentResolver = null;
	/**
	 * Expected to be "SMS" or "MMS" as passed by SmsHandler.sendSMS; any other value makes
	 * onChange read the SMS sent box but send no event.
	 */
	String sendedMessageType = "";
	
	/**
	 * The cursor this observer is registered on; onChange unregisters from it and closes it.
	 */
	Cursor observedCursor;
	
	public SendedMessageObserver(Handler handler, ContentResolver resolver, Cursor cursor, String type) {
		
		super(handler);
		contentResolver = resolver;
		sendedMessageType = type;
		observedCursor = cursor;
	}

	public void setSmsManager(SmsManager smsManager)
	{
		this.smsManager = smsManager;
	}
	
	public SmsManager getSmsManager()
	{
		return this.smsManager;
	}
	
    @Override
    public void onChange(boolean selfChange) 
    {
        super.onChange( selfChange );
		// Detaching and closing first makes this a one-shot observer, because later changes to the
		// table no longer reach it.
		observedCursor.unregisterContentObserver(this);
		observedCursor.close();
		
        Log.d(LOG_TAG, "onChange");
        
        Uri URI;
        Cursor cursor;
        String sortOrder;
		
        // MMS parts are read newest message first ("mid DESC"), so the first text/plain part found
        // belongs to the latest MMS; SMS rows are read newest first by _id.
        if (sendedMessageType.equals("MMS")) {
        	URI = Uri.parse("content://mms/part");
        	sortOrder = "mid  DESC";
        } else {
        	URI = Uri.parse("content://sms/sent");
        	sortOrder = "_id  DESC";
        }
		// give the messaging app time to store the sent message
		ThreadUtils.sleep(3000);
        cursor = contentResolver.query(URI, null, null, null, sortOrder);
        
        // Clearing the shared flag that sendSMS set marks the pending SMS send as reported.
        if (sendedMessageType.equals("SMS")) {
        	SmsHandler.mSmsObserverFlag = false;
	        JSONObject outJson = new JSONObject();
	        
	        // Only the first row, the highest _id, is reported; if the sent box is empty the event
	        // still goes out, carrying the empty object "{}".
	        if (cursor.moveToFirst()) {
				
				try {
					outJson.put("smsid", cursor.getString(cursor.getColumnIndex("_id")));
					outJson.put("message", cursor.getString(cursor.getColumnIndex("body")));
					outJson.put("phonenumber", cursor.getString(cursor.getColumnIndex("address")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} else{
				Log.e(LOG_TAG, "SMS cursor is empty!!");
			}
	        // 성공시 smsmanager객체의 application을 사용해야 한다.
	        smsManager.getApplication().sendDeviceEvent(SmsHandler._id, "_onsendmessage", outJson.toString());
	        cursor.close();
		} else if(sendedMessageType.equals("MMS")) {
			if(cursor.moveToFirst()) {
				// Walks parts newest message first and stops at the first text/plain part, so at
				// most one event is sent; parts of other content types are logged and skipped.
				do {
					String _id = cursor.getString(cursor.getColumnIndex("_id"));
					String type = cursor.getString(cursor.getColumnIndex("ct"));
					if ("text/plain".equals(type)) {
						String body;
						String data = cursor.getString(cursor.getColumnIndex("_data"));
						// A non-null _data means the text is stored behind the part URI and is
						// streamed by getMmsText; otherwise the text sits in the part's text
						// column.
						if (data != null) {
							// implementation of this method below
							body = getMmsText(_id);
						} else {
							body = cursor.getString(cursor.getColumnIndex("text"));
						}
						Log.d(LOG_TAG, "data: "+ data);
						Log.d(LOG_TAG, "body: "+ body);

						JSONObject jso=new JSONObject();
						
						try {
							jso.put("smsid", _id);
							jso.put("message", body);
							// The number comes from a separate lookup on the first row of the MMS
							// sent box, not from this part's own message id.
							jso.put("phonenumber", GetMMSAddress());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						smsManager.getApplication().sendDeviceEvent(SmsHandler._id, "_onsendmessage", jso.toString());
						break;
					}
					else Log.e(LOG_TAG, "ct type is not text/plain. ct type: "+ type);
				} while (cursor.moveToNext());
			}
			else{
				Log.e(LOG_TAG, "MMS cursor is empty!!");
			}
			cursor.close();
		}
    }
    
    /**
     * Reads the part body as UTF-8 and joins the lines without their line breaks, so "a\nb" comes
     * back as "ab". If the stream is null or reading fails, whatever was read so far is returned,
     * possibly "".
     */
    private String getMmsText(String id) {
		Uri partURI = Uri.parse("content://mms/part/" + id);
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		try {
			is = contentResolver.openInputStream(partURI);
			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String temp = reader.readLine();
				while (temp != null) {
					sb.append(temp);
					temp = reader.readLine();
				}
			}
		} catch (IOException e) {}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		return sb.toString();
	}
    
	/**
	 * Takes the first row of the MMS sent box, then reads its address rows: first the type=137
	 * row, and if that address is the "insert-address-token" placeholder, the type=151 row
	 * instead. When a lookup finds no row, the literal "address" or the placeholder is returned as
	 * it stands.
	 */
	private String GetMMSAddress(){
		String address = "address";
		Uri uri = Uri.parse("content://mms/sent");
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		if( cursor.moveToNext() ) {
			String _id = cursor.getString( cursor.getColumnIndex("_id") ); //mid		
			String target_uri = "content://mms/"+ _id +"/addr";
			//type=137 FROM, type=151 TO
            uri = Uri.parse(target_uri);
			// The first cursor is closed before it is replaced; the close at the end handles
			// whichever query ran last.
			cursor.close();
			cursor = contentResolver.query(uri, null, "type=137", null, null);
			if(cursor.moveToNext()) {
				Log.d(LOG_TAG, "moveToNext");
				address = cursor.getString(cursor.getColumnIndex("address"));
				if(address.contentEquals("insert-address-token")) {
					Log.d(LOG_TAG, "equals insert-address-token");
					cursor.close();
					cursor = contentResolver.query(uri, null, "type=151", null, null);
					if(cursor.moveToNext()) {
						address = cursor.getString(cursor.getColumnIndex("address"));
						Log.d(LOG_TAG, "checkMMSMessages address: " + address);
					}
				}
			}
		}
		cursor.close();
		return address;
	}
    
}
