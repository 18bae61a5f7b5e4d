package com.calnovia.mfcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.widget.TextView;

import com.calnovia.mfcm.activity.TalrifenActivityExt;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenView;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the engine asks of the user on the running main screen: alert and confirm dialogs, the date
 * picker and the script's permission checks and requests.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineDialogsTest {

	/** Waits for a new alert dialog with the message, presses the button as the user does. */
	private static void answer(AlertDialog before, String message, int button) throws Exception {
		assertTrue(message, MainScreen.runUntil(() -> {
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != before && d.isShowing()
					&& message.contentEquals(((TextView) d.findViewById(android.R.id.message)).getText());
		}));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
	}

	private static Object result(FutureTask<Object> engineCall) throws Exception {
		assertTrue("the engine's call returned", MainScreen.runUntil(engineCall::isDone));
		return engineCall.get(1, TimeUnit.SECONDS);
	}

	@Test
	public void dialogsDatePickerAndPermissionsAnswerTheEngine() throws Exception {
		TalrifenActivityExt activity = MainScreen.open().get();
		TalrifenLayout layout = MainScreen.find(activity.getWindow().getDecorView(), TalrifenLayout.class);
		TalrifenView view = (TalrifenView) MainScreen.engineCall(layout, "createPlatformView", 1L, 0L, new Rect(0, 0, 320, 470), true);

		// alert: the engine's thread waits until the user presses OK
		FutureTask<Object> alert = MainScreen.engineCallOnThread(layout, "alert", "Notice", "Saved.");
		answer(null, "Saved.", DialogInterface.BUTTON_POSITIVE);
		result(alert);

		// confirm answered yes, then no
		FutureTask<Object> confirm = MainScreen.engineCallOnThread(layout, "confirm", "Delete", "Delete the row?", "question");
		answer((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), "Delete the row?", DialogInterface.BUTTON_POSITIVE);
		assertEquals(true, result(confirm));
		confirm = MainScreen.engineCallOnThread(layout, "confirm", "Delete", "Delete the other row?", "warning");
		answer((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), "Delete the other row?", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(false, result(confirm));

		// date picker: opens on the field's date; the chosen date goes back as _setValue
		MainScreen engine = new MainScreen();
		MainScreen.engineCall(view, "showCalendar", "20240315");
		assertTrue(MainScreen.runUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing()));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(2024, picker.getDatePicker().getYear());
		assertEquals(2, picker.getDatePicker().getMonth());
		assertEquals(15, picker.getDatePicker().getDayOfMonth());
		picker.updateDate(2024, 5, 9);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(engine.awaitEngine("nativeSendSystemUIEvent(\"_setValue\", \"20240609\")"));

		// the script checks the camera permission (not granted), asks for it, the user allows it
		TalrifenPermissionManager permissions = TalrifenPermissionManager.getInstance();
		engine = new MainScreen();
		MainScreen.engineCall(permissions, "checkDevicePermission", Arrays.asList("camera"));
		assertNotNull(engine.awaitEngine("on_fire_ondevicepermission", "\\\"reason\\\":100", "\\\"camera\\\":0"));
		MainScreen.engineCall(permissions, "requestDevicePermission", Arrays.asList("camera"), "");
		assertEquals("android.permission.CAMERA", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		MainScreen.grant(activity);
		assertNotNull(engine.awaitEngine("on_fire_ondevicepermission", "\\\"reason\\\":200", "\\\"camera\\\":1"));
	}
}
