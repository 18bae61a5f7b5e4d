/*
 * Hosts a media player inside a frame layout so that a page element, identified by a native
 * handle, can show video at its on-screen position. Commands arrive as strings: setProperty sets
 * volume, mute, loop, seek time or the video URL, and callMethod maps play, pause, stop and close
 * onto the player according to the state the player reports. updatePosition looks up the element's
 * bounds by handle, subtracts the renderer's scroll offset, and lays out this frame and the player
 * inside it, hiding the frame while the bounds are empty. The visible and enable flags are stored
 * and then reapplied through one private helper.
 */
package com.talrifen.view.videoplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talrifen.TalrifenApplication;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowException;
import com.talrifen.view.TalrifenWindowManager;

public class TalrifenVideoView extends FrameLayout implements TalrifenPluginView, TalrifenWindow, View.OnKeyListener{
    private static String LOG_TAG = "TalrifenVrVideoView";

    /**
     * Static, so the value passed to the two-argument constructor is shared by every instance of
     * this class.
     */
    private static TalrifenView mainView = null;
    private TalrifenApplication application;
    /**
     * Set by setHandle. handle keys the bounds lookups in updatePosition and is returned by
     * getProperty, and parentHandle selects the window notified in setFocus.
     */
    private long handle;
    private long parentHandle;
    private Activity activity;
    private TalrifenMediaPlayer talrifenMediaPlayer = null;
    /**
     * Requested visibility, kept apart from the view's actual visibility. hide() during an
     * empty-bounds pass leaves it true, so updatePosition can show the view again once the bounds
     * return.
     */
    private boolean visible = true;
    /**
     * Applied to the view's focus, click and selection flags by the listeners installed in
     * setProperty(TalrifenVideoView), and so again on every touch and click.
     */
    private boolean enable = true;

    /**
     * Last URL set through setProperty. A play call in the idle state reloads from it, so a null
     * or empty value makes play do nothing in that state.
     */
    public String sVideoURL = null;

    // player state
    public static final int PLAYER_READY	= 101;
    public static final int PLAYER_PLAY		= 102;
    public static final int PLAYER_PAUSE	= 103;
    public static final int PLAYER_STOP		= 104;

    public static final int URL  = 1;

    // video load status
    public static final int LOAD_VIDEO_STATUS_UNKNOWN   = 0;
    public static final int LOAD_VIDEO_STATUS_SUCCESS   = 1;
    public static final int LOAD_VIDEO_STATUS_ERROR     = 2;
    public static final int SDCARD  = 2;

    private int PLAYER_STATE = 0;

    private int loadVideoStatus = LOAD_VIDEO_STATUS_UNKNOWN;

    /**
     * These are compared with talrifenMediaPlayer.getCurrentState(), so their values must match
     * the numbers the player reports.
     */
    static final int STATE_ERROR              = -1;
    static final int STATE_IDLE               = 0;
    static final int STATE_PREPARING          = 1;
    static final int STATE_PREPARED           = 2;
    static final int STATE_PLAYING            = 3;
    static final int STATE_PAUSED             = 4;
    static final int STATE_PLAYBACK_COMPLETED = 5;

    private boolean isPaused = false;

    /**
     * True only while updatePosition has hidden the view because its bounds were empty. It lets
     * the view be shown again only after a hide made by that path.
     */
    private boolean hiddenForEmptyRect = false;

    /**
     * @param application
     */
    @Override
    public void setApplication(TalrifenApplication application) {
        this.application = application;
    }

    /**
     * @return TalrifenApplication
     */
    @Override
    public TalrifenApplication getApplication() {
        return this.application;
    }

    /**
     * Constructor
     * 1. Create Video View
     * 2. Set basic property
     * 3. Set layout
     * @param context
     */
    public TalrifenVideoView(Context context) {

        super(context);

        // The frame itself starts unfocusable in touch mode. Focus is passed to the player later
        // through setFocus.
        this.setFocusableInTouchMode(false);
        this.clearFocus();

        this.setupVideoView();

    }

    /**
     * Constructor used when the view is inflated with an AttributeSet.
     *
     * @param context
     * @param attrs
     */
    public TalrifenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setFocusableInTouchMode(false);
        this.clearFocus();


