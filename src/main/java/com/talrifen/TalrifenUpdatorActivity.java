/*
 * Shows a splash-style screen that checks a server for updated resources, downloads them and then
 * starts the runtime activity; it can also hand a downloaded engine package to the system
 * installer. onCreate prepares the Talrifen instance, an application with its resource manager,
 * the update manager singleton and a FirstExecution record. It then builds a view that implements
 * UpdatorStatusHandler. On the first draw after onResume, a delayed message reaches updateProcess,
 * which picks a path from the FirstExecution flags and the auto-update setting, registers a
 * callback and calls sync. The callback opens the UPDATE or DOWNLOAD_FAIL dialog, starts a
 * download or starts the runtime. Download progress comes back through the
 * OnDownloadResultListener methods, which drive the view, and onResult decides whether to start
 * the runtime, show FORCE_CLOSE or just finish.
 */
package com.talrifen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.talrifen.download.DownloadAsyncManager;
import com.talrifen.download.OnDownloadResultListener;
import com.talrifen.util.Constant;
import com.talrifen.util.FileLog;
import com.talrifen.util.FirstExecution;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields set through the setters before onCreate are pushed into the resource manager once the
 * application exists, and startRuntime copies them into the launch intent. Every call that touches
 * updatorView casts it to UpdatorStatusHandler.
 */
public class TalrifenUpdatorActivity extends Activity implements OnDownloadResultListener {
	private static final String TAG = TalrifenUpdatorActivity.class.getSimpleName();
	private SharedPreferences pref = null;
	private FirstExecution fe = null;
	private ResourceUtils resourceUtils = null;

	/**
	 * What UpdateStartHandler reacts to: onResume posts it once and onDestroy removes any copy
	 * still queued.
	 */
	private static int UPDATA_START = 0;
	private static final int REQUEST_APPDOWNLOAD = 200;
	private static final int REQUEST_INSTALL_PERMISSION = 400;
	/**
	 * Holds exactly one permission. hasPermission and the rationale check read only index 0, and
	 * onRequestPermissionsResult counts a grant only when exactly one result comes back, so adding
	 * entries would make every grant look like a refusal.
	 */
	private static final String[] AppDownloadManiPermission = {"android.permission.WRITE_EXTERNAL_STORAGE"};

	/**
	 * Texts used by the permission flows: the first goes into the indefinite Snackbar before
	 * asking, the second into the toast or Snackbar after a refusal, and the third into the
	 * Snackbar that leads to the app's settings.
	 */
	private static final String permissionRationaleError = "엔진 업데이트의 정상적인 기능을 위해 해당 권한이 반드시 필요하니 권한을 허용하세요.";
	private static final String permissionError = "엔진 업데이트 권한거부로 종료합니다.";
	private static final String permissionSetting = "어플리케이션 설정의 앱 권한에서 *저장공간* 권한을 허용하세요.";
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog. Each
	 * needs a distinct value, because Activity caches one managed dialog per id.
	 */
	private final int UPDATE = 0x1000;
	private final int DOWNLOAD_FAIL = 0x1001;
	private final int NO_EXIST_RUN_FILE = 0x1002;
	private final int FORCE_CLOSE = 0x1003;
	private String keyName = null;
	private String updateURL = null;
	private String startupURL = null;
	private String projectURL = null;
	private String startupFilename = null;
	private String bootstrapURL = null;
	private String script = null;
	/**
	 * Activity that startRuntime launches. A subclass can replace it through setStartupClass any
	 * time before startRuntime runs.
	 */
	private Class<? extends Activity> startupClass = TalrifenActivity.class;
	private View updatorView;
	private TalrifenUpdateManager updateManager = null;

	/**
	 * Lets the pre-draw listener post UPDATA_START only once per activity instance, even though
	 * every onResume adds another listener.
	 */
	private boolean mFirstDraw = true; 
	private final int MAX_PERCENT = 100;
	/**
	 * willExit makes onResult only finish, once an install intent has been sent. willStop makes
	 * onResult return at once while the install permission is pending. download() clears both
	 * flags.
	 */
	private boolean willExit = false;
	private boolean willStop = false;

	/**
	 * Kept in fields so onCreate can still push them to the resource manager when the setters ran
	 * before Talrifen had an instance.
	 */
	private String remoteProtocolAddress = null;
	private String breakOnStart = null;
	
	protected String getKeyName()
	{
		return keyName;
	}
	
	/**
	 * The stored key is the normalized form from buildValidKeyname. Talrifen.getInstance() is null
	 * before onCreate creates it, so in that case only the field is set.
	 */
	protected void setKeyName(String keyName)
	{
		// The application lookup below uses the argument as passed, while the resource manager
		// gets the normalized value from the field. When no application exists for that key, the
		// shared TalrifenResourceManager instance is used.
		this.keyName = TalrifenUtils.buildValidKeyname(keyName);
		if(Talrifen.getInstance() == null) return;
		TalrifenApplication app = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resManager = null;
		if(app != null)
			resManager = app.getResourceManager();
		else
			resManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		if(this.keyName != null && resManager != null)
		{
			resManager.setKeyName(this.keyName);
		}
	}
	
	public String getStartupFilename()
	{
		return startupFilename;
	}
	
	/**
	 * Like the other setters: the field is always stored, and the resource manager is updated only
	 * once Talrifen has an instance. It uses the application's manager when one exists for keyName,
	 * otherwise the shared one.
	 */
	public void setStartupFilename(String startupFilename)
	{
		this.startupFilename = startupFilename;
		if(Talrifen.getInstance() == null) return;
		TalrifenApplication app = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resManager = null;
		if(app != null) 
			resManager = app.getResourceManager();
		else
			resManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		if(this.startupFilename != null && resManager != null)
			resManager.setStartupFilename(this.startupFilename);
	}

	public String getStartupURL()
	{
		return startupURL;
	}

	public void setStartupURL(String startupURL)
	{
		this.startupURL = startupURL;
		if(Talrifen.getInstance() == null) return;
		TalrifenApplication app = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resManager = null;
		if(app != null)
			resManager = app.getResourceManager();
		else
			resManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		if(this.startupURL != null && resManager != null)
			resManager.setStartupURL(this.startupURL);
	}

	public String getProjectURL()
	{
		return projectURL;
	}

	/**
	 * The argument must be non-null, since isEmpty is called on it. An empty string is stored as
	 * "/", so the field and the intent extra never carry an empty project URL.
	 */
	public void setProjectURL(String projectURL)
	{
		if(projectURL.isEmpty())
			this.projectURL = "/";
		else
			this.projectURL = projectURL;
		if(Talrifen.getInstance() == null) return;
		TalrifenApplication app = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resManager = null;
		if(app != null) 
			resManager = app.getResourceManager();
		else
			resManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		if(this.projectURL != null && resManager != null)
			resManager.setProjectURL(this.projectURL);
	}

	public String getBootstrapURL()
	{
		return bootstrapURL;
	}
	
	/**
	 * Same handling as setProjectURL, except that an empty string becomes "." and a null argument
	 * throws.
	 */
	public void setBootstrapURL(String bootstrapURL)
	{
		if(bootstrapURL.isEmpty())
			this.bootstrapURL = ".";
		else
			this.bootstrapURL = bootstrapURL;
		if(Talrifen.getInstance() == null) return;
		TalrifenApplication app = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resManager = null;
		if(app != null)
			resManager = app.getResourceManager();
		else
			resManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		if(this.bootstrapURL != null && resManager != null)
			resManager.setBootstrapURL(this.bootstrapURL, resManager.isDirect());
	}
	
