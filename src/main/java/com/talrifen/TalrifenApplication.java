package com.talrifen;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.talrifen.component.FileDownload;
import com.talrifen.component.FileDownloadTask;
import com.talrifen.component.FileUpload;
import com.talrifen.deviceAPI.Browser;
import com.talrifen.notification.TalrifenNotificationException;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.plugin.JavaScriptInterface;
import com.talrifen.util.FileUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenWindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
* <p>
* This class provides an interface for controlling the Talrifen application and monitoring its status
* in general
** </p>
*/
public class TalrifenApplication {
	
	/** The application's context. */
	private Context context;
	
	/** The key name for application. */
	private String key;
	
	/** The initialized. */
	private boolean initialized = false;
	
	/** The destroyed. */
	private boolean destroyed = false;
	
	/** The application listeners. */
	private List<ApplicationListener>applicationListeners;
	/** The resource manager. */
	private TalrifenResourceManager resourceManager;
	
	private TalrifenActivity mainActivity;
	
	/** The updator activity. */
	private TalrifenUpdatorActivity updatorActivity;
	
	/**
	 * Callbacks are always delivered on the UI thread, one post per registered listener.
	 */
	public interface ApplicationListener {
		public void onInitialized();
		public void onError(int errorResultCode);
	}
	
	private static final String LOG_TAG = new String("NXApplication"); //$NON-NLS-1$
	
	/**
	 * Instantiates a new Talrifen application.
	 *
	 * @param context the context
	 * @param keyname the keyname
	 */
	protected TalrifenApplication(Context context, String keyname) {
		this(context, keyname, null);
	}
	
	/**
	 * Instantiates a new Talrifen application.
	 *
	 * @param context the context
	 * @param keyname the keyname
	 * @param resourceManager the resource manager
	 */
	protected TalrifenApplication(Context context, String keyname, TalrifenResourceManager resourceManager) {
		super();
		this.context = context;
		setKey(keyname);
		
		this.applicationListeners = new ArrayList<ApplicationListener>();
		
		// Without a resource manager, a default one is built from the same context.
		if ( resourceManager != null ) {
			this.resourceManager = resourceManager;
		}
		else {
			this.resourceManager = new TalrifenResourceManager(context);
		}
		// The resource manager gets the normalized key from setKey, not the raw keyname argument.
		this.resourceManager.setKeyName(this.key);
		
		// Initialize Windows Manager
		TalrifenWindowManager.createInstance();
		nativeNewPlatformGlobal(this.key);
	}

	//Begin GetSet
	/**
	 * Gets the context.
	 *
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}
	
	/**
	 * Gets the resource manager.
	 *
	 * @return the resource manager
	 */
	public TalrifenResourceManager getResourceManager() {
		return this.resourceManager;
	}
	
	/**
	 * Sets the resource manager.
	 *
	 * @param resourceManager the new resource manager
	 */
	public void setResourceManager(TalrifenResourceManager resourceManager) {
		// Unlike the constructor, this does not call setKeyName on the new manager.
		this.resourceManager = resourceManager;
	}
	
	/**
	 * Gets the main activity.
	 *
	 * @return the main activity
	 */
	public TalrifenActivity getMainActivity() {
		return mainActivity;
	}
	
	/**
	 * Sets the main activity.
	 *
	 * @param activity the new main activity
	 */
	protected void setMainActivity(TalrifenActivity activity) {
		mainActivity = activity;
		// The same reference is also handed to native; passing null clears it on both sides.
		nativeSetActivity(this.key, mainActivity);
	}
	
	/**
	 * Gets the updator activity.
	 *
	 * @return the updator activity
	 */
	public TalrifenUpdatorActivity getUpdatorActivity() {
		return updatorActivity;
	}
	
	/**
	 * Sets the updator activity.
	 *
	 * @param activity the new updator activity
	 */
	protected void setUpdatorActivity(TalrifenUpdatorActivity activity) {
		updatorActivity = activity;
	}
	
