/*
 * Connects one platform application to the Android activity lifecycle. onCreate gets or creates
 * the application, applies the configured theme, binds the Bluetooth LE service and loads the
 * application into the layout. onResume registers the connectivity and download receivers,
 * reconnects XPush topics and ends with the native resumePlatform call; onPause mirrors it by
 * hiding the keyboard, unregistering the download receiver, disconnecting push and calling
 * pausePlatform. A static receiver list shared by all instances records what is registered, so
 * each receiver is unregistered at most once. Results from the Bluetooth service and from started
 * activities are passed on to the application or to the delegates set through the setters.
 */
package com.talrifen;

import android.app.DownloadManager;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.talrifen.common.SystemManager;
import com.talrifen.component.FileDownload;
import com.talrifen.component.FileDownloadReceiver;
import com.talrifen.component.FileUpload;
import com.talrifen.deviceAPI.BluetoothLEAdapterService;
import com.talrifen.deviceAPI.BluetoothLEConstants;
import com.talrifen.deviceAPI.CameraDelegate;
import com.talrifen.deviceAPI.FileDialogDelegate;
import com.talrifen.deviceAPI.ImagePickerDelegate;
import com.talrifen.event.TalrifenEventHandler;
import com.talrifen.event.TalrifenEventManager;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.notification.XPushHandler;
import com.talrifen.notification.XPushTopicInfo;
import com.talrifen.permission.TalrifenPermissionException;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ScreenOrientationListener;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.webview.TalrifenWebView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts one talrifen application in a full-screen layout and ties it to the Android lifecycle. It
 * registers receivers for connectivity and download broadcasts, binds the Bluetooth LE service,
 * reconnects XPush topics, and routes activity and permission results to the delegates.
 */
public class TalrifenActivity extends FragmentActivity {

	private static final String LOG_TAG = "TalrifenActivity";

	/**
	 * Shared by every instance of the activity. A receiver is added here when it is registered and
	 * removed just before it is unregistered, so the contains check before each unregisterReceiver
	 * call prevents unregistering a receiver twice.
	 */
	private static List<BroadcastReceiver> receivers = new ArrayList<>();

	/**
	 * Set by the constructor and read by getInstance(), so it holds the most recently constructed
	 * activity.
	 */
	private static TalrifenActivity INSTANCE = null;
	/**
	 * True from onPause or onDestroy until the next onResume; the connectivity receiver reads it
	 * through isPaused() to choose between reconnecting and disconnecting push.
	 */
	private boolean paused;

	private TalrifenApplication talrifenApplication;

	/**
	 * Created in onResume only when a FileDownload instance exists, and set back to null in
	 * onPause after it is unregistered, so the next resume registers a new receiver.
	 */
	FileDownloadReceiver fileDownloadReceiver = null;

    /**
     * Found by resource id in onCreate; the other callbacks look it up again if it is still null.
     */
    private TalrifenLayout mainView = null;
    private TalrifenView talrifenView = null;

	Timer initBLEMessageTimer = new Timer();

	/**
	 * Null until the bound service connects, and again after a disconnect or onDestroy;
	 * isEnabledTXNotification and the handler's services-found case read it directly.
	 */
	private BluetoothLEAdapterService bluetooth_le_adapter_service;