	public String getScript()
	{
		return script;
	}

	/**
	 * Not sent to any resource manager. The script only leaves this class as the "script" extra in
	 * startRuntime.
	 */
	public void setScript(String script)
	{
		this.script = script;
	}
	
	public Class<? extends Activity> getStartupClass() {
		return startupClass;
	}

	public void setStartupClass(Class<? extends Activity> startupClass) {
		this.startupClass = startupClass;
	}
	
	/**
	 * Same store-then-push pattern as the URL setters. onCreate pushes the value again in case it
	 * was set before Talrifen existed.
	 */
	public void setRPP(String rpp)
	{
		this.remoteProtocolAddress = rpp;
		if(Talrifen.getInstance() == null) return;
		TalrifenApplication app = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resManager = null;
		if(app != null) 
			resManager = app.getResourceManager();
		else
			resManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		if(this.remoteProtocolAddress != null && resManager != null)
			resManager.setRPP(this.remoteProtocolAddress);
	}
	
	public String getRPP()
	{
		return remoteProtocolAddress;
	}
	
	public void setBRK(String brk)
	{
		this.breakOnStart = brk;
		if(Talrifen.getInstance() == null) return;
		TalrifenApplication app = Talrifen.getInstance().getApplication(keyName);
		TalrifenResourceManager resManager = null;
		if(app != null) 
			resManager = app.getResourceManager();
		else
			resManager = TalrifenResourceManager.getInstance(Talrifen.getInstance().getContext());
		if(this.breakOnStart != null && resManager != null)
			resManager.setBRK(this.breakOnStart);
	}

	public String getBRK()
	{
		return breakOnStart;
	}

	public TalrifenUpdatorActivity()
	{
		super();
	}
	
