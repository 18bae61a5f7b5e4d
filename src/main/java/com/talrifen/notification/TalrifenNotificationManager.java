/*
 * Holds the push token and routes push traffic between Firebase, the configured handler and every
 * running TalrifenApplication. The token and an "updated" flag live in one SharedPreferences file;
 * startup uses the flag to decide whether a token still has to be reported. Incoming pushes arrive
 * as an Intent, a RemoteMessage or a ready message, are normalised to TalrifenNotificationMessage,
 * and then either go to handler.message plus an app event or to handler.notify, depending on
 * enableEvents. App events are JSON strings sent as "on_fire_onnotification" with reason 100 for
 * registration, 110 for unregistration, 200 for a message and 300 for an error. getInstance()
 * returns null until createInstance or getInstance(Context) has run.
 */
package com.talrifen.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.talrifen.Talrifen;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.TalrifenConfig;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.util.ThreadUtils;

import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton. It keeps the push token in SharedPreferences and reports registration to
 * the running Talrifen apps. Incoming pushes go either to the apps as events or to the handler for
 * a system notification.
 */
public class TalrifenNotificationManager {
	private static final String LOG_TAG = "NXNotificationManager";
    
	private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * True while a stored token has not yet been reported through onRegistered; startup reports
     * again while it is set, and onRegistered clears it at the end.
     */
    private static final String PROPERTY_REG_ID_UPDATED = "registration_id_updated";
    
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Both factories pass the application context, so the singleton does not hold on to an
     * activity.
     */
    private Context context;

    private TalrifenConfig config;
    
    /**
     * Starts false; while false, handleMessage posts system notifications through handler.notify
     * instead of sending app events.
     */
    private boolean enableEvents;
    
    /**
     * Set by the first factory call; later calls return this instance and ignore their own context
     * and config.
     */
    private static TalrifenNotificationManager INSTANCE;
    
    private TalrifenNotificationManager(Context context, TalrifenConfig config) {
        this.context = context;
        this.config = config;
        this.enableEvents = false;
    }
    /**
     * @hide
     */
    public static TalrifenNotificationManager createInstance(Context context, TalrifenConfig config) {
        synchronized(TalrifenNotificationManager.class) {
        	synchronized(TalrifenNotificationManager.class) {
                // The first call wins: a later call with a different config still gets the first
                // instance and keeps its config.
                if (INSTANCE == null) {
                	INSTANCE = new TalrifenNotificationManager(context.getApplicationContext(), config);
                }
            }
            return INSTANCE;    
        }
    }
    /**
     * Returns null until one of the factories has created the instance.
     */
    public static synchronized TalrifenNotificationManager getInstance() {
        return INSTANCE;
    }
    
    public static TalrifenNotificationManager getInstance(Context context) {
        synchronized(TalrifenNotificationManager.class) {
        	// The config comes from the Talrifen resource manager. It is read even when the
        	// instance already exists.
        	Talrifen talrifen = Talrifen.getInstance();
        	TalrifenResourceManager resourceManager = talrifen.getResourceManager();
            
            if (INSTANCE == null) {
            	// With no instance yet, it is built from the resource manager's config.
            	INSTANCE = new TalrifenNotificationManager(context.getApplicationContext(), resourceManager.getConfig());
            }
        }
        return INSTANCE;
    }
    
    /**
     * Fixed at construction; the deprecated getters and isEnable read from it.
     */
    public TalrifenConfig getConfig() {
        return config;
    }
    
    public boolean isEnableEvents() {
		return enableEvents;
	}
    /**
     * @hide
     * @param enableEvents
     */
	public void setEnableEvents(boolean enableEvents) {
		this.enableEvents = enableEvents;
	}
	/**
     * @deprecated {@link #getProjectId()} is deprecated.
     */
    @Deprecated
    public String getProjectId() {
    	return this.config.getNotificationConfig().getProjectId();
    }