	/**
	 * On connect, unwraps the local binder to reach the service and gives it
	 * bluetoothLE_Message_handler, which is how BLE results arrive in handleMessage below. Binding
	 * is asynchronous, so this runs some time after bindService in onCreate.
	 */
	private final ServiceConnection service_connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			TalrifenActivity.this.setBluetoothLEadapterService(((BluetoothLEAdapterService.LocalBinder) service).getService());
			TalrifenActivity.this.getBluetoothLEadapterService().setActivityHandler(TalrifenActivity.this.bluetoothLE_Message_handler);
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			TalrifenActivity.this.setBluetoothLEadapterService(null);
		}
	};

	private final BluetoothLEMessageHandler bluetoothLE_Message_handler = new BluetoothLEMessageHandler(this);

	public BluetoothLEAdapterService getBluetoothLEadapterService(){
		return bluetooth_le_adapter_service;
	}

	public void setBluetoothLEadapterService(BluetoothLEAdapterService bluetooth_le_adapter_service){
		this.bluetooth_le_adapter_service = bluetooth_le_adapter_service;
	}


	/**
	 * Forwards to the bound service, so it may only be called after onServiceConnected has stored
	 * it.
	 */
	public boolean isEnabledTXNotification(){
		return bluetooth_le_adapter_service.isEnabledTXNotification();
	}

    /*
     * communication with talrifen platform when using webview component
     */
    TalrifenWebView talrifenWebView;

    /*
     * communication with talrifen platform when using Camera
     */
    CameraDelegate cameraDelegate;

    /*
     * communication with talrifen platform when using FileDialog
     */
    FileDialogDelegate fileDialogDelegate;

	/*
	 * communication with talrifen platform when using ImagePicker
	 */
    ImagePickerDelegate imagePickerDelegate;

	/**
	 * Registered once in onResume and unregistered only in onDestroy, so it stays registered while
	 * the activity is paused and relies on the paused flag.
	 */
	XPushNetworkConnectionIntentReceiver xPushNetworkConnectionIntentReceiver = null;

	public TalrifenActivity() {
		INSTANCE = this;
	}

	public TalrifenApplication getTalrifenApplication() {
		return talrifenApplication;
	}

	/**
	 * Uses the application label as the name. A labelRes of 0 means the label is not a string
	 * resource, so the name "default" is used instead.
	 */
	protected TalrifenApplication createTalrifenApplication() {
		int labelRes = getApplicationContext().getApplicationInfo().labelRes;
		String appName = (labelRes == 0) ? "default"	: getApplicationContext().getString(labelRes);
		return createTalrifenApplication(appName);
	}

	/*
	 * open application for each activity.
	 */
	protected TalrifenApplication createTalrifenApplication(String appName) {
		// Makes sure the platform singleton exists and is initialized before any application is
		// looked up.
		Talrifen.getInstance(this.getApplicationContext());	// initialize Talrifen
		if(!Talrifen.getInstance().isInitialized()) {
			Talrifen.getInstance().initialize();
		}

		// Reuses an application that is already registered under this name. If that application is
		// already initialized, it is taken to be in use and a new one is created under a unique
		// key. For example, the name "main" becomes "main@" followed by the current time in
		// milliseconds.
		talrifenApplication = Talrifen.getInstance().getApplication(appName);
		if (talrifenApplication != null && talrifenApplication.isInitialized()) {
			String appKey = appName + "@" + (new Date()).getTime();
			talrifenApplication = Talrifen.getInstance().newApplication(appKey);
		}
		// No application existed under this name, so one is created under the plain name.
		if (talrifenApplication == null) {
			talrifenApplication = Talrifen.getInstance().newApplication(appName);
		}
		// Links the application back to this activity.
		talrifenApplication.setMainActivity(this);

		return talrifenApplication;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate can run without createTalrifenApplication having been called first, so the
		// singleton is initialized here as well.
		Talrifen.getInstance(this.getApplicationContext());	// initialize Talrifen
		if(!Talrifen.getInstance().isInitialized()) {
			Talrifen.getInstance().initialize();
		}

		// The application may already exist if createTalrifenApplication was called before
		// onCreate. Otherwise the "KeyName" extra chooses it, and the app label is the fallback.
		if (talrifenApplication == null) {
			Intent intent = getIntent();
			String appName = intent.getStringExtra("KeyName");
			if (appName != null) {
				createTalrifenApplication(appName);
			} else {
				createTalrifenApplication();
			}
		}

		TalrifenResourceManager resourceManager = talrifenApplication.getResourceManager();

		// Must be called before setContentView, because Android rejects window features once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A dark or light theme setting picks the newest matching system theme the API level
        // offers: Material from 21, Holo from 11, and the older themes below that. Any other value
        // keeps the manifest theme. setTheme runs before setContentView so the inflated views use
        // it.
        if(resourceManager.getConfig().getApplicationConfig().getTheme() == TalrifenConfig.APPLICATION_THEME_DARK)
		{
			if(android.os.Build.VERSION.SDK_INT >= 21) {
				setTheme(android.R.style.Theme_Material);
			} else if(android.os.Build.VERSION.SDK_INT >= 11) {
				setTheme(android.R.style.Theme_Holo);
			} else {
				setTheme(android.R.style.Theme_Black);
			}
		}
		else if(resourceManager.getConfig().getApplicationConfig().getTheme() == TalrifenConfig.APPLICATION_THEME_LIGHT)
		{
			if(android.os.Build.VERSION.SDK_INT >= 21) {
				setTheme(android.R.style.Theme_Material_Light);
			} else if(android.os.Build.VERSION.SDK_INT >= 11) {
				setTheme(android.R.style.Theme_Holo_Light);
			} else {
				setTheme(android.R.style.Theme_Light);
			}
		}

        setContentView(ResourceUtils.getInstance().getResourceID(0, "layout"));


		// BIND_AUTO_CREATE starts the service if it is not running. The service reference is
		// filled in later by service_connection, not by this call.
		Intent gattServiceIntent = new Intent(this, BluetoothLEAdapterService.class);
		bindService(gattServiceIntent, service_connection, BIND_AUTO_CREATE);

		// The layout holds the application's view tree; loadApplication attaches the application
		// chosen above.
		mainView = (TalrifenLayout) findViewById(ResourceUtils.getInstance().getResourceID(Constant.TALRIFEN_LAYOUT, "id"));
		mainView.loadApplication(talrifenApplication);

		// Uses the global platform config, while onPause and onResume check the application's own
		// config.
		if (Talrifen.getInstance().getConfig().enableNotification()) {
			TalrifenNotificationManager.getInstance(this).setEnableEvents(true);
		}
	}

	@Override
	protected void onDestroy() {
		Log.e(LOG_TAG, "TalrifenActivity onDestroy()");

		paused = true;

		// Unregisters the connectivity receiver only if the shared list still holds it, and takes
		// it out of the list first.
		if(xPushNetworkConnectionIntentReceiver != null) {
			if (receivers.contains(xPushNetworkConnectionIntentReceiver)) {
				receivers.remove(xPushNetworkConnectionIntentReceiver);

				unregisterReceiver(xPushNetworkConnectionIntentReceiver);
			}
		}

		// Destroys the application and then releases it from the platform singleton.
		talrifenApplication.destroy();

		if (talrifenApplication != null) {
			Talrifen.getInstance().releaseApplication(talrifenApplication);
		}

		if(mainView == null){
			mainView = (TalrifenLayout) findViewById(ResourceUtils.getInstance().getResourceID(Constant.TALRIFEN_LAYOUT, "id"));
		}
		talrifenView = mainView.getMainView();

		// Removes the clip-change listener if one is set and marks the view paused before the
		// activity is torn down.
		if(talrifenView != null) {
			if(talrifenView.getClipChangeListener() != null){
				talrifenView.ClipChangeRemoveListener();
			}

			talrifenView.setActivityPaused(true);
		}

		super.onDestroy();

		// Unbinds the Bluetooth service and clears the reference, so later code sees no service.
		unbindService(service_connection);
		bluetooth_le_adapter_service = null;
	}

	@Override
	protected void onPause() {
        Log.e(LOG_TAG, "TalrifenActivity onPause()");

		super.onPause();

		paused = true;

		if(mainView == null){
			mainView = (TalrifenLayout) findViewById(ResourceUtils.getInstance().getResourceID(Constant.TALRIFEN_LAYOUT, "id"));
		}
		// Hides the soft keyboard using the window token of the main layout.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);

		// Stops the orientation listener; onResume starts it again.
		ScreenOrientationListener.getInstance().stopListening(this);

		// Unregisters the download receiver only if it was registered, and clears the field so
		// onResume creates a new one.
		if(	FileDownload.getInstance() != null ) {
			if (receivers.contains(fileDownloadReceiver)) {
				receivers.remove(fileDownloadReceiver);

				unregisterReceiver(fileDownloadReceiver);

				fileDownloadReceiver = null;
			}
		}

		// Passes true for sendByeCommand, unlike the connectivity receiver, which disconnects with
		// false.
		disconnectPush(100, true);

		// Notification events are turned off while paused and turned back on in onResume.
		if(talrifenApplication.getResourceManager().getConfig().enableNotification()) {
			TalrifenNotificationManager.getInstance(this).setEnableEvents(false);
		}

		// Marks the view paused, then passes the application key and view to the native pause call
		// as the last step.
		if(talrifenView == null) {
			talrifenView = mainView.getMainView();
		}
		if(talrifenView != null) {
			talrifenView.setActivityPaused(true);
		}

		pausePlatform(talrifenApplication.getKey(), talrifenView);
	}

	@Override
	protected void onResume() {
        Log.e(LOG_TAG, "TalrifenActivity onResume()");
		super.onResume();

		paused = false;

		if(talrifenApplication.getResourceManager().getConfig().enableNotification()) {
			TalrifenNotificationManager.getInstance(this).setEnableEvents(true);
		}

		// Registers the connectivity receiver only the first time the activity resumes. On API 33
		// and above the overload with the RECEIVER_EXPORTED flag is used.
		if (xPushNetworkConnectionIntentReceiver == null) {
			xPushNetworkConnectionIntentReceiver = new XPushNetworkConnectionIntentReceiver();
			receivers.add(xPushNetworkConnectionIntentReceiver);

			IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);

			
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(xPushNetworkConnectionIntentReceiver, filter, RECEIVER_EXPORTED);
			} else {
				registerReceiver(xPushNetworkConnectionIntentReceiver, filter);
			}
		}

        // Asks for a new layout pass and redraws the main view after it is marked active again.
        if(mainView == null){
			mainView = (TalrifenLayout) findViewById(ResourceUtils.getInstance().getResourceID(Constant.TALRIFEN_LAYOUT, "id"));
		}
		mainView.requestLayout();

        talrifenView = mainView.getMainView();
        if(talrifenView != null) {
			talrifenView.setActivityPaused(false);
			talrifenView.drawWindow(null);
		}

		ScreenOrientationListener.getInstance().startListener(this);

		// Listens for DownloadManager completion broadcasts only when a FileDownload instance
		// exists, and registers at most one receiver at a time.
		if(	FileDownload.getInstance() != null ) {
			if (fileDownloadReceiver == null) {
				fileDownloadReceiver = new FileDownloadReceiver(this);
				receivers.add(fileDownloadReceiver);

				IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
				
				if (Build.VERSION.SDK_INT >= 33) {
					registerReceiver(fileDownloadReceiver, filter, RECEIVER_EXPORTED);
				} else {
					registerReceiver(fileDownloadReceiver, filter);
				}
			}
		}

		// Topics are reconnected on resume only if a network is available; otherwise the
		// connectivity receiver reconnects them later.
		if (isConnected()) {
			recoverPush(100);
		}

		// Calls the native mode switches that the platform config, the updater config and the
		// desktop-mode check ask for.
		if(Talrifen.getInstance().existConfig()) {
			Native.TalrifenConfigMode();
		}

		if(talrifenApplication.getResourceManager().getConfig().getUpdatorConfig().isErrormsg()) {
			Native.ShowErrorMsg();
		}

		if(IsDesktopMode()) {
			Native.DesktopMode();
		}

		// Native resume runs last, after receivers, push and view state have been restored.
		resumePlatform(talrifenApplication.getKey(), talrifenView);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// When notifications are enabled, an intent that reaches an existing activity is handed to
		// the notification manager, which turns events on and handles the message.
		if (talrifenApplication.getResourceManager().getConfig().enableNotification()) {
			TalrifenNotificationManager notificationManager = TalrifenNotificationManager.getInstance(this);

			notificationManager.setEnableEvents(true);
			notificationManager.handleMessage(intent);
		}
	}

	public static TalrifenActivity getInstance() {
		return INSTANCE;
	}

	protected boolean isPaused() {
		return paused;
	}

	protected boolean isConnected() {
		// Returns true only when there is an active network that is available and connected or
		// connecting; with no active network it returns false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable() && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

    public void setTalrifenWebViewInterface(TalrifenWebView talrifenWebView){
        this.talrifenWebView = talrifenWebView;
    }


	public void setFileDialogDelegate(FileDialogDelegate fileDialogDelegate){
        this.fileDialogDelegate = fileDialogDelegate;
    }

	public void setImagePickerDelegate(ImagePickerDelegate imagePickerDelegate){
		this.imagePickerDelegate = imagePickerDelegate;
	}

    public void setCameraDelegate(CameraDelegate cameraDelegate){
        this.cameraDelegate = cameraDelegate;
    }


	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// The request code chooses the receiver of the result. Only RESULT_OK and RESULT_CANCELED
		// are forwarded, so other result codes and unknown request codes are dropped. The matching
		// delegate or web view must have been set through its setter before its request returns.
		// The web view call gets no request code.
		switch (requestCode){
			case Constant.IMAGEPICKER_REQUESTCODE: // image picker
				if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
					imagePickerDelegate.onActivityResult(requestCode,resultCode , intent);
				}
				break;
			case Constant.FILEUPLOAD_REQUESTCODE: // file upload
				if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
					FileUpload.getInstance().onActivityResult(requestCode, resultCode, intent);
				}
				break;
			case Constant.WEBVIEW_FILE_CHOOSER: // webview
				if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
					talrifenWebView.onActivityResult(resultCode, intent);
				}
				break;
			case Constant.FILEDIALOG_REQUESTCODE: // file dialog
				if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
					fileDialogDelegate.onActivityResult(requestCode, resultCode, intent);
				}
				break;
			case Constant.CAMERA_REQUESTCODE: // camera
				if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
					cameraDelegate.onActivityResult(requestCode,resultCode , intent);
				}
				break;


			default:
				break;
		}

	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d(LOG_TAG, "onRequestPermissionsResult ");

		// webview permission request
		if (requestCode == Constant.WEBVIEW_PERMISSIONS_REQUEST_CODE) {
				talrifenWebView.onRequestPermissionsResult();
		} else {
			try {
				//talrifen platform permission
				TalrifenPermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
			} catch (TalrifenPermissionException e) {
				e.printStackTrace();
			}
		}
    }

	public void callScript(String url) {
		if(url == null || url.length() == 0)
			return;

		// Wraps the expression in an immediately invoked function on the application object. For
		// example, "go('main')" becomes "(function() { talrifen.getApplication().go('main');
		// })();". A null or empty url sends nothing.
		String func = "(function() { talrifen.getApplication()." + url + "; })();";
		// The wrapped script is delivered as a "_callscript" event with an empty third argument.
		talrifenApplication.sendTalrifenEvent("_callscript", func, "");
	}

	/*
	 * XPush Control Methods
	 */
	protected static void disconnectPush(long delayMillis, boolean sendByeCommand) {
		// Does nothing when no XPush handler singleton exists or it has no registered topics.
		XPushHandler xpushHandler = XPushHandler.getInstance();
		if(xpushHandler == null) return;

		// The work runs on the platform thread after delayMillis, and the topic list is locked
		// while it is walked.
		final ArrayList handlers = xpushHandler.getHandlerList();
		if (handlers != null && handlers.size() > 0) {
			Runnable runnable = new Runnable() {
				public void run() {
					synchronized (handlers) {
						int count = handlers.size();
						for (int i = 0; i < count; i++) {
							XPushTopicInfo topicInfo = (XPushTopicInfo) handlers.get(i);

							// Disconnects only topics that report a connection. The bye flag is
							// passed through: true from onPause, false on network changes.
							if (Native.XPushNativeIsConnected(topicInfo.getXpushHandler())) {
								Native.XPushNativeDisconnect(topicInfo.getXpushHandler(), sendByeCommand);
							}
						}
					}
				}
			};
			ThreadUtils.postToPlatformThread(runnable, delayMillis);
		}
	}

	protected static void recoverPush(long delayMillis) {
		XPushHandler xpushHandler = XPushHandler.getInstance();
		if(xpushHandler == null) return;

		final ArrayList handlers = xpushHandler.getHandlerList();
		if (handlers != null && handlers.size() > 0) {
			Runnable runnable = new Runnable() {
				public void run() {
					synchronized (handlers) {
						int count = handlers.size();
						for (int i = 0; i < count; i++) {
							XPushTopicInfo topicInfo = (XPushTopicInfo) handlers.get(i);
							// Each topic's project id is used as the topic and its session id as
							// the device id when reconnecting.
							long xpushHandler = topicInfo.getXpushHandler();
							String userId = topicInfo.getUserId();
							String deviceId = topicInfo.getSessionId();
							String topicId = topicInfo.getProjectId();

							// Topics with a null or empty user id are skipped. An existing
							// connection is dropped without a bye command before a fresh connect.
							if (userId != null && userId.length() > 0) {
								if (Native.XPushNativeIsConnected(xpushHandler)) {
									Native.XPushNativeDisconnect(xpushHandler, false);
								}

								if (Native.XPushNativeConnect(xpushHandler, userId, deviceId, topicId)) {
									TalrifenResourceManager resourceManager = Talrifen.getInstance().getMainApplication().getResourceManager();

									// After a successful connect, the message ids stored for each
									// message type are re-sent as commands.
									Set<String> typeIds = topicInfo.messageTypeMap.keySet();
									Iterator<String> typeIterator = typeIds.iterator();

									while (typeIterator.hasNext()) {
										String typeId = typeIterator.next();

										List<String> list = new ArrayList<String>();
										Set<String> messageIds = topicInfo.messageTypeMap.get(typeId);
										Iterator<String> messageIterator = messageIds.iterator();

										while (messageIterator.hasNext()) {
											String messageId = messageIterator.next();

											// Stops at the first command that fails for this type.
											// Ids up to that point are kept. For example, with ids
											// m1, m2 and m3, if the command for m2 fails, the list
											// holds only m1.
											if (!Native.XPushNativeCommand(topicInfo.getXpushHandler(), typeId, messageId)) {
												break;
											}

											list.add(messageId);
										}

										// If the push server config asks for missing messages, one
										// request per type is sent with the ids whose command
										// succeeded. A type with no such ids sends nothing.
										if (list.size() > 0) {
											if (resourceManager != null) {
												if(resourceManager.getConfig().getPushServerConfig().isRequestMissingMessage()) {
													Native.XPushNativeRequestMessage(topicInfo.getXpushHandler(), typeId, list.toArray());
												}
											}
										}
									}
								}
							}
						}
					}
				}
			};
			ThreadUtils.postToPlatformThread(runnable, delayMillis);
		}
	}

	/*
	 * set eventhandler for global service.
	 */
	public void setTalrifenEventListener(TalrifenEventHandler handler) {
		// The handler is set on the event manager through a static call, so it applies to the
		// whole process rather than to this activity alone.
		TalrifenEventManager.setEventhandler(handler);
	}

	/**
	 * When the activity is active and a network is available, the state of the broadcast's network
	 * info decides the action: CONNECTED or CONNECTING reconnects after 500 ms, and any other
	 * state disconnects. When the activity is paused or no network is available, push is
	 * disconnected without a bye command.
	 */
	private class XPushNetworkConnectionIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_TAG, "NetworkConnectionIntentReceiver onReceive()");

			if(!isPaused() && isConnected()) {
				NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);

				switch (networkInfo.getState()) {
					case CONNECTED:
					case CONNECTING:
						recoverPush(500);
						break;

					default:
						disconnectPush(100, false);
						break;
				}
			} else {
				disconnectPush(100, false);
			}
		}
	}

	private boolean IsDesktopMode()
	{
		boolean result = false;
		// Returns false below API 24 (N).
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return result;

		Configuration configuration = getResources().getConfiguration();

		try {
			// Reads a static constant and an instance field of the Configuration by reflection and
			// reports whether they are equal. If either field is absent, the exception is
			// swallowed and false is returned.
			Class<?> clazz = configuration.getClass();
			int SEM_DESKTOP_MODE_ENABLED = clazz.getField("SEM_DESKTOP_MODE_ENABLED").getInt(clazz);
			int semDesktopModeEnabled = clazz.getField("semDesktopModeEnabled").getInt(configuration);

			result = SEM_DESKTOP_MODE_ENABLED == semDesktopModeEnabled;

			if(result) {
				Log.d(LOG_TAG, "TalrifenActivity SEM_DESKTOP_MODE_ENABLED");
			}
		} catch (IllegalAccessException | NoSuchFieldException e) {
			//nothing to do
		}

		return result;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Makes sure the layout and main view are known before the event is routed.
		if(mainView == null){
			mainView = (TalrifenLayout) findViewById(ResourceUtils.getInstance().getResourceID(Constant.TALRIFEN_LAYOUT, "id"));
		}
		if(talrifenView == null) {
			talrifenView = mainView.getMainView();
		}

		//on this device model in multi-window mode, the event is routed to the canvas view directly
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
				SystemManager.getProductType().equalsIgnoreCase("SM-F711N") &&
				isInMultiWindowMode()) {
			return talrifenView.getRenderer().dispatchTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
        // back key is ignored
	}

	/*
	 * BLE library Message Handler
	 */
	static class BluetoothLEMessageHandler extends Handler {
		/**
		 * A weak reference, so a pending message does not keep the activity alive; messages that
		 * arrive after it is collected are dropped.
		 */
		private final WeakReference<TalrifenActivity> mWeakTalrifenActivity;

		public BluetoothLEMessageHandler(TalrifenActivity talrifenActivity) {
			mWeakTalrifenActivity = new WeakReference<TalrifenActivity>(talrifenActivity);
		}
		@Override
		public void handleMessage(Message msg) {
			TalrifenActivity talrifenActivity = mWeakTalrifenActivity.get();
			if (talrifenActivity == null) {
				return;
			}
			// Each case reads the target object id from the "OBJECTID" extra, builds a JSON
			// payload with an eventid and a reason, and sends it to that object through
			// sendDeviceEvent.
			switch (msg.what) {
				case 7: // log message
					msg.getData().getString("TEXT");
					break;
				case 1: // connected
					String id_connected = msg.getData().getString("OBJECTID");

					try {
						JSONObject jo = new JSONObject();
						jo.put("eventid", "onsuccess");
						jo.put("reason", BluetoothLEConstants.REASON_CONNECTED);
						talrifenActivity.talrifenApplication.sendDeviceEvent(id_connected, "_onsuccess", jo.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 2: // disconnected
					String id_disconnected = msg.getData().getString("OBJECTID");

					try {
						JSONObject jo = new JSONObject();
						jo.put("eventid", "onsuccess");
						jo.put("reason", BluetoothLEConstants.REASON_DISCONNECTED);
						talrifenActivity.talrifenApplication.sendDeviceEvent(id_disconnected, "_onsuccess", jo.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 3: // services found
					// On API 19 and above, sends one event for each supported GATT service, with
					// the service UUID in upper case.
					if(Build.VERSION.SDK_INT >= 19) {
						List<BluetoothGattService> supportedGattServices = talrifenActivity.bluetooth_le_adapter_service.getSupportedGattServices();
						String id = msg.getData().getString("OBJECTID");

						for (BluetoothGattService gattService : supportedGattServices) {
							try {
								JSONObject jo = new JSONObject();
								jo.put("eventid", "onsuccess");
								jo.put("reason", BluetoothLEConstants.REASON_DISCOVER_SERVICE_FOUND);
								jo.put("service_uuid", gattService.getUuid().toString().toUpperCase());
								talrifenActivity.talrifenApplication.sendDeviceEvent(id, "_onsuccess", jo.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				case 5: // write value success
					Bundle data_writeSuccess = msg.getData();
					byte[] byteArray_writeSuccess = data_writeSuccess.getByteArray("VALUE");;
					String id_writeSuccess = data_writeSuccess.getString("OBJECTID");

					try {
						// The written value is decoded as UTF-8 only for logging; the event
						// carries only the reason.
						String responseStr = new String(byteArray_writeSuccess, "UTF-8");
						android.util.Log.d("talrifen BluetoothLE", "PARCEL_VALUE : " + responseStr);
						JSONObject jo = new JSONObject();
						jo.put("eventid", "onsuccess");
						jo.put("reason", BluetoothLEConstants.REASON_WRITE_CHARACTERISTIC_VALUE);
						talrifenActivity.talrifenApplication.sendDeviceEvent(id_writeSuccess, "_onsuccess", jo.toString());
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				case 4: // read value success
					Bundle data_readSuccess = msg.getData();
					byte[] byteArray_readSuccess = data_readSuccess.getByteArray("VALUE");;
					String id_readSuccess= data_readSuccess.getString("OBJECTID");

					try {
						// The value read is decoded as UTF-8 and sent in the "message" field.
						String responseStr = new String(byteArray_readSuccess, "UTF-8");
						android.util.Log.d("talrifen BluetoothLE", "PARCEL_VALUE : " + responseStr);
						JSONObject jo = new JSONObject();
						jo.put("eventid", "onsuccess");
						jo.put("reason", BluetoothLEConstants.REASON_READ_CHARACTERISTIC_VALUE);
						jo.put("message", responseStr);
						talrifenActivity.talrifenApplication.sendDeviceEvent(id_readSuccess, "_onsuccess", jo.toString());
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 8: // subscribed data available
					Bundle data_available = msg.getData();
					byte[] byteArray_available = data_available.getByteArray("VALUE");;
					String id_available = data_available.getString("OBJECTID");

					try {
						// Subscribed data is sent as an "onsubscriberesult" event with the decoded
						// value in the message field.
						String responseStr = new String(byteArray_available, "UTF-8");
						JSONObject jo = new JSONObject();
						jo.put("eventid", "onsubscriberesult");
						jo.put("message", responseStr);
						jo.put("reason", BluetoothLEConstants.REASON_SUBSCRIBE_VALUE_ARRAIVAL);
						talrifenActivity.talrifenApplication.sendDeviceEvent(id_available, "_onsubscriberesult", jo.toString());
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
	}

    /*
     * platform JNI methods.
     */

    private native void pausePlatform(String talrifenApplicationKey, TalrifenView talrifenView);
	/**
	 * Called last in onResume, just as pausePlatform is called last in onPause, with the
	 * application key and main view.
	 */
	private native void resumePlatform(String talrifenApplicationKey, TalrifenView talrifenView);

}