	/**
	 * Order matters here: the Talrifen instance and application come first, because setKeyName,
	 * setTheme and createUpdatorView all read Talrifen.getInstance(). The window features are
	 * requested before setContentView, which Android requires.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// initialize runs only when the instance reports it is not yet initialized, so a second
		// activity does not repeat that setup.
		Talrifen talrifen = Talrifen.createInstance(this);
		if(!talrifen.isInitialized())
		{
			talrifen.initialize();
		}
		
		TalrifenApplication app = null;
		// A keyName set by a subclass before onCreate selects a named application. Otherwise a
		// default application is created, takes the shared resource manager when one exists, and
		// its key is written back through setKeyName, which can now reach the resource manager.
		if(keyName != null)
			app = talrifen.newApplication(keyName, true);
		else
		{
			app = talrifen.newApplication();
			TalrifenResourceManager resManager = TalrifenResourceManager.getInstance();
			if(resManager != null) app.setResourceManager(resManager);
			this.setKeyName(app.getKey());
		}
		// The update manager singleton gets this application's resource manager. updateProcess and
		// its callbacks later read the type definition and config through
		// updateManager.getResourceManager().
		TalrifenUpdateManager.createInstance(this.getApplicationContext());
		TalrifenUpdateManager updateManager = TalrifenUpdateManager.getInstance();
		updateManager.setResourceManager(app.getResourceManager());
		app.setUpdatorActivity(this);
		
		if (Build.VERSION.SDK_INT >= 24) {
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		FileLog.getInstance(this);
		Log.e(TAG, "TalrifenUpdatorActivity onCreate");
		TalrifenUpdateManager.createInstance(this);
		// Allows everything under StrictMode's thread policy for the calling thread, so disk or
		// network work started on the main thread is not reported or penalized.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		// ResourceUtils has to exist before createUpdatorView, because each status view's setup
		// reads strings and splash drawable ids through the resourceUtils field.
		ResourceUtils.createInstance(this);
		this.resourceUtils = ResourceUtils.getInstance();

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// FirstExecution keeps the flags that steer updateProcess, onResult and the permission
		// flows across the methods of this class.
		fe = new FirstExecution(this);
		
		// The engine-update flag is one-shot. updateRuntimeEngine sets it before an install, this
		// start passes it to the update manager once, and the line below clears it so later starts
		// see false.
		if(fe.getFirstExe_updateEngine() == true)
		{
			this.updateManager = TalrifenUpdateManager.getInstance();
			this.updateManager.setFirstExe_updateEngine(true);
		}

		//최초에 false가 들어가도록
		fe.setFirstExe_updateEngine(false);
		
		// Runs before the views are created, so they are built with the chosen theme.
		setTheme();
		this.updatorView = createUpdatorView();
		
		// Subclasses may call the setters before onCreate, while Talrifen has no instance yet and
		// the setters return early. These values are pushed to the app's resource manager now.
		TalrifenResourceManager resManager = app.getResourceManager();		
		if(this.projectURL != null) resManager.setProjectURL(this.projectURL);
		if(this.bootstrapURL != null) resManager.setBootstrapURL(this.bootstrapURL, resManager.isDirect());
		if(this.remoteProtocolAddress != null) resManager.setRPP(this.remoteProtocolAddress);
		if(this.breakOnStart != null) resManager.setBRK(this.breakOnStart);
		
		setStartupClass(startupClass);
		
		this.setContentView(updatorView);
	}

	/**
	 * The no-argument overload picks Material, Holo or the classic theme by API level for the dark
	 * or light config value, and applies it through Activity.setTheme(int). Any other theme value
	 * keeps the theme from the manifest.
	 */
	private void setTheme() {
		TalrifenConfig config = Talrifen.getInstance(this.getApplicationContext()).getConfig();
		if(config.getApplicationConfig().getTheme() == TalrifenConfig.APPLICATION_THEME_DARK) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setTheme(android.R.style.Theme_Material);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setTheme(android.R.style.Theme_Holo);
			} else {
				setTheme(android.R.style.Theme_Black);
			}
		} else if(config.getApplicationConfig().getTheme() == TalrifenConfig.APPLICATION_THEME_LIGHT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setTheme(android.R.style.Theme_Material_Light);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setTheme(android.R.style.Theme_Holo_Light);
			} else {
				setTheme(android.R.style.Theme_Light);
			}
		}
	}
	
	/**
	 * Every caller casts the returned view to UpdatorStatusHandler, so an override must return a
	 * View that implements it or a ClassCastException follows. Style values other than the two
	 * cases fall back to UpdatorView.
	 */
	public View createUpdatorView()
	{
		TalrifenConfig config = Talrifen.getInstance().getConfig();
		int style = config.getApplicationConfig().getStyle();

		switch(style)
		{
		case TalrifenConfig.APPLICATION_STYLE_DEFAULT:
			return new UpdatorView(this);
		case TalrifenConfig.APPLICATION_STYLE_OLD:
			return new OldUpdatorView2(this);
		default:
			return new UpdatorView(this);
		}
		
	}

	/**
	 * Contract between the activity and its progress view. updateStyle creates the indicator or
	 * switches it between indeterminate and counted. updateStatus gets an item position, an item
	 * count and a status value added onto (current - 1) * 100. hideDialog and showDialog are
	 * called around the permission Snackbars. updateEnd runs in onDestroy.
	 */
	public interface UpdatorStatusHandler
	{
		public void updateMessage(String message);
		public void updateStatus(int current, int max, int status);
		public void updateStyle(boolean indeterminate);
		public void updateEnd();
		public void hideDialog();
		public void showDialog();
	}
	
	/**
	 * Shows progress inside the layout: a full-screen splash image chosen by orientation, plus a
	 * StatusView overlay added on the first updateStyle call. There is no separate window, so
	 * hideDialog and showDialog are empty.
	 */
	protected class UpdatorView extends FrameLayout implements UpdatorStatusHandler
	{
		private int portraitImageId;
		private int landscapeImageId;
		private int max = 0;
		private int current = 0;
		private int status = 0;
		private StatusView statusView;
		private ImageView backgroundView;
		private String message;
		private NumberFormat percentFormat;
		
		public UpdatorView(Context context)
		{
			super(context);
			this.setup();
		}

		public UpdatorView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			this.setup();
		}
		
		protected void setup()
		{
			// A percent formatter with no fraction digits, used by updateStatus to turn the bar's
			// progress ratio into text such as "38%".
			this.percentFormat = NumberFormat.getPercentInstance();
			this.percentFormat.setMaximumFractionDigits(0);
			
			message = resourceUtils.getStringFromResourceName("BeingUpdated");
			portraitImageId = resourceUtils.getResourceID(Constant.SPLASH_PHONE_PORTRAIT, "drawable");
			landscapeImageId = resourceUtils.getResourceID(Constant.SPLASH_PHONE_LANDSCAPE, "drawable");

			backgroundView = new ImageView(getContext());
			// The drawable ids may be 0 if ResourceUtils finds no such resource. The image is
			// stretched with FIT_XY to fill the frame whatever its aspect ratio.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				backgroundView.setImageResource(portraitImageId);
			}
			else
			{
				backgroundView.setImageResource(landscapeImageId);
			}
			
			backgroundView.setAdjustViewBounds(false);
			backgroundView.setScaleType(ScaleType.FIT_XY);

			this.addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		/**
		 * Reads the orientation from the view's resources rather than from newConfig. This is only
		 * called when the activity handles the configuration change itself instead of being
		 * recreated.
		 */
		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				backgroundView.setImageResource(portraitImageId);
			}
			else
			{
				backgroundView.setImageResource(landscapeImageId);
			}
		}
		
		/**
		 * The first call builds the StatusView with the text stored so far. Later calls only
		 * change the bar's indeterminate mode.
		 */
		public void updateStyle(boolean indeterminate)
		{
			if(statusView == null)
			{
				this.statusView = new StatusView(getContext());
				this.statusView.setup(indeterminate, message);
				this.addView(this.statusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			else
			{
				// Compares against the value given at creation, because StatusView.indeterminate
				// is set only in setup. After one switch, every later call with the new value sets
				// the bar again, which has no visible effect.
				if(this.statusView.indeterminate != indeterminate)
				{
					this.statusView.progressView.setIndeterminate(indeterminate);
				}
			}
		}
		
		/**
		 * The values are stored even before the overlay exists, but without a StatusView nothing
		 * is drawn.
		 */
		public void updateStatus(int current, int max, int status)
		{
			this.current = current;
			this.max = max;
			this.status = status;
			
			if(statusView == null)
				return;

			if(statusView.progressView != null)
			{
				// Gives each item 100 units of the bar. Example: current 2, max 4, status 50 gives
				// a max of 400 and a progress of 150.
				if(statusView.progressView.getMax() != this.max * 100)
				{
					statusView.progressView.setMax(this.max * 100);
				}
				statusView.progressView.setProgress((this.current - 1) * 100 + this.status);
			}
			
			// messageView is null in quiet mode, so only the bar is updated then.
			if(statusView.messageView != null)
			{
				if(statusView.progressView.getMax() > 0)
				{
					// Continuing the example, 150 / 400 = 0.375, which the formatter prints as 38%
					// (half-even rounding). The caption becomes the message, a newline and "38%
					// (2/4)". The getMax() > 0 check skips the division while the item count is
					// still zero.
					double percent = ((double)statusView.progressView.getProgress() / (double)statusView.progressView.getMax());
					statusView.messageView.setText(this.message + "\n" + this.percentFormat.format(percent) + " (" + this.current + "/" + this.max + ")");
				}
			}
		}
		/**
		 * Stores the text even while no overlay exists, so a StatusView created later starts with
		 * it. updateStatus rebuilds the caption from this stored text, so the percentage line
		 * comes back on the next progress update.
		 */
		public void updateMessage(String message)
		{
			this.message = message;
			
			if(statusView == null)
				return;

			if(statusView.messageView != null)
			{
				statusView.messageView.setText(message);
				statusView.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}

		/**
		 * Removes only the overlay; the splash image stays until the activity closes.
		 */
		public void updateEnd()
		{
			if(statusView != null)
			{
				this.removeView(statusView);
			}
		}

		public void hideDialog() {
		}

		public void showDialog() {
		}

		/**
		 * The overlay built by UpdatorView.updateStyle. indeterminate remembers the style it was
		 * created with.
		 */
		protected class StatusView extends LinearLayout
		{
			protected boolean indeterminate = true;
			protected ProgressBar progressView;
			protected TextView messageView;

			public StatusView(Context context)
			{
				super(context);
			}

			public StatusView(Context context, AttributeSet attrs)
			{
				super(context, attrs);
			}

			/**
			 * Builds a transparent column holding a horizontal ProgressBar and, unless the updator
			 * config is quiet, a light-grey 10dip caption. messageView stays null in quiet mode,
			 * which is why the outer view checks it before use.
			 */
			protected void setup(boolean indeterminate, String message)
			{
				this.indeterminate = indeterminate;
				TalrifenConfig config = Talrifen.getInstance().getConfig();
				boolean isQuiet = config.getUpdatorConfig().isQuiet();
				
				this.setOrientation(LinearLayout.VERTICAL);

				LinearLayout statusLayout = new LinearLayout(this.getContext());
				statusLayout.setOrientation(LinearLayout.VERTICAL);
				statusLayout.setBackgroundColor(Color.TRANSPARENT);

				progressView = new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyleHorizontal);
				progressView.setIndeterminate(indeterminate);
				progressView.setBackgroundColor(Color.TRANSPARENT);
				statusLayout.addView(progressView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				if(isQuiet==false) // quiet == false
				{
					messageView = new TextView(this.getContext());
					messageView.setText(message);
					messageView.setTextColor(Color.LTGRAY);
					messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
					messageView.setGravity(Gravity.CENTER_HORIZONTAL);
					messageView.setBackgroundColor(Color.TRANSPARENT);
					statusLayout.addView(messageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
				
				// The spacers weighted 1, the column weighted 0.8 and the second spacer weighted 1
				// keep the status column horizontally centred. The 0.2-weighted spacer added first
				// moves the row down from the top edge.
				LinearLayout dialogLayout = new LinearLayout(this.getContext());
				dialogLayout.setOrientation(LinearLayout.HORIZONTAL);
				dialogLayout.setBackgroundColor(Color.TRANSPARENT);
				dialogLayout.addView(new View(this.getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));
				dialogLayout.addView(statusLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.8f));
				dialogLayout.addView(new View(this.getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f));

				this.addView(new View(this.getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.2f));
				this.addView(dialogLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
			}
		}
	}
	
	/**
	 * Variant that reports progress in a LoadingDialog over the splash image, and keeps the same
	 * UpdatorStatusHandler contract.
	 */
	protected class OldUpdatorView extends FrameLayout implements UpdatorStatusHandler
	{
		private int portraitImageId;
		private int landscapeImageId;
		private int max = 0;
		private int current = 0;
		private int status = 0;
		private ImageView backgroundView;
		private String message;
		private LoadingDialog loadingDialog;
		
		public OldUpdatorView(Context context)
		{
			super(context);
			this.setup();
		}

		public OldUpdatorView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			this.setup();
		}
		
		protected void setup()
		{	
			message = resourceUtils.getStringFromResourceName("BeingUpdated");
			portraitImageId = resourceUtils.getResourceID(Constant.SPLASH_PHONE_PORTRAIT, "drawable");
			landscapeImageId = resourceUtils.getResourceID(Constant.SPLASH_PHONE_LANDSCAPE, "drawable");

			backgroundView = new ImageView(getContext());
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				backgroundView.setImageResource(portraitImageId);
			}
			else
			{
				backgroundView.setImageResource(landscapeImageId);
			}
			
			backgroundView.setAdjustViewBounds(false);
			backgroundView.setScaleType(ScaleType.FIT_XY);

			this.addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				backgroundView.setImageResource(portraitImageId);
			}
			else
			{
				backgroundView.setImageResource(landscapeImageId);
			}
		}
		
		/**
		 * Quiet config leaves loadingDialog null, so the other methods return early. The first
		 * call always creates mode 0, whatever the argument. Later calls rebuild the dialog only
		 * when "mode is 0" no longer equals the wanted indeterminate state, with mode 0 used for
		 * indeterminate and mode 1 for a counted dialog.
		 */
		public void updateStyle(boolean indeterminate)
		{
			TalrifenConfig config = Talrifen.getInstance().getConfig();
			if(config.getUpdatorConfig().isQuiet())
			{
				return;
			}
			
			if(loadingDialog == null){
				this.loadingDialog = new LoadingDialog(getContext());
				
				loadingDialog.createWaitDialog(0);
			}else{
					
				if((loadingDialog.mMode == 0) != indeterminate)
				{
					loadingDialog.dismiss();
					this.loadingDialog = null;
					this.loadingDialog = new LoadingDialog(getContext());
					
					if(indeterminate)
						loadingDialog.createWaitDialog(0);
					else
						loadingDialog.createWaitDialog(1);
				}
	
			}
		}
		
		/**
		 * The counts are stored first, but nothing is drawn until updateStyle has created the
		 * dialog.
		 */
		public void updateStatus(int current, int max, int status)
		{
			this.current = current;
			this.max = max;
			this.status = status;
			
			if(loadingDialog == null){
				return;
			} 
			
			if(loadingDialog != null){
			  if(loadingDialog.mProgressBar.getMax() != this.max * 100)
			  {
				loadingDialog.mProgressBar.setMax(this.max * 100);
			  }
			  // The third argument is the overall progress divided by the item count, in integer
			  // arithmetic: current 2, max 4, status 50 gives 150 / 4 = 37. max has to be above
			  // zero once a dialog exists, since it is the divisor.
			  loadingDialog.setCount(this.current, this.max, ((this.current - 1) * 100 + status) / this.max);
			  loadingDialog.mProgressBar.setProgress((this.current - 1) * 100 + status);
					
			}
		}
		
		public void updateMessage(String message)
		{
			this.message = message;
			
			if(loadingDialog == null){
				return;
			} 
			
			if(loadingDialog != null){
				loadingDialog.setUpdateTxt(message);
			}
				
		}

		public void updateEnd()
		{
			if(loadingDialog != null){
				loadingDialog.dismiss();
			}
		}

		/**
		 * Hides and shows the same dialog instance, so its counts and text survive while a
		 * permission Snackbar is on screen.
		 */
		public void hideDialog() {
			if(loadingDialog != null){
				loadingDialog.hide();
			}
		}

		public void showDialog() {	
			if(loadingDialog != null){
				loadingDialog.show();
			}
		}
	}	
	
	/**
	 * Chosen by createUpdatorView for the old style. Progress goes into a ProgressDialog that
	 * cannot be cancelled, as a spinner while indeterminate and as a horizontal bar once counting
	 * starts.
	 */
	protected class OldUpdatorView2 extends FrameLayout implements UpdatorStatusHandler
	{
		private int portraitImageId;
		private int landscapeImageId;
		private int max = 0;
		private int current = 0;
		private int status = 0;
		private ImageView backgroundView;
		private String message;
		private ProgressDialog progressDialog;
		
		public OldUpdatorView2(Context context)
		{
			super(context);
			this.setup();
		}

		public OldUpdatorView2(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			this.setup();
		}
		
		protected void setup()
		{	
			message = resourceUtils.getStringFromResourceName("BeingUpdated");
			portraitImageId = resourceUtils.getResourceID(Constant.SPLASH_PHONE_PORTRAIT, "drawable");
			landscapeImageId = resourceUtils.getResourceID(Constant.SPLASH_PHONE_LANDSCAPE, "drawable");

			backgroundView = new ImageView(getContext());
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				backgroundView.setImageResource(portraitImageId);
			}
			else
			{
				backgroundView.setImageResource(landscapeImageId);
			}
			
			backgroundView.setAdjustViewBounds(false);
			backgroundView.setScaleType(ScaleType.FIT_XY);

			this.addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				backgroundView.setImageResource(portraitImageId);
			}
			else
			{
				backgroundView.setImageResource(landscapeImageId);
			}
		}
		
		/**
		 * In quiet mode nothing is shown and progressDialog stays null, so updateStatus and
		 * updateMessage do nothing. Otherwise the dialog is built once and rebuilt only when the
		 * wanted style differs from its current one. updateProcess asks for a spinner, and the
		 * download callbacks then ask for a bar.
		 */
		public void updateStyle(boolean indeterminate)
		{
			TalrifenConfig config = Talrifen.getInstance().getConfig();
			if(config.getUpdatorConfig().isQuiet())
			{
				return;
			}
			
			if(progressDialog == null)
			{
				this.progressDialog = new ProgressDialog(getContext());
				// The style has to be chosen before show(), so switching between spinner and bar
				// is done by replacing the dialog, as the else branch does.
				progressDialog.setProgressStyle((indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL));
				progressDialog.setIndeterminate(indeterminate);				
				progressDialog.setCancelable(false);
				
				progressDialog.setMessage(message);
				// setProgressNumberFormat is guarded by an API check. The "0/0" text stays until
				// updateStatus writes the real counts.
				if (Build.VERSION.SDK_INT > 11) {
						progressDialog.setProgressNumberFormat("0/0");
				}
				
				// The window stays centred, and y moves it from the centre. On a 1920 px tall
				// screen, bottom gives y = 1920 / 4 = 480 (moved down), and top gives y = -(1920 /
				// 3) = -640 (moved up).
				int dialogPosition = config.getApplicationConfig().getDialogPosition();
				switch(dialogPosition)				{
				case TalrifenConfig.APPLICATION_DIALOGPOSITION_BOTTOM:
					progressDialog.getWindow().setGravity(Gravity.CENTER);	
					android.view.WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
					params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					params.y = getResources().getDisplayMetrics().heightPixels / 4;
					break;
				
				case TalrifenConfig.APPLICATION_DIALOGPOSITION_TOP:
					progressDialog.getWindow().setGravity(Gravity.CENTER);
					android.view.WindowManager.LayoutParams params1 = progressDialog.getWindow().getAttributes();
					params1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					params1.y = -(getResources().getDisplayMetrics().heightPixels / 3);
					break;
				
				default:
					progressDialog.getWindow().setGravity(Gravity.CENTER);	
					android.view.WindowManager.LayoutParams params3 = progressDialog.getWindow().getAttributes();
					params3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					params3.height = ViewGroup.LayoutParams.WRAP_CONTENT;	
					break;
				}
				progressDialog.show();
			}
			else
			{	
				// isIndeterminate() reflects the style of the current dialog, so a call with the
				// same value as before leaves the dialog alone.
				if(progressDialog.isIndeterminate() != indeterminate)
				{					
					progressDialog.dismiss();
					progressDialog = null;
					
					this.progressDialog = new ProgressDialog(getContext());
					progressDialog.setProgressStyle((indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL));
					progressDialog.setIndeterminate(indeterminate);
					progressDialog.setCancelable(false);
					
					progressDialog.setMessage(message);
					if (Build.VERSION.SDK_INT > 11) {
							progressDialog.setProgressNumberFormat("0/0");
					}
					
					int dialogPosition = config.getApplicationConfig().getDialogPosition();
					switch(dialogPosition)				{
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_BOTTOM:
						progressDialog.getWindow().setGravity(Gravity.CENTER);	
						android.view.WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
						params.y = getResources().getDisplayMetrics().heightPixels / 4;
						break;
					
					case TalrifenConfig.APPLICATION_DIALOGPOSITION_TOP:
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						android.view.WindowManager.LayoutParams params1 = progressDialog.getWindow().getAttributes();
						params1.y = -(getResources().getDisplayMetrics().heightPixels / 3);
						break;
					
					default:
						progressDialog.getWindow().setGravity(Gravity.CENTER);	
						android.view.WindowManager.LayoutParams params3 = progressDialog.getWindow().getAttributes();
						break;
					}
					
					progressDialog.show();
				}
			}
		}
		
		/**
		 * Uses the same 100-units-per-item scaling as UpdatorView. The number text shows item
		 * counts rather than raw units: progress 150 of 400 is labelled "2/4".
		 */
		public void updateStatus(int current, int max, int status)
		{
			this.current = current;
			this.max = max;
			this.status = status;
			
			if(progressDialog != null)
			{
				if(progressDialog.getMax() != this.max * 100)
				{
					progressDialog.setMax(this.max * 100);					
				}
				
				progressDialog.setProgress((this.current - 1) * 100 + status);
				if (Build.VERSION.SDK_INT > 11) {
					progressDialog.setProgressNumberFormat(this.current + "/" + this.max);
				}
			}
		}
		
		public void updateMessage(String message)
		{
			this.message = message;
			
			if(progressDialog == null)
			{
				return;
			}
			
			if(progressDialog != null)
			{
				progressDialog.setMessage(message);
			}
		}

		/**
		 * Only dismisses the dialog. hideDialog and showDialog keep the same instance in use until
		 * then.
		 */
		public void updateEnd()
		{
			if(progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}

		public void hideDialog() {
			if(progressDialog != null){
				progressDialog.hide();
			}
		}

		public void showDialog() {	
			if(progressDialog != null){
				progressDialog.show();
			}
		}
	}	

	/**
	 * startRuntime and finish run on a new java.util.Timer thread after the delay. With 0 they run
	 * as soon as that thread starts, outside the sync callback that asked for them.
	 */
	private void setTimerUpdate(long millisecond) {
		TimerTask myTask = new TimerTask() {
			public void run() {
				startRuntime();
				finish();
			}
		};
		Timer timer = new Timer();
		timer.schedule(myTask, millisecond);
	}

	/**
	 * Entered from UpdateStartHandler about a second after the first draw. It shows a spinner,
	 * then chooses one of three paths. On the first run it syncs and downloads on success. On
	 * later runs with auto update, from the config or from the FirstExecution flag, it syncs and
	 * then asks, downloads or starts the runtime. Otherwise it starts the runtime at once.
	 */
	private void updateProcess() {
		// The update type saved on an earlier run is handed to the update manager before sync. The
		// callbacks save it back only after a successful check whose type definition has an update
		// item.
		final String updateType = fe.getFirstExe_updateType();
		this.updateManager = TalrifenUpdateManager.getInstance();
		this.updateManager.setUpdateType(updateType);
		
		((UpdatorStatusHandler) updatorView).updateStyle(true);

		// First run: a successful check always leads to download, with no confirmation dialog. A
		// failed one shows DOWNLOAD_FAIL, whose text then comes from loadingFail.
		if(fe.isFirstExe()){
			this.updateManager.setFirstExe(true);
			TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb cb = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb() {
				@Override
				public void onCheckUpdateResourceFromServer(boolean success) {
					final String updateType = updateManager.getUpdateType();
					TalrifenResourceManager resourceManager = updateManager.getResourceManager();
					TalrifenTypeDefinition typeDef = resourceManager.getTypeDefinition();

					if(success == true && typeDef != null && typeDef.getUpdateItem() != null) {
						fe.setFirstExe_updateType(updateType);
					}

					if (success) {
						download();
					} else {
						showDialog(DOWNLOAD_FAIL);
					}
				}
			};

			this.updateManager.setOnCheckUpdateServerCb(cb);

			// The result of sync arrives through the callback registered just above, so
			// registration has to come first. A TalrifenUpdateException is only printed, and the
			// spinner stays on screen.
			try {
				((UpdatorStatusHandler) updatorView).updateMessage(resourceUtils.getStringFromResourceName("checkforupdates"));
				updateManager.sync();
			} catch (TalrifenUpdateException ex) {
				ex.printStackTrace();
			}

		} else {
			updateManager.getResources();
			this.updateManager.setFirstExe(false);

			if(updateManager.isAutoUpdate()) {

				TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb cb = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb() {
					@Override
					public void onCheckUpdateResourceFromServer(boolean success) {
						final String updateType = updateManager.getUpdateType();
						TalrifenResourceManager resourceManager = updateManager.getResourceManager();
						TalrifenTypeDefinition typeDef = resourceManager.getTypeDefinition();

						if(success == true && typeDef != null && typeDef.getUpdateItem() != null) {
							fe.setFirstExe_updateType(updateType);
						}

						// When outdated resources exist, the UPDATE dialog asks first, unless the
						// updator config forces the update, in which case the download starts
						// directly. A successful check with nothing outdated starts the runtime
						// through setTimerUpdate(0).
						if(success == true && updateManager.getOutdatedResources().size() > 0) {
							Log.i(TAG, "AutoUpdate 서버에 update된 파일이 [" + updateManager.getOutdatedResources().size() + "] 개 있습니다.");
							if (resourceManager.getConfig().getUpdatorConfig().isForce() == false) {
								showDialog(UPDATE);
							} else {
								download();
							}
						} else if(success == true) {
							setTimerUpdate(0);
						} else {
							showDialog(DOWNLOAD_FAIL);
						}
					}
				};

				updateManager.setOnCheckUpdateServerCb(cb);

				try {
					((UpdatorStatusHandler) updatorView).updateMessage(resourceUtils.getStringFromResourceName("checkforupdates"));
					updateManager.sync();
				} catch (TalrifenUpdateException ex) {
					ex.printStackTrace();
				}

			} else if(updateManager.isAutoUpdate() == false) {
				//Not AUTO_UPDATE, but runtime settings "enable AutoUpdate"
				if(fe.isFirstExe_enableAutoUpdate()){
					// Auto update is off in the config, but the FirstExecution flag turns it on
					// for this run. The callback below behaves the same as the auto-update one,
					// and onResult resets the flag after a download completes.
					Log.i(TAG, "fe.isFirstExe_enableAutoUpdate() : " + fe.isFirstExe_enableAutoUpdate());
					TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb cb = new TalrifenUpdateManager.OnCheckUpdateResourceFromServerCb() {
						@Override
						public void onCheckUpdateResourceFromServer(boolean success) {
							final String updateType = updateManager.getUpdateType();
							TalrifenResourceManager resourceManager = updateManager.getResourceManager();
							TalrifenTypeDefinition typeDef = resourceManager.getTypeDefinition();

							if(success == true && typeDef != null && typeDef.getUpdateItem() != null) {
								fe.setFirstExe_updateType(updateType);
							}

							if(success == true && updateManager.getOutdatedResources().size() > 0) {
								Log.i(TAG, "AutoUpdate 서버에 update된 파일이 [" + updateManager.getOutdatedResources().size() + "] 개 있습니다.");
								if (resourceManager.getConfig().getUpdatorConfig().isForce() == false) {
									showDialog(UPDATE);
								} else {
									download();
								}
							} else if(success == true) {
								setTimerUpdate(0);
							} else {
								showDialog(DOWNLOAD_FAIL);
							}
						}
					};

					updateManager.setOnCheckUpdateServerCb(cb);

					try {
						((UpdatorStatusHandler) updatorView).updateMessage(resourceUtils.getStringFromResourceName("checkforupdates"));
						updateManager.sync();
					} catch (TalrifenUpdateException ex) {
						ex.printStackTrace();
					}
				} else {
					Log.i(TAG, "fe.isFirstExe_enableAutoUpdate() : " + fe.isFirstExe_enableAutoUpdate());
					// No update check: start the runtime right away
					startRuntime();
					finish();
				}
			}


		}
	}

	/**
	 * Static, holding only a WeakReference, so a delayed UPDATA_START message does not keep a
	 * destroyed activity reachable. If the activity is already collected, the message is dropped.
	 */
	private static class UpdateStartHandler extends Handler {
		private final WeakReference<TalrifenUpdatorActivity> mActivity;

		public UpdateStartHandler(TalrifenUpdatorActivity activity) {
			mActivity = new WeakReference<TalrifenUpdatorActivity>(activity);
		}

		public void handleMessage(Message msg) {
			final TalrifenUpdatorActivity activity = mActivity.get();
			if (activity == null) return;

			// Only UPDATA_START is handled; any other what value is ignored.
			if (msg.what == UPDATA_START) {
				activity.updateProcess();
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.e(TAG, "TalrifenUpdatorActivity onStart");
	}

	/**
	 * Copies the extras of the intent that started this activity, then adds or overwrites KeyName,
	 * StartupURL, ProjectURL, StartupFilename, BootstrapURL and script. "direct" is added only for
	 * the "server" update type. Callers finish this activity afterwards. getUpdateType() has to be
	 * non-null, since equals is called on it.
	 */
	protected void startRuntime()
	{
		Intent intent = new Intent(TalrifenUpdatorActivity.this, getStartupClass());
		// CLEAR_TOP closes any activities above an existing instance of the startup class in the
		// task, instead of stacking a second copy on top of them.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtras(getIntent());

		Log.i(TAG, "startupURL : " + this.startupURL);
		Log.i(TAG, "projectURL : " + this.projectURL);
		Log.i(TAG, "startupFilename : " + this.startupFilename);
		Log.i(TAG, "bootstrapURL : " + this.bootstrapURL);
		Log.i(TAG, "startupClass : " + this.getStartupClass().toString());

		intent.putExtra("KeyName", this.getKeyName());
		intent.putExtra("StartupURL", this.getStartupURL());
		intent.putExtra("ProjectURL", this.getProjectURL());
		intent.putExtra("StartupFilename", this.getStartupFilename());
		intent.putExtra("BootstrapURL", this.getBootstrapURL());
		intent.putExtra("script", this.getScript());
		if(TalrifenUpdateManager.getInstance().getUpdateType().equals("server")){
			intent.putExtra("direct", true);
		}
		
		startActivity(intent);
	}

	/**
	 * Static so the package location survives the trip to the install-sources settings screen, and
	 * onActivityResult can call updateRuntimeEngine again with it.
	 */
	private static String apkFilePath;
	private static String apkFileName;

	/**
	 * Retries whatever the resultCode is. updateRuntimeEngine checks canRequestPackageInstalls
	 * again and shows the Snackbar again if installs are still not allowed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		if (requestCode == REQUEST_INSTALL_PERMISSION) {
			updateRuntimeEngine(apkFilePath, apkFileName);
		}
	}

	/**
	 * Builds the path as apkPath + "/" + apkName and sends the system installer an ACTION_VIEW
	 * intent for it. On API 26+, when this app may not request installs, it saves the path, offers
	 * a Snackbar that opens the permission screen, and sets willStop instead of installing. After
	 * a successful hand-off, willExit is set and the activity finishes.
	 */
	public void updateRuntimeEngine(String apkPath, String apkName) {

		final String apkFullName = apkPath + "/" + apkName;
		Log.d(TAG, "engineProcess apk=file://" + apkFullName);
		boolean enabled = true;
		// Set before any intent is sent. The next onCreate reports it to the update manager and
		// clears it, and onResult checks it together with isFirstExe_updatedEngine.
		fe.setFirstExe_updateEngine(true);
		final int isOreo = 26;

		//Checking API-26
		if((Build.VERSION.SDK_INT >= isOreo)){
			// canRequestPackageInstalls exists from API 26, which is why isOreo is checked first.
			// When it returns false, the install is put off until the user grants the permission.
			boolean canDownLoad = getPackageManager().canRequestPackageInstalls();

			if(!canDownLoad) {
				// Saved in the static fields for onActivityResult. The Snackbar has to be built on
				// the UI thread, because this method may be called from another thread.
				apkFilePath = apkPath;
				apkFileName = apkName;
				ThreadUtils.runOnUiThread(new Runnable(){
					public void run(){
						((UpdatorStatusHandler) updatorView).hideDialog();
						final Snackbar mSnackbar = Snackbar
								.make(updatorView, permissionRationaleError, Snackbar.LENGTH_INDEFINITE);

						mSnackbar.setCallback(new Snackbar.Callback() {
							@Override
							public void onDismissed(Snackbar snackbar, int event) {
								super.onDismissed(snackbar, event);
								// Any dismissal other than pressing OK shows the refusal toast and
								// finishes through a Timer task with no delay.
								if(event != DISMISS_EVENT_ACTION){
									Toast.makeText(TalrifenUpdatorActivity.this, permissionError, Toast.LENGTH_LONG).show();

									TimerTask myTask = new TimerTask() {
										public void run() {
											finish();
										}
									};
									Timer timer = new Timer();
									timer.schedule(myTask, 0);
								}
							}

						});

						mSnackbar.setAction("OK", new View.OnClickListener() {
							@TargetApi(23)
							@Override
							public void onClick(View v) {

								//Run Permission
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
										Uri.parse("package:" + getPackageName()));
								// Opens the system screen for this package's unknown-sources
								// permission. The answer comes back to onActivityResult under
								// REQUEST_INSTALL_PERMISSION.
								startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);


							}
						});
						mSnackbar.show();
					}
				});
				// willStop keeps a later onResult from finishing or starting the runtime while the
				// permission is pending. enabled = false skips the install intent below.
				willStop = true;
				enabled = false;

			}
		}

		if (Build.VERSION.SDK_INT >= 24) {
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(enabled) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (Build.VERSION.SDK_INT >= 24) {
				intent.setDataAndType(
						FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", new File(apkPath + File.separator + apkName)),
						"application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				intent.setDataAndType(Uri.parse("file://" + apkPath + File.separator + apkName),
						"application/vnd.android.package-archive");
			}

			// Any onResult that arrives after the installer starts will only finish the activity.
			willExit = true;
			startActivity(intent);
			finish();

		}
	}
	
	/**
	 * Removing UPDATA_START keeps updateProcess from running for a destroyed activity. updateEnd
	 * dismisses a dialog-based view's window so it is not left behind.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mHandler.removeMessages(UPDATA_START);
		if(updatorView != null)
		{
			((UpdatorStatusHandler) updatorView).updateEnd();
		}
		Log.e(TAG, "TalrifenUpdatorActivity onDestroy");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Start the update shortly after the view is first drawn
		final ViewTreeObserver observer = this.updatorView.getViewTreeObserver();
		// A listener is added on each onResume, but mFirstDraw lets only the first pre-draw post
		// the message. Posting it one second later puts the splash on screen before the update
		// work begins. Returning true lets the frame draw.
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if(mFirstDraw) {
					Message msg = new Message();
					msg.what = UPDATA_START;
					mHandler.sendMessageDelayed(msg, 1000);
					mFirstDraw = false;
				}
				return true;
			}
		});

		Log.e(TAG, "TalrifenUpdatorActivity onResume");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.e(TAG, "TalrifenUpdatorActivity onPause");
	}

	/**
	 * Activity calls this once per id and caches the dialog it returns. Text that must change on
	 * each show is set again in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		String message = null;

		switch (id)
		{
			case UPDATE:
				Log.e(TAG, "TalrifenUpdatorActivity onCreateDialog UPDATE");
				TalrifenUpdateManager uMng = TalrifenUpdateManager.getInstance();
				if(uMng != null) message = uMng.getConfirmationMessage();
				TalrifenConfig config = Talrifen.getInstance().getConfig();
				boolean isCancelableDialog;
				// Without a config, the UPDATE dialog is cancelable. If it is cancelable, OK
				// downloads, and Cancel or the back key starts the runtime with the current
				// resources. If it is not, OK downloads and the negative button, labelled from
				// "exit" with "Exit" as the fallback, only finishes the activity.
				if(config != null)
				{
					isCancelableDialog = config.getUpdatorConfig().isCancelable();
				}
				else
				{
					isCancelableDialog = true;
				}

				if(isCancelableDialog)
				{
					AlertDialog dlg = new AlertDialog.Builder(this).setMessage(message == null ? resourceUtils.getStringFromResourceName("needupdate") : message).setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							download();
						}
					}).setNegativeButton(resourceUtils.getStringFromResourceName("cancel"), new OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
							startRuntime();
							finish();
						}
					}).setCancelable(true).setOnCancelListener(new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dlg)
						{
							startRuntime();
							finish();
						}
					}).create();

					dlg.setCanceledOnTouchOutside(false);
					dlg.setCancelable(true);

					return dlg;
				}
				else
				{
					AlertDialog dlg = new AlertDialog.Builder(this).setMessage(message == null ? resourceUtils.getStringFromResourceName("needupdate") : message).setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							download();
						}
					}).setNegativeButton(resourceUtils.getStringFromResourceName("exit", "Exit"), new OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
							finish();
						}
					}).setCancelable(false).create();

					dlg.setCanceledOnTouchOutside(false);
					dlg.setCancelable(false);

					return dlg;
				}

			case DOWNLOAD_FAIL:
				// The text depends on whether this is the first run. With the updator errormsg
				// option, the update manager's error text is appended right after it, with no
				// separator. OK finishes the activity.
				String txt = (fe.isFirstExe() ? resourceUtils.getStringFromResourceName("loadingFail") : resourceUtils.getStringFromResourceName("updateFail"));
				String logmsg = txt;
				if(Talrifen.getInstance().getConfig().getUpdatorConfig().isErrormsg())
				{
					logmsg = txt + updateManager.getErrorMsg();
				}

				AlertDialog dlg = new AlertDialog.Builder(this).setMessage(logmsg).setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
						finish();
					}
				}).create();

				dlg.setCanceledOnTouchOutside(false);
				dlg.setCancelable(false);

				return dlg;

			// Both of these dialogs can only be closed with OK, which finishes the activity and
			// does not start the runtime.
			case NO_EXIST_RUN_FILE:
				message = resourceUtils.getStringFromResourceName("notexist");
				dlg = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
						finish();
					}
				}).create();

				dlg.setCanceledOnTouchOutside(false);
				dlg.setCancelable(false);

				return dlg;

			case FORCE_CLOSE:
				message = resourceUtils.getStringFromResourceName("force_close");
				dlg = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(resourceUtils.getStringFromResourceName("ok"), new OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
						finish();
					}
				}).create();

				dlg.setCanceledOnTouchOutside(false);
				dlg.setCancelable(false);

				return dlg;
		}

		// Unknown ids go to Activity's default, which returns null.
		return super.onCreateDialog(id);
	}

	/**
	 * Called before every showDialog of a cached dialog. For UPDATE it replaces the text, so a
	 * second confirmation shows the update manager's current message rather than the one from the
	 * first creation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case UPDATE:
				String message = null;
				TalrifenUpdateManager uMng = TalrifenUpdateManager.getInstance();
				if(uMng != null) message = uMng.getConfirmationMessage();
				AlertDialog adlg = (AlertDialog) dialog;
				adlg.setMessage(resourceUtils.getStringFromResourceName("needupdate"));
				adlg.setMessage(message == null ? resourceUtils.getStringFromResourceName("needupdate") : message);
				super.onPrepareDialog(id, adlg);
				break;
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}
	
	/**
	 * Clears both flags so an earlier install attempt does not change this download's onResult.
	 * The DownloadAsyncManager gets this activity as its OnDownloadResultListener, along with the
	 * update manager, and the reference is not kept. updateManager must already be set, which
	 * updateProcess does.
	 */
	private void download()
	{
		checkWifi();
		
		Log.i(TAG, "=========download Start=========");
		willExit = false;
		willStop = false;
		
		DownloadAsyncManager downloadMng = new DownloadAsyncManager(this, this.updateManager, this);
	}

	/**
	 * Reads the MAC address string of the current Wi-Fi connection and commits it under uniqueID
	 * in the macPre preferences. A SecurityException is printed and nothing is stored.
	 */
	private void checkWifi()
	{	
		pref = getSharedPreferences("macPre", Activity.MODE_PRIVATE);
		SharedPreferences sf = getSharedPreferences("macPref", Activity.MODE_PRIVATE);
		try
		{
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = wifiManager.getConnectionInfo();
			String macAddress = wInfo.getMacAddress();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("uniqueID", macAddress);
			editor.commit();

		}
		catch(SecurityException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Listener callback, separate from the lifecycle onStart(). It switches the view to a counted
	 * bar and resets it, with count as the item total and the position at 0.
	 */
	public void onStart(int itemCount, int count)
	{
		((UpdatorStatusHandler) updatorView).updateStyle(false);
		((UpdatorStatusHandler) updatorView).updateStatus(0, count, 0);
	}
	
	/**
	 * Passes the listener's values to updateStatus: count as the current item, totalBytes as the
	 * max and bytes as the status. msg must be non-null. "DOWNLOAD" and "DECOMPRESS" change the
	 * caption, and any other label keeps it.
	 */
	public void onDownloading(int itemCount, int bytes, int count, int totalBytes, String msg)
	{
		Log.i(TAG, "[Download] onDownloading: " + itemCount + ", Count: " + count + ", Status=" + bytes);
		if(msg.equals("DOWNLOAD"))
		{
			((UpdatorStatusHandler) updatorView).updateMessage(resourceUtils.getStringFromResourceName("downloadingforupdates"));
		}
		else if(msg.equals("DECOMPRESS"))
		{
			((UpdatorStatusHandler) updatorView).updateMessage(resourceUtils.getStringFromResourceName("installforupdates"));
		}
		((UpdatorStatusHandler) updatorView).updateStyle(false);
		((UpdatorStatusHandler) updatorView).updateStatus(count, totalBytes, bytes);
	}

	/**
	 * The log labels are swapped relative to the parameter names: errorCode is printed first and
	 * count is printed after "ErrorCode".
	 */
	public void onError(int errorCode, int count)
	{
		Log.i(TAG, "[Download] onError: " + errorCode + ", ErrorCode: " + count);
		// Skips the dialog when the activity is already closing, for example after an install
		// intent or a refusal path has called finish.
		if(!isFinishing())
		{
			showDialog(DOWNLOAD_FAIL);
		}
	}

	/**
	 * Decides what happens after all downloads finish. Pending install permission: do nothing.
	 * Install already sent: finish. First completion after an engine install: finish without the
	 * runtime. Otherwise the updator's restart option and the first-run flag choose between
	 * starting the runtime and the FORCE_CLOSE dialog.
	 */
	public void onResult(int totalResult)
	{
		boolean needRestart = Talrifen.getInstance().getConfig().getUpdatorConfig().isRestart();
		
		Log.d(TAG, "onResult :: needRestart="+needRestart+", fe.isFirstExe()=" + fe.isFirstExe() + ", fe.getFirstExe_updateRuntimeEngine()=" + fe.getFirstExe_updateEngine());

		if(willStop == true) return;
		if(willExit == true) { 
			finish(); 
			return;
		}
		
		// Records that the engine update has been handled, so the next completion takes the normal
		// branch.
		if(fe.getFirstExe_updateEngine() == true && fe.isFirstExe_updatedEngine() == false)
		{
			fe.setFirstExe_updatedEngine(true);
			finish();
		} else {
			if(!needRestart) { 
				startRuntime();
				finish();
			} else {
				// With a restart required, later runs show FORCE_CLOSE, whose OK finishes without
				// starting the runtime. The first run starts the runtime at once.
				if(!fe.isFirstExe()) {
					Log.i(TAG, "=========update..=========");
					showDialog(FORCE_CLOSE);
				} else {
					startRuntime();
					finish();
				}
			}
		}
		
		// Runs after every branch above, even those that called finish(), since finish does not
		// leave the method. The two early returns skip it, so the first-run and auto-update flags
		// stay unchanged in those cases.
		fe.setFirstExe(false);
		fe.reset_enableAutoUpdate();
	}

	/*****************************************************************************************************************************************************
	 *
	 *	Application DownLoad Runtime Permission
	 *
	 *****************************************************************************************************************************************************/

	private boolean hasPermission(String permission) {
		// Below API 23 permissions are granted at install time, so this answers true. From API 23
		// on, any result other than PERMISSION_DENIED counts as granted.
		return Build.VERSION.SDK_INT < 23
				||
				ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_DENIED;
	}

	/**
	 * Acts only from API 23. With the permission granted, it goes straight to updateProcess.
	 * Otherwise it shows a rationale Snackbar or requests the permission directly. Below API 23 it
	 * does nothing, so updateProcess is not reached from here.
	 */
	private void checkAppDownloadPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasPermission(AppDownloadManiPermission[0])) {
				// true when Android wants a rationale shown before asking again. The Snackbar's OK
				// then triggers the same request as the else branch.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, AppDownloadManiPermission[0])) {
					Log.d(TAG, "checkAppDownloadPermission :: shouldShowRequestPermissionRationale called ~~");

					((UpdatorStatusHandler) updatorView).hideDialog();

					final Snackbar mSnackbar = Snackbar
							.make(updatorView, permissionRationaleError, Snackbar.LENGTH_INDEFINITE);

					mSnackbar.setCallback(new Snackbar.Callback() {
						@Override
						public void onDismissed(Snackbar snackbar, int event) {
							super.onDismissed(snackbar, event);

							Log.d(TAG, "checkAppDownloadPermission :: setCallback.onDismissed ~~ event="+event);

							if(event != DISMISS_EVENT_ACTION) {

								Toast.makeText(TalrifenUpdatorActivity.this, permissionError, Toast.LENGTH_LONG).show();

								TimerTask myTask = new TimerTask() {
									public void run() {
										finish();
									}
								};
								Timer timer = new Timer();
								timer.schedule(myTask, 0);
							}
						}

					});

					mSnackbar.setAction("OK", new View.OnClickListener() {
						@TargetApi(23)
						@Override
						public void onClick(View v) {

							((UpdatorStatusHandler) updatorView).showDialog();
							Log.d(TAG, "checkAppDownloadPermission :: setAction.onClick ~~");
							// Marks a request made after a rationale: RuntimePermKey false and
							// RetryKey true. The direct request below sets RuntimePermKey true
							// instead, and onRequestPermissionsResult reads both flags.
							fe.setRuntimePermKey(false);
							fe.setRuntimePermRetryKey(true);
							// Run Permission
							ActivityCompat.requestPermissions(TalrifenUpdatorActivity.this, AppDownloadManiPermission, REQUEST_APPDOWNLOAD);
						}
					});
					mSnackbar.show();

				} else {
					Log.d(TAG, "checkAppDownloadPermission :: requestPermissions called ~~");
					fe.setRuntimePermKey(true);
					// Run Permission
					ActivityCompat.requestPermissions(this, AppDownloadManiPermission, REQUEST_APPDOWNLOAD);
				}

			} else {

				Log.d(TAG, "checkAppDownloadPermission :: onResume 이미권한이 있는 경우 ~~  mFirstDraw="+mFirstDraw);
				updateProcess();

			}
		}
	}

	/**
	 * Only REQUEST_APPDOWNLOAD is handled. A single granted result resumes with updateProcess, and
	 * every other outcome ends in a Snackbar whose OK finishes the activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			// ########## Call Application Download Permission Result ##########
			case REQUEST_APPDOWNLOAD:
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "onRequestPermissionsResult SUCC ~~ grantResults[0]="+grantResults[0]+", mFirstDraw="+mFirstDraw);

					updateProcess();

				} else {
					Log.d(TAG, "onRequestPermissionsResult FAIL ~~ ==> grantResults="+Arrays.toString(grantResults)+", ==> fe.isRuntimePermKey()="+fe.isRuntimePermKey()+", ==> fe.isRuntimePermRetryKey()="+fe.isRuntimePermRetryKey());
					// Both flags are true when an earlier rationale set RetryKey and this request
					// came from the direct path. In that case OK also opens the app's details
					// settings. Otherwise OK only finishes.
					if(fe.isRuntimePermRetryKey() && fe.isRuntimePermKey()) {

						((UpdatorStatusHandler) updatorView).hideDialog();
						final Snackbar mSnackbar = Snackbar
								.make(updatorView, permissionSetting, Snackbar.LENGTH_INDEFINITE);

						mSnackbar.setAction("OK", new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								Log.d(TAG, "onRequestPermissionsResult :: setAction.onClick finish() called ~~");
								// finish() comes first, but the settings screen still opens,
								// because finish only schedules the close.
								finish();
								//권한 설정으로 이동
								Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.parse("package:" + getPackageName()));
								startActivity(intent);
							}
						});
						mSnackbar.show();
					} else {
						((UpdatorStatusHandler) updatorView).hideDialog();
						final Snackbar mSnackbar = Snackbar
								.make(updatorView, permissionError, Snackbar.LENGTH_INDEFINITE);

						mSnackbar.setAction("OK", new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								Log.d(TAG, "onRequestPermissionsResult :: setAction.onClick finish() called ~~");
								finish();
							}
						});
						mSnackbar.show();
					}
				}
				break;
		}
	}
	
	/**
	 * Field initializers run in textual order during construction, so this Handler binds to the
	 * looper of the constructing thread. onResume posts to it, and onDestroy removes what is still
	 * queued.
	 */
	private final UpdateStartHandler mHandler = new UpdateStartHandler(this);
}
