package com.talrifen.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.TalrifenExAPIVariantArray;
import com.talrifen.TalrifenExtendedAPI;
import com.talrifen.common.SystemManager;
import com.talrifen.component.FileDownload;
import com.talrifen.component.FileUpload;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.googlemap.TalrifenMapManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** TalrifenPermissionManager */
public class TalrifenPermissionManager {
	
	/** LOG_TAG */
	private static final String LOG_TAG = "NXPermissionManager";
	
	/** REQUEST_USER */
	private static final int REQUEST_USER = 100;
	
	/** REQUEST_AUDIOHANDLER */
	private static final int REQUEST_AUDIOHANDLER = 1;
	
	/** REQUEST_CALL */
	private static final int REQUEST_CALL = 2;
	
	/** REQUEST_CAMERA */
	private static final int REQUEST_CAMERA = 3;
	
	/** REQUEST_CONTACT */
	private static final int REQUEST_CONTACT = 4;
	
	/** REQUEST_FILEDIALOG */
	private static final int REQUEST_FILEDIALOG = 5;
	
	/** REQUEST_IMAGEPICKER */
	private static final int REQUEST_IMAGEPICKER = 6;
	
	/** REQUEST_SMS */
	private static final int REQUEST_SMS = 7;
	
	/** REQUEST_GEOLOCATION */
	private static final int REQUEST_GEOLOCATION = 8;
	
	/** REQUEST_FILEDOWNLOAD */
	private static final int REQUEST_FILEDOWNLOAD = 9;
	
	/** REQUEST_FILEUPLOAD */
	private static final int REQUEST_FILEUPLOAD = 10;
	
	/** REQUEST_GOOGLEMAP */
	private static final int REQUEST_GOOGLEMAP = 11;
	
	/** REQUEST_VIBRATE */
	private static final int REQUEST_VIBRATE = 12;
	
	/** REQUEST_BROWSER */
	private static final int REQUEST_BROWSER = 13;
	
	/** REQUEST_EXTERNAL */
	private static final int REQUEST_EXTERNAL = 14;
	
	/** REQUEST_NETWORKCHECK */
	private static final int REQUEST_NETWORKCHECK = 15;

	/** REQUEST_BLUETOOTHLE */
	private static final int REQUEST_BLUETOOTHLE = 17;
	
	/** REQUEST_GETSDCARD */
	private static final int REQUEST_GETSDCARD = 16;
	
	/** REQUEST_SPEECHTOTEXT */
	private static final int REQUEST_SPEECHTOTEXT = 18;

    /** REQUEST_TEXTTOSPEECH */
    private static final int REQUEST_TEXTTOSPEECH = 19;
	
	/** REQUEST_EXAPI */
	private static final int REQUEST_EXAPI = 20;

	/** REQUEST_FILEDOWNLOADTASK */
	private static final int REQUEST_FILEDOWNLOADTASK = 21;

	/** REQUEST_API */
	private static final int REQUEST_API = 200;
	
	/** 에러메시지  권한이 없을시 요청하는 메시지 */
	private static final String permissionError = "해당 기능을 사용 하려면 권한을 허용 하세요.";
	/** 에러메시지  Manifest에 추가할시 요청하는 메시지 */
	private static final String manifestError = "Manifest파일에 권한 추가하거나 권한을 허용 하세요.";
	/** 에러메시지  기타 인증 요청하는 메시지 */
	private static final String otherError = "추가 권한 인증이 필요합니다.";
	
	/** 에러타입  권한이없을시 요청하는 메시지보여주기 */
	private static final int permissionErrorType = 0;
	/** 에러타입  Manifest에 추가할시 요청하는 메시지보여주기 */
	private static final int manifestErrorType = 1;
	/** 에러타입  기타 인증 요청하는 메시지보여주기 */
	private static final int otherErrorType = 2;

	/** REQUEST_CODE */
	private int REQUEST_CODE = 0;
		
	/** AudioHandler용 Manifest Permission. 안드로이드 버전이 33 이상 */
	private static final String[] AudioHandlerPermission = {"android.permission.RECORD_AUDIO",
		 "android.permission.READ_MEDIA_AUDIO"};

	/** AudioHandler용 Manifest Permission. 안드로이드 버전이 32 이하 */
	private static final String[] AudioHandlerPermission_32 = {"android.permission.RECORD_AUDIO",
		 "android.permission.READ_EXTERNAL_STORAGE"};

