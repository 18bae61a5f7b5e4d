package com.talrifen;

import android.os.Environment;

import com.talrifen.util.Log;

/**
 * TalrifenExtendedAPI
 * 
 */
public abstract class TalrifenExtendedAPI implements TalrifenIExtendedAPI {
	/**
	 * LOG_TAG
	 */
	private static final String LOG_TAG = "TalrifenExtendedAPI";

	private TalrifenApplication application;

	public long contextExtendedAPI;

	/** The obejct id */
	private String objectId;

	/** The TalrifenExtendedAPIManager object */
	private TalrifenExtendedAPIManager manager;

	/** The extendedAPIName name */
	private String extendedAPIName;

	/**
	 * The manager is captured here, so it is null if TalrifenExtendedAPIManager.createInstance has
	 * not run yet. The name defaults to the simple class name until setPluginName or
	 * setExAPIContext replaces it.
	 */
	public TalrifenExtendedAPI(String objId) {
		this.objectId = objId;
		this.manager = TalrifenExtendedAPIManager.getInstance();
		extendedAPIName = this.getClass().getSimpleName();
	}

	public abstract void init();

	public abstract TalrifenExAPIVariantArray execute(TalrifenExAPIVariantArray args);

	@Override
	public String getObjectId() {
		return this.objectId;
	}

	@Override
	public String getExtendedAPIName() {
		return extendedAPIName;
	}

	public abstract void release();

	public void setApplication(TalrifenApplication application) {
		this.application = application;
	}

	public TalrifenApplication getApplication() {
		return this.application;
	}

	protected void setContextExtendedAPI(long contextExtendedAPI) {
		this.contextExtendedAPI = contextExtendedAPI;
	}

	public long getContextExtendedAPI() {
		return contextExtendedAPI;
	}

	protected void setPluginName(String name) {
		this.extendedAPIName = name;
	}

	protected void setExAPIContext(String name) {
		this.extendedAPIName = name;
	}

	/**
	 * Runs execute() once the permission has been granted.
	 */
	public void onPermissionGranted(TalrifenExAPIVariantArray args) {
		// The returned array is discarded, so results reach the caller only through callback or
		// sendEvent.
		execute(args);
	}

	protected TalrifenExtendedAPIManager getManager() {
		return this.manager;
	}

	protected void callback(TalrifenExAPIVariantArray result) {
		this.manager.callback(this, result);
	}

	/**
	 * "1" and "3" give the app files directory plus /TALRIFEN/, and "2" gives the external storage
	 * root when mounted. Any other id, or unmounted storage, gives an empty string.
	 */
	public String getEnvironmentPath(String eid) {
		String dir_path = "";

		if (eid.equals("1") || eid.equals("3")) {
			dir_path = manager.getActivity().getFilesDir() + "/TALRIFEN/";
			Log.d("TalrifenPlugin", "1 or 3: " + dir_path);
		} else if (eid.equals("2")) {
			String state = Environment.getExternalStorageState();

			if (state.equals(Environment.MEDIA_MOUNTED)) {
				dir_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
				Log.d("TalrifenPlugin", "2 : " + dir_path);
			} else {
				Log.d("TalrifenPlugin", "외장 sdcard 가 마운트되지 않았습니다.    : ");
			}
		}
		return dir_path;
	}

	protected void sendEvent(TalrifenExAPIVariantArray eventInfo) {
		this.application.sendExtendedAPIEvent(this.contextExtendedAPI, eventInfo);
	}

}
