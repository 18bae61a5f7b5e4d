/*
 * Collects device, screen, account and accessibility information for the rest of the program. Most
 * methods are static and read the single instance's application context, so createInstance must
 * have run before them. The screen-size methods prefer the main activity's window and fall back to
 * system display metrics or framework dimensions when there is no activity. getsdCardPath passes
 * the external storage path to native code through Native.GetSDcardPath, either at once or, when
 * storage permission is missing, after the permission manager calls onPermissionGranted with the
 * JSON tag it was given.
 */
package com.talrifen.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.provider.Settings.Global;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityManager;

import com.talrifen.Native;
import com.talrifen.Talrifen;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemManager extends Activity implements TalrifenPermissionListener {
	
	/**
	 * Set once by createInstance and never replaced. It holds the application context rather than
	 * the caller's context, so it does not keep an activity alive.
	 */
	private static SystemManager INSTANCE = null;
	private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;
	/**
	 * The value stored under the "SystemManager" key of the JSON given to the permission manager;
	 * onPermissionGranted compares against it to recognise a storage-path request.
	 */
	private static final int SDCARD_PATH_TYPE = 1;
	
	private static final String LOG_TAG = "SystemManager";
	
	private Context context;
	
	public SystemManager(Context context)
	{
		this.context = context;
	}
	
	/**
	 * After the first call the context argument is ignored.
	 */
	public static synchronized SystemManager createInstance(Context context)
	{
		if (INSTANCE == null)
		{
			INSTANCE = new SystemManager(context.getApplicationContext());
		}
		
		return INSTANCE;
	}
	
	public static synchronized SystemManager getInstance()
	{
		return INSTANCE;
	}
	
	public Context getContext()
	{
		return this.context;
	}
	
	/** make version */
	public static String getOsVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}
		
	/** make Device modelName */
	public static String getDeviceModelName()
	{
		return android.os.Build.BRAND;
	}
	
	/** make MobileType ex) sam,iphone */
	public static String getProductType()
	{
		return android.os.Build.MODEL;
	}
	
	/** make macaddress */
	@Deprecated
	public static String getPhoneUniqueID()
	{
		String uniqueId = "unknown";
		
		try
		{
			WifiManager wm = (WifiManager) SystemManager.getInstance().getContext().getSystemService(Context.WIFI_SERVICE);
			// "unknown" is returned only when a SecurityException is thrown; otherwise the result
			// is whatever getMacAddress returns.
			uniqueId = wm.getConnectionInfo().getMacAddress();
		}
		catch(SecurityException ex)
		{
			ex.printStackTrace();
		}
		
		return uniqueId;
	}
	
	/**
	 * With a main activity, the top of its visible display frame is the height taken by the status
	 * bar; without one, the framework's status bar dimension is used instead.
	 */
	public static int getTaskBarSize()
	{
		Activity mainactivity = Talrifen.getInstance().getMainApplication().getMainActivity();
		
		if( null == mainactivity ) {
		    return getStatusBarSize();
		}
		else {
		    Rect rect = new Rect();
		    mainactivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		    return rect.top;
		}
	}
	
	public static int getStatusBarSize() {
	    int statusBarHeight = 0;

	    Resources resources = SystemManager.getInstance().getContext().getResources();
	    // Looks up the framework dimension by name at run time; if it does not exist the height
	    // stays 0.
	    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        statusBarHeight = resources.getDimensionPixelSize(resourceId);
	    }

	    return statusBarHeight;
	}
	
	public static int getNavigationBarSize() {
	    int navigationBarHeight = 0;

	    Resources resources = SystemManager.getInstance().getContext().getResources();

	    //check navigationbar size exist
	    boolean hasNavigationBar = false;
	    // If the framework config flag exists it decides. Otherwise an on-screen bar is assumed
	    // when either hardware key is missing: a back key with no home key gives true.
	    int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
	    if (resourceId > 0) {
	        hasNavigationBar = resources.getBoolean(resourceId);
	    }
	    else {
	        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

	        hasNavigationBar = !hasBackKey || !hasHomeKey;
	    }

	    if(!hasNavigationBar) {
	        return navigationBarHeight;
	    }

	    // The bar height is read only when a bar is expected; otherwise 0 is returned.
	    resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        navigationBarHeight = resources.getDimensionPixelSize(resourceId);
	    }

	    return navigationBarHeight;
	}

	private static int getNavigationBarHideBarEnabled() {
	    int hideStatus = -1;
	    try
	    {
	        // Returns the setting's value, or -1 when it is missing or unreadable, because every
	        // Throwable is swallowed.
	        hideStatus = Settings.Global.getInt(SystemManager.getInstance().getContext().getContentResolver(), "navigationbar_hide_bar_enabled");
	    }
	    catch(Throwable t)
	    {
	    }

	    return hideStatus;
	}

	private static String getEnableHideNavigationApps()
	{
		ContentResolver cr = SystemManager.getInstance().getContext().getContentResolver();
		return Settings.System.getString(cr, "enable_hide_navigation_apps");
	}

	// enable => true
	// disable => false
	public static boolean getNavigationBarStatus()
	{
		boolean packageStatus = false;
		boolean hideStatus    = false;

		// True when this package name appears in the list setting or the hide-bar setting is
		// exactly 1. contains matches substrings, so a list holding "com.a.bc" also matches the
		// package "com.a.b".
		String packageList = getEnableHideNavigationApps();
		if (packageList != null) {
			String packageName = SystemManager.getInstance().getContext().getPackageName();
			if (packageList.contains(packageName)) {
				packageStatus = true;
			}
		}

		hideStatus = (getNavigationBarHideBarEnabled() == 1);

		if (packageStatus || hideStatus)
			return true;
		else
			return false;
	}
	
	
	/** make phonenumber */
	@Deprecated
	public static String getPhonenumber()
	{
		String pnum = "unknown";
		
		try
		{
			TelephonyManager tm = (TelephonyManager) SystemManager.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
			pnum = tm.getLine1Number();
		}
		catch(SecurityException ex)
		{
			ex.printStackTrace();
		}
		
		return pnum;
	}
	
	/** screen information */
	public static int[] getScreenInfo()
	{
		int width = 0;
		int height = 0;
		
		int[] screenSize = new int[2];
		
		Activity mainActivity = Talrifen.getInstance().getMainApplication().getMainActivity();
		
		if(mainActivity == null) 
		{
			DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
			
			width = displayMetrics.widthPixels;
			height = displayMetrics.heightPixels;			
			screenSize[0] = width;
			screenSize[1] = height;			
			
			return screenSize;
		}
		
		Point size = new Point();
		Display display = mainActivity.getWindowManager().getDefaultDisplay();

        if(android.os.Build.VERSION.SDK_INT >= 17)
        {
        	display.getRealSize(size);
        }
        else if(android.os.Build.VERSION.SDK_INT >= 14)
        {
            try
            {
                // The raw-size methods are reached through reflection; any failure falls back to
                // getWidth/getHeight and is logged.
                Method hideRawHeight = Display.class.getMethod("getRawHeight");
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) hideRawHeight.invoke(display);
            }
            catch (Exception e) 
            {
                size.x = display.getWidth();
                size.y = display.getHeight();

                Log.e(LOG_TAG, "getScreenInfo() :: Couldn't use reflection to get the real display metrics.");
            }
        }
        else
        {
        	size.x = display.getWidth();
        	size.y = display.getHeight();
        }
        
        width = size.x;
        height = size.y;
		
		screenSize[0] = width;
		screenSize[1] = height;
		
		
		Log.i(LOG_TAG, "getScreenInfo() width : " + screenSize[0] + " height : " + screenSize[1]);
		
		return screenSize;
	}
	
	public static int[] getScreenDP()
	{		
		int width = 0;
		int height = 0;
		
		float width_dp  = 0;
		float height_dp = 0;
		
		int[] screenSize = new int[2];
		
		Resources resources = SystemManager.getInstance().getContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		
		width = getScreenInfo()[0];
		height = getScreenInfo()[1];
		
		// Converts pixels to dp by dividing by densityDpi/160; for example, 1080 px at 480 dpi
		// gives 1080/3 = 360 dp. The cast below truncates any fraction.
		width_dp  = width/((float)metrics.densityDpi / 160);
		height_dp = height/((float)metrics.densityDpi / 160);
		
		Log.i(LOG_TAG, "getScreenDP() width_dp : " + width_dp + " height_dp : " + height_dp);
		
		screenSize[0] = (int)width_dp;
		screenSize[1] = (int)height_dp;
		return screenSize;
	}
	
	/* Passes the external storage path to native code, asking for permission first when needed */
	public static void getsdCardPath()
	{
		String state = Environment.getExternalStorageState();
		
		// These states mean there is no usable storage, so native code gets an empty path rather
		// than no call at all.
		if( state.equals(Environment.MEDIA_REMOVED) || 
		    state.equals(Environment.MEDIA_UNMOUNTED) || 
		    state.equals(Environment.MEDIA_UNMOUNTABLE) || 
		    state.equals(Environment.MEDIA_UNKNOWN) || 
		    state.equals(Environment.MEDIA_NOFS) || 
		    state.equals(Environment.MEDIA_BAD_REMOVAL))
		{
		    Native.GetSDcardPath("");
		    return;
		}
		
		TalrifenPermissionManager permissionmanager = TalrifenPermissionManager.getInstance();
		JSONObject permissionExecData = null;
		try
		{
			permissionExecData = new JSONObject();
			// Tags the request so onPermissionGranted can recognise it when the permission comes
			// back.
			permissionExecData.put("SystemManager", SDCARD_PATH_TYPE);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		permissionmanager.execute(permissionExecData);
		permissionmanager.setClazz(INSTANCE.getClass());
		
		// Without permission, the path is delivered later from onPermissionGranted; with
		// permission, it is delivered now. Either way native code receives the same directory.
		if(!permissionmanager.hasPermissions())
			permissionmanager.permissionrunUiThread();
		else
		    Native.GetSDcardPath(Environment.getExternalStorageDirectory().getAbsolutePath());
	}
	
	/**
	 * @return application path
	 */
	public static String getUserAppPath()
	{
		return Talrifen.getInstance().getAppPath();
	}
	
	/**
	 * 단말에 접근성API 기능을 지원하는지 여부를 판별하여 그결과를 반환함 
	 * @return true / false
	 */
	public static boolean getAccessibilityStatus() {
		Context context = SystemManager.getInstance().getContext();
		AccessibilityManager accessbilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		
		boolean isAccessibilityEnabled = accessbilityManager.isEnabled();
		boolean isExploreByTouchEnabled = false;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			isExploreByTouchEnabled = accessbilityManager.isTouchExplorationEnabled();
		}
		
		// True only when accessibility and touch exploration are both on; below ICE_CREAM_SANDWICH
		// it is always false.
		return isAccessibilityEnabled && isExploreByTouchEnabled;
	}
	
	/**
	 * 앱이 접근성API 지원environment대응되어있는지 여부를 반환 
	 * @return
	 */
	public static boolean isSupportedAccessibilityApi() {
		// True on JELLY_BEAN (API 16) and later.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	/**
	 * 장치의 구글계정에서 아이디를 추출하여 반환함
	 * @return 아이디 문자열
	 */
	public static String getUserName()
	{
		String userName = null;
		
		try
		{
			Context context = SystemManager.getInstance().getContext();
			AccountManager accountManager = AccountManager.get(context);
			// Only the first account of this type is used.
			Account[] accounts = accountManager.getAccountsByType("com.google");
			List<String> possibleEmails = new LinkedList<String>();
		
			for (Account account : accounts)
			{
			  possibleEmails.add(account.name);
			}
			
			// Returns the part before the first "@", so "name@host" gives "name" and "a@b@c" gives
			// "a". The result stays null when there is no account, when the name has no "@", or
			// when a SecurityException is thrown.
			if ( !possibleEmails.isEmpty() && possibleEmails.get(0) != null ) {
				String email = possibleEmails.get(0);
				String[] parts = email.split("@");
			  
				if (parts.length > 1)
					userName = parts[0];
			}
		}
		catch(SecurityException ex)
		{
			ex.printStackTrace();
		}
		
		return userName;
	}
	
	/**
	 * 단말의 디바이스명을 추출하여 반환함
	 * @return 디바이스 명
	 */
	public static String getDevicename()
	{	
		String btName = "unknown";
		
		try
		{
			// API 16 and below reads the secure "bluetooth_name" setting; later versions read the
			// global "device_name" setting. If the setting is not present, the result can be null.
			if(android.os.Build.VERSION.SDK_INT <= 16)
			{
				ContentResolver cr = SystemManager.getInstance().getContext().getContentResolver();
				btName = Settings.Secure.getString(cr, "bluetooth_name");
			}
			else
			{	
				ContentResolver cr = SystemManager.getInstance().getContext().getContentResolver();
				btName = Global.getString(cr, "device_name");
			}	
		}
		catch(SecurityException ex)
		{
			ex.printStackTrace();
		}
		
		return btName;
	}
	
	@Override
	public void onPermissionGranted(JSONObject result)
	{
		int type = 0;
		try
		{
			// A missing key leaves type at 0, which matches no request, so no path is sent.
			type = result.getInt("SystemManager");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		if(type == SDCARD_PATH_TYPE)
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			Log.d(LOG_TAG, "onPermissionGranted path : " + path);
			Native.GetSDcardPath(path);
		}
	}
}
