/*
 * Hosts a natively drawn window inside an Android FrameLayout that stacks three layers: a
 * scrolling renderer (which holds a container and a SurfaceView), a view that passes touches
 * through, and three selection handles. Touch, gesture, key, IME and clipboard input is reshaped
 * on the UI thread into Windows-style messages or copied MotionEvents, then handed to native
 * methods, mostly through ThreadUtils.runOnPlatformThread. The SurfaceHolder callbacks pass the
 * drawing surface to native code and request redraws, gated by the shared activityPaused flag. The
 * container and surface view recompute their measured height to tell a soft keypad from a
 * rotation. Configuration changes drive a small scale-state machine kept in TalrifenScreenLayout.
 */
package com.talrifen.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talrifen.TalrifenApplication;
import com.talrifen.clipboard.ClipboardContextMenu;
import com.talrifen.common.SystemManager;
import com.talrifen.input.CustomBaseInputConnection;
import com.talrifen.input.KeypadManager;
import com.talrifen.input.SelectionHandles;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.systemUI.TalrifenDatePicker;
import com.talrifen.util.Constant;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.webview.TalrifenWebView;

public class TalrifenView extends FrameLayout implements TalrifenWindow {

    private static final String LOG_TAG = "TalrifenView";
	
    /**
     * Set through setApplication. drawWindow and onConfigurationChanged do nothing while it is
     * null or not yet initialised.
     */
    protected TalrifenApplication application;
	/**
	 * Native window id stored by setup, zero until then. setFocus compares it with parentHandle to
	 * decide whether to send a focus notification.
	 */
	private long handle;
	private long parentHandle;
	
	private KeyCharacterMap keyMap;
	/**
	 * The renderer sets this to true when its window stops being visible, and only
	 * setActivityPaused clears it. While true, drawWindow and surfaceChanged send nothing, and
	 * surfaceDestroyed clears the native surface.
	 */
	private boolean activityPaused = false;
	/**
	 * Static, so it is shared by every TalrifenView in the process. Only the first renderer ever
	 * created picks its pixel format by SDK level.
	 */
	private static boolean firstView = true;
	
	/**
	 * Only a flag; setDestroyed additionally releases the surface view's accessibility listeners
	 * when it is set to true.
	 */
	private boolean destroyed = false;

    protected GestureDetector detector;
    private KeypadManager keypadManager = null;
	private ClipboardContextMenu clipboardContextMenu = null;

    protected TalrifenRenderer renderer = null;

	protected ClipChangeListener clipChangeListener = null;

	/**
	 * Last soft-keypad height, measured in either onMeasure as that view's old height minus the
	 * main view's height. Once above zero, it replaces the 15 percent rule when no width or keypad
	 * change is seen.
	 */
	private int keypadHeight;

    private TalrifenScreenLayout screenLayout = null;

	/**
	 * Context from construction. showCalendar and dismissCalendar cast it to FragmentActivity.
	 */
	private Context mcontext;

	public TalrifenView(Context context) {
		super(context);
		initPlatformView(context);
	}
	
