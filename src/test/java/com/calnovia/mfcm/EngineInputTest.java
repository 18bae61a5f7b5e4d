package com.calnovia.mfcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnovia.mfcm.activity.TalrifenActivityExt;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Keys, IME, selection handles, the clipboard menu and accessibility on the running main screen,
 * driven as the engine and the user drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineInputTest {

	/** The main screen with the engine's main window on it, made as the engine makes it. */
	private static TalrifenView mainView() throws Exception {
		TalrifenActivityExt activity = MainScreen.open().get();
		TalrifenLayout layout = MainScreen.find(activity.getWindow().getDecorView(), TalrifenLayout.class);
		return (TalrifenView) MainScreen.engineCall(layout, "createPlatformView", 1L, 0L, new Rect(0, 0, 320, 470), true);
	}

	/** The item of the clipboard menu now showing whose title is the text, or null. */
	private static View menuItem(String title) {
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (menu == null || !menu.isShowing()) return null;
		for (View item : menu.getContentView().getTouchables()) {
			TextView text = MainScreen.find(item, TextView.class);
			if (text != null && title.contentEquals(text.getText())) return item;
		}
		return null;
	}

	private static void clickMenuItem(String title) throws Exception {
		assertTrue("the clipboard menu offers " + title, MainScreen.runUntil(() -> menuItem(title) != null));
		menuItem(title).performClick();
	}

	@Test
	public void keysImeSelectionClipboardAndAccessibilityReachTheEngine() throws Exception {
		TalrifenView view = mainView();

		// a typed key
		MainScreen engine = new MainScreen();
		view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertNotNull(engine.awaitEngine("nativeSendKeypadEvent(258, 13,"));

		// the engine opens the keypad of a masked field; the IME composes and commits text
		MainScreen.engineCall(view, "showSoftInputKeypad", true, 0, 1, "999-9999", true);
		InputConnection ime = view.onCreateInputConnection(new EditorInfo());
		engine = new MainScreen();
		ime.setComposingText("한", 1);
		assertNotNull(engine.awaitEngine("nativeSendKeypadEvent(271,"));
		assertEquals("한", MainScreen.engineCall(view, "getCompStr"));
		ime.commitText("한글", 1);
		assertEquals("한글", MainScreen.engineCall(view, "getResultStr"));

		// a selection shows the left and right handles, then the clipboard menu; copy
		engine = new MainScreen();
		MainScreen.engineCall(view, "selectionInfoNotification", 40, 100, 200, 100, 1, false);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View left = view.getSelectionHandleLeft();
		View right = view.getSelectionHandleRight();
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		assertEquals(40 - 24, ((FrameLayout.LayoutParams) left.getLayoutParams()).leftMargin);
		assertEquals(200 - 8, ((FrameLayout.LayoutParams) right.getLayoutParams()).leftMargin);
		clickMenuItem("Copy");
		assertNotNull(engine.awaitEngine("sendOnCommand(40005,"));
		assertNotNull(engine.awaitEngine("nativeCancelSelectionText"));

		// dragging the left handle tells the engine which handle moved, then where
		long now = SystemClock.uptimeMillis();
		left.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 120, 0));
		left.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 120, 0));
		assertNotNull(engine.awaitEngine("sendSelectionHandleMovedPos(1, 8,"));

		// paste what is on the clipboard
		((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("text", "pasted"));
		engine = new MainScreen();
		MainScreen.engineCall(view, "hideSelectionHandles", 3);
		MainScreen.engineCall(view, "showClipboard", false, false);
		clickMenuItem("Paste");
		assertNotNull(engine.awaitEngine("sendOnCommand(40006,"));

		// accessibility: the engine reports a focused list item; its node and event are filled in
		AccessibilityManager accessibility = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
		shadowOf(accessibility).setEnabled(true);
		MainScreen.engineCall(view, "notifyAccessibilityEvent", AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED,
				"{\"handle\":7,\"elementId\":\"lstFruit\",\"name\":\"\",\"label\":\"Apple\",\"value\":\"\",\"role\":\"LISTITEM\","
				+ "\"status\":\"SELECTED\",\"inputText\":\"\",\"description\":\"Fruit\",\"x1\":0,\"y1\":0,\"x2\":100,\"y2\":40,"
				+ "\"listMax\":5,\"listIndex\":2,\"isReadOnly\":0,\"isPassword\":0}");
		String spoken = "List of 5 items, item 2, Apple, selected";
		assertTrue(MainScreen.runUntil(() -> shadowOf(accessibility).getSentAccessibilityEvents().stream().anyMatch(
				e -> e.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && "Fruit".contentEquals(String.valueOf(e.getContentDescription()))
						&& e.getText().toString().contains("Apple"))));
		View host = MainScreen.find(view, TalrifenView.TalrifenSurfaceView.class);
		AccessibilityNodeInfo node = host.getAccessibilityNodeProvider().createAccessibilityNodeInfo(1);
		assertEquals(spoken, node.getContentDescription().toString());
		assertEquals("com.calnovia.mfcm:id/lstFruit", node.getViewIdResourceName());
		assertTrue(node.isAccessibilityFocused());
	}
}
