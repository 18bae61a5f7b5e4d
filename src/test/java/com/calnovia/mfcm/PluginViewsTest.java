/*
 * Tests, under Robolectric, the plugin views that the main screen's layout builds through
 * createPluginView, each with a new element handle, and then drives only through
 * TalrifenPluginUtils. One main screen, kept in a static field, serves every test in the class,
 * and the layout is read from the activity's private mainView field. Page and script events are
 * played by hand through the WebView shadow's client and bridge. Each test then waits with
 * MainScreen.awaitEngine for the events passed on with that view's handle. Position checks first
 * set the element's rectangle with MainScreen.place, so that updatePosition has a new rectangle to
 * apply.
 */
package com.calnovia.mfcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.calnovia.mfcm.activity.TalrifenActivityExt;
import com.talrifen.TalrifenActivity;
import com.talrifen.plugin.TalrifenPluginUtils;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.view.TalrifenLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The plugin views the engine creates on the main screen with TalrifenLayout.createPluginView
 * and drives through TalrifenPluginUtils.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginViewsTest {

	/**
	 * Gives each test a new empty folder for its page and video files, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Opened on first use by screen() and reused by every later call, so all views in the class
	 * land on one main screen.
	 */
	private static ActivityController<TalrifenActivityExt> screen;
	/**
	 * Starts from the low 32 bits of System.nanoTime and is raised before each use, so no two
	 * views made in one run share a handle; if those bits are 0x10, the first handle is 0x11.
	 */
	private static long nextHandle = System.nanoTime() & 0xffffffffL;

	/**
	 * Opens the main screen only when the static controller is still null; otherwise it returns
	 * the running activity.
	 */
	private static TalrifenActivityExt screen() throws Exception {
		if (screen == null) screen = MainScreen.open();
		return screen.get();
	}

	/** Creates the plugin view as the engine does, for a new element handle of the main view. */
	private static TalrifenPluginView create(String name, long handle) throws Exception {
		// The layout is reachable only through TalrifenActivity's private mainView field, so it is
		// read by reflection and made accessible first.
		Field field = TalrifenActivity.class.getDeclaredField("mainView");
		field.setAccessible(true);
		TalrifenLayout layout = (TalrifenLayout) field.get(screen());
		// Invokes createPluginView by name with the plugin name, the handle and a 320 by 240
		// rectangle at the origin; the result must be a TalrifenPluginView or the cast fails.
		TalrifenPluginView view = (TalrifenPluginView) MainScreen.engineCall(layout, "createPluginView", name, handle, 0L, new Rect(0, 0, 320, 240), null);
		assertNotNull(name, view);
		// A null parent would mean the view was made but never attached to the layout, so later
		// visibility and layout checks would mean nothing.
		assertNotNull(name + " is on the main screen", ((View) view).getParent());
		return view;
	}

	/**
	 * Looks only at direct children and returns the first one of the given type, or null when none
	 * matches.
	 */
	private static <T extends View> T child(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
		}
		return null;
	}

	@Test
	public void webViewLoadsAPageAndPassesOnItsDocumentCompleteAndItsScriptsNotices() throws Exception {
		File page = folder.newFile("page.html");
		Files.write(page.toPath(), "<html><body><script>talrifen.fireUserNotify('ready')</script></body></html>".getBytes());
		String url = Uri.fromFile(page).toString();
		long handle = ++nextHandle;
		TalrifenPluginView view = create("WebView", handle);
		// The WebView is a direct child of the plugin view, not the plugin view itself.
		WebView webView = child((ViewGroup) view, WebView.class);

		// The method's result comes back as the text "true", and the shadow records the URL that
		// was loaded.
		assertEquals("true", TalrifenPluginUtils.callMethod(view, "Navigate", url));
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());

		// what the page does once loaded: finish, and its script calls the bridge
		MainScreen engine = new MainScreen();
		// Robolectric loads no page, so the test calls the client's onPageFinished itself; the
		// MainScreen made just before lets awaitEngine see only what arrives after this call.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		// The forwarded event starts with the view's handle, so a wrong handle or a missing
		// DocumentComplete leaves awaitEngine with nothing to return.
		assertNotNull(engine.awaitEngine("nativeSendWrapperEvent(" + handle, "_on_plugin_event", "DocumentComplete", url));
		Object bridge = shadowOf(webView).getJavascriptInterface("talrifen");
		// Calls the bridge's fireUserNotify directly, in place of the script that Robolectric
		// never runs.
		MainScreen.engineCall(bridge, "fireUserNotify", "ready");
		assertNotNull(engine.awaitEngine("nativeSendWrapperEvent(" + handle, "_on_plugin_event", "UserNotify", "ready"));

		// a page with an invalid certificate asks the user
		shadowOf(webView).getWebViewClient().onReceivedSslError(webView, Shadow.newInstanceOf(SslErrorHandler.class), null);
		// The test passes a shadow SslErrorHandler and no error object; the dialog's message must
		// be the app's ssl_invalid string.
		assertEquals(screen().getString(R.string.ssl_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void eachPluginViewShowsHidesAndMovesToItsElement() throws Exception {
		// The same show, hide and move checks run for each of these three plugin names, each with
		// its own new handle.
		for (String name : new String[] {"WebBrowser", "GoogleMap", "VideoPlayer"}) {
			long handle = ++nextHandle;
			View view = (View) create(name, handle);

			TalrifenPluginUtils.hideView((TalrifenPluginView) view);
			// Hiding sets INVISIBLE, not GONE.
			assertEquals(name + " hidden", View.INVISIBLE, view.getVisibility());
			TalrifenPluginUtils.showView((TalrifenPluginView) view);
			assertEquals(name + " shown", View.VISIBLE, view.getVisibility());

			// the element moves: the view follows it
			MainScreen.place(handle, new Rect(10, 20, 110, 70));
			// With the rectangle (10, 20, 110, 70), updatePosition gives margins 10 and 20, a
			// width of 110 - 10 = 100 and a height of 70 - 20 = 50.
			TalrifenPluginUtils.updatePosition((TalrifenPluginView) view);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			assertEquals(name + " left", 10, params.leftMargin);
			assertEquals(name + " top", 20, params.topMargin);
			assertEquals(name + " width", 100, params.width);
			assertEquals(name + " height", 50, params.height);
			assertEquals(name + " stays shown", View.VISIBLE, view.getVisibility());

			// an element with no area on screen hides its view
			MainScreen.place(handle, new Rect(10, 20, 10, 20));
			// Left equals right and top equals bottom here, so the area is zero and the view is
			// turned INVISIBLE.
			TalrifenPluginUtils.updatePosition((TalrifenPluginView) view);
			assertEquals(name + " hidden when its element has no area", View.INVISIBLE, view.getVisibility());
		}
	}

	@Test
	public void videoPlayerPlaysPausesAndStopsALocalVideo() throws Exception {
		File video = folder.newFile("clip.mp4");
		Uri uri = Uri.fromFile(video);
		// Robolectric's MediaInfo gives this data source a 5000 ms duration and no preparation
		// delay; without it the shadow player could not prepare the empty file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		TalrifenPluginView view = create("VideoPlayer", ++nextHandle);
		// The player is the plugin view's first child.
		View player = ((ViewGroup) view).getChildAt(0);
		TalrifenPluginUtils.setProperty(view, "URL", uri.toString());
		// Runs the work posted to the main looper, so preparation has ended before the state is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, MainScreen.engineCall(player, "getCurrentState"));	// loaded, ready to play

		assertEquals("true", TalrifenPluginUtils.callMethod(view, "play", ""));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, MainScreen.engineCall(player, "getCurrentState"));	// playing
		// The shadow MediaPlayer is reached through the player's private mMediaPlayer field, which
		// field() reads by reflection.
		MediaPlayer mediaPlayer = (MediaPlayer) field(player, "mMediaPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, ((ShadowMediaPlayer) Shadow.extract(mediaPlayer)).getState());

		assertEquals("true", TalrifenPluginUtils.callMethod(view, "pause", ""));
		assertEquals(4, MainScreen.engineCall(player, "getCurrentState"));	// paused
		assertEquals(ShadowMediaPlayer.State.PAUSED, ((ShadowMediaPlayer) Shadow.extract(mediaPlayer)).getState());

		assertEquals("true", TalrifenPluginUtils.callMethod(view, "stop", ""));
		assertEquals(0, MainScreen.engineCall(player, "getCurrentState"));	// idle, the player released
		// END is the shadow's state for a released MediaPlayer.
		assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(mediaPlayer)).getState());

		// play again after stop loads the video anew, also after a property the player doesn't know
		TalrifenPluginUtils.setProperty(view, "autoplay", "false");
		// The result of this play call is not checked; only the state after idling is.
		TalrifenPluginUtils.callMethod(view, "play", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, MainScreen.engineCall(player, "getCurrentState"));
	}

	@Test
	public void mapLoadsItsFragmentAfterThePermissionCheck() throws Exception {
		TalrifenPluginView view = create("GoogleMap", ++nextHandle);
		// Asks for sensor use in the load parameters, so the map waits for the permission check
		// that follows.
		TalrifenPluginUtils.callMethod(view, "load", "{\"bUseSensor\":true}");
		// Grants the permission, and idling then lets the map add its fragment.
		MainScreen.grant(screen());
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment is looked up by the plugin view's own id, so it must have been added into
		// that view as its container.
		assertNotNull("the Google map fragment is in the map view",
				((FragmentActivity) screen()).getSupportFragmentManager().findFragmentById(((View) view).getId()));
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
	 * throws NoSuchFieldException here.
	 */
	private static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
