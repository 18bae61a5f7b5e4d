package com.calnovia.mfcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenResourceManager;
import com.calnovia.mfcm.activity.MainActivity;
import com.calnovia.mfcm.activity.TalrifenActivityExt;
import com.talrifen.util.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
 * them against the server. When the server has a newer version, the next launch asks with the
 * update dialog, downloads and unzips it and starts with the new files (at once, without asking,
 * when the app's config forces updates; with the download-fail dialog when the server can't give the
 * archive). It prints each activity that starts and each dialog, next to the lines of the engine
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

	@Test
	public void aNewerVersionOnTheServerIsAskedForDownloadedAndStartedWithTheNewFiles() throws Exception {
		File project = firstLaunchThenServeVersion2("asked", true);
		StubServer server = new StubServer(folder.getRoot()).start();
		try {
			MainScreen engine = new MainScreen();
			MainScreen.show(MainScreen.launch(launcherIntent()));
			assertEquals(Arrays.asList(string(R.string.needupdate)), MainScreen.dialogs);
			assertEquals("/nxui/_android_/Run.zip", server.getRequests().get(1).path);
			assertNotNull(engine.awaitEngine("-> onLoaded()"));
		} finally {
			server.stop();
		}
		assertEquals("// MFCM 2, asked", read(new File(project, "MFCM.xadl.js")));
		assertEquals("// Main form, asked", read(new File(project, "Form/Main.xfdl.js")));
		// the resource list the update wrote reads back on the next launch
		TalrifenResourceManager.Resource resource = TalrifenResourceManager.getInstance().parseResource(new File(project, "resource.xml"));
		assertTrue(resource.getAppFiles().get("Run.zip").containsKey("Form/Main.xfdl.js"));
	}

	@Test
	public void anUpdateForcedByTheConfigDownloadsWithoutAsking() throws Exception {
		File project = firstLaunchThenServeVersion2("forced", true);
		StubServer server = new StubServer(folder.getRoot()).start();
		Talrifen.getInstance().getConfig().getUpdatorConfig().setForce(true);
		try {
			MainScreen.show(MainScreen.launch(launcherIntent()));
			assertTrue(MainScreen.dialogs.isEmpty());
		} finally {
			Talrifen.getInstance().getConfig().getUpdatorConfig().setForce(false);
			server.stop();
		}
		assertEquals("// MFCM 2, forced", read(new File(project, "MFCM.xadl.js")));
	}

	@Test
	public void aBootstrapWithoutADeploySectionStillUpdates() throws Exception {
		File project = firstLaunchThenServeVersion2("nodeploy", true);
		File served = new File(folder.getRoot(), "nxui/_android_/start_android.json");
		Files.write(served.toPath(), read(served).replaceAll(",\\s*\"deploy\": \\{\\}", "").getBytes(StandardCharsets.UTF_8));
		StubServer server = new StubServer(folder.getRoot()).start();
		Talrifen.getInstance().getConfig().getUpdatorConfig().setForce(true);
		try {
			MainScreen.show(MainScreen.launch(launcherIntent()));
		} finally {
			Talrifen.getInstance().getConfig().getUpdatorConfig().setForce(false);
			server.stop();
		}
		assertEquals("// MFCM 2, nodeploy", read(new File(project, "MFCM.xadl.js")));
	}

	@Test
	public void anArchiveTheServerCannotGiveShowsTheDownloadFailDialog() throws Exception {
		File project = firstLaunchThenServeVersion2("failed", false);
		StubServer server = new StubServer(folder.getRoot()).start();
		try {
			assertNull(MainScreen.run(launcherIntent()));
			assertEquals(Arrays.asList(string(R.string.needupdate), string(R.string.updateFail)), MainScreen.dialogs);
		} finally {
			server.stop();
		}
		assertNotEquals("// MFCM 2, failed", read(new File(project, "MFCM.xadl.js")));
	}

	@Test
	public void anEngineResourceOnTheServerIsDownloadedAndHandedToThePackageInstallerOnceInstallsAreAllowed() throws Exception {
		byte[] apk;
		try (InputStream in = MainActivity.class.getResourceAsStream("mfcm-99.apk")) {
			apk = in.readAllBytes();
		}
		serveEngine("99", apk);
		StubServer server = new StubServer(folder.getRoot()).start();
		Intent installer;
		try {
			// installs from this app are not yet allowed: the snackbar's OK opens the settings screen
			installer = MainScreen.run(launcherIntent());
			assertEquals(2, MainScreen.dialogs.size());
			assertEquals(string(R.string.needupdate), MainScreen.dialogs.get(0));
			assertEquals("/nxui/_android_/mfcm-99.apk", server.getRequests().get(2).path);
		} finally {
			server.stop();
		}
		File downloaded = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "mfcm-99.apk");
		assertTrue(Arrays.equals(apk, Files.readAllBytes(downloaded.toPath())));
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.calnovia.mfcm.fileprovider", downloaded), installer.getData());
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void anEngineResourceAtTheAppsOwnVersionIsNotDownloaded() throws Exception {
		serveEngine("12.0", new byte[] {1});
		StubServer server = new StubServer(folder.getRoot()).start();
		try {
			MainScreen.launch(launcherIntent());
			for (StubServer.Request request : server.getRequests()) {
				assertNotEquals("/nxui/_android_/mfcm-12.0.apk", request.path);
			}
		} finally {
			server.stop();
		}
	}

	/** Serves version 2 with an Engine resource of that version beside it. */
	private void serveEngine(String version, byte[] apk) throws Exception {
		firstLaunchThenServeVersion2("engine", true);
		File served = new File(folder.getRoot(), "nxui/_android_/start_android.json");
		Files.write(served.toPath(), read(served).replace("\"failpass\": \"false\"}", "\"failpass\": \"false\"}, {\"type\": \"Engine\", \"file\": \"mfcm-"
				+ version + ".apk\", \"version\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(served.getParentFile(), "mfcm-" + version + ".apk").toPath(), apk);
	}

	private static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/**
	 * The first launch installs the bundled version 1; then the server folder gets a bootstrap whose
	 * Run.zip is version 2, with a changed startup script and a new form that tell the marker (and the
	 * archive itself, when asked). Answers the installed project folder.
	 */
	private File firstLaunchThenServeVersion2(String marker, boolean archive) throws Exception {
		ActivityController<TalrifenActivityExt> first = MainScreen.show(MainScreen.launch(launcherIntent()));
		File project = new File(first.get().getTalrifenApplication().getResourceManager().getLocalProjectPath());
		first.pause().stop().destroy();

		File bootstrap = new File(folder.getRoot(), "nxui/_android_/start_android.json");
		bootstrap.getParentFile().mkdirs();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("archive/start_android.json")) {
			Files.write(bootstrap.toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("\"version\": \"1\"", "\"version\": \"2\"").getBytes(StandardCharsets.UTF_8));
		}
		if (archive) {
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(bootstrap.getParentFile(), "Run.zip")))) {
				String[][] entries = {
						{"Include_Files.txt", "MFCM::MFCM.xadl, MFCM.xadl.js\nForm::Main.xfdl, Form/Main.xfdl.js\n"},
						{"MFCM.xadl.js", "// MFCM 2, " + marker},
						{"Form/Main.xfdl.js", "// Main form, " + marker}};
				for (String[] entry : entries) {
					zip.putNextEntry(new ZipEntry(entry[0]));
					zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return project;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
