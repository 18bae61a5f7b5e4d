/*
 * Hosts the main TalrifenView as a full-size child and exposes methods, many keyed by long
 * handles, for creating, moving and removing platform and plugin views, and for timers, extended
 * API objects, push handlers and secure-window flags. loadApplication is the entry point: it
 * stores the application, reads bootstrap settings from the host activity's intent, shows a splash
 * overlay, then loads the application at once or when initialization reports back. View work runs
 * in UiTask subclasses whose delegates do the changes, and the creating tasks make the caller wait
 * on a ConditionVariable for the result. The splash view, the timer map and the window bitmap
 * cache are state kept across calls.
 */
package com.talrifen.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.TalrifenConfig;
import com.talrifen.TalrifenExAPIVariantArray;
import com.talrifen.TalrifenExtendedAPI;
import com.talrifen.TalrifenExtendedAPIException;
import com.talrifen.TalrifenExtendedAPIManager;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.TalrifenUpdateManager;
import com.talrifen.common.AlertManager;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.notification.XPushHandler;
import com.talrifen.notification.XPushTopicInfo;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.timer.MakeTimer;
import com.talrifen.timer.TimerException;
import com.talrifen.timer.TimerKey;
import com.talrifen.timer.TimerManager;
import com.talrifen.util.Constant;
import com.talrifen.util.TalrifenApplicationScroll;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.util.ThreadUtils.UiTask;
import com.talrifen.util.ThreadUtils.UiTaskDelegate;
import com.talrifen.util.ThreadUtils.UiTaskException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/** 
 * @brief TalrifenView를 소유하고 서브뷰 형태로 관리 
 */
public class TalrifenLayout extends FrameLayout{

    private final static String LOG_TAG = "TalrifenLayout";
    /**
     * Full-size engine view added at index 0 by the constructors, so the splash and other children
     * draw above it. PlatformViewTask reuses it for the main window rather than creating a new
     * one.
     */
    private TalrifenView mainView;
    /**
     * Set only by loadApplication. showSplash, initBootstrapFromIntent, the splash views and the
     * view tasks all read it, so none of them may run before loadApplication.
     */
    private TalrifenApplication application;

    /**
     * Script text taken from the intent's "script" extra and passed to callScript once the
     * application is loaded; null when the extra is absent.
     */
    private String script;

    /**
     * Only ever reset here. destroyWindowBitmapCache recycles it and sets it to null, after which
     * getWindowBitmapCache returns null.
     */
    private Bitmap windowBitmapCache = null;

