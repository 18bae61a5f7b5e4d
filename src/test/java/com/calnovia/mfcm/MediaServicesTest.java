package com.calnovia.mfcm;

import static com.calnovia.mfcm.MainScreen.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.calnovia.mfcm.activity.TalrifenActivityExt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The camera takes a picture (or is cancelled), the picker and the file dialog return one, Sound loads and plays an audio file. */
@RunWith(RobolectricTestRunner.class)
public class MediaServicesTest {

	/** The platform's singletons last as long as the process: one main screen for all the services. */
	@Test
	public void eachServiceAnswersTheEngine() throws Exception {
		// The camera runs first because the file dialog relies on the camera and media permissions
		// it gets allowed.
		TalrifenActivityExt screen = MainScreen.open().get();
		cameraSavesThePictureOrReportsTheCancel(screen);
		soundLoadsAndPlaysAFile(screen);
		imagePickerReturnsThePickedPicture(screen);
		fileDialogReturnsTheFileTakenOrNone(screen);
	}

	private void fileDialogReturnsTheFileTakenOrNone(TalrifenActivityExt screen) throws Exception {
		// A new MainScreen records the events file's length now, so awaitEngine only matches lines
		// written after this point; both open calls share it.
		MainScreen engine = new MainScreen();
		device(screen, "fd", "FileDialog", "constructor", "{}");
		// its permissions (camera, media) were allowed for the camera
		device(screen, "fd", "FileDialog", "open", "{\"constOpenMode\":1,\"strFileName\":\"\",\"accept\":\"\"}");
		Intent chooser = started(screen, Intent.ACTION_CHOOSER);
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		// The expected texts carry backslash-escaped quotes because the event's JSON payload is
		// itself quoted inside the line; a cancelled chooser must report reason 0.
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"fd\"", "_onclose", "\\\"reason\\\":0"));

		// the user takes a picture from the chooser's camera entry
		device(screen, "fd", "FileDialog", "open", "{\"constOpenMode\":1,\"strFileName\":\"\",\"accept\":\"\"}");
		chooser = started(screen, Intent.ACTION_CHOOSER);
		// The chooser's first initial intent is taken as the camera entry, and its EXTRA_OUTPUT
		// uri is written as a camera app would write it.
		Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		try (OutputStream out = screen.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		// The cancel line from the first open is also an _onclose for "fd", so "fullpath" is what
		// selects the second one.
		String closed = engine.awaitEngine("SendDeviceEvent", "\"fd\"", "_onclose", "fullpath");
		assertNotNull(closed);
		// The regex captures the text between the escaped fullpath key and the next escaped quote;
		// the replace then turns backslash-escaped slashes back into plain ones before the file is
		// checked.
		String path = closed.replaceAll(".*\\\\\"fullpath\\\\\":\\\\\"(.+?)\\\\\".*", "$1").replace("\\\\/", "/");
		assertTrue(path, new File(path).length() > 0);
	}

	private void imagePickerReturnsThePickedPicture(TalrifenActivityExt screen) throws Exception {
		// A 30 by 20 blue JPEG, so the width of 30 checked below shows that the saved copy is this
		// picture.
		File jpeg = new File(screen.getExternalFilesDir(null), "gallery.jpg");
		Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		try (OutputStream out = new FileOutputStream(jpeg)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MainScreen engine = new MainScreen();
		String open = "{\"quality\":\"90\",\"width\":\"0\",\"height\":\"0\",\"encodingType\":\"jpg\",\"gettype\":\"url\"}";
		device(screen, "pick", "ImagePicker", "constructor", "{}");
		device(screen, "pick", "ImagePicker", "open", open);
		Intent chooser = started(screen, Intent.ACTION_CHOOSER);
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		// A cancelled picker is reported as _onerror, not as a success with no file.
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"pick\"", "_onerror"));

		device(screen, "pick", "ImagePicker", "open", open);
		chooser = started(screen, Intent.ACTION_CHOOSER);
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		String picked = engine.awaitEngine("SendDeviceEvent", "\"pick\"", "_onsuccess");
		assertNotNull(picked);
		// The filename is captured up to the next backslash, and the copy is looked up under
		// _resource_/_devicepics_ of the project folder.
		String name = picked.replaceAll(".*\\\\\"filename\\\\\":\\\\\"([^\\\\]+)\\\\\".*", "$1");
		Bitmap saved = BitmapFactory.decodeFile(screen.getTalrifenApplication().getResourceManager().getLocalProjectPath() + "/_resource_/_devicepics_/" + name);
		assertEquals(30, saved.getWidth());

		// a first request without gettype answers with the picture's data
		device(screen, "pick2", "ImagePicker", "constructor", "{}");
		// Without gettype, the success event must carry "imagedata" instead of a file name.
		device(screen, "pick2", "ImagePicker", "open", "{\"quality\":\"90\",\"width\":\"0\",\"height\":\"0\",\"encodingType\":\"jpg\"}");
		shadowOf(screen).receiveResult(started(screen, Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"pick2\"", "_onsuccess", "imagedata"));
	}

	/** The next activity the screen starts for the action (null after about three seconds). */
	private static Intent started(TalrifenActivityExt screen, String action) throws Exception {
		// 300 rounds of 10 ms give about three seconds; a started intent for any other action is
		// taken off the queue and dropped.
		for (int i = 0; i < 300; i++) {
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null && action.equals(next.getAction())) return next;
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return null;
	}

	private void cameraSavesThePictureOrReportsTheCancel(TalrifenActivityExt screen) throws Exception {
		MainScreen engine = new MainScreen();
		String takePicture = "{\"quality\":\"90\",\"width\":\"0\",\"height\":\"0\",\"encodingType\":\"jpg\",\"gettype\":\"url\",\"usegallery\":false}";
		device(screen, "cam", "Camera", "constructor", "{}");
		device(screen, "cam", "Camera", "takePicture", takePicture);
		// The first takePicture asks for permissions before it starts the capture intent; they are
		// allowed here.
		assertTrue(MainScreen.answerPermissions(screen, true));
		Intent cancelled = started(screen, MediaStore.ACTION_IMAGE_CAPTURE);
		shadowOf(screen).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
		// A cancelled capture must come back as _onerror carrying 8001.
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"cam\"", "_onerror", "8001"));

		device(screen, "cam", "Camera", "takePicture", takePicture);
		Intent request = started(screen, MediaStore.ACTION_IMAGE_CAPTURE);
		// 64 by 48, so the capture event's imagewidth and imageheight can be checked against these
		// numbers.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(200, 80, 40));
		try (OutputStream out = screen.getContentResolver().openOutputStream((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent());
		String captured = engine.awaitEngine("SendDeviceEvent", "\"cam\"", "_oncapture");
		assertNotNull(captured);
		assertTrue(captured, captured.contains("\\\"imagewidth\\\":64") && captured.contains("\\\"imageheight\\\":48"));
	}

	private void soundLoadsAndPlaysAFile(TalrifenActivityExt screen) throws Exception {
		// a second of 8 kHz mono 16-bit silence, as a WAV file in the project folder
		File wav = new File(screen.getTalrifenApplication().getResourceManager().getLocalProjectPath(), "beep.wav");
		// A 44-byte header: RIFF size 36 + 16000 = 16036, fmt chunk of 16, PCM format 1, one
		// channel, 8000 Hz, byte rate 8000 × 1 × 2 = 16000, block align 2, 16 bits, data size
		// 16000, which is one second.
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
		try (FileOutputStream out = new FileOutputStream(wav)) {
			out.write(header.array());
			out.write(new byte[16000]);
		}
		// the device's decoder: a second of audio in whatever it is given
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		MainScreen engine = new MainScreen();
		device(screen, "snd", "Sound", "constructor", "{}");
		// The missing file must give _onerror with 1001, and this first load is where the
		// permission request is answered.
		device(screen, "snd", "Sound", "load", "{\"target\":\"missing.wav\",\"EnvironmentPath\":\"1\"}");
		assertTrue(MainScreen.answerPermissions(screen, true));
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"snd\"", "_onerror", "1001"));
		device(screen, "snd", "Sound", "load", "{\"target\":\"beep.wav\",\"EnvironmentPath\":\"1\"}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"snd\"", "_onload"));
		device(screen, "snd", "Sound", "play", "{\"repeatcount\":\"1\",\"repeatstartpos\":\"0\",\"repeatstoppos\":\"-1\",\"playingeventtime\":\"0\",\"intervaltimestate\":\"0\"}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"snd\"", "_onplay"));
		device(screen, "snd", "Sound", "stop", "{}");
		assertNotNull(engine.awaitEngine("SendDeviceEvent", "\"snd\"", "_onstop"));
		// Stopping playback must leave the file in place.
		assertEquals(true, wav.isFile());
	}
}
