/*
 * Reads device, build, network and SIM identifiers from Android system services into string maps,
 * and starts a phone call through an ACTION_CALL intent. It also finds the first non-loopback
 * local IP address of a requested family and logs call-state changes through a PhoneStateListener
 * subclass. Methods are static and keep no state. getPhoneInfo and getPhoneNo overlap in the
 * values they collect but differ in keys and in error handling.
 */
package com.jalvetor.framework.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

public class NWTelephonyMgr {
	
	/**
	 * Codes accepted by getLocalIpAddress to choose the address family; any other value makes it
	 * return null.
	 */
	public final static int INET4ADDRESS	= 1;
	public final static int INET6ADDRESS	= 2;
	
	/**
	 * Keys are filled in order, and the catch overwrites only the six telephony keys with "ERROR".
	 * If getDeviceId throws, for instance with a SecurityException, the map holds just those six
	 * keys. If getPackageInfo throws, PHONE_DEVICE_ID, the BUILD_* keys and MAC_ADDRESS keep their
	 * real values alongside the six "ERROR" entries.
	 */
	public static HashMap<String, String> getPhoneInfo(Context c) {
		
		HashMap<String,String> response = new HashMap<String,String>();
		try {
			
			TelephonyManager telephonyMgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);			
			
			// GET MAC ADDRESS
			WifiManager wimanager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);		
			WifiInfo winfo = wimanager.getConnectionInfo();	
			// A null connection info gives an empty string instead of skipping the key.
			String wMACAddress = ( winfo == null ? "" : winfo.getMacAddress() );
			
			response.put( "PHONE_DEVICE_ID", 		telephonyMgr.getDeviceId());			
			
			response.put( "BUILD_BRAND", 			Build.BRAND);
			response.put( "BUILD_MODEL", 			Build.MODEL);
			response.put( "BUILD_VERSION", 			Build.VERSION.RELEASE);			
			response.put( "BUILD_VERSION_SDK", 		Build.VERSION.SDK);
			response.put( "MAC_ADDRESS", 			wMACAddress);	
			response.put( "VERSION_NAME", 		    c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName); 			
			
			response.put( "PHONE_NO", 				telephonyMgr.getLine1Number());
			// Both keys hold the same getLine1Number value.
			response.put( "PHONE_NO_KR",			telephonyMgr.getLine1Number());
			response.put( "NETWORK_COUNTRY_ISO", 	telephonyMgr.getNetworkCountryIso());
			response.put( "NETWORK_OPERATOR", 		telephonyMgr.getNetworkOperator());
			response.put( "NETWORK_OPERATOR_NAME", 	telephonyMgr.getNetworkOperatorName());
			response.put( "SIM_OPERATOR", 			telephonyMgr.getSimOperator());
			
		}
		catch(Exception e) 
		{
			response.put( "PHONE_NO", 				"ERROR");
			response.put( "PHONE_NO_KR", 			"ERROR");
			response.put( "NETWORK_COUNTRY_ISO", 	"ERROR");
			response.put( "NETWORK_OPERATOR", 		"ERROR");
			response.put( "NETWORK_OPERATOR_NAME", 	"ERROR");
			response.put( "SIM_OPERATOR", 			"ERROR");
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * No try/catch here, so exceptions from the telephony service reach the caller; values are
	 * stored as returned, in a raw HashMap.
	 */
	public static HashMap getPhoneNo(Context c) {
		
		HashMap hMapRtnData = new HashMap();

		TelephonyManager telephonyMgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);		
		
		hMapRtnData.put( "PHONE_NO", 		telephonyMgr.getLine1Number()); 
		hMapRtnData.put( "DEVICE_ID", 		telephonyMgr.getDeviceId());
		hMapRtnData.put( "DEVICE_MODEL", 	Build.MODEL);
		hMapRtnData.put( "SIM_OPERATOR", 	telephonyMgr.getSimOperator());
		
		return hMapRtnData;
	}
	
	/**
	 * phoneNo is appended unescaped to "tel:"; a failure to start the activity is logged and
	 * swallowed, so the caller gets no signal.
	 */
	public static void call(Context c, String phoneNo) {
		try {
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:"+phoneNo));
			c.startActivity(intent);							//- Error 시 AndroidManifest 내 Permission 확인
		} catch (Exception e) {
			Log.e("telephonyTest", "call failed", e);
		}
	}
	
	/**
	 * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
	 * address of the requested family as text. Null comes back when nothing matches, when pVersion
	 * is neither constant, or when the interface list throws SocketException.
	 */
	public static String getLocalIpAddress(int pVersion) {
		
        try {
        	
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            	
                NetworkInterface intf = en.nextElement();
                
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                	
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                    	
                    	switch(pVersion){                    	
                    	case INET4ADDRESS:
                    		
                    		if(inetAddress instanceof Inet4Address){
                    			return inetAddress.getHostAddress().toString(); 
                    		}                    		
                    		
                    		// break leaves only the switch, so scanning goes on with the next
                    		// address.
                    		break;
                    	case INET6ADDRESS:

                    		if(inetAddress instanceof Inet6Address){
                    			return inetAddress.getHostAddress().toString(); 
                    		}                    	
                    		
                    		break;
                    	}
                    }
                }                
            }
            
        } catch (SocketException ex) {
        }
        
        return null;
    }	

	/**
	 * Only logs state changes; it gets callbacks once registered with a TelephonyManager.
	 */
	public static class ListenToPhoneState extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.i("telephony-example", "State changed: " + stateName(state));
		}
		
		private String stateName(int state) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				return "IDLE";
			case TelephonyManager.CALL_STATE_OFFHOOK:
				return "OFFHOOK";
			case TelephonyManager.CALL_STATE_RINGING:
				return "RINGING";
			}

			// Codes other than the three named states are logged as their number.
			return Integer.toString(state);	
		}		
	}	
}
