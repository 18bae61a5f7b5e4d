package com.calnovia.mfcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.talrifen.Talrifen;
import com.calnovia.mfcm.activity.MainActivity;
import com.calnovia.mfcm.activity.TalrifenActivityExt;
import com.talrifen.util.ThreadUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUpDevice() {
		MainScreen.setUpDevice();
	}

	@Test
	public void firstLaunchInstallsTheBundledResourcesAndTheSecondChecksThemAgainstTheServer() throws Exception {
		// first launch, no server: the bootstrap and the archive of assets/archive are installed
		MainScreen engine = new MainScreen();
		ActivityController<TalrifenActivityExt> first = MainScreen.show(MainScreen.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
		assertTrue(Talrifen.getInstance().isInitialized());
		assertNotNull(ThreadUtils.platformThread);
		for (String call : new String[] {"nativeSetup", "nativeStart", "platform thread prepared", "-> onInitialized()", "-> onLoaded()"}) {
			assertNotNull(call, engine.awaitEngine(call));
		}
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
			MainScreen.show(MainScreen.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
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
		Intent next = MainScreen.launch(link);
		assertEquals("Y", MainActivity.sStartQr);
		assertEquals("https://dev.example/nxui/", next.getStringExtra("ProjectURL"));
	}
}
