/*
 * Serves as the native end of a plugin bridge: callMethod receives a method name and JSON
 * parameters, performs the matching device action, and answers through the StandardObject that
 * setPlugin stores, sending 0 for success and -1 for failure. Actions that need another screen set
 * standardObj.mServiceId and start an activity for a result, and onActivityResult routes each
 * request code to code that decodes, rotates, scales or copies images, runs OCR, or relays extras.
 * OCR runs in this order: ocr_initialize opens the SharedPreferences and prepares the recognizer
 * data, a camera or gallery pick leaves its path in mCurrentPhotoPath, RecognizerTask recognizes
 * the image, and the OcrDataSend branch sends the ocrData field. Work from the plugin can arrive
 * off the main thread, so dialogs, pickers and AsyncTasks are posted to the main thread.
 */
package com.calnovia.mfcm.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.calnovia.mfcm.R;
import com.calnovia.mfcm.async.AsyncApkDownload;
import com.calnovia.mfcm.ocr.AsyncZipDownload;
import com.calnovia.mfcm.ocr.OCR_Interface;
import com.calnovia.mfcm.utils.BitmapUtil;
import com.calnovia.mfcm.utils.DeviceInfoUtil;
import com.calnovia.mfcm.utils.FileUtil;
import com.calnovia.mfcm.utils.FtpUtil;
import com.calnovia.mfcm.utils.GpsUtil;
import com.calnovia.mfcm.utils.StandardObject;
import com.talrifen.TalrifenActivity;
import com.rallelix.selvyocr.hyundaielevator.SelvyRecognizer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

public class TalrifenActivityExt extends TalrifenActivity implements OCR_Interface {

	/**
	 * isOper selects operation or development URLs in onCreate, and isMfcm selects which APK
	 * server family is used. Both are compile-time constants, so moving to another environment
	 * needs a rebuild.
	 */
	static final Boolean isOper = false;    //운영/개발
	static final Boolean isMfcm = true;     //mfcm / innobase
	/**
	 * isTest copies isOper, so turning isOper on also turns on the override in onCreate that
	 * replaces the chosen APK_URL with APK_URL_test. While isOper is false, that override never
	 * runs.
	 */
	static final Boolean isTest = isOper;

	/**
	 * LOG_TAG is the runtime simple class name, so a subclass logs under its own name.
	 */
	private final String LOG_TAG = this.getClass().getSimpleName();    // 현재 클래스

	/**
	 * Only the request-code-0 branch of onActivityResult uses this client. It connects with the
	 * host, id, password and port fields that follow, uploads one file, lists the remote folder
	 * and disconnects, in that order.
	 */
	private FtpUtil ftp = new FtpUtil();
	private String ftpHost	= "192.168.0.102";
	private int ftpPort		= 21;
	private String ftpId	= "FTP_USER";
	private String ftpPw	= "FTP_PASSWORD";