        this.setupVideoView();
    }

    /**
     * Constructor used when the view is inflated with an AttributeSet and a default style.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public TalrifenVideoView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        this.setFocusableInTouchMode(false);
        this.clearFocus();

        this.setupVideoView();

    }

    /**
     * Stores the main view; does not create the media player.
     */
    public TalrifenVideoView(Context context, TalrifenView mainView) {
        // Does not call setupVideoView, so talrifenMediaPlayer stays null. callMethod's null
        // checks then make play, pause and stop return "false" on such an instance.
        super(context);
        this.mainView = mainView;
    }

    private void setupVideoView()
    {

        talrifenMediaPlayer = new TalrifenMediaPlayer(this.getContext());
        // Gives the player a back-reference to this frame.
        talrifenMediaPlayer.mTalrifenVideoView = this;

        talrifenMediaPlayer.requestFocus();          // surfaceview first creation. you have to set focusable "true"
        talrifenMediaPlayer.bringToFront();          // surfaceview first creation. you have to set bringToFront.

        // Takes the activity from the plugin manager singleton rather than from the constructor's
        // context.
        activity = TalrifenPluginManager.getInstance().getActivity();

        // Fills the frame at first. updatePosition later replaces these params with the element's
        // measured size and offset.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        this.addView(talrifenMediaPlayer, layoutParams);

        loadVideoStatus = LOAD_VIDEO_STATUS_UNKNOWN;        // flag init

        talrifenMediaPlayer.setFocusableInTouchMode(false);
        talrifenMediaPlayer.clearFocus();
        // onKey returns false, so this listener never consumes a key and keys keep their default
        // handling.
        talrifenMediaPlayer.setOnKeyListener(this);


    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setProperty(final TalrifenVideoView view) {

        // Returning false lets the touch continue to normal handling after the flags are
        // reapplied. Calling this helper again replaces both listeners, because a view holds one
        // of each.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                view.setFocusable(enable);
                view.setFocusableInTouchMode(enable);
                view.setHapticFeedbackEnabled(enable);
                view.setLongClickable(enable);
                view.setClickable(enable);
                view.setPressed(enable);
                view.setSelected(enable);
                return false;
            }
        });

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                view.setFocusable(enable);
                view.setFocusableInTouchMode(enable);
                view.setHapticFeedbackEnabled(enable);
                view.setLongClickable(enable);
                view.setClickable(enable);
                view.setClickable(enable);
                view.setPressed(enable);
                view.setSelected(enable);
            }
        });

        // Both branches call onVisibilityChanged directly after setVisibility. The hidden branch
        // also drops activation and focusability, the same as hide().
        if (visible) {
            view.setVisibility(VISIBLE);
            onVisibilityChanged(view, VISIBLE);
        } else {
            // setActivated exists only from API 11, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.setActivated(false);
            }
            view.setFocusable(false);
            view.setVisibility(INVISIBLE);
            onVisibilityChanged(view, INVISIBLE);
        }
    }

    /**
     * Consumes nothing: every key event is passed on.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        return false;
    }

    private void playVideo() {

        Log.i(LOG_TAG, "playVideo");
        talrifenMediaPlayer.start();

    }
    private void pauseVideo() {

        talrifenMediaPlayer.pause();

    }

    private void stopVideo() {

        talrifenMediaPlayer.stopPlayback();
    }

    /**
     *
     * @param event
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // The window manager sees every touch before normal dispatch, so focus can move to this
        // window before children handle the event.
        TalrifenWindowManager.getInstance().updateFocus(this, event);

    return super.dispatchTouchEvent(event);
  }

    public void release() {
        // Removes the media player child. After this, updatePosition's parent check skips the
        // player's layout.
        removeAllViews();
        destroyDrawingCache();
    }

    public void setHandle(long handle, long parentHandle) {
        this.handle = handle;
        this.parentHandle = parentHandle;

        // Forwards only the element handle to the player. The parent handle stays here for
        // setFocus.
        talrifenMediaPlayer.setHandle(handle);

    }

    /**
     * It is used to check handle of VideoPlayer
     *
     * @return VideoPlayer's handle
     */
    public long getHandle() {
        return handle;
    }

    /**
     *
     * @return parent handle
     */
    public long getParentHandle() {
        return parentHandle;
    }

    /**
     * It is used to show VideoPlayer
     *
     * @throws TalrifenPluginException
     */
    public void show() throws TalrifenPluginException {

            setVisibility(View.VISIBLE);
            onVisibilityChanged(this, View.VISIBLE);
    }

    /**
     * It is used to hide VideoPlayer
     *
     * @throws TalrifenPluginException
     */
    public void hide() throws TalrifenPluginException {

        // Leaves the visible field unchanged, so a later setVisible(true) or updatePosition
        // restore still knows the requested state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setActivated(false);
        }
        setFocusable(false);
        setVisibility(View.INVISIBLE);
        onVisibilityChanged(this, View.INVISIBLE);
    }

    /**
     * Returns the stored visible flag of VideoPlayer
     */
    public boolean isVisible() throws TalrifenPluginException {
        return visible;
    }

    /**
     * It is used to set attributes and to set visibility of VideoPlayer.
     *
     * @exception TalrifenPluginException
     */
    public void setVisible(boolean b) throws TalrifenPluginException {

        visible = b;
        setProperty(this);
    }

    /**
     * It is used to set enabled status of VideoPlayer
     */
    public void setEnable(boolean enable) throws TalrifenPluginException {

        this.enable = enable;
        setProperty(this);

    }

    public String getObjectId() {
        return null;	// TalrifenVideoPlayer doesn't support objectId.
    }

    public void setObjectId(String id) {
        return;			// TalrifenVideoPlayer doesn't support objectId.
    }


    /**
     * Recomputes this frame's layout in its parent and the player's layout within this frame from
     * the element's two rectangles. It is expected to run whenever the element moves or the page
     * scrolls.
     */
    public void updatePosition() throws TalrifenPluginException {

        int targetScrollY = 0;

        // A scroll offset is only taken when the direct parent is a TalrifenView with a renderer;
        // otherwise it stays 0.
        if (getParent() instanceof TalrifenView) {
            TalrifenView webView = (TalrifenView)getParent();
            if (webView.getRenderer() != null) {
                targetScrollY = webView.getRenderer().getScrollY();
            }
        }

        Rect newRect = TalrifenElementUtils.getRect(getHandle());
        Rect realRect = TalrifenElementUtils.getRealBoundRect(getHandle());

        // A missing rectangle becomes an empty one, which forces the hide branch below instead of
        // failing later.
        if (realRect == null) {
            realRect = new Rect();
        }
        if (newRect == null) {
            newRect = new Rect();
        }

        // Example: bounds become empty, so the view is hidden and flagged. Next pass they are
        // non-empty, so the flag is cleared and show() runs only if visible is still true.
        if (realRect.isEmpty()) {
            this.hide();
            hiddenForEmptyRect = true;
        } else if (hiddenForEmptyRect) {
            hiddenForEmptyRect = false;
            if (visible) {
                this.show();
            }
        }

        // Both rectangles move by the same amount, so the scroll changes where the frame sits but
        // not where the player sits inside it.
        if (targetScrollY != 0) {
            newRect.offset(0,-targetScrollY);
            realRect.offset(0,-targetScrollY);
        }

        // Makes the player rectangle relative to the frame. Example: newRect (100,200,500,400) and
        // realRect (50,150,550,450) with scroll 30 become (100,170,500,370) and (50,120,550,420),
        // then newRect moves to (50,50), keeping size 400x200.
        newRect.offsetTo(newRect.left - realRect.left, newRect.top - realRect.top);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                realRect.width(),
                realRect.height()
        );

        // With TOP|LEFT gravity, the left and top margins place the frame. In the example that is
        // a 500x300 frame at left 50, top 120.
        params.setMargins(realRect.left, realRect.top, realRect.right, realRect.bottom);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        // The cast assumes the parent is a FrameLayout. A null parent skips the layout update.
        FrameLayout parentView = (FrameLayout) this.getParent();
        if (parentView != null) {
            parentView.updateViewLayout(this, params);	// update baseLayout layoutparams(pixelTop, pixelLeft, pixelWidth, pixelHeight)
        }

        FrameLayout.LayoutParams fLayoutParams = new FrameLayout.LayoutParams(
                newRect.width(),
                newRect.height()
        );

        fLayoutParams.setMargins(newRect.left, newRect.top, newRect.right, newRect.bottom);
        fLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        if (talrifenMediaPlayer != null) {

            // The player is laid out only while it is still this frame's child, which it no longer
            // is after release().
            if(talrifenMediaPlayer.getParent() == this) {

                updateViewLayout(talrifenMediaPlayer, fLayoutParams);

            }

        }

    }

    public ImageDescription getBitmap() throws TalrifenPluginException {
        return null;
    }

    public void beginBitmapDrawing() throws TalrifenPluginException {
    }

    public void endBitmapDrawing() throws TalrifenPluginException {
    }

    public void setCenterLocation(int lat, int lon)
            throws TalrifenWindowException {
    }

    public int[] getCenterLocation() throws TalrifenWindowException {
        return null;
    }

  /* get map zoom level */
    public int getMapZoomLevel() throws TalrifenWindowException {
        return 0;
    }

  /* get map view mode */
    public int getMapViewMode() throws TalrifenWindowException {
        return 0;
    }

  /* get state of showing controller or compass */
    public boolean isMapShowZoom() throws TalrifenWindowException {
        return false;
    }

    public boolean isMapShowNavigator() throws TalrifenWindowException {
        return false;
    }

    public boolean isMapShowCompass() throws TalrifenWindowException {
        return false;
    }

    /**
     * Returns the handle as a string, whatever property is asked for.
     *
     * @exception TalrifenPluginException
     */
    public String getProperty(String name) throws TalrifenPluginException {

        // Example: with handle 42, every name, including an unknown one, gives "42".
        return String.valueOf(handle);
    }

    /**
     * It is used to set the video player's attributes
     *
     * @exception TalrifenPluginException
     */
    public void setProperty(final String name, final String value) throws TalrifenPluginException {

        Log.i(LOG_TAG, "setProperty : name : "+name + " value : "+value);

        // Names are case-sensitive: "URL" must be upper case and the rest lower case. A
        // non-numeric volume or currenttime throws NumberFormatException out of this method.
        if (name.equals("volume")) {
            talrifenMediaPlayer.setVolume(Float.parseFloat(value));
        } else if (name.equals("mute")) {
            // Boolean.valueOf yields true only for "true" in any letter case. Any other text, or
            // null, means false.
            talrifenMediaPlayer.setMute(Boolean.valueOf(value));
        } else if (name.equals("repeat")) {
            talrifenMediaPlayer.setLoop(Boolean.valueOf(value));
        } else if (name.equals("currenttime")) {
            talrifenMediaPlayer.setCurrentTime(Float.valueOf(value));
        } else if (name.equals("vr360mode")) {
            // vr360mode is ignored
        } else if(name.equals("URL")){

            // A loaded player is stopped before its URI is switched, so the old video does not
            // keep playing while the new one loads.
            int nCurState = talrifenMediaPlayer.getCurrentState();

            // If mediaplayer playing state, stop video
            if(	nCurState == STATE_PREPARED ||
                    nCurState == STATE_PLAYING ||
                    nCurState == STATE_PAUSED ||
                    nCurState == STATE_PLAYBACK_COMPLETED) {

                stopVideo();

            }

            sVideoURL = value;

            // An empty value still replaces sVideoURL, but nothing is loaded, so a later play from
            // the idle state does nothing.
            if(!sVideoURL.isEmpty()) {

                talrifenMediaPlayer.setVideoURI(Uri.parse(sVideoURL));
                talrifenMediaPlayer.requestFocus();
                talrifenMediaPlayer.bringToFront();

            }

        }  else {
            // unsupported property name
            Log.i(LOG_TAG, "property name : " + name);
        }

    }

    /**
     * It is used to call play, pause, stop or close on the video player.
     *
     * @exception TalrifenPluginException
     */
    public String callMethod(final String methodName, final String args) throws TalrifenPluginException {

        Log.i(LOG_TAG, "callMethod name : " + methodName + " args : " + args);

        boolean isCall = false;


        // Only play, pause and stop can return "true", and only when the player exists. The result
        // says a command was handled, not that the player's state changed.
        if (methodName.equals("play")) {

            if(talrifenMediaPlayer != null) {
                int nCurState = talrifenMediaPlayer.getCurrentState();

                switch (nCurState) {
                    case STATE_IDLE :
                        // From idle, play records PLAYING as the target state before loading the
                        // stored URL. Without a stored URL, nothing happens.
                        if(sVideoURL != null && !sVideoURL.isEmpty()) {
                            talrifenMediaPlayer.setTargetState(STATE_PLAYING);
                            talrifenMediaPlayer.setVideoURI(Uri.parse(sVideoURL));
                            talrifenMediaPlayer.requestFocus();
                            talrifenMediaPlayer.bringToFront();
                        }
                        break;
                    // A prepared, paused or completed player starts directly. In the preparing and
                    // error states play is ignored but still reports "true".
                    case STATE_PREPARED :
                    case STATE_PAUSED :
                    case STATE_PLAYBACK_COMPLETED :
                        playVideo();
                        break;
                }

                isCall = true;
            }
        } else if(methodName.equals("pause")) {

            if(talrifenMediaPlayer != null) {
                int nCurState = talrifenMediaPlayer.getCurrentState();

                // Pause acts only while playing. Example: pause on an already paused player does
                // nothing and returns "true".
                switch (nCurState) {
                    case STATE_PLAYING :
                        pauseVideo();
                        break;
                }

                isCall = true;
            }
        } else if(methodName.equals("stop")) {

            if(talrifenMediaPlayer != null) {
                int nCurState = talrifenMediaPlayer.getCurrentState();

                switch (nCurState) {
                    case STATE_PREPARED :
                    case STATE_PLAYING :
                    case STATE_PAUSED :
                    case STATE_PLAYBACK_COMPLETED :
                        stopVideo();
                        break;
                }

                isCall = true;
            }

        } else if(methodName.equals("close")) {

            // close releases the child views and leaves isCall false, so it returns "false".
            this.release();

        } else {
            // unsupported method name
            Log.i(LOG_TAG, "methodName : " + methodName);
        }

        // Results are the strings "true" or "false", not booleans.
        return (isCall ? "true" : "false");
    }

    public void setPluginName(String pluginName) {
        return;			// TalrifenVideoPlayer doesn't support pluginName.
    }

    public String getPluginName() {
        return null;	// TalrifenVideoPlayer doesn't support pluginName.
    }

    public void init() {
    }

    public boolean isView() {
        return true;
    }

    /**
     * Only stores the handles; it creates no player.
     */
    public void setup(long handle, long parentHandle) {
        setHandle(handle, parentHandle);
    }

    protected void dispatchVisibilityChanged(View changedView, int visibility) {
        super.dispatchVisibilityChanged(changedView, visibility);
    }

    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void setFocus(boolean focus, MotionEvent event) {

            // Only a change in focus does anything. Losing focus makes the player unfocusable in
            // touch mode, and gaining focus makes it focusable and tells the parent window which
            // child took focus.
            if (hasFocus() && !focus) {

                talrifenMediaPlayer.setFocusableInTouchMode(false);
                talrifenMediaPlayer.clearFocus();

            } else if (!hasFocus() && focus) {

                talrifenMediaPlayer.setFocusableInTouchMode(true);

                TalrifenWindowManager windowManager = TalrifenWindowManager.getInstance();
                // The parent is looked up by the handle stored in setHandle. If no window is
                // registered under it, the notification is skipped.
                TalrifenWindow parentWindow = windowManager.getWindow(getParentHandle());

                Log.e(LOG_TAG, "parentWindow : " + parentWindow + " getParentHandle() : " + getParentHandle());

                if (parentWindow != null) {
                    parentWindow.childToParentNotify(true, event, getHandle());
                }

            }
    }

    public void setAccessibilityFocus(boolean accessibilityFocus) {
    }

    public void resize(Rect rect) throws TalrifenWindowException {
    }

    protected boolean dispatchHoverEvent(MotionEvent event) {
        return super.dispatchHoverEvent(event);
    }

    public void imeAction(int action, int direction, long windowHandle) {
    }

    public void clipboardAction(int action, long windowHandle) {
    }

    public void childToParentNotify(boolean focusGot, MotionEvent event,
                                    long childHandle) {
    }

}
