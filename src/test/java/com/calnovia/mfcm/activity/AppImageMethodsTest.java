/*
 * Tests, under Robolectric, the image methods that open a chooser and then handle the file the
 * user picks. pick() calls a method through AppMethodsTest.form, waits for the chooser intent and
 * feeds back a result with the picked data, then waits for the form's callback. Pictures are JPEGs
 * written into the device's DCIM folder. The test shares the app's QUALITY_IMAGE_PATH folder
 * across its steps, so the earlier saves set the names the later ones get. It starts and ends with
 * IMAGE_QUALITY_INIT, which the test expects to leave that folder present and empty.
 */
package com.calnovia.mfcm.activity;

import static com.calnovia.mfcm.activity.AppMethodsTest.app;
import static com.calnovia.mfcm.activity.AppMethodsTest.form;
import static com.calnovia.mfcm.activity.AppMethodsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.calnovia.mfcm.MainScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IMAGE_QUALITY, IMAGE_QUALITY_SAVE, IMAGE_QUALITY_SAVE_FILE, IMAGE_QUALITY_SAVE_FILE_02 and IMAGE_QUALITY_INIT with a picked file. */
@RunWith(RobolectricTestRunner.class)
public class AppImageMethodsTest {

	/** A picture in the device's gallery. */
	static Uri picture(String name) throws Exception {
		// Writes into the public DCIM folder, which may not yet exist in the test's storage, so
		// the parent folder is made first.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
		file.getParentFile().mkdirs();
		// A 40 by 30 bitmap filled blue, saved as JPEG at quality 90, so the file decodes as a
		// real image.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(file);
	}

	/** Calls the method, which opens the chooser, and picks the data there as the user would; answers the form's _oncallback. */
	static String pick(String method, Intent data, String... texts) throws Exception {
		form(method, "{}");
		// The method must start an ACTION_CHOOSER intent; started() skips permission requests on
		// the way.
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Made before the result is delivered, so awaitEngine looks only at what the method sends
		// after the pick.
		MainScreen engine = new MainScreen();
		// Hands the chooser's RESULT_OK and the picked data back to the activity as if the user
		// had chosen.
		shadowOf(app()).receiveResult(chooser, TalrifenActivityExt.RESULT_OK, data);
		String line = engine.awaitEngine(texts);
		assertNotNull(method + " answered nothing holding " + String.join(", ", texts), line);
		return line;
	}

	@Test
	public void imageQualityMethods() throws Exception {
		File quality = new File(app().QUALITY_IMAGE_PATH);
		form("IMAGE_QUALITY_INIT", "{}");
		// IMAGE_QUALITY_INIT makes the folder off the test's thread, so this polls up to 500 times
		// at 20 ms, about ten seconds.
		for (int i = 0; i < 500 && !quality.isDirectory(); i++) Thread.sleep(20);
		assertTrue(quality.isDirectory());

		// the picked image as Base64 JPEG
		String line = pick("IMAGE_QUALITY", new Intent().setData(picture("photo.jpg")), "_oncallback", "IMAGE_QUALITY\\\"", "\\\"reason\\\":0");
		// The value sits after returnvalue, its 11 letters plus the 5 characters of the escaped
		// colon and quotes, 16 in all, and ends at the last escaped quote and brace; the text is
		// escaped twice, so each escaped slash is turned back into a slash and each escaped line
		// break from Base64.DEFAULT is removed.
		String value = line.substring(line.indexOf("returnvalue") + 16, line.lastIndexOf("\\\"}")).replace("\\\\/", "/").replace("\\\\n", "");
		byte[] jpeg = Base64.decode(value, Base64.DEFAULT);
		// The first two bytes must be 0xFF and 0xD8, the JPEG start-of-image marker.
		assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
		assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));

		// saved under a time stamp
		line = pick("IMAGE_QUALITY_SAVE", new Intent().setData(picture("photo.jpg")), "_oncallback", "IMAGE_QUALITY_SAVE\\\"", ".jpg");
		// The saved name is fourteen digits followed by .jpg.
		Matcher saved = Pattern.compile("(\\d{14}\\.jpg)").matcher(line);
		assertTrue(line, saved.find());
		assertTrue(new File(quality, saved.group(1)).isFile());

		// saved under its own name, a second time under the next free name; other files copied as they are
		pick("IMAGE_QUALITY_SAVE_FILE", new Intent().setData(picture("photo.jpg")), "_oncallback", "\\\"filename_1\\\":\\\"photo.jpg\\\"");
		// The second save finds photo.jpg already in the folder and gets photo_1.jpg instead.
		pick("IMAGE_QUALITY_SAVE_FILE", new Intent().setData(picture("photo.jpg")), "_oncallback", "\\\"filename_1\\\":\\\"photo_1.jpg\\\"");
		File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
		pdf.getParentFile().mkdirs();
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes("UTF-8"));
		pick("IMAGE_QUALITY_SAVE_FILE_02", new Intent().setData(Uri.fromFile(pdf)), "_oncallback", "\\\"filename_1\\\":\\\"report.pdf\\\"");
		// The PDF is copied unchanged, so its bytes read back as written.
		assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(quality, "report.pdf").toPath()), "UTF-8"));

		// several picked at once
		Intent several = new Intent();
		// Two items, one picture and the earlier PDF, reach the method through ClipData and not
		// through setData.
		ClipData clip = ClipData.newRawUri("files", picture("a.jpg"));
		clip.addItem(new ClipData.Item(Uri.fromFile(pdf)));
		several.setClipData(clip);
		// Items are numbered from filename_0, and report.pdf is already in the folder, so the PDF
		// becomes report_1.pdf.
		pick("IMAGE_QUALITY_SAVE_FILE", several, "_oncallback", "\\\"filename_0\\\":\\\"a.jpg\\\"", "\\\"filename_1\\\":\\\"report_1.pdf\\\"");

		form("IMAGE_QUALITY_INIT", "{}");
		// Polls the same way until the folder holds no files.
		for (int i = 0; i < 500 && quality.list().length > 0; i++) Thread.sleep(20);
		assertEquals(0, quality.list().length);
	}
}