	public TalrifenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPlatformView(context);
	}
	
	public TalrifenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPlatformView(context);
	}
	
	protected void setApplication(TalrifenApplication application) {
		this.application = application;
	}
	
	public TalrifenApplication getApplication() {
		return this.application;
	}
	
	public KeyCharacterMap getKeyMap() {
		return keyMap;
	}
	
	public void setKeyMap(KeyCharacterMap keyMap) {
		this.keyMap = keyMap;
	}

	public ClipChangeListener getClipChangeListener() {
		return this.clipChangeListener;
	}

	public void setClipChangeListener(ClipChangeListener clipChangeListener) {
		this.clipChangeListener = clipChangeListener;
	}

	/**
	 * Removes the clipboard listener. The inner call does nothing when the listener never obtained
	 * a clipboard.
	 */
	public void ClipChangeRemoveListener(){
		clipChangeListener.ClipChangeRemoveListener();
	}
		
	// 0: normal, 1: scaling, 2: scaling in multi-window mode
	private int scaleState = 0;

	public int getScaleState() {
		return scaleState;
	}

	private void setScaleState(int state) {
		this.scaleState = state;
	}

	/**
	 * Child order sets both drawing and touch order. The renderer is added first so it sits at the
	 * bottom. DummyView above it refuses every touch, so events reach the renderer. The three
	 * selection handles are added last, so they draw on top and are offered touches first.
	 * initSelectionHandles must run before the handle getters below, because they read
	 * selectionHandles.
	 */
	protected void initPlatformView(Context context) {
		mcontext = context;
		detector = new GestureDetector(getContext(), new GestureListener(this));
		clipChangeListener = new ClipChangeListener();
		keyMap = KeyCharacterMap.load(KeyCharacterMap.FULL);
		
		keypadManager = new KeypadManager(context, this);
		clipboardContextMenu = new ClipboardContextMenu(context, this);

		screenLayout = new TalrifenScreenLayout();

		// initRenderer builds the container and its surface view, so renderer.container and
		// renderer.container.surfaceView exist from here on.
		renderer = new TalrifenRenderer(context);
		renderer.initRenderer(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		this.addView(renderer, params);

		DummyView d = new DummyView(this.getContext());
		this.addView(d, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, // width
				ViewGroup.LayoutParams.MATCH_PARENT)); // height

		initSelectionHandles();
		TalrifenWindowManager.getInstance().updateFocus(this, null);

		addView(getSelectionHandleCenter());
		addView(getSelectionHandleLeft());
		addView(getSelectionHandleRight());
	}

	public TalrifenRenderer getRenderer() {
		return renderer;
	}

	private SelectionHandles selectionHandles;

	private void initSelectionHandles() {
        selectionHandles = new SelectionHandles(getContext());
		selectionHandles.setupHandlesEvent(this);
	}

    public void selectionHandleCenterDragging(boolean bDragging) {
		sendSelectionHandleCenterDragging(bDragging);
	}

	/**
	 * The native call takes the handle type first, so the arguments are reordered from (x, y,
	 * type) to (type, x, y).
	 */
	public void selectionHandleMovedPos(int x, int y, int nHandleType) {
		sendSelectionHandleMovedPos(nHandleType, x, y);
	}

    public SelectionHandles getSelectionHandles() {
        return selectionHandles;
    }

    public ImageView getSelectionHandleCenter() {
        return this.selectionHandles.getSelectionHandleCenter();
	}

	public ImageView getSelectionHandleLeft() {
        return this.selectionHandles.getSelectionHandleLeft();
	}

	public ImageView getSelectionHandleRight() {
        return this.selectionHandles.getSelectionHandleRight();
	}

	public ClipboardContextMenu getClipboardContextMenu() {
		return clipboardContextMenu;
	}

	/**
	 * The centre caret handle follows the caret only while the soft keypad is visible. Otherwise a
	 * centre handle that is not GONE is hidden. bHideContextMenu is not read here.
	 */
	public void caretInfoNotification(final int x, final int y, final int height, final boolean bHideContextMenu) {
		if (isVisibleSoftInputKeypad()) {
            selectionHandles.updateMiddleMarker(x, y, height, false);
		} else {
			if (getSelectionHandleCenter().getVisibility() != GONE)
				this.selectionHandles.setVisibilitySelectionHandleCenter(false);
		}
	}

	/**
	 * beSelectable is read before the left and right handles are forced on. The clipboard menu
	 * therefore opens only on a call that finds handles not yet enabled, not on each later move,
	 * and never when bHideContextMenu is true.
	 */
	public void selectionInfoNotification(final int x1, final int y1, final int x2, final int y2, final int nAnchorHandleType, final boolean bHideContextMenu) {
		boolean beSelectable = selectionHandles.isEnabledSelectionHandle();
		// force set about selection handle (left, right) enable
		selectionHandles.setEnableSelectionHandleLeftRight(true);
		// The last argument is true whenever the two selection ends have different y values.
		selectionHandles.updateSelectionHandle(x1, y1, x2, y2, selectionHandles.getCaretHeight(), y1 != y2);

        if (beSelectable == false && !bHideContextMenu) {
			showClipboard(true, clipboardContextMenu.isPassword());
		}
	}

	/**
	 * Mode 0 hides only the centre handle, mode 3 only the left and right handles, and any other
	 * value hides all three. Every mode also closes a visible clipboard menu. The work runs
	 * through ThreadUtils.runOnUiThread, because it touches views.
	 */
	public void hideSelectionHandles(final int nSelectionMode) {

		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (nSelectionMode == 0) {
                    selectionHandles.setEnableSelectionHandleCenter(false);
                    selectionHandles.setVisibilitySelectionHandleCenter(false);

				} else if (nSelectionMode == 3) {
                    selectionHandles.setEnableSelectionHandleLeftRight(false);
                    selectionHandles.setVisibilitySelectionHandleLeft(false);
                    selectionHandles.setVisibilitySelectionHandleRight(false);
				} else {
                    selectionHandles.setEnableSelectionHandleCenter(false);
                    selectionHandles.setVisibilitySelectionHandleCenter(false);
                    selectionHandles.setEnableSelectionHandleLeftRight(false);
                    selectionHandles.setVisibilitySelectionHandleLeft(false);
                    selectionHandles.setVisibilitySelectionHandleRight(false);
				}

				if (clipboardContextMenu.isVisible()) {
					clipboardContextMenu.close();
				}
			}
		});
	}

	/**
	 * Maps each key to one or two Windows-style messages sent through imeAction. The event still
	 * goes to super afterwards, so the return value comes from FrameLayout, not from this mapping.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key other than Shift first commits a pending IME composition, so the composed text
		// is posted to native code before this key's messages.
		if (keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT) {
			KeypadManager.getInstance().forceFinishIfComposing();
		}

		// Native code receives the raw event for modifier tracking before any message for this key
		// is posted.
		updateKeyState(event);
		// messages 256/257/258 carry Windows virtual-key codes as wParam
		switch (keyCode) {
		// Back and Menu send nothing on key down; onKeyUp forwards them whole.
		case KeyEvent.KEYCODE_BACK:
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_ENTER:
			// Enter sends a key-down for VK_ENTER, then a character message with code 13. Both
			// carry the KeyEvent.
			imeAction(Constant.WM_KEYDOWN, Constant.VK_ENTER, 0, event);
			imeAction(Constant.WM_CHAR, 13, 0, event);
			break;
		case KeyEvent.KEYCODE_DEL:
			imeAction(Constant.WM_KEYDOWN, Constant.VK_BACK, 0, event);
			break;
		case KeyEvent.KEYCODE_ESCAPE:
			imeAction(Constant.WM_KEYDOWN, Constant.VK_ESCAPE, 0, event);
			break;
		case KeyEvent.KEYCODE_FORWARD_DEL:
			imeAction(Constant.WM_KEYDOWN, Constant.VK_DELETE, 0, event);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			imeAction(Constant.WM_KEYDOWN, Constant.VK_UP, 0, event);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			imeAction(Constant.WM_KEYDOWN, Constant.VK_DOWN, 0, event);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			imeAction(Constant.WM_KEYDOWN, Constant.VK_LEFT, 0, event);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			imeAction(Constant.WM_KEYDOWN, Constant.VK_RIGHT, 0, event);
			break;
        case KeyEvent.KEYCODE_SHIFT_LEFT:
        case KeyEvent.KEYCODE_SHIFT_RIGHT:
            // Shift uses the three-argument imeAction, so native code receives a null KeyEvent for
            // it.
            imeAction(Constant.WM_KEYDOWN, Constant.VK_SHIFT, 0);
            break;
        case KeyEvent.KEYCODE_TAB:
            imeAction(Constant.WM_KEYDOWN, Constant.VK_TAB, 0, event);
            break;
        // vendor key codes outside the standard KeyEvent range
        case 1011:
        case 1012:
            // For these two vendor codes, an existing listener that is enabled is re-armed by
            // clearing its changed flag, so the next clipboard change is typed in again. With no
            // listener, control falls through into the Ctrl-letter cases below.
            if (renderer.talrifenView.getClipChangeListener() != null) {
                if (renderer.talrifenView.getClipChangeListener().isEnableClipChangeListener()) {
                    renderer.talrifenView.getClipChangeListener().setClipChanged(false);
                }
                break;
            }
        case KeyEvent.KEYCODE_A:
        case KeyEvent.KEYCODE_C:
        case KeyEvent.KEYCODE_V:
        case KeyEvent.KEYCODE_X:
            // Ctrl with A, C, V or X sends only a key-down. Its key code comes from ascii2keycode
            // applied to the character the key gives with no modifiers, and results of 0 or 229
            // are dropped. Without Ctrl, the case falls through to default like any printable key.
            if (event.isCtrlPressed()) {
                char ch = (char) event.getUnicodeChar(0);
                int keyCodeFromAscii = CustomBaseInputConnection.ascii2keycode(ch);
                if (keyCodeFromAscii != 0 && keyCodeFromAscii != 229) {
                    imeAction(Constant.WM_KEYDOWN, keyCodeFromAscii, 0, event);
                }
                break;
            }
        default:
            // A key that yields a character sends a key-down with KEYCODE_UNKNOWN as wParam and
            // the character in lParam. It then sends a character message whose wParam is the
            // character and which carries no KeyEvent. Keys with no character send nothing.
            final int unicodeChar = event.getUnicodeChar();
            if (unicodeChar != 0) {
                imeAction(Constant.WM_KEYDOWN, KeyEvent.KEYCODE_UNKNOWN, unicodeChar, event);
                imeAction(Constant.WM_CHAR, unicodeChar, 0);
            }
            break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Releasing Back while selection handles are enabled first cancels the native text
		// selection. That native call runs directly on the calling thread, not on the platform
		// thread.
		if (keyCode == KeyEvent.KEYCODE_BACK && selectionHandles.isEnabledSelectionHandle()) {
			nativeCancelSelectionText();
		}

		updateKeyState(event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The KeyEvent itself is posted to the platform thread without a copy.
			sendKeyEvent(event);
			break;
		case KeyEvent.KEYCODE_MENU:
			sendKeyEvent(event);
			break;
		case KeyEvent.KEYCODE_ENTER:
			imeAction(Constant.WM_KEYUP, Constant.VK_ENTER, 0, event);
			break;
		case KeyEvent.KEYCODE_DEL:
			imeAction(Constant.WM_KEYUP, Constant.VK_BACK, 0, event);
			break;
		case KeyEvent.KEYCODE_ESCAPE:
			imeAction(Constant.WM_KEYUP, Constant.VK_ESCAPE, 0, event);
			break;
		case KeyEvent.KEYCODE_FORWARD_DEL:
			imeAction(Constant.WM_KEYUP, Constant.VK_DELETE, 0, event);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			imeAction(Constant.WM_KEYUP, Constant.VK_UP, 0, event);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			imeAction(Constant.WM_KEYUP, Constant.VK_DOWN, 0, event);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			imeAction(Constant.WM_KEYUP, Constant.VK_LEFT, 0, event);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			imeAction(Constant.WM_KEYUP, Constant.VK_RIGHT, 0, event);
			break;
        case KeyEvent.KEYCODE_SHIFT_LEFT:
        case KeyEvent.KEYCODE_SHIFT_RIGHT:
            imeAction(Constant.WM_KEYUP, Constant.VK_SHIFT, 0);
            break;
        case KeyEvent.KEYCODE_TAB:
            imeAction(Constant.WM_KEYUP, Constant.VK_TAB, 0, event);
            break;
        case KeyEvent.KEYCODE_A:
        case KeyEvent.KEYCODE_C:
        case KeyEvent.KEYCODE_V:
        case KeyEvent.KEYCODE_X:
            // Mirrors the Ctrl path of onKeyDown with a key-up message. The default case below
            // sends only a key-up, since onKeyDown already sent the character message.
            if (event.isCtrlPressed()) {
                char ch = (char) event.getUnicodeChar(0);
                int keyCodeFromAscii = CustomBaseInputConnection.ascii2keycode(ch);
                if (keyCodeFromAscii != 0 && keyCodeFromAscii != 229) {
                    imeAction(Constant.WM_KEYUP, keyCodeFromAscii, 0, event);
                }
                break;
            }
        default:
			final int unicodeChar = event.getUnicodeChar();
			if (unicodeChar != 0) {
				imeAction(Constant.WM_KEYUP, KeyEvent.KEYCODE_UNKNOWN, unicodeChar, event);
			}
			break;

		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// When the layout changed this view's bounds, native code is asked to reset scrolling,
		// with no accessibility focus id.
		if (changed) {
			resetScroll(null);
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Becoming visible triggers a full native redraw, subject to the checks in drawWindow.
		if (visibility == View.VISIBLE) {
			drawWindow(null);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Needs an application that reports itself initialised and an existing screen layout. An
		// early return leaves scaleState unchanged.
		if(application == null) {
			return;
		}
		// Changes that arrive before the application is initialized are ignored. The screen state
		// then stays as TalrifenScreenLayout read it at construction.
		if (!application.isInitialized() || screenLayout == null) {
			return;
		}

		// Only the size bucket of the screen layout is compared, so changes in other configuration
		// fields never start scaling.
		int currScreen = newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean isMultiMode = application.getMainActivity().isInMultiWindowMode();

		applyScreenState(currScreen, isMultiMode);
	}

	/**
	 * Scaling turns on in two cases. Outside multi-window mode, the new size bucket differs from
	 * both the last one seen and the one at construction. Or this change and the previous one both
	 * arrived in multi-window mode. Example: built at SIZE_NORMAL, a change to SIZE_LARGE outside
	 * multi-window gives scaleState 1. A change back to NORMAL matches the initial bucket, yet
	 * changeScale keeps its true value, because this class only ever sets it to true, so
	 * scaleState stays 1.
	 */
	private void applyScreenState(int currScreen, boolean isMultiMode) {

		screenLayout.setMultiMode(isMultiMode);
		screenLayout.setNewScreen(currScreen);

		if (!screenLayout.isMultiMode() &&
				screenLayout.getNewScreen() != screenLayout.getCurrScreen() && screenLayout.getNewScreen() != screenLayout.getInitScreen()) {
			screenLayout.setChangeScale(true);
		}

		if (screenLayout.isMultiModeBeforeScale() && screenLayout.isMultiMode()) {
			screenLayout.setChangeScale(true);
		}
		if (screenLayout.isChangeScale()) {
			if (screenLayout.isMultiMode()) {
				setScaleState(2);
			} else {
				setScaleState(1);
			}
		} else {
			setScaleState(0);
		}
		// The bucket and mode are recorded after the decision, so the next change is compared with
		// this one.
		screenLayout.setCurrScreen(screenLayout.getNewScreen());
		screenLayout.setMultiModeBeforeScale(screenLayout.isMultiMode());
	}

	@Override
	public long getHandle() {
		return this.handle;
	}

	/**
	 * The map queries required by TalrifenWindow have no map behind them here: they return null,
	 * zero or false and do not throw.
	 */
	@Override
	public int[] getCenterLocation() throws TalrifenWindowException {
		return null;
	}

	@Override
	public void setCenterLocation(final int nMapX, final int nMapY) throws TalrifenWindowException {
	}

	@Override
	public int getMapZoomLevel() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public int getMapViewMode() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public boolean isMapShowZoom() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowCompass() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowNavigator() throws TalrifenWindowException {
		return false;
	}

	/**
	 * Accepts any command line and does nothing with it.
	 */
	public void callMethod(final String[] cmdline) throws TalrifenWindowException {
	}

	/**
	 * Bounds relative to the parent, not the screen.
	 */
	public synchronized Rect getRect() {
		return new Rect(getLeft(), getTop(), getRight(), getBottom());
	}

	/**
	 * Adds the on-screen offset to left and top, but to width and height for right and bottom.
	 * Example: a 1080 by 1800 view with left and top 0, shown at screen point (0, 100), gives (0,
	 * 100, 1080, 1900).
	 */
	public synchronized Rect getScreenRect() {
        int location[] = new int[2];
        this.getLocationOnScreen(location);

        int x = location[0];
        int y = location[1];

        Rect rect = new Rect(getLeft() + x, getTop() + y,getWidth() + x, getHeight() + y);
		Log.d(LOG_TAG, "ScreenRect left = " + rect.left + ", top = " + rect.top + ", right = " + rect.right + ", bottom = " + rect.bottom);

		return rect;
	}

	/**
	 * The surface of the surface view inside the renderer's container.
	 */
	public synchronized Surface getSurface() {
		return renderer.getSurfaceView().getHolder().getSurface();
	}

	public boolean isVisibility() {
		return getVisibility() == View.VISIBLE;
	}

	/**
	 * The change is posted to the UI thread, so this returns before visibility has changed.
	 */
	public synchronized void setVisibility(boolean visibility) throws TalrifenWindowException {
		Log.d(LOG_TAG, "visibility = " + visibility);
		Visibilityrun visibilityrun = new Visibilityrun(this, visibility);

		ThreadUtils.runOnUiThread(visibilityrun);

	}

	/**
	 * Handed to ThreadUtils.runOnUiThread as a Runnable; nothing here calls start on it. It calls
	 * the outer view's onVisibilityChanged directly.
	 */
	private class Visibilityrun extends Thread {
		private TalrifenView talrifenView;
		private boolean vibility;
		private ConditionVariable condition;

		public Visibilityrun(TalrifenView talrifenView, boolean vibility) {
			this.talrifenView = talrifenView;
			this.vibility = vibility;

			this.condition = new ConditionVariable();
		}

		@Override
		public void run() {

			// Showing calls onVisibilityChanged directly, so drawWindow runs even when the view
			// was already visible and setVisibility dispatches no callback.
			if (vibility) {
				this.talrifenView.setVisibility(View.VISIBLE);

				onVisibilityChanged(talrifenView, View.VISIBLE);

			} else {
				// Hiding removes focusability before the view becomes invisible.
				this.talrifenView.setFocusable(false);
				this.talrifenView.setVisibility(View.INVISIBLE);

				onVisibilityChanged(talrifenView, View.INVISIBLE);

			}
		}

		public ConditionVariable getCondition() {
			return condition;
		}
	}

	/**
	 * Stores both native handles and registers this window with TalrifenWindowManager. If the
	 * surface view already exists, its surface is handed to native code now, so native code does
	 * not depend on a later surfaceChanged to receive it.
	 */
	@Override
	public void setup(long thisHandle, long callerHandle) {
		this.handle = thisHandle;
		this.parentHandle = callerHandle;
		TalrifenWindowManager.getInstance().addWindow(this);
		if (renderer != null) {
			if (renderer.container != null) {
				if(renderer.container.surfaceView != null) {
					setSurface(renderer.container.surfaceView.getHolder().getSurface());
				}
			}
		}
	}

	@Override
	public void resize(Rect rect) throws TalrifenWindowException {
		if (rect.width() > 0 && rect.height() > 0) {
		    sendViewSize(rect.width(), rect.height());
		} else {
			throw new TalrifenWindowException("invalid width or height");
		}
	}

	/**
	 * Posts a UI-thread task that repositions plugin views, which posts again, then invalidates
	 * this view.
	 */
	public void invalidateRect() throws TalrifenWindowException {

		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				updatePluginView();
				invalidate();
			}
		});
	}

	public void accessibilityDrawFocusUI(Rect bounds) {
		
	}

	/**
	 * Posted to the UI thread. Only direct TalrifenPluginView children of the container move. A
	 * failure in one is logged and the rest still update.
	 */
	public void updatePluginView() {

		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				if (renderer != null) {
					if (renderer.container != null) {
						int count = renderer.container.getChildCount();

						for (int i = 0; i < count; i++) {
							View v = renderer.container.getChildAt(i);

							if (v != null) {
								if (v instanceof TalrifenPluginView) {
									TalrifenPluginView pluginView = (TalrifenPluginView) v;
									try {
										pluginView.updatePosition();
									} catch (TalrifenPluginException e) {
										e.printStackTrace();
									}

								}

							}
						}
					}
				}
			}
		});
	}

	/**
	 * The menu opens 500 ms later through this view's own handler. The clipboard-prevention flag
	 * is read from native code when the menu opens, not when this method is called.
	 */
	public void showClipboard(final boolean isSelectionArea, final boolean isPassword) {

		postDelayed(new Runnable() {
			public void run() {
                clipboardContextMenu.show(isSelectionArea, isPassword, nativeIsPreventClipboard());
			}
		}, 500);
		
	}

	public boolean isVisibleClipboard() {
		return clipboardContextMenu.isVisible();
	}

	/**
	 * The keypad is editable exactly when it is being shown.
	 */
	public void showSoftInputKeypad(boolean show, int nInputType, int input) {
		showSoftInputKeypad(show, nInputType, input, "", show);
	}

	/**
	 * The centre handle is enabled after every call, whether the keypad is being shown or hidden.
	 */
	public void showSoftInputKeypad(boolean show, int nInputType, int input, String maskString, boolean editable) {

		keypadManager.showSoftInputKeypad(show, nInputType, input, "", editable);

        selectionHandles.setEnableSelectionHandleCenter(true);

	}

	public boolean isVisibleSoftInputKeypad() {
		return keypadManager.isVisible();
	}
	
	public void resetSoftInputKeypad() {
		keypadManager.resetSoftInputKeyboard();
	}

	public int[] getCompAttr() {
		return keypadManager.getCompAttr();
	}

	public String getCompStr() {
		return keypadManager.getCompStr();
	}
	
	public String getResultStr() {
		return keypadManager.getResultStr();
	}
	
	public int getCursorPos() {
		return keypadManager.getCursorPos();
	}

	public void completeCompositeChar() {
		keypadManager.completeCompositeChar();
	}

	@Override
	public void imeAction(int nMessage, int wParam, long lParam) {
		imeAction(nMessage, wParam, lParam, null);
	}

	/**
	 * Any key input first hides an enabled centre handle, then the message is posted to native
	 * code. When accessibility is on and the API level is 16 or higher, an accessibility-focused
	 * event follows.
	 */
	public void imeAction(int nMessage, int wParam, long lParam, KeyEvent event) {
        if (selectionHandles.isEnabledCenterHandle())
            hideSelectionHandles(0);

		sendKeypadEvent(nMessage, wParam, lParam, event);

		if (SystemManager.getAccessibilityStatus()) {
			if (Build.VERSION.SDK_INT >= 16)
				sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
		}
	}

	@Override
	public void clipboardAction(int nMessage, long lParam) {
		sendOnCommand(nMessage, lParam);
	}

	/**
	 * mcontext must be a FragmentActivity, or the cast throws on the UI thread. The picker is
	 * added under the tag datePicker, which dismissCalendar looks up, and the soft keypad is
	 * hidden right after.
	 */
	public void showCalendar(final String dateValue) {
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new TalrifenDatePicker(dateValue).show(((FragmentActivity) mcontext).getSupportFragmentManager(), "datePicker");
				keypadManager.showSoftInputKeypad(false, 0, 0);
			}
		});
	}

	/**
	 * Does nothing when no fragment with the datePicker tag is attached.
	 */
	public void dismissCalendar() {
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Fragment fragment = ((FragmentActivity) mcontext).getSupportFragmentManager().findFragmentByTag("datePicker");
				if (fragment != null) {
					new TalrifenDatePicker();
					((DialogFragment) fragment).dismiss();
				}
			}
		});
	}
	
	@Override
	public void setFocus(boolean isFocused, MotionEvent event) {
		if (event == null) {
			this.setFocusableInTouchMode(true);
			this.requestFocus();
		} else {
			if (!isFocused) {
				setFocusableInTouchMode(false);
				clearFocus();
			} else if (isFocused) {
				setFocusableInTouchMode(true);
				this.requestFocus();
				if (handle == parentHandle) {
					childToParentNotify(false, event, handle);
				}

			}
		}
	}

	@Override
	public void childToParentNotify(boolean isProcessTouchEvent, final MotionEvent event, long targetHandle) {
		KeypadManager.getInstance().forceFinishIfComposing();

		if (isProcessTouchEvent) {
			event.setAction(MotionEvent.ACTION_DOWN);
			nativeSendMotionEvent(event);
		} else {
			sendFocusEvent(43523, event, targetHandle);
		}

	}

	@Override
	public void setAccessibilityFocus(boolean focus) {
		if (focus) {
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus(View.FOCUS_DOWN);
		} else {
			setFocusable(false);
			setFocusableInTouchMode(false);
		}
	}

	/**
	 * The rect is ignored and the whole view is invalidated. postInvalidate may be called from any
	 * thread.
	 */
	public void requestDraw(Rect rect) throws TalrifenWindowException{
		postInvalidate();
	}

	@Override
	public boolean isFocused() {
		return super.isFocused();
	}
		
	/**
	 * Posted to the platform thread. A null surface is passed on as is, which is how
	 * surfaceDestroyed detaches it.
	 */
	protected void setSurface(final Surface surface) {

		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {				
				nativeSetSurface(surface);
			}
		});
	}

	/**
	 * Works on a copy because the framework may recycle the caller's event after dispatch. The
	 * copy lives until the platform thread has sent it, and is recycled there.
	 */
	private void sendMotionEvent(final MotionEvent event) {

		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		final MotionEvent copiedEvent = MotionEvent.obtain(event);
		
		float motionX = copiedEvent.getX();
		float motionY = copiedEvent.getY();

		// Coordinates are clamped to the surface view's size. On a 1080 by 1920 surface, a touch
		// at (-5, 2000) is sent as (0, 1920).
		if (motionX < 0) {
			motionX = 0;
		}
		if (motionX > renderer.container.surfaceView.getWidth()) {
			motionX = renderer.container.surfaceView.getWidth();
		}
		if (motionY < 0) {
			motionY = 0;
		}
		if (motionY > renderer.container.surfaceView.getHeight()) {
			motionY = renderer.container.surfaceView.getHeight();
		}

		if (motionX != copiedEvent.getX() || motionY != copiedEvent.getY()) {
			copiedEvent.setLocation(motionX, motionY);
		}
		// If a move arrives before the container has recorded a down, it is sent as a down and the
		// touch is marked started, so native code sees the touch begin with a down.
		if (renderer.container.startedTouchEvent == false && action == MotionEvent.ACTION_MOVE) {
			copiedEvent.setAction(MotionEvent.ACTION_DOWN);
			renderer.container.startedTouchEvent = true;
		}

		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				nativeSendMotionEvent(copiedEvent);

				copiedEvent.recycle();
			}
		});
	}

	/**
	 * Follows the same copy, clamp and move-to-down rules as sendMotionEvent. The point is first
	 * shifted by this view's own scroll offset, and it is clamped to the renderer's size rather
	 * than the surface's.
	 */
	private void sendGestureEvent(final MotionEvent event, final int gestureCode) {

		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		float scrollX = this.getScrollX();
		float scrollY = this.getScrollY();

		final MotionEvent copiedEvent = MotionEvent.obtain(event);
		if (scrollX != 0 || scrollY != 0) {
			copiedEvent.offsetLocation(scrollX, scrollY);
		}

		float motionX = copiedEvent.getX();
		float motionY = copiedEvent.getY();

		if (motionX < 0)
			motionX = 0;
		if (motionX > renderer.getWidth())
			motionX = renderer.getWidth();
		if (motionY < 0)
			motionY = 0;
		if (motionY > renderer.getHeight())
			motionY = renderer.getHeight();

		if (motionX != copiedEvent.getX() || motionY != copiedEvent.getY()) {
			copiedEvent.setLocation(motionX, motionY);
		}
		if (renderer.container.startedTouchEvent == false && action == MotionEvent.ACTION_MOVE) {
			copiedEvent.setAction(MotionEvent.ACTION_DOWN);
			renderer.container.startedTouchEvent = true;
		}

		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				nativeSendGestureEvent(copiedEvent, gestureCode);

				copiedEvent.recycle();
			}
		});
	}

	public void sendKeyEvent(final KeyEvent event) {
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				nativeSendKeyEvent(event);
			}
		});
	}

	private void sendKeypadEvent(final int nMessage, final int wParam, final long lParam, final KeyEvent event) {
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				nativeSendKeypadEvent(nMessage, wParam, lParam, event);
			}
		});
	}

	/**
	 * Posted to the platform thread. onLayout passes null for the focus id.
	 */
	public void resetScroll(final String accessibilityFocuseId) {
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				nativeResetScroll(accessibilityFocuseId);
			}
		});
	}

    /**
     * Skipped until an application is set and initialised, and while activityPaused is true. Every
     * caller in this class passes a null rect.
     */
    public void drawWindow(final Rect rect) {
		if (application == null) return;
        if (!application.isInitialized()) return;

		if (!activityPaused)
		{
			ThreadUtils.runOnPlatformThread(new Runnable() {
				@Override
				public void run() {
                    nativeDrawWindow(rect);
				}
			});
		}
	}

	/**
	 * The only place that clears activityPaused. The renderer sets it to true when its window is
	 * hidden.
	 */
	public void setActivityPaused(boolean activityPaused) {
		this.activityPaused = activityPaused;
	}

	/**
	 * Returns null until the renderer and container exist, and also while the surface view has no
	 * helper.
	 */
	public TalrifenViewAccessHelper getTalrifenViewAccessHelper() {
		if (renderer != null && renderer.container != null) {
			return renderer.container.getAccessibilityHelper();
		}
		return null;
	}

	/**
	 * Events are dropped silently until the surface view's helper exists, which needs API 16 or
	 * higher.
	 */
	public void notifyAccessibilityEvent(int eventType, String eventData) {
		if (renderer != null && renderer.container != null && renderer.container.getAccessibilityHelper() != null) {
			renderer.container.getAccessibilityHelper().parseAndExecute(eventType, eventData);
		}
	}

	/**
	 * Passing true releases the surface view's accessibility listeners once it exists. Passing
	 * false only clears the flag.
	 */
	public void setDestroyed(boolean destroyed) {
		this.destroyed = destroyed;
		if (destroyed && renderer != null && renderer.container != null && renderer.container.surfaceView != null) {
			renderer.container.surfaceView.releaseAccessibilityListeners();
		}
	}

	public boolean isDestroyed() {
		return this.destroyed;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return keypadManager.createInputConnection(outAttrs);
	}

	/**
	 * Refuses every touch, so events fall through to the renderer beneath it.
	 */
	public class DummyView extends View {

		public DummyView(Context context) {
			super(context);
		}

		public DummyView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public DummyView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return false;
		}
	}

	/**
	 * Copies this view's visibility onto view. When hidden, the target is also deactivated and
	 * made unfocusable. onVisibilityChanged is called directly either way.
	 */
	private void setProperty(TalrifenView view) {


		if (isVisibility()) {
			view.setVisibility(View.VISIBLE);
			TalrifenView.this.onVisibilityChanged(view, View.VISIBLE);
		} else {
			view.setActivated(false);
			view.setFocusable(false);
			view.setVisibility(View.INVISIBLE);

			TalrifenView.this.onVisibilityChanged(view, View.INVISIBLE);
		}

	}
	/**
	 * Holds the size buckets and multi-window flags that applyScreenState compares between
	 * configuration changes. It is created once in initPlatformView.
	 */
	private class TalrifenScreenLayout {

		private final int NORMAL_STATE = 0;
		private final int SCALING_STATE = 1;
		private final int PREV_SCALING_STATE = 2;

		private String LOG_TAG = "NSLayout";

		private int currScreen;
		private int newScreen;
		private int initScreen;
		private boolean multiMode = false;
		private boolean changeScale = false;
		private boolean multiModeBeforeScale = false;

		/**
		 * The size bucket at construction serves as both the initial and the current bucket.
		 */
		private TalrifenScreenLayout() {
			setInitScreen(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
			setCurrScreen(getInitScreen());
			setMultiModeBeforeScale(false);
		}

		private int getCurrScreen() {
			return currScreen;
		}

		private void setCurrScreen(int currScreen) {
			this.currScreen = currScreen;
		}

		private int getNewScreen() {
			return newScreen;
		}

		private void setNewScreen(int newScreen) {
			this.newScreen = newScreen;
		}

		private int getInitScreen() {
			return initScreen;
		}

		private void setInitScreen(int initScreen) {
			this.initScreen = initScreen;
		}

		private boolean isMultiMode() {
			return multiMode;
		}

		private void setMultiMode(boolean multiMode) {
			this.multiMode = multiMode;
		}

		private boolean isMultiModeBeforeScale() {
			return multiModeBeforeScale;
		}

		private void setMultiModeBeforeScale(boolean multiModeBeforeScale) {
			this.multiModeBeforeScale = multiModeBeforeScale;
		}

		private boolean isChangeScale() {
			return changeScale;
		}

		private void setChangeScale(boolean changeScale) {
			this.changeScale = changeScale;
		}
	}
	
	/**
	 * Each callback overwrites the action of the detector's event before sending it, so native
	 * code receives a down, move and up sequence built from gestures. The container's onTouchEvent
	 * feeds the detector.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		protected TalrifenView talrifenView;
		
		protected GestureListener(TalrifenView talrifenView) {
			super();
			this.talrifenView = talrifenView;
		}
		/**
		 * e2 is the current event and is sent as a move; e1 and the distances are not used.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			e2.setAction(MotionEvent.ACTION_MOVE);
			
			talrifenView.sendMotionEvent(e2);
			
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			event.setAction(MotionEvent.ACTION_UP);
			talrifenView.sendMotionEvent(event);
			return true;

		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			e2.setAction(MotionEvent.ACTION_UP);
			talrifenView.sendMotionEvent(e2);

			return true;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			event.setAction(MotionEvent.ACTION_DOWN);
			talrifenView.sendMotionEvent(event);
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			// 4353: double tap gesture
			talrifenView.sendGestureEvent(event, 4353);
			
			if (event.getAction() == MotionEvent.ACTION_UP) {
				event.setAction(MotionEvent.ACTION_UP);
				talrifenView.sendMotionEvent(event);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			// 4354: long press gesture
			talrifenView.sendGestureEvent(event, 4354);
			super.onLongPress(event);
		}
	}
	
	/**
	 * A ScrollView around the container. It scrolls the page when the surface is larger than the
	 * view, routes text-area touches straight to native code, and receives the surface lifecycle
	 * callbacks.
	 */
	public class TalrifenRenderer extends ScrollView implements SurfaceHolder.Callback2 {

		protected TalrifenView talrifenView;
		protected TalrifenContainer container;
		private int touchSlop = 0;

		private int activePointerId = MotionEvent.INVALID_POINTER_ID;
		private int lastMotionX = 0;
		private int lastMotionY = 0;
		/**
		 * Kept current by the scroll-changed listener in initRenderer. Each is true when the view
		 * cannot scroll further in one of the two directions.
		 */
		private boolean reachedVerticalEdge = false;
		private boolean reachedHorizonEdge = false;

		/**
		 * Set when a down lands on a text area in onInterceptTouchEvent and cleared on the
		 * matching up or cancel. While set, onTouchEvent sends events only to native code.
		 */
		boolean firstTouchedNodeIsTextArea = false;

		public TalrifenRenderer(Context context) {
			super(context);

		}

		public TalrifenRenderer(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TalrifenRenderer(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		protected void initRenderer(TalrifenView talrifenView) {

			this.talrifenView = talrifenView;

			touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

			//ScrollView properties
			ScrollView scrollView = this;
			scrollView.setFillViewport(true);
			scrollView.setSmoothScrollingEnabled(true);
			scrollView.setVerticalScrollBarEnabled(true);
			scrollView.setScrollbarFadingEnabled(true);
			scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);

			//TalrifenContainer properties
			TalrifenContainer talrifenContainer = new TalrifenContainer(getContext());
			this.container = talrifenContainer;
			container.initContainer(this);

			// The pixel format is set and this callback registered before the container is
			// attached to the scroll view.
			SurfaceHolder surfaceHolder = container.surfaceView.getHolder();
			if (firstView) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					surfaceHolder.setFormat(PixelFormat.RGBA_8888);
				} else {
					surfaceHolder.setFormat(PixelFormat.RGBX_8888);
				}
				firstView = false;
			} else {
				surfaceHolder.setFormat(PixelFormat.RGBA_8888);
			}
			surfaceHolder.addCallback(this);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			this.addView(container, params);

			final TalrifenRenderer talrifenScrollView = this;
			ViewTreeObserver vto = this.getViewTreeObserver();
			// A view that cannot scroll in at least one direction counts as at an edge, so content
			// that fits without scrolling is always at both edges.
			vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					if (talrifenScrollView.canScrollVertically(1) && talrifenScrollView.canScrollVertically(-1)) {
						reachedVerticalEdge = false;
					} else {
						reachedVerticalEdge = true;
					}
					if (talrifenScrollView.canScrollHorizontally(1) && talrifenScrollView.canScrollHorizontally(-1)) {
						reachedHorizonEdge = false;
					} else {
						reachedHorizonEdge = true;
					}
				}
			});
		}

		protected SurfaceView getSurfaceView() {
			return this.container.surfaceView;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {

			if (container != null) {
				if (container.surfaceView != null) {
					TalrifenViewAccessHelper acph = this.container.getAccessibilityHelper();

					int scrollHeight = 0;

					if (acph != null) {

						// When the keypad toggle is set and the view grew by more than 200 pixels,
						// edit focus is restored for accessibility and the toggle is cleared.
						if (talrifenView.keypadManager.getToggle() && h - oldh > 200) {
							this.container.getAccessibilityHelper().setRestoreEditFocus(true);
							this.container.getAccessibilityHelper().requestAccessibilityFocus();

							talrifenView.keypadManager.setToggle(false);
						}

						// A width change after the first layout (oldw not zero) resets the
						// accessibility helper's scroll.
						if (oldw != 0 && (w != oldw)) {
							this.container.getAccessibilityHelper().resetScroll();
						}
					}

					// When the view is smaller than the surface in either dimension and their
					// heights differ, the focused element is scrolled toward two thirds of the
					// view's height. When the heights match, the view scrolls back to the top.
					if (this.getWidth() < this.container.surfaceView.getWidth()
							|| this.getHeight() < this.container.surfaceView.getHeight()) {
                        
                        if (container != null && container.surfaceView != null && this.getHeight() != container.surfaceView.getHeight()) {

                            long focusedElement = TalrifenElementUtils.getFocusedElementHandle(talrifenView.getHandle());

                            if (focusedElement != 0L) {
                                Rect r = TalrifenElementUtils.getRealBoundRect(focusedElement);
                                // Example: a 900 pixel view gives (900 / 3) * 2 = 600. An element
                                // with its top at 800 scrolls by 200, cut to 100 if the surface is
                                // only 1000 pixels tall. An element above 600 leaves scrollHeight
                                // at 0, so the view scrolls to the top.
                                if (r != null && r.top > (this.getHeight() / 3) * 2) {
                                    scrollHeight = r.top - ((this.getHeight() / 3) * 2);

                                    if (scrollHeight > (this.container.surfaceView.getHeight() - this.getHeight())) {
                                        scrollHeight = this.container.surfaceView.getHeight() - this.getHeight();
                                    }
                                }
                                talrifenView.renderer.smoothScrollTo(this.getScrollX(), scrollHeight);
                            }
						} else {
							talrifenView.renderer.smoothScrollTo(this.getScrollX(), 0);
						}


					} else {
						// When the surface fits inside the view, plugin views are repositioned
						// instead of scrolling.
						updatePluginView();
					}
				}
			}
			if (talrifenView.keypadManager != null && isVisibleSoftInputKeypad()) {
				talrifenView.keypadManager.setKeypadName();
			}
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Point point = new Point((int) event.getX(), (int)event.getY());
				if (TalrifenElementUtils.isTextAreaNode(TalrifenElementUtils.hitTest(container.renderer.talrifenView.getHandle(), 0, point))) {
					firstTouchedNodeIsTextArea = true;
					talrifenView.completeCompositeChar();
					container.renderer.talrifenView.sendMotionEvent(event);

				}
			}

			return super.onInterceptTouchEvent(event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			final int action = event.getAction() & MotionEvent.ACTION_MASK;

			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				activePointerId = MotionEvent.INVALID_POINTER_ID;

				if (firstTouchedNodeIsTextArea) {
					firstTouchedNodeIsTextArea = false;
					container.renderer.talrifenView.sendMotionEvent(event);
					return false;
				}
			}

			if (firstTouchedNodeIsTextArea) {
				container.renderer.talrifenView.sendMotionEvent(event);
				return false;
			}

			if (reachedVerticalEdge) {
				container.renderer.talrifenView.sendMotionEvent(event);
			}
			super.onTouchEvent(event);
			return false;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.e(LOG_TAG, "surfaceChanged format = " + format + "surface: " + holder.getSurface());
			if (!activityPaused)
			{
				talrifenView.setSurface(holder.getSurface());
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.e(LOG_TAG, "surfaceDestroyed");
			if (activityPaused) {
				talrifenView.setSurface(null);
			}
		}

		@Override
		public void surfaceRedrawNeeded(SurfaceHolder holder) {
			// Asks native code for a full redraw. drawWindow also skips it while the application
			// is missing or uninitialised.
			Log.e(LOG_TAG, "surfaceRedrawNeeded");
			if (!activityPaused)
			{
				talrifenView.drawWindow(null);
			}
		}

		@Override
		protected void onWindowVisibilityChanged(int visibility) {
			if (visibility != View.VISIBLE) {
				activityPaused = true;
			}
			super.onWindowVisibilityChanged(visibility);
		}
	}
	
	/**
	 * Holds the surface view inside the renderer. It decides which touches it takes from web view
	 * and plugin children, feeds the gesture detector, and reports its size to native code as the
	 * window size.
	 */
	protected class TalrifenContainer extends FrameLayout {

		protected TalrifenRenderer renderer;
		protected TalrifenSurfaceView surfaceView;

		/**
		 * Screen size minus this container's size, recorded in onSizeChanged. The height part also
		 * adds the navigation bar size.
		 */
		private int spaceWidth = 0;
		private int spaceHeight = 0;
		private int touchSlop = 0;

		private int activePointerId = MotionEvent.INVALID_POINTER_ID;
		private int lastMotionX = 0;
		private int lastMotionY = 0;

		/**
		 * True from a down seen in onTouchEvent until an up or cancel. sendMotionEvent and
		 * sendGestureEvent read and set it to turn a move that arrives first into a down.
		 */
		private boolean startedTouchEvent = false;
		
		public TalrifenContainer(Context context) {
			super(context);
		}
		
		public TalrifenContainer(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public TalrifenContainer(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		protected void initContainer(TalrifenRenderer renderer) {
			this.renderer = renderer;

			TalrifenSurfaceView surfaceView = new TalrifenSurfaceView(getContext());
			this.surfaceView = surfaceView;
			surfaceView.initView(renderer);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(params);
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

			this.addView(surfaceView, layoutParams);
			this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (w != oldw || h != oldh) {
				try {
					int[] screenSize = SystemManager.getScreenInfo();
					this.spaceWidth = screenSize[0] - w;
					this.spaceHeight = screenSize[1] - h + SystemManager.getNavigationBarSize();

					Rect rect = new Rect(0, 0, w, h);

					renderer.talrifenView.resize(rect);

				} catch (TalrifenWindowException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			final int statusBar = SystemManager.getStatusBarSize();

			// For the one device and OS version matched by surfaceView.isExceptedDevice, a zero
			// height is replaced by the screen height minus the status bar.
			if (heightSize == 0 && surfaceView.isExceptedDevice) {

				int[] rect = SystemManager.getScreenInfo();

				heightSize = rect[1] - statusBar;
			}

			final int lastWidth = getWidth();
			final int lastHeight = getHeight();
			
			// An unchanged size returns early, so none of the keypad rules run.
			if (widthSize == lastWidth && heightSize == lastHeight) {
				setMeasuredDimension(widthSize, heightSize);
				return;
			}

			final int navigationBarSize = SystemManager.getNavigationBarSize();
			int additionalHeightForVirtualNavigationBar = statusBar;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || SystemManager.getNavigationBarStatus() ||
					navigationBarSize > 0) {

				additionalHeightForVirtualNavigationBar += navigationBarSize;
			}
			
			boolean widthChange = (widthMode == MeasureSpec.EXACTLY && widthSize != 0)
					&& (widthSize != lastWidth) &&(Math.abs(widthSize - lastWidth) > additionalHeightForVirtualNavigationBar);
			boolean keypadOpen = false;
			boolean keypadChange = false;

			final int mainViewHeight = getMainView().getHeight();
			final int keypadHeight = lastHeight - mainViewHeight;

			// Example: if the container was last 1800 tall and the main view is 1000, the 800
			// pixel gap exceeds a 72 pixel threshold. The keypad counts as open, and 800 is stored
			// as keypadHeight.
			if (lastHeight > mainViewHeight && keypadHeight > additionalHeightForVirtualNavigationBar) {
				keypadOpen = true;
				keypadChange = true;
				TalrifenView.this.keypadHeight = keypadHeight;
			}

			if (!widthChange) {
				if (Math.abs(heightSize - lastHeight) > additionalHeightForVirtualNavigationBar) {
					keypadOpen = true;
					keypadChange = true;
				}
			}
			
			// With no width or keypad change, a stored keypadHeight decides: the keypad is open
			// when the old height is at least keypadHeight plus the new height. Before any value
			// is stored, the old height must exceed the new one by at least 15 percent. For
			// example, 400 against 340 passes, since 340 + 60 is 400.
			if (!widthChange && !keypadChange) {
				if ( TalrifenView.this.keypadHeight > 0 ) {
					if(lastHeight >= TalrifenView.this.keypadHeight + heightSize) {
						keypadOpen = true;
					}
				} else {
					if ( lastHeight >= heightSize + (lastHeight * 0.15) ) {
						keypadOpen = true;
					}
				}
			}

			// Only AT_MOST and UNSPECIFIED heights are overridden. With the keypad open, the old
			// height is kept. After a rotation, the old width minus the threshold becomes the
			// height, so a last width of 1080 with a 72 pixel threshold gives 1008.
			if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {

				if (keypadOpen) {
					if (lastWidth != 0 && widthChange) {
						heightSize = lastWidth - additionalHeightForVirtualNavigationBar;
					} else {
						heightSize = lastHeight;
					}
				}
			}

			setMeasuredDimension(widthSize, heightSize);

		}

		/**
		 * Hidden or invisible children never count as hit. Right and bottom edges are exclusive.
		 */
		private boolean inChild(View child, int x, int y) {
			if (child.getVisibility() != VISIBLE) {
				return false;
			}
			return y >= child.getTop() && y < child.getBottom() && x >= child.getLeft() && x < child.getRight();
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			final int action = event.getAction() & MotionEvent.ACTION_MASK;

			View[] childs = {selectionHandles.getSelectionHandleCenter(), selectionHandles.getSelectionHandleLeft(), selectionHandles.getSelectionHandleRight()};

			boolean doNotInterceptToMain = false;
			for (View child : childs) {
				if (child != null && child.getVisibility() == View.VISIBLE && inChild(child, (int) event.getX(), (int) event.getY())) {
					doNotInterceptToMain = true;
					break;
				}
			}

			if (doNotInterceptToMain) {
				return false;
			}

			boolean intercepted = false;
			boolean childConsumed = false;
			final int x = (int) event.getX();
			final int y = (int) event.getY();

			switch (action) {
			case MotionEvent.ACTION_MOVE:
				if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
					break;
				}

				final int pointerIdx = event.findPointerIndex(activePointerId);

				if (pointerIdx < 0) {
					break;
				}

				final int moveX = (int) event.getX(pointerIdx);
				final int moveY = (int) event.getY(pointerIdx);

				// Distances are measured from the down point, because lastMotionX and lastMotionY
				// are set only on a down. A positive dx or dy means the finger moved left or up.
				final int dx = lastMotionX - moveX;
				final int dy = lastMotionY - moveY;

				if (Math.abs(dy) > touchSlop) {
					int count = this.getChildCount();
					for (int i = 0; i < count; i++) {
						View child = this.getChildAt(i);

						if (inChild(child, moveX, moveY)) {

							if (child instanceof TalrifenWebView) {
								TalrifenWebView webview = (TalrifenWebView) child;
								// A web view gives up a vertical move if it is at its bottom edge
								// while the finger moves up, at its top edge while it moves down,
								// or if it is packed.
								if ((dy > 0 && webview.isEdgeBottom()) || (dy < 0 && webview.isEdgeTop()) || webview.isPacked()) {
									childConsumed = true;
									break;
								}
							} else if (child instanceof TalrifenPluginView) {
								// childConsumed equals true if plugin cannot scroll vertically
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									break;
								}

								// canScrollVertically takes dy's sign as the direction, so a
								// plugin that cannot scroll that way gives up the move. Below API
								// 14, the check stops at a plugin without claiming the move.
								if (child.canScrollVertically(dy) == false) {
									childConsumed = true;
									break;
								}
							}
						}
					}
				}

				if (childConsumed == false) {
					if (Math.abs(dx) > touchSlop) {
						int count = this.getChildCount();
						for (int i = 0; i < count; i++) {
							View child = this.getChildAt(i);

							if (inChild(child, moveX, moveY)) {
								if (child instanceof TalrifenWebView) {
									TalrifenWebView webview = (TalrifenWebView) child;
									if ((dx > 0 && webview.isEdgeRight()) || (dx < 0 && webview.isEdgeLeft()) || webview.isPacked()) {
										intercepted = true;
										break;
									}
								} else if (child instanceof TalrifenPluginView) {
									// intercepted equals true if plugin cannot scroll horizontally
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										break;
									}

									if (child.canScrollHorizontally(dx) == false) {
										intercepted = true;
										break;
									}
								}
							}
						}
					}
					// This break leaves the switch, and the else branch has its own, so a move
					// never falls into the down case.
					break;

				}
				else {
					intercepted = true;
					break;
				}

			case MotionEvent.ACTION_DOWN:
				activePointerId = event.getPointerId(0);
				lastMotionX = x;
				lastMotionY = y;
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				break;
			}

			return intercepted;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			int pointCount = event.getPointerCount();
			// Commits any composition and updates window focus for every event, before the
			// detector runs.
			KeypadManager.getInstance().forceFinishIfComposing();

			TalrifenWindowManager.getInstance().updateFocus(renderer.talrifenView, event);

			if (getAccessibilityHelper() != null) {
				getAccessibilityHelper().performActionForVirtualViewId(0, 0, null);
				// With an accessibility helper, a cancel becomes an up at (0, 0) before anything
				// else sees it.
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					event.setAction(MotionEvent.ACTION_UP);
					event.setLocation(0, 0);
				}
			}

			if (!detector.onTouchEvent(event) && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) || pointCount > 1) {

				if (action == MotionEvent.ACTION_CANCEL) {
					event.setAction(MotionEvent.ACTION_UP);
				}
				renderer.talrifenView.sendMotionEvent(event);
			}

            // The selection handles see every event after the native send.
            renderer.talrifenView.selectionHandles.parentEvent(event);

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				startedTouchEvent = true;
				break;
				
			case MotionEvent.ACTION_MOVE:	//not use
				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				startedTouchEvent = false;
				break;
			}

			return true;
		}

		@Override
		protected boolean dispatchHoverEvent(MotionEvent event) {
			Log.d(LOG_TAG, "dispatchHoverEvent");
			TalrifenViewAccessHelper acph = getAccessibilityHelper();
			if (acph != null) {
				acph.dispatchHoverEvent(event);
				TalrifenWindowManager.getInstance().requestAccessibilityFocus(getHandle());
			}
			return super.dispatchHoverEvent(event);
		}

		public TalrifenView getMainView() {
			if (renderer != null) {
				return renderer.talrifenView;
			}
			return null;
		}

		public TalrifenSurfaceView getSurfaceview() {
			if (surfaceView != null) {
				return surfaceView;
			}
			return null;
		}

		public TalrifenViewAccessHelper getAccessibilityHelper() {
			if (surfaceView != null) {
				return surfaceView.getAccessibilityHelper();
			}

			return null;
		}
	}

	/**
	 * The drawing surface. It ignores touches so the container handles them, owns the
	 * accessibility helper, and corrects its measured height with the container's keypad rules,
	 * using the container's last size.
	 */
	public class TalrifenSurfaceView extends SurfaceView {

		protected TalrifenRenderer renderer;
		private TalrifenViewAccessHelper accessibilityHelper;
		private AccessibilityManager.AccessibilityStateChangeListener stateChangeListener;
		private AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener;

		public TalrifenSurfaceView(Context context) {
			super(context);
		}
		
		public TalrifenSurfaceView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public TalrifenSurfaceView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		
		protected void initView(TalrifenRenderer renderer) {

			this.renderer = renderer;

			AccessibilityManager acm = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);

			stateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener() {
				@Override
				public void onAccessibilityStateChanged(boolean b) {
					updateAccessibilityStatus();
				}
			};
			// Both listeners are kept in fields so releaseAccessibilityListeners can remove them
			// when setDestroyed(true) is called.
			acm.addAccessibilityStateChangeListener(stateChangeListener);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				touchExplorationListener = new AccessibilityManager.TouchExplorationStateChangeListener() {
					@Override
					public void onTouchExplorationStateChanged(boolean b) {
						updateAccessibilityStatus();
					}
				};
				acm.addTouchExplorationStateChangeListener(touchExplorationListener);
			}
			updateAccessibilityStatus();
		}

		/**
		 * The helper is created once and only on API 16 or higher. Later calls do nothing once it
		 * exists.
		 */
		public void updateAccessibilityStatus() {
			if (accessibilityHelper == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					accessibilityHelper = new TalrifenViewAccessHelper(this);
					ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);
				}
			}
		}

	/**
	 * Each listener is set to null after removal, so a second call does nothing.
	 */
	private void releaseAccessibilityListeners() {
		AccessibilityManager acm = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (acm == null) {
			return;
		}
		if (stateChangeListener != null) {
			acm.removeAccessibilityStateChangeListener(stateChangeListener);
			stateChangeListener = null;
		}
		if (touchExplorationListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			acm.removeTouchExplorationStateChangeListener(touchExplorationListener);
			touchExplorationListener = null;
		}
	}

	public TalrifenViewAccessHelper getAccessibilityHelper() {
		return accessibilityHelper;
	}

	/**
	 * Computed once per surface view from the device name and OS version. Both onMeasure methods
	 * use it to replace a zero height spec.
	 */
	private boolean isExceptedDevice = SystemManager.getDevicename().equalsIgnoreCase("EF500") && SystemManager.getOsVersion().equalsIgnoreCase("5.1.1");

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int statusBar = SystemManager.getStatusBarSize();

		if (heightSize == 0 && isExceptedDevice) {

			int[] rect = SystemManager.getScreenInfo();

			heightSize = rect[1] - statusBar;
		}

		final int lastWidth = getWidth();
		final int lastHeight = getHeight();

		// Used instead of this view's own size when the keypad is open.
		final int parentLastWidth = renderer.container.getWidth();
		final int parentLastHeight = renderer.container.getHeight();
		
		if (widthSize == lastWidth && heightSize == lastHeight) {

			setMeasuredDimension(widthSize, heightSize);

			return;
		}

		final int navigationBarSize = SystemManager.getNavigationBarSize();
		int additionalHeightForVirtualNavigationBar = statusBar;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || SystemManager.getNavigationBarStatus() ||
				navigationBarSize > 0) {

			additionalHeightForVirtualNavigationBar += navigationBarSize;
		}
		
		boolean widthChange = (widthMode == MeasureSpec.EXACTLY && widthSize != 0)
								&& (widthSize != lastWidth) &&(Math.abs(widthSize - lastWidth) > additionalHeightForVirtualNavigationBar);
		boolean keypadOpen = false;
		boolean keypadChange = false;
		
		final int mainViewHeight = getMainView().getHeight();
		final int keypadHeight = lastHeight - mainViewHeight;

		if (lastHeight > mainViewHeight && keypadHeight > additionalHeightForVirtualNavigationBar) {
			keypadOpen = true;
			keypadChange = true;
			TalrifenView.this.keypadHeight = keypadHeight;
		}

		if (!widthChange) {
			if (Math.abs(heightSize - lastHeight) > additionalHeightForVirtualNavigationBar) {
				keypadOpen = true;
				keypadChange = true;
			}
		}
		
		if (!widthChange && !keypadChange) {
			if ( TalrifenView.this.keypadHeight > 0 ) {
				if(lastHeight >= TalrifenView.this.keypadHeight + heightSize) {
					keypadOpen = true;
				}
			} else {
				if ( lastHeight >= heightSize + (lastHeight * 0.15) ) {
					keypadOpen = true;
				}
			}
		}

		if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {

			if (keypadOpen) {
				// Unlike the container, this uses the container's last width or height, not this
				// view's.
				if (parentLastWidth != 0 && widthChange) {
					heightSize = parentLastWidth - additionalHeightForVirtualNavigationBar;
				} else {
					heightSize = parentLastHeight;
				}
			}
		}

        // ratio of the shorter side to the longer side
        double per;
        // Example: a 1000 by 1050 measurement gives 1000 / 1050, about 0.952, which is above 0.9.
        // If the keypad is hidden and the main view has a height, that height is used instead.
        if (heightSize >= widthSize) {
            per = (double) widthSize / (double) heightSize;
        } else {
            per = (double) heightSize / (double) widthSize;
        }
        if (per > 0.9 && !KeypadManager.getInstance().isVisible()) {
            int mainViewExisitingHeight = renderer.talrifenView.getHeight();
            if (mainViewExisitingHeight > 0) {
                heightSize = renderer.talrifenView.getHeight();
            }
        }

        setMeasuredDimension(widthSize, heightSize);
    }

	public TalrifenView getMainView() {
		if(renderer != null)
			return renderer.talrifenView;
		
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

}

	/**
	 * Types clipboard text into the native window on the single device name that enables it: the
	 * first item of each new primary clip is sent as character messages. After one clip has been
	 * typed, isClipChanged blocks further clips until a vendor key in onKeyDown clears it.
	 */
	public class ClipChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {

		private boolean enableClipChangeListener = false;
		private ClipboardManager clipboard;
		private ClipData clip;
		private boolean isClipChanged = false;

		protected ClipChangeListener() {
			// The clipboard is obtained and the listener registered only when enabled, so
			// clipboard stays null otherwise.
			enableClipChangeListener = SystemManager.getDevicename().equals("PM90");

			if (enableClipChangeListener) {
				clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					ClipChangeAddListener();
				}
			}
		}

		protected void ClipChangeAddListener() {
			clipboard.addPrimaryClipChangedListener(this);
		}

		protected void ClipChangeRemoveListener() {
			if (clipboard != null) {
				clipboard.removePrimaryClipChangedListener(this);
			}
		}

		protected boolean isClipChanged() {
			return isClipChanged;
		}

		protected void setClipChanged(boolean clipChanged) {
			isClipChanged = clipChanged;
		}

		public boolean isEnableClipChangeListener() {
			return enableClipChangeListener;
		}

		public void setEnableClipChangeListener(boolean enableClipChangeListener) {
			this.enableClipChangeListener = enableClipChangeListener;
		}

		@Override
		public void onPrimaryClipChanged() {
			// Only the first item's text is used. A clip with no text leaves the flag unset, so
			// the next clip is still typed.
			if (isClipChanged != true) {
				clip = clipboard.getPrimaryClip();
				if (clip != null) {
					ClipData.Item item = clip.getItemAt(0);

					if(item.getText() != null) {
						String barcode = clip.getItemAt(0).getText().toString();
						Log.d(LOG_TAG, "OnPrimaryClipChangedListener barcode = " + barcode);
						final int len = barcode.length();

						if (len > 0) {
							// Steps by code point, so a character outside the Basic Multilingual
							// Plane is sent once. For "A" followed by such a character (length 3),
							// i takes 0 then 1, giving two WM_CHAR messages.
							for (int i = 0; i < len; i += Character.charCount(barcode.codePointAt(i))) {
								imeAction(Constant.WM_CHAR, barcode.codePointAt(i), 0);
							}
						}
						isClipChanged = true;
					}
				}
			}
		}
	}


	// Native method.

	public native boolean nativeIsPreventScreenshot();

	/**
	 * showClipboard reads this when the delayed menu opens.
	 */
	public native boolean nativeIsPreventClipboard();

	public native boolean nativeIsPreventCookie();

	public native boolean nativeIsPreventCache();

	public native void nativeResetScroll(final String accessibilityFocuseId);

	public native void nativeCancelSelectionText();

	private native void nativeDrawWindow(Rect rect);

	private native void nativeSendMotionEvent(MotionEvent me);

	private native void nativeSendGestureEvent(MotionEvent me, int gestureCode);

	private native void nativeSendKeyEvent(KeyEvent event);
	/**
	 * setFocus and childToParentNotify call this directly on the calling thread.
	 */
	private native void sendFocusEvent(int cmd, MotionEvent me, long childhandle);

    /*
     * nMessage : keypad message
     * wParam : key code
     * lParam : utf16 code
     */
    private native void nativeSendKeypadEvent(int nMessage, int wParam, long lParam, KeyEvent event);
    private native void sendOnCommand(int cmd, long lParam);

	private native void nativeSetSurface(Surface surface);
	private native void paintWindow(Surface surface, Rect invalidatedRect);

	private native void updateKeyState(KeyEvent event);
	private native void sendSelectionHandleCenterDragging(boolean bMode);
	private native void sendSelectionHandleMovedPos(int idx, int x, int y);

	private native void sendOnPaint(long handle);

	/**
	 * resize calls this only with a width and height already checked to be positive.
	 */
	private native void sendViewSize(int width, int height);

	private native void accessibilityTouchMove(MotionEvent event);
	public native void nativeAccessibilityHover(long handle, Point point);
	public native	void nativeAccessibilityGesture(int gestureId);
}
