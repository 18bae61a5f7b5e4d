/*
 * Tests, under Robolectric, the app methods a form calls, each sent as JSON to execDeviceAPI on
 * the main screen's application with the id so1 and the div StandardObject. app() opens the main
 * screen once per test and sends the form's constructor call first; @Before clears the controller
 * so each test opens its own screen. Answers are read with MainScreen.awaitEngine, started
 * activities with started(), and the tests act as the user by delivering activity results,
 * granting permissions and clicking dialog buttons. One test serves DeviceInfo and ApkDownload
 * from a StubServer on a temporary folder and stops it in a finally block.
 */
package com.calnovia.mfcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.calnovia.mfcm.MainScreen;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The app's methods as a form calls them: JavaScriptInterface.exec → StandardObject → TalrifenActivityExt.callMethod. */
@RunWith(RobolectricTestRunner.class)
public class AppMethodsTest {

	/**
	 * Gives each test a new empty folder, used here for the StubServer's files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Kept static so the static helpers, which AppImageMethodsTest also uses, reach the same
	 * screen.
	 */
	private static ActivityController<TalrifenActivityExt> screen;

	/** Robolectric gives each test an application of its own: each opens the main screen anew. */
	@Before
	public void closed() {
		// Without this, a test would reuse a controller from an earlier test's application.
		screen = null;
	}

	/** The running main screen, opened once for the class (the platform's singletons live as long as the process). */
	static TalrifenActivityExt app() throws Exception {
		if (screen == null) {
			screen = MainScreen.open();
			// A null params leaves the "params" key out of the call's JSON.
			form("constructor", null);
		}
		return screen.get();
	}

	static ActivityController<TalrifenActivityExt> controller() throws Exception {
		// Opens the screen first if needed, so the controller returned is never null.
		app();
		return screen;
	}

	/** Calls the app method as a form does; the answer awaits what the engine stand-in receives after the call. */
	static MainScreen form(String method, String params) throws Exception {
		MainScreen engine = new MainScreen();
		// For form("QRSTATUS", "{}") this sends
		// {"id":"so1","div":"StandardObject","method":"QRSTATUS","params":{}}; params are pasted
		// in raw, so they must be valid JSON text.
		MainScreen.engineCall(screen.get().getTalrifenApplication(), "execDeviceAPI", "{\"id\":\"so1\",\"div\":\"StandardObject\",\"method\":\""
				+ method + "\"" + (params == null ? "" : ",\"params\":" + params) + "}");
		return engine;
	}

	/** The form's _oncallback after the call, holding all the texts. */
	static String callback(String method, String params, String... texts) throws Exception {
		// Puts "_oncallback" ahead of the caller's texts; two texts give an array of three.
		String[] all = new String[texts.length + 1];
		all[0] = "_oncallback";
		System.arraycopy(texts, 0, all, 1, texts.length);
		// The MainScreen is made inside form() before the call, so only what follows the call is
		// searched.
		String line = form(method, params).awaitEngine(all);
		assertNotNull(method + " answered no _oncallback holding " + String.join(", ", texts), line);
		return line;
	}

