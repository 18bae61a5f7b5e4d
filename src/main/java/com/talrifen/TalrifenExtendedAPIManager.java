package com.talrifen;

import android.app.Activity;
import android.content.Context;

import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Manager of all extended API objects.
 * 
 */
public class TalrifenExtendedAPIManager {
	private static final String LOG_TAG = "TalrifenExtendedAPIManager";

	/** Context(Activity) */
	private Context context;

	/** The Map Objects to manage */
	private Map<String, TalrifenExtendedAPI> objects;

	/** instance */
	public static TalrifenExtendedAPIManager INSTANCE;

	/** Activity */
	private Activity activity;

	/**
	 * Null until createInstance has been called.
	 */
	public static synchronized TalrifenExtendedAPIManager getInstance() {
		return TalrifenExtendedAPIManager.INSTANCE;
	}

	/**
	 * TalrifenExtendedAPI creation method
	 * 
	 * @param id
	 * @param extendedAPIClassName
	 * @param manager
	 * @param contextExtendedAPI
	 * @return the created object, or null if the class was not found
	 * @throws TalrifenExtendedAPIException
	 */
	public synchronized TalrifenExtendedAPI newExtendedAPIObject(String id, String extendedAPIClassName, TalrifenExtendedAPIManager manager, long contextExtendedAPI)
			throws TalrifenExtendedAPIException {
		ClassLoader classLoader = TalrifenExtendedAPI.class.getClassLoader();
		TalrifenExtendedAPI extendedAPI = null;
		try {
			// The class must extend TalrifenExtendedAPI and have a public constructor taking the id
			// string.
			extendedAPI = (TalrifenExtendedAPI) classLoader.loadClass(extendedAPIClassName).getConstructor(new Class[] { String.class }).newInstance(id);
			extendedAPI.setContextExtendedAPI(contextExtendedAPI);
		} catch (NoSuchMethodException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (IllegalArgumentException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (InstantiationException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (IllegalAccessException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (InvocationTargetException e) {
			throw new TalrifenExtendedAPIException(e);
		} catch (ClassNotFoundException e) {
			// A missing class is only logged: null is returned and nothing is registered. All
			// other reflection failures are rethrown wrapped.
			e.printStackTrace();
			Log.e(LOG_TAG, "ExtnededAPI Adapter Not Found", e);
		}
		if (extendedAPI != null) {
			// Registers in the manager passed in, which need not be this one. An existing object
			// with the same id is replaced.
			manager.objects.put(id, extendedAPI);
		}
		return extendedAPI;
	}

	private TalrifenExtendedAPIManager(Context ctx) {
		this.context = ctx;
		this.objects = Collections.synchronizedMap(new HashMap<String, TalrifenExtendedAPI>());
	}

	/**
	 * Only the first call uses ctx; later calls return the existing instance unchanged.
	 */
	public static synchronized TalrifenExtendedAPIManager createInstance(Context ctx) {
		if (TalrifenExtendedAPIManager.INSTANCE == null) {
			TalrifenExtendedAPIManager.INSTANCE = new TalrifenExtendedAPIManager(ctx);
		}
		return TalrifenExtendedAPIManager.INSTANCE;
	}

	public Activity getActivity() {
		// Resolved through the Talrifen singleton on every call. The activity stored by setActivity
		// is not read here.
		return Talrifen.getInstance().getMainApplication().getMainActivity();
	}

	public void setActivity(Activity activity) {
		this.activity = activity;

	}

	/**
	 * get extended API Object from managed Objects
	 * 
	 * @param id
	 * @return
	 */
	public synchronized TalrifenExtendedAPI getExtendedAPIObject(String id) {
		return this.objects.get(id);
	}

	/**
	 * remove extended API Object from managed Objects
	 * 
	 * @param id
	 */
	public synchronized void removeExtendedAPIObject(String id) {
		// Removing an unknown id does nothing.
		if (this.objects.containsKey(id)) {
			this.objects.remove(id);
		}
	}

	/**
	 * Call from exAPI
	 * 
	 * @param exAPI
	 *            TalrifenExtendedAPI
	 * @param result
	 *            TalrifenExAPIVariantArray
	 */
	public void callback(TalrifenExtendedAPI exAPI, TalrifenExAPIVariantArray result) {
		// UiThread로 push 하는 Thread로 처리 해야 한다.
		ThreadUtils.runOnUiThread(new NativeCallbackThr(exAPI, result));
	}

	/**
	 * NativeCallbackThr
	 */
	protected class NativeCallbackThr extends Thread {
		private TalrifenExtendedAPI extendedAPI;
		private TalrifenExAPIVariantArray eventInfoArray;

		/**
		 * @param extendedAPI
		 * @param eventInfoArray
		 */
		public NativeCallbackThr(TalrifenExtendedAPI extendedAPI, TalrifenExAPIVariantArray eventInfoArray) {
			this.extendedAPI = extendedAPI;
			this.eventInfoArray = eventInfoArray;
		}

		@Override
		public void run() {
			// Passed by callback to ThreadUtils.runOnUiThread as a Runnable. This code never calls
			// start(), so it creates no separate thread. The extended API must have had
			// setApplication called.
			extendedAPI.getApplication().sendExtendedAPIEvent(extendedAPI.getContextExtendedAPI(), this.eventInfoArray);
		}

	}

	public void removePluginObject(TalrifenExtendedAPI plugin) {

	}
}
