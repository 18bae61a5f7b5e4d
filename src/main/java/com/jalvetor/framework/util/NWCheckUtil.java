/*
 * Static checks for connectivity, messaging and call support, plus phone-number formatting.
 * Connectivity is read from ConnectivityManager. SMS, MMS and call support are probed by asking
 * PackageManager which activities resolve a matching intent. Two helpers normalize numbers by
 * removing '+' and turning a leading 82 into 0. No method keeps state between calls.
 */
package com.jalvetor.framework.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.jalvetor.framework.log4j.NWLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 데이터 체크 유틸
 */
public class NWCheckUtil {
	/**
	 * 네트워크 온라인 체크하기
	 * 
	 * @param context
	 *            대상 Context
	 * @return 온라인 여부
	 */
	public static boolean networkCheck(Context context) {
		ConnectivityManager conMan01 = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			NetworkInfo activeNetInfo = conMan01.getActiveNetworkInfo();
			NetworkInfo mobNetInfo = conMan01.getNetworkInfo(0);

			// When no network is active, activeNetInfo is null, so this log line throws and the
			// catch returns false.
			NWLog.d("conn1",
					"activeNetInfo.getTypeName():" + activeNetInfo.getTypeName());
			NWLog.d("conn1",
					"mobNetInfo.getTypeName():" + (mobNetInfo != null ? mobNetInfo.getTypeName() : null));
			// A non-null active network counts as online only if it reports connected.
			if (!activeNetInfo.isConnected())
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 전화번호 - 붙이기
	 * 
	 * @param phone
	 *            대상 전화번호
	 * @return [-]포함 전화번호
	 */
	public static String phoneNoCheck(String phone) {
		// phone must not be null. Inputs shorter than 10 characters come back untouched, and the
		// length test runs before '+' is removed, so a "+" prefix counts toward it.
		if (phone.length() >= 10) {
			phone = phone.replaceAll("[+]", "");
			// For example, "+821012345678" becomes "821012345678", then "01012345678", and the
			// 11-digit branch gives "010-1234-5678". A 10-digit "0212345678" becomes
			// "021-234-5678", and other lengths get no hyphens.
			if (phone.matches("82.*"))
				phone = phone.replaceFirst("82", "0");

			if (phone.length() == 11) // 핸드폰번호
				phone = phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7, 11);
			else if (phone.length() == 10)// 지역번호적용
				phone = phone.substring(0, 3) + "-" + phone.substring(3, 6) + "-" + phone.substring(6, 10);
		}
		NWLog.d(phone);
		return phone;
	}

	/**
	 * sms 메시지를 보낼수 있는지 체크
	 * 
	 * @param context
	 *            대상 Context
	 * @return 사용여부
	 */
	public static boolean aviliableSMS(Context context) {
		boolean check = false;

		String packageName = "";
		PackageManager mgr = context.getPackageManager();

		Uri u = Uri.parse("sms:");
		List<ResolveInfo> resInfos = mgr.queryIntentActivities(
				new Intent(Intent.ACTION_SENDTO, u), 0);
		ArrayList<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();

		// packageName ends up holding the package of the last resolved activity. The result is
		// therefore true when at least one activity handles the intent and false for an empty
		// list.
		for (int i = 0, count = resInfos.size(); i < count; i++) {
			packageName = resInfos.get(i).activityInfo.applicationInfo.packageName;
			activityInfos.add(resInfos.get(i).activityInfo);
			Log.d("packageName", "packageName = " + packageName);

		}

		if (packageName != null && !packageName.equals(""))
			check = true;
		else
			check = false;

		return check;
	}

