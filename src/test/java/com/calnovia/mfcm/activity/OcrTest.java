package com.calnovia.mfcm.activity;

import static com.calnovia.mfcm.activity.AppMethodsTest.app;
import static com.calnovia.mfcm.activity.AppMethodsTest.form;
import static com.calnovia.mfcm.activity.AppMethodsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.calnovia.mfcm.MainScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** OcrInit, OcrCamera, OcrGallery, OcrDataSend and OcrImageDelete through StandardObject, with the OCR data from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OcrTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Calls OcrInit and lets the download (if any) finish: answers whether the OCR data is there. */
	private static boolean ocrInit(int requestsBefore, StubServer server) throws Exception {
		SharedPreferences prefs = app().getSharedPreferences("OCR_DATA", 0);
		prefs.edit().remove("OCR_FILE_YN").commit();
		form("OcrInit", "{}");
		for (int i = 0; i < 500 && !prefs.contains("OCR_FILE_YN") && !(server.getRequests().size() == requestsBefore && i > 100); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return prefs.getBoolean("OCR_FILE_YN", false);
	}

	@Test
	public void ocrDataImagesAndRecognition() throws Exception {
		app();
		File site = folder.newFolder("site");
		StubServer server = new StubServer(site).start();
		try {
			// no OCR data on the server: the download fails, the data stays missing
			assertFalse(ocrInit(0, server));
			assertEquals("/selvy/selvy.zip", server.getRequests().get(0).path);

			new File(site, "selvy").mkdirs();
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(site, "selvy/selvy.zip")))) {
				zip.putNextEntry(new ZipEntry("roms/"));
				zip.putNextEntry(new ZipEntry("roms/model.dat"));
				zip.write("ocr model".getBytes("UTF-8"));
			}
			File selvy = new File(Environment.getExternalStorageDirectory(), "selvy");
			assertTrue(ocrInit(1, server));
			assertEquals(2, server.getRequests().size());
			assertEquals("ocr model", new String(Files.readAllBytes(new File(selvy, "roms/model.dat").toPath()), "UTF-8"));

			// already there: initialised without downloading
			app().getSharedPreferences("OCR_DATA", 0).edit().putBoolean("OCR_FILE_YN", true).commit();
			form("OcrInit", "{}");
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, server.getRequests().size());
		} finally {
			server.stop();
		}

		// OcrCamera: the camera writes the picture the chooser's camera intent names; the recogniser
		// (the stand-in recognises nothing) runs and OcrDataSend answers the form with what it found
		form("OcrCamera", "{\"POSID_VAL\":\"P1\",\"CH_VAL\":\"0\",\"CUR_VAL\":\"12\"}");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		File[] shots = app().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		File shot = shots[shots.length - 1];
		for (File f : shots) if (f.lastModified() > shot.lastModified()) shot = f;
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(shot)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MainScreen engine = new MainScreen();
		shadowOf(app()).receiveResult(chooser, TalrifenActivityExt.RESULT_OK, null);
		assertNotNull(engine.awaitEngine("_oncallback", "OcrDataSend", "\\\"reason\\\":0", "\\\"ocr\\\"", "fail"));

		// OcrGallery: a picture picked in the gallery
		form("OcrGallery", "{\"POSID_VAL\":\"P2\"}");
		chooser = started();
		engine = new MainScreen();
		shadowOf(app()).receiveResult(chooser, TalrifenActivityExt.RESULT_OK, new Intent().setData(AppImageMethodsTest.picture("meter.jpg")));
		assertNotNull(engine.awaitEngine("_oncallback", "OcrDataSend", "\\\"reason\\\":0", "\\\"ocr\\\"", "fail"));

		// OcrImageDelete empties the folder of the recognised field images
		File images = new File(app().SELVY_IMAGE_PATH);
		images.mkdirs();
		Files.write(new File(images, "20240101_P1_field.jpg").toPath(), new byte[] {1});
		form("OcrImageDelete", "{}");
		for (int i = 0; i < 500 && images.list().length > 0; i++) Thread.sleep(20);
		assertEquals(0, images.list().length);
	}
}
