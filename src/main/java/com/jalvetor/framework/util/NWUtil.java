/*
 * UI and system helpers that show a toast and show a one-button alert that finishes its activity.
 * They also split file paths into name and extension parts and read an installed app's version
 * code. Through ActivityManager they check whether a service class or process name is currently
 * running. All methods are static and hold no state.
 */
package com.jalvetor.framework.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import java.util.List;

public class NWUtil {

	public static void showToast(Context pContext, String pMsg, int pLength) {
		Toast.makeText(pContext, pMsg, pLength).show();
	}

	/**
	 * The single button dismisses the dialog and then finishes pActivity, so confirming also
	 * closes the calling screen. A back press cancels the dialog without finishing, since the
	 * builder is left cancelable.
	 */
	public static void showAlertDialog(final Activity pActivity, String pMsg) {		
		AlertDialog.Builder ab = new AlertDialog.Builder(pActivity);		
		ab.setTitle("\ufffd\u02f8\ufffd");
		ab.setMessage(pMsg);
		
		ab.setPositiveButton("\ufffd\u0771\ufffd", new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				pActivity.finish();  
			}
		});
		
		ab.show();
	}	
	
	/**
	 * Returns the text after the last "/", e.g. "/a/b.tar.gz" gives "b.tar.gz", also where no "."
	 * follows the last "/".
	 */
	public static String getFileName(String filePath) throws Exception {
		int sPathIndex 	= filePath.lastIndexOf("/");
		int ePathIndex 	= filePath.lastIndexOf(".");
		int lngPath	= filePath.length();
		// Covers no dot (-1) and a dot only in a directory name, e.g. "/x.y/z" gives "z"; without
		// any slash sPathIndex is -1 and the result starts at index 0.
		if (ePathIndex <= sPathIndex) return filePath.substring(sPathIndex+1);
		return filePath.substring(sPathIndex+1, ePathIndex) + "." + filePath.substring(ePathIndex+1, lngPath);
	}
	
	/**
	 * Returns the text between the last '/' and the last '.', e.g. "/a/b.tar.gz" gives "b.tar". It
	 * expects a dot after the last slash, because for "/a/b" substring(3, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getFileNameOnly(String filePath) throws Exception {
		int sPathIndex 	= filePath.lastIndexOf("/");
		int ePathIndex 	= filePath.lastIndexOf(".");
		int lngPath	= filePath.length();
		
		return filePath.substring(sPathIndex+1, ePathIndex);
	}
	
	/**
	 * Returns the text after the last '.', e.g. "b.tar.gz" gives "gz". With no dot the index is -1
	 * and the whole path comes back, and for "/x.y/z" the result is "y/z".
	 */
	public static String getFileExtOnly(String filePath) throws Exception {
		int ePathIndex 	= filePath.lastIndexOf(".");
		int lngPath	= filePath.length();
		
		return filePath.substring(ePathIndex+1, lngPath);
	}	
	
	/**
	 * @param pContext 	: Context 
	 * @param pPackageName 	:
	 * @return 	: int, Error 발생 시 0
	 */
	public static int getAppVersionCode(Context pContext, String pPackageName) {
    	
    	// Stays 0 when getPackageInfo throws, for instance for a package that isn't installed.
    	PackageInfo pInfo = null;
    	int retVersionCode = 0;
    	
		try {
			pInfo = pContext.getPackageManager().getPackageInfo(pPackageName, 0);
			retVersionCode = pInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return retVersionCode;
	}	
	
	/**
	 * @param pContext 	: Context 
	 * @param pClassName 	:
	 * @return 	: false, true
	 */
	public static boolean isMyServiceRunning(Context pContext, String pClassName) {
	    ActivityManager manager = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for all running services; the compare is exact on the component's
	    // class name, so pass the fully qualified name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (pClassName.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Process ID 실행 체크
	 * @param pContext
	 * @param pProcessName = getPackage Name
	 * @return
	 */
	public static boolean isRunningProcess(Context pContext,String pProcessName){
		
		boolean isRunnning = false;
		
	    ActivityManager manager = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
	    
	    for(ActivityManager.RunningAppProcessInfo info : procInfos){
	    	
	    	// Exact, case-sensitive match on processName; the first match ends the scan.
	    	if(info.processName.equals(pProcessName)){
	    		isRunnning = true;
	    		break;
	    	}
	    }
		
		return isRunnning;
	}	
}
