/*
 * Drives the vibrator, acceleration, geolocation and network device services through the engine's
 * device calls on one opened main screen. Robolectric shadows feed the platform input (a sensor
 * reading, a GPS fix, an active Wi-Fi network) and read back what each service did to the
 * platform. Each helper makes its own MainScreen and waits on it for the SendDeviceEvent messages
 * it expects, checking a success or play event first and then an error or stop event.
 */
package com.calnovia.mfcm;

import static com.calnovia.mfcm.MainScreen.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import com.calnovia.mfcm.activity.TalrifenActivityExt;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import stubserver.StubServer;

/** The device services that read the device's sensors, radios and network. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

	/**
	 * Root of the files the stub server serves in the network check; JUnit creates the folder
	 * before the test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The platform's singletons last as long as the process: one main screen for all the services. */
	@Test
	public void eachServiceAnswersTheEngine() throws Exception {
		TalrifenActivityExt screen = MainScreen.open().get();
		// The checks share one screen but use different device ids (vib, acc, geo and geo2, net),
		// so an event awaited in one check cannot come from another.
		vibratorPlaysThePatternAndStops(screen);
		accelerationReportsTheSensorAndRefusesABadAccuracy(screen);
		geolocationReportsThePositionAndATimeout(screen);
		networkReachesAServedUrlAndNotAMissingOne(screen);
	}

	private void vibratorPlaysThePatternAndStops(TalrifenActivityExt screen) throws Exception {
		MainScreen engine = new MainScreen();
		device(screen, "vib", "Vibrator", "constructor", "{}");
		device(screen, "vib", "Vibrator", "play", "{\"turn\":\"2\",\"delay\":\"0,300\"}");
		assertTrue(MainScreen.answerPermissions(screen, true));
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"vib\"", "_onplay"));
		Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
		// The expected 600 ms is two turns of the 300 ms step in the delay pattern 0,300.
		assertEquals(600, shadowOf(vibrator).getMilliseconds());
		device(screen, "vib", "Vibrator", "stop", "{}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"vib\"", "_onstop"));
		// stop has to cancel the running vibration, which the shadow vibrator reports through
		// isCancelled.
		assertTrue(shadowOf(vibrator).isCancelled());
	}

	private void accelerationReportsTheSensorAndRefusesABadAccuracy(TalrifenActivityExt screen) throws Exception {
		SensorManager sensors = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is registered with the shadow manager before the service is
		// constructed and asked for a reading.
		shadow.addSensor(accelerometer);
		MainScreen engine = new MainScreen();
		device(screen, "acc", "Acceleration", "constructor", "{}");
		device(screen, "acc", "Acceleration", "getCurrentAcceleration", "{\"Accuracy\":\"1\"}");
		// Waits up to 500 × 10 ms, five seconds, for the service to register its listener, because
		// sendSensorEventToListeners reaches only listeners that already exist.
		for (int i = 0; i < 500 && shadow.getListeners().isEmpty(); i++) Thread.sleep(10);
		// The reading x 0, y 5, z 9.8 is expected back with four decimals, as 5.0000 and 9.8000.
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 5f, 9.8f}).build());
		// the one reading comes back whole, not smoothed from zero
		String event = engine.awaitEngine("SendDeviceEvent", "\"acc\"", "_onrecvsuccess", "xpos", "5.0000", "9.8000");
		assertNotNull(event);

		// Accuracy 1 was served above, while watchStart with Accuracy 7 is expected to be refused
		// with 5001.
		device(screen, "acc", "Acceleration", "watchStart", "{\"IntervalTime\":\"100\",\"Accuracy\":\"7\"}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"acc\"", "_onrecverror", "5001"));
	}

	private void geolocationReportsThePositionAndATimeout(TalrifenActivityExt screen) throws Exception {
		LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainScreen engine = new MainScreen();
		device(screen, "geo", "Geolocation", "constructor", "{}");
		device(screen, "geo", "Geolocation", "getCurrentPosition", "{\"Accuracy\":\"1\",\"Timeout\":\"30000\"}");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5665);
		here.setLongitude(126.978);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Idles the main looper every 10 ms, up to 300 times, until the service has put in a GPS
		// request, so the simulated fix has a request to answer.
		for (int i = 0; i < 300 && !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).iterator().hasNext(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(locations).simulateLocation(here);
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"geo\"", "_onrecvsuccess", "37.5665"));

		// The second service, geo2, gets a 300 ms timeout and no fix is simulated for it, so it
		// should end in _onrecverror.
		device(screen, "geo2", "Geolocation", "constructor", "{}");
		device(screen, "geo2", "Geolocation", "getCurrentPosition", "{\"Accuracy\":\"1\",\"Timeout\":\"300\"}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"geo2\"", "_onrecverror"));
	}

	private void networkReachesAServedUrlAndNotAMissingOne(TalrifenActivityExt screen) throws Exception {
		// the device is on Wi-Fi
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the type name the info reports, which newInstance takes no argument for.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// ping.html exists in the served folder and missing.html does not, which gives one URL
		// that answers and one that does not.
		Files.write(new File(folder.getRoot(), "ping.html").toPath(), "ok".getBytes());
		StubServer server = new StubServer(folder.getRoot()).start();
		try {
			MainScreen engine = new MainScreen();
			device(screen, "net", "Network", "constructor", "{}");
			device(screen, "net", "Network", "isReachable", "{\"url\":\"http://dev-app.example/ping.html\"}");
			assertTrue(MainScreen.answerPermissions(screen, true));
			assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"net\"", "_onrecvsuccess", "\\\"availabletype\\\":2"));
			device(screen, "net", "Network", "isReachable", "{\"url\":\"http://dev-app.example/missing.html\"}");
			assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"net\"", "_onrecverror", "6001"));
			// Index 1 is the second request the server saw, so the reachable check must have made
			// exactly one request before it.
			assertEquals("/missing.html", server.getRequests().get(1).path);
		} finally {
			// stop runs in finally, so a failed assertion does not leave the server running.
			server.stop();
		}
	}
}
