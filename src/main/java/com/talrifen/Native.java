/*
 * Declares static JNI entry points whose bodies live in a native library, which must be loaded
 * before any call. The push methods take a long that identifies a client object on the native
 * side, and each returns a boolean result.
 */
package com.talrifen;

public class Native
{
	static native public void GetSDcardPath   (String Path);	
	static native public void GetMimeType		   (String Path);
	static native public void ShowErrorMsg();
	static native public void DesktopMode();
	static native public void TalrifenConfigMode();
	
    static native public void IntervalKickTimer(int depth,long penalty);
	
	// Push
	static native public boolean  XPushNativeConnect				(long client_obj_addr, String host, String port,String userId);
	static native public boolean  XPushNativeCommand				(long client_obj_addr, String command_id, String comment);
	static native public boolean  XPushNativeIsConnected	 		(long client_obj_addr);
	static native public boolean  XPushNativeDisconnect				(long client_obj_addr, boolean dontRescue);
    static native public boolean  XPushNativeRequestMessage   	    (long client_obj_addr, String message_id, Object[] values);
}