    /**
     * Native setup runs even in the layout editor; only the TalrifenView creation is skipped
     * there, which leaves mainView null.
     */
    public TalrifenLayout(Context context) {
        super(context);
        setupJNI(); // JNI 로딩
        if(this.isInEditMode()) return;
        this.addView(mainView = new TalrifenView(context), 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public TalrifenLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupJNI(); // JNI 로딩
        if(this.isInEditMode()) return;
        this.addView(mainView = new TalrifenView(context), 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Chains to the three-argument constructor, which builds mainView.
     */
    public TalrifenLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        setupJNI(); // JNI 로딩
    }

    // 포커스가 있을 때 Tab 키 이벤트는 소비한다.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // super runs first so focused children still receive the Tab key. Returning true
        // afterwards marks the key as handled, whatever the children returned, so it goes no
        // further up the view tree.
        boolean ret = super.dispatchKeyEvent(event);
        if(this.hasFocus() && event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
            return true;
        }
        return ret;
    }

    /**
     * Copies bootstrap settings from the host activity's intent into the resource manager and the
     * application. The context must be an Activity, since it is cast directly. Extras that are
     * absent leave the manager's current values untouched.
     */
    public void initBootstrapFromIntent(Context context) {
        Activity hostActivity = (Activity)context;
        Intent intent = hostActivity.getIntent();
        if(intent != null) {
            TalrifenResourceManager manager = application.getResourceManager();
            Log.d(LOG_TAG, "intent: " + intent.toString());

            String keyName = intent.getStringExtra("KeyName");
            String startupURL = intent.getStringExtra("StartupURL");
            String projectURL = intent.getStringExtra("ProjectURL");
            String bootstrapURL = intent.getStringExtra("BootstrapURL");
            String adlURL = intent.getStringExtra("AdlURL");
            String startupFilename = intent.getStringExtra("StartupFilename");
            script = intent.getStringExtra("script");
            boolean direct = intent.getBooleanExtra("direct", false);

            Log.i(LOG_TAG, "startupURL : " + startupURL);
            Log.i(LOG_TAG, "projectURL : " + projectURL);
            Log.i(LOG_TAG, "bootstrapURL : " + bootstrapURL);
            Log.i(LOG_TAG, "startupFilename : " + startupFilename);
            Log.i(LOG_TAG, "direct : " + direct);

            if(direct) {
                manager.setDirect(true);
            }

            // The direct flag is settled before setBootstrapURL below, which is passed
            // manager.isDirect(). A "server" update type forces direct mode even when the intent's
            // "direct" extra is false.
            String updateType = TalrifenUpdateManager.getInstance(context).getUpdateType();
            if(updateType.equals("server")) {
                manager.setDirect(true);
                Log.i(LOG_TAG, "updateType : " + updateType + ", direct : " + manager.isDirect());
            }

            if(keyName != null) {
                manager.setKeyName(keyName);
            }
            if(startupURL != null) {
                manager.setStartupURL(startupURL);
            }
            if(projectURL != null) {
                manager.setProjectURL(projectURL);
            }
            if(startupFilename != null) {
                manager.setStartupFilename(startupFilename);
            }
            if(bootstrapURL != null) {
                manager.setBootstrapURL(bootstrapURL, manager.isDirect());
            }
            if(adlURL != null) {
                manager.setAdlURL(adlURL);
            }

            // The intent's bootstrap URL becomes the license domain when present; otherwise the
            // manager's startup URL does, which may have just been replaced from the intent.
            // Example: only StartupURL given → that URL becomes the license domain.
            if(bootstrapURL == null) {
                application.setLicenseDomainURL(manager.getStartupURL());
            }
            else {
                application.setLicenseDomainURL(bootstrapURL);
            }
            application.setDeployUpdateType(TalrifenUpdateManager.getInstance(context).getUpdateType());
        }
    }

    /**
     * Order matters: application must be stored before initBootstrapFromIntent and showSplash,
     * which both read it. If the application is already initialized, loading is posted to the UI
     * thread. Otherwise the listener calls loadApplication_internal when initialization finishes,
     * and onError replaces the splash with a failure alert.
     */
    public void loadApplication(TalrifenApplication app) {
        application = app;
        application.setLayout(this);

        initBootstrapFromIntent(getContext());
        showSplash();

        if(application.isInitialized()) {
            ThreadUtils.postToUiThread(new Runnable() {
                @Override                    
                public void run() {
                    loadApplication_internal();
                }
            });
        }
        else {
            application.addApplicationListener(applicationListener);
            application.initializeApplication();
        }
    }

    /**
     * Receives the result of initializeApplication. On error the splash is closed and an alert
     * with only an OK button is shown; nothing here retries the load.
     */
    private TalrifenApplication.ApplicationListener applicationListener = new TalrifenApplication.ApplicationListener() {
        @Override
        public void onInitialized() {
            loadApplication_internal();
        }

        @Override
        public void onError(int errorCode) {
            closeSplash();

            String message = ResourceUtils.getInstance().getStringFromResourceName("loadingFail");
            TalrifenActivity activity = application.getMainActivity();

            AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(ResourceUtils.getInstance().getStringFromResourceName("ok"), new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            // Neither touching outside the alert nor pressing Back closes it; only the OK button
            // dismisses it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    };

    /**
     * When the manager has ADL text, loads with it together with the key name and project URL;
     * otherwise uses the application's default load. Then runs the intent script. The launching
     * intent is handed to the notification manager only when a main activity exists and
     * notifications are enabled in config.
     */
    protected void loadApplication_internal() {
        // xadl 가져오기
        TalrifenResourceManager manager = application.getResourceManager();
        String adlString = manager.getADL();
        if(adlString != null) {
            String keyName = manager.getKeyName();
            String projectURL = manager.getProjectURL();
            application.loadApplication(keyName, adlString, projectURL);
        }
        else {
            application.loadApplication();
        }

        application.callScript(script);

        TalrifenActivity activity = application.getMainActivity();
        
        if(activity != null && Talrifen.getInstance().getConfig().enableNotification()) {
            TalrifenNotificationManager notificationMgr = TalrifenNotificationManager.getInstance();
            notificationMgr.setEnableEvents(true);
            notificationMgr.handleMessage(activity.getIntent());
        }
    }

    /**
     * Recycles the bitmap's pixels and drops the reference. Calling it again, or when no cache
     * exists, does nothing.
     */
    public void destroyWindowBitmapCache() {
        if (windowBitmapCache != null) {
            windowBitmapCache.recycle();
            windowBitmapCache = null;
        }
    }

    public Bitmap getWindowBitmapCache() {
        return windowBitmapCache;
    }

    public TalrifenView getMainView() {
        return mainView;
    }

    public void setMainView(TalrifenView mainView) {
        this.mainView = mainView;
    }

    /**
     * Builds or reuses a TalrifenView for the handle on the UI thread via PlatformViewTask. The
     * task's end step waits up to 3000 ms for the view; if that time passes first, the returned
     * view may still be null. UiTask failures are rethrown as TalrifenWindowException.
     */
    public TalrifenView createPlatformView(long handle, long parentHandle, Rect rect, boolean isMain) throws TalrifenWindowException {
        PlatformViewTask task = new PlatformViewTask(this, handle, parentHandle, rect, isMain);
        try {
            task.execute();
        }
        catch(UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenWindowException(e);
        }
        return task.getPlatformView();
    }

    /**
     * Creates a plugin view and attaches it inside a TalrifenView's renderer container. Any
     * TalrifenPluginException raised during the UI-thread step is stored on the task and rethrown
     * here on the calling thread.
     */
    public TalrifenPluginView createPluginView(String pluginName, long handle, long parentHandle, Rect rect, TalrifenView parent) throws TalrifenPluginException {
        PluginViewTask task = new PluginViewTask(this, pluginName);
        task.setHandle(handle);
        // Falls back to the main view when no parent handle is given, no parent is passed, or the
        // parent's handle does not match. Example: parentHandle 0 → main view. setParent then
        // takes its handle from whichever view was chosen.
        if(parentHandle == 0 || parent == null || parent.getHandle() != parentHandle) {
            getMainView().getHandle();
            parent = getMainView();
        }
        task.setParent(parent);
        task.setRect(rect);
        try {
            task.execute();
        }
        catch(UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenPluginException(e);
        }
        if(task.pluginError != null) {
            throw task.pluginError;
        }
        return task.getPluginView();
    }

    /**
     * The handle is read from either view type so the window manager can unregister it; any other
     * view gets handle 0. UiTask failures surface as TalrifenPluginException, even for a
     * TalrifenView.
     */
    public void destroyView(View view) throws TalrifenPluginException {
        long handle = 0;
        try {
            if(view instanceof TalrifenView) {
                handle = ((TalrifenView)view).getHandle();
            }
            else if(view instanceof TalrifenPluginView) {
                handle = ((TalrifenPluginView)view).getHandle();
            }
            new RemoveViewTask(view, handle).execute();
        }
        catch(UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenPluginException(e);
        }
    }

    /**
     * Moves and resizes a child to the given rect and makes it visible; see UpdatePositionTask.
     */
    public void updateChildPosition(View view, Rect rect) throws TalrifenWindowException {
        try {    
            new UpdatePositionTask(view, rect).execute();
        }
        catch(UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenWindowException(e);
        }
    }

    /**
     *  플러그인 뷰에 대한 스크린 캡쳐 방지를 위한 플래그 변경
     */
    public void setSecure(View targetView, boolean enable) {

        // From API 17 a TalrifenView is secured through its own surface view and the window flag
        // is left alone. Every other view, and every view on older releases, sets or clears
        // FLAG_SECURE on the whole main activity window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(targetView instanceof TalrifenView != true) {
                // TalrifenView가 아닌 나머지(createPopupWindow로 플러그인으로 생성된 TalrifenView에 DialogRoot가 붙은 CrossPlatformPopupView, TalrifenPluginView를 의미한다.)
                setSecure_internal(enable);
            }
            else {
                TalrifenView talrifenView = (TalrifenView)targetView;
                setSecure_internal(talrifenView, enable);
            }
        }else {
            setSecure_internal(enable);
        }
    }

    /**
     * Window-wide form: always toggles FLAG_SECURE on the main activity, whatever the API level.
     */
    public void setSecure(boolean enable) {
        setSecure_internal(enable);
    }

    private void setSecure_internal(TalrifenView talrifenView, boolean enable){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // SurfaceView.setSecure exists from API 17, hence the version check; below that level
            // the whole window is secured instead.
            talrifenView.renderer.getSurfaceView().setSecure(enable);
        }
        else {
            setSecure_internal(enable);
        }
    }

    private void setSecure_internal(boolean enable) {

        // Does nothing when no main activity instance exists, so the request is dropped rather
        // than kept for later.
        Activity targetActivity = TalrifenActivity.getInstance();
        if(targetActivity == null)
            return;

        if (enable) {
            targetActivity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            targetActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Returns "0" on success or an error message naming the API and object id. Creation failures
     * are logged and reported through the string, not thrown. The exec and destroy calls later
     * look the object up by objectId.
     */
    public String createExtendedAPI(String apiName, String objectId, long callbackHandle) throws IOException {
        TalrifenExtendedAPIManager manager = TalrifenExtendedAPIManager.getInstance();
        String ret = "0";

        try {
            TalrifenExtendedAPI api = manager.newExtendedAPIObject(objectId, apiName, manager, callbackHandle);
            api.setApplication(application);
            api.init();
        }
        catch(TalrifenExtendedAPIException e) {
            ret = "Failed to create a ExAPI [" + apiName + "@" + objectId + "]";
            com.talrifen.util.Log.e(LOG_TAG, "Failed to create a ExAPI [" + apiName + "@" + objectId + "]" + e);
        }

        return ret;
    }

    /**
     * Returns null when no object is registered under objectId; otherwise returns the object's own
     * execute result.
     */
    public TalrifenExAPIVariantArray execExtendedAPI(String objectId, TalrifenExAPIVariantArray userArray) throws TalrifenExtendedAPIException {
        TalrifenExtendedAPIManager manager = TalrifenExtendedAPIManager.getInstance();
        TalrifenExtendedAPI api = manager.getExtendedAPIObject(objectId);
        TalrifenPermissionManager.getInstance();
        if(api != null) {
            return api.execute(userArray);
        }
        return null;
    }

    /**
     * Releases the object before removing it from the manager. An unknown id only logs a warning,
     * and the final log line is written in both cases.
     */
    public void destroyExtendedAPI(String objectId) throws JSONException, IOException {
        TalrifenExtendedAPIManager manager = TalrifenExtendedAPIManager.getInstance();
        TalrifenExtendedAPI apiObj = manager.getExtendedAPIObject(objectId);

        if(apiObj != null) {
            apiObj.release();
            manager.removeExtendedAPIObject(objectId);
        }
        else {
            com.talrifen.util.Log.w(LOG_TAG, "Not found PO[" + objectId + "@]");
        }

        com.talrifen.util.Log.e(LOG_TAG, "Hash Map Destroy!!!!!!");
    }

    /**
     * Returns {width, height} in pixels. Both are 0 until the layout has been measured and laid
     * out.
     */
    public int[] getLayoutInfo() {
        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();

        int[] windowInfo = {viewWidth, viewHeight};
        return windowInfo;
    }

    /**
     * Shows a long toast. The toast work is handed to ThreadUtils.runOnUiThread so that callers
     * off the UI thread can use this method.
     */
    public void showMessage(final String msg) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage_(msg);
            }
        });
    }

    private void showMessage_(String msg) {
        Toast.makeText(this.getContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Updates the splash text on the UI thread. It does nothing once the splash has been closed,
     * because splashView is then null.
     */
    public void setLoadingMessage(final String msg) {
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingMessage_(msg);
            }
        });
    }

    private void showLoadingMessage_(String msg) {
        if(splashView != null) {
            SplashHandler handler = (SplashHandler) splashView;
            handler.splashMessage(msg);
        }
    }

    /**
     * Same effect as setLoadingMessage: the text goes to the current splash, not to a separate
     * dialog.
     */
    public void showLoadingDialog(final String msg) {
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog_(msg);
            }
        });
    }

    private void showLoadingDialog_(String msg) {
        if(splashView != null) {
            SplashHandler handler = (SplashHandler) splashView;
            handler.splashMessage(msg);
        }
    }

    /**
     * Closes the splash on the UI thread after an 800 ms delay.
     */
    public void dismissLoadingDialog() {
        ThreadUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog_();
            }
        }, 800);
    }

    private void dismissLoadingDialog_() {
        closeSplash();
    }

    /**
     * Skipped silently when no AlertManager instance exists.
     */
    private void alert(String title, String message) {
        if(AlertManager.getInstance() != null) {
            AlertManager.getInstance().alert(this.getContext(), title, message);
        }
    }

    /**
     * Returns false when no AlertManager exists, as well as when the confirm call itself returns
     * false.
     */
    private boolean confirm(String title, String message, String extra) {
        return (AlertManager.getInstance() != null && AlertManager.getInstance().confirm(this.getContext(), title, message, extra));
    }

    /**
     * Live timers keyed by TimerKey, built from the id as a decimal string plus the handle. Both
     * methods that touch the map are synchronized on this layout, so their check-then-put and
     * get-then-remove sequences do not interleave.
     */
    private Map<TimerKey,Object> timerList = Collections.synchronizedMap(new HashMap<TimerKey,Object>());

    /**
     * Accepts a timer when both id and interval differ from -1, or when id is one of the listed
     * negative codes, whatever the interval. Examples: id 5, interval 100 → started; id 5,
     * interval -1 → ignored; id -10003, interval -1 → started. A duplicate key is ignored, except
     * for -10008, whose entry is replaced by a fresh MakeTimer that is executed again.
     */
    public synchronized void insertNewTimer(long handle, int id, long interval)
    {
        if ((id != -1 && interval != -1) || id == -10002 ||  id == -10003 ||  id == -10004 || id == -10005 ||  id == -10006 ||  id == -10008) 
        {
            TimerKey key = new TimerKey(Integer.toString(id), handle);

            if(timerList.containsKey(key))
            {
                Log.d("TalrifenLayout","timerList에 이미 존재함.");
                // -10008은 동일한 Key(id-handle)로 다시 생성될 수 있으므로 계속 진행한다.
                if(id != -10008)
                {
                    return;
                }
            }
            // The map entry is stored before the timer manager receives the timer. If execute
            // throws TimerException, the exception is only printed and the entry stays in the map.
            MakeTimer makeTimer = new MakeTimer(key, interval, handle);
            timerList.put(key,makeTimer);

            TimerManager testManager = TimerManager.getInstance();
            try {
                testManager.execute(makeTimer);
            } catch(TimerException e) {
                e.printStackTrace();
            }
        }//timer동작에 필요한 정보들에 오류를 포함=> Control을 동작하지 않는다.
        return;
    }

    /**
     * Stops a timer by marking it not ready and passing it to the timer manager again, after
     * removing its map entry so the same key can be inserted anew. Any id other than -1 passes the
     * test below, since each listed code also differs from -1, and id -1 is ignored. Unknown keys
     * are only logged.
     */
    public synchronized void deleteTimer(long handle, int id)
    {
        if (timerList.isEmpty()) {
            return;
        }

        if(id != -1 || id == -10002 || id == -10003 || id == -10004 || id == -10005 || id == -10006 || id == -10008)  
        {
            TimerKey key = new TimerKey(Integer.toString(id), handle);

            if(timerList.get(key) != null) {
                MakeTimer makeTimer = (MakeTimer)timerList.get(key);
                makeTimer.SetReady(false);

                timerList.remove(key);

                TimerManager testManager = TimerManager.getInstance();
                try {
                    testManager.execute(makeTimer);
                } catch(TimerException e){
                    e.printStackTrace();
                }
            }
            else
            {
              Log.d("TalrifenLayout", "timer not found. (h:" + handle + ", id:" + key.getTimer_id() + ")");
            }
        }
        return;
    }

    // 스케일 설정
    public void setViewPort(boolean mUserScalable, double mInitScale, double mMinScale, double mMaxScale) {
        // Ignored when no scroll singleton exists; otherwise all four values are copied into it.
        TalrifenApplicationScroll instance = TalrifenApplicationScroll.getInstance();
        if(instance != null) {
            instance.setmUserScalable(mUserScalable);
            instance.setmInitScale(mInitScale);
            instance.setmMaxScale(mMaxScale);
            instance.setmMinScale(mMinScale);
        }
    }

    /**
     * Stores the current zoom and offsets on the scroll singleton; ignored when it does not exist.
     */
    public void setScrollOffset(double scrollZoom, double scrollOffsetX, double scrollOffsetY) {
        TalrifenApplicationScroll instance = TalrifenApplicationScroll.getInstance();
        if(instance != null) {
            instance.setmCurZoom(scrollZoom);
            instance.setmRealOffsetX(scrollOffsetX);
            instance.setmRealOffsetY(scrollOffsetY);
        }
    }
    
    // url은 웹브라우저에서 호출할 url
    public boolean webBrowserURL(String url) {
        // Only logs the URL and reports success; no browser is opened here.
        Log.i(LOG_TAG, " webBrowserURL url : " + url);
        return true;
    }
    
    /*
    *  XPush Native 전용 handler
    */
    public void SetHandlerToXPushNative(long svcAppNativeHandle)
    {
        // Creates the push handler singleton on first use, then passes the native handle to
        // setXpushHandler.
        XPushHandler xpushHandler = XPushHandler.getInstance();
        if(xpushHandler == null) {
            xpushHandler = XPushHandler.createInstance();
        }
        xpushHandler.setXpushHandler(svcAppNativeHandle);
    }

    /**
     * Removes the first list entry whose native handle matches. Breaking right after remove avoids
     * skipping the element that shifts into index i. The handler singleton must already exist, as
     * it is not created here.
     */
    public void SetDeleteHandlerToXPushNative(long svcAppNativeHandle)
    {
        XPushHandler xpushHandler = XPushHandler.getInstance();

        ArrayList<XPushTopicInfo> svcList = xpushHandler.getHandlerList();

        for(int i =0; i < svcList.size(); i++) {
            XPushTopicInfo info = svcList.get(i);
            long nativeHandle = info.getXpushHandler();
            if(nativeHandle == svcAppNativeHandle) {
                svcList.remove(i);
                break;
            }
        }
    }

    /**
     * Set to true by SetConnectToXPushNative and to false by SetDisconnectToXPushNative.
     */
    boolean XPushNativeOnConnect = false;
    boolean XPushActivityOnConnect = false;
    /**
     * Finds the first entry for the native handle and stores os, baseURL and activityID through
     * setUserId, setSessionId and setProjectId respectively. If no entry matches, nothing changes
     * apart from the flag.
     */
    public void SetConnectToXPushNative(long svcAppNativeHandle, String os, String baseURL, String activityID)
    {
        XPushNativeOnConnect = true;
        XPushHandler xpushHandler = XPushHandler.getInstance();

        ArrayList<XPushTopicInfo> svcList = xpushHandler.getHandlerList();

        for(int i =0; i < svcList.size(); i++) {
            XPushTopicInfo info = svcList.get(i);
            long nativeHandle = info.getXpushHandler();
            if(nativeHandle == svcAppNativeHandle) {
                info.setUserId(os);
                info.setSessionId(baseURL);
                info.setProjectId(activityID);
                break;
            }
        }
    }

    /**
     * Clears all topics of the matching entry but keeps the entry itself in the list, so a later
     * connect can find it again.
     */
    public void SetDisconnectToXPushNative(long svcAppNativeHandle)
    {
        XPushNativeOnConnect = false;
        XPushHandler xpushHandler = XPushHandler.getInstance();

        ArrayList<XPushTopicInfo> svcList = xpushHandler.getHandlerList();

        for(int i =0; i < svcList.size(); i++) {
            XPushTopicInfo info = svcList.get(i);
            long nativeHandle = info.getXpushHandler();
            if(nativeHandle == svcAppNativeHandle) {
                info.delAllTopicList();
                break;
            }
        }
    }

    /**
     * Adds the topic/key pair to the first entry whose native handle matches; unmatched handles
     * are ignored.
     */
    public void SetAddfToXPushNative(long svcAppNativeHandle, String topic, String key)
    {
        XPushHandler xpushHandler = XPushHandler.getInstance();

        ArrayList<XPushTopicInfo> svcList = xpushHandler.getHandlerList();

        for(int i =0; i < svcList.size(); i++) {
            XPushTopicInfo info = svcList.get(i);
            long nativeHandle = info.getXpushHandler();
            if(nativeHandle == svcAppNativeHandle) {
                info.addTopicList(topic, key);
                break;
            }
        }
    }

    
    /**
     * Counterpart of SetAddfToXPushNative: removes the topic/key pair from the first matching
     * entry.
     */
    public void SetDelfTpXPushNative(long svcAppNativeHandle, String topic, String key)
    {
        XPushHandler xpushHandler = XPushHandler.getInstance();

        ArrayList<XPushTopicInfo> svcList = xpushHandler.getHandlerList();

        for(int i =0; i < svcList.size(); i++) {
            XPushTopicInfo info = svcList.get(i);
            long nativeHandle = info.getXpushHandler();
            if(nativeHandle == svcAppNativeHandle) {
                info.delTopicList(topic, key);
                break;
            }
        }
    }
    
    /**
     * Current splash, either SplashView or OldSplashView. Both implement SplashHandler, so the
     * casts in this class hold. The field is null when no splash is shown.
     */
    private View splashView;
    /**
     * Replaces any splash already shown, then picks the splash type from the configured
     * application style; unknown styles get SplashView. The splash is added last, so it covers
     * mainView until closed.
     */
    public void showSplash() {
        TalrifenResourceManager manager = application.getResourceManager();
        if(splashView != null) closeSplash();

        int style = manager.getConfig().getApplicationConfig().getStyle();
        switch(style) {
            case TalrifenConfig.APPLICATION_STYLE_OLD:
                splashView = new OldSplashView(this.getContext());
                break;
            case TalrifenConfig.APPLICATION_STYLE_DEFAULT:
            default:
                splashView = new SplashView(this.getContext());
        }
        this.addView(splashView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Ends the handler's own status UI first, then fades the view out with the platform fade_out
     * animation, or removes it at once if that resource fails to load. splashView is cleared
     * immediately, so a new showSplash can run while the old view is still fading.
     */
    public void closeSplash() {
        if(splashView == null) return;

        ((SplashHandler)splashView).splashEnd();

        Animation closeAnimation = null;
        try {
            closeAnimation = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
        }
        catch(Resources.NotFoundException e) {
            Log.e(LOG_TAG, "resource not found.", e);
        }

        if(closeAnimation != null) {
            // The view is captured in a local because splashView is set to null before the
            // listener runs. The listener removes the view from the layout as the fade begins.
            View targetView = splashView;
            closeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    TalrifenLayout.this.removeView(targetView);
                }
                @Override
                public void onAnimationEnd(Animation animation) { }
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            splashView.startAnimation(closeAnimation);
        }
        else {
            this.removeView(splashView);
        }
        splashView = null;
    }
    
    /**
     * Contract that lets layout code update or end either splash type without knowing which one is
     * shown.
     */
    public interface SplashHandler {
        public void splashMessage(String msg);
        public void splashEnd();
    }

    /**
     * Full-screen splash with a background image and a StatusView (spinner plus optional text)
     * laid over it. The constructors call setup, which must run after the outer layout's
     * application is set, because StatusView reads its config.
     */
    protected class SplashView extends FrameLayout implements SplashHandler {
        private ImageView backgroundView;
        private StatusView statusView;
        private int portraitImageId = 0;
        private int landscapeImageId = 0;
        private String message = null;

        public SplashView(Context context) {
            super(context);
            setup();
        }
        public SplashView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setup();
        }

        /**
         * Chooses the image for the current orientation; any orientation other than portrait uses
         * the landscape image. An id of 0 means the resource was not found, and the image is then
         * left unset.
         */
        protected void splash_setup_internal() {
            int orientation = getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(portraitImageId > 0) {
                    String imageName = getContext().getResources().getString(portraitImageId);
                    // A resource value containing ".xml" after its first character is treated as
                    // an XML drawable and set as the background, so an animation list can be read
                    // back below. Anything else is set as the image content.
                    if(imageName.lastIndexOf(".xml") > 0) {
                        backgroundView.setBackgroundResource(portraitImageId);
                    }
                    else {
                        backgroundView.setImageResource(portraitImageId);
                    }
                }
            }
            else {
                if(landscapeImageId > 0) {
                    String imageName = getContext().getResources().getString(landscapeImageId);
                    if(imageName.lastIndexOf(".xml") > 0) {
                        backgroundView.setBackgroundResource(landscapeImageId);
                    }
                    else {
                        backgroundView.setImageResource(landscapeImageId);
                    }
                }
            }

            backgroundView.setAdjustViewBounds(false);
            backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

            // The start is posted to the view's queue so it runs after the current UI work.
            // frameAnimation is null when no background was set, and the null check then skips it.
            final AnimationDrawable frameAnimation = (AnimationDrawable) backgroundView.getBackground();
            backgroundView.post(new Runnable() {
                @Override
                public void run() {
                    if(frameAnimation != null) {
                        frameAnimation.start();                    
                    }
                }
            });
        }

        /**
         * Builds the view tree in order: resource ids, background view and its image, then the
         * status overlay, which is added second so it draws on top.
         */
        protected void setup() {
            message = new String("");

            ResourceUtils resUtils = ResourceUtils.getInstance();
            portraitImageId = resUtils.getResourceID(Constant.SPLASH_PHONE_PORTRAIT, "drawable");
            landscapeImageId = resUtils.getResourceID(Constant.SPLASH_PHONE_LANDSCAPE, "drawable");

            backgroundView = new ImageView(this.getContext());

            splash_setup_internal();

            this.addView(backgroundView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            statusView = new StatusView(this.getContext());
            statusView.setup(message);
            this.addView(statusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * The stop is posted before splash_setup_internal posts its own start, so the queue runs
         * them in that order and the animation for the new orientation ends up running.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            final AnimationDrawable frameAnimation = (AnimationDrawable) backgroundView.getBackground();

            backgroundView.post(new Runnable() {
                @Override
                public void run() {
                    if(frameAnimation != null) {
                        frameAnimation.stop();
                    }
                }
            });
            splash_setup_internal();
        }

        /**
         * A null or empty message falls back to the localized please-wait string. The text is
         * stored even without a status view, and messageView is null in quiet mode, where the
         * check skips it.
         */
        @Override
        public void splashMessage(String msg) {
            if(msg != null && msg.length() > 0) {
                message = msg;
            }
            else {                    
                int resID = Talrifen.getInstance().getResourceID(Constant.LOADING_PLEASE_WAIT, "string");
                message = this.getContext().getString(resID);
            }

            if(statusView == null) return;

            if(statusView.messageView != null) {
                statusView.messageView.setText(message);
                statusView.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }

        /**
         * Removes only the spinner and text; the background stays until closeSplash removes the
         * whole view.
         */
        @Override
        public void splashEnd() {
            if(statusView != null) {
                this.removeView(statusView);
            }
        }

        /**
         * Vertical layout that places a centred column holding a spinner and, unless quiet mode is
         * configured, a message line.
         */
        protected class StatusView extends LinearLayout {
            protected ProgressBar progressView;
            protected TextView messageView;

            public StatusView(Context context) {
                super(context);              
            }

            public StatusView(Context context, AttributeSet attrs) {
                super(context, attrs);
            }

            /**
             * Not called from the constructors; SplashView.setup calls it with the initial
             * message.
             */
            protected void setup(String msg) {
                TalrifenResourceManager manager = application.getResourceManager();
                boolean isQuiet = manager.getConfig().getApplicationConfig().isQuiet(); 

                this.setOrientation(LinearLayout.VERTICAL);

                LinearLayout loadingView = new LinearLayout(this.getContext());
                loadingView.setOrientation(LinearLayout.VERTICAL);
                loadingView.setBackgroundColor(Color.TRANSPARENT);

                progressView = new ProgressBar(this.getContext());
                progressView.setIndeterminate(true);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    progressView.setProgressTintMode(PorterDuff.Mode.SRC_ATOP); 
                }
                progressView.setBackgroundColor(Color.TRANSPARENT);
                loadingView.addView(progressView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // In quiet mode messageView stays null, so later splash messages are stored but
                // not displayed.
                if(!isQuiet) {
                    messageView = new TextView(this.getContext());
                    messageView.setText(msg);
                    messageView.setTextColor(Color.LTGRAY);
                    messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    messageView.setGravity(Gravity.CENTER_HORIZONTAL);
                    messageView.setBackgroundColor(Color.TRANSPARENT);
                    loadingView.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // Three-column row of spacer, content and spacer with weights 1.0, 0.8 and 1.0,
                // which keeps the spinner column centred between equal side spacers.
                LinearLayout progressLayout = new LinearLayout(this.getContext());
                progressLayout.setOrientation(LinearLayout.HORIZONTAL);  
                progressLayout.setBackgroundColor(Color.TRANSPARENT);

                progressLayout.addView(new View(this.getContext()), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));                    
                progressLayout.addView(loadingView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
                progressLayout.addView(new View(this.getContext()), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                
                // Vertical weights 0.3 and 1.0 split the leftover height between a top spacer and
                // the progress row. Example: a 1300 px view with a 100 px row leaves 1200 px; the
                // spacer gets 0.3/1.3 × 1200 ≈ 277 px, which puts the spinner about a fifth of the
                // way down.
                final float topSim[] = {0.3f, 1.0f};
                this.addView(new View(this.getContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, topSim[0]));                    
                this.addView(progressLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, topSim[1]));
            }
        }
    }

    /**
     * Splash variant for the old application style: background image only, with the loading text
     * shown in a separate ProgressDialog created on the first splashMessage call.
     */
    protected class OldSplashView extends FrameLayout implements SplashHandler {
        private ImageView backgroundView;
        private ProgressDialog progressDialog;

        private int portraitImageId = 0;
        private int landscapeImageId = 0;

        public OldSplashView(Context context) {
            super(context);
            setup();
        }
        public OldSplashView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setup();
        }

        /**
         * Same orientation and ".xml" rules as SplashView.splash_setup_internal.
         */
        protected void splash_setup_internal() {
            int orientation = getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(portraitImageId > 0) {
                    String imageName = getContext().getResources().getString(portraitImageId);
                    if(imageName.lastIndexOf(".xml") > 0) {
                        backgroundView.setBackgroundResource(portraitImageId);
                    }
                    else {
                        backgroundView.setImageResource(portraitImageId);
                    }
                }
            }
            else {
                if(landscapeImageId > 0) {
                    String imageName = getContext().getResources().getString(landscapeImageId);
                    if(imageName.lastIndexOf(".xml") > 0) {
                        backgroundView.setBackgroundResource(landscapeImageId);
                    }
                    else {
                        backgroundView.setImageResource(landscapeImageId);
                    }
                }
            }

            backgroundView.setAdjustViewBounds(false);
            backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

            final AnimationDrawable frameAnimation = (AnimationDrawable) backgroundView.getBackground();
            backgroundView.post(new Runnable() {
                @Override
                public void run() {
                    if(frameAnimation != null) {
                        frameAnimation.start();                    
                    }
                }
            });
        }

        /**
         * Unlike SplashView, no status overlay is added; the dialog appears only once a message is
         * set.
         */
        protected void setup() {
            ResourceUtils resUtils = ResourceUtils.getInstance();
            portraitImageId = resUtils.getResourceID(Constant.SPLASH_PHONE_PORTRAIT, "drawable");
            landscapeImageId = resUtils.getResourceID(Constant.SPLASH_PHONE_LANDSCAPE, "drawable");

            backgroundView = new ImageView(this.getContext());
            splash_setup_internal();
            this.addView(backgroundView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));                
        }

        /**
         * After the first call the existing dialog only has its text replaced, even with null or
         * empty text. Quiet mode never creates the dialog.
         */
        @Override
        public void splashMessage(String msg) {
            if(progressDialog != null) {
                progressDialog.setMessage(msg);
                return;
            }
            
            TalrifenResourceManager manager = application.getResourceManager();
            boolean isQuiet = manager.getConfig().getApplicationConfig().isQuiet(); 
            if(isQuiet) return;

            progressDialog = new ProgressDialog(this.getContext());
            if(msg != null && msg.length() > 0) {
                progressDialog.setMessage(msg);
            }
            else {                    
                int resID = Talrifen.getInstance().getResourceID(Constant.LOADING_PLEASE_WAIT, "string");
                progressDialog.setMessage(this.getContext().getString(resID));
            }

            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            // The dialog is centred and then shifted by y pixels from the centre. Example with a
            // 1920 px tall display: top → y = -640 (a third up), bottom → y = 480 (a quarter
            // down). Centre and unknown values set no offset.
            int dialogPosition = manager.getConfig().getApplicationConfig().getDialogPosition();
            switch(dialogPosition) {
                case TalrifenConfig.APPLICATION_DIALOGPOSITION_TOP:
                    // top
                    progressDialog.getWindow().setGravity(Gravity.CENTER);
                    progressDialog.getWindow().getAttributes().y = -(this.getResources().getDisplayMetrics().heightPixels / 3);
                    break;
                case TalrifenConfig.APPLICATION_DIALOGPOSITION_CENTER:
                    // center
                    progressDialog.getWindow().setGravity(Gravity.CENTER);
                    break;
                case TalrifenConfig.APPLICATION_DIALOGPOSITION_BOTTOM:
                    // bottom
                    progressDialog.getWindow().setGravity(Gravity.CENTER);
                    progressDialog.getWindow().getAttributes().y = (this.getResources().getDisplayMetrics().heightPixels / 4);
                    break;

                default:
                    progressDialog.getWindow().setGravity(Gravity.CENTER);
                    break;
            }
            progressDialog.show();
        }

        /**
         * Dismisses the dialog if one was created.
         */
        @Override
        public void splashEnd() {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Native setup called from each constructor before any other work.
     */
    private native void setupJNI();
    public TalrifenLayout getMainLayout() {
        return this;
    }

    /**
     * Creates or reuses a TalrifenView on the UI thread for a native handle. begin closes the
     * condition, execute opens it in finally even when it fails, and end blocks the caller on it
     * for at most 3000 ms. As a result, createPlatformView normally reads a finished view.
     */
    class PlatformViewTask extends UiTask {
        protected TalrifenLayout layout;
        protected Context context;
        protected TalrifenView platformView;
        protected Rect rect = new Rect();
        protected long handle = 0, parentHandle = 0;
        protected boolean isMain = false;
        protected ConditionVariable condition;

        /**
        @param handle platform view's handle
        @param parentHandle parent object's handle
        */
        public PlatformViewTask(TalrifenLayout layout, long handle, long parentHandle, Rect rect, boolean isMain) {
            this.layout = layout;
            this.context = layout.getContext();
            this.handle = handle;
            this.parentHandle = parentHandle;
            this.rect = rect;
            this.isMain = isMain;
            this.condition = new ConditionVariable();

            setDelegate(new UiTaskDelegate() {
                @Override
                public void execute(UiTask task) {
                    PlatformViewTask parentTask = (PlatformViewTask)task;
                    try {
                        // The main window reuses mainView, which is already a child of this
                        // layout; other windows get a new TalrifenView.
                        if(parentTask.isMain()) {
                            platformView = parentTask.getLayout().getMainView();
                        }
                        else {
                            platformView = new TalrifenView(context);
                        }
                        platformView.setApplication(layout.application);

                        platformView.setup(parentTask.getHandle(), parentTask.getParentHandle());
                        Log.d(LOG_TAG, "PlatformViewTask RECT<" + parentTask.getRect().left + "," + parentTask.getRect().top + "," +  parentTask.getRect().right + "," + parentTask.getRect().bottom + ">");

                        // Only the main window consults the native screenshot flag, and it secures
                        // the whole window. Secondary views draw their surface as a media overlay
                        // above the main surface and stay invisible until UpdatePositionTask shows
                        // them.
                        if(parentTask.isMain()) {
                            if(platformView.nativeIsPreventScreenshot()) {
                                setSecure(true);
                            }
                        }
                        else {
                            platformView.renderer.getSurfaceView().setZOrderMediaOverlay(true);
                            platformView.setVisibility(INVISIBLE);
                        }

                        TalrifenWindowManager.getInstance().addWindow(platformView);

                        // Only secondary views are added here, pinned to the top-left with margins
                        // equal to the rect origin; an empty rect gives wrap-content size.
                        // Example: rect (10,20,110,70) → 100×50 at margins 10,20.
                        if(!parentTask.isMain()) {
                            LayoutParams params = null;
                            if(parentTask.getRect().isEmpty()) {
                                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);                        
                            }
                            else {
                                params = new FrameLayout.LayoutParams(parentTask.getRect().width(), parentTask.getRect().height());
                            }
                            int left = parentTask.rect.left;
                            int top = parentTask.rect.top;
                            params.gravity = Gravity.TOP|Gravity.LEFT;
                            params.setMargins(left, top, 0, 0);
                            addView(platformView, params);
                        }
                    }
                    finally {
                        condition.open();
                    }
                }

                @Override
                public boolean end(UiTask task) throws UiTaskException {
                    condition.block(3000);
                    return true;
                }

                @Override
                public boolean begin(UiTask task) throws UiTaskException {
                    condition.close();
                    return true;
                }
            });
        }

        public TalrifenLayout getLayout() { return layout; }
        public Rect getRect() { return rect; }
        public void setRect(Rect rect) { this.rect = rect; }
        public long getHandle() { return handle; }
        public long getParentHandle() { return parentHandle; }

        public boolean isMain() { return isMain; }
        public void setMain(boolean isMain) { this.isMain = isMain; }

        public TalrifenView getPlatformView() { return platformView; }
    }

    /**
     * Creates a plugin view through the plugin manager on the UI thread and places it in the
     * parent TalrifenView's renderer container. It uses the same condition handshake as
     * PlatformViewTask but waits up to 5000 ms. A TalrifenPluginException is kept in pluginError
     * instead of escaping the UI thread.
     */
    class PluginViewTask extends UiTask {
        protected TalrifenLayout layout;
        protected Context context;
        protected String pluginName;
        protected TalrifenPluginView pluginView;
        protected Rect rect = new Rect();
        protected String objectId;
        protected long handle = 0, parentHandle = 0;
        protected ConditionVariable condition;
        protected TalrifenView parent;
        protected TalrifenPluginException pluginError;

        public PluginViewTask(TalrifenLayout layout, String pluginName) {
            this.layout = layout;
            this.context = layout.getContext();
            this.pluginName = pluginName;
            this.condition = new ConditionVariable();

            setDelegate(new UiTaskDelegate() {
                @Override
                public void execute(UiTask task) throws UiTaskException {
                    PluginViewTask parentTask = (PluginViewTask)task;
                    try {
                        pluginView = TalrifenPluginManager.getInstance().newPluginView(layout.application, parentTask.pluginName, parentTask.objectId, parentTask.context);
                        // Handle and parent handle come from the task fields, which setHandle and
                        // setParent fill before execution.
                        pluginView.setHandle(handle, parentHandle);
                        pluginView.init();

                        Log.d(LOG_TAG, "PluginViewTask RECT<" + rect.left + "," + rect.top + "," +  rect.right + "," + rect.bottom + ">");
                        FrameLayout.LayoutParams params = null;
                        // An empty rect gives wrap-content size; otherwise the view takes the
                        // rect's size, with its top-left corner used as margins. No gravity is set
                        // here, unlike in PlatformViewTask.
                        if(rect.isEmpty()) {
                            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);                        
                        }
                        else {
                            params = new FrameLayout.LayoutParams(rect.width(), rect.height());
                        }
                        int left = rect.left;
                        int top = rect.top;
                        int right = rect.right;
                        int bottom = rect.bottom;

                        params.setMargins(left, top, 0, 0);

                        // The view is registered with the window manager before it is added to the
                        // container.
                        TalrifenWindowManager.getInstance().addWindow((TalrifenWindow)pluginView);
                        parent.renderer.container.addView((View)pluginView, params);                        
                    }
                    catch(TalrifenPluginException e) {
                        e.printStackTrace();
                        pluginError = e;
                    }
                    finally {
                        condition.open();
                    }
                }

                @Override
                public boolean end(UiTask task) throws UiTaskException {
                    condition.block(5000);
                    return true;
                }

                @Override
                public boolean begin(UiTask task) throws UiTaskException {
                    condition.close();
                    return true;
                }
            });
        }

        public String getObjectId() { return objectId; }
        public void setObjectId(String objectId) { this.objectId = objectId; }
        public Rect getRect() { return rect; }
        public void setRect(Rect rect) { this.rect = rect; }
        public long getHandle() { return handle; }
        public void setHandle(long handle) { this.handle = handle; }
        public long getParentHandle() { return parentHandle; }
        public void setParentHandle(long parentHandle) { this.parentHandle = parentHandle; }
        /**
         * Also copies the parent's handle, overwriting any value set through setParentHandle.
         */
        public void setParent(TalrifenView parent) {
            this.parent = parent;
            this.parentHandle = parent.getHandle();
        }

        public String getPluginName() { return pluginName; }
        public TalrifenPluginView getPluginView() { return pluginView; }
    }

    /**
     * Unregisters the handle from the window manager, detaches the view from its FrameLayout
     * parent and, for plugin views, releases them after detaching. begin and end do nothing, so no
     * condition wait takes place.
     */
    class RemoveViewTask extends UiTask {
        protected View view;
        protected long handle;

        public RemoveViewTask(View view, long handle) {
            this.view = view;
            this.handle = handle;

            this.setDelegate(new UiTaskDelegate() {
                @Override
                public void execute(UiTask task) throws UiTaskException {
                    TalrifenWindowManager.getInstance().removeWindow(((RemoveViewTask)task).getHandle());
                    View view = ((RemoveViewTask)task).getView();
                    // Precondition: the view's parent is a FrameLayout, as the cast requires.
                    FrameLayout g = (FrameLayout)view.getParent();
                    g.removeView(view);

                    if(view instanceof TalrifenPluginView) {
                        ((TalrifenPluginView)view).release();
                    }
                }

                @Override
                public boolean begin(UiTask task) throws UiTaskException { return true; }

                @Override
                public boolean end(UiTask task) throws UiTaskException { return true; }
            });
        }

        public View getView() { return view; }
        public long getHandle() { return handle; }
    }

    /**
     * Moves and resizes an existing child: builds top-left-anchored params from the rect, applies
     * them while the view is hidden, then shows the view and raises it above its siblings.
     * Example: rect (0,100,320,340) → 320×240 at margins 0,100.
     */
    class UpdatePositionTask extends UiTask {
        protected View view;
        protected Rect rect;

        public UpdatePositionTask(View view, Rect rect) {
            this.view = view;
            this.rect = rect;

            this.setDelegate(new UiTaskDelegate() {
                @Override
                public void execute(UiTask task) throws UiTaskException {
                    UpdatePositionTask realTask = (UpdatePositionTask)task;

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(realTask.getRect().width(), realTask.getRect().height());
                    params.setMargins(realTask.getRect().left, realTask.getRect().top, 0, 0);
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                    Log.d(LOG_TAG, "UpdatePositionTask VIEW RECT<" + realTask.getRect().left + "," + realTask.getRect().top + "," +  realTask.getRect().right + "," + realTask.getRect().bottom + ">");
                    // Making the view visible here also reveals secondary TalrifenViews, which
                    // PlatformViewTask adds in the invisible state.
                    realTask.getView().setVisibility(View.INVISIBLE);
                    FrameLayout g = (FrameLayout)realTask.getView().getParent();
                    g.updateViewLayout(realTask.getView(), params);
                    realTask.getView().setVisibility(View.VISIBLE);
                    realTask.getView().bringToFront();
                }

                @Override
                public boolean begin(UiTask task) throws UiTaskException { return true; }

                @Override
                public boolean end(UiTask task) throws UiTaskException { return true; }
            });
        }

        public Rect getRect() { return rect; }
        public View getView() { return view; }
    }
}
