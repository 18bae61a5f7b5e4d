/*
 * Checks two TalrifenApplication services the engine calls: findClick, which opens a content
 * chooser, copies each picked file into the app's external files folder and reports the copies to
 * the engine as _file_changed, and fileUpDownload, whose GET and POST routes both end in an
 * on_load event. The test answers the chooser and completes the download manager's work through
 * Robolectric shadows. A StubServer serves files from a temporary folder.
 */
package com.calnovia.mfcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.calnovia.mfcm.activity.TalrifenActivityExt;
import com.talrifen.TalrifenApplication;
import com.talrifen.component.FileDownload;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import stubserver.StubServer;

/**
 * The file picker and the downloads the engine asks the main screen for
 * (TalrifenApplication.findClick and fileUpDownload).
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransfersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by the whole class and filled on the first call to screen().
	 */
	private static ActivityController<TalrifenActivityExt> screen;

	/**
	 * The main screen, opened once for the class. Robolectric resets the receivers it registered
	 * after each test, so the checks that rely on them (the download manager's completion) stay in
	 * one test.
	 */
	private static TalrifenActivityExt screen() throws Exception {
		if (screen == null) screen = MainScreen.open();
		return screen.get();
	}

	private static TalrifenApplication app() throws Exception {
		return screen().getTalrifenApplication();
	}

	@Test
	public void findClickSendsThePickedFileAsFileChangedAndDownloadsEndInOnLoad() throws Exception {
		File picked = folder.newFile("receipt.txt");
		Files.write(picked.toPath(), "paid".getBytes(StandardCharsets.UTF_8));

		MainScreen engine = new MainScreen();
		// The chooser is looked for only after the permission has been granted and the main looper
		// has run the work posted after that.
		MainScreen.engineCall(app(), "findClick", false);
		MainScreen.grant(screen());
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(screen()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// the user picks the file
		shadowOf(screen()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertNotNull(engine.awaitEngine("nativeSendTalrifenEvent(\"_file_changed\"", "receipt.txt"));
		File copy = new File(screen().getExternalFilesDir(null), "receipt.txt");
		assertEquals("paid", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
		assertNotNull(engine.awaitEngine("nativeSendTalrifenEvent(\"_file_changed\"", copy.getPath()));
		// two picks of the same name from two folders keep a copy each
		File other = new File(folder.newFolder("scans"), "receipt.txt");
		Files.write(other.toPath(), "refund".getBytes(StandardCharsets.UTF_8));
		// This time the result carries two URIs in ClipData, rather than one through setData.
		MainScreen.engineCall(app(), "findClick", true);
		shadowOf(Looper.getMainLooper()).idle();
		ClipData both = ClipData.newRawUri("files", Uri.fromFile(picked));
		both.addItem(new ClipData.Item(Uri.fromFile(other)));
		Intent picks = new Intent();
		picks.setClipData(both);
		shadowOf(screen()).receiveResult(shadowOf(screen()).getNextStartedActivity(), Activity.RESULT_OK, picks);
		// The second file with the same name is saved with the prefix 1_, and the event lists both
		// copy paths joined by a comma.
		File second = new File(screen().getExternalFilesDir(null), "1_receipt.txt");
		assertNotNull(engine.awaitEngine("nativeSendTalrifenEvent(\"_file_changed\"", copy.getPath() + "," + second.getPath()));
		// The first copy still holds paid, so the same-named file from scans did not overwrite it.
		assertEquals("paid", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
		assertEquals("refund", new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));

		File served = new File(folder.getRoot(), "files/report.txt");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), "quarterly".getBytes(StandardCharsets.UTF_8));
		// Both download routes are expected to leave report.txt in the public Downloads folder.
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		StubServer server = new StubServer(folder.getRoot()).start();
		try {
			// GET: through the system's download manager, which this test plays
			String url = "https://dev-app.example/files/report.txt";
			engine = new MainScreen();
			MainScreen.engineCall(app(), "fileUpDownload", url, null, "X-Token: 42", "", "");
			shadowOf(Looper.getMainLooper()).idle();
			DownloadManager manager = (DownloadManager) screen().getSystemService(Context.DOWNLOAD_SERVICE);
			ShadowDownloadManager shadowManager = Shadow.extract(manager);
			// getLastedId is read right after the call to find the request that was just enqueued.
			long id = FileDownload.getInstance().getLastedId();
			DownloadManager.Request request = shadowManager.getRequest(id);
			assertNotNull("the download was enqueued", request);
			ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
			assertEquals(Uri.parse(url), shadowRequest.getUri());
			// The test does the download manager's work itself: it fetches the URI, writes the
			// bytes to the request's destination, marks the request successful and broadcasts
			// ACTION_DOWNLOAD_COMPLETE with the id.
			try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
				Files.copy(in, new File(shadowRequest.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			screen().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			assertNotNull(engine.awaitEngine("nativeSendFileUpDownEvent(\"on_load\", \"0\", \"" + url + "\")"));
			assertEquals("quarterly", new String(Files.readAllBytes(new File(downloads, "report.txt").toPath()), StandardCharsets.UTF_8));
			// The header line X-Token: 42 is split at the colon, and the value keeps the space
			// that followed it.
			assertEquals(" 42", shadowRequest.getRequestHeaders().get(0).second);

			// POST: the platform downloads the answer itself
			Files.delete(new File(downloads, "report.txt").toPath());
			engine = new MainScreen();
			MainScreen.engineCall(app(), "fileUpDownload", url, "period=Q3", "", "", "");
			assertNotNull(engine.awaitEngine("nativeSendFileUpDownEvent(\"on_load\", \"0\", \"" + url + "\")"));
			assertEquals("quarterly", new String(Files.readAllBytes(new File(downloads, "report.txt").toPath()), StandardCharsets.UTF_8));
			// The last request the server logged is the POST, carrying the text passed as the
			// second argument as its body.
			StubServer.Request post = server.getRequests().get(server.getRequests().size() - 1);
			assertEquals("POST", post.method);
			assertEquals("period=Q3", new String(post.body, StandardCharsets.UTF_8));

			// a URL whose path names no file, with no name from the server: nothing is enqueued
			long last = FileDownload.getInstance().getLastedId();
			MainScreen.engineCall(app(), "fileUpDownload", "https://dev-app.example/", null, "", "", "");
			shadowOf(Looper.getMainLooper()).idle();
			// Comparing getLastedId before and after the call is how the test tells that no
			// request was added.
			assertEquals(last, FileDownload.getInstance().getLastedId());

			// a URL that nothing answers
			String failing = "http://dev-app.example:1/files/report.txt";
			engine = new MainScreen();
			MainScreen.engineCall(app(), "fileUpDownload", failing, "period=Q3", "", "", "");
			// Nothing answers on port 1, so this POST is expected to end in on_load with -1
			// instead of the 0 seen above.
			assertNotNull(engine.awaitEngine("nativeSendFileUpDownEvent(\"on_load\", \"-1\", \"" + failing + "\")"));
		} finally {
			// stop runs in finally, so a failed assertion does not leave the server running.
			server.stop();
		}
	}
}
