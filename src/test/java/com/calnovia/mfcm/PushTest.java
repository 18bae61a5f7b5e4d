package com.calnovia.mfcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calnovia.mfcm.activity.MainActivity;
import com.calnovia.mfcm.activity.TalrifenActivityExt;
import com.google.firebase.messaging.RemoteMessage;
import com.talrifen.Talrifen;
import com.talrifen.TalrifenActivity;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.notification.TalrifenMessagingService;
import com.talrifen.util.ResourceUtils;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Push: the token and the messages the host delivers to the app's messaging service, and the
 * XPush topics the engine records through TalrifenLayout.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static RemoteMessage message(String id, String title, String body) {
		return new RemoteMessage.Builder("000000000000@gcm.googleapis.com").setMessageId(id)
				.addData("title", title).addData("body", body).build();
	}

	@Test
	public void tokensMessagesAndXPushTopicsReachTheMainScreen() throws Exception {
		// the token arrives before the main screen: stored, and announced when the app starts up
		MainScreen.setUpDevice();
		TalrifenMessagingService service = Robolectric.setupService(TalrifenMessagingService.class);
		service.onNewToken("token-1");
		MainScreen engine = new MainScreen();
		ActivityController<TalrifenActivityExt> c = MainScreen.open();
		assertNotNull(engine.awaitEngine("on_fire_onnotification", "reason\\\":100", "token-1"));
		assertEquals("token-1", MainScreen.engineCall(Talrifen.getInstance(), "getRegisterationId"));

		// in front: straight to the app
		engine = new MainScreen();
		service.onMessageReceived(message("m1", "Front", "Given at once"));
		assertNotNull(engine.awaitEngine("on_fire_onnotification", "reason\\\":200", "Front"));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());

		// XPush topics the engine records, replayed to it when the screen comes back
		Object layout = c.get().findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		MainScreen.engineCall(layout, "SetHandlerToXPushNative", 77L);
		MainScreen.engineCall(layout, "SetConnectToXPushNative", 77L, "user-1", "session-1", "project-1");
		MainScreen.engineCall(layout, "SetAddfToXPushNative", 77L, "news", "m-type");

		// paused: a notification with the title and body; tapping it brings the screen back with the message
		engine = new MainScreen();
		c.pause();
		service.onMessageReceived(message("m2", "Behind", "Shown as a notification"));
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("Behind", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Shown as a notification", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TalrifenActivityExt.class.getName(), tapped.getComponent().getClassName());
		c.newIntent(tapped).resume();
		assertNotNull(engine.awaitEngine("on_fire_onnotification", "reason\\\":200", "Behind", "Shown as a notification"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(engine.awaitEngine("XPushNativeConnect", "77", "user-1", "session-1", "project-1"));
	}

	@Test
	public void aPushToAProcessWithNoMainScreenYetOpensTheAppWhenTapped() throws Exception {
		// the process was started just to deliver the push: no main screen, and so no app events, yet
		for (Class<?> type : new Class<?>[] {TalrifenActivity.class, TalrifenNotificationManager.class}) {
			Field instance = type.getDeclaredField("INSTANCE");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		MainScreen.setUpDevice();
		Robolectric.setupService(TalrifenMessagingService.class).onMessageReceived(message("m3", "Cold", "Given to a new process"));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());

		MainScreen engine = new MainScreen();
		MainScreen.show(MainScreen.launch(tapped));
		assertNotNull(engine.awaitEngine("on_fire_onnotification", "reason\\\":200", "Cold", "Given to a new process"));
	}
}