	/** The next activity the main screen starts (the plugin runs on its own thread). */
	static Intent started() throws Exception {
		// Tries up to 500 times, 20 ms apart, about ten seconds, idling the main looper each time,
		// because the plugin starts activities from its own thread.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app()).getNextStartedActivity();
			// Permission requests are taken off the queue and passed over, so the next other
			// intent is returned.
			if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) return next;
			Thread.sleep(20);
		}
		throw new AssertionError("no activity started");
	}

	@Test
	public void mapsAndPlaces() throws Exception {
		app();
		// Slashes arrive escaped twice in the callback, so the expected path is written with
		// escaped slashes.
		callback("NaverMapCall", "{\"search\":\"Seoul\"}", "maps\\\\/search\\\\/Seoul", "\\\"reason\\\":0");
		assertEquals("https://www.google.co.kr/maps/search/Seoul", started().getDataString());
		callback("NaverMapCall_02", "{\"param1\":\"37.5\",\"param2\":\"127.0\"}", "lat=37.5&lng=127.0\\\"");
		// Both coordinates are passed through unchanged into the query string.
		assertEquals("https://m.map.naver.com/?dlevel8&lat=37.5&lng=127.0", started().getDataString());
		// a missing parameter: the JSONException's message, as callMethod's catch sends it
		callback("NaverMapCall", "{}", "callMethod:No value for search", "\\\"reason\\\":-1");

		// the host's last known location
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.566);
		here.setLongitude(126.978);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The GPS provider is enabled and given a last known location, so the answer holds these
		// coordinates.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		callback("NaverMapCall_GPS", "{}", "37.566", "126.978");
		// back from the location settings without the location permission: it is asked for again
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Kept so the next check can tell that a new request was made, not the old one seen again.
		Object asked = shadowOf(app()).getLastRequestedPermission();
		// Sends a cancelled result for request code 101, which the test treats as the return from
		// the location settings.
		app().onActivityResult(101, TalrifenActivityExt.RESULT_CANCELED, null);
		assertNotSame(asked, shadowOf(app()).getLastRequestedPermission());
		// The new request uses request code 1100.
		assertEquals(1100, shadowOf(app()).getLastRequestedPermission().requestCode);
		// Grants the pending permission so the calls that follow are not held up by it.
		MainScreen.grant(app());

		// this host's geocoder knows no address: the form gets the failure, once (the toast goes to the UI thread)
		MainScreen address = form("NaverMapCall_ChangeAddr", "{\"param1\":\"37.566\",\"param2\":\"126.978\"}");
		// The answer holds reason -1 and the failure text as its returnvalue.
		assertNotNull(address.awaitEngine("_oncallback", "NaverMapCall_ChangeAddr", "\\\"reason\\\":-1,\\\"returnvalue\\\":\\\"주소 조회 실패.\\\""));
		// Splitting with limit -1 keeps empty trailing pieces, so the count is pieces minus one;
		// text holding one _oncallback splits into 2 pieces, giving 1.
		assertEquals(1, address.received().split("_oncallback", -1).length - 1);

		// NAVERMAPPRJ's screen result reaches the form
		form("NAVERMAPPRJ", "{\"mapurl\":\"https://map.example/prj\"}");
		Intent map = started();
		// The method must start NavermapPrjActivity.
		assertEquals(NavermapPrjActivity.class.getName(), map.getComponent().getClassName());
		MainScreen engine = new MainScreen();
		// The result carries rstCode "200" and an empty rstMsg, and the form's callback must hold
		// that rstCode.
		shadowOf(app()).receiveResult(map, TalrifenActivityExt.RESULT_OK, new Intent().putExtra("rstCode", "200").putExtra("rstMsg", ""));
		assertNotNull(engine.awaitEngine("_oncallback", "NAVERMAPPRJ", "\\\"rstCode\\\":\\\"200\\\""));
	}

	@Test
	public void deviceInfoQrStatusAndTheAppsOwnInstall() throws Exception {
		app();
		File site = folder.newFolder("site");
		// The site serves android_version.xml with version code 99 and an APK from the test
		// resources that the test expects to have version code 99.
		new File(site, "android").mkdirs();
		Files.write(new File(site, "android/android_version.xml").toPath(),
				"<?xml version=\"1.0\"?><VERSION><VERSION_CODE>99</VERSION_CODE></VERSION>".getBytes("UTF-8"));
		try (InputStream apk = getClass().getResourceAsStream("mfcm-99.apk")) {
			Files.copy(apk, new File(site, "android/com.calnovia.mfcm.apk").toPath());
		}
		StubServer server = new StubServer(site).start();
		try {
			// updateYn is Y and serverVer is 99 here because the served version file holds 99.
			callback("DeviceInfo", "{}", "\\\"svcid\\\":\\\"DeviceInfo\\\"", "\\\"updateYn\\\":\\\"Y\\\"", "\\\"serverVer\\\":99", "\\\"device_model\\\"");
			// The QR status given back is MainActivity.sStartQr.
			callback("QRSTATUS", "{}", "\\\"qrstatus\\\":\\\"" + MainActivity.sStartQr + "\\\"", "\\\"rstCode\\\":\\\"200\\\"");

			form("AppDelete", "{}");
			Intent delete = started();
			assertEquals(Intent.ACTION_DELETE, delete.getAction());
			// The uninstall intent names this app's own package.
			assertEquals("package:com.calnovia.mfcm", delete.getDataString());

			form("ApkDownload", "{}");
			Intent install = started();
			assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
			// The server's last request must be the APK's path.
			assertEquals("/android/com.calnovia.mfcm.apk", server.getRequests().get(server.getRequests().size() - 1).path);
			File apk = new File(Environment.getExternalStorageDirectory(), "mfcm/com.calnovia.mfcm.apk");
			// The downloaded file under mfcm in external storage must be an APK with version code
			// 99, read back through the package manager.
			assertEquals(99, app().getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).versionCode);
		} finally {
			// In finally, so the server is stopped even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void otherApps() throws Exception {
		app();
		form("movFilePlay", "{\"filePath\":\"https://files.example/movie.mp4\"}");
		// The file path is passed on as the started intent's data.
		assertEquals("https://files.example/movie.mp4", started().getDataString());

		form("KakaoSend", "{\"name\":\"Kim\",\"number\":\"01012345678\",\"msg\":\"hello\"}");
		Intent kakao = started();
		assertEquals("com.kakao.talk", kakao.getPackage());
		// The message goes to the named package as EXTRA_TEXT.
		assertEquals("hello", kakao.getStringExtra(Intent.EXTRA_TEXT));
		form("SmsSend", "{\"name\":\"Kim\",\"number\":\"01012345678\",\"msg\":\"hello\"}");
		Intent sms = started();
		assertEquals("sms:01012345678", sms.getDataString());
		// The number becomes an sms: URI and the message travels in the sms_body extra.
		assertEquals("hello", sms.getStringExtra("sms_body"));

		for (String pkg : new String[] {"com.hdelv.hht", "io.kodular.example_user.Manual_KOR", "com.hyundaielevator.miritool", "de.rwth_aachen.phyphox"}) {
			// Registers each of these four packages, so their apps count as installed on this
			// device.
			install(pkg);
		}
		// User fields shared by several calls, spliced into each call's JSON object.
		String user = "\"USER_ID\":\"u1\",\"USER_NM\":\"Kim\",\"LAST_LOGIN\":\"20240101\",\"EXPERT_YN\":\"Y\",\"USE_YN\":\"Y\"";
		form("SmartHTT", "{" + user + ",\"USER_MBPN\":\"010\",\"USER_PWD\":\"pw\",\"START_APP\":\"A\",\"CONTROL_YN\":\"N\",\"ZUSER_YN\":\"N\"}");
		Intent hht = started();
		assertEquals("com.hdelv.hht", hht.getComponent().getPackageName());
		assertEquals("u1", hht.getStringExtra("USER_ID"));
		callback("SmartTSA", "{\"COUNTRY_CODE\":\"KR\"}", "\\\"svcid\\\":\\\"SmartTSA\\\"", "\\\"reason\\\":0");
		// The class name is the package plus ".MainScreen", the main activity install() registers.
		assertEquals("io.kodular.example_user.Manual_KOR.MainScreen", started().getComponent().getClassName());
		callback("SmartTSAkor", "{}", "\\\"svcid\\\":\\\"SmartTSAkor\\\"", "\\\"reason\\\":0");
		assertEquals("io.kodular.example_user.Manual_KOR.MainScreen", started().getComponent().getClassName());
		form("MiriTOOL", "{" + user + ",\"COMPANY_TYPE\":\"C\",\"MIRIEXPERT_YN\":\"N\"}");
		// Only the start of the URI is checked; more query fields follow.
		assertTrue(started().getDataString().startsWith("miritool://?company_type=C&user_id=u1&user_nm=Kim"));
		form("EVEAPP", "{" + user + ",\"SYSTEM_ID\":\"S1\"}");
		assertEquals("hmm://eleanalysis/?user_id=u1&user_nm=Kim&last_login=20240101&system_id=S1", started().getDataString());

		// a manual app that is not there: the user is told to ask for it
		form("SmartTSA", "{\"COUNTRY_CODE\":\"VN\"}");
		// The dialog is shown through the main looper, so the test idles and polls up to 500
		// times.
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The dialog's title is the name of the package the user must ask for, which install()
		// never registered.
		assertEquals("appinventor.ai_example_user.KOREA_APP", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * Registers a package with the shadow package manager and gives it a main activity, pkg +
	 * ".MainScreen", with a MAIN and LAUNCHER filter, so the package has a launchable entry.
	 */
	private static void install(String pkg) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app().getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".MainScreen");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	@Test
	public void pickersNotifyAndResume() throws Exception {
		app();
		// The MainScreen form() returns is kept, so the callback sent after the click is still
		// awaited.
		MainScreen engine = form("ShowTimePicker", "{\"hour\":\"9\",\"minute\":\"30\"}");
		// The picker appears through the main looper, so the test idles and polls until it is the
		// latest dialog.
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof TimePickerDialog); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		// Pressing OK without changing the picker sends back the hour and minute it was given.
		assertNotNull(engine.awaitEngine("_oncallback", "\\\"hour\\\":\\\"9\\\"", "\\\"minute\\\":\\\"30\\\""));

		engine = form("ShowDatePicker", "{\"year\":\"2024\",\"month\":\"3\",\"day\":\"15\"}");
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof DatePickerDialog); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// The year, month and day come back as given.
		assertNotNull(engine.awaitEngine("_oncallback", "\\\"year\\\":\\\"2024\\\"", "\\\"month\\\":\\\"3\\\"", "\\\"day\\\":\\\"15\\\""));

		// ShowNotify: the notification on the channel the main screen made, and a missing message answered
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The main screen must already have made this channel with high importance.
		assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("primary_notification_channel").getImportance());
		form("ShowNotify", "{\"title\":\"Visit\",\"message\":\"Check the door\"}");
		// The notification is posted off the test's thread, so the count is polled.
		for (int i = 0; i < 500 && shadowOf(notifications).size() == 0; i++) Thread.sleep(20);
		assertEquals("Check the door", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		// A call without the message key answers with the JSONException's message.
		callback("ShowNotify", "{\"title\":\"t\"}", "callMethod:No value for message");

		engine = new MainScreen();
		// Pausing and resuming the screen must send the form so1 an _onresume with reason 0.
		controller().pause().resume();
		assertNotNull(engine.awaitEngine("so1", "_onresume", "\\\"reason\\\":0"));
	}
}