	/**
	 * Sets the layout.
	 * @param layout 
	 */
	public void setLayout(TalrifenLayout layout) {
		nativeSetLayout(this.getKey(), layout);
	}
	
	/**
	 * Gets the key name for application.
	 *
	 * @return the key name for application
	 */
	public String getKey() {
		return key;
	}
	
	/**
	 * Sets the key name for application.
	 *
	 * @param key the key name
	 */
	protected void setKey(String key) {
		// Every key stored here passes through buildValidKeyname, so getKey() may differ from the
		// name passed in.
		this.key = TalrifenUtils.buildValidKeyname(key);
	}
	
	/**
	 * Checks if native is initialized.
	 *
	 * @return true, if native is initialized
	 */
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Checks if is destroyed.
	 *
	 * @return true, if is destroyed
	 */
	public boolean isDestroyed() {
		return destroyed;
	}
	
	/**
	 * Adds the application listener.
	 *
	 * @param listener the listener
	 */
	public void addApplicationListener(ApplicationListener listener) {
		// Locking matches onInitialized and onError, which iterate the same list; a listener
		// already present is not added twice.
		synchronized(this.applicationListeners) {
			if( this.applicationListeners.contains(listener) ) {
				return;
			}
			this.applicationListeners.add(listener);
		}
	}
	
	/**
	 * Removes the application listener.
	 *
	 * @param listener the listener
	 */
	public void removeApplicationListener(ApplicationListener listener) {
		synchronized(applicationListeners) {
			// Removing a listener that is not registered does nothing.
			if( !this.applicationListeners.contains(listener) ) {
				return;
			}
			this.applicationListeners.remove(listener);
		}
	}
	
	//Begin Talrifen Native
	private native void nativeSetLayout(String keyname, TalrifenLayout layout);
	private native void nativeSetActivity(String keyname, TalrifenActivity activity);
	private native void nativeSetDeployUpdateType(String keyname, String updateType);
	private native void nativeSetLicenseDomainURL(String keynmae, String bootstrapURL);
	private native void nativeInitializeApplication(String keyname, String paramString);
	private native void nativeLoadApplication(String keyname);
	private native void nativeLoadApplication2(String keyname, String startupURL, String params);
	
	private native void nativeSendDeviceEvent(String eventID, String keyname, String data);
	private native void nativeSendTalrifenEvent(String eventID, String keyname, String data);
	private native void nativeSendApplicationEvent(String eventID, String data);
	private native void nativeSendSystemEvent(String eventID, String data);
	private native void nativeSendEnvironmentEvent(String eventID, String data);
	private native void nativeSendExtendedAPIEvent(long exEventID, TalrifenExAPIVariantArray data);
	private native void nativeSendFileUpDownEvent(String eventID, String keyname, String data);
	private native void nativeSendWrapperEvent(long eventID, String keyname, String commandID, String data);
	private native void nativeSendWrapperDeviceEvent(String commandID, String data);
	private native void nativeSendSystemUIEvent(String eventID, String data);
	private native void nativeSendAutomationMethodEvent(String eventId, String key, String data);

	private native void nativeNewPlatformGlobal(String keyname);
	private native void nativeDestroyPlatformGlobal(String keyname);
	private native void nativeCacheDBCommitAndUpdateTempToSrc(String keyname);
	//End Talrifen Native
	
