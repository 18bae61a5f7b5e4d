package com.calnovia.mfcm;

import static com.calnovia.mfcm.MainScreen.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.calnovia.mfcm.activity.TalrifenActivityExt;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** D10, D11, D14: Call, Browser and ExternalAPI as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationServicesTest {

	/** The platform's singletons last as long as the process: one main screen for all the services. */
	@Test
	public void eachServiceAnswersTheEngine() throws Exception {
		TalrifenActivityExt screen = MainScreen.open().get();
		callDialsOnlyOnceThePermissionIsAllowed(screen);
		browserOpensTheUrl(screen);
		externalApiFindsInstalledAppsAndHearsThem(screen);
	}

	/** The next activity started, other than the permission dialog (null after about two seconds). */
	private static Intent nextStarted() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 200; i++) {
			Intent next = app.getNextStartedActivity();
			if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) return next;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return null;
	}

	private void callDialsOnlyOnceThePermissionIsAllowed(TalrifenActivityExt screen) throws Exception {
		device(screen, "call", "Call", "constructor", "{}");
		device(screen, "call", "Call", "sendCall", "{\"telNo\":\"*123#\",\"bAuto\":true}");
		assertTrue(MainScreen.answerPermissions(screen, false));
		assertNull(nextStarted());

		device(screen, "call", "Call", "sendCall", "{\"telNo\":\"*123#\",\"bAuto\":true}");
		assertTrue(MainScreen.answerPermissions(screen, true));
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:*123%23", call.getData().toString());
	}

	private void browserOpensTheUrl(TalrifenActivityExt screen) throws Exception {
		device(screen, "web", "Browser", "constructor", "{}");
		device(screen, "web", "Browser", "open", "{\"url\":\"https://dev-app.example/notice.html\"}");
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://dev-app.example/notice.html", view.getDataString());

		MainScreen.engineCall(screen.getTalrifenApplication(), "execBrowser", "http://dev-app.example/help.html");
		assertEquals("http://dev-app.example/help.html", nextStarted().getDataString());
	}

	private void externalApiFindsInstalledAppsAndHearsThem(TalrifenActivityExt screen) throws Exception {
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(screen, TalrifenActivityExt.class);
		shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		PackageInfo partner = new PackageInfo();
		partner.packageName = "com.partner.app";
		shadowOf(screen.getPackageManager()).installPackage(partner);
		MainScreen engine = new MainScreen();

		device(screen, "ext", "ExternalAPI", "constructor", "{}");
		device(screen, "ext", "ExternalAPI", "isAccessible", "{\"appID\":\"com.missing.app\"}");
		assertTrue(MainScreen.answerPermissions(screen, true));
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ext\"", "_onerror", "1601"));

		device(screen, "ext", "ExternalAPI", "execExtAPI", "{\"recvID\":\"r1\",\"appID\":\"com.partner.app\",\"apiname\":\"sign\",\"params\":\"a=1\"}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ext\"", "_onsuccess"));
		Intent sent = null;
		for (int n = 0; n < 200 && sent == null; n++, Thread.sleep(10)) {
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if ("com.partner.app.extAPI".equals(i.getAction())) sent = i;
			}
		}
		assertEquals("sign", sent.getStringExtra("apiname"));
		assertEquals("com.calnovia.mfcm.extAPI", sent.getStringExtra("sender"));

		// the partner answers
		screen.sendBroadcast(new Intent("com.calnovia.mfcm.extAPI").putExtra("recvID", "r1").putExtra("recvdata", "signed"));
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ext\"", "_onrecvdata", "signed"));
	}
}
