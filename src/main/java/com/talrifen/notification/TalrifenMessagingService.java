package com.talrifen.notification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talrifen.Talrifen;

/**
 * Receives the app's Firebase messages and tokens and hands them to TalrifenNotificationManager:
 * a message becomes an app event or a system notification, a new token is stored and announced
 * by the next startup.
 */
public class TalrifenMessagingService extends FirebaseMessagingService {

	/**
	 * The service may start the process by itself: the manager is made here, on the main thread,
	 * from the config the platform reads.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		TalrifenNotificationManager.createInstance(this, Talrifen.getInstance(this).getConfig());
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		TalrifenNotificationManager.getInstance().handleMessage(remoteMessage);
	}

	@Override
	public void onNewToken(String token) {
		TalrifenNotificationManager.getInstance().updateRegistrationId(token);
	}
}
