/*
 * Checks four engine-facing services, Call, Browser, ExternalAPI and Sms, inside one test that
 * runs them in a fixed order on one main screen. Each check makes device calls through
 * MainScreen.device, answers permission dialogs with MainScreen.answerPermissions, and then
 * verifies either the activity the service starts, found by nextStarted, or the SendDeviceEvent it
 * sends back, found by awaitEngine. Robolectric supplies the system: MessageStore serves the SMS
 * content URIs, shadows provide installed packages, running tasks and recorded broadcasts, and
 * idling the main looper lets posted work and receivers run.
 */
package com.calnovia.mfcm;

import static com.calnovia.mfcm.MainScreen.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.calnovia.mfcm.activity.TalrifenActivityExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Sms, Call, Browser and ExternalAPI as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationServicesTest {

	/** The platform's singletons last as long as the process: one main screen for all the services. */
	@Test
	public void eachServiceAnswersTheEngine() throws Exception {
		TalrifenActivityExt screen = MainScreen.open().get();
		callDialsOnlyOnceThePermissionIsAllowed(screen);
		browserOpensTheUrl(screen);
		externalApiFindsInstalledAppsAndHearsThem(screen);
		smsIsSentAndReceived(screen);
	}

	/** The device's message store (Robolectric has no telephony provider): content://sms/inbox and /sent. */
	public static class MessageStore extends ContentProvider {
		/**
		 * Newest row first. Each row holds _id, address, body, type and date, with type 1 for
		 * inbox and 2 for sent.
		 */
		private final List<Object[]> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "address", "body", "type", "date"});
			String type = "inbox".equals(uri.getLastPathSegment()) ? "1" : "sent".equals(uri.getLastPathSegment()) ? "2" : null;
			for (Object[] row : rows) if (type == null || type.equals(row[3])) cursor.addRow(row);
			cursor.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://sms"));
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The _id is the row count before the add, so the first row gets 1 and the second gets
			// 2. Any last segment other than inbox is filed as type 2.
			rows.add(0, new Object[] {rows.size() + 1, values.getAsString("address"), values.getAsString("body"),
					"inbox".equals(uri.getLastPathSegment()) ? "1" : "2", System.currentTimeMillis()});
			getContext().getContentResolver().notifyChange(uri, null);
			// After the add, rows.size() equals the new row's _id, so the returned URI ends with
			// it.
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deletes and updates change nothing and report zero rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private void smsIsSentAndReceived(TalrifenActivityExt screen) throws Exception {
		Robolectric.setupContentProvider(MessageStore.class, "sms");
		MainScreen engine = new MainScreen();
		device(screen, "sms", "Sms", "constructor", "{}");
		// airplane mode on and off again: sending works afterwards
		screen.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE").putExtra("state", 3));
		screen.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE").putExtra("state", 0));
		// Twenty idle rounds with 10 ms sleeps let the broadcasts reach their receivers before the
		// next call.
		for (int i = 0; i < 20; i++, Thread.sleep(10)) shadowOf(Looper.getMainLooper()).idle();
		device(screen, "sms", "Sms", "sendMessage", "{\"number\":\"01012345678\",\"msg\":\"hello\"}");
		assertTrue(MainScreen.answerPermissions(screen, true));
		// The plugin hands the message to a compose screen instead of sending it; the body travels
		// in the sms_body extra.
		Intent compose = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, compose.getAction());
		assertEquals("hello", compose.getStringExtra("sms_body"));
		// the messaging app sends it and files it under sent
		ContentValues sent = new ContentValues();
		sent.put("address", "01012345678");
		sent.put("body", "hello");
		// Inserting under sent notifies the store's observers, and that is how _onsendmessage is
		// expected to come about.
		screen.getContentResolver().insert(Uri.parse("content://sms/sent"), sent);
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"sms\"", "_onsendmessage", "hello", "01012345678"));

		device(screen, "sms", "Sms", "recvStart", "{}");
		// Up to fifty idle rounds give recvStart time to register before the broadcast below.
		for (int i = 0; i < 50; i++, Thread.sleep(10)) shadowOf(Looper.getMainLooper()).idle();
		// "hi" from 01087654321: an SMS-DELIVER PDU, as the radio hands it over, after the system filed it
		ContentValues inbox = new ContentValues();
		inbox.put("address", "01087654321");
		inbox.put("body", "hi");
		// The inbox row exists before SMS_RECEIVED arrives, so anything the plugin reads from the
		// store on that broadcast already finds it.
		screen.getContentResolver().insert(Uri.parse("content://sms/inbox"), inbox);
		byte[] pdu = hex("00040B811080674523F1000062217121430000" + "02E834");
		// The PDU goes in the pdus extra as a one-element array of byte arrays, the form the
		// platform's SMS_RECEIVED intent uses.
		screen.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu}));
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"sms\"", "_onrecvmessage", "01087654321", "\\\"message\\\":\\\"hi\\\""));
	}

	private static byte[] hex(String text) {
		// Each pair of hex digits becomes one byte, cast to signed: FF gives -1 and 0A gives 10.
		// The integer division drops an odd trailing digit.
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/** The next activity started, other than the permission dialog (null after about two seconds). */
	private static Intent nextStarted() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Up to 200 rounds of 10 ms (about two seconds), idling the main looper between tries.
		for (int i = 0; i < 200; i++) {
			Intent next = app.getNextStartedActivity();
			// Permission request intents are taken off the queue and skipped, so they never hide
			// the activity the test is waiting for.
			if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) return next;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return null;
	}

	private void callDialsOnlyOnceThePermissionIsAllowed(TalrifenActivityExt screen) throws Exception {
		device(screen, "call", "Call", "constructor", "{}");
		device(screen, "call", "Call", "sendCall", "{\"telNo\":\"*123#\",\"bAuto\":true}");
		// With the permission refused, no call may be started within the wait.
		assertTrue(MainScreen.answerPermissions(screen, false));
		assertNull(nextStarted());

		device(screen, "call", "Call", "sendCall", "{\"telNo\":\"*123#\",\"bAuto\":true}");
		assertTrue(MainScreen.answerPermissions(screen, true));
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The # in the number is encoded as %23 in the tel URI, while * is kept as it is.
		assertEquals("tel:*123%23", call.getData().toString());
	}

	private void browserOpensTheUrl(TalrifenActivityExt screen) throws Exception {
		device(screen, "web", "Browser", "constructor", "{}");
		device(screen, "web", "Browser", "open", "{\"url\":\"https://dev-app.example/notice.html\"}");
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://dev-app.example/notice.html", view.getDataString());

		// execBrowser reaches the same view action through the application object instead of a
		// device instance.
		MainScreen.engineCall(screen.getTalrifenApplication(), "execBrowser", "http://dev-app.example/help.html");
		assertEquals("http://dev-app.example/help.html", nextStarted().getDataString());
	}

	private void externalApiFindsInstalledAppsAndHearsThem(TalrifenActivityExt screen) throws Exception {
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(screen, TalrifenActivityExt.class);
		// The running-task list reports the screen as the top activity, for code that asks which
		// activity is in front.
		shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		PackageInfo partner = new PackageInfo();
		partner.packageName = "com.partner.app";
		// Only com.partner.app is installed, so com.missing.app below is not found.
		shadowOf(screen.getPackageManager()).installPackage(partner);
		MainScreen engine = new MainScreen();

		device(screen, "ext", "ExternalAPI", "constructor", "{}");
		device(screen, "ext", "ExternalAPI", "isAccessible", "{\"appID\":\"com.missing.app\"}");
		assertTrue(MainScreen.answerPermissions(screen, true));
		// Asking about an app that is not installed ends in _onerror with code 1601.
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ext\"", "_onerror", "1601"));

		device(screen, "ext", "ExternalAPI", "execExtAPI", "{\"recvID\":\"r1\",\"appID\":\"com.partner.app\",\"apiname\":\"sign\",\"params\":\"a=1\"}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ext\"", "_onsuccess"));
		Intent sent = null;
		// Polls the recorded broadcasts up to 200 times, 10 ms apart; if several match, the last
		// one seen is kept.
		for (int n = 0; n < 200 && sent == null; n++, Thread.sleep(10)) {
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if ("com.partner.app.extAPI".equals(i.getAction())) sent = i;
			}
		}
		assertEquals("sign", sent.getStringExtra("apiname"));
		// The sender extra names the action the partner's answer below is broadcast on.
		assertEquals("com.calnovia.mfcm.extAPI", sent.getStringExtra("sender"));

		// the partner answers
		screen.sendBroadcast(new Intent("com.calnovia.mfcm.extAPI").putExtra("recvID", "r1").putExtra("recvdata", "signed"));
		// The answer carries the same recvID, r1, as the request, and its recvdata must reach the
		// engine in _onrecvdata.
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"ext\"", "_onrecvdata", "signed"));
	}
}