    /**
     * @deprecated {@link #getProjectNumber()} is deprecated.
     */
    @Deprecated
    public String getProjectNumber() {
    	return this.config.getNotificationConfig().getProjectNumber();
    }

    /**
     * @deprecated {@link #getApiKey()} is deprecated.
     */
    @Deprecated
    public String getApiKey() {
    	return this.config.getNotificationConfig().getApiKey();
    }

    public boolean isEnable() {
    	// Checked by startup and by the Intent and RemoteMessage overloads of handleMessage; the
    	// TalrifenNotificationMessage overload does not check it.
    	return this.config.enableNotification();
    }
    
    public TalrifenNotificationHandler getHandler() {
        return this.config.getNotificationHandler();
    }
    
    /**
     * Talrifen 어플리케이션의 푸쉬 서비스를 시작합니다.
     * 
     * <p>
     * 1. 등록 정보가 갱신된 상태라면 등록 이벤트를 다시 발생시킵니다.<br>
     * 2. 저장된 등록 정보가 있으면 실행중인 어플리케이션에 토큰을 전달합니다.<br>
     * 3. 저장된 등록 정보가 없으면 Firebase에서 토큰을 받아 저장하고 등록 이벤트를 발생시킵니다.<br>
     * <p>
     */
    public void startup() throws TalrifenNotificationException {
    	// With notifications disabled, startup returns at once and no token is fetched or
    	// reported.
    	if (this.config.enableNotification() == false) return;
		// A set flag means the stored token was never fully reported, for example after
		// updateRegistrationId, so onRegistered runs again for it.
		if (isUpdated() == true) {
			// 갱신된 regId를 다시 알린다.
			onRegistered(getRegistrationId());
		} else {
			String regId = getRegistrationId();
			// A known token is only sent to the running apps as a system event; handler.registered
			// and the reason-100 app event are not raised again.
			if (regId != null)
				callRegistrationMethod(regId);
			else {
				// The Firebase lookup is asynchronous, so startup returns before the listener
				// runs.
				FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							// On failure nothing is stored, so the next startup finds no token and
							// asks Firebase again.
							onError(new TalrifenNotificationException("getInstanceId failed", task.getException()));
							return;
						}
						String token = task.getResult().getToken();
						// The token is stored with the flag cleared first; if onRegistered throws,
						// it is stored again with the flag set, so the next startup takes the
						// isUpdated branch and retries onRegistered.
						storeRegistrationId(token, false);
						try {
							onRegistered(token);
						} catch (TalrifenNotificationException e) {
							storeRegistrationId(token, true);
							onError(e);
						}
					}
				});
			}
		}
    }
    
    protected boolean fireNotificationEvent(Intent intent) {
    	if (intent == null) return false;
    	return fireNotificationEvent(intent.getExtras());
    }
    
    protected boolean fireNotificationEvent(Bundle extras) {
    	// An Intent without extras, or extras that leave an empty message map after the framework
    	// keys are skipped, yields false.
    	if (extras == null) return false;
    	TalrifenNotificationMessage message 
    		= new TalrifenNotificationMessage(extras);
        	if (message.getMessages().size() <= 0) return false;
        	return fireNotificationEvent(message);
    }
    
    protected boolean fireNotificationEvent(TalrifenNotificationMessage message) {
		Log.d(LOG_TAG , "fireNotificationEvent: message -> " + message.toJSONString());
		if (message.getMessages().size() <= 0) return false;
        // Delivery to the apps runs on an AsyncTask background thread; the method returns true
        // once the task is scheduled, not once delivery is done.
        new AsyncTask<TalrifenNotificationMessage, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(TalrifenNotificationMessage... params) {
                TalrifenNotificationMessage message = params[0];
                TalrifenNotificationManager.this.callNotificationEventMethod(message);
                return true;
            }
        }.execute(message);
        return true;
	}
    
    /**
     * 주어진 Intent가 Talrifen Push 메시지 여부를 확인하기 위해서 사용하세요.
     * 
     * <p>Intent의 Action 값이 <em>OPEN_TALRIFEN_ACTIVITY</em> 로 시작하거나
     * <br>Intent의 내용에 <em>talrifen_notification_message</em> 플래그가 있거나
     * <br>Intent의 내용에 <em>from</em> 값이 있으면 PUSH 내용을 담고 있다고 판단하여 처리합니다.
     * 
     * @param data Intent
     * @return PUSH 내용을 담고 있고 처리에 성공하면 true, 아니면 false
     */
    public boolean handleMessage(Intent data) {
    	if (isEnable() == false) return false;
    	if (data == null) return false;
    	Bundle extras = data.getExtras();
    	// An Intent with no extras cannot hold a push and is rejected before the action is
    	// checked.
    	if (extras == null) return false;
    	boolean doNotificationEvent = false;
    	String action = data.getAction();
    	// The OPEN_TALRIFEN_ACTIVITY prefix comes from notification taps, the KEY flag from
    	// toBundle, and a non-empty "from" from FCM extras.
    	if (action != null && action.startsWith("OPEN_TALRIFEN_ACTIVITY") == true) {
			doNotificationEvent = true;
	    } else if (data.getExtras().getBoolean(TalrifenNotificationMessage.KEY, false) == true) {
	    	doNotificationEvent = true;
	    } else {
	    	String from = data.getExtras().getString("from");
	    	if (from != null && from.length() > 0) {
	    		doNotificationEvent = true;
	    	}
	    }
    	// Only an Intent that matched one of the three markers is turned into a message.
    	if (doNotificationEvent == false) return false;
    	TalrifenNotificationMessage message 
    		= new TalrifenNotificationMessage(extras);
	    return this.handleMessage(message); 
    }
    
    /**
     * RemoteMessage 객체에서 PUSH 내용을 분석하기위해서 사용하세요. 
     * 
     * @param remoteMessage 푸쉬 메시지 객체
     * @return 푸시 설정이 비활성화되어 있거나 메시지 처리에 실패하면 false, 아니면 true
     */
    public boolean handleMessage(RemoteMessage remoteMessage) {
    	// Unlike the Intent overload, a RemoteMessage is not screened for markers; only the enable
    	// flag is checked.
    	if (isEnable() == false) return false;
    	TalrifenNotificationMessage message 
		= new TalrifenNotificationMessage(remoteMessage);
    	return this.handleMessage(message);
    }

    /**
     * TalrifenNotificationMessage 객체에서 PUSH 내용을 분석하기위해서 사용하세요. 
     * 
     * <p>이벤트가 활성화되어 있으면 핸들러의 message를 호출한 뒤 실행중인 Talrifen App에 푸쉬 이벤트를
     * 발생시키고, 아니면 핸들러의 notify를 호출합니다.
     *     
     * @param message 푸쉬 메시지 객체
     * @return 메시지가 비어있거나 처리에 실패하면 false, 아니면 true
     */
    public boolean handleMessage(TalrifenNotificationMessage message) {
    	// An empty message map returns false before any handler is called.
    	if(message.getMessages().size() <= 0) return false;
		if(isEnableEvents() == true) {
			try {
				// If handler.message throws, the error is reported and the app event is not fired.
				onMessage(message);
			} catch (TalrifenNotificationException e2) {
				this.onError(e2);				
				return false;
			}
			return fireNotificationEvent(message);
	    } else {
	    	 try {
	    		 // The stored application context is passed rather than a caller's context; a null
	    		 // handler still counts as success.
	    		 this.onNotify(this.context, message);
	    		 return true;
	 		} catch (TalrifenNotificationException e2) {
	 			this.onError(e2);
	 			return false;
	 		}
	    }
    }
    
    private void callNotificationEventMethod(TalrifenNotificationMessage message) {
    	StringBuilder sb = new StringBuilder();
    	// For messages {"title":"Hi"} the event string is
    	// {"reason":200,"messages":{"title":"Hi"}}.
    	sb.append("{\"reason\":200").append(",");
    	sb.append("\"messages\":").append(message.toJSONString()).append("}");

    	Talrifen talrifen = Talrifen.getInstance();
    	Map<String, TalrifenApplication> applications = talrifen.getApplications();
    	Set<String> keys = applications.keySet();

    	TalrifenApplication application = null;
    	// Every registered application receives the same event string.
    	for (String key : keys) {
    		application = applications.get(key);
    		application.sendApplicationEvent("on_fire_onnotification", sb.toString());
    	}
    }

    /**
     * Pushes the token as a system event, unlike onRegistered, which sends a reason-100
     * application event.
     */
    private void callRegistrationMethod(String regId) {
    	Talrifen talrifen = Talrifen.getInstance();
    	Map<String, TalrifenApplication> applications = talrifen.getApplications();
    	Set<String> keys = applications.keySet();

    	TalrifenApplication application = null;
    	for (String key : keys) {
    		application = applications.get(key);
    		// _setNotificationToken 서비스 메서드를 호출한다.
    		application.sendSystemEvent("_setNotificationToken", regId);
    	}
    }

    private boolean isUpdated() {
    	SharedPreferences prefs = getPreferences();
        // Reads false when the flag was never written.
        boolean updated = prefs.getBoolean(PROPERTY_REG_ID_UPDATED, false);
        return updated;
    }
    
    /**
     * Stores the token with the flag set, so it is reported on the next startup rather than now.
     */
    public void updateRegistrationId(String regId) {
    	storeRegistrationId(regId, true);
    }

    /**
     * Returns true only when Play services reports SUCCESS. A user-resolvable error shows the
     * error dialog when an activity is running and otherwise just returns false; any other error
     * is logged.
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
            	final int fResultCode = resultCode;
        		final TalrifenActivity activity = TalrifenActivity.getInstance();

        		if(activity != null)
        		{
        			// The dialog needs an activity and has to be shown on the UI thread, so it is
        			// posted there.
        			ThreadUtils.runOnUiThread(new Runnable() {
        				@Override
        				public void run() {
        					GoogleApiAvailability.getInstance().getErrorDialog(activity,
                					fResultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        				}
        			});
        		}
            } else {
                Log.e(LOG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
    /**
     * One file holds both the token and the updated flag. It is separate from the "talrifen" file
     * used by TalrifenNotificationUtils.
     */
    private SharedPreferences getPreferences() {
        return this.context.getSharedPreferences("talrifen-notification", Context.MODE_PRIVATE);
    }
    /**
     * Returns the installed versionCode; a missing package is reported through onError and then
     * thrown as a RuntimeException.
     */
    private int getAppVersion() {
        try {
            PackageInfo packageInfo = this.context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	final TalrifenNotificationException error = new TalrifenNotificationException(e);
        	this.onError(error);
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    private void storeRegistrationId(String regId) {
        // The single-argument form always marks the token as updated.
        storeRegistrationId(regId, true);
    }
    
	private void storeRegistrationId(String regId, boolean updated) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putBoolean(PROPERTY_REG_ID_UPDATED, updated);
        // commit writes synchronously, so the flag is on disk before startup goes on to report the
        // token.
        editor.commit();
    }
	public String getRegistrationId() {
		SharedPreferences prefs = getPreferences();
		// Null when no token has been stored yet.
		String regId = prefs.getString(PROPERTY_REG_ID, null);
		return regId;
	}
	
    /**
     * The handler is told first, then every app; for the message "getInstanceId failed" the event
     * string is {"reason":300,"messages":"","error":"getInstanceId failed"}.
     */
    protected void onError(TalrifenNotificationException error) {
    	Log.e(LOG_TAG, "onError: " + error.getLocalizedMessage(), error);
    	// 이벤트 처리 핸들러.
    	final TalrifenNotificationHandler handler = this.config.getNotificationHandler();
		if (handler != null)
			handler.error(error);

    	StringBuilder sb = new StringBuilder();
        sb.append("{\"reason\":");
        sb.append("300");
        sb.append(",");
        sb.append("\"messages\":");
        sb.append("\"\"");
        sb.append(",");
        sb.append("\"error\":\"");
        sb.append(error.getLocalizedMessage());
        sb.append("\"}");
    	// 글로벌 이벤트 발생.
    	Talrifen talrifen = Talrifen.getInstance();
    	Map<String, TalrifenApplication> applications = talrifen.getApplications();
    	Set<String> keys = applications.keySet();

    	TalrifenApplication application = null;
    	for (String key : keys) {
    		application = applications.get(key);
    		application.sendApplicationEvent("on_fire_onnotification", sb.toString());
    	}
    }
    
    protected void onMessage(TalrifenNotificationMessage message) throws TalrifenNotificationException {
    	final TalrifenNotificationHandler handler 
    		= this.config.getNotificationHandler();
		// With no handler configured this does nothing and handleMessage goes on to fire the app
		// event.
		if (handler != null)
			handler.message(message);
    }
    
    protected void onNotify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException {
    	final TalrifenNotificationHandler handler 
    		= this.config.getNotificationHandler();
		if (handler != null)
			handler.notify(context, message);
    }
		
    /**
     * If handler.registered throws, the exception leaves before any app event is sent and the
     * updated flag stays as it was; for token "abc" the event string is
     * {"reason":100,"messages":"","token":"abc"}.
     */
    protected void onRegistered(String regId) throws TalrifenNotificationException {
    	// 이벤트 처리 핸들러.
    	final TalrifenNotificationHandler handler = this.config.getNotificationHandler();
		if (handler != null)
			handler.registered(regId);
    	StringBuilder sb = new StringBuilder();
        sb.append("{\"reason\":");
        sb.append("100");
        sb.append(",");
        sb.append("\"messages\":");
        sb.append("\"\"");
        sb.append(",");
        sb.append("\"token\":\"");
        sb.append(regId);
        sb.append("\"}");
    	// 글로벌 이벤트 발생.
    	Talrifen talrifen = Talrifen.getInstance();
    	Map<String, TalrifenApplication> applications = talrifen.getApplications();
    	Set<String> keys = applications.keySet();

    	TalrifenApplication application = null;
    	for (String key : keys) {
    		application = applications.get(key);
    		application.sendApplicationEvent("on_fire_onnotification", sb.toString());
    	}
		// 갱신여부 플래그를 해제한다.
		SharedPreferences.Editor editor = getPreferences().edit();
        // Cleared last, so the flag drops only after both the handler and the apps were told.
        editor.putBoolean(PROPERTY_REG_ID_UPDATED, false);
        editor.commit();
    }
    
    /**
     * Sends reason 110 with a null token to every app; the stored token and flag are left
     * untouched.
     */
    @Deprecated
    protected void onUnregistered(String regId) throws TalrifenNotificationException {
    	// 이벤트 처리 핸들러.
    	TalrifenNotificationHandler handler = this.config.getNotificationHandler();
		if (handler != null) 
			handler.unregistered(regId);
		StringBuilder sb = new StringBuilder();
        sb.append("{\"reason\":");
        sb.append("110");
        sb.append(",");
        sb.append("\"messages\":");
        sb.append("\"\"");
        sb.append(",");
        sb.append("\"token\":null}");
    	// 글로벌 이벤트 발생.
    	Talrifen talrifen = Talrifen.getInstance();
    	Map<String, TalrifenApplication> applications = talrifen.getApplications();
    	Set<String> keys = applications.keySet();

    	TalrifenApplication application = null;
    	for (String key : keys) {
    		application = applications.get(key);
    		application.sendApplicationEvent("on_fire_onnotification", sb.toString());
    	}
    }
}