	/**
	 * checkRunTimePermission tests index 0, the fine-location entry, for a rationale and then
	 * requests the whole array, so RECORD_AUDIO is requested along with the location pair. Keep
	 * fine location at index 0.
	 */
	String[] REQUIRED_PERMISSIONS  = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO};  // 요청할 권한 목록
	/**
	 * checkRunTimePermission_file checks both entries by index for a rationale before it requests
	 * the pair.
	 */
	String[] REQUIRED_PERMISSIONS_FILE  = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};  // 요청할 권한 목록

	/**
	 * This is the bridge back to the caller, and only setPlugin assigns it. onResume checks it for
	 * null, but the catch blocks elsewhere call send on it directly.
	 */
	StandardObject standardObj = null;

	/**
	 * prefs and prefs_learn stay null until is_selvy_zip assigns them. get_ocr_data, set_ocr_data,
	 * download_selvy_zip and the download callback in ocr_initialize therefore depend on an
	 * earlier OcrInit, OcrCamera or OcrGallery call. Without one, the dereference throws and the
	 * catch sends -1.
	 */
	private SharedPreferences prefs = null;
	SharedPreferences prefs_learn = null;

	private NotificationManager mNotificationManager;
	private static final int NOTIFICATION_ID = 0x303;

	/**
	 * createNotificationChannel and getNotificationBuilder both use this id. On Android 8.0 and
	 * later, a notification posted to a channel that was never created is not shown, so the two
	 * must use the same value.
	 */
	private static final String PRIMARY_CHANNEL_ID = "primary_notification_channel";

	// IMAGE_CAPTURE
	static final int PERMISSIONS_REQUEST = 1001;	// the platform's permission requests use 1-21, 100 and 200
	/**
	 * These are the request codes for open_camera and open_gallery, matched in onActivityResult.
	 * They are static and not final, so both sides compare against whatever value they currently
	 * hold.
	 */
	public static int CAPTURE_IMAGE_REQUEST = 1;
	public static int GALLERY_IMAGE_REQUEST = 2;

	// SELVY_OCR
	private static String nTitle = "";
	/**
	 * These fields are static, so every instance of this activity shares the latest title and
	 * message. ShowNotify assigns both before calling sendNotification, and getNotificationBuilder
	 * reads them when it builds the notification.
	 */
	private static String nMessage = "";
	/**
	 * This root on shared external storage is where AsyncZipDownload unpacks the recognizer data
	 * and where is_selvy_zip looks for the roms folder. It ends in a slash, which removeDirectory
	 * relies on because it appends child names straight onto the path.
	 */
	public final String LOCAL_SELVY_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/selvy/";

	private String selvyZipUrl_dev = "https://appdev.vendor.example/selvy/selvy.zip";
	private String selvyZipUrl_oper = "https://app.vendor.example/selvy/selvy.zip";

	/**
	 * onCreate fills this from isOper. ocr_initialize and download_selvy_zip pass it, together
	 * with LOCAL_SELVY_PATH, to AsyncZipDownload.
	 */
	private String selvyZipUrl;
	private String fcm_dev = "https://push-dev.vendor.example";
	private String fcm_oper = "https://push.vendor.example";
	/**
	 * Static and assigned in onCreate, so it reads null until this class has run onCreate once.
	 */
	public static String FCM_URL;

	/**
	 * onCreate assigns both paths under the app's private files folder, each ending in a slash.
	 * Until then they are null, so removeDirectory, makeDirectory and the save branches must not
	 * run earlier.
	 */
	public String SELVY_IMAGE_PATH;
	public String QUALITY_IMAGE_PATH;
	private String PRJ_NM      = "hdel";
	private final int OCR_PERMISSION_COMPLETE   = 901;
	/**
	 * createImageFile sets this just before a camera intent starts, and onActivityResult reads it
	 * when the result carries no data URI. Most result branches reset it to "" afterwards, so it
	 * holds a real path only between those two points.
	 */
	private String mCurrentPhotoPath;
	private File photoFile = null;

	/**
	 * RecognizerTask renames and copies the files in this folder after a successful recognition,
	 * and makeSdcardDirectory empties it on each OcrInit.
	 */
	public final String LOCAL_FIELDS_PATH = LOCAL_SELVY_PATH + "fields" + File.separator;
	/**
	 * Passed to every recognize call; nothing in this class changes it from the initial 0.
	 */
	private int rotation = 0;					//카메라 회전
	/**
	 * Handwriting flag for recognize. OcrCamera and OcrGallery set it false only when CH_VAL is
	 * the text "0" and true otherwise, and setHandYn can overwrite it.
	 */
	private boolean mbHandYn = true;			//손글씨지원여부 Y/N
	private String mCurVal = "";
	/**
	 * RecognizerTask inserts this into the names it gives field images. The text "NULL" is used
	 * when the caller sends no POSID_VAL.
	 */
	private String POSID_VAL = "";
	/**
	 * Holds the JSON object text that the OcrDataSend branch parses. RecognizerTask.onPostExecute
	 * and set_ocr_data store an object with an "ocr" key here. If OcrDataSend runs before either
	 * has filled it, the parse throws and the outer catch in callMethod sends -1.
	 */
	String ocrData = "";


	/**
	 * Same object as this, set first in onCreate. The permission checks and the dialogs built
	 * inside posted Runnables use it as their Context.
	 */
	private TalrifenActivityExt mActivity;

	/**
	 * The chooser methods hand this URI to the camera as its output target. It is a FileProvider
	 * content URI on Android 7.0 and later and a file URI before. The result branches read the
	 * image through mCurrentPhotoPath, not through this field.
	 */
	private Uri cameraImageUri = null;
	private Uri cameraImageUri2 = null;

	// NEXAACRO REQUEST_CODE
	private final int GOOGLE_MAP_CALL = 102; //GOOGLE MAP
	private final int REG_SIGN = 103; //SIGN

	/**
	 * Each picker method starts its chooser with one of these codes, and onActivityResult uses the
	 * code to choose the post-processing. IMAGE_SAVE has the same value, 1001, as
	 * PERMISSIONS_REQUEST; the two do not clash because permission answers arrive through
	 * onRequestPermissionsResult.
	 */
	private final int IMAGE_SAVE = 1001;
	private final int IMAGE_SAVE2 = 1002;
	private final int IMAGE_SAVE_FILE = 1003;
	private final int IMAGE_VIDEO_SAVE_FILE = 1004;
	/**
	 * ScanBarcode passes this to IntentIntegrator.setRequestCode, so the scan result returns under
	 * it and reaches the scanner branch of onActivityResult.
	 */
	public static final int SCANNER_REQ_CODE = 49374;
	private final int TALRIFEN_IMAGE_CAPTURE = 1006;
	private final int CHATBOT_CALL = 1104;
	private final int NAVERMAPPRJ_CALL = 1108;

	//이미지 선택
	public final static int FILECHOOSER_NORMAL_REQ_CODE = 2001;
	/**
	 * showDialog_CameraGallery, which OcrCamera and OcrGallery call, starts its chooser under this
	 * code. The matching result branch rotates the image and hands it to RecognizerTask.
	 */
	public final static int FILECHOOSER_LOLLIPOP_REQ_CODE = 2002;
	public ValueCallback<Uri> filePathCallbackNormal;
	public ValueCallback<Uri[]> filePathCallbackLollipop ;

	/**
	 * Nothing in this class assigns it, so it keeps the int default 0 and the first branch of
	 * onActivityResult matches request code 0.
	 */
	int OPEN_GALLERY;

	// APK 다운로드 서버 INFO
	private final String        APK_URL_dev_innobase = "https://builds.example/mfcm_aos/dev/";
	/**
	 * onCreate copies one of these five base URLs into APK_URL. DeviceInfo fetches APK_URL plus
	 * APK_VERSION_XML_NAME, and ApkDownload fetches APK_URL plus APK_NAME into APK_DIR.
	 */
	private final String        APK_URL_oper_innobase = "https://builds.example/mfcm_aos/oper/";

	private final String		APK_URL_dev_mfcm = "https://appdev.vendor.example/android/";
	private final String		APK_URL_oper_mfcm = "https://app.vendor.example/android/";

	private final String		APK_URL_test = "https://builds.example/mfcm_aos/test/";

	private String              APK_URL;
	/**
	 * Evaluated when the activity object is constructed and points at shared external storage.
	 */
	private final String        APK_DIR             = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mfcm/";
	private final String        APK_NAME            = "com.calnovia.mfcm.apk";
	private final String        APK_VERSION_XML_NAME= "android_version.xml";

	private static final int GPS_ENABLE_REQUEST_CODE = 101;
	/**
	 * CheckPermission and both checkRunTimePermission methods request under this code.
	 * onRequestPermissionsResult keeps it away from super, together with the other two codes this
	 * class owns.
	 */
	private static final int PERMISSIONS_REQUEST_CODE = 1100;

	// 파일권한
	private static final int REQUEST_WRITE_PERMISSION = 786;

	String ocrBlob;

	/**
	 * Runs setup in a fixed order: permission requests, the location check, a key-hash log, URL
	 * selection, the two private image paths and the notification channel. standardObj is still
	 * null at this point because setPlugin comes later. The paths and the channel must exist
	 * before any callMethod branch saves an image or posts a notification.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before OnCheckPermission and checkRunTimePermission, because both pass
		// mActivity to ContextCompat.
		mActivity = this;		// 현재 액티비티 가져오기
		
		OnCheckPermission();    // 권한체크

		//GPS check
		if (checkLocationServicesStatus()) {
			// With location services on, the runtime location permission is requested. With both
			// providers off, showDialogForLocationServiceSetting runs instead of the request.
			checkRunTimePermission();
		} else {
			showDialogForLocationServiceSetting();
		}

		getHashKey();					// 키해시 가져오기

		// Example: with isOper false and isMfcm true, selvyZipUrl and FCM_URL take their
		// development values and APK_URL becomes APK_URL_dev_mfcm. The test override below is then
		// skipped.
		if (isOper) {
			selvyZipUrl = selvyZipUrl_oper;
			FCM_URL = fcm_oper;
			if (isMfcm) {
				APK_URL = APK_URL_oper_mfcm;
			} else {
				APK_URL = APK_URL_oper_innobase;
			}
		} else {
			selvyZipUrl = selvyZipUrl_dev;
			FCM_URL = fcm_dev;
			if (isMfcm) {
				APK_URL = APK_URL_dev_mfcm;
			} else {
				APK_URL = APK_URL_dev_innobase;
			}
		}

		if (isTest) {
			APK_URL = APK_URL_test;
		}

		// These folders sit under getFilesDir, so no storage permission is needed to use them.
		// makeSdcardDirectory and the IMAGE_QUALITY_INIT branch create them on demand.
		SELVY_IMAGE_PATH = getFilesDir().getAbsolutePath() + "/TALRIFEN" + "/selvyimg/";
		QUALITY_IMAGE_PATH = getFilesDir().getAbsolutePath() + "/TALRIFEN" + "/imagequality/";

		// This call also fetches mNotificationManager, which sendNotification dereferences, so
		// ShowNotify depends on it having run.
		createNotificationChannel();

	}	

	/**
	 * Shows a modal message with one confirm button; setCancelable(false) means back or an outside
	 * tap does not close it. Building a dialog needs the main thread, which is why zipFileDownload
	 * posts its call to the main looper.
	 */
	private void showMsg(String title, String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(content).setCancelable(false).setPositiveButton("확인",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.setTitle(title);
		alert.show();
	}
	
	/**
	 * Build a notification.
	 *
	 * @return NotificationCompat.Builder: notification object.
	 */
	private NotificationCompat.Builder getNotificationBuilder(int reqCode) {
		// reqCode keeps each notification's PendingIntent separate. PendingIntents with equal
		// intents and request codes are the same token, and FLAG_UPDATE_CURRENT would then
		// overwrite the earlier one. FLAG_IMMUTABLE gives the explicit mutability that Android 12
		// and later require.
		Intent notificationIntent = new Intent(this, this.getClass());
		PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, reqCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// The builder reads the static nTitle and nMessage at build time. BigTextStyle lets a long
		// message expand, and setAutoCancel removes the notification once the user taps it.
		NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, PRIMARY_CHANNEL_ID)
				.setContentTitle(nTitle)
				.setContentText(nMessage)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(nMessage))
				.setAutoCancel(true)
				.setContentIntent(notificationPendingIntent)
				.setSmallIcon(R.mipmap.ic_launcher);

		return notifyBuilder;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
    public void onNewIntent(Intent intent) {
       super.onNewIntent(intent);//중요!!!
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
	}

	/**
	 * Each return to the foreground sends code 0 with the "_onresume" action, so the caller learns
	 * the screen is active again. While no plugin is set, nothing is sent.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (standardObj != null)
		{
			standardObj.send(0, "화면 다시활성화 !!!", standardObj.getActionString("_onresume"));
		}
	}

	/**
	 * Plugin설정
	 */
	public void setPlugin(StandardObject stdObj)
	{
		// Every later callback goes through this object, so setPlugin has to run before
		// callMethod, which dereferences standardObj in nearly every branch.
		standardObj = stdObj;
	}
	
	/**
	 * 함수명과 매개변수(JSON)를 전달받아 해당 기능 호출
	 */
	public void callMethod(String strMethodName, JSONObject mParamData)
	{ 

		// Dispatch is a chain of exact, case-sensitive name comparisons, and a name that matches
		// nothing gets no reply at all. Any exception that escapes a branch lands in the final
		// catch, including a JSONException from getString on an absent key. That catch sends -1
		// with the "callMethod" action text joined to the message.
		try
		{
			if(strMethodName.equals("NaverMapCall"))
			{
				// Builds a map search URL from "search" and reports it as success before opening
				// it with ACTION_VIEW. Whichever browser or map app claims the URL then handles
				// it.
				String search = mParamData.getString("search");
				if (search != null) {
					String searchhost = "https://www.google.co.kr/maps/search/" + search;
					standardObj.send(0, searchhost, standardObj.getActionString("_oncallback"));
					Intent noti = new Intent(Intent.ACTION_VIEW);
					noti.setData(Uri.parse(searchhost));
					startActivity(noti);
				} else {
					standardObj.send(-1, "주소를 입력해주세요.", standardObj.getActionString("_oncallback"));
				}
			}
			else if (strMethodName.equals("NaverMapCall_02")) {			// 네이버 지도 경위도 호출
				// param1 (latitude) and param2 (longitude) go into the URL as text; nothing checks
				// that they are numbers.
				String lat = mParamData.getString("param1");
				String lng = mParamData.getString("param2");
				if (lat != null && lng != null) {
					String searchhost = "https://m.map.naver.com/?dlevel8&lat=" + lat + "&lng=" + lng;
					standardObj.send(0, searchhost, standardObj.getActionString("_oncallback"));
					Intent noti = new Intent(Intent.ACTION_VIEW);
					noti.setData(Uri.parse(searchhost));
					startActivity(noti);
				} else {
					standardObj.send(-1, "위도, 경도를 입력해주세요.", standardObj.getActionString("_oncallback"));
				}
			}
			else if (strMethodName.equals("NaverMapCall_GPS")) {			// 현재 경위도 조회
				// Reads the current position from GpsUtil and sends both values as strings, for
				// example lat "37.5" and lng "127.0".
				GpsUtil gpsUtil = new GpsUtil(TalrifenActivityExt.this);

				double latitude = gpsUtil.getLatitude();
				double longitude = gpsUtil.getLongitude();

				JSONObject obj = new JSONObject();
				obj.put("lat", String.valueOf(latitude));
				obj.put("lng", String.valueOf(longitude));
				standardObj.send(0, obj, standardObj.getActionString("_oncallback"));
			}
			else if(strMethodName.equals("GoogleMapCall"))
			{
				String lat = mParamData.getString("param1");
				String lng = mParamData.getString("param2");
				String addr = mParamData.getString("param3");

				// The result comes back under GOOGLE_MAP_CALL, and mServiceId names the service
				// for that later callback.
				Intent intent = new Intent(this, MapActivity.class);
				intent.putExtra("title", "주소 검색");
				intent.putExtra("addr", addr);
				intent.putExtra("lat", lat);
				intent.putExtra("lng", lng);

				standardObj.mServiceId = "GoogleMapCall";
				startActivityForResult(intent, GOOGLE_MAP_CALL);
			}
			else if (strMethodName.equals("NaverMapCall_ChangeAddr")) {			// 경위도->주소 변환
				String lat = mParamData.getString("param1");
				String lng = mParamData.getString("param2");
				if (lat != null && lng != null) {
					// Double.valueOf throws NumberFormatException on text such as "abc", which
					// ends in the outer catch. An empty address from getCurrentAddress is reported
					// as -1.
					String addr = getCurrentAddress(Double.valueOf(lat), Double.valueOf(lng));
					if (addr != null && addr.length() > 0) {
						standardObj.send(0, addr, standardObj.getActionString("_oncallback"));
					} else {
						standardObj.send(-1, "주소 조회 실패.", standardObj.getActionString("_oncallback"));
					}

				} else {
					standardObj.send(-1, "위도, 경도를 확인해주세요.", standardObj.getActionString("_oncallback"));
				}
			}
			else if (strMethodName.equals("ScanBarcode")) {
				// The scan screen is CustomScannerActivity with orientation unlocked. The decoded
				// text is sent from the scanner branch of onActivityResult.
				IntentIntegrator integrator = new IntentIntegrator(this);
				integrator.setCaptureActivity(CustomScannerActivity.class);
				integrator.setRequestCode(SCANNER_REQ_CODE);
				integrator.setOrientationLocked(false);
				integrator.initiateScan();
			}
			else if(strMethodName.equals("DeviceInfo"))
			{
				// Collects the device details synchronously, then adds the server version on a
				// worker thread. versioncode 98 is a literal here and is the same number the
				// update check compares against.
				JSONObject obj= new JSONObject();
				obj.put("device_id", DeviceInfoUtil.getDeviceId(this));
				obj.put("phone_number", DeviceInfoUtil.getPhoneNumber	(this));
				obj.put("iso_country", DeviceInfoUtil.getIsoCountry(this));
				obj.put("operation_code", DeviceInfoUtil.getOperCode	(this));
				obj.put("operation_name", DeviceInfoUtil.getOperName(this));
				obj.put("manufacturer", DeviceInfoUtil.getManufacturer());
				obj.put("device_model", DeviceInfoUtil.getDeviceModel());
				obj.put("device_os", DeviceInfoUtil.getDeviceOs());
				obj.put("sdk_version", DeviceInfoUtil.getDeviceSdk());
				obj.put("mac_address", DeviceInfoUtil.getMacAddress());
				obj.put("device_gu", DeviceInfoUtil.isTablet(this)?"T":"M");
				obj.put("versioncode", 98);
				obj.put("versionname", "12.0");

				// qrstatus is the static MainActivity.sStartQr, read at the moment of the call.
				obj.put("qrstatus", MainActivity.sStartQr);

				// The version check runs on its own thread because Android throws
				// NetworkOnMainThreadException for network I/O on the main thread. As a result,
				// the reply is sent from that thread.
				new Thread(new Runnable(){
					public void run(){
						try {
							int serverVer = -1;
							URL url = new URL(APK_URL + APK_VERSION_XML_NAME);
							// ============================== 버전 비교 ========================================
							HttpsURLConnection con = (HttpsURLConnection)url.openConnection();

							String strResult = "";
							StringBuffer sb = new StringBuffer();
							if (con != null) {
								// Only the connect timeout is set, to 10 seconds. Caching is
								// turned off so the version file is fetched fresh each time.
								con.setConnectTimeout(10000); // 10초동안 기다린 응답이 없으면 종료
								con.setUseCaches(false);
								try {
								// Any status other than 200 skips parsing, which leaves serverVer
								// at -1 and makes updateYn "N".
								if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
									InputStreamReader tmp = new InputStreamReader(con.getInputStream());
									BufferedReader reader = new BufferedReader(tmp);

									try {
									while (true) {
										String line = reader.readLine();
										if (line == null) {
											break;
										} else {
											sb.append(line);
										}
									}
									} finally {
										reader.close();
									}
									strResult = sb.toString();

									if (strResult != null) {
										//xmlParser
										NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder()
												.parse(new ByteArrayInputStream(strResult.getBytes()))
												.getDocumentElement()
												.getElementsByTagName("VERSION_CODE");
										// Each VERSION_CODE element overwrites serverVer, so the
										// last one wins, and a non-numeric value gives -1.
										// Example: a single element holding 101 gives serverVer
										// 101 and updateYn "Y". A value of 98 gives "N", because
										// only a value strictly above 98 counts.
										for(int i=0; i<nodeList.getLength(); i++){
											String version = nodeList.item(i).getFirstChild().getNodeValue();
											if(TryParseInt(version) == null) {
												serverVer = -1;
											} else {
												serverVer = TryParseInt(version);
											}
										}
									}
								}
								} finally {
									// Disconnecting in finally releases the connection even when
									// reading or parsing throws.
									con.disconnect();
								}
							}

							obj.put("updateYn", serverVer > 98 ? "Y" : "N");
							obj.put("serverVer", serverVer);

							standardObj.mServiceId = "DeviceInfo";
							standardObj.send(0, obj, standardObj.getActionString("_oncallback"));

						} catch (Exception e) {
							// Any failure in the thread, such as a timeout or malformed XML, is
							// sent as -1 with the exception message.
							standardObj.send(-1, e.getMessage(), standardObj.getActionString("_oncallback"));
						}
				    }
				}).start();
			}
		    else if(strMethodName.equals("GetFileList_ftp"))
		    {
				
		    }
		    else if(strMethodName.equals("ImageUpload"))
		    {
		    }
			else if(strMethodName.equals("OcrInit"))
			{
				// Permission requests are asynchronous, so makeSdcardDirectory and ocr_initialize
				// run without waiting for the user's answer.
				CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.CAMERA);

				// Empties the field and OCR image folders before ocr_initialize, so images from an
				// earlier recognition do not carry over.
				makeSdcardDirectory();
				ocr_initialize();

			}
			else if(strMethodName.equals("OcrCamera"))
			{
				// isNull is true both for an absent key and for a JSON null, and either case
				// yields the text "NULL".
				if(!mParamData.isNull("POSID_VAL"))
					POSID_VAL = mParamData.getString("POSID_VAL");
				else
					POSID_VAL = "NULL";

				if(!mParamData.isNull("CH_VAL"))
				{
					// Example: CH_VAL "0" gives mbHandYn false. "1", "Y" or any other text gives
					// true, and so does an absent key.
					if(mParamData.getString("CH_VAL").equals("0"))
						mbHandYn = false;
					else
						mbHandYn = true;
				}
				else
					mbHandYn = true;

				if(!mParamData.isNull("CUR_VAL")) {
					mCurVal = mParamData.getString("CUR_VAL");
				} else {
					mCurVal = "";
				}

				CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.CAMERA);

				// ocr_initialize may only start a download that finishes later, and the chooser
				// opens without waiting for it.
				ocr_initialize();

				// The chooser's result arrives under FILECHOOSER_LOLLIPOP_REQ_CODE and is passed
				// to RecognizerTask.
				showDialog_CameraGallery();
			}
			else if(strMethodName.equals("OcrGallery"))
			{
				// Handles parameters exactly as OcrCamera does and opens the same
				// camera-or-gallery chooser, so both names lead to one flow.
				if(!mParamData.isNull("POSID_VAL"))
					POSID_VAL = mParamData.getString("POSID_VAL");
				else
					POSID_VAL = "NULL";

				if(!mParamData.isNull("CH_VAL"))
				{
					if(mParamData.getString("CH_VAL").equals("0"))
						mbHandYn = false;
					else
						mbHandYn = true;
				}
				else
					mbHandYn = true;

				if(!mParamData.isNull("CUR_VAL")) {
					mCurVal = mParamData.getString("CUR_VAL");
				} else {
					mCurVal = "";
				}

				CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.CAMERA);

				ocr_initialize();
				showDialog_CameraGallery();
			}
			else if(strMethodName.equals("IMAGE_QUALITY"))
			{
				CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.CAMERA);

				// The result arrives under IMAGE_SAVE and is sent back as the string produced by
				// BitmapUtil.BitmapToString.
				showDialog_CameraGallery_imagesave();
			}
			else if(strMethodName.equals("IMAGE_QUALITY_SAVE"))
			{
				CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.CAMERA);

				// The result arrives under IMAGE_SAVE2 and is saved into QUALITY_IMAGE_PATH; the
				// reply is the saved file name.
				showDialog_CameraGallery_imagesave2();
			}
			else if(strMethodName.equals("IMAGE_QUALITY_SAVE_FILE"))
			{
				CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.CAMERA);

				// The result arrives under IMAGE_SAVE_FILE. One or many documents of any type can
				// be picked, and the reply maps filename_ keys to the saved names.
				showDialog_CameraGallery_File();
			}
			else if(strMethodName.equals("IMAGE_QUALITY_SAVE_FILE_02"))
			{
				CheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
				CheckPermission(Manifest.permission.CAMERA);

				// Works like IMAGE_QUALITY_SAVE_FILE, except the chooser also offers video
				// capture; the result arrives under IMAGE_VIDEO_SAVE_FILE.
				showDialog_CameraGallery_File_Video();
			}
			else if(strMethodName.equals("IMAGE_QUALITY_INIT"))
			{
				// Deletes the files in QUALITY_IMAGE_PATH and then recreates the folder if it is
				// gone. No reply is sent.
				removeDirectory(QUALITY_IMAGE_PATH);

				makeDirectory(QUALITY_IMAGE_PATH);
			}
			else if(strMethodName.equals("OcrDataSend"))
			{
				// Reads no parameters, which is why RecognizerTask and set_ocr_data can call this
				// branch with a null JSONObject.
				JSONObject obj = new JSONObject(ocrData);

				standardObj.mServiceId = "OcrDataSend";
				standardObj.send(0, obj, standardObj.getActionString("_oncallback"));
			}
			else if(strMethodName.equals("KakaoSend"))
			{
				// The intent is pinned to one messaging app's package, and only msg is placed in
				// it. If that app is not installed, startActivity throws and the outer catch sends
				// -1.
				String name = mParamData.getString("name");
				String number = mParamData.getString("number");
				String message = mParamData.getString("msg");

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_TEXT, message);
				i.setPackage("com.kakao.talk");
				startActivity(i);
			}
			else if(strMethodName.equals("SmsSend"))
			{
				String name = mParamData.getString("name");
				String number = mParamData.getString("number");
				String message = mParamData.getString("msg");

				// Opens the SMS composer for number with sms_body prefilled. The user still has to
				// send the message, and no reply is sent.
				Uri uri = Uri.parse("sms:" + number);
				Intent i = new Intent(Intent.ACTION_SENDTO, uri);
				i.putExtra("sms_body", message);
				startActivity(i);
			}
			else if(strMethodName.equals("OcrImageDelete"))
			{
				// Removes only the files directly inside SELVY_IMAGE_PATH; the folder itself
				// remains.
				removeDirectory(SELVY_IMAGE_PATH);
			}
			else if(strMethodName.equals("AppDelete"))
			{
				// ACTION_DELETE with this app's own package asks the system to uninstall the app,
				// and the user confirms in a system dialog.
				Intent intent = new Intent(Intent.ACTION_DELETE);

				//특정 패키지의 APK를 삭제하는 방법.
				intent.setData(Uri.parse("package:"+getApplication().getPackageName()));
				startActivity(intent);
			}
			else if (strMethodName.equals("ApkDownload")) {
				// AsyncTask.execute has to be called on the main thread, so the download is posted
				// there. Its three arguments are the URL, the target folder and the file name.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AsyncApkDownload downloadApk = new AsyncApkDownload(TalrifenActivityExt.this);
						downloadApk.execute(APK_URL + APK_NAME, APK_DIR, APK_NAME);
					}
				});
			}
			else if (strMethodName.equals("RegSign")) {
				// The signature comes back under REG_SIGN and is sent as the "signimg" field.
				Intent intent = new Intent(this, SignActivity.class);

				standardObj.mServiceId = "RegSign";
				startActivityForResult(intent, REG_SIGN);
			}
			else if (strMethodName.equals("zipFileDownload")) {
				try {
					// filePath is required, while fileName falls back to a fixed label when it is
					// absent or null.
					String filePath = mParamData.getString("filePath");
					if (filePath != null && filePath.length() != 0) {
						String fileName = mParamData.isNull("fileName") ? "제목없음" : mParamData.getString("fileName");
						if (filePath != null && filePath.length() > 0) {
							// 이스케이프된 슬래시(\/)를 복원
							if (filePath.indexOf("\\/") > 0) {
								// Example: a filePath of "docs\/a.zip" becomes "docs/a.zip" before
								// GridActivity opens.
								filePath = filePath.replace("\\/", "/");
							}
							Log.d("ESY", filePath);
							openGridView(filePath, fileName);
						} else {
							Toast.makeText(this, "첨부파일이 없습니다.", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, "첨부파일이 없습니다.", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// Any failure, including an absent filePath, shows a message dialog posted to
					// the main looper and sends -1 with a null payload.
					Log.d("ESY", e.getMessage());
					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showMsg("알림", "파일이 존재하지 않습니다.");
						}
					}, 0);
					standardObj.send(-1, null, standardObj.getActionString("_oncallback"));
				}
			}
			else if (strMethodName.equals("SmartHTT")) {

				try {

					// The parameters are copied to a final local so the anonymous Runnable can
					// capture them.
					final JSONObject paramJs = mParamData;

					// Everything runs in a Runnable posted to the main looper, because AlertDialog
					// needs a Looper thread. The surrounding try covers only the posting; run()
					// executes later, outside it.
					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// When the package is installed, hhtval launches it with the user
							// fields. Otherwise a dialog offers the installer in a browser, and -1
							// is sent at once, before the user answers.
							if(isExistApplication("com.hdelv.hht")){
								String type = "";
								hhtval("com.hdelv.hht", type, paramJs);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
								builder.setMessage("SmartHTT 앱 설치후 사용가능합니다. 설치하시겠습니까?")
										.setCancelable(false)
										.setPositiveButton("네", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setData(Uri.parse("http://hht.example:2070/app/apk/HHTAPP.apk"));
												startActivity(i);
											}
										})
										.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
								AlertDialog alert = builder.create();
								alert.setTitle("HHT Smart 설치");
								alert.show();
								standardObj.send(-1, null, standardObj.getActionString("_oncallback"));
							}
						}
					}, 0);
				} catch (Exception e) {
					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TalrifenActivityExt.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}, 0);
					standardObj.send(-1, null, standardObj.getActionString("_oncallback"));
				}
			}
			else if (strMethodName.equals("SmartTSA")) {

				// Runs on the main looper like SmartHTT, but here the try sits inside run(), so a
				// failure there is caught and reported as -1.
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						//각 국가별 매뉴얼 앱 다른 패키지명
						try {
							//패키지 명
							String pkgNm = "";

							//COUNTRY_CODE : KR/MY/IDS/VN/PH/TR/??
							String countryCode = mParamData.getString("COUNTRY_CODE");

							if (countryCode == null || countryCode.length() == 0) {
								Toast.makeText(TalrifenActivityExt.this, "COUNTRY_CODE가 없습니다.", Toast.LENGTH_SHORT).show();
							} else {
								// Maps the country code to one manual package. Example: "VN"
								// selects the _VIE package and "IDS" the _SHJ_IDN one, while any
								// unlisted code, such as "JP", falls to the _OTH package.
								switch (countryCode) {
									case "KR":
										pkgNm = "io.kodular.example_user.Manual_KOR";      //	KR
										break;
									case "IDS":
										pkgNm = "io.kodular.example_user.Manual_SHJ_IDN";  //	SHJ_IDN
										break;
									case "ID":
										pkgNm = "io.kodular.example_user.Manual_IDN";      //	ID
										break;
									case "VN":
										pkgNm = "io.kodular.example_user.Manual_VIE";      //	VN
										break;
									case "MY":
										pkgNm = "io.kodular.example_user.Manual_MAS";      //	MY
										break;
									case "TR":
										pkgNm = "io.kodular.example_user.Manual_TUR";      //	TR
										break;
									case "PH":
										pkgNm = "io.kodular.example_user.Manual_PHI";      //	PH
										break;
									default:
										pkgNm = "io.kodular.example_user.Manual_OTH";      //	ETC
										break;
								}

								if (isExistApplication(pkgNm)) {
									Intent launchIntent = new Intent();
									// Launches the package's MainScreen class by explicit
									// component, and NEW_TASK lets it start its own task. Success
									// is sent only after startActivity returns.
									launchIntent.setComponent(new ComponentName(pkgNm, pkgNm + ".MainScreen"));
									launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(launchIntent);

									standardObj.send(0, null, standardObj.getActionString("_oncallback"));
								} else {
									// When the package is absent, a close-only dialog is shown and
									// no reply is sent.
									AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
									builder.setMessage("Please contact to Manager to login Manual APP")
											.setCancelable(false)
											.setPositiveButton("close", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											});
									AlertDialog alert = builder.create();
									alert.setTitle("appinventor.ai_example_user.KOREA_APP");
									alert.show();
								}
							}
						} catch (Exception e) {
							// This code is already on the main thread, so posting again only
							// defers the toast until the current Runnable ends.
							Handler mHandler = new Handler(Looper.getMainLooper());
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(TalrifenActivityExt.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}, 0);
							standardObj.send(-1, null, standardObj.getActionString("_oncallback"));
						}

					}
				}, 0);

			}
			else if (strMethodName.equals("SmartTSAkor")) {

				//한국어 매뉴얼 APP
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {

							// Always targets the Korean manual package. When it is absent, a
							// dialog offers its download page, and no reply is sent in that case.
							String pkgNm = "io.kodular.example_user.Manual_KOR";

							if (isExistApplication(pkgNm)) {
								Intent launchIntent = new Intent();
								launchIntent.setComponent(new ComponentName(pkgNm, pkgNm + ".MainScreen"));
								launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(launchIntent);

								standardObj.send(0, null, standardObj.getActionString("_oncallback"));
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
								builder.setMessage("Manual 앱 설치후 사용가능합니다. 설치하시겠습니까?")
										.setCancelable(false)
										.setPositiveButton("네", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setData(Uri.parse("https://manual.example/APP_download_URL/App_download_link_Korea.html"));
												startActivity(i);
											}
										})
										.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
								AlertDialog alert = builder.create();
								alert.setTitle("MANUAL 앱 설치");
								alert.show();
							}
						} catch (Exception e) {
							Handler mHandler = new Handler(Looper.getMainLooper());
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(TalrifenActivityExt.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}, 0);
							standardObj.send(-1, null, standardObj.getActionString("_oncallback"));
						}

					}
				}, 0);

			}
			else if (strMethodName.equals("MiriTOOL")) {

				try {

					// Follows the same pattern as SmartHTT, but the launch goes through
					// miritoolval's custom-scheme URI instead of a launch intent.
					final JSONObject paramJs = mParamData;

					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(isExistApplication("com.hyundaielevator.miritool")){
								String type = "";
								miritoolval("com.hyundaielevator.miritool", type, paramJs);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
								builder.setMessage("MIRI TOOL 앱 설치후 사용가능합니다. 설치하시겠습니까?")
										.setCancelable(false)
										.setPositiveButton("네", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setData(Uri.parse("http://tools.vendor.example:8080/apk/miritool/app-release.apk"));
												startActivity(i);
											}
										})
										.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
								AlertDialog alert = builder.create();
								alert.setTitle("MIRI TOOL 설치");
								alert.show();
								standardObj.send(-1, null, standardObj.getActionString("_oncallback"));
							}
						}
					}, 0);
				} catch (Exception e) {
					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TalrifenActivityExt.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}, 0);
					standardObj.send(-1, null, standardObj.getActionString("_oncallback"));
				}
			}
			else if (strMethodName.equals("EVEAPP")) {

				try {

					final JSONObject paramJs = mParamData;

					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Checks for one package, but eveappval opens a custom-scheme URI, so
							// whichever app has registered that scheme receives it.
							if(isExistApplication("de.rwth_aachen.phyphox")){
								String type = "";
								eveappval("de.rwth_aachen.phyphox", type, paramJs);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
								builder.setMessage("진동측정 앱(ELE Analyzer) 설치후 사용가능합니다. 설치하시겠습니까?")
										.setCancelable(false)
										.setPositiveButton("네", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												Intent i = new Intent(Intent.ACTION_VIEW);
												i.setData(Uri.parse("http://tools.vendor.example:8080/apk/eve/app-regular-release.apk"));
												startActivity(i);
											}
										})
										.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
								AlertDialog alert = builder.create();
								alert.setTitle("진동측정 앱(ELE Analyzer) 설치");
								alert.show();
								standardObj.send(-1, null, standardObj.getActionString("_oncallback"));
							}
						}
					}, 0);
				} catch (Exception e) {
					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TalrifenActivityExt.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}, 0);
					standardObj.send(-1, null, standardObj.getActionString("_oncallback"));
				}
			}
			else if (strMethodName.equals("ImageView")) {
				String imgurl = mParamData.getString("imgurl");
				// downloadyn defaults to "Y" when absent, and gu "url" accompanies the imgurl
				// extra.
				String downloadyn = (mParamData.isNull("downloadyn")) ? "Y" : mParamData.getString("downloadyn");

				Intent intent = new Intent(this, ImageActivity.class);
				intent.putExtra("gu", "url");
				intent.putExtra("imgurl", imgurl);
				intent.putExtra("downloadyn", downloadyn);
				startActivity(intent);
			}
			else if (strMethodName.equals("ImageView_dir")) {
				String imgdir = mParamData.getString("imgdir");

				Intent intent = new Intent(this, ImageActivity.class);
				intent.putExtra("gu", "dir");
				intent.putExtra("imgdir", imgdir);
				// For a folder, the download flag is always "Y".
				intent.putExtra("downloadyn", "Y");
				startActivity(intent);
			}
			else if (strMethodName.equals("ImageListView")) {

				// Each array element is converted with toString, so numbers become their text.
				// currentIdx is required: getInt throws on an absent key, and the catch here sends
				// -1.
				ArrayList<String> imgList = new ArrayList<>();
				try {
					JSONArray arr = mParamData.getJSONArray("imgList");
					int currentIdx = mParamData.getInt("currentIdx");

					for (int i = 0; i < arr.length(); i++) {
						imgList.add(arr.get(i).toString());
					}

					openImageListView(imgList, currentIdx);

				} catch (Exception e) {
					Log.d("ESY", e.getMessage());
					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TalrifenActivityExt.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}, 0);
					standardObj.send(-1, null, standardObj.getActionString("_oncallback"));
				}
			}
			else if (strMethodName.equals("movFilePlay")) {
				String filePath = mParamData.getString("filePath");
				Intent i = new Intent(Intent.ACTION_VIEW);
				// ACTION_VIEW carries only the URI and no MIME type, so the system picks the
				// handler from the URI's scheme and path.
				i.setData(Uri.parse(filePath));
				startActivity(i);
			}
			else if (strMethodName.equals("ShowNotify")) {
				//Notification title
				nTitle = mParamData.getString("title");
				//Notification message
				nMessage = mParamData.getString("message");
				// This must follow the two assignments above, because getNotificationBuilder reads
				// the static fields rather than taking arguments.
				sendNotification();
			}
			else if (strMethodName.equals("ShowTimePicker")) {
				Calendar c = Calendar.getInstance();
				// hour and minute arrive as text and are parsed, and absent values default to the
				// current time. Text such as "9h" throws NumberFormatException, which the outer
				// catch handles.
				int mHour = (mParamData.isNull("hour")) ? c.get(Calendar.HOUR_OF_DAY) : Integer.parseInt(mParamData.getString("hour"));
				int mMinute = (mParamData.isNull("minute")) ? c.get(Calendar.MINUTE) : Integer.parseInt(mParamData.getString("minute"));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The dialog uses a 24-hour clock. The chosen values come back as strings
						// without zero padding, for example hour "9" and minute "5".
						TimePickerDialog timePickerDialog = new TimePickerDialog(TalrifenActivityExt.this, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								try {
									JSONObject objDate = new JSONObject();
									objDate.put("hour", String.valueOf(hourOfDay));
									objDate.put("minute", String.valueOf(minute));

									standardObj.send(0, objDate, standardObj.getActionString("_oncallback"));
								} catch (Exception e) {
									standardObj.send(-1, e.getMessage(), standardObj.getActionString("_oncallback"));
								}
							}
						}, mHour, mMinute, true);

						timePickerDialog.show();
					}
				});
			}
			else if (strMethodName.equals("ShowDatePicker")) {
				Calendar calendar = Calendar.getInstance();
				int mYear = (mParamData.isNull("year")) ? calendar.get(Calendar.YEAR) : Integer.parseInt(mParamData.getString("year"));
				// The caller's month is 1-based, while DatePickerDialog and Calendar count months
				// from 0. Example: "3" becomes 2, which is March, and the listener adds 1 back so
				// the reply says "3".
				int mMonth = (mParamData.isNull("month")) ? calendar.get(Calendar.MONTH) : Integer.parseInt(mParamData.getString("month")) - 1;
				int mDay = (mParamData.isNull("day")) ? calendar.get(Calendar.DATE) : Integer.parseInt(mParamData.getString("day"));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DatePickerDialog datePickerDialog = new DatePickerDialog(TalrifenActivityExt.this, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int month_of_year, int day_of_month) {
								try {
									JSONObject objDate = new JSONObject();
									objDate.put("year", String.valueOf(year));
									objDate.put("month", String.valueOf(month_of_year + 1));
									objDate.put("day", String.valueOf(day_of_month));

									standardObj.send(0, objDate, standardObj.getActionString("_oncallback"));
								} catch (Exception e) {
									standardObj.send(-1, e.getMessage(), standardObj.getActionString("_oncallback"));
								}
							}
						}, mYear, mMonth, mDay);

						datePickerDialog.show();
					}
				});
			}
			else if (strMethodName.equals("CHATBOT")) {
				// Both values are required. getString throws on an absent key, and that reaches
				// the outer catch.
				String pCode = mParamData.getString("pCode");
				String chatbotUrl = mParamData.getString("chatboturl");

				Intent intent = new Intent(this, ChatbotActivity.class);
				intent.putExtra("pCode", pCode);
				intent.putExtra("chatboturl", chatbotUrl);

				// With both values present, the result comes back under CHATBOT_CALL. Otherwise -1
				// is sent with rstCode "400" and an empty authToken.
				if (pCode != null && chatbotUrl != null) {
					standardObj.mServiceId = "CHATBOT";
					startActivityForResult(intent, CHATBOT_CALL);
				} else {
					JSONObject obj = new JSONObject();
					obj.put("progress", "ai start");
					obj.put("pCode", pCode);
					obj.put("rstCode", "400");
					obj.put("authToken", "");

					standardObj.send(-1, obj, standardObj.getActionString("_oncallback"));
				}
			}
			else if (strMethodName.equals("NAVERMAPPRJ")) {
				String mapurl = mParamData.getString("mapurl");

				Intent intent = new Intent(this, NavermapPrjActivity.class);
				intent.putExtra("mapurl", mapurl);

				// With a URL, the result comes back under NAVERMAPPRJ_CALL. Otherwise -1 is sent
				// with rstCode "400" and empty coordinates.
				if (mapurl != null) {
					standardObj.mServiceId = "NAVERMAPPRJ";
					startActivityForResult(intent, NAVERMAPPRJ_CALL);
				} else {
					JSONObject obj = new JSONObject();
					obj.put("lat", "");
					obj.put("lng", "");
					obj.put("rstCode", "400");
					obj.put("rstMsg", "No Parameter");

					standardObj.send(-1, obj, standardObj.getActionString("_oncallback"));
				}
			}
			else if (strMethodName.equals("QRSTATUS")) {
				JSONObject obj = new JSONObject();
				// Reports the current static QR status with rstCode "200".
				obj.put("qrstatus", MainActivity.sStartQr);
				obj.put("rstCode", "200");

				standardObj.send(0, obj, standardObj.getActionString("_oncallback"));
			}
		}
		catch(Exception e)
		{
			// Also prints the stack trace. The reply payload is the "callMethod" action text, a
			// colon and the exception message.
			e.printStackTrace();
			standardObj.send(-1, standardObj.getActionString("callMethod") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}		
	}

	private void sendNotification() {
		// Seconds since the epoch, cast to int, serve as both the notification id and the
		// PendingIntent request code. Two ShowNotify calls within the same second get the same id,
		// so the second notification replaces the first.
		int id = (int) (System.currentTimeMillis() / 1000);

		NotificationCompat.Builder notifyBuilder = getNotificationBuilder(id);

		// Deliver the notification
		mNotificationManager.notify(id, notifyBuilder.build());
	}

	private void createNotificationChannel() {
		// The manager is fetched on every Android version, but the channel itself is created only
		// on 8.0 and later, where channels exist.
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			// if device supports android oreo or higher,
			NotificationChannel notificationChannel = new NotificationChannel(
					PRIMARY_CHANNEL_ID,
					"MFCM Notification.",
					NotificationManager.IMPORTANCE_HIGH);

			//sets a notification light represents a pending notification
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);

			//sets the vibration cycle
			notificationChannel.enableVibration(true);
			notificationChannel.setDescription("MFCM Push.");

			// Creating a channel whose id already exists updates its name and description and
			// keeps the settings the user changed, so this call can run on every onCreate.
			mNotificationManager.createNotificationChannel(notificationChannel);
		}
	}

	//이미지 리스트뷰 열기
	private void openImageListView(ArrayList<String> list, int currentIdx) {
		// Opens GridDetailActivity in a new task with the list, currentIdx as "position", and the
		// fixed file_type "IMGLIST".
		Intent intent = new Intent(this, GridDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putStringArrayListExtra("imgList", list);
		intent.putExtra("position", currentIdx);
		intent.putExtra("file_type", "IMGLIST");
		startActivity(intent);
	}

	// 개별권한 확인 및 요청
	private void CheckPermission(String permission){

		// A granted permission, or a denied one for which a rationale is due, returns without a
		// request. Only a denied permission with no rationale is requested, alone, under
		// PERMISSIONS_REQUEST_CODE. The request is asynchronous, so three calls in a row can leave
		// three requests pending.
		try {
			int permissionStatus = ContextCompat.checkSelfPermission(this, permission);

			// 권한이 있으면
			if(permissionStatus == PackageManager.PERMISSION_GRANTED){

			}
			// 권한이 거부되었으면
			else{

				if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){

				} else {
					String[] permissions = new String[] {permission};
					ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
				}
			}
		} catch (Exception e) {
			Log.e(	"CheckPermission" , e.getMessage());
			standardObj.send(-1, standardObj.getActionString("CheckPermission") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	/* ======================== 키해시 토큰 받기 ========================= */
	private void getHashKey(){		
		// Logs a Base64 SHA-1 digest of each signing certificate; nothing is returned or stored.
		// The DEFAULT flag adds a trailing newline to each logged value.
		PackageInfo packageInfo = null;    
		try    {        
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);    
		}    
		catch (PackageManager.NameNotFoundException e)    {        
			e.printStackTrace();    
			standardObj.send(-1, standardObj.getActionString("getHashKey") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}    
		if (packageInfo == null)            
			Log.e("KeyHash", "KeyHash:null");    
		
		for (Signature signature : packageInfo.signatures)    
		{        
			try        
			{            
				MessageDigest md = MessageDigest.getInstance("SHA");            
				md.update(signature.toByteArray());            
				Log.d("KeyHash", Base64.encodeToString(md.digest(), Base64.DEFAULT));        
			}        
			catch (NoSuchAlgorithmException e)        
			{            
				Log.e("KeyHash", "Unable to get MessageDigest. signature=" + signature, e);
				standardObj.send(-1, standardObj.getActionString("getHashKey") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
			}    
		}
	}
	
	/* ************************************** IMAGE CAPTURE ************************************** */
	
	/**
	 * 카메라에서 사진촬영 또는 갤러리에서 사진선택하기 위한 다이얼로그
	 */	
	private void showDialog_CameraGallery()	{

		// createImageFile runs first so that mCurrentPhotoPath already names the file the camera
		// will write. On Android 7.0 and later the URI comes from FileProvider, because handing a
		// file URI to another app throws FileUriExposedException for apps targeting that version.
		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			File photoFile = createImageFile();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				cameraImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", photoFile);
			} else {
				cameraImageUri = Uri.fromFile(photoFile);
			}

			intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

			// The chooser shows the gallery picker as its main target and the camera as an extra
			// initial intent. The result handler tells the two apart by whether a data URI comes
			// back.
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType(MediaStore.Images.Media.CONTENT_TYPE);
			photoPickerIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			Intent chooserIntent = Intent.createChooser(photoPickerIntent, "사진 가져올 방법을 선택하세요.");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{intentCamera});

			startActivityForResult(chooserIntent, FILECHOOSER_LOLLIPOP_REQ_CODE);
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
			standardObj.send(-1, standardObj.getActionString("showDialog_CameraGallery") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	private void showDialog_CameraGallery_imagesave()	{

		// Builds the same chooser as showDialog_CameraGallery but starts it under IMAGE_SAVE, so
		// the result is compressed and returned as a string instead of being recognized.
		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			File photoFile = createImageFile();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				cameraImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", photoFile);
			} else {
				cameraImageUri = Uri.fromFile(photoFile);
			}

			intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType(MediaStore.Images.Media.CONTENT_TYPE);
			photoPickerIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			Intent chooserIntent = Intent.createChooser(photoPickerIntent, "사진 가져올 방법을 선택하세요.");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{intentCamera});

			// RequestCode로 이미지 저장 작업을 구별
			startActivityForResult(chooserIntent, IMAGE_SAVE);
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
			standardObj.send(-1, standardObj.getActionString("showDialog_CameraGallery_imagesave") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	private void showDialog_CameraGallery_imagesave2()	{

		// Builds the same chooser again, started under IMAGE_SAVE2, so the result is rotated,
		// scaled and saved as a file.
		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			File photoFile = createImageFile();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				cameraImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", photoFile);
			} else {
				cameraImageUri = Uri.fromFile(photoFile);
			}

			intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType(MediaStore.Images.Media.CONTENT_TYPE);
			photoPickerIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			Intent chooserIntent = Intent.createChooser(photoPickerIntent, "파일을 가져올 방법을 선택하세요.");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{intentCamera});

			// RequestCode로 이미지 저장 작업을 구별
			startActivityForResult(chooserIntent, IMAGE_SAVE2);
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
			standardObj.send(-1, standardObj.getActionString("showDialog_CameraGallery_imagesave") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	private void showDialog_CameraGallery_File()	{

		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			File photoFile = createImageFile();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				cameraImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", photoFile);
			} else {
				cameraImageUri = Uri.fromFile(photoFile);
			}

			intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

			Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			photoPickerIntent.setType("*/*");
			photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

			Intent chooserIntent = Intent.createChooser(photoPickerIntent, "파일을 가져올 방법을 선택하세요.");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{intentCamera});

			// RequestCode로 이미지 저장 작업을 구별
			startActivityForResult(chooserIntent, IMAGE_SAVE_FILE);
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
			standardObj.send(-1, standardObj.getActionString("showDialog_CameraGallery_imagesave") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	private void showDialog_CameraGallery_File_Video()	{

		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Offers video capture next to photo capture in the chooser's initial intents; the result
		// comes back under IMAGE_VIDEO_SAVE_FILE.
		Intent intentCameraVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		try {
			File photoFile = createImageFile();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				cameraImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", photoFile);
			} else {
				cameraImageUri = Uri.fromFile(photoFile);
			}

			intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			intentCameraVideo.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri2);

			Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			photoPickerIntent.setType("*/*");
			photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

			Intent chooserIntent = Intent.createChooser(photoPickerIntent, "파일을 가져올 방법을 선택하세요.");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{intentCamera, intentCameraVideo});

			// RequestCode로 이미지 저장 작업을 구별
			startActivityForResult(chooserIntent, IMAGE_VIDEO_SAVE_FILE);
		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
			standardObj.send(-1, standardObj.getActionString("showDialog_CameraGallery_imagesave") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}
	
	/**
	 * GPS 상태 체크 여부
	 */	
	public boolean checkLocationServicesStatus() {
		// Returns true when either the GPS provider or the network provider is enabled. An
		// exception leaves the result false.
		boolean bGranted = false;

		try {

			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			bGranted = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
					locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		} catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
			standardObj.send(-1, standardObj.getActionString("checkLocationServicesStatus") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
		return bGranted;
	}

	private void showDialogForLocationServiceSetting() {
	}

	/**
	 * 위치권한 체크
	 */
	void checkRunTimePermission(){

		try {
			int hasFindLocationPermission = ContextCompat.checkSelfPermission(mActivity,
					Manifest.permission.ACCESS_FINE_LOCATION);
			int hasCorseLocationPermission = ContextCompat.checkSelfPermission(mActivity,
					Manifest.permission.ACCESS_COARSE_LOCATION);

			// Nothing happens when both location permissions are granted. Otherwise both branches
			// request the full REQUIRED_PERMISSIONS array, and only the rationale branch shows a
			// toast first.
			if (hasFindLocationPermission == PackageManager.PERMISSION_GRANTED &&
					hasCorseLocationPermission == PackageManager.PERMISSION_GRANTED) {
				// 이미 허용

			}
			else {

				// 1. 권한 사용 거부한 적이 있는지 조사
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS[0])) {
					Toast.makeText(mActivity, "이 앱을 실행하려면 위치 접근 권한이 필요합니다.", Toast.LENGTH_LONG).show();

					ActivityCompat.requestPermissions(mActivity, REQUIRED_PERMISSIONS,
							PERMISSIONS_REQUEST_CODE);

				} else {
					// 2. 권한 요청
					ActivityCompat.requestPermissions(mActivity, REQUIRED_PERMISSIONS,
							PERMISSIONS_REQUEST_CODE);
				}
			}
		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("checkRunTimePermission") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	/**
	 * 파일 접근 권한 체크
	 */
	void checkRunTimePermission_file(){

		try {
			int hasFind = ContextCompat.checkSelfPermission(mActivity,
					Manifest.permission.READ_EXTERNAL_STORAGE);
			int hasWrite = ContextCompat.checkSelfPermission(mActivity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// Has the same shape as checkRunTimePermission but for the two storage permissions,
			// and both branches make the same request.
			if (hasFind == PackageManager.PERMISSION_GRANTED &&
					hasWrite == PackageManager.PERMISSION_GRANTED) {
				// 이미 허용

			}
			else {
				// 1. 권한 사용 거부한 적이 있는지 조사
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS_FILE[0]) ||
						ActivityCompat.shouldShowRequestPermissionRationale(this, REQUIRED_PERMISSIONS_FILE[1])) {

					ActivityCompat.requestPermissions(mActivity, REQUIRED_PERMISSIONS_FILE,
							PERMISSIONS_REQUEST_CODE);

				} else {
					// 2. 권한 요청
					ActivityCompat.requestPermissions(mActivity, REQUIRED_PERMISSIONS_FILE,
							PERMISSIONS_REQUEST_CODE);
				}
			}
		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("checkRunTimePermission_file") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	/*=================================== 필요한 권한 가져오기 ================================*/
	public void OnCheckPermission() {

		// Asks for all twelve permissions in one request under PERMISSIONS_REQUEST whenever any
		// single one is not granted. The rationale branch differs only by showing a toast first.
		try {
			// 필요한 권한 중 하나라도 없으면 전체 요청
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.REQUEST_DELETE_PACKAGES) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {

				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					Toast.makeText(this, "앱 실행을 위해서는 권한을 설정해야 합니다", Toast.LENGTH_LONG).show();
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.REQUEST_DELETE_PACKAGES, Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, PERMISSIONS_REQUEST);
				} else {
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.REQUEST_DELETE_PACKAGES, Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, PERMISSIONS_REQUEST);
				}
			}
		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("OnCheckPermission") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	/*======================= ActivityCompat.requestPermission() 메소드 실행후 나오는 결과값에 따른 이벤트 처리 ====================*/
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The app's own requests stay here; the others are the platform's, for its plugins.
		if (requestCode != PERMISSIONS_REQUEST && requestCode != PERMISSIONS_REQUEST_CODE && requestCode != REQUEST_WRITE_PERMISSION) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		try {
			switch (requestCode) {

				case PERMISSIONS_REQUEST:
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					}
					else {
					}
					// 다음 case로 이어짐
				case REQUEST_WRITE_PERMISSION:
					if((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )){
					}else{
					}
					break;
			}
		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("onRequestPermissionsResult") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	// getCurrentAddress runs on the plugin's worker thread, which has no Looper: its toasts go to the UI thread.
	private void toastOnUiThread(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(TalrifenActivityExt.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public String getCurrentAddress(double latitude, double longitude) {

		// Returns the first address line of the first Geocoder match, or "" when the lookup fails
		// or finds nothing. Callers such as NaverMapCall_ChangeAddr treat "" as a failure.
		String sAddress = "";
		try {
			//지오코더... GPS를 주소로 변환
			Geocoder geocoder = new Geocoder(this, Locale.getDefault());

			List<Address> addresses;
			try {
				// Asks for at most 7 matches but uses only the first. An IOException, or an
				// out-of-range coordinate such as latitude 95, ends with a toast and a return of
				// "".
				addresses = geocoder.getFromLocation(
						latitude,
						longitude,
						7);
			} catch (IOException ioException) {
				//네트워크 문제
				toastOnUiThread(ioException.getMessage());
				return sAddress;
			} catch (IllegalArgumentException illegalArgumentException) {
				toastOnUiThread(illegalArgumentException.getMessage());
				return sAddress;
			}

			if (addresses == null || addresses.size() == 0) {
				toastOnUiThread("주소 조회 실패. 위도, 경도를 확인해주세요");
			} else {
				Address address = addresses.get(0);
				sAddress = address.getAddressLine(0).toString();
			}
		} catch(Exception e) {
			standardObj.send(-1, standardObj.getActionString("getCurrentAddress") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}

		return sAddress;

	}

	/**
	 * OnActivityResult 설정
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intentRes) {

		// The base class sees every result first. The chain below then matches by request code,
		// and most branches also require RESULT_OK, so a cancelled pick does nothing here.
		super.onActivityResult(requestCode, resultCode, intentRes);
		try {
			if (requestCode == OPEN_GALLERY && intentRes != null && resultCode == RESULT_OK) {
				Uri uriResponse = intentRes.getData();
				// Resolves the picked item's file path through the MediaStore DATA column. An
				// empty cursor or an absent column makes the method return early.
				String[] filePathColumns = {MediaStore.Images.Media.DATA};
				Cursor cursor = getContentResolver().query(uriResponse, filePathColumns, null, null, null);
				if (cursor == null || cursor.getCount() < 1) {
					return;
				}
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumns[0]);
				if (columnIndex < 0) {
					return;
				}
		        String filename = cursor.getString(columnIndex);
		        File file = new File(filename);

				try {
				    	if(ftp.ftpConnect(ftpHost, ftpId, ftpPw, ftpPort))
				    	{
				    		ftp.ftpUploadFile(this, filename, file.getName(), "/Images");
				    		String[] ary = ftp.ftpGetFileList(this, "/Images");
				    		ftp.ftpDisconnect(this);
				    		String strResult = "";
				    		// Joins the remote names with blank lines. Example: the names a.jpg
				    		// and b.jpg give "a.jpg\r\n\r\nb.jpg\r\n\r\n".
				    		for (int i = 0; i < ary.length; i++)
				    		{
				    			strResult += ary[i] +"\r\n\r\n";
				    		}
				    		if (strResult != null)
				    		{		    			
				    			standardObj.send(0, strResult, standardObj.getActionString("_oncallback"));
				    		}
				    		Toast.makeText(this, "파일 업로드 성공", Toast.LENGTH_SHORT);
				    	}
					
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT);
				}
				cursor.close();
			}
			else if (requestCode == GPS_ENABLE_REQUEST_CODE) {

				//사용자가 GPS 활성 시켰는지 검사
				if (checkLocationServicesStatus()) {
					// Checks the location services again after the user returns from the settings
					// screen, then requests the runtime permission.
					if (checkLocationServicesStatus()) {
						checkRunTimePermission();
					}
				}
			}
			else if (requestCode == CAPTURE_IMAGE_REQUEST && resultCode == RESULT_OK) {
				// Result of open_camera: the camera wrote to the file createImageFile named, so
				// the bitmap is decoded from mCurrentPhotoPath and recognized without EXIF
				// rotation.
				Log.d("SELVAS1", "onActivityResult:" + mCurrentPhotoPath);
				// Create a bitmap
				Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
				// Hand off bitmap to task to recognize the document
				new RecognizerTask().execute(bitmap);
			}
			else if (requestCode == GALLERY_IMAGE_REQUEST && resultCode == RESULT_OK) {
				// Result of open_gallery: the URI from the data intent is decoded through the
				// ContentResolver.
				mCurrentPhotoPath = "";
				Uri photoUri = intentRes.getData();

				try {
					// Create a bitmap
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
					// Hand off bitmap to task to recognize the document
					new RecognizerTask().execute(bitmap);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if (requestCode == FILECHOOSER_NORMAL_REQ_CODE && resultCode == RESULT_OK) {
				// 선택한 파일내의 이미지 전체 가져옴
				Uri photoUri = null;
				if (intentRes != null) {
					if (resultCode == RESULT_OK) {
						photoUri = intentRes.getData();
					}
				}
				// Handled the same way as the FILECHOOSER_LOLLIPOP_REQ_CODE result below.
				if (photoUri == null) {
					ExifInterface exifInterface = new ExifInterface(mCurrentPhotoPath);
					int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					Bitmap bitmap = BitmapUtil.rotateBitmap(BitmapFactory.decodeFile(mCurrentPhotoPath), orientation);
					new RecognizerTask().execute(bitmap);
				} else {
					try {
						String localPath = FileUtil.getLocalPath(this, photoUri);
						ExifInterface exifInterface = new ExifInterface(localPath);
						int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

						// Create a bitmap
						Bitmap bitmap = BitmapUtil.rotateBitmap(MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri), orientation);

						// Hand off bitmap to task to recognize the document
						new RecognizerTask().execute(bitmap);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				mCurrentPhotoPath = "";
			}
			else if (requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE && resultCode == RESULT_OK) {
				// 선택한 파일내의 이미지 전체 가져옴
				Uri photoUri = null;
				if (intentRes != null) {
					if (resultCode == RESULT_OK) {
						photoUri = intentRes.getData();
					}
				}

				// A null data URI is taken to mean the camera was used, with its image at
				// mCurrentPhotoPath. Otherwise the picked URI is resolved to a local path to read
				// its EXIF orientation, and the bitmap is rotated by it before recognition.
				if (photoUri == null) {
					ExifInterface exifInterface = new ExifInterface(mCurrentPhotoPath);
					int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

					Bitmap bitmap = BitmapUtil.rotateBitmap(BitmapFactory.decodeFile(mCurrentPhotoPath), orientation);
					new RecognizerTask().execute(bitmap);
				} else {
					try {
						String localPath = FileUtil.getLocalPath(this, photoUri);
						ExifInterface exifInterface = new ExifInterface(localPath);
						int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

						// Create a bitmap
						Bitmap bitmap = BitmapUtil.rotateBitmap(MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri), orientation);

						// Hand off bitmap to task to recognize the document
						new RecognizerTask().execute(bitmap);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}catch(Exception e){
						e.getMessage();
					}
				}
				mCurrentPhotoPath = "";
			}
			else if (requestCode == IMAGE_SAVE && resultCode == RESULT_OK) {

				Uri photoUri = null;
				if (intentRes != null) {
					if (resultCode == RESULT_OK) {
						photoUri = intentRes.getData();
					}
				}

				// Quality starts at 40 and is raised for smaller bitmaps, as measured by
				// BitmapUtil.GetBitmapSize. Example: a size of 600 × 1024 is above 500 × 1024 but
				// not above 700 × 1024, so the image is encoded at 70. Anything above 1000 × 1024
				// stays at 40.
				int iQuality = 40;

				if (photoUri == null) {
					Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
					if (bitmap != null) {
						long size = BitmapUtil.GetBitmapSize(bitmap);
						if (size <= (1000 * 1024)) {
							if (size > (900 * 1024)) {
								iQuality = 50;
							} else if (size > (700 * 1024)) {
								iQuality = 60;
							} else if (size > (500 * 1024)) {
								iQuality = 70;
							} else if (size > (300 * 1024)) {
								iQuality = 80;
							} else {
								iQuality = 90;
							}
						}

						String strImage = BitmapUtil.BitmapToString(bitmap, iQuality);
						standardObj.send(0, strImage, standardObj.getActionString("_oncallback"));
					}
				} else {
					try {
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
						if (bitmap != null) {
							long size = BitmapUtil.GetBitmapSize(bitmap);
							if (size <= (1000 * 1024)) {
								if (size > (900 * 1024)) {
									iQuality = 50;
								} else if (size > (700 * 1024)) {
									iQuality = 60;
								} else if (size > (500 * 1024)) {
									iQuality = 70;
								} else if (size > (300 * 1024)) {
									iQuality = 80;
								} else {
									iQuality = 90;
								}
							}

							String strImage = BitmapUtil.BitmapToString(bitmap, iQuality);
							standardObj.send(0, strImage, standardObj.getActionString("_oncallback"));
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}catch(Exception e){
						e.getMessage();
					}
				}
				mCurrentPhotoPath = "";
			}
			else if (requestCode == IMAGE_SAVE2 && resultCode == RESULT_OK) {
				// IMAGE_SAVE2 rotates the image by EXIF, scales it down if needed, saves it under
				// QUALITY_IMAGE_PATH and replies with the file name.
				Uri photoUri = null;
				if (intentRes != null) {
					if (resultCode == RESULT_OK) {
						photoUri = intentRes.getData();
					}
				}

				if (photoUri == null) {
					ExifInterface exifInterface = new ExifInterface(mCurrentPhotoPath);
					int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					// When width plus height is above 2000, the factor 2000 divided by that sum is
					// rounded to one decimal and applied. Example: 4000 × 3000 gives 2000/7000 ≈
					// 0.29, which rounds to 0.3, so width becomes 1200 and height 3000 /
					// (4000/1200) = 900. An image of 1200 × 700 sums to 1900 and is kept as is.
					Bitmap bitmap = BitmapUtil.rotateBitmap(BitmapFactory.decodeFile(mCurrentPhotoPath), orientation);
					float width = bitmap.getWidth();    //최초 이미지 가로
					float height = bitmap.getHeight();  //최초 이미지 세로
					float ratio = width + height;       //비율

					if (ratio > 2000) {
						float tmp = (float) 2000 / ratio;
						tmp = Math.round(tmp * 10) / 10f;
						width = Math.round(width * tmp);
						height = Math.round(height / (bitmap.getWidth() / width));
						bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
					}

					// The file is named after the current second in the pattern yyyyMMddHHmmss
					// plus ".jpg". copyExif then carries the source's EXIF tags over to the saved
					// file.
					String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
					if (bitmap != null) {
						BitmapUtil.saveBitmapToFile(bitmap, QUALITY_IMAGE_PATH, timeStamp + ".jpg");

						//ExifInterface
						BitmapUtil.copyExif(mCurrentPhotoPath, QUALITY_IMAGE_PATH + timeStamp + ".jpg");

						standardObj.send(0, timeStamp + ".jpg", standardObj.getActionString("_oncallback"));
					}

				} else {
					try {
						// For a picked image, the EXIF orientation is read from its local path and
						// the same scaling and naming rules apply. Here copyExif uses localPath as
						// its source.
						String localPath = FileUtil.getLocalPath(this, photoUri);

						ExifInterface exifInterface = new ExifInterface(localPath);
						int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

						Bitmap bitmap = BitmapUtil.rotateBitmap(MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri), orientation);

						float width = bitmap.getWidth();    //최초 이미지 가로
						float height = bitmap.getHeight();  //최초 이미지 세로
						float ratio = width + height;       //비율

						if (ratio > 2000) {
							float tmp = (float) 2000 / ratio;
							tmp = Math.round(tmp * 10) / 10f;
							width = Math.round(width * tmp);
							height = Math.round(height / (bitmap.getWidth() / width));
							bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
						}

						String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
						if (bitmap != null) {
							BitmapUtil.saveBitmapToFile(bitmap, QUALITY_IMAGE_PATH, timeStamp + ".jpg");

							//ExifInterface
							BitmapUtil.copyExif(localPath, QUALITY_IMAGE_PATH + timeStamp + ".jpg");

							standardObj.send(0, timeStamp + ".jpg", standardObj.getActionString("_oncallback"));
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}catch(Exception e){
						e.getMessage();
					}
				}
				mCurrentPhotoPath = "";
			}
			else if (requestCode == IMAGE_SAVE_FILE && resultCode == RESULT_OK) {
				JSONObject obj = new JSONObject();

				Uri photoUri = null;
				if (intentRes != null) {
					if (resultCode == RESULT_OK) {
						photoUri = intentRes.getData();
					}
				}

				// Several picks arrive as ClipData. itemCount is 0 when there is none, so a single
				// pick or a camera shot takes the paths below.
				int itemCount = (intentRes != null && intentRes.getClipData() != null) ? intentRes.getClipData().getItemCount() : 0;

				// With neither a URI nor ClipData, the camera was used, and the reply carries the
				// saved name under "filename_1".
				if (photoUri == null && itemCount <= 0) {
					ExifInterface exifInterface = new ExifInterface(mCurrentPhotoPath);
					int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					Bitmap bitmap = BitmapUtil.rotateBitmap(BitmapFactory.decodeFile(mCurrentPhotoPath), orientation);
					float width = bitmap.getWidth();    //최초 이미지 가로
					float height = bitmap.getHeight();  //최초 이미지 세로
					float ratio = width + height;       //비율

					if (ratio > 2000) {
						float tmp = (float) 2000 / ratio;
						tmp = Math.round(tmp * 10) / 10f;
						width = Math.round(width * tmp);
						height = Math.round(height / (bitmap.getWidth() / width));
						bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
					}

					String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
					if (bitmap != null) {
						BitmapUtil.saveBitmapToFile(bitmap, QUALITY_IMAGE_PATH, timeStamp + ".jpg");

						//ExifInterface
						BitmapUtil.copyExif(mCurrentPhotoPath, QUALITY_IMAGE_PATH + timeStamp + ".jpg");

						obj.put("filename_1", timeStamp + ".jpg");

						standardObj.send(0, obj, standardObj.getActionString("_oncallback"));
					}
				} else {
					try {
						if (itemCount <= 0) {
							String localPath = FileUtil.getLocalPath(this, photoUri);

							String ext = FtpUtil.getExtension(localPath);
							String filePath = FtpUtil.getFileName(localPath, true);
							String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

							// Any extension other than jpg, png or jpeg, in any letter case, is
							// copied byte for byte instead of being decoded. Example: "report.PDF"
							// is copied, while "photo.JPG" is rotated and scaled.
							if(!(ext.toUpperCase().equals("JPG") || ext.toUpperCase().equals("PNG") || ext.toUpperCase().equals("JPEG"))){

								// FileUtil.rename supplies the name to use in QUALITY_IMAGE_PATH.
								// The File it returns is deleted, and a file of that name is then
								// created and filled by FtpUtil.copy.
								File destFile = FileUtil.rename(new File(QUALITY_IMAGE_PATH + fileName + "." + ext));
								String newName = destFile.getName();
								destFile.delete();

								File sourceFile = new File(localPath);
								File qualityImageFile = new File(QUALITY_IMAGE_PATH, newName);
								qualityImageFile.createNewFile();

								FtpUtil.copy(sourceFile, qualityImageFile);

								obj.put("filename_1", newName);

								standardObj.send(0, obj, standardObj.getActionString("_oncallback"));
							} else {
								ExifInterface exifInterface = new ExifInterface(localPath);
								int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

								Bitmap bitmap = BitmapUtil.rotateBitmap(MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri), orientation);

								float width = bitmap.getWidth();    //최초 이미지 가로
								float height = bitmap.getHeight();  //최초 이미지 세로
								float ratio = width + height;       //비율

								if (ratio > 2000) {
									float tmp = (float) 2000 / ratio;
									tmp = Math.round(tmp * 10) / 10f;
									width = Math.round(width * tmp);
									height = Math.round(height / (bitmap.getWidth() / width));
									bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
								}

								if (bitmap != null) {
									File destFile = FileUtil.rename(new File(QUALITY_IMAGE_PATH + fileName + "." + ext));
									String newName = destFile.getName();
									destFile.delete();

									BitmapUtil.saveBitmapToFile(bitmap, QUALITY_IMAGE_PATH, newName);

									//ExifInterface
									BitmapUtil.copyExif(localPath, QUALITY_IMAGE_PATH + newName);

									obj.put("filename_1", newName);

									standardObj.send(0, obj, standardObj.getActionString("_oncallback"));
								}
							}
						} else {
							// When more than one item is picked, MultiFileSelect handles them off
							// the main thread and sends its own reply.
							MultiFileSelect multiFileSelect = new MultiFileSelect();
							multiFileSelect.execute(intentRes);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						standardObj.send(-1, standardObj.getActionString("onActivityResult") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
					} catch (IOException e) {
						e.printStackTrace();
						standardObj.send(-1, standardObj.getActionString("onActivityResult") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
					} catch (Exception e) {
						e.getMessage();
						standardObj.send(-1, standardObj.getActionString("onActivityResult") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
					}
				}
				mCurrentPhotoPath = "";
			}
			else if (requestCode == IMAGE_VIDEO_SAVE_FILE && resultCode == RESULT_OK) {
				JSONObject obj = new JSONObject();

				Uri photoUri = null;
				if (intentRes != null) {
					if (resultCode == RESULT_OK) {
						photoUri = intentRes.getData();
					}
				}

				int itemCount = (intentRes != null && intentRes.getClipData() != null) ? intentRes.getClipData().getItemCount() : 0;

				// Follows the same flow as IMAGE_SAVE_FILE, reached through the chooser that also
				// offers video capture.
				if (photoUri == null && itemCount <= 0) {
					ExifInterface exifInterface = new ExifInterface(mCurrentPhotoPath);
					int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					Bitmap bitmap = BitmapUtil.rotateBitmap(BitmapFactory.decodeFile(mCurrentPhotoPath), orientation);
					float width = bitmap.getWidth();    //최초 이미지 가로
					float height = bitmap.getHeight();  //최초 이미지 세로
					float ratio = width + height;       //비율

					if (ratio > 2000) {
						float tmp = (float) 2000 / ratio;
						tmp = Math.round(tmp * 10) / 10f;
						width = Math.round(width * tmp);
						height = Math.round(height / (bitmap.getWidth() / width));
						bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
					}

					String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
					if (bitmap != null) {
						BitmapUtil.saveBitmapToFile(bitmap, QUALITY_IMAGE_PATH, timeStamp + ".jpg");

						//ExifInterface
						BitmapUtil.copyExif(mCurrentPhotoPath, QUALITY_IMAGE_PATH + timeStamp + ".jpg");

						obj.put("filename_1", timeStamp + ".jpg");

						standardObj.send(0, obj, standardObj.getActionString("_oncallback"));
					}
				} else {
					try {
						if (itemCount <= 0) {
							String localPath = FileUtil.getLocalPath(this, photoUri);

							String ext = FtpUtil.getExtension(localPath);
							String filePath = FtpUtil.getFileName(localPath, true);
							String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

							if(!(ext.toUpperCase().equals("JPG") || ext.toUpperCase().equals("PNG") || ext.toUpperCase().equals("JPEG"))){

								File destFile = FileUtil.rename(new File(QUALITY_IMAGE_PATH + fileName + "." + ext));
								String newName = destFile.getName();
								destFile.delete();

								File sourceFile = new File(localPath);
								File qualityImageFile = new File(QUALITY_IMAGE_PATH, newName);
								qualityImageFile.createNewFile();

								FtpUtil.copy(sourceFile, qualityImageFile);

								obj.put("filename_1", newName);

								standardObj.send(0, obj, standardObj.getActionString("_oncallback"));
							} else {
								ExifInterface exifInterface = new ExifInterface(localPath);
								int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

								Bitmap bitmap = BitmapUtil.rotateBitmap(MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri), orientation);

								float width = bitmap.getWidth();    //최초 이미지 가로
								float height = bitmap.getHeight();  //최초 이미지 세로
								float ratio = width + height;       //비율

								if (ratio > 2000) {
									float tmp = (float) 2000 / ratio;
									tmp = Math.round(tmp * 10) / 10f;
									width = Math.round(width * tmp);
									height = Math.round(height / (bitmap.getWidth() / width));
									bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
								}

								if (bitmap != null) {
									File destFile = FileUtil.rename(new File(QUALITY_IMAGE_PATH + fileName + "." + ext));
									String newName = destFile.getName();
									destFile.delete();

									BitmapUtil.saveBitmapToFile(bitmap, QUALITY_IMAGE_PATH, newName);

									//ExifInterface
									BitmapUtil.copyExif(localPath, QUALITY_IMAGE_PATH + newName);

									obj.put("filename_1", newName);

									standardObj.send(0, obj, standardObj.getActionString("_oncallback"));
								}
							}
						} else {
							MultiFileSelect multiFileSelect = new MultiFileSelect();
							multiFileSelect.execute(intentRes);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						standardObj.send(-1, standardObj.getActionString("onActivityResult") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
					} catch (IOException e) {
						e.printStackTrace();
						standardObj.send(-1, standardObj.getActionString("onActivityResult") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
					} catch (Exception e) {
						e.getMessage();
						standardObj.send(-1, standardObj.getActionString("onActivityResult") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
					}
				}
				mCurrentPhotoPath = "";
			}

			//바코드스캔
			else if (requestCode == SCANNER_REQ_CODE && resultCode == RESULT_OK) {
				// Takes the decoded text from the scanner result and sends it as a plain string.
				IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intentRes);

				String contents = result.getContents();
				standardObj.send(0, contents, standardObj.getActionString("_oncallback"));
			}

			//SIGN
			else if (requestCode == REG_SIGN && resultCode == RESULT_OK) {

				// The signature travels as the "signimg" string extra; a null intent leaves it
				// null in the reply.
				String signImage = null;
				if (intentRes != null) {
					if (resultCode == RESULT_OK) {
						signImage = intentRes.getStringExtra("signimg");
					}
				}

				JSONObject obj = new JSONObject();
				obj.put("signimg", signImage);

				standardObj.send(0, obj, standardObj.getActionString("_oncallback"));
			}
			else if (requestCode == CHATBOT_CALL && intentRes != null && resultCode == RESULT_OK) {
				// Copies four string extras from the chatbot screen into the reply under the same
				// names.
				String pCode = intentRes.getExtras().getString("pCode");
				String rstCode = intentRes.getExtras().getString("rstCode");
				String authToken = intentRes.getExtras().getString("authToken");
				String progress = intentRes.getExtras().getString("progress");
				JSONObject obj = new JSONObject();
				obj.put("pCode", pCode);
				obj.put("rstCode", rstCode);
				obj.put("authToken", authToken);
				obj.put("progress", progress);
				standardObj.send(0, obj, standardObj.getActionString("_oncallback"));
			}
			else if (requestCode == NAVERMAPPRJ_CALL && intentRes != null && resultCode == RESULT_OK) {
				JSONObject obj = new JSONObject();
				// Relays rstCode and rstMsg from the map screen.
				obj.put("rstCode", intentRes.getStringExtra("rstCode"));
				obj.put("rstMsg", intentRes.getStringExtra("rstMsg"));
				standardObj.send(0, obj, standardObj.getActionString("_oncallback"));
			}
		} catch (Exception e) {
			// Any exception from a branch ends here and is sent as -1 with the "onActivityResult"
			// action text.
			standardObj.send(-1, standardObj.getActionString("onActivityResult") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}
	
	/**
	 * Runs one recognition off the main thread. onPreExecute shows a blocking spinner, and
	 * doInBackground calls SelvyRecognizer with rotation, mbHandYn and mCurVal. onPostExecute
	 * stores the result in ocrData, renames and copies the field images on success, and then
	 * triggers OcrDataSend. Each instance takes one bitmap and, as AsyncTask requires, must be
	 * created and executed on the main thread.
	 */
	public class RecognizerTask extends AsyncTask<Bitmap, Void, String> {
		/**
		 * The dialog is created together with the task, so the task has to be built on a thread
		 * where a dialog can be made.
		 */
		ProgressDialog progressDialog = new ProgressDialog(TalrifenActivityExt.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("인식 중...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			} catch (Exception e) {
				standardObj.send(-1, standardObj.getActionString("onPreExecute") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
			}

		}

		@Override
		protected String doInBackground(Bitmap... params) {
			String ocrData = "";
			try {
				// The local ocrData shadows the field, which is written only in onPostExecute. The
				// bitmap is recycled after recognition, so the caller must not use it after
				// execute.
				ocrData = SelvyRecognizer.getInstance().recognize(params[0], rotation, mbHandYn, mCurVal).toString();
				Log.e("SELVAS", "android recognize result");
				Log.e("SELVAS", ocrData);

				// 사용한 비트맵은 재활용
				params[0].recycle();
			} catch (Exception e) {
				// A failure sends -1 and then returns "".
				standardObj.send(-1, standardObj.getActionString("doInBackground") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
				return "";
			}

			return ocrData;
		}

		@Override
		protected void onPostExecute(String ocrData) {
			super.onPostExecute(ocrData);

			try {
				progressDialog.dismiss();
				if(ocrData != null) {
					try {
						// the recogniser answers a JSON array; OcrDataSend sends an object, as set_ocr_data makes it
						TalrifenActivityExt.this.ocrData = "{\"ocr\":" + ocrData + "}";

                        // These are the field images the recognizer wrote into LOCAL_FIELDS_PATH,
                        // and the date stamp is computed once for all of them.
                        File[] files = new File(LOCAL_FIELDS_PATH).listFiles();
						String dateStamp = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());

						// Renaming happens only when the result text contains "success" anywhere;
						// otherwise ocrData is sent unchanged.
						if (TalrifenActivityExt.this.ocrData.contains("success")) {

							for (int i = 0; i < files.length; i++) {

								String ext = FtpUtil.getExtension(files[i].getName());
								String fileName = FtpUtil.getFileName(files[i].getName(), true);

								// Example: with POSID_VAL "P7" and a file "field1.jpg", the new
								// name is the yyyyMMdd date followed by "_P7_field1.jpg". Every
								// occurrence of "field1.jpg" in ocrData is then replaced with that
								// name, so the sent JSON refers to the copies.
								String newFileName = dateStamp + "_" + POSID_VAL + "_" + fileName;
								String newName = dateStamp + "_" + POSID_VAL + "_" + fileName + "." + ext;

								TalrifenActivityExt.this.ocrData = TalrifenActivityExt.this.ocrData.replace(FtpUtil.getFileName(files[i].getName(), true) + "." + ext, newFileName + "." + ext);

								Bitmap bitmap = BitmapFactory.decodeFile(files[i].getAbsolutePath());

								float width = bitmap.getWidth();    //최초 이미지 가로
								float height = bitmap.getHeight();  //최초 이미지 세로
								float ratio = width + height;       //비율

								// Uses the same scaling rule as the image-save branches: 4000 ×
								// 3000 becomes 1200 × 900, and any image whose sides sum to 2000
								// or less is kept unchanged.
								if (ratio > 2000) {
									float tmp = (float) 2000 / ratio;
									tmp = Math.round(tmp * 10) / 10f;
									width = Math.round(width * tmp);
									height = Math.round(height / (bitmap.getWidth() / width));
									bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
								}

								BitmapUtil.saveBitmapToFile(bitmap, SELVY_IMAGE_PATH, newName);
							}
						}

						// Sends the final ocrData through the normal callMethod branch.
						// OcrDataSend reads no parameters, so null is passed.
						callMethod("OcrDataSend", null);

					} catch (Exception e) {
						Log.d(LOG_TAG, e.getMessage());
						standardObj.send(-1, standardObj.getActionString("onPostExecute") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
					}
				}
			} catch (Exception e) {
				standardObj.send(-1, standardObj.getActionString("onPostExecute") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
			}
		}
	}

	/**
	 * SELVY-IR1100 초기화
	 */
	public void ocr_initialize(){

		try {
			// Initializes the recognizer at once when is_selvy_zip reports usable local data.
			// Otherwise it downloads and unpacks the archive and initializes only if the task
			// reports "ok".
			if(is_selvy_zip()) {
				// 셀비 초기화
				SelvyRecognizer.getInstance().initialize();

			} else {
				// selvy.zip 파일 다운로드 및 해제
				new AsyncZipDownload(this) {

					@Override
					protected void onPostExecute(String res) {
						super.onPostExecute(res);

						Log.d("SELVAS", "selvy.zip 파일 다운로드 결과 :" + res);

						if(res.equals("ok")) {
							// After a successful download, the server learn version is copied into
							// OCR_CUR_LEARN_VER and OCR_FILE_YN is set. A later is_selvy_zip then
							// finds the versions equal, as long as the server value is unchanged.
							// commit writes synchronously.
							String learn_version = prefs_learn.getString("OCR_LEARN_VER", "1");

							Log.d(LOG_TAG, "learn_version : " + learn_version);
							prefs.edit().putString("OCR_CUR_LEARN_VER", learn_version).commit();
							prefs.edit().putBoolean("OCR_FILE_YN", true).commit();
							Log.d(LOG_TAG, "다운로드 성공 후 OCR_CUR_LEARN_VER : " + prefs.getString("OCR_CUR_LEARN_VER", "1"));
							Log.d(LOG_TAG, "다운로드 성공 후 OCR_FILE_YN : " + ((prefs.getBoolean("OCR_FILE_YN", false)) ? "true" : "false"));

							SelvyRecognizer.getInstance().initialize();
						} else {
							// Any other result clears OCR_FILE_YN, so the next ocr_initialize
							// tries the download again.
							prefs.edit().putBoolean("OCR_FILE_YN", false).commit();
						}
					}
				}.execute(new String[] {LOCAL_SELVY_PATH, selvyZipUrl});
			}
		} catch (Exception e1) {
			standardObj.send(-1, standardObj.getActionString("ocr_initialize") + ":" + e1.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	/**
	 * SELVY-IR1100 zip파일 확인
	 */
	public boolean is_selvy_zip(){
		// Returns true only when all three conditions hold: the roms folder already exists,
		// OCR_FILE_YN is true, and OCR_LEARN_VER equals OCR_CUR_LEARN_VER. Both version keys
		// default to "1", so when neither is stored they count as equal. The method also opens
		// prefs and prefs_learn, which the later OCR methods need.
		boolean is_zip = false;

		try {
			prefs = getSharedPreferences("OCR_DATA", Activity.MODE_PRIVATE);
			prefs_learn = getSharedPreferences(String.format("%s_RSH_SESSION", PRJ_NM), Activity.MODE_PRIVATE);

			String learn_version = prefs_learn.getString("OCR_LEARN_VER", "1");
			String cur_learn_version = prefs.getString("OCR_CUR_LEARN_VER", "1");
			Log.d(LOG_TAG, "서버의 학습데이터 버전 : " + learn_version);
			Log.d(LOG_TAG, "단말의 학습데이터 버전 : " + cur_learn_version);


			boolean downloadCheck = prefs.getBoolean("OCR_FILE_YN", false);

			File roms =new File(LOCAL_SELVY_PATH + File.separator + "roms");

			// Example: a server version "3" with a local version "2" clears downloadCheck, which
			// forces a new download.
			if(!cur_learn_version.equals(learn_version)) {
				downloadCheck = false;
			}

			// An absent roms folder is created and the method returns false, so the first run
			// always downloads.
			if (!roms.isDirectory()) {
				roms.mkdirs();
			} else {
				is_zip = downloadCheck;
			}

		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("is_selvy_zip") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
		return is_zip;
	}

	/**
	 * OCR_Interface entry that starts the camera directly under CAPTURE_IMAGE_REQUEST; the result
	 * is recognized without the rotation step. If resolveActivity finds no camera app, nothing
	 * happens.
	 */
	@Override
	public void open_camera() {
		try {
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (captureIntent.resolveActivity(getPackageManager()) != null) {
				try {
					photoFile = createImageFile();
					// The authority here is a fixed string rather than one built from the package
					// name. getUriForFile throws IllegalArgumentException if no provider with this
					// authority is declared.
					Uri imageUri = FileProvider.getUriForFile(this, "com.calnovia.mfcm.fileprovider", photoFile);
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(captureIntent, CAPTURE_IMAGE_REQUEST);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("open_camera") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	/**
	 * OCR작업시 이미지캡처
	 */
	private File createImageFile() throws Exception {
		try {
			// createTempFile inserts random digits between the prefix and the suffix, so two files
			// made within the same second still get different names. A name has the form "JPEG_",
			// the yyyyMMdd_HHmmss stamp, "_", digits, ".jpg".
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "JPEG_" + timeStamp + "_";

			File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			// getExternalFilesDir is app-specific external storage, so on Android 4.4 and later
			// this folder needs no storage permission.
			if (!storageDir.isDirectory()) {
				storageDir.mkdir();
			}

			File image = File.createTempFile(imageFileName, ".jpg", storageDir);
			// The path is recorded before the camera starts, because the result branches read the
			// camera image from this path when no URI comes back.
			mCurrentPhotoPath = image.getAbsolutePath();
			Log.d("SELVAS1", "createImageFile:" + mCurrentPhotoPath);
			return image;
		} catch (Exception e) {
			// On failure, -1 is sent and null is returned.
			standardObj.send(-1, standardObj.getActionString("createImageFile") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
		return null;
	}

	/**
	 * OCR_Interface entry that lets any app handling ACTION_GET_CONTENT for images return one
	 * under GALLERY_IMAGE_REQUEST. If no such app is installed, nothing happens.
	 */
	@Override
	public void open_gallery() {

		try {
			Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
			galleryIntent.setType("image/*");
			if (galleryIntent.resolveActivity(getPackageManager()) != null) {
				try {
					startActivityForResult(galleryIntent, GALLERY_IMAGE_REQUEST);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("open_gallery") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}

	}

	/**
	 * Returns the last value set_ocr_data stored in prefs, or "" when nothing has been stored.
	 */
	@Override
	public String get_ocr_data(String callback) {

		String ocrData = "";
		try {
            ocrData = prefs.getString("OCR_DATA", "");
        } catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("get_ocr_data") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
        }

		return ocrData;
	}

	/**
	 * Stores the raw text in prefs, then wraps it in an array under "ocr" and sends it through
	 * OcrDataSend. Example: {"a":1} becomes {"ocr":[{"a":1}]}.
	 */
	@Override
	public void set_ocr_data(String ocrData) {

		try {
			prefs.edit().putString("OCR_DATA", ocrData).commit();

			if(ocrData != null) {
				try {

					this.ocrData = "{\"ocr\":[" + ocrData + "]}";

					this.callMethod("OcrDataSend", null);
				} catch (Exception e) {
					Log.d(LOG_TAG, e.getMessage());
				}
			}
		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("set_ocr_data") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}

	}

	/**
	 * Returns true as soon as the download task starts; the outcome arrives later in
	 * onPostExecute, which sets only OCR_FILE_YN.
	 */
	@Override
	public boolean download_selvy_zip() {

		try {
			// selvy.zip 파일 다운로드 및 해제
			new AsyncZipDownload(this) {

				@Override
				protected void onPostExecute(String res) {
					super.onPostExecute(res);

					Log.d("SELVAS", "selvy.zip 파일 다운로드 결과 :" + res);

					if(res.equals("ok")) {
						prefs.edit().putBoolean("OCR_FILE_YN", true).commit();

						SelvyRecognizer.getInstance().initialize();
					} else {
						prefs.edit().putBoolean("OCR_FILE_YN", false).commit();
					}
				}
			}.execute(new String[]{LOCAL_SELVY_PATH, selvyZipUrl});

		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("download_selvy_zip") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
			return false;
		}
		return true;

	}

	/** 사용할 디렉토리 생성 */
	private void makeSdcardDirectory() {

		// The two image folders are emptied before the three folders are ensured, and
		// LOCAL_SELVY_PATH is made before its fields subfolder.
		try {
			// 필드 이미지 폴더 새로 생성
			removeDirectory(LOCAL_FIELDS_PATH);
			removeDirectory(SELVY_IMAGE_PATH);

			makeDirectory(LOCAL_SELVY_PATH);
			makeDirectory(LOCAL_FIELDS_PATH);
			makeDirectory(SELVY_IMAGE_PATH);
		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("makeSdcardDirectory") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	/**
	 * The new value takes effect on the next RecognizerTask, which reads mbHandYn when it runs.
	 */
	@Override
	public void setHandYn(boolean bHandYn) {

		try {
			Log.d(LOG_TAG, "handYn is " + (bHandYn? "true" : "false"));
			this.mbHandYn = bHandYn;
		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("setHandYn") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}

	}

	/**
	 * The new value takes effect on the next RecognizerTask, which passes mCurVal to recognize.
	 */
	@Override
	public void setCurVal(String curVal) {
		try {
			Log.d(LOG_TAG, "curVal : " + curVal);
			this.mCurVal = curVal;
		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("setCurVal") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	/** 디렉토리 내 파일 삭제 */
	public void removeDirectory(String path) {

		// Deletes the entries directly inside path by appending each child name, so path has to
		// end with a separator. A child that is a non-empty folder stays, because File.delete
		// removes only files and empty folders. For a path that does not exist, list returns null
		// and nothing happens.
		try {
			File file = new File(path);
			String[] child = file.list();
			if (child != null) {
				for (int i = 0; i < child.length; i++) {
					file = new File(path + child[i]);

					if (file.exists()) file.delete();
				}
			}
		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("removeDirectory") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}
	}

	/** 디렉토리 생성 */
	public void makeDirectory(String path) {

		try {
			File file = new File(path);

			// mkdirs also creates any absent parent folders, and an existing folder is left alone.
			if (!file.exists()) file.mkdirs();
		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("makeDirectory") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
		}

	}

	/**
	 * 태블릿, 모바일 체크 함수
	 */
	private boolean isTablet(){

		try {
			// Counts the large and xlarge screen size classes as a tablet and treats normal and
			// small as phones. ExceptionHandler uses this method, while DeviceInfo uses
			// DeviceInfoUtil.isTablet.
			boolean isXLarge = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
					== Configuration.SCREENLAYOUT_SIZE_XLARGE;
			boolean isLarge = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
					== Configuration.SCREENLAYOUT_SIZE_LARGE;
			return isXLarge || isLarge;
		} catch (Exception e) {
			standardObj.send(-1, standardObj.getActionString("isTablet") + ":" + e.getMessage(), standardObj.getActionString("_oncallback"));
			return false;
		}
	}

	/**
	 * String을 Int로 변환 함수
	 */
	public static Integer TryParseInt(String someText)
	{
		try
		{
			// Example: "98" gives 98, while "9a" or null give null, because Integer.parseInt
			// throws NumberFormatException for both.
			return Integer.parseInt(someText);
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}

	private void openGridView(String filexpath, String filexname) {
		// Opens GridActivity in a new task with the path and the name as extras; zipFileDownload
		// calls it once the path has been unescaped.
		Intent intent = new Intent(this, GridActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("filePath", filexpath);
		intent.putExtra("fileName", filexname);
		startActivity(intent);
	}

	private boolean isExistApplication(String packageName)
	{
		boolean Exist = false;
		// Scans every installed application and returns true if any package name equals the
		// argument; the loop does not stop at the first match.
		for(ApplicationInfo app : mActivity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA))
		{
			String tmp = app.packageName;
			if(tmp.equals(packageName)){
				Exist = true;
			}
		}
		return Exist;
	}

	//스마트HHT
	public void hhtval(String packageName, String hhtType, JSONObject paramJs){
		try {

			// Launches the package's default launch activity with the user fields from paramJs as
			// string extras. Note that USER_MBPN is stored under the extra key "USERMBPN". Each
			// getString throws on an absent key, which ends in the catch that sends -1. SINGLE_TOP
			// reuses the target activity if it is already on top.
			Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
			intent.putExtra("HHT_TYPE", hhtType);
			intent.putExtra("USER_ID", paramJs.getString("USER_ID"));
			intent.putExtra("USER_NM", paramJs.getString("USER_NM"));			//사용자명
			intent.putExtra("USERMBPN", paramJs.getString("USER_MBPN"));		//사용자 폰번호
			intent.putExtra("USER_PWD", paramJs.getString("USER_PWD"));			//비밀번호
			intent.putExtra("START_APP", paramJs.getString("START_APP"));
			intent.putExtra("USE_YN", paramJs.getString("USE_YN"));
			intent.putExtra("EXPERT_YN", paramJs.getString("EXPERT_YN"));
			intent.putExtra("CONTROL_YN", paramJs.getString("CONTROL_YN"));
			intent.putExtra("ZUSER_YN", paramJs.getString("ZUSER_YN"));
			intent.putExtra("LAST_LOGIN", paramJs.getString("LAST_LOGIN"));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mActivity.startActivity(intent);

		} catch (Exception e) {
			standardObj.send(-1, null, standardObj.getActionString("_oncallback"));
		}
	}

	//MIRI TOOL
	public void miritoolval(String packageName, String data, JSONObject paramJs){
		try {

			// Builds the custom-scheme query by plain concatenation of paramJs values, with
			// access_source_app fixed to mfcm. An absent key throws, and -1 is sent.
			String tempUrl = "miritool://?company_type=" + paramJs.getString("COMPANY_TYPE") + "&user_id=" + paramJs.getString("USER_ID")
					+ "&user_nm=" + paramJs.getString("USER_NM") + "&hht_expert_yn=" + paramJs.getString("EXPERT_YN")
					+ "&hht_use_yn=" + paramJs.getString("USE_YN") + "&miritool_expert_yn=" + paramJs.getString("MIRIEXPERT_YN")
					+ "&last_login=" + paramJs.getString("LAST_LOGIN") + "&access_source_app=mfcm";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(tempUrl));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			mActivity.startActivity(intent);

		} catch (Exception e) {
			standardObj.send(-1, null, standardObj.getActionString("_oncallback"));
		}
	}

	//EVE APP(진동측정앱)
	public void eveappval(String packageName, String data, JSONObject paramJs){
		try {

			// Builds the custom-scheme URI from four paramJs values by concatenation. An absent
			// key throws, and -1 is sent.
			String encodeUrl = "hmm://eleanalysis/" + "?user_id=" + paramJs.getString("USER_ID")
					+ "&user_nm=" + paramJs.getString("USER_NM") + "&last_login=" + paramJs.getString("LAST_LOGIN")
					+ "&system_id=" + paramJs.getString("SYSTEM_ID");

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(encodeUrl));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			mActivity.startActivity(intent);

		} catch (Exception e) {
			standardObj.send(-1, null, standardObj.getActionString("_oncallback"));
		}
	}

	/**
	 * 파일복사시 destPath의 dest 파일네임이 같다면 자동 1 증가  ex) 파일1. 파일1 (1). (bOver가 true면 덮어쓰기)
	 */
	public static boolean fileCopyPaste(String srcPath, String srcName, String destPath, String destName, boolean bOver, boolean bRemove) throws IOException {

		// Copies a file in 4 KB chunks and returns true when done. If the destination folder is
		// absent it is created and no name check follows. If the destination file exists, bOver
		// deletes it first; otherwise a numbered name is chosen. With bRemove the source is
		// deleted afterwards, and the return value becomes the result of that delete. Failures
		// inside the copy are rethrown as IOException.
		final int BUFF_SIZE = (1024 * 4);
		boolean bReturn = false;
		File file = null;
		File pasteFile = null;

		if (srcPath == null || srcPath.length() <= 0 || srcName == null || srcName.length() <= 0)
		{
			throw new IllegalArgumentException("Copy path or file name is null.");
		}
		if (destPath == null || destPath.length() <= 0 || destName == null || destName.length() <= 0)
		{
			throw new IllegalArgumentException("Paste path or file name is null.");
		}

		file = new File(srcPath, srcName);
		pasteFile = new File(destPath, destName);

		if (file.exists() == false)
		{
			throw new IOException("Copy file is not exists.");
		}
		if (file.isFile() == false)
		{
			throw new IOException("Copy file is not file.");
		}

		File pasteParentFile = pasteFile.getParentFile();
		if (pasteParentFile.exists() == false)
		{
			// The result of mkdirs decides whether the copy goes ahead; false ends in the "Failed
			// create paste path" IOException.
			bReturn = pasteParentFile.mkdirs();
		}
		else
		{
			if (pasteFile.exists() == true)
			{
				if (bOver == true)
				{
					// With bOver, the old file is deleted, and the result of that delete decides
					// whether the copy goes ahead.
					bReturn = pasteFile.delete();
				}
				else
				{
					File dir = pasteParentFile;
					File[] filelist = pasteParentFile.listFiles(new FileFilter() {
						@Override
						public boolean accept(File file) {
							return (file.isFile());
						}
					});

					File newFile;

					boolean mFlag = false;
					int i = 1;
					int j = 2;

					// destName must contain a dot here: otherwise lastIndexOf returns -1 and
					// substring throws StringIndexOutOfBoundsException. The extension keeps its
					// dot, so "a.jpg" splits into "a" and ".jpg".
					String name = destName.substring(0, destName.lastIndexOf("."));
					String extension = destName.substring(destName.lastIndexOf("."));

					//덮어쓰기 x
					newFile = new File(name + " (" + String.valueOf(i) + ")" + extension);

					// Compares the candidate with every file in the folder. If any entry matched
					// by the time the last one is reached, the number goes up and the scan
					// restarts at index 0. Example: with "a.jpg" and "a (1).jpg" present, "a
					// (1).jpg" matches, the candidate becomes "a (2).jpg", and the second pass
					// finds no match.
					for (i = 0; i < filelist.length; i++) {
						if(newFile.getName().equals(filelist[i].getName())){
							mFlag = true;
						}

						// 같은 이름이 있으면 번호를 올려 처음부터 다시 비교
						if(i == filelist.length - 1 && mFlag == true){
							newFile = new File(name + " (" + String.valueOf(j) + ")" + extension);
							i = -1;
							j++;
							mFlag = false;
						}
					}
					pasteFile = new File(dir, newFile.getName());
					bReturn = true;
				}
			}
			else
			{
				bReturn = true;
			}
		}

		if (bReturn == true)
		{
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(file));

				bos = new BufferedOutputStream(new FileOutputStream(pasteFile));

				byte[] data = new byte[BUFF_SIZE];
				int len = 0;
				while ((len = bis.read(data, 0, BUFF_SIZE)) != -1) {
					bos.write(data, 0, len);
				}

				bos.flush();
				if (bRemove == true) {
					bReturn = file.delete();
				}
			} catch (IOException ex) {
				throw new IOException(ex);
			} catch (Exception ex) {
				throw new IOException(ex);
			} finally {
				// Close failures are ignored, including a stream that never opened.
				try { bis.close(); } catch (Exception ex) { }
				try { bos.close(); } catch (Exception ex) { }
			}
		}
		else
		{
			throw new IOException("Failed create paste path.");
		}
		return bReturn;
	}

	/**
	 * As an uncaught-exception handler, sends a crash report made of the exception and nearly the
	 * same device fields as DeviceInfo, with mServiceId "AppKill", code -1 and the "_onresume"
	 * action. It then blocks the dying thread for two seconds. Any error while reporting is
	 * swallowed.
	 */
	class ExceptionHandler implements Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				Log.i(LOG_TAG, ex.getMessage());
				JSONObject obj= new JSONObject();
				obj.put("exception", ex);
				obj.put("device_id", DeviceInfoUtil.getDeviceId(TalrifenActivityExt.this));
				obj.put("phone_number", DeviceInfoUtil.getPhoneNumber	(TalrifenActivityExt.this));
				obj.put("iso_country", DeviceInfoUtil.getIsoCountry(TalrifenActivityExt.this));
				obj.put("operation_code", DeviceInfoUtil.getOperCode	(TalrifenActivityExt.this));
				obj.put("operation_name", DeviceInfoUtil.getOperName(TalrifenActivityExt.this));
				obj.put("manufacturer", DeviceInfoUtil.getManufacturer());
				obj.put("device_model", DeviceInfoUtil.getDeviceModel());
				obj.put("device_os", DeviceInfoUtil.getDeviceOs());
				obj.put("sdk_version", DeviceInfoUtil.getDeviceSdk());
				obj.put("mac_address", DeviceInfoUtil.getMacAddress());
				obj.put("device_gu", isTablet()?"T":"M");
				obj.put("versioncode", 98);
				obj.put("versionname", "12.0");
				standardObj.mServiceId = "AppKill";
				standardObj.send(-1, obj, standardObj.getActionString("_onresume"));

				Thread.sleep(2000);
			}catch (Exception e) {
			}
		}
	}

	/**
	 * Processes each ClipData item off the main thread and writes everything into
	 * QUALITY_IMAGE_PATH: non-image types are copied, while images are rotated by EXIF, scaled and
	 * saved. Keys are numbered from 0 (filename_0, filename_1 and so on), whereas the single-pick
	 * paths use filename_1. Any exception returns null, which onPostExecute reports as -1 with a
	 * null payload.
	 */
	private class MultiFileSelect extends AsyncTask<Intent, String, JSONObject> {
		ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(TalrifenActivityExt.this);
			pDialog.setMessage("파일 선택중...");
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Intent... params) {
			JSONObject obj = new JSONObject();
			try {
				final int cnt;

				Uri photoUri;

				Intent data = params[0];
				cnt = data.getClipData().getItemCount();

				for (int i = 0; i < cnt; i++) {
					photoUri = data.getClipData().getItemAt(i).getUri();
					String localPath = FileUtil.getLocalPath(TalrifenActivityExt.this, photoUri);
					String ext = FtpUtil.getExtension(localPath);
					String filePath = FtpUtil.getFileName(localPath, true);
					String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

					// Applies the same extension rule as a single pick: "clip.mp4" is copied as
					// is, while "photo.png" is decoded.
					if (!(ext.toUpperCase().equals("JPG") || ext.toUpperCase().equals("PNG") || ext.toUpperCase().equals("JPEG"))) {

						File destFile = FileUtil.rename(new File(QUALITY_IMAGE_PATH + fileName + "." + ext));
						String newName = destFile.getName();
						destFile.delete();

						File sourceFile = new File(localPath);
						File qualityImageFile = new File(QUALITY_IMAGE_PATH, newName);
						qualityImageFile.createNewFile();

						FtpUtil.copy(sourceFile, qualityImageFile);

						obj.put("filename_" + String.valueOf(i), newName);

						continue;
					}

					ExifInterface exifInterface = new ExifInterface(localPath);
					int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

					Bitmap bitmap = BitmapUtil.rotateBitmap(MediaStore.Images.Media.getBitmap(TalrifenActivityExt.this.getContentResolver(), photoUri), orientation);

					float width = bitmap.getWidth();    //최초 이미지 가로
					float height = bitmap.getHeight();  //최초 이미지 세로
					float ratio = width + height;       //비율

					// Uses the same scaling rule: 1500 × 1000 sums to 2500, the factor is 0.8, and
					// the result is 1200 × 800.
					if (ratio > 2000) {
						float tmp = (float) 2000 / ratio;
						tmp = Math.round(tmp * 10) / 10f;
						width = Math.round(width * tmp);
						height = Math.round(height / (bitmap.getWidth() / width));
						bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
					}

					String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()) + "_" + String.valueOf(i);
					if (bitmap != null) {
						File destFile = FileUtil.rename(new File(QUALITY_IMAGE_PATH + fileName + "." + ext));
						String newName = destFile.getName();
						destFile.delete();

						BitmapUtil.saveBitmapToFile(bitmap, QUALITY_IMAGE_PATH, newName);

						//ExifInterface
						BitmapUtil.copyExif(localPath, QUALITY_IMAGE_PATH + newName);

						obj.put("filename_" + String.valueOf(i), newName);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return obj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			pDialog.dismiss();

			// The reply is tagged IMAGE_QUALITY_SAVE_FILE for results from both the file chooser
			// and the file-and-video chooser.
			standardObj.mServiceId = "IMAGE_QUALITY_SAVE_FILE";
			standardObj.send(result == null ? -1 : 0, result, standardObj.getActionString("_oncallback"));
		}
	}
}
