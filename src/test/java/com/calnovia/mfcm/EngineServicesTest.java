/*
 * Exercises, in one sequence on one opened main screen, the platform services the engine calls:
 * child window placement, a repeating script timer, an extended API object's life cycle, JSON
 * round trips of TalrifenData parameters and datasets, environment getters, a rotation event and
 * file logging. Calls go in through MainScreen.engineCall on the layout, the view or the Talrifen
 * instance. Results come back either as return values or as engine messages, which are awaited on
 * a MainScreen made just before the call.
 */
package com.calnovia.mfcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.calnovia.mfcm.activity.TalrifenActivityExt;
import com.talrifen.Talrifen;
import com.talrifen.TalrifenExAPIVariantArray;
import com.talrifen.TalrifenExtendedAPI;
import com.talrifen.TalrifenExtendedAPIManager;
import com.talrifen.util.TalrifenData;
import com.talrifen.util.TalrifenDataset;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Services the engine calls on the running main screen: child windows, script timers, extended API
 * objects, data conversion, environment queries, rotation and file logging.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {

	/** An extended API as an app defines one: echoes its first argument, and tells the engine once more by callback. */
	public static class EchoAPI extends TalrifenExtendedAPI {
		/**
		 * Static so the test can read it after the manager has called release; init resets it to
		 * false, so true shows that release ran after the latest init.
		 */
		static boolean released;

		public EchoAPI(String id) {
			super(id);
		}

		@Override
		public void init() {
			released = false;
		}

		@Override
		public TalrifenExAPIVariantArray execute(TalrifenExAPIVariantArray args) {
			TalrifenExAPIVariantArray result = new TalrifenExAPIVariantArray();
			result.addVariant("echo " + args.getVariantAt(0));
			// Besides returning the result, callback is expected to tell the engine, which the
			// test sees as nativeSendExtendedAPIEvent carrying the 77 given at creation.
			callback(result);
			return result;
		}

		@Override
		public void release() {
			released = true;
		}
	}

	/**
	 * True once this MainScreen has received the kick with arguments 5, 9, the reverse of their
	 * order in insertNewTimer(9L, 5, ...); checked exceptions from received are rethrown unchecked
	 * so the method fits a runUntil condition.
	 */
	private static boolean ticked(MainScreen engine) {
		try {
			return engine.received().contains("IntervalKickTimer(5, 9)");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void servicesAnswerTheEngineOnTheMainScreen() throws Exception {
		// file logging on in the config before the app starts, as a talrifen_config.xml with file-logging="true" does
		MainScreen.setUpDevice();
		Talrifen.createInstance(RuntimeEnvironment.getApplication()).loadConfig(new ByteArrayInputStream(
				"<talrifen-config><application file-logging=\"true\"/></talrifen-config>".getBytes(StandardCharsets.UTF_8)));
		TalrifenActivityExt activity = MainScreen.open().get();
		TalrifenLayout layout = MainScreen.find(activity.getWindow().getDecorView(), TalrifenLayout.class);
		MainScreen.engineCall(layout, "createPlatformView", 1L, 0L, new Rect(0, 0, 320, 470), true);

		// a child window: created where the engine says, moved, destroyed
		TalrifenView child = (TalrifenView) MainScreen.engineCall(layout, "createPlatformView", 2L, 1L, new Rect(10, 20, 110, 70), false);
		assertSame(layout, child.getParent());
		FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) child.getLayoutParams();
		// Rect(10, 20, 110, 70) gives a width of 110 - 10 = 100 and a top margin of 20.
		assertEquals(100, placed.width);
		assertEquals(20, placed.topMargin);
		MainScreen.engineCall(layout, "updateChildPosition", child, new Rect(30, 40, 130, 90));
		// Idling the main looper runs any posted work, so the margins are read after the update
		// has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, ((FrameLayout.LayoutParams) child.getLayoutParams()).leftMargin);
		assertEquals(40, ((FrameLayout.LayoutParams) child.getLayoutParams()).topMargin);
		MainScreen.engineCall(layout, "destroyView", child);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(child.getParent());

		// a script timer ticks every 100 ms until the script deletes it
		MainScreen engine = new MainScreen();
		MainScreen.engineCall(layout, "insertNewTimer", 9L, 5, 100L);
		// Two ticks in a row, each awaited on its own MainScreen, show that the timer repeats
		// rather than firing once.
		for (int tick = 0; tick < 2; tick++) {
			MainScreen ticks = new MainScreen();
			assertTrue("tick " + tick, MainScreen.runUntil(() -> ticked(ticks)));
		}
		MainScreen.engineCall(layout, "deleteTimer", 9L, 5);
		// The 100 ms pause covers one full period, so a tick already under way at deletion is not
		// counted. A new MainScreen then watches for one second; the runUntil result is not
		// asserted because its condition turns true after one second either way, and assertFalse
		// decides.
		Thread.sleep(100);
		long start = SystemClock.uptimeMillis();
		MainScreen after = new MainScreen();
		MainScreen.runUntil(() -> ticked(after) || SystemClock.uptimeMillis() - start > 1000);
		assertFalse(ticked(after));

		// an extended API object: created, executed, destroyed
		assertEquals("0", MainScreen.engineCall(layout, "createExtendedAPI", EchoAPI.class.getName(), "echo1", 77L));
		TalrifenExAPIVariantArray args = new TalrifenExAPIVariantArray();
		args.addVariant("hello");
		engine = new MainScreen();
		TalrifenExAPIVariantArray result = (TalrifenExAPIVariantArray) MainScreen.engineCall(layout, "execExtendedAPI", "echo1", args);
		assertEquals("echo hello", result.getVariantAt(0));
		assertNotNull(engine.awaitEngine("nativeSendExtendedAPIEvent(77,"));
		MainScreen.engineCall(layout, "destroyExtendedAPI", "echo1");
		// Destroying the object calls its release and removes it from the manager, so a later
		// lookup of echo1 gives null.
		assertTrue(EchoAPI.released);
		assertNull(TalrifenExtendedAPIManager.getInstance().getExtendedAPIObject("echo1"));

		// TalrifenData parameters and a TalrifenDataset go through JSON and back unchanged
		TalrifenData.Parameter text = new TalrifenData.Parameter("memo", TalrifenData.DataType.STRING, "a <b> & \"c\" &lt;");
		TalrifenData.Parameter again = new TalrifenData.Parameter(text.toJSONString());
		assertEquals("a <b> & \"c\" &lt;", again.getValue());
		// Escaping on the way to JSON turns spaces into &#32; and < > & and the double quote into
		// entities; the literal &lt; in the value becomes &amp;lt;, which is why parsing back
		// restores it unchanged.
		assertEquals("a&#32;&lt;b&gt;&#32;&amp;&#32;&quot;c&quot;&#32;&amp;lt;", text.toJSONObject().getString("value"));
		Date day = new SimpleDateFormat("yyyyMMdd").parse("20240229");
		// A DATE parameter is expected to come back from its own JSON as an equal Date.
		assertEquals(day, new TalrifenData.Parameter(new TalrifenData.Parameter("d", TalrifenData.DataType.DATE, day).toJSONString()).getValue());
		// The second row gives qty as null and leaves day out; the first row's name arrives with
		// its space escaped as &#32;.
		String rows = "{\"columnInfos\":[{\"name\":\"name\",\"type\":1},{\"name\":\"qty\",\"type\":2},{\"name\":\"day\",\"type\":5}],"
				+ "\"rows\":[{\"name\":\"red&#32;apple\",\"qty\":3,\"day\":\"20240301\"},{\"name\":\"pear\",\"qty\":null}]}";
		TalrifenDataset dataset = new TalrifenDataset("ds");
		dataset.fromJSONString(rows);
		// The &#32; in the incoming name is decoded to a space when the dataset is read.
		assertEquals("red apple", dataset.getRows().get(0).getValues().get("name"));
		TalrifenDataset back = new TalrifenDataset("ds");
		back.fromJSONString(dataset.toJSONString());
		assertEquals(2, back.getRows().size());
		assertEquals(3, back.getRows().get(0).getValues().get("qty"));
		assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20240301"), back.getRows().get(0).getValues().get("day"));
		assertNull(back.getRows().get(1).getValues().get("qty"));
		// Comparing through JSONObject.toString checks the whole round trip, not only the fields
		// asserted above.
		assertEquals(new JSONObject(dataset.toJSONString()).toString(), new JSONObject(back.toJSONString()).toString());
		// a number past the int range keeps its value, in a parameter and in a dataset
		assertEquals(3000000000L, new TalrifenData.Parameter(new TalrifenData.Parameter("n", TalrifenData.DataType.LONG, 3000000000L).toJSONString()).getValue());
		TalrifenDataset big = new TalrifenDataset("big");
		// 3000000000 is above Integer.MAX_VALUE (2147483647), so it has to be read as a Long
		// rather than narrowed to an int.
		big.fromJSONString("{\"columnInfos\":[{\"name\":\"id\",\"type\":2}],\"rows\":[{\"id\":3000000000}]}");
		assertEquals(3000000000L, big.getRows().get(0).getValues().get("id"));

		// the engine's environment getters answer from the host
		Talrifen talrifen = Talrifen.getInstance();
		assertEquals(Build.VERSION.RELEASE, MainScreen.engineCall(talrifen, "getOsVersion"));
		assertEquals("Robolectric", MainScreen.engineCall(talrifen, "computername"));
		assertEquals(Build.MODEL, MainScreen.engineCall(talrifen, "getDeviceModel"));
		assertEquals(Build.VERSION.SDK_INT, MainScreen.engineCall(talrifen, "getApiLevel"));
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// getScreenInfo answers an int array whose first two entries are the display width and
		// height in pixels.
		int[] screen = (int[]) MainScreen.engineCall(talrifen, "getScreenInfo");
		assertEquals(metrics.widthPixels, screen[0]);
		assertEquals(metrics.heightPixels, screen[1]);
		assertEquals(activity.getFilesDir().getPath(), MainScreen.engineCall(talrifen, "getFilesPath"));
		assertEquals(true, MainScreen.engineCall(talrifen, "isInternetConnection"));

		// a rotation sends _setOrientation
		engine = new MainScreen();
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Turning the shadow display to ROTATION_90 is expected to reach the engine as
		// _setOrientation with the value 3.
		shadowOf(display).setRotation(Surface.ROTATION_90);
		assertNotNull(engine.awaitEngine("nativeSendSystemEvent(\"_setOrientation\", \"3\")"));

		// file logging: the platform's log lines are written to the day's file
		com.talrifen.util.Log.e("EngineServicesTest", "a line for the day's file");
		// The log folder is the external cache when external storage is mounted, otherwise the
		// internal cache, with one file per day named yyyy_MM_dd.txt under logs.
		File log = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? activity.getExternalCacheDir() : activity.getCacheDir(),
				"logs/" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".txt");
		// The file is polled rather than read once, since the line may reach it after Log.e
		// returns; read failures count as not written yet.
		assertTrue(MainScreen.runUntil(() -> {
			try {
				return log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("a line for the day's file");
			} catch (Exception e) {
				return false;
			}
		}));
	}
}