	/** AudioHandler용 Manifest Permission. 안드로이드 버전이 28 이하 */
	private static final String[] AudioHandlerPermission_28 = {"android.permission.RECORD_AUDIO",
		 "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

	/** CallMani용 Manifest Permission */
	private static final String[] CallManiPermission = {"android.permission.CALL_PHONE"};
	
	/** Camera용 Manifest Permission. 안드로이드 버전이 33 이상 */
	private static final String[] CameraManiPermission = {"android.permission.CAMERA",
		 "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};

	/** Camera용 Manifest Permission. 안드로이드 버전이 32 이하 */
	private static final String[] CameraManiPermission_32 = {"android.permission.CAMERA",
		 "android.permission.READ_EXTERNAL_STORAGE"};

	/** Camera용 Manifest Permission. 안드로이드 버전이 28 이하 */
	private static final String[] CameraManiPermission_28 = {"android.permission.CAMERA",
		 "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
	
	/** Contact용 Manifest Permission */
	private static final String[] ContactManiPermission = {"android.permission.READ_CONTACTS",
			"android.permission.WRITE_CONTACTS"};	
	
	/** FileDialog용 Manifest Permission. 안드로이드 버전이 33 이상 */
	private static final String[] FileDialogPermission = {"android.permission.READ_MEDIA_AUDIO",
		 "android.permission.READ_MEDIA_IMAGES",
		 "android.permission.READ_MEDIA_VIDEO",
		 "android.permission.CAMERA"};

	/** FileDialog용 Manifest Permission. 안드로이드 버전이 32 이하 */
	private static final String[] FileDialogPermission_32 = {"android.permission.READ_EXTERNAL_STORAGE",
		 "android.permission.CAMERA"};
		 
	/** FileDialog용 Manifest Permission. 안드로이드 버전이 28 이하 */
	private static final String[] FileDialogPermission_28 = {"android.permission.READ_EXTERNAL_STORAGE",
		 "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};

	/** ImagePicker용 Manifest Permission. 안드로이드 버전이 33 이상 */
	private static final String[] ImagePickerManiPermission = {"android.permission.CAMERA",
		 "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
		 
	/** ImagePicker용 Manifest Permission. 안드로이드 버전이 32 이하 */
	private static final String[] ImagePickerManiPermission_32 = {"android.permission.CAMERA",
		 "android.permission.READ_EXTERNAL_STORAGE"};
		 
	/** ImagePicker용 Manifest Permission. 안드로이드 버전이 28 이하 */
	private static final String[] ImagePickerManiPermission_28 = {"android.permission.CAMERA",
		 "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
	
	/** SMSManager용 Manifest Permission */
	private static final String[] SMSManiPermission = {"android.permission.READ_SMS",
			"android.permission.SEND_SMS",
			"android.permission.RECEIVE_SMS"};

	/** TalrifenGeoLocationManager용 Manifest Permission */
	private static final String[] GeoLocationPermission = {"android.permission.ACCESS_FINE_LOCATION"};
	
	/** FileDownload용 Manifest Permission. 안드로이드 버전이 29 이상 */
	private static final String[] FileDownloadPermission = {};

	/** FileDownloadTask용 Manifest Permission */
	private static final String[] FileDownloadPermission_28_to_30 = {"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE"};

	/** FileDownload용 Manifest Permission. 안드로이드 버전이 28 이하 */
	private static final String[] FileDownloadPermission_28 = {"android.permission.WRITE_EXTERNAL_STORAGE"};
	
	/** FileUpload용 Manifest Permission. 안드로이드 버전이 33 이상 */
	private static final String[] FileUploadPermission = {"android.permission.CAMERA",
		 "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
		 
	/** FileUpload용 Manifest Permission. 안드로이드 버전이 32 이하 */
	private static final String[] FileUploadPermission_32 = {"android.permission.CAMERA",
		 "android.permission.READ_EXTERNAL_STORAGE"};
		 
	/** FileUpload용 Manifest Permission. 안드로이드 버전이 28 이하 */
	private static final String[] FileUploadPermission_28 = {"android.permission.CAMERA",
		 "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
	
	/** TalrifenMapManager용 Manifest Permission */
	private static final String[] GoogleMapPermission = {"android.permission.ACCESS_FINE_LOCATION"};
	
	/** Vibrate용 Manifest Permission */
	private static final String[] VibratePermission = {"android.permission.VIBRATE"};
	
	/** Bluetooth용 Manifest Permission */
	private static final String[] BluetoothPermission = {"android.permission.BLUETOOTH" ,"android.permission.BLUETOOTH_ADMIN", "android.permission.ACCESS_COARSE_LOCATION"};
	
	/** Browser용 Manifest Permission */
	private static final String[] BrowserPermission = {"android.permission.INTERNET"};
	
	/** Call externalAPI Permission */
	private static final String[] ExternalPermission = {"android.permission.GET_TASKS"};
	
	/** Network Check Permission */
	private static final String[] NetworkPermission = {"android.permission.INTERNET"};
	
	/** SystemManager. getSDCardPath. 안드로이드 버전이 33 이상 */
	private static final String[] SDCARDPathPermission = {
		"android.permission.READ_MEDIA_AUDIO",
		"android.permission.READ_MEDIA_IMAGES",
		"android.permission.READ_MEDIA_VIDEO",
	};

	/** SystemManager. getSDCardPath. 안드로이드 버전이 32 이하 */
	private static final String[] SDCARDPathPermission_32 = {"android.permission.READ_EXTERNAL_STORAGE"};
	
	/** SystemManager. getSDCardPath. 안드로이드 버전이 28 이하 */
	private static final String[] SDCARDPathPermission_28 = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
	
	/** SpeechToText Check Permission */
	private static final String[] SpeechToTextPermission = {"android.permission.RECORD_AUDIO", "android.permission.INTERNET"};
	
	/** Custom externalAPI용 Manifest Permission */
	private String[] PermissionStringExAPI;
	
	/**
	 * Class object
	 */
	private Class<?> clazz = null;

	/**
	 * JSONObject
	 */
	private JSONObject paramObject;

	/** TalrifenMapManager */
	private TalrifenMapManager mapManager = null;
	
	/** TalrifenPlugin */
	private TalrifenPlugin pluginObject;

	/** TalrifenExtendedAPI */
	private TalrifenExtendedAPI exAPIObject;

	/** exAPIVariantArray */
	private TalrifenExAPIVariantArray exAPIVariantArray;

	/** objectId */
	private String objectId;

	/** manifestPermission */
	private String[] manifestPermission = null;
	
	/** Context */
	private Context mContext;
	
	/** cv */
	private ConditionVariable cv;
	
	/** PermissionType */
	private PermissionType permissionType;
	
	/** isRuntimePermi */
	private boolean isRuntimePermi = false;

	/** TalrifenPermissionManager 내부에서 사용하는 Type 값을 정의한 PermissionType Enum */
	private enum PermissionType {
		/**
		 * Each constant must equal the upper-cased simple name of a class passed to setClazz,
		 * because getManifestPermission resolves it with valueOf.
		 */
		AUDIOHANDLER
		,CALL
		,CAMERA
		,CONTACT
		,FILEDIALOG
		,IMAGEPICKER
		,SMSMANAGER
		,GEOLISTENER
		,FILEDOWNLOADTASK
		,FILEDOWNLOAD
		,FILEUPLOAD
		,TALRIFENMAPMANAGER
		,VIBRATE
		,BROWSER
		,EXTERNALAPI
		,NETWORKCHECK
		,SYSTEMMANAGER
		,BLUETOOTHLE
		,SPEECHTOTEXT
		,TEXTTOSPEECHIMP
		,NEXACROEXTENDEDAPI
	}
	
	/**
	 * application  싱글톤 인스턴스 객체 생성 
	 */
	private static TalrifenPermissionManager INSTANCE;

	/**
	 * 생성자 TalrifenPermissionManager  기본생성자
	 *
	 * @param context Context
	 */
	private TalrifenPermissionManager(Context context) {
		
		// Toasts and permission checks all run against this context, so it must outlive the
		// singleton.
		mContext = context;
	}
	
	/**
	 * Class Value Get Method
	 *
	 * @return clazz
	 */
	public Class<?> getClazz() {
		return clazz;
	}

	/**
	 * Class Value Set Method
	 *
	 * @param param param
	 */
	public void setClazz(Class<?> param) {
		clazz = param;
	}

	
	/**
	 * createInstance 생성
	 *
	 * @param context Context
	 * @return TalrifenPermissionManager
	 */
	public synchronized static TalrifenPermissionManager createInstance(Context context) {
		// Each call replaces the singleton. getInstance returns null until this has run once.
		INSTANCE = new TalrifenPermissionManager(context);

		return INSTANCE;
	}
	
	/**
	 * getInstance 생성
	 *
	 * @return TalrifenPermissionManager
	 */
	public synchronized static TalrifenPermissionManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * MainfestPermisson 안에 해당 부여받은 권한이 있는지 확인한다.
	 *
	 * @return 해당 부여받은 권한이 있는지 확인한다.
	 */
	public boolean hasPermissions() {
		
		getManifestPermission();
		
		// A missing context or permission array is treated as granted. An empty array, such as
		// FileDownloadPermission from API 29, also ends with true because the loop never runs.
		if((mContext == null) || (manifestPermission == null))
			return true;
		
		for (String permission : manifestPermission) {
		    // A single denied permission fails the whole set.
		    if(ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 권한 설명이 필요한지 isRuntimePermi에 기록한 뒤 권한을 요청한다.
	 */
	private void shouldShowRequestPermissionRationale() {
		
		TalrifenActivity mainActivity = Talrifen.getInstance().getMainApplication().getMainActivity();
		
		// isRuntimePermi ends true as soon as any permission needs a rationale, and false only
		// when none do. The request is sent either way. This reads manifestPermission and
		// permissionType, so hasPermissions must have run first to fill them.
		for(String permission : manifestPermission) {
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permission))
			{
				isRuntimePermi = true;
				break;
			}
			else{
				isRuntimePermi = false;
			}
		}
		
		// getRequestCode maps the current permissionType to the code that
		// onRequestPermissionsResult switches on. The two switches must stay in step when a type
		// is added.
		ActivityCompat.requestPermissions(mainActivity, manifestPermission, getRequestCode());
		
	}

	/**
	 * 권한 카테고리에 필요한 권한 목록을 반환하는 함수.
	 * 
	 * @param requiredPermissionCategory 필요한 권한 카테고리
	 * 
	 * @return List&ltString&gt
	 */
	private List<String> getRequiredPermission_internal(String requiredPermissionCategory) {
		int api = Build.VERSION.SDK_INT;
		List<String> permissions = new ArrayList<String>();

		// Categories are matched ignoring case, so "Camera" behaves like "camera".
		if (requiredPermissionCategory.equalsIgnoreCase("calendar")) {
			permissions.add(Manifest.permission.READ_CALENDAR);
			permissions.add(Manifest.permission.WRITE_CALENDAR);
		} else if (requiredPermissionCategory.equalsIgnoreCase("camera")) {
			permissions.add(Manifest.permission.CAMERA);
		} else if (requiredPermissionCategory.equalsIgnoreCase("contacts")) {
			permissions.add(Manifest.permission.READ_CONTACTS);
			permissions.add(Manifest.permission.WRITE_CONTACTS);
			permissions.add(Manifest.permission.GET_ACCOUNTS);
		} else if (requiredPermissionCategory.equalsIgnoreCase("location")) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		} else if (requiredPermissionCategory.equalsIgnoreCase("microphone")) {
			permissions.add(Manifest.permission.RECORD_AUDIO);
		} else if (requiredPermissionCategory.equalsIgnoreCase("phone")) {
			permissions.add(Manifest.permission.READ_PHONE_STATE);
			permissions.add(Manifest.permission.CALL_PHONE);
			permissions.add(Manifest.permission.READ_CALL_LOG);
			permissions.add(Manifest.permission.WRITE_CALL_LOG);
			permissions.add(Manifest.permission.ADD_VOICEMAIL);
			permissions.add(Manifest.permission.USE_SIP);
			permissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
		} else if (requiredPermissionCategory.equalsIgnoreCase("sms")) {
			permissions.add(Manifest.permission.SEND_SMS);
			permissions.add(Manifest.permission.RECEIVE_SMS);
			permissions.add(Manifest.permission.READ_SMS);
			permissions.add(Manifest.permission.RECEIVE_WAP_PUSH);
			permissions.add(Manifest.permission.RECEIVE_MMS);
		} else if (requiredPermissionCategory.equalsIgnoreCase("storage")) {
			// API 33 and later ask for the three media permissions. API 29 to 32 ask only for
			// READ_EXTERNAL_STORAGE, and 28 and earlier add WRITE_EXTERNAL_STORAGE.
			if(api >= 33) {
				permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
				permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
				permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
			} else{
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				if(api < 29) {
					permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
			}
		} else if (requiredPermissionCategory.equalsIgnoreCase("notifications")) {
			// POST_NOTIFICATIONS exists only from API 33. Below that the list stays empty and the
			// category reports 0.
			if(api >= 33) {
				permissions.add(Manifest.permission.POST_NOTIFICATIONS);
			}
		}

		return permissions;
	}
	
	/**
	 * 권한을 확인하고 요청하는 함수.
	 * 
	 * @param   String[] permissions 확인할 권한
	 * 
	 */
	public void requestPermissions(String[] permissions) {
		ArrayList<String> granted_permissions = new ArrayList<>();
		ArrayList<String> nondenied_permissions = new ArrayList<>();
		ArrayList<String> unavailable_permissions = new ArrayList<>();

		// Only permissions reported plainly denied are requested. Granted ones and ones refused by
		// an app op (PERMISSION_DENIED_APP_OP) are left out. The result arrives with REQUEST_USER,
		// which triggers no feature callback.
		for (String item : permissions) {
			int permissionResult = PermissionChecker.checkSelfPermission(mContext, item);
			switch (permissionResult) {
				case PermissionChecker.PERMISSION_GRANTED:
					granted_permissions.add(item);
					break;
				case PermissionChecker.PERMISSION_DENIED_APP_OP:
					unavailable_permissions.add(item);
					break;
				default:
					nondenied_permissions.add(item);
					break;
			}
		}

		List<String> requestPermissions = new ArrayList<>();
		List<String> rationalePermissions= new ArrayList<>();

		if(nondenied_permissions.size() > 0) {
			requestPermissions.addAll(nondenied_permissions);
		}
		TalrifenActivity mainActivity = Talrifen.getInstance().getMainApplication().getMainActivity();
		for(String permission : requestPermissions) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permission))
				rationalePermissions.add(permission);
		}

		if(requestPermissions.size() > 0) {
			ActivityCompat.requestPermissions(mainActivity, requestPermissions.toArray(new String[requestPermissions.size()]), REQUEST_USER);
		}
	}
	
	/**
	 * onRequestPermissionsResult 권한 결과에 따라 후처리.
	 * REQUEST_API 요청의 경우 권한 카테고리별 상태를 각 애플리케이션에 전달한다.
	 * 
	 * @param   requestCode    요청 코드
	 * @param   permissions    요청한 권한 배열
	 * @param   grantResults   결과 배열
	 *
	 * @throws TalrifenPermissionException
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws TalrifenPermissionException {
		// For REQUEST_API the arrays passed in are not read. Every known category is checked again
		// and broadcast with reason 200, for example
		// {"reason":200,"status":{"calendar":0,"camera":1,...}}. A category with no permission on
		// this API level, such as notifications below 33, always reports 0.
		if(requestCode == REQUEST_API) {
			String[] requiredPermissionCategory = {"calendar", "camera", "contacts", "location", "microphone", "phone", "sms", "storage", "notifications"};
			JSONObject result = new JSONObject();

			for(String deviceFeature : requiredPermissionCategory) {
				boolean isGranted = false;
				try {
					if(checkDevicePermission_internal(deviceFeature) == true) { // 준비됨
						isGranted = true;
					}
					result.put(deviceFeature, isGranted ? 1 : 0);
				} catch(JSONException e) {
					Log.e(LOG_TAG, "JSON error", e);
				}
			}

			Map applications = Talrifen.getInstance().getApplications();
			Iterator itr = applications.keySet().iterator();
			while(itr.hasNext()) {
				String nextKey = (String)itr.next();
				TalrifenApplication targetApplication = (TalrifenApplication) applications.get(nextKey);
				// The payload is built by concatenating strings around the JSON text, so reason
				// appears as a bare number.
				targetApplication.sendEnvironmentEvent("on_fire_ondevicepermission", "{\"reason\":" + REQUEST_API + ",\"status\":" + result.toString() + "}");
			}
			return;
		}

		TalrifenActivity mainActivity = Talrifen.getInstance().getMainApplication().getMainActivity();
		StringBuilder stringBuilder = null;
		String grantResult = "";
		
		// Success requires every entry of grantResults to be granted plus a length match with
		// permissions.
		if(grantResults.length > 0 && isAllGranted(grantResults) && grantResults.length == permissions.length)
		{
			for(int i=0, len = permissions.length; i < len; i++)
			{
				Log.d(LOG_TAG, "requestCode : " + requestCode + " permission : " + permissions[i]);
			}

			try {
				// Codes not listed here, such as REQUEST_BROWSER, REQUEST_TEXTTOSPEECH or
				// REQUEST_USER, get no callback after a grant.
				switch (requestCode) {
					case REQUEST_AUDIOHANDLER:
					case REQUEST_CAMERA:
					case REQUEST_CONTACT:
					case REQUEST_FILEDIALOG:
					case REQUEST_IMAGEPICKER:
					case REQUEST_SMS:
					case REQUEST_VIBRATE:
					case REQUEST_BLUETOOTHLE:
					case REQUEST_GEOLOCATION:
            		case REQUEST_FILEDOWNLOADTASK:
					case REQUEST_EXTERNAL:
					case REQUEST_NETWORKCHECK:
					case REQUEST_SPEECHTOTEXT:
						// pluginObject and paramObject hold whatever the last execute call stored.
						// All features share these fields, so only the most recent request's
						// target is known when the result arrives.
						pluginObject.onPermissionGranted(paramObject);
						break;
					case REQUEST_FILEDOWNLOAD:
						// FileDownload and FileUpload are reached through their own singletons;
						// clazz only gates the call.
						if(clazz != null) {
							FileDownload.getInstance().onPermissionGranted(paramObject);
						}
						break;
					case REQUEST_FILEUPLOAD:
						if(clazz != null) {
							FileUpload.getInstance().onPermissionGranted(paramObject);
						}
						break;
					case REQUEST_CALL:
						if(clazz != null) {
							// The CALL class is built through a constructor taking an Activity. It
							// must declare onPermissionGranted(JSONObject) itself, since
							// getDeclaredMethod does not see inherited methods. Reflection
							// failures are rethrown as TalrifenPermissionException.
							Object classobj = clazz.getConstructor(Activity.class).newInstance(mainActivity);
							Method onPermissionGranted = clazz.getDeclaredMethod("onPermissionGranted", JSONObject.class);
							onPermissionGranted.invoke(classobj, paramObject);
						}
						break;
					case REQUEST_GOOGLEMAP:
						// mapManager comes from setMapManager and exAPIObject from execute. Both
						// must be set before the request whose result arrives here.
						mapManager.onPermissionGranted(paramObject);
						break;
					case REQUEST_GETSDCARD:
						SystemManager.getInstance().onPermissionGranted(paramObject);
						break;
					case REQUEST_EXAPI:
						exAPIObject.onPermissionGranted(exAPIVariantArray);
						break;
				}
			}
			catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException |
				InstantiationException e) {
					throw new TalrifenPermissionException(e);
			}
			
		}
		else
		{
			stringBuilder = new StringBuilder();
			stringBuilder.append("require permission : ");
			for(int i=0; i < permissions.length; i++)
			{
				stringBuilder.append(permissions[i]);
				if(i < permissions.length -1)
					stringBuilder.append("\n");
			}
			if(isRuntimePermi)
			{
				stringBuilder.append(permissionError);
			}
			
			// Reached when the first result is granted but a later one is not, or the arrays
			// differ in length. The user sees permissionError as a toast.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				grantResult = "PERMISSION_GRANTED";
				showError(permissionErrorType);
			}
			else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
				// Geolocation callers learn of the denial through onPermissionGranted with method
				// "permissiondeny" before the exception leaves. No other feature gets a callback
				// on denial.
				if(requestCode == REQUEST_GEOLOCATION) {
					JSONObject resultParam = new JSONObject();
					try {
						resultParam.put("method", "permissiondeny");
						pluginObject.onPermissionGranted(resultParam);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The message lists each requested permission on its own line. It ends with
				// permissionError when a rationale was due.
				throw new TalrifenPermissionException(mContext, stringBuilder.toString());
			}
			else {
				// An empty grantResults, which Android delivers when the request is cancelled,
				// shows no toast and throws nothing. Only the log below records it, with an empty
				// grantResult.
				if(grantResults.length > 0) {
					grantResult = Integer.toString(grantResults[0]);
					showError(otherErrorType);
				}
			}
			
			for(String permission : permissions)
			{
				Log.e(LOG_TAG, "grantResults.length : " + grantResults.length + " grantResult : " + grantResult +" permission : " + permission);
			}
		}
	}

	/**
	 * 단말의 권한 상태 확인.
	 *
	 * @param   List<String> requiredPermissions 확인할 권한 목록
	 * 
	 * @return Boolean
	 */
	private boolean checkDevicePermission_internal(List<String> requiredPermissions) {
		
		// An empty list counts as not granted. This is why a category that maps to no permissions
		// reports 0.
		if(requiredPermissions.size() <= 0) {
			return false;
		}
		
		List<String> granted_permissions = new ArrayList<>();
		List<String> nondenied_permissions = new ArrayList<>();
		List<String> unavailable_permissions = new ArrayList<>();

		for(String item : requiredPermissions) {
			int permissionResult = PermissionChecker.checkSelfPermission(mContext, item);
			switch(permissionResult) {
				case PermissionChecker.PERMISSION_GRANTED:
					granted_permissions.add(item);
					break;
				case PermissionChecker.PERMISSION_DENIED_APP_OP:
					unavailable_permissions.add(item);
					break;
				default:
					nondenied_permissions.add(item);
					break;
			}
		}
		
		boolean isGranted = false;
		
		// One granted permission is enough for the whole category to report granted. With
		// location, ACCESS_FINE_LOCATION granted and ACCESS_COARSE_LOCATION denied still gives
		// true.
		if(granted_permissions.size() > 0) {
			isGranted = true;
		}
		
		return isGranted;
	}

	/**
	 * 단말의 권한 상태 확인. 권한 카테고리 단위로 확인 진행.
	 *
	 * @param   String requiredPermissionCategory 확인 권한 카테고리
	 * 
	 * @return Boolean
	 */
	private boolean checkDevicePermission_internal(String requiredPermissionCategory) {
		return checkDevicePermission_internal(getRequiredPermission_internal(requiredPermissionCategory));
	}

	/**
	 * 단말의 권한을 확인하여 결과를 각 애플리케이션에 전달함.
	 *
	 * @param   requiredPermissionCategories 권한 확인을 요청한 기능 분류
	 * 
	 */
	protected void checkDevicePermission(List<String> requiredPermissionCategories) {
		
		JSONObject result = new JSONObject();

		for(String deviceFeature : requiredPermissionCategories) {
			boolean isGranted = false;
			try {
				// Any JSON error drops only this category from the status object; the others are
				// still sent.
				if(checkDevicePermission_internal(deviceFeature) == true) { // 준비됨
					isGranted = true;
				}
				result.put(deviceFeature, isGranted ? 1 : 0);
			} catch(JSONException e) {
				Log.e(LOG_TAG, "JSON error", e);
			}
		}

		Map applications = Talrifen.getInstance().getApplications();
		Iterator itr = applications.keySet().iterator();
		while(itr.hasNext()) {
			String nextKey = (String)itr.next();
			TalrifenApplication targetApplication = (TalrifenApplication) applications.get(nextKey);
			// Same broadcast shape as the REQUEST_API result, but with reason 100, so listeners
			// can tell a plain check from a request result.
			targetApplication.sendEnvironmentEvent("on_fire_ondevicepermission", "{\"reason\":" + REQUEST_USER + ",\"status\":" + result.toString() + "}");
		}
	}

	/**
	 * 권한을 확인하고 요청하는 함수. 안드로이드 권한 단위로 확인 진행.
	 *
	 * @param   requiredPermissionCategories  확인할 권한 목록
	 * @param   rationaleMessage  권한 미허용 시, 사용자에게 전달할 메시지
	 * @param   requestCode  요청 코드
	 *
	 */
	private void requestDevicePermissions_internal(List<String> requiredPermissionCategories, String rationaleMessage, int requestCode) {
		List<String> granted_permissions = new ArrayList<>();
		List<String> nondenied_permissions = new ArrayList<>();
		List<String> unavailable_permissions = new ArrayList<>();

		// Same split as requestPermissions. Only the default bucket is asked for, so an empty
		// request list sends nothing.
		for (String item : requiredPermissionCategories) {
			int permissionResult = PermissionChecker.checkSelfPermission(mContext, item);
			switch (permissionResult) {
				case PermissionChecker.PERMISSION_GRANTED:
					granted_permissions.add(item);
					break;
				case PermissionChecker.PERMISSION_DENIED_APP_OP:
					unavailable_permissions.add(item);
					break;
				default:
					nondenied_permissions.add(item);
					break;
			}
		}

		List<String> requestPermissions = new ArrayList<>();
		List<String> rationalePermissions= new ArrayList<>();

		if(nondenied_permissions.size() > 0) {
			requestPermissions.addAll(nondenied_permissions);
		}
		TalrifenActivity mainActivity = Talrifen.getInstance().getMainApplication().getMainActivity();
		for(String permission : requestPermissions) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permission))
				rationalePermissions.add(permission);
		}
		// The explanatory dialog appears only when at least one permission needs a rationale and a
		// non-empty message is given. Otherwise the request goes straight out with requestCode.
		if(rationalePermissions.size() > 0 && rationaleMessage != null && rationaleMessage.length() > 0) { // prompt
			// AlertDialog
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setMessage(rationaleMessage);
			// The OK handler always requests with REQUEST_API, whatever requestCode was passed in,
			// so the result is handled as a category broadcast.
			builder.setPositiveButton(getStringFromResourceName("ok"), new Handler(mainActivity, requestPermissions));
			AlertDialog alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(false);
			// The dialog can be dismissed with the back key but not by touching outside it.
			// Dismissing without OK requests nothing.
			alertDialog.setCancelable(true);
			alertDialog.show();
		}
		else if(requestPermissions.size() > 0) {
			ActivityCompat.requestPermissions(mainActivity, requestPermissions.toArray(new String[requestPermissions.size()]), requestCode);
		}
	}

	/**
	 * 권한을 확인하고 요청하는 함수. 안드로이드 권한 단위로 확인 진행.
	 *
	 * @param   requiredPermissionCategories  확인할 권한 목록
	 * @param   rationaleMessage  권한 미허용 시, 사용자에게 전달할 메시지
	 *
	 */
	 private void requestDevicePermissions_internal(List<String> requiredPermissionCategories, String rationaleMessage) {
		 requestDevicePermissions_internal(requiredPermissionCategories, rationaleMessage, REQUEST_API);
	 }

	 /**
	 * 권한을 확인하고 요청하는 함수. 권한 카테고리 단위로 확인 진행.
	 *
	 * @param   requiredPermissionCategories  확인할 권한 카테고리 배열
	 * @param   rationaleMessage  권한 미허용 시, 사용자에게 전달할 메시지
	 *
	 */
	protected void requestDevicePermission(List<String> requiredPermissionCategories, String rationaleMessage) {
		
		List<String> requiredPermissions = new ArrayList<>();

		for(String deviceFeature : requiredPermissionCategories) {
			// An unknown category, or one with nothing to ask on this API level, contributes no
			// permissions. Categories that share a permission add it once per category.
			if(getRequiredPermission_internal(deviceFeature).size() > 0) {
				requiredPermissions.addAll(getRequiredPermission_internal(deviceFeature));
			}
		}

		requestDevicePermissions_internal(requiredPermissions, rationaleMessage);
	}

	/**
	 * Permissionrun. runOnUiThread
	 *
	 */
	public void permissionrunUiThread() 
	{
		// Permissionrun is handed over as a Runnable, so its run method executes on the UI thread
		// and no separate thread is started.
		ThreadUtils.runOnUiThread(new Permissionrun());
	}
	
	/**
	 * Permissionrun 쓰레드
	 *
	 */
	private class Permissionrun extends Thread
	{
		@Override
		public void run()
		{
			shouldShowRequestPermissionRationale();
			// Thread.run with no target Runnable does nothing, so this call adds no work.
			super.run();
		}
	}

	/** AlertDialog Handler */
	private static class Handler implements DialogInterface.OnClickListener {

		/** Context */
		private Context context;
		
		/** requestPermissions */
		private List<String> requestPermissions;

		/**
		 * Context, 알림창의 context 및 권한 요청을 위한 기본생성자
		 * 
		 * @param context Context
		 * @param requestPermissions List&ltString&gt
		 */
		Handler(Context context, List<String> requestPermissions) {
			this.context = context;
			this.requestPermissions = requestPermissions;
		}


		@Override
		public void onClick(DialogInterface dialog, int which) {

			TalrifenActivity mainActivity = Talrifen.getInstance().getMainApplication().getMainActivity();

			if(requestPermissions.size() > 0) {
				// Uses the list captured when the dialog was built, not a fresh check.
				ActivityCompat.requestPermissions(mainActivity, requestPermissions.toArray(new String[requestPermissions.size()]), REQUEST_API);
			}
		}
	}
	
	/**
	 * showError 권한 없을 시 에러표시
	 *
	 * @param errorType 에러타입
	 */
	private void showError(int errorType)
	{
		switch(errorType)
		{
		case permissionErrorType : //권한이 없을시 요청하는 메시지보여주기
			Toast.makeText(mContext, permissionError, Toast.LENGTH_LONG).show();
			break;
		case manifestErrorType : // Manifest에 추가할시 요청하는 메시지보여주기
			Toast.makeText(mContext, manifestError, Toast.LENGTH_LONG).show();
			break;
		case otherErrorType : // 기타 인증 요청하는 메시지보여주기
			Toast.makeText(mContext, otherError, Toast.LENGTH_LONG).show();
			break;
		}
		
	}
	
	/**
	 * getManifestPermission Class Name별 Case 분기 및 권한 배열 값 Set
	 */
	private void getManifestPermission()
	{
		String className = null;
		manifestPermission = null;
		
		if(clazz != null)
			className = clazz.getName();
		
		// The enum constant comes from the simple class name in upper case, so a class named
		// AudioHandler in any package yields AUDIOHANDLER. If no PermissionType constant matches
		// the simple name, valueOf throws IllegalArgumentException. clazz must be set through
		// setClazz before this runs.
		String classLow = className.substring(className.lastIndexOf(".") + 1, className.length()).toUpperCase(Locale.ROOT);
		permissionType = PermissionType.valueOf(classLow);
		
		Log.d(LOG_TAG, "PermissionType : " + permissionType);
		
		int api = Build.VERSION.SDK_INT;
		
		switch(permissionType)
		{
		case AUDIOHANDLER:
			// Every versioned feature follows the same split: below 29 the _28 table, 29 to 32 the
			// _32 table, 33 and later the plain table.
			if(api < 29){
				manifestPermission = AudioHandlerPermission_28;
			} else if(api < 33){
				manifestPermission = AudioHandlerPermission_32;
			} else{
				manifestPermission = AudioHandlerPermission;
			}
			break;
		case CALL:
			manifestPermission = CallManiPermission;
			break;
		case CAMERA:
			if(api < 29){
				manifestPermission = CameraManiPermission_28;
			} else if(api < 33){
				manifestPermission = CameraManiPermission_32;
			} else{
				manifestPermission = CameraManiPermission;
			}
			break;
		case CONTACT:
			manifestPermission = ContactManiPermission;
			break;
		case FILEDIALOG:
			if(api < 29){
				manifestPermission = FileDialogPermission_28;
			} else if(api < 33){
				manifestPermission = FileDialogPermission_32;
			} else{
				manifestPermission = FileDialogPermission;
			}
			break;
		case IMAGEPICKER:
			if(api < 29){
				manifestPermission = ImagePickerManiPermission_28;
			} else if(api < 33){
				manifestPermission = ImagePickerManiPermission_32;
			} else{
				manifestPermission = ImagePickerManiPermission;
			}
			break;
		case SMSMANAGER:
			manifestPermission = SMSManiPermission;
			break;
		case GEOLISTENER:
			manifestPermission = GeoLocationPermission;
			break;
		case FILEDOWNLOADTASK:	
			// This type also sets REQUEST_CODE here. It gets FileDownloadPermission_28_to_30 only
			// on API 28 to 30.
			REQUEST_CODE = REQUEST_FILEDOWNLOADTASK;
			if (Build.VERSION.SDK_INT >= 28 &&Build.VERSION.SDK_INT <= 30) {
				manifestPermission = FileDownloadPermission_28_to_30;
			}
			break;
		case FILEDOWNLOAD:
			if(api < 29){
				manifestPermission = FileDownloadPermission_28;
			} else{
				manifestPermission = FileDownloadPermission;
			}
			break;
		case FILEUPLOAD:
			if(api < 29){
				manifestPermission = FileUploadPermission_28;
			} else if(api < 33){
				manifestPermission = FileUploadPermission_32;
			} else{
				manifestPermission = FileUploadPermission;
			}
			break;
		case TALRIFENMAPMANAGER:
			manifestPermission = GoogleMapPermission;
			break;
		case VIBRATE:
			manifestPermission = VibratePermission;
			break;
		case BLUETOOTHLE:
			manifestPermission = BluetoothPermission;
			break;
		case EXTERNALAPI:
			manifestPermission = ExternalPermission;
			break;
		case NETWORKCHECK:
			manifestPermission = NetworkPermission;
			break;
		case SYSTEMMANAGER:
			if(api < 29) {
				manifestPermission = SDCARDPathPermission_28;
			} else if(api < 33){
				manifestPermission = SDCARDPathPermission_32;
			} else {
				manifestPermission = SDCARDPathPermission;
			}
			break;
		case SPEECHTOTEXT:
			manifestPermission = SpeechToTextPermission;
			break;
		case NEXACROEXTENDEDAPI:
			// The array from setPermissionStringExAPI is used as given. If it was never set,
			// hasPermissions reports granted.
			manifestPermission = PermissionStringExAPI;
			break;
		}
	}

	/**
	 * getRequestCode 권한 요청시 사용하는 requestCode Type별 설정
	 *
	 * @return REQUEST_CODE
	 */
	private int getRequestCode()
	{
		switch(permissionType)
		{
		case AUDIOHANDLER:
			REQUEST_CODE = REQUEST_AUDIOHANDLER;
			break;
		case CALL:
			REQUEST_CODE = REQUEST_CALL;
			break;
		case CAMERA:
			REQUEST_CODE = REQUEST_CAMERA;
			break;
		case CONTACT:
			REQUEST_CODE = REQUEST_CONTACT;
			break;
		case FILEDIALOG:
			REQUEST_CODE = REQUEST_FILEDIALOG;
			break;
		case IMAGEPICKER:
			REQUEST_CODE = REQUEST_IMAGEPICKER;
			break;
		case SMSMANAGER:
			REQUEST_CODE = REQUEST_SMS;
			break;
		case GEOLISTENER:
			REQUEST_CODE = REQUEST_GEOLOCATION;
			break;
		case FILEDOWNLOADTASK:
			REQUEST_CODE = REQUEST_FILEDOWNLOADTASK;
			break;
		case FILEDOWNLOAD:
			REQUEST_CODE = REQUEST_FILEDOWNLOAD;
			break;
		case FILEUPLOAD:
			REQUEST_CODE = REQUEST_FILEUPLOAD;
			break;
		case TALRIFENMAPMANAGER:
			REQUEST_CODE = REQUEST_GOOGLEMAP;
			break;
		case VIBRATE:
			REQUEST_CODE = REQUEST_VIBRATE;
			break;
		case BLUETOOTHLE:
			REQUEST_CODE = REQUEST_BLUETOOTHLE;
			break;
		case EXTERNALAPI:
			REQUEST_CODE = REQUEST_EXTERNAL;
			break;
		case NETWORKCHECK:
			REQUEST_CODE = REQUEST_NETWORKCHECK;
			break;
		case SYSTEMMANAGER:
			REQUEST_CODE = REQUEST_GETSDCARD;
			break;
		case SPEECHTOTEXT:
			REQUEST_CODE = REQUEST_SPEECHTOTEXT;
			break;
		case NEXACROEXTENDEDAPI:
			REQUEST_CODE = REQUEST_EXAPI;
			break;
		}
		
		// For types without a case here, such as BROWSER or TEXTTOSPEECHIMP, the previous
		// REQUEST_CODE is returned unchanged.
		return REQUEST_CODE;
	}
	/**
	* JSONObject 입력값을 세팅
	*
	* @param paramObject JSONObject
	*/
	public void execute(JSONObject paramObject) {
		// Only paramObject is replaced; pluginObject keeps the value from an earlier execute.
		this.paramObject = paramObject;
	}
	/**
	 * JSONObject 입력값을 세팅 execute
	 *
	 * @param pluginObject TalrifenPlugin
	 * @param paramObject JSONObject
	 */
	public void execute(TalrifenPlugin pluginObject, JSONObject paramObject) {
		
		this.pluginObject = pluginObject;
		this.paramObject = paramObject;

	}
	/**
	 * TalrifenExApi ExApi Variant 세팅 execute
	 *
	 * @param exAPIObject TalrifenExtendedAPI
	 * @param exAPIVariantArray TalrifenExAPIVariantArray
	 */
	public void execute(TalrifenExtendedAPI exAPIObject, TalrifenExAPIVariantArray exAPIVariantArray) {
		
		this.exAPIObject = exAPIObject;
		this.exAPIVariantArray = exAPIVariantArray;

	}
	/**
	 * TalrifenMapManager mapManager 세팅
	 *
	 * @param mapManager TalrifenMapManager
	 */
	public void setMapManager(TalrifenMapManager mapManager) {
		this.mapManager = mapManager;
	}
	/**
	 * TalrifenExApi PermissionString 세팅
	 *
	 * @param permissions String[]
	 */
	public void setPermissionStringExAPI(String[] permissions) {
		
		this.PermissionStringExAPI = permissions;

	}

	/**
	 * getStringFromResourceName 권한 알람 Dialog 문자열 가져오기
	 *
	 * @param resourceName String
	 * @return String
	 */
	private String getStringFromResourceName(String resourceName) {
		// getIdentifier returns 0 when no string resource has this name, and getString(0) then
		// throws Resources.NotFoundException. The app must therefore define a string named "ok".
		return mContext.getString(mContext.getResources().getIdentifier(resourceName, "string", mContext.getPackageName()));
	}

	/**
	 * isAllGranted 모든 결과가 허용인지 확인
	 *
	 * @param grantResults int[]
	 * @return boolean
	 */
	private static boolean isAllGranted(int[] grantResults) {
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

}