    /**
     * Initializes the Talrifen system in a separate thread. When complete, the application will call the registered ApplicationListener's
     * onInitialized() method to notify the initialization is complete. Any other calls on the application must wait until the initialization
     * is complete, unless otherwise noted.
     * <p><strong>Note:</strong> The callback will be performed on the main UI thread.</p>
     * @see #addApplicationListener
     */
	public synchronized void initializeApplication() {
		//Must do that in the main thread
		if(!ThreadUtils.isUiThread()) {
			Log.e(LOG_TAG, "initializeApplication: Not on the main thread"); //$NON-NLS-1$
			throw new IllegalStateException("Not on the main thread"); //$NON-NLS-1$
		}
		
		if(this.destroyed) {
			throw new IllegalStateException("Already Destroyed"); //$NON-NLS-1$
		}
		
		if(this.initialized) {
			throw new IllegalStateException("Already initialized"); //$NON-NLS-1$
		}

		// The initialized flag is not set here; it becomes true only when native calls
		// onInitialized. Until then loadApplication and callScript throw "Not initialized".
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				initializeApplication_internal();
			}
		});
	}
	
	/**
	 * Order matters here: the update type and license domain URL are handed to native before
	 * nativeInitializeApplication, which then receives the parameter string. This overwrites any
	 * values set earlier through setDeployUpdateType or setLicenseDomainURL.
	 */
	private synchronized void initializeApplication_internal() {
		TalrifenUpdateManager um = TalrifenUpdateManager.getInstance();

		nativeSetDeployUpdateType(this.key, um.getUpdateType());
		
		// Without a bootstrap URL, the startup URL serves as the license domain.
		if(resourceManager.getBootstrapURL() == null) {
			nativeSetLicenseDomainURL(this.key, resourceManager.getStartupURL());
		}
		else {
			nativeSetLicenseDomainURL(this.key, resourceManager.getBootstrapURL());
		}

		nativeInitializeApplication(this.key, this.resourceManager.getParameterString());

		// A notification startup failure is only logged, and initialization goes on without
		// notifications.
		if ( resourceManager.getConfig().enableNotification() ) {
			try {
				TalrifenNotificationManager notiMgr = TalrifenNotificationManager.getInstance(context);
				notiMgr.startup();
			} catch (TalrifenNotificationException e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "TalrifenNotificationManager initialize error", e); //$NON-NLS-1$
			}
		}
	}
	
    /**
     * Load the root window for the application on the platform thread.
     * Must be called on the main thread after the application is initialized.
     */
	public synchronized void loadApplication() {
		//Must do that in the main thread
		if(!ThreadUtils.isUiThread()) {
			Log.e(LOG_TAG, "loadApplication: Not on the main thread"); //$NON-NLS-1$
			throw new IllegalStateException("Not on the main thread"); //$NON-NLS-1$
		}
		
		if(this.destroyed) {
			throw new IllegalStateException("Already Destroyed"); //$NON-NLS-1$
		}
		
		if(!this.initialized) {
			throw new IllegalStateException("Not initialized"); //$NON-NLS-1$
		}
		
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				nativeLoadApplication(key);
			}
		});
	}
	
    /**
     * Load the root window for the application on the platform thread.
     * Must be called on the main thread after the application is initialized.
     * @param key 				the key name
     * @param adlPath 			ADL file location
     * @param projectPath 		VariableList XML file location
     */
	public synchronized void loadApplication(final String key, final String adlPath, final String projectPath) {
		//Must do that in the main thread
		if(!ThreadUtils.isUiThread()) {
			Log.e(LOG_TAG, "loadApplication: Not on the main thread"); //$NON-NLS-1$
			throw new IllegalStateException("Not on the main thread"); //$NON-NLS-1$
		}
		
		if(this.destroyed) {
			throw new IllegalStateException("Already Destroyed"); //$NON-NLS-1$
		}
		
		if(!this.initialized) {
			throw new IllegalStateException("Not initialized"); //$NON-NLS-1$
		}
		
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				nativeLoadApplication2(key, adlPath, projectPath);
			}
		});
	}
	
    /**
     * Destroy the Talrifen system on the platform thread.
     * Must be called on the main thread.
     */
	public synchronized void destroy() {
		//Must do that in the main thread
		if(!ThreadUtils.isUiThread()) {
			Log.e(LOG_TAG, "loadApplication: Not on the main thread"); //$NON-NLS-1$
			throw new IllegalStateException("Not on the main thread"); //$NON-NLS-1$
		}
		
		if(this.destroyed) {
			throw new IllegalStateException("Already Destroyed"); //$NON-NLS-1$
		}
		
		// The destroyed flag is set only by the onDestroyed callback, so calls made between this
		// post and that callback still pass the destroyed checks.
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				nativeDestroyPlatformGlobal(getKey());
			}
		});
	}
	
	/**
	 * Calls the JavaScript code given by the script text on the application object.
	 * @param script The script
	 */
	public void callScript(String script) {
		if(this.destroyed) {
			throw new IllegalStateException("Already Destroyed"); //$NON-NLS-1$
		}
		if(!this.initialized) {	
			throw new IllegalStateException("Not initialized"); //$NON-NLS-1$
		}
		if ( script != null && script.length() > 0 ) {
			// The script is appended to "application." inside an immediately invoked function:
			// "go()" becomes "(function() { application.go(); })();". A null or empty script is
			// ignored, but only after the state checks have passed.
			sendApplicationEvent("_callscript", "(function() { application." + script + "; })();"); 
		}
	}

	/**
	 * Start activity.
	 *
	 * @param context the context
	 * @param cls the cls
	 */
	public void startActivity(Context context, Class<? extends TalrifenActivity> cls) {
		Intent intent = new Intent(context, cls);
		TalrifenResourceManager mgr = this.resourceManager;
		// These extras are copied from the resource manager as they are at this moment; values
		// that are still null are put as null.
		intent.putExtra("KeyName", mgr.getKeyName()); //$NON-NLS-1$
		intent.putExtra("StartupURL", mgr.getStartupURL()); //$NON-NLS-1$
		intent.putExtra("ProjectURL", mgr.getProjectURL()); //$NON-NLS-1$
		intent.putExtra("StartupFilename", mgr.getStartupFilename()); //$NON-NLS-1$
		intent.putExtra("BootstrapURL", mgr.getBootstrapURL()); //$NON-NLS-1$
		intent.putExtra("AdlURL", mgr.getADL()); //$NON-NLS-1$
		context.startActivity(intent);
	}
	
	/**
	 * Start activity.
	 *
	 * @param context the context
	 * @param cls the cls
	 */
	public void startActivity(Context context, Class<? extends TalrifenActivity> cls, String adl, String projectURL) {
		TalrifenResourceManager mgr = this.resourceManager;
		// The ADL is always overwritten, even with null, while the project URL is changed only
		// when one is given. Both changes stay in the shared resource manager after the activity
		// starts.
		mgr.setADL(adl);
		if(projectURL != null) mgr.setProjectURL(projectURL);
		
		this.startActivity(context, cls);
	}
	
	/**
	 * Sets the bootstrap url.
	 *
	 * @param bootstrapURL the new bootstrap url
	 */
	public void setBootstrapURL(String bootstrapURL) {
		resourceManager.setBootstrapURL(bootstrapURL);
	}
	
	/**
	 * Sets the bootstrap url.
	 *
	 * @param bootstrapURL the new bootstrap url
	 * @param bStartupBootstrap the bStartupBootstrap
	 */

	public void setBootstrapURL(String bootstrapURL, boolean bStartupBootstrap) {
		resourceManager.setBootstrapURL(bootstrapURL, bStartupBootstrap);
	}

	public void getBootstrapURL() {
		resourceManager.getBootstrapURL();
	}

	/**
	 * Sets the project url
	 *
	 * @param projectURL the new project url
	 */
	public void setProjectURL(String projectURL) {
		resourceManager.setProjectURL(projectURL);
	}
	
	/**
	 * Queries the project url from the resource manager.
	 */
	public void getProjectURL() {
		resourceManager.getProjectURL();
	}
	
	/**
	 * Sets the adl url.
	 *
	 * @param adl the new adl
	 */
	@Deprecated
	public void setAdlURL(String adl) {
		resourceManager.setAdlURL(adl);
	}
	
	/**
	 * Gets the adl. (adl webservice url)
	 * @deprecated 
	 */
	@Deprecated
	public void getAdlURL() {
		resourceManager.getAdlURL();
	}
	
	/**
	 * Sets the adl.
	 *
	 * @param adl the new adl
	 */
	public void setADL(String adl) {
		resourceManager.setADL(adl);
	}
	
	public void getADL() {
		resourceManager.getADL();
	}
	
	/**
	 * Sets the thread count.
	 *
	 * @param threadCount the new thread count
	 */
	public void setThreadCount(int threadCount) {
		resourceManager.setThreadCount(threadCount);
	}
	
	/**
	 * Queries the thread count from the resource manager.
	 */
	public void getThreadCount() {
		resourceManager.getThreadCount();
	}
	
	/**
	 * Sets the screen id.
	 *
	 * @param screenid the new screen id
	 */
	public void setScreenId(String screenid) {
		resourceManager.setScreenid(screenid);
	}
	
	/**
	 * Queries the screen id from the resource manager.
	 */
	public void getScreenId() {
		resourceManager.getScreenid();
	}
	
	/**
	 * Sets the deploy update type.
	 *
	 * @param deployUpdateType the deploy update type
	 */
	public void setDeployUpdateType(String deployUpdateType) {
		// This goes straight to native and bypasses the resource manager; initialization
		// overwrites it with the update manager's type.
		nativeSetDeployUpdateType(this.key, deployUpdateType);
	}
	
	/**
	 * Sets the license domain url.
	 *
	 * @param url the new url
	 */
	public void setLicenseDomainURL(String url) {
		// Initialization overwrites this with the bootstrap or startup URL.
		nativeSetLicenseDomainURL(this.key, url);
	}
	
	//Begin Framework Extend functions -------------------------
	private void execDeviceAPI(String commandID) throws JSONException, IOException {
		// A new interface object is created for each command.
		JavaScriptInterface device = new JavaScriptInterface(this);
		device.exec(commandID, context);
	}

	private void execBrowser(String commandID) {
		// With no main activity there is nothing to host the browser, so the command is ignored.
		if(mainActivity == null) {
			return;
		}
		
		Browser browser = new Browser(mainActivity);
		browser.execBrowser(commandID);
	}
	
	private String getParameterString() {
		return resourceManager.getParameterString();
	}
	
	private void activityFinish() {
		// Finishes the activity first, then detaches it from both Java and native.
		this.mainActivity.finish();
		this.setMainActivity(null);
	}
	//End Framework Extend functions -------------------------
	
	//Beign Android Extend functions -------------------------
	/**
	 * File upload & download.
	 * FileDownload.java, FileUpload.java
	 * @param url            	the url          (필수)
	 * @param path           	the path         (필수)
	 * @param headers        	the headers      (참조)
	 * @param referer        	the referer      (참조)
	 * @param cookie         	the cookie       (참조)
	 * @return true, if success
	 */
	public boolean fileUpDownload(String url, String path, String headers, String referer, String cookie) {
		Log.i(LOG_TAG, "fileUpDownload() url : " + url); //$NON-NLS-1$

		// set headers
		HashMap<String, String> headerMap = new HashMap<String, String>();
		if(headers != null && headers.length() > 0) {
			String[] temp = headers.split("\r\n");
			for(String header : temp) {
				// Each header line is split on every colon and only the first two pieces are kept,
				// so "X-A: b:c" maps "X-A" to " b", with the leading space kept; lines without a
				// colon are dropped.
				String[] param = header.split(":");
				if(param.length >= 2) {
					headerMap.put(param[0], param[1]);
				}
			}
		}
		// Referer and Cookie are put after the parsed header lines, so they replace any same-named
		// entry from headers.
		if(referer != null && referer.length() > 0) headerMap.put("Referer", referer);
		if(cookie != null && cookie.length() > 0) headerMap.put("Cookie", cookie);
		
		// no path: handled by FileDownload
		if(path == null) {
			// With no target path the download goes through the shared FileDownload instance; with
			// a path a FileDownloadTask is created.
			FileDownload.getInstance().download(url, null, headerMap);
		}
		// path given: handled by FileDownloadTask
		else {
			new FileDownloadTask(this,url, path, headerMap);
		}
		
		// The result is always true and does not report whether the transfer succeeded.
		return true;
	}
	
	/**
	 * File upload
	 * FileUpload.java
	 * @param multiple	
	 * 
	 */
	public void findClick(boolean multiple) {
		Log.i(LOG_TAG, "findClick() bMulti : " + multiple); //$NON-NLS-1$
		FileUpload.getInstance().findClick(multiple);
	}
	
	/**
	 * Set Screen Orientation
	 * 
	 * @param orientation : (0:Portrait, 1:Reverse Portrait, 2:Reverse Landscape, 3:Landscape)
	 */
	private void setOrientation(int orientation) {
		Log.i(LOG_TAG, " setOrientation orientation : " + orientation);
        TalrifenActivity activity = mainActivity;
        // With no main activity attached, the request is dropped.
        if(activity == null) return;

        // Values outside 0 to 3 leave the current orientation unchanged.
        switch (orientation) {
        case 0: // Portrait : 세로
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case 1: // Reverse Portrait : 세로 반전
        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            break;
        case 2: // Reverse Landscape : 가로 반전
        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            break;
        case 3: // Landscape : 가로
        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        }
		
	}
	
	/**
	 * Get clipboard.
	 *
	 * @return String clipboard data class
	 */
	public String getClipboard() {
		ClipboardManager manager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		
		String data = "";
		// Returns "" when the clipboard service is missing, nothing is on the clipboard, or the
		// first item has no text; only the first item is read.
		if(manager != null){
			ClipData clipdata = manager.getPrimaryClip();
			if(clipdata != null){
				CharSequence text = clipdata.getItemAt(0).getText();
				if(text != null){
					data = text.toString();
				}
			}
		}
		return data;
	}

	/**
	 * Set clipboard.
	 *
	 * @param data . Text data class
	 */
	public void setClipboard(String data) {
		ClipboardManager manager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipdata = ClipData.newPlainText("CF_TEXT", data);
	
		// The clip is built even when the service is missing, but it is set only when the service
		// exists.
		if(manager != null){
			manager.setPrimaryClip(clipdata);	
		}			
	}
	
	/**
	 * save mediastore.
	 *
	 * @param source
	 */
	public void saveMediaStore(String source) {
		FileUtils.saveMediaStore(getContext(), source, 1);
	}
	//End Android Extend functions -------------------------
	
	//Begin Event interfaces
	/**
	 * Sendxn device event.
	 *
	 * @param commandID the command id
	 * @param windowID the window id
	 * @param data the data
	 */
	public void sendDeviceEvent(String commandID, String windowID, String data) {
		nativeSendDeviceEvent(commandID, windowID, data);
	}
	
	/**
	 * Send talrifen event.
	 *
	 * 
	 * @param propertyName the property name
	 * @param windowID the window id
	 * @param data the data
	 */
	public void sendTalrifenEvent(String propertyName, String windowID, String data) {
		nativeSendTalrifenEvent(propertyName, windowID, data);
	}
	
	/**
	 * Send application event.
	 *
	 * 
	 * @param eventID the event id
	 * @param data the data
	 */
	public void sendApplicationEvent(String eventID, String data) {
		nativeSendApplicationEvent(eventID, data);
	}
	
	/**
	 * Sendxn system event.
	 *
	 * @param eventID the event id
	 * @param data the data
	 */
	public void sendSystemEvent(String eventID, String data) {
		nativeSendSystemEvent(eventID, data);
	}
	
	/**
	 * Send environment event.
	 *
	 * @param commandID the command id
	 * @param data the data
	 */
	public void sendEnvironmentEvent(String commandID, String data) {
		nativeSendEnvironmentEvent(commandID, data);
	}
	
	/**
	 * Send extended api event.
	 *
	 * @param iExEventID the ex event id
	 * @param objData the obj data
	 */
	public void sendExtendedAPIEvent(long iExEventID, TalrifenExAPIVariantArray objData) {
		nativeSendExtendedAPIEvent(iExEventID, objData);
	}
	
	/**
	 * Sendxn file up down event.
	 *
	 * @param commandID the command id
	 * @param windowID the window id
	 * @param data the data
	 */
	public void sendFileUpDownEvent(String commandID, String windowID, String data) {
		nativeSendFileUpDownEvent(commandID, windowID, data);
	}
	
	/**
	 * Sendxn wrapper event.
	 *
	 * @param eventID the event id
	 * @param commandID the command id
	 * @param windowID the window id
	 * @param data the data
	 */
	public void sendWrapperEvent(long eventID, String commandID,	String windowID, String data) {
		nativeSendWrapperEvent(eventID, commandID, windowID, data);
	}
	
	/**
	 * Send wrapper device event.
	 *
	 * @param commandID the command id
	 * @param data the data
	 */
	public void sendWrapperDeviceEvent(String commandID, String data) {
		nativeSendWrapperDeviceEvent(commandID, data);
	}
	
	/**
	 * Send system ui event.
	 *
	 * @param commandID the command id
	 * @param data the data
	 */
	public void sendSystemUIEvent(String commandID, String data) {
		nativeSendSystemUIEvent(commandID, data);
	}
	
	/**
	 * Send automation method event.
	 *
	 * @param strEventID the event id
	 * @param key the key
	 * @param data the data
	 */
	public void sendAutomationMethodEvent(String strEventID, String key, String data) {
		nativeSendAutomationMethodEvent(strEventID, key, data);
	}
	
	//End Event interfaces

   /**
    * This method is should be called only from the native callback.
    */
	protected void onInitialized() {
		// The flag is set before the listener callbacks are posted, so a listener already sees
		// isInitialized() as true when onInitialized runs.
		this.initialized = true;
		synchronized(applicationListeners) {
			for (ApplicationListener listener : applicationListeners) {
				final ApplicationListener l = listener;
				// Callbacks are posted to the UI thread rather than run here, so the list lock is
				// held only while posting, not while listeners execute.
				ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						l.onInitialized();
					}
				});
			}
		}
	}
	
   /**
    * This method is should be called only from the native callback.
    */
	protected void onLoaded() {
		// invoke cacheDBCommitAndUpdateTempToSrc after 1 seconds
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				nativeCacheDBCommitAndUpdateTempToSrc(key);
			}
		};
		// The cache commit runs on the platform thread 1000 ms after loading finishes.
		ThreadUtils.postToPlatformThread(runnable, 1000L);
	}
	
   /**
    * This method is should be called only from the native callback.
    */
	protected void onDestroyed() {
		// After this, every method that checks the flags throws "Already Destroyed", and
		// registered listeners receive no further callbacks.
		this.initialized = false;
		this.destroyed = true;
		synchronized(applicationListeners) {
			this.applicationListeners.clear();
		}
		// Removes this application from the Talrifen registry under its normalized key.
		Talrifen.getInstance().releaseApplication(key);
	}
	
   /**
    * This method is should be called only from the native callback.
    * @param errorResultCode The error code
    */
	protected void onError(int errorResultCode) {
		// The error code is passed to every listener, each through its own UI thread post.
		synchronized(applicationListeners) {
			for (ApplicationListener listener : applicationListeners) {
				final ApplicationListener l = listener;
				// The code is copied into a final local so the anonymous Runnable can capture it.
				final int finalErrorCode = errorResultCode;
				ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						l.onError(finalErrorCode);
					}
				});
			}
		}
	}
}
