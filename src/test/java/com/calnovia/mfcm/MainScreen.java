package com.calnovia.mfcm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.calnovia.mfcm.activity.MainActivity;
import com.calnovia.mfcm.activity.TalrifenActivityExt;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.firebase.provider.FirebaseInitProvider;
import com.talrifen.deviceAPI.BluetoothLEAdapterService;
import com.talrifen.util.ThreadUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device the app runs on in the start command and the tests, and the engine's side of the
 * main screen: launches the app from the launcher intent to TalrifenActivityExt as a user would
 * (allowing the permissions it asks for), calls Java as the engine does, and reads what the
 * engine stand-in received (the lines it appends to $TALRIFEN17_EVENTS).
 */
public class MainScreen {

	/** The process's own standard output, which the engine stand-in writes to as well. */
	public static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

	private static final File EVENTS = new File(System.getenv("TALRIFEN17_EVENTS"));

	private static int screen = 0;

	/** The messages of the dialogs that the last launch showed, in order. */
	public static final List<String> dialogs = new ArrayList<>();

	private long eventsRead = EVENTS.length();

	/**
	 * What a device has: a device name, a keyboard, a signed install, the Bluetooth LE service the
	 * main screen binds, the Firebase start that the process runs from its manifest's
	 * FirebaseInitProvider, and Android's URLConnection.getContent(), which answers the body
	 * stream (the JDK's makes AWT image sources).
	 */
	public static void setUpDevice() {
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws java.io.IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// set once for the process
		}
		Robolectric.setupContentProvider(FirebaseInitProvider.class, RuntimeEnvironment.getApplication().getPackageName() + ".firebaseinitprovider");
		Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "device_name", "Robolectric");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				"com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[] {new Signature("0102")};
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLEAdapterService.class),
				Robolectric.setupService(BluetoothLEAdapterService.class).onBind(null));
	}

	/** Launches the app from the launcher intent and shows its main screen. */
	public static ActivityController<TalrifenActivityExt> open() throws Exception {
		setUpDevice();
		return show(launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
	}

	/** Starts MainActivity with the intent and runs it until it starts the main screen; answers that start. */
	public static Intent launch(Intent intent) throws Exception {
		Intent next = run(intent);
		assertNotNull("the launcher did not start the main screen", next);
		return next;
	}

	/**
	 * Starts MainActivity with the intent and runs it until it starts the main screen (answers that
	 * start) or finishes without it (answers null). A dialog or snackbar it shows is answered with
	 * its positive button or action as a user would, and its message added to {@link #dialogs}; the
	 * settings screen for installs from unknown sources allows them.
	 */
	public static Intent run(Intent intent) throws Exception {
		intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		OUT.println("start: " + intent.getComponent().getClassName());
		dialogs.clear();
		Activity launcher = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		picture(launcher);
		Dialog answered = ShadowDialog.getLatestDialog();
		SnackbarContentLayout answeredSnackbar = null;
		Intent next = null;
		for (int i = 0; i < 600 && next == null && !launcher.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next = shadowOf(launcher).getNextStartedActivity();
			if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				grant(launcher);
				next = null;
			}
			if (next != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(next.getAction())) {
				OUT.println("settings: installs from " + next.getData() + " allowed");
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
				shadowOf(launcher).receiveResult(next, Activity.RESULT_OK, null);
				next = null;
			}
			SnackbarContentLayout snackbar = find(launcher.getWindow().getDecorView(), SnackbarContentLayout.class);
			if (next == null && snackbar != null && snackbar != answeredSnackbar) {
				answeredSnackbar = snackbar;
				dialogs.add(snackbar.getMessageView().getText().toString());
				OUT.println("snackbar: " + dialogs.get(dialogs.size() - 1) + " -> " + snackbar.getActionView().getText());
				picture(launcher);
				snackbar.getActionView().performClick();
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (next == null && dialog != answered && dialog instanceof AlertDialog && dialog.isShowing()) {
				answered = dialog;
				dialogs.add(shadowOf((AlertDialog) dialog).getMessage().toString());
				OUT.println("dialog: " + dialogs.get(dialogs.size() - 1) + " -> " + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText());
				picture(dialog.getWindow().getDecorView(), "dialog");
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			if (next == null) Thread.sleep(10);
		}
		if (next == null) next = shadowOf(launcher).getNextStartedActivity();
		return next;
	}

	/**
	 * Starts the main screen and runs it until the engine has initialised and loaded the application
	 * and the splash has closed.
	 */
	public static ActivityController<TalrifenActivityExt> show(Intent intent) throws Exception {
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		picture(controller.get());
		return controller;
	}

	/** Answers the activity's last permission request on screen as a user would: allows all of it. */
	public static void grant(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null) return;
		OUT.println("permissions allowed: " + String.join(", ", request.requestedPermissions));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		answered(activity);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
	}

	/** Ends the activity's pending request as the system's answer does, so that it may ask again. */
	private static void answered(Activity activity) {
		try {
			java.lang.reflect.Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
			pending.setAccessible(true);
			pending.setBoolean(activity, false);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the loopers until the activity asks anew for permissions (about five seconds at most)
	 * and answers on screen as a user would: allows or denies all of them; false if none was asked.
	 */
	public static boolean answerPermissions(Activity activity, boolean allow) throws Exception {
		ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
		for (int i = 0; i < 500; i++) {
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			if (request != null && request != before) {
				if (allow) {
					grant(activity);
				} else {
					OUT.println("permissions denied: " + String.join(", ", request.requestedPermissions));
					int[] denied = new int[request.requestedPermissions.length];
					java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
					answered(activity);
					activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
				}
				return true;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return false;
	}

	/** Saves a picture of the activity's screen under target/start/. */
	public static void picture(Activity activity) throws Exception {
		picture(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
	}

	private static void picture(View view, String name) throws Exception {
		endDisappearing(view);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/start/" + (++screen) + "-" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		OUT.println("screen: " + file);
	}

	/**
	 * Robolectric's animation runner clears a finished animation without telling the parent, so a
	 * view removed as its fade-out starts (the splash) would stay drawn among the parent's
	 * disappearing children; a device's frame ends them.
	 */
	private static void endDisappearing(View view) {
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			group.clearDisappearingChildren();
			for (int i = 0; i < group.getChildCount(); i++) endDisappearing(group.getChildAt(i));
		}
	}

	/** Calls a Java method as the engine does, whatever its access: the first of that name and arity. */
	public static Object engineCall(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Places the engine's element of that handle at the rect: the engine stand-in answers its rect queries with it. */
	public static void place(long handle, android.graphics.Rect rect) throws Exception {
		Files.write(new File(EVENTS.getPath() + ".rects").toPath(),
				(handle + " " + rect.left + " " + rect.top + " " + rect.right + " " + rect.bottom + "\n").getBytes(StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
	}

	/**
	 * Calls a Java method as the engine does from a thread of its own (for calls that wait for
	 * the user, as alert and confirm do); the test answers on the main thread and reads the result.
	 */
	public static FutureTask<Object> engineCallOnThread(Object target, String name, Object... args) {
		FutureTask<Object> call = new FutureTask<>(() -> engineCall(target, name, args));
		new Thread(call, "engine").start();
		return call;
	}

	/** Runs the main looper until the condition holds (about ten seconds at most); answers it. */
	public static boolean runUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
		return condition.getAsBoolean();
	}

	/** The first view of that class under the root, depth first, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** What the engine stand-in has received since this object was made, without waiting. */
	public String received() throws Exception {
		byte[] all = EVENTS.exists() ? Files.readAllBytes(EVENTS.toPath()) : new byte[0];
		return new String(all, (int) eventsRead, all.length - (int) eventsRead, StandardCharsets.UTF_8);
	}

	/** Calls a device service as the engine does: execDeviceAPI with {"id","div","method","params"}. */
	public static void device(TalrifenActivityExt screen, String id, String div, String method, String params) throws Exception {
		engineCall(screen.getTalrifenApplication(), "execDeviceAPI",
				"{\"id\":\"" + id + "\",\"div\":\"" + div + "\",\"method\":\"" + method + "\",\"params\":" + params + "}");
	}

	/**
	 * Runs the main and platform loopers until the engine stand-in has received, since this
	 * object was made, a line that holds every one of the texts, and answers that line (null
	 * after about ten seconds).
	 */
	public String awaitEngine(String... texts) throws Exception {
		for (int i = 0; i < 1000; i++) {
			String fresh = received();
			for (String line : fresh.split("\n")) {
				boolean found = true;
				for (String text : texts) found &= line.contains(text);
				if (found) return line;
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (ThreadUtils.platformHandler != null) shadowOf(ThreadUtils.platformHandler.getLooper()).idle();
			Thread.sleep(10);
		}
		return null;
	}
}
