/*
 * Relays incoming SMS from the system's PDU broadcast to the app's own SMS_RECEIVED broadcast,
 * which SmsHandler listens for while recvStart is active. A long message can arrive as several
 * PDUs, so the bodies are joined in order and the sender is taken from the last PDU.
 */
package com.talrifen.deviceAPI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.talrifen.util.Log;

public class SmsRecv extends BroadcastReceiver {
     public static final String SMS_BUNDLE = "pdus";
        
     @Override
     public void onReceive(Context context, Intent intent) {
      Bundle intentExtras = intent.getExtras();
      if (intentExtras != null) {
       Object[] sms = (Object[]) intentExtras.get(SMS_BUNDLE);
       String smsMessageStr = "";
       String phoneNamber = "";
       if(sms == null) 
	   return;
       
       // Example: a message split into PDUs with bodies "Hel" and "lo" is forwarded as "Hello".
       for (int i = 0; i < sms.length; ++i) 
       {
    	SmsMessage smsMessage = SmsMessage.createFromPdu((byte[])sms[i]);
        phoneNamber = smsMessage.getOriginatingAddress();
        String smsBody = smsMessage.getMessageBody().toString();
        smsMessageStr += smsBody;
       }
       Log.d("SMSRecv","onReceive...!!!!!!!!!!!");
       
       String AppId = context.getPackageName() + ".";
       Intent intentNew  = new Intent();
       
       intentNew.putExtra("phonenumber", phoneNamber);
       intentNew.putExtra("mmsg", smsMessageStr);
       intentNew.setAction(AppId + "SMS_RECEIVED");
       // setPackage limits delivery to this app, matching the not-exported registration in
       // SmsHandler.recvStart.
       intentNew.setPackage(context.getPackageName());
       context.sendBroadcast(intentNew);
      }
     }
}