	/**
	 * mms 메시지를 보낼수 있는지 체크
	 * 
	 * @param context
	 *            대상 Context
	 * @return 사용여부
	 */
	public static boolean aviliableMMS(Context context) {
		boolean check = false;

		String packageName = "";
		PackageManager mgr = context.getPackageManager();

		// Same resolution test as aviliableSMS, using an ACTION_VIEW intent on an mmsto: URI.
		Uri u = Uri.parse("mmsto:");
		List<ResolveInfo> resInfos = mgr.queryIntentActivities(
				new Intent(Intent.ACTION_VIEW, u), 0);
		ArrayList<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();

		for (int i = 0, count = resInfos.size(); i < count; i++) {
			packageName = resInfos.get(i).activityInfo.applicationInfo.packageName;
			activityInfos.add(resInfos.get(i).activityInfo);
			Log.d("packageName", "packageName = " + packageName);

		}

		if (packageName != null && !packageName.equals(""))
			check = true;
		else
			check = false;

		return check;

	}

	/**
	 * 전화할 수 있는 상태인지 체크
	 * 
	 * @param context
	 *            대상 Context
	 * @return 사용여부
	 */
	public static boolean aviliableCALL(Context context) {
		boolean check = false;

		String packageName = "";
		PackageManager mgr = context.getPackageManager();

		// Same test again, using ACTION_CALL on a tel: URI.
		Uri u = Uri.parse("tel:");
		List<ResolveInfo> resInfos = mgr.queryIntentActivities(
				new Intent(Intent.ACTION_CALL, u), 0);
		ArrayList<ActivityInfo> activityInfos = new ArrayList<ActivityInfo>();

		for (int i = 0, count = resInfos.size(); i < count; i++) {
			packageName = resInfos.get(i).activityInfo.applicationInfo.packageName;
			activityInfos.add(resInfos.get(i).activityInfo);
			Log.d("packageName", "packageName = " + packageName);

		}

		if (packageName != null && !packageName.equals(""))
			check = true;
		else
			check = false;

		return check;
	}

	/**
	 * 네트워크 사용가능 여부
	 * 
	 * @param context
	 *            대상 Context
	 * @param v
	 *            사용 불가시 알림창 표시 여부
	 * @return 사용가능 여부
	 */
	public static boolean isNetworkStat(Context context, final boolean v) {
		ConnectivityManager conMan01 = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = conMan01.getNetworkInfo(0);
		NetworkInfo wifiNetInfo = conMan01.getNetworkInfo(1);
		NetworkInfo wimaxNetInfo = conMan01.getNetworkInfo(6);

		boolean wimax = (wimaxNetInfo != null && wimaxNetInfo.isConnected());

		// Returns true as soon as the mobile, Wi-Fi or WiMAX entry reports connected; a null
		// mobile entry only drops that one from the test.
		if (mobNetInfo != null) {
			if (mobNetInfo.isConnected() || (wifiNetInfo != null && wifiNetInfo.isConnected()) || wimax)
				return true;
		} else {
			if ((wifiNetInfo != null && wifiNetInfo.isConnected()) || wimax)
				return true;
		}

		// The dismiss-only alert appears only when nothing is connected and v is true; false is
		// returned either way.
		if (v) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("네트워크 오류");
			alert.setMessage("네트워크 상태를 확인해 주십시요.");
			alert.setNegativeButton("확인", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			alert.show();
		}

		return false;
	}
	
	/**
	 * Same normalization as phoneNoCheck but without hyphens, since the substrings are joined back
	 * unchanged, so "821012345678" returns "01012345678". A null input or one shorter than 10
	 * characters returns the fixed fallback number instead.
	 */
	public static String checkPhoneNo(String phoneNo){
		if (phoneNo != null && phoneNo.length() >= 10) {
			phoneNo = phoneNo.replaceAll("[+]", "");
			if (phoneNo.matches("82.*")) {
				phoneNo = phoneNo.replaceFirst("82", "0");
			}
			if (phoneNo.length() == 11) {
				// 핸드폰번호
				phoneNo = phoneNo.substring(0, 3) + phoneNo.substring(3, 7)
						+ phoneNo.substring(7, 11);
			} else if (phoneNo.length() == 10) {
				// 지역번호적용
				phoneNo = phoneNo.substring(0, 3) + phoneNo.substring(3, 6)
						+ phoneNo.substring(6, 10);
			}
		} else phoneNo = "01012345678";
		
		return phoneNo;
	}
}
