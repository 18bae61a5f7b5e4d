package com.calnovia.mfcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.talrifen.Talrifen;
import com.calnovia.mfcm.activity.MainActivity;
import com.calnovia.mfcm.activity.TalrifenActivityExt;
import com.talrifen.deviceAPI.BluetoothLEAdapterService;
import com.talrifen.util.ThreadUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * The test of the launch, and the start command (README, "Start"): runs the app under Robolectric
 * as a device would, from the launcher intent through the update to the startup activity with the
 * engine stand-in loaded, twice: the first launch installs the bundled resources, the second checks
 * them against the server. It prints each activity that starts, next to the lines of the engine
 * stand-in, and saves a picture of each screen under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** The process's own standard output, which the engine stand-in writes to as well. */
	private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private int screen = 0;

	@Before
	public void setUpDevice() {
		// what a device has: a device name, a signed install, and the Bluetooth LE service the startup activity binds
		Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "device_name", "Robolectric");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] {new Signature("0102")};
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLEAdapterService.class),
				Robolectric.setupService(BluetoothLEAdapterService.class).onBind(null));
	}

	@Test
	public void firstLaunchInstallsTheBundledResourcesAndTheSecondChecksThemAgainstTheServer() throws Exception {
		// first launch, no server: the bootstrap and the archive of assets/archive are installed
		ActivityController<TalrifenActivityExt> first = show(launch());
		assertTrue(Talrifen.getInstance().isInitialized());
		assertNotNull(ThreadUtils.platformThread);
		File project = new File(first.get().getTalrifenApplication().getResourceManager().getLocalProjectPath());
		for (String installed : new String[] {"start.json", "ArchiveInfo.xml", "resource.xml", "MFCM.xadl.js"}) {
			assertTrue(installed, new File(project, installed).isFile());
		}
		first.pause().stop().destroy();

		// second launch: the update check reads the bootstrap URL, which has the installed version
		File bootstrap = new File(folder.getRoot(), "nxui/_android_/start_android.json");
		bootstrap.getParentFile().mkdirs();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("archive/start_android.json")) {
			Files.copy(in, bootstrap.toPath());
		}
		StubServer server = new StubServer(folder.getRoot()).start();
		try {
			show(launch());
			assertEquals(1, server.getRequests().size());
			assertEquals("/nxui/_android_/start_android.json", server.getRequests().get(0).path);
		} finally {
			server.stop();
		}
	}

	@Test
	public void aLinkLaunchIsMarkedAndItsBootstrapUrlKeepsTheDefaultProject() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mfcmdevandr://open"))
				.putExtra("bootstrapURL", "https://dev-app.example/nxui/_android_/start_android.json");
		Intent next = launch(link);
		assertEquals("Y", MainActivity.sStartQr);
		assertEquals("https://dev.example/nxui/", next.getStringExtra("ProjectURL"));
	}

	/** Starts the launcher activity and runs it until it starts the startup activity. */
	private Intent launch() throws Exception {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private Intent launch(Intent intent) throws Exception {
		intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		OUT.println("start: " + intent.getComponent().getClassName());
		Activity launcher = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		picture(launcher);
		Intent next = null;
		for (int i = 0; i < 600 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(launcher).getNextStartedActivity();
			if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				grant(launcher);
				next = null;
			}
			if (next == null) Thread.sleep(10);
		}
		assertNotNull("the launcher did not start the startup activity", next);
		return next;
	}

	/** Starts the startup activity and runs it until the engine has initialised and loaded the application. */
	private ActivityController<TalrifenActivityExt> show(Intent intent) throws Exception {
		OUT.println("start: " + intent.getComponent().getClassName());
		ActivityController<TalrifenActivityExt> controller = Robolectric.buildActivity(TalrifenActivityExt.class, intent).setup();
		Looper platform = ThreadUtils.platformHandler.getLooper();
		for (int i = 0; i < 100 && !controller.get().getTalrifenApplication().isInitialized(); i++) {
			shadowOf(platform).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(platform).idle();
		assertTrue(controller.get().getTalrifenApplication().isInitialized());
		grant(controller.get());
		shadowOf(Looper.getMainLooper()).idle();
		// onLoaded leaves the cache commit it schedules on the platform thread
		assertTrue(shadowOf(platform).getNextScheduledTaskTime().toMillis() > 0);
		picture(controller.get());
		return controller;
	}

	/** Answers the permission request on screen as a user would: allows all of it. */
	private void grant(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null) return;
		OUT.println("permissions allowed: " + String.join(", ", request.requestedPermissions));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	private void picture(Activity activity) throws Exception {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/start/" + (++screen) + "-" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		OUT.println("screen: " + file);
	}
}
