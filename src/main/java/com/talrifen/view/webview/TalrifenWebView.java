/*
 * Wraps an Android WebView as a plugin view and host window. It places the WebView in the host
 * layout using element bounds looked up by its handle. Commands arrive through callMethod:
 * navigate, run script, reload and history. Page events go back out through the application's
 * sendWrapperEvent. File-chooser and microphone requests from the page are parked in fields while
 * missing runtime permissions are requested from the main activity, then resumed by
 * onRequestPermissionsResult and answered in onActivityResult. Downloads open in another app when
 * one handles the mime type; otherwise they are queued with DownloadManager.
 */
package com.talrifen.view.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowException;
import com.talrifen.view.TalrifenWindowManager;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TalrifenWebView extends FrameLayout implements TalrifenPluginView, TalrifenWindow, DownloadListener {

	private static final String LOG_TAG = "TalrifenWebView";

	private TalrifenApplication application;

	private String pluginName;

	/**
	 * Handles passed in through setHandle or setup; getHandle keys the element-bound lookups in
	 * updatePosition and tags every event sent to the application.
	 */
	private long handle;
	private long parentHandle;

	private WebView webView = null;
	/**
	 * Output URI of the most recent camera or camcorder intent; onActivityResult uses it when the
	 * capture app returns no data URI, because the file was written to EXTRA_OUTPUT.
	 */
	private Uri mediaUri = null;

	/**
	 * Pending page callback for the file chooser; it is answered once with results or null and
	 * then cleared, and a new chooser answers an older pending one with null first.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * Chooser parameters parked while a runtime permission request is in flight; runSelectChooser
	 * clears them, so onRequestPermissionsResult replays them at most once.
	 */
	private WebChromeClient.FileChooserParams mFileChooserParams;
	/**
	 * Page permission request parked until RECORD_AUDIO is granted or the permission dialog
	 * returns; runWebClientPR clears it before granting.
	 */
	private PermissionRequest mWebClientPR;

	/**
	 * Requested visibility, changed only by setVisible; show and hide leave it as it is, so
	 * updatePosition can tell whether to re-show after an empty rect.
	 */
	private boolean visible = true;
	/**
	 * Applied by the touch and click listeners that setProperty installs, so it takes effect on
	 * the next touch or click.
	 */
	private boolean enable = true;
	/**
	 * True while updatePosition has hidden the view because its real bounds were empty; the next
	 * non-empty bounds clear it and re-show the view if visible is set.
	 */
	private boolean hiddenForEmptyRect = false;
	/**
	 * Assigned in the WebRenderer constructor and cast to TalrifenActivity by the chrome client
	 * callbacks.
	 */
	private Context m_Ctx;

	/**
	 * Group 1 captures an optional quote and the backreference requires the same quote at the end;
	 * group 2 is the name. For attachment; filename="report.pdf", group 2 is report.pdf.
	 */
	private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);

	public TalrifenWebView(Context context) {
		super(context);
		// The frame starts unfocusable; setFocus and setAccessibilityFocus make the inner WebView
		// focusable on demand.
		setFocusableInTouchMode(false);
		clearFocus();

		setupWebView();
	}

	public TalrifenWebView(Context context, AttributeSet  attrs) {
		super(context, attrs);
		setFocusableInTouchMode(false);
		clearFocus();

		setupWebView();
	}

	public TalrifenWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusableInTouchMode(false);
		clearFocus();

		setupWebView();
	}

	/**
	 * Does not call setupWebView, so webView stays null here; callMethod, release and
	 * setAccessibilityFocus check for that.
	 */
	public TalrifenWebView(Context context, TalrifenView view) {
		super(context);
	}

	/**
	 * Builds the WebRenderer and its clients, settings, key routing and script bridge, then adds
	 * it as the only child, filling the frame from the top-left corner.
	 */
	@SuppressLint("JavascriptInterface")
	private void setupWebView() {

		TalrifenWebView talrifenWebView = this;

		// The renderer's constructor also sets m_Ctx, which the chrome client later casts to the
		// activity.
		webView = new WebRenderer(getContext(), this);

		WebSettings WS = webView.getSettings();
		WS.setJavaScriptEnabled(true);

		// Returning true from onShowFileChooser means this class owns filePathCallback and must
		// eventually answer it.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

				((TalrifenActivity)m_Ctx).setTalrifenWebViewInterface(talrifenWebView);

				// A callback left unanswered would block later choosers in the page, so a stale
				// one is answered with null before it is replaced.
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(null);
					mFilePathCallback = null;
				}

				mFilePathCallback = filePathCallback;
				prepareSelectChooser(fileChooserParams);

				return true;
			}

			@Override
			public void onPermissionRequest(PermissionRequest request) {

				((TalrifenActivity)m_Ctx).setTalrifenWebViewInterface(talrifenWebView);

				final String[] requestedResources = request.getResources();

				// Only audio capture is parked and handled; a request for other resources alone is
				// left unanswered.
				for (String r : requestedResources) {
					switch (r) {
						case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
							mWebClientPR = request;
							prepareAudioCapture();
							break;
					}
				}
			}
		});

		webView.setWebViewClient(new WebViewClientClass(this));

		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		// Fixes text zoom at 100 percent, so page text does not scale with the system font size.
		webView.getSettings().setTextZoom(100);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setDownloadListener(this);

		// Compatibility mode lets a secure page load some insecure subresources, such as images,
		// on API 21 and above.
		if(Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// Scrollbars stay hidden until onPageFinished enables them for the first loaded page.
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);

		// Page scripts reach ScriptContext as the global object talrifen, for example
		// talrifen.fireUserNotify(text).
		webView.addJavascriptInterface(new ScriptContext(this), "talrifen");

		webView.setFocusableInTouchMode(false);
		webView.clearFocus();

		// On key up of Back or Menu, the event is forwarded to the nearest TalrifenView ancestor.
		webView.setOnKeyListener(new OnKeyListener(){
			@Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				if(event.getAction() == KeyEvent.ACTION_UP) {
					
					ViewParent objParent = getParent();
					
					if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
						do {
							if (objParent instanceof TalrifenView) {
								((TalrifenView) objParent).sendKeyEvent(event);
								break;
							}
							objParent = objParent.getParent();
						} while(objParent != null);
					}
				}

				// Returning false leaves the key to the WebView's own handling as well.
				return false;
			}
        });

		// A transparent background lets host content behind the frame show through where the page
		// draws nothing.
		webView.setBackgroundColor(Color.TRANSPARENT);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;

		addView(webView, params);
	}

	/**
	 * Answers the pending chooser callback and clears it. If the result intent has no data URI,
	 * mediaUri is filled in, so a camera capture written to EXTRA_OUTPUT still reaches the page
	 * through parseResult.
	 */
	public void onActivityResult(int requestCode, Intent data) {

		Uri[] results = null;

		if (requestCode == Activity.RESULT_OK) {
			if (data == null) {
				data = new Intent();
			}

			if (data.getData() == null) {
				data.setData(mediaUri);
			}

			results = WebChromeClient.FileChooserParams.parseResult(requestCode, data);
			mFilePathCallback.onReceiveValue(results);
		} else {
			mFilePathCallback.onReceiveValue(null);
		}

		mFilePathCallback = null;
	}

	/**
	 * Runs after the permission dialog whatever the user chose; runSelectChooser and isGranted
	 * re-check grants, so a denied camera falls back to plain file browsing.
	 */
	public void onRequestPermissionsResult() {

		if (mFileChooserParams != null) {
			runSelectChooser(mFileChooserParams);
		}

		if (mWebClientPR != null) {
			runWebClientPR(mWebClientPR);
		}
	}

	private void prepareSelectChooser(WebChromeClient.FileChooserParams fileChooserParams) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			String[] typeList = fileChooserParams.getAcceptTypes();

			boolean hasCameraType = false;
			boolean hasAudioType = false;

			// A type counts as camera if it mentions image/, video/ or capture; audio/ counts only
			// when none of those matched.
			for (String type : typeList) {
				if (type.toLowerCase().contains("image/") || type.toLowerCase().contains("video/") ||
					type.toLowerCase().contains("capture")) {
					hasCameraType = true;
				} else if (type.toLowerCase().contains("audio/")) {
					hasAudioType = true;
				}
			}

			List<String> needPermissionList = new ArrayList<>();

			if (hasCameraType && !isGranted(Manifest.permission.CAMERA)) {
				needPermissionList.add(Manifest.permission.CAMERA);
			}

			if (hasAudioType && !isGranted(Manifest.permission.RECORD_AUDIO)) {
				needPermissionList.add(Manifest.permission.RECORD_AUDIO);
			}

			if (needPermissionList.size() > 0) {
				mFileChooserParams = fileChooserParams;
				String[] requestedPermissions = needPermissionList.toArray(new String[0]);

				Talrifen.getInstance().getMainApplication().getMainActivity().requestPermissions(requestedPermissions, Constant.WEBVIEW_PERMISSIONS_REQUEST_CODE);
			} else {
				runSelectChooser(fileChooserParams);
			}
		} else {
			runSelectChooser(fileChooserParams);
		}
	}

	/**
	 * With RECORD_AUDIO already granted, or below API 23, the parked page request is granted at
	 * once; otherwise onRequestPermissionsResult grants it later.
	 */
	private void prepareAudioCapture() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			List<String> needPermissionList = new ArrayList<>();

			if (!isGranted(Manifest.permission.RECORD_AUDIO)) {
				needPermissionList.add(Manifest.permission.RECORD_AUDIO);
			}

			if (needPermissionList.size() > 0) {
				String[] requestedPermissions = needPermissionList.toArray(new String[0]);

				Talrifen.getInstance().getMainApplication().getMainActivity().requestPermissions(
					requestedPermissions, Constant.WEBVIEW_PERMISSIONS_REQUEST_CODE);
			} else {
				runWebClientPR(mWebClientPR);
			}
		} else {
			runWebClientPR(mWebClientPR);
		}
	}

	/**
	 * Picks the narrowest launcher. Capture with exactly one accept type goes straight to camera,
	 * camcorder or recorder if permitted. Media types without capture show a chooser of capture
	 * apps plus browsing. Anything else opens a plain file browser.
	 */
	private void runSelectChooser(WebChromeClient.FileChooserParams fileChooserParams) {

		// Cleared first, so a later onRequestPermissionsResult does not replay this request.
		mFileChooserParams = null;
		boolean needtoBrowse = true;
		boolean captureEnabled = fileChooserParams.isCaptureEnabled();
		String[] typeList = fileChooserParams.getAcceptTypes();

		if (captureEnabled && typeList.length == 1) {
			if (typeList[0].toLowerCase().contains("image/") && isGranted(Manifest.permission.CAMERA)) {
				runCamera(false);
				needtoBrowse = false;
			} else if (typeList[0].toLowerCase().contains("video/") && isGranted(Manifest.permission.CAMERA)) {
				runCamera(true);
				needtoBrowse = false;
			} else if (typeList[0].toLowerCase().contains("audio/") && isGranted(Manifest.permission.RECORD_AUDIO)) {
				runAudioRecord();
				needtoBrowse = false;
			}
		} else if (typeList.length > 0) {
			boolean hasImageType = false;
			boolean hasVideoType = false;
			boolean hasAudioType = false;

			for (String type : typeList) {
				if (type.toLowerCase().contains("image/") || type.toLowerCase().contains("capture=camera")) {
					hasImageType = true;
				} else if (type.toLowerCase().contains("video/") || type.toLowerCase().contains("capture=camcorder")) {
					hasVideoType = true;
				} else if (type.toLowerCase().contains("audio/") || type.toLowerCase().contains("capture=microphone")) {
					hasAudioType = true;
				}
			}

			if (hasImageType || hasVideoType || hasAudioType) {

				showChooserPopup(hasImageType, hasVideoType, hasAudioType, fileChooserParams);

				needtoBrowse = false;
			}
		}

		if (needtoBrowse) {
			openFileStorageBrowser(fileChooserParams);
		}
	}

	/**
	 * Results come back through the main activity with request code WEBVIEW_FILE_CHOOSER and end
	 * in onActivityResult.
	 */
	private void runCamera(boolean isVideo) {

		Intent intent;

		if (isVideo) {
			intent = createCamcorderIntent();
		} else {
			intent = createCameraIntent();
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);

		Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();
		activity.startActivityForResult(intent, Constant.WEBVIEW_FILE_CHOOSER);
	}

	private void runAudioRecord() {
		Intent intent = createAudioRecordIntent();

		Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();
		activity.startActivityForResult(intent, Constant.WEBVIEW_FILE_CHOOSER);
	}

	private void openFileStorageBrowser(WebChromeClient.FileChooserParams fileChooserParams) {

		Intent intent = createBrowseIntent(fileChooserParams);
		Talrifen.getInstance().getMainApplication().getMainActivity().startActivityForResult(intent, Constant.WEBVIEW_FILE_CHOOSER);
	}

	/**
	 * Capture intents go in EXTRA_INITIAL_INTENTS beside the browse intent; with no permitted
	 * capture intent, the browse intent starts alone.
	 */
	private void showChooserPopup(boolean enableImage, boolean enableVideo, boolean enableAudio, WebChromeClient.FileChooserParams fileChooserParams) {

		List<Intent> initialIntentList = new ArrayList<>();
		Intent addIntent;

		Uri imageUri = null;

		if (enableImage && isGranted(Manifest.permission.CAMERA)) {
			addIntent = createCameraIntent();
			imageUri = mediaUri;
			initialIntentList.add(addIntent);
		}

		if (enableVideo && isGranted(Manifest.permission.CAMERA)) {
			addIntent = createCamcorderIntent();
			initialIntentList.add(addIntent);
			// createCamcorderIntent overwrites mediaUri, so the photo URI is put back; a result
			// without a data URI is then read as the photo file.
			if (imageUri != null) {
				mediaUri = imageUri;
			}
		}

		if (enableAudio && isGranted(Manifest.permission.RECORD_AUDIO)) {
			addIntent = createAudioRecordIntent();
			initialIntentList.add(addIntent);
		}

		Intent intent = createBrowseIntent(fileChooserParams);
		Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();

		if (initialIntentList.size() > 0) {
			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				initialIntentList.toArray(new Parcelable[0]));
			activity.startActivityForResult(chooserIntent, Constant.WEBVIEW_FILE_CHOOSER);
		} else {
			activity.startActivityForResult(intent, Constant.WEBVIEW_FILE_CHOOSER);
		}
	}

	/**
	 * Falls back to ACTION_GET_CONTENT with any type when createIntent throws, then allows
	 * multi-select for MODE_OPEN_MULTIPLE.
	 */
	private Intent createBrowseIntent(WebChromeClient.FileChooserParams fileChooserParams) {

		Intent intent;

		try {
			intent = fileChooserParams.createIntent();
		} catch (Exception e) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
		}

		if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}

		return intent;
	}

	/**
	 * Creates a JPEG file under Pictures and points EXTRA_OUTPUT and mediaUri at it; if the file
	 * cannot be created, mediaUri is null and the intent carries no output target.
	 */
	private Intent createCameraIntent() {

		Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File file = null;

		try {
			file = FileUtils.createMediaFile(
				activity, Environment.DIRECTORY_PICTURES, "jpg");
		} catch (IOException ex) {
			Log.e(LOG_TAG, "Error occurred while creating the photo File");
			mediaUri = null;
			return intent;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mediaUri = FileProvider.getUriForFile(
				activity, activity.getPackageName() + ".fileprovider", file);
		} else {
			mediaUri = Uri.fromFile(file);
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);

		return intent;
	}

	/**
	 * Same as createCameraIntent but records an MP4 file under Movies.
	 */
	private Intent createCamcorderIntent() {

		Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();

		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		File file = null;

		try {
			file = FileUtils.createMediaFile(
				activity, Environment.DIRECTORY_MOVIES, "mp4");
		} catch (IOException ex) {
			Log.e(LOG_TAG, "Error occurred while creating the photo File");
			mediaUri = null;
			return intent;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mediaUri = FileProvider.getUriForFile(
				activity, activity.getPackageName() + ".fileprovider", file);
		} else {
			mediaUri = Uri.fromFile(file);
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);

		return intent;
	}

	private Intent createAudioRecordIntent() {
		return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	}

	/**
	 * Grants only audio capture, one grant per matching resource entry; the parked field is
	 * cleared first so a repeat result does not grant twice.
	 */
	private void runWebClientPR(PermissionRequest pr) {

		mWebClientPR = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			String[] resources = pr.getResources();

			for (String r : resources) {
				switch (r) {
					case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
						List<String> needPermissionList = new ArrayList<>();
						needPermissionList.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);

						pr.grant(needPermissionList.toArray(new String[0]));
				}
			}
		}
	}

	/**
	 * Checks against the main activity rather than this view's context.
	 */
	public boolean isGranted(String permission) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			Activity activity = Talrifen.getInstance().getMainApplication().getMainActivity();
			return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		} else {

			// Below API 23 permissions are granted at install time, so no runtime check exists.
			return true;
		}
	}

	/**
	 * Applies the enable and visible flags: listeners reapply enable on every touch and click, and
	 * visibility follows the same steps as show and hide.
	 */
	private void setProperty(TalrifenWebView talrifenWebView) {

		talrifenWebView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				view.setFocusable(enable);
				view.setFocusableInTouchMode(enable);
				view.setHapticFeedbackEnabled(enable);
				view.setLongClickable(enable);
				view.setClickable(enable);
				view.setPressed(enable);
				view.setSelected(enable);
				// Returning false lets the touch continue to normal dispatch after the flags are
				// applied.
				return false;
			}
		});

		talrifenWebView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setFocusable(enable);
				view.setFocusableInTouchMode(enable);
				view.setHapticFeedbackEnabled(enable);
				view.setLongClickable(enable);
				view.setClickable(enable);
				view.setPressed(enable);
				view.setSelected(enable);
			}
		});

		if (visible == true) {

			talrifenWebView.setVisibility(View.VISIBLE);
			onVisibilityChanged(talrifenWebView, View.VISIBLE);
		} else {

			talrifenWebView.setActivated(false);
			talrifenWebView.setFocusable(false);
			talrifenWebView.setVisibility(View.INVISIBLE);
			onVisibilityChanged(talrifenWebView, View.INVISIBLE);
		}
	}

	/**
	 * Which scroll edges the content reached on its last over-scroll; set() resets all four to
	 * false.
	 */
	private class WebViewEdge {
		protected boolean bottom = false;
		protected boolean top = false;
		protected boolean right = false;
		protected boolean left = false;
		protected WebViewEdge() {
		}

		protected void set() {
			bottom = false;
			top = false;
			right = false;
			left = false;
		}
	}

	/**
	 * Tracks over-scroll edges so a gesture that hits an edge can be handed to scrolling
	 * ancestors.
	 */
	private class WebRenderer extends WebView {
		protected WebViewEdge edge;
		private TalrifenWebView parent;

		public WebRenderer(Context context, TalrifenWebView parent) {
			super(context);
			m_Ctx = context;
			this.parent = parent;
			edge = new WebViewEdge();
		}

		/**
		 * clampedX or clampedY means the scroll was pinned at a limit. A scroll range equal to the
		 * view size means the content fits, so both edges on that axis are set; otherwise a
		 * position at or below 0 marks left or top, and any other position marks right or bottom.
		 */
		@Override
		protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
			super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
			if(clampedX) {
				if(getWidth() == this.computeHorizontalScrollRange()) {
					edge.left = true;
					edge.right = true;
				} else {
					if(scrollX <= 0)  edge.left = true;
					else edge.right = true;
				}
			} else {
				edge.left = false;
				edge.right = false;
			}

			if(clampedY) {
				if(getHeight() == this.computeVerticalScrollRange()) {
					edge.top = true;
					edge.bottom = true;
				} else {
					if(scrollY <= 0) edge.top = true;
					else edge.bottom = true;
				}
			} else {
				edge.top = false;
				edge.bottom = false;
			}
		}

		/**
		 * At any edge, ancestors may intercept the gesture, such as an outer scroller; inside the
		 * content the renderer keeps the gesture.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final int action = event.getAction();
			if(isEdgeBottom() || isEdgeTop() || isEdgeLeft() || isEdgeRight()) {
				requestDisallowInterceptTouchEvent(false);
			} else {
				requestDisallowInterceptTouchEvent(true);
			}
			boolean r = super.onTouchEvent(event);

			// Edges are reset only when the frame is narrower than the renderer, and only at the
			// end of a gesture.
			if(parent.getWidth() < this.getWidth()) {
				if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					((WebRenderer)webView).edge.set();
				}
			}
			return r;
		}

		/**
		 * True when the content fits exactly in both width and height, so nothing can scroll.
		 */
		private boolean isPacked() {
			if(getWidth() == this.computeHorizontalScrollRange() && getHeight() == this.computeVerticalScrollRange()) {
				return true;
			}			
			return false;
		}
	}

	public boolean isEdgeLeft() {
		return ((WebRenderer)webView).edge.left;
	}

	public boolean isEdgeRight() {
		return ((WebRenderer)webView).edge.right;
	}

	public boolean isEdgeTop() {
		return ((WebRenderer)webView).edge.top;
	}

	public boolean isEdgeBottom() {
		return ((WebRenderer)webView).edge.bottom;
	}

	public boolean isPacked() {
		return ((WebRenderer)webView).isPacked();
	}

	/**
	 * Handles navigation, page lifecycle events and certificate errors for the inner WebView.
	 */
	private class WebViewClientClass extends WebViewClient {
		private final TalrifenWebView talrifenView;
		/**
		 * Makes scrollbars enable only after the first finished page.
		 */
		private boolean setting = false;

		public WebViewClientClass(TalrifenWebView talrifenView) {
			this.talrifenView = talrifenView;
		}

		/**
		 * intent: URLs launch an app or its store page, tel: URLs open the dialer, and every other
		 * URL loads in this WebView. Returning true keeps the system from handling the URL itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			if(url.startsWith("intent:")) {
				try {
					Intent intent;
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// With component and selector cleared, the intent resolves only through its
					// action, data, package and the BROWSABLE category.
					intent.setComponent(null);
					intent.setSelector(null);
					Activity activity = TalrifenPluginManager.getInstance().getActivity();

					if(activity.getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
						activity.startActivity(intent);
					} else {
						// With no launchable app for the package, the store details page for that
						// package id opens instead.
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
						activity.startActivity(marketIntent);
					}
					return true;
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			} else if(url.startsWith("tel:")) {
				Intent tel_intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				TalrifenPluginManager.getInstance().getActivity().startActivity(tel_intent);
				return true;
			}
			// A malformed intent: URL falls through to here after the stack trace is printed.
			view.loadUrl(url);
			return true;
		}

		/**
		 * The String overload is the one older WebView versions call; it has no tel: branch.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			if(url.startsWith("intent:")) {
				try {
					Intent intent;

					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					Activity activity = TalrifenPluginManager.getInstance().getActivity();

					if(activity.getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
						activity.startActivity(intent);
					} else {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
						activity.startActivity(marketIntent);
					}

					return true;
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}

			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(LOG_TAG, "onPageStarted url : " + url);
			// The helper script is injected only when the plugin name is WebView.
			if (talrifenView.getPluginName() != null && talrifenView.getPluginName().equals("WebView")) {
				String js = injectJavaScriptIntoPage();
				webView.loadUrl(js);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(LOG_TAG, "onPageFinished url : " + url);
			// Scrollbars were disabled in setupWebView; they overlay content once any page has
			// finished.
			if (setting == false) {
				setting = true;
				view.setHorizontalScrollBarEnabled(true);
				view.setHorizontalScrollbarOverlay(true);
				view.setVerticalScrollBarEnabled(true);
				view.setVerticalScrollbarOverlay(true);
			}

			// Reports DocumentComplete with the URL to the view's handle and sends LocationURL as
			// a device event.
			TalrifenApplication application = talrifenView.getApplication();
			application.sendWrapperEvent(getHandle(), "_on_plugin_event", "DocumentComplete", url);
			application.sendWrapperDeviceEvent("LocationURL", url);
			super.onPageFinished(view, url);
		}	

		/**
		 * Defers the decision to the user: OK calls proceed and Cancel calls cancel on the
		 * handler.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(talrifenView.getContext());
			String message;
			// The message falls back to a fixed English text when the resource name is not found;
			// the button labels have no fallback.
			try {
				message = ResourceUtils.getInstance().getStringFromResourceName("ssl_invalid");
			} catch (Resources.NotFoundException e) {
				message = "The SSL certificate is invalid. Continue?";
			}
			builder.setMessage(message);
			String okStr = ResourceUtils.getInstance().getStringFromResourceName("ok");
			String canStr = ResourceUtils.getInstance().getStringFromResourceName("cancel");
			builder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});
			builder.setNegativeButton(canStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
		}

		/**
		 * Defines a global _safeStringify in the page, which the later InjectScript scripts can
		 * call.
		 */
		protected String injectJavaScriptIntoPage() {
			final StringBuilder js = new StringBuilder();

			js.append("javascript: ");
			// indent defaults to 2; null, an empty string and undefined return undefined without
			// calling JSON.stringify.
			js.append("var _safeStringify = function (obj, indent) { if (indent === void 0) { indent = 2; } var cache = [];");
			js.append("if(obj === null || obj ==='' || obj === undefined) return undefined;");
			js.append("var retVal = JSON.stringify(obj, function (key, value){ ");
			js.append("if(typeof value === 'object' && (value == document || value == window)) return value.toString();");
			// The cache array drops any object already seen, so a circular reference becomes
			// undefined instead of making JSON.stringify throw; document and window become their
			// toString text.
			js.append("return typeof value === 'object' && value !== null ? cache.indexOf(value) !== -1 ? undefined : cache.push(value) && value : value;");
			js.append("}, indent); cache = null; return retVal;}; ");
			return js.toString();
		}
	}

	/**
	 * Bridge object exposed to page scripts; its methods run on a WebView background thread, not
	 * the UI thread.
	 */
	public class ScriptContext {
		private final TalrifenWebView talrifenView;

		public ScriptContext(TalrifenWebView talrifenView) {
			this.talrifenView = talrifenView;
		}

		@JavascriptInterface
		public void fireUserNotify(String userdata) {
			Log.d(LOG_TAG, "fireUserNotify userdata : " + userdata);
			TalrifenApplication application = talrifenView.getApplication();
			// The same page call is reported as UserNotify for the WebView plugin and as
			// TitleChange for any other plugin name.
			if (talrifenView.getPluginName() != null && talrifenView.getPluginName().equals("WebView")) {
				application.sendWrapperEvent(getHandle(), "_on_plugin_event", "UserNotify", userdata);
			} else {
				application.sendWrapperEvent(getHandle(), "_on_plugin_event", "TitleChange", userdata);
			}
		}
	}

	/**
	 * Every touch is reported to the window manager before normal dispatch, even ones that
	 * children later consume.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		TalrifenWindowManager.getInstance().updateFocus(this, event);
		return super.dispatchTouchEvent(event);
	}

	//region TalrifenPluginView

	@Override
	public String getPluginName() {
		return this.pluginName;
	}

	@Override
	public TalrifenApplication getApplication() {
		return this.application;
	}

	/**
	 * Destroys the inner WebView before detaching it; afterwards the view cannot load pages again.
	 */
	@Override
	public void release() {
		if(webView != null) {
			webView.removeAllViews();
			webView.destroyDrawingCache();
			webView.destroy();
		}
		this.removeAllViews();
		this.destroyDrawingCache();
	}

	@Override
	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	@Override
	public void setApplication(TalrifenApplication application) {
		this.application = application;
	}

	@Override
	public void setHandle(long handle, long parentHandle) {

		this.handle = handle;
		this.parentHandle = parentHandle;
		Log.e(LOG_TAG, "setHandle handle : " + handle + " parentHandle : " + parentHandle);
	}

	@Override
	public long getHandle() {
		return this.handle;
	}

	@Override
	public long getParentHandle() {
		return parentHandle;
	}

	/**
	 * Leaves the visible flag unchanged; only setVisible writes it.
	 */
	@Override
	public void show() throws TalrifenPluginException {
		setVisibility(View.VISIBLE);
		onVisibilityChanged(this, View.VISIBLE);
	}

	/**
	 * Also drops activation and focusability so a hidden view cannot keep input focus.
	 */
	@Override
	public void hide() throws TalrifenPluginException {
		setActivated(false);
		setFocusable(false);
		setVisibility(INVISIBLE);
		onVisibilityChanged(this, View.INVISIBLE);
	}

	@Override
	public boolean isVisible() throws TalrifenPluginException {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) throws TalrifenPluginException {
		this.visible = visible;
		setProperty(this);
	}

	@Override
	public void setEnable(boolean enable) throws TalrifenPluginException {
		this.enable = enable;
		setProperty(this);
	}

	/**
	 * Places this frame at the element's real bounds in the parent and offsets the inner WebView
	 * inside it, so the part of the element outside those bounds is clipped. Both rects are moved
	 * up by the host renderer's vertical scroll.
	 */
	@Override
	public void updatePosition() throws TalrifenPluginException {

		int scrollY = 0;

		ViewParent webViewParent = this.getParent();
		if (webViewParent instanceof TalrifenView) {
			TalrifenView talrifenView = (TalrifenView) webViewParent;
			if (talrifenView.getRenderer() != null) {
				scrollY = talrifenView.getRenderer().getScrollY();
			}
		}

		// A missing rect becomes an empty Rect at the origin, which counts as empty and hides the
		// view.
		Rect rect = TalrifenElementUtils.getRect(this.getHandle());
		Rect realRect = TalrifenElementUtils.getRealBoundRect(this.getHandle());

		if (realRect == null) {
			realRect = new Rect();
		}

		if (rect == null) {
			rect = new Rect();
		}

		if (realRect.isEmpty()) {
			this.hide();
			hiddenForEmptyRect = true;
		} else if (hiddenForEmptyRect) {
			hiddenForEmptyRect = false;
			if (visible) {
				this.show();
			}
		}

		if (scrollY != 0) {
			rect.offset(0, -scrollY);
			realRect.offset(0, -scrollY);
		}

		// Makes the element rect relative to the frame. Example: rect (100,200)-(500,800) and
		// realRect (120,250)-(480,700) give an inner WebView 400 by 600 at (-20,-50) inside a
		// frame 360 by 450 at (120,250).
		rect.offsetTo(rect.left - realRect.left, rect.top - realRect.top);

		LayoutParams params = new LayoutParams(realRect.width(), realRect.height());

		params.setMargins(realRect.left, realRect.top, realRect.right, realRect.bottom);
		params.gravity = Gravity.LEFT | Gravity.TOP;

		FrameLayout parent = (FrameLayout)this.getParent();
		if (parent != null) {
			parent.updateViewLayout(this, params);
		}

		params = new LayoutParams(rect.width(), rect.height());

		params.setMargins(rect.left, rect.top, rect.right, rect.bottom);
		params.gravity = Gravity.LEFT | Gravity.TOP;

		// The inner layout is updated only while the WebView is still this frame's child, as it no
		// longer is after release.
		if (webView != null && webView.getParent() == this) {
			this.updateViewLayout(webView, params);
		}
	}

	/**
	 * Non-script commands return "true" or "false" as text; script commands return the script's
	 * result string instead. Unknown names are logged and return "false".
	 */
	@Override
	public String callMethod(String methodName, String args) throws TalrifenPluginException {

		Log.i(LOG_TAG, "callMethod name : " + methodName + " args : " + args);

		boolean result = false;

		switch(methodName) {
			case "Navigate":
				if (webView != null) {
					// A javascript: argument is evaluated rather than loaded, and its result is
					// returned.
					if (args.startsWith("javascript:")) {
						final String arg = args;
						final String[] scriptResult = new String[1];
						// The script runs on the UI thread through post, and the calling thread
						// waits on this latch for the result.
						final CountDownLatch latch = new CountDownLatch(1); // used to wait for complete
						webView.post(new Runnable() {
							@Override
							public void run() {

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

									webView.evaluateJavascript(arg, new ValueCallback<String>() {
										@Override
										public void onReceiveValue(String s) {
											// evaluateJavascript returns JSON text: escaped \n
											// sequences become real newlines, then every remaining
											// backslash is removed.
											String data = s.replaceAll("\\\\n", "\\\n").replaceAll("\\\\","");
											// Strips the outer quotes. Example: a script returning
											// hi yields the text "hi", which becomes hi; a value
											// starting with two quotes and at least 4 characters
											// loses two characters from each end instead.
											if(data.length() >= 4 && data.charAt(0) == '"' && data.charAt(1) == '"') {
												StringBuilder stringBuilder = new StringBuilder(data);
												stringBuilder.delete(0,2);
												stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
												data = stringBuilder.toString();
											}
											else if(data.charAt(0) == '"') {

												StringBuilder stringBuilder = new StringBuilder(data);
												stringBuilder.delete(0,1);
												stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
												data = stringBuilder.toString();
											}
											scriptResult[0] = data;
											latch.countDown();
										}
									});
								} else {
									webView.loadUrl(arg);
								}
							}
						});

						// On the UI thread the wait is skipped, because the posted Runnable cannot
						// run until this call returns, so the result is null there.
						if (!ThreadUtils.isUiThread()) {
							try {
								// wait for complete
								latch.await();
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
						}

						return scriptResult[0];
					}

					webView.loadUrl(args);
					result = true;
				}

				break;
			case "InjectScript":
			case "InjectScriptAsync":
				// Both names behave the same: they run only for the WebView plugin name and wait
				// off the UI thread; other names break out and return "false".
				if (webView != null && getPluginName() != null && getPluginName().equals("WebView")) {

					final CountDownLatch latch = new CountDownLatch(1); // used to wait for complete
					// The javascript: prefix is added here, so callers pass bare script; the raw
					// JSON result is returned without unquoting.
					final String javascriptArgs = "javascript:" + args;
					final String[] scriptResult = new String[1];
					webView.post(new Runnable() {
						@Override
						public void run() {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

								webView.evaluateJavascript(javascriptArgs, new ValueCallback<String>() {
									@Override
									public void onReceiveValue(String s) {
										scriptResult[0] = s;
										latch.countDown();
									}
								});
							} else {

								webView.loadUrl(javascriptArgs);
							}
						}
					});

					if (!ThreadUtils.isUiThread()) {
						try {
							// wait for complete
							latch.await();
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}

					return scriptResult[0];
				}
				break;
			case "Refresh":
				if (webView != null) {
					webView.reload();
					result = true;
				}
				break;
			case "GoForward":
				if (webView != null) {
					// Returns "false" when there is no forward history entry; GoBack does the same
					// with back history.
					if (webView.canGoForward()) {
						webView.goForward();
						result = true;
					}
				}
				break;
			case "GoBack":
				if (webView != null) {
					if (webView.canGoBack()) {
						webView.goBack();
						result = true;
					}
				}
				break;
			default:
				Log.i(LOG_TAG, "methodName : " + methodName);
				break;
		}

		return result == true ? "true" : "false";
	}

	//endregion

	//region TalrifenWindow

	@Override
	public String getObjectId() {
		return null;
	}

	@Override
	public void setObjectId(String s) {

	}

	/**
	 * Both handles are stored through setHandle; setup does nothing else.
	 */
	@Override
	public void setup(long handle, long handleWindow) {
		setHandle(handle, handleWindow);
	}

	@Override
	public void clipboardAction(int action, long handle) {

	}

	@Override
	public void imeAction(int action, int composition, long handle) {

	}

	@Override
	public String getProperty(String key) throws TalrifenPluginException {
		return null;
	}

	@Override
	public void setProperty(String key, String value) throws TalrifenPluginException {

	}

	@Override
	public boolean isMapShowCompass() throws TalrifenWindowException{
		return false;
	}

	@Override
	public boolean isMapShowNavigator() throws TalrifenWindowException{
		return false;
	}

	@Override
	public boolean isMapShowZoom() throws TalrifenWindowException{
		return false;
	}

	@Override
	public int getMapZoomLevel() throws TalrifenWindowException{
		return 0;
	}

	@Override
	public int getMapViewMode() throws TalrifenWindowException{
		return 0;
	}

	@Override
	public int[] getCenterLocation()	throws TalrifenWindowException {
		return null;
	}

	@Override
	public void setCenterLocation(int gap1, int gap2) throws TalrifenWindowException{
		return;
	}

	@Override
	public void init() {

	}

	@Override
	public boolean isView() {
		return true;
	}

	/**
	 * Focus changes only on a transition: losing focus makes the WebView unfocusable in touch mode
	 * and clears it; gaining focus requests it and tells the nearest TalrifenView ancestor.
	 */
	@Override
	public void setFocus(boolean hasFocus, MotionEvent event) {

		if (this.hasFocus() == true && hasFocus == false) {
			Log.v(LOG_TAG, "TalrifenWebview_Focus Kill - HandleID: " + this.getHandle());
			webView.setFocusableInTouchMode(false);
			webView.clearFocus();
		} else if (this.hasFocus() == false && hasFocus == true) {
			Log.v(LOG_TAG, "TalrifenWebview_Focus Set - HandleID: " + this.getHandle());
			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			webView.requestFocus(View.FOCUS_DOWN);

			ViewParent target = this.getParent();

			do {
				if (target instanceof TalrifenView) {
					// The caller's event object is changed to ACTION_DOWN before it is passed to
					// the ancestor.
					event.setAction(MotionEvent.ACTION_DOWN);
					((TalrifenView) target).childToParentNotify(true, event, 0);
					break;
				}

				target = target.getParent();
			} while (target != null);
		}
	}

	@Override
	public void childToParentNotify(boolean hasFocus, MotionEvent event, long calledHandle) {

	}

	@Override
	public void resize(Rect rect) throws TalrifenWindowException {

	}

	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException {

	}

	@Override
	public void endBitmapDrawing() throws TalrifenPluginException {

	}

	/**
	 * A hover, as sent by touch exploration, asks the window manager to move accessibility focus
	 * to this handle.
	 */
	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {
		TalrifenWindowManager.getInstance().requestAccessibilityFocus(getHandle());
		return super.dispatchHoverEvent(event);
	}

	/**
	 * Moves input focus with accessibility focus; does nothing when no inner WebView exists.
	 */
	@Override
	public void setAccessibilityFocus(boolean focusToFront) {
		if (webView == null) return;

		if (focusToFront) {
			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			webView.requestFocus(View.FOCUS_DOWN);
		} else {
			webView.setFocusable(false);
			webView.setFocusableInTouchMode(false);
		}
	}

	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException {
		return null;
	}

	//endregion

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
								long contentLength) {
		// Stays true unless an app resolves the view intent; when it stays true, the file is
		// queued with DownloadManager.
		boolean webViewFailed = true;
		Uri	uri = Uri.parse(url);
		String name = null;
		// file name : Part1 : is from Content-Disposition
		if (contentDisposition != null && !contentDisposition.isEmpty()) {
			// guessFileName supplies the name unless the attachment pattern matches below.
			name = URLUtil.guessFileName(url, contentDisposition, mimeType);
			try {
				Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
				if (m.find()) {
					name = m.group(2);
					if (name != null) {
						// Keeps only the part after the last slash; for dir/a.txt, n is 4 and the
						// name becomes a.txt.
						int n = name.lastIndexOf('/')+1;
						if (n > 0) name = name.substring(n);
					}
				}
			} catch (IllegalStateException ex) {
				Log.e(LOG_TAG, "match operation failed.", ex);
			}
		} else {
			// A URL with no path gives null here, and the download is later skipped with a log.
			name = uri.getLastPathSegment();
		}
		// file name : Part2 : is from last path segment
		// mime type : Part1 : is from file name
		if (name != null && !name.isEmpty() && (mimeType == null || mimeType.isEmpty() || mimeType.equalsIgnoreCase("application/octet-stream"))) {
			// The text after the last dot is treated as the extension. For photo.JPG it is JPG and
			// the lookup uses jpg; a name without a dot gives index 0, so the whole name is looked
			// up.
			String mimeTypeFromExt = name.substring(name.lastIndexOf(".")+1, name.length());
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeTypeFromExt.toLowerCase());
		}
		// mime type : Part2
		if (mimeType == null || mimeType.isEmpty()) mimeType = "application/octet-stream";
		Log.d(LOG_TAG, "onDownloadStart: filename = \""+name+"\", mimetype = "+mimeType);
		// open this file with another app that handles its mime type
		Activity	activity = TalrifenPluginManager.getInstance().getActivity();
		// The generic octet-stream type is never handed to a viewer app; it always goes to
		// DownloadManager.
		if (!mimeType.equalsIgnoreCase("application/octet-stream")) {
			Intent	webIntent = new Intent(Intent.ACTION_VIEW);
			webIntent.setDataAndType(uri, mimeType);
			// check that there is an app to start this
			if (activity.getPackageManager().resolveActivity(webIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				// start another app to open this file
				webViewFailed = false;
				// webViewFailed is already false, so if starting the viewer throws, no download is
				// queued.
				try {
					activity.startActivity(webIntent);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}

			}
		}
		// download by android DownloadManager
		if (webViewFailed) {
			// DownloadManager needs a file name for the destination, so a null name ends the
			// download here.
			if (name == null) {
				Log.e(LOG_TAG, "onDownloadStart: filename is NULL.");
				return;
			}
			DownloadManager	dlManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// Defining Title, Description
			request.setTitle(name);
			request.setDescription(url);
			request.setMimeType(mimeType);
			// Defining destination and notification visibility
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
			// The system notification stays visible during the download and after it completes.
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// Create directory if not exists
			File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// Creates the public Downloads directory if it is missing before the request is
			// queued.
			directory.mkdirs();
			// Start download
			dlManager.enqueue(request);
			return;
		}
	}
}
