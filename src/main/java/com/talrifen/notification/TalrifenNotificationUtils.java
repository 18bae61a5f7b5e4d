/*
 * Static helpers that keep the push token and the push server settings in the "talrifen"
 * preference file, reached through the context of the Talrifen resource manager. Each method
 * checks for a missing resource manager first: savers then return false, string loaders null and
 * the port loader -1. The host and port loaders fall back to the push server config when nothing
 * has been saved.
 */
package com.talrifen.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenResourceManager;

/**
 * Talrifen Notification를 사용하기위해서 필요한 Local API 모음 클래스
 */
public final class TalrifenNotificationUtils {
    /**
     * Private constructor: the class only has static members.
     */
    private TalrifenNotificationUtils() {
    }

	private static String LOG_TAG = new String("NXNotificationUtils");
	
    /**
     * Preference file "talrifen", separate from the manager's "talrifen-notification" file.
     */
    private static final String PROPERTY_ID = "talrifen";
    private static final String PROPERTY_PUSH_TOKEN = "push.token";
    
    /**
     * 단말 토큰 정보 백업
     * @return true|false 단말 토큰 정보가 백업된 경우 true, 아니면 false
     */
    public static boolean saveDeviceToken(String token) {
    	TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();

    	// Without a resource manager nothing is written and false is returned.
    	if (resourceManager == null) return false;
    	SharedPreferences prefs = resourceManager.getContext().getSharedPreferences(PROPERTY_ID, Context.MODE_PRIVATE);

    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(PROPERTY_PUSH_TOKEN, token);

    	// commit writes synchronously; true is returned whatever commit reports.
    	editor.commit();
    	return true;
    }
    protected static String loadDeviceToken() {
    	TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();

    	if (resourceManager == null) return null;
            
    	SharedPreferences prefs = resourceManager.getContext().getSharedPreferences(PROPERTY_ID, Context.MODE_PRIVATE);
    		
    	return prefs.getString(PROPERTY_PUSH_TOKEN, null);
    }
    /**
     * XPush 등록정보 백업
     */
	private static final String PROPERTY_PUSH_HOST = "push.host";	
    private static final String PROPERTY_PUSH_PORT = "push.port";
	private static final String PROPERTY_PUSH_USERID = "push.userid";
	private static final String PROPERTY_PUSH_SESSIONID = "push.sessionid";
	
    /**
     * All four values are written in one commit, so they are replaced together.
     */
    public static boolean savePushProperties(String host, int port, String userId, String sessionId) {
    	TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();

    	if (resourceManager == null) return false;
    	SharedPreferences prefs = resourceManager.getContext().getSharedPreferences(PROPERTY_ID, Context.MODE_PRIVATE);

    	SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_PUSH_HOST, host);
        editor.putInt(PROPERTY_PUSH_PORT, port);
        editor.putString(PROPERTY_PUSH_USERID, userId);
        editor.putString(PROPERTY_PUSH_SESSIONID, sessionId);
        editor.commit();
    	return true;
    }
    protected static String loadPushHostProperty() {
    	TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();

    	if (resourceManager == null) return null;
            
    	SharedPreferences prefs = resourceManager.getContext().getSharedPreferences(PROPERTY_ID, Context.MODE_PRIVATE);
    	// When no host was saved, the host from the push server config is returned.
    	return prefs.getString(PROPERTY_PUSH_HOST, resourceManager.getConfig().getPushServerConfig().getHost());
    }

    protected static int loadPushPortProperty() {
    	TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();

    	// -1 stands for a missing resource manager, apart from any stored or configured port.
    	if (resourceManager == null) return -1;
            
    	SharedPreferences prefs = resourceManager.getContext().getSharedPreferences(PROPERTY_ID, Context.MODE_PRIVATE);
    	return prefs.getInt(PROPERTY_PUSH_PORT, resourceManager.getConfig().getPushServerConfig().getPort());
    }

    protected static String loadPushUserIdProperty() {
    	TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();

    	if (resourceManager == null) return null;
            
    	SharedPreferences prefs = resourceManager.getContext().getSharedPreferences(PROPERTY_ID, Context.MODE_PRIVATE);
    	// Null when no user id was saved; there is no config fallback, unlike host and port.
    	return prefs.getString(PROPERTY_PUSH_USERID, null);
    }

    protected static String loadPushSessionIdProperty() {
    	TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();

    	if (resourceManager == null) return null;
            
    	SharedPreferences prefs = resourceManager.getContext().getSharedPreferences(PROPERTY_ID, Context.MODE_PRIVATE);
    	// Null when no session id was saved.
    	return prefs.getString(PROPERTY_PUSH_SESSIONID, null);
    }
}
