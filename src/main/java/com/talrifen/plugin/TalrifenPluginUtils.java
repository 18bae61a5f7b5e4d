/*
 * Forwards plugin-view operations to a TalrifenPluginView, either on the caller's thread or, when
 * mustRunOnUIThread is set and the caller is off the UI thread, by wrapping the operation in a
 * PluginTask posted through ThreadUtils.runOnUiThread. For a synchronous post, begin() closes the
 * task's ConditionVariable, the task is posted, and end() blocks until run() opens it again; the
 * caller then reads the result the task stored. run() dispatches on TaskType back into the
 * calling-thread overloads, so both paths reach the same view method. The pluginId overloads first
 * look the view up through TalrifenPluginManager.
 */
package com.talrifen.plugin;

import android.graphics.Rect;
import android.os.ConditionVariable;

import com.talrifen.util.ImageDescription;
import com.talrifen.util.ThreadUtils;

/**
 * Static helpers that forward to a TalrifenPluginView, either directly on the calling thread or by
 * posting a PluginTask to the UI thread. A null view always raises TalrifenPluginException before
 * any other step.
 */
public class TalrifenPluginUtils {
    /**
     * Longest wait, in milliseconds as ConditionVariable.block(long) takes it, for a posted task
     * in the synchronous overloads; once it passes, the caller goes on and reads whatever the task
     * holds, which is still the initial value if run() has not finished.
     */
    private static final long defaultTimeout = 1000L;
    private static final String LOG_TAG = new String("TalrifenPluginUtils");


	/**
	 * Protected because every member is static and no instance state exists.
	 */
	protected TalrifenPluginUtils() {
	}


	/**
	 * Runs on whatever thread calls it; PluginTask.run() also lands here once it is on the UI
	 * thread.
	 */
	public static void setProperty(TalrifenPluginView talrifenPluginView, String propName, String newValue) throws TalrifenPluginException
	{
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		talrifenPluginView.setProperty(propName, newValue);
	}


	public static String getProperty(TalrifenPluginView talrifenPluginView, String propName) throws TalrifenPluginException
	{
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		return talrifenPluginView.getProperty(propName);
	}


	/**
	 * Returns the view's result unchanged, null included.
	 */
	public static String callMethod(TalrifenPluginView talrifenPluginView, String methodName, String param) throws TalrifenPluginException
	{
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		return talrifenPluginView.callMethod(methodName, param);
	}


	public static void hideView(TalrifenPluginView talrifenPluginView) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		talrifenPluginView.hide();
	}


	public static void showView(TalrifenPluginView talrifenPluginView) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		talrifenPluginView.show();
	}


	public static void setVisible(TalrifenPluginView talrifenPluginView, boolean visible) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		talrifenPluginView.setVisible(visible);
	}


	public static void setEnable(TalrifenPluginView talrifenPluginView, boolean enable) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		talrifenPluginView.setEnable(enable);
	}


	public static boolean isVisible(TalrifenPluginView talrifenPluginView) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		return talrifenPluginView.isVisible();
	}


	public static void updatePosition(TalrifenPluginView talrifenPluginView) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		talrifenPluginView.updatePosition();
	}

	/**
	 * Calling-thread form; the overload with mustRunOnUIThread can route the same call through a
	 * GET_BITMAP task instead.
	 */
	public static ImageDescription getBitmap(TalrifenPluginView talrifenPluginView) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		return talrifenPluginView.getBitmap();
	}

	/**
	 * Posts only when mustRunOnUIThread is set and the caller is on another thread; with the flag
	 * clear, or from the UI thread, it makes the direct call, so a UI-thread caller never posts or
	 * blocks.
	 */
	public static void setProperty(TalrifenPluginView talrifenPluginView, String propName, String newValue, boolean mustRunOnUIThread, boolean async) throws TalrifenPluginException
	{
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		if(mustRunOnUIThread && !ThreadUtils.isUiThread()) {
			// The property name and value travel in the task's name and inputString fields, which
			// run() hands back to the three-argument setProperty.
			PluginTask task = new PluginTask(talrifenPluginView, TaskType.SET_PROPERTY, propName, newValue);
			if(!async && !ThreadUtils.isUiThread())
			{
				try
				{
					// begin() closes the condition before posting: if the task were posted first,
					// run() could open it and the later close would leave end() waiting the full
					// timeout.
					task.begin();
					ThreadUtils.runOnUiThread(task);
				}
				finally
				{
					// Waits until run() opens the condition or defaultTimeout elapses; exceptions
					// raised inside run() are printed there and never reach this caller.
					task.end(defaultTimeout);
				}
			}
			else {
				// Asynchronous path: begin() is never called, so the task has no lock, run() skips
				// opening one, and the caller returns at once.
				ThreadUtils.runOnUiThread(task);
			}
		}
		else {
			setProperty(talrifenPluginView, propName, newValue);
		}
	}

	/**
	 * Defaults async to false, so an off-UI-thread caller with the flag set waits up to
	 * defaultTimeout.
	 */
	public static void setProperty(TalrifenPluginView talrifenPluginView, String propName, String newValue, boolean mustRunOnUIThread) throws TalrifenPluginException
	{
		setProperty(talrifenPluginView, propName, newValue, mustRunOnUIThread, false);
	}

	/**
	 * Has no async variant: off the UI thread with the flag set, the caller waits for the task
	 * before reading its output.
	 */
	public static String getProperty(TalrifenPluginView talrifenPluginView, String propName, boolean mustRunOnUIThread) throws TalrifenPluginException
	{
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		if(mustRunOnUIThread && !ThreadUtils.isUiThread()) {
			PluginTask task = new PluginTask(talrifenPluginView, TaskType.GET_PROPERTY, propName);

			//TODO : async 적용?
			if(!ThreadUtils.isUiThread())
			{
				try
				{
					task.begin();
					ThreadUtils.runOnUiThread(task);
				}
				finally
				{
					task.end(defaultTimeout);
				}
			}
			else {
				ThreadUtils.runOnUiThread(task);
			}

			// run() stores getProperty's result in outputString; it stays null if the view call
			// threw or the wait ended by timeout first.
			return task.getOutputString();
		}
		else {
			return getProperty(talrifenPluginView, propName);
		}
	}


	/**
	 * Same dispatch rule as setProperty, but the synchronous path returns the view method's result
	 * and the asynchronous one returns null.
	 */
	public static String callMethod(TalrifenPluginView talrifenPluginView, String methodName, String param, boolean mustRunOnUIThread, boolean async) throws TalrifenPluginException
	{
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		if(mustRunOnUIThread && !ThreadUtils.isUiThread()) {
			PluginTask task = new PluginTask(talrifenPluginView, TaskType.CALL_METHOD, methodName, param);

			if(!async && !ThreadUtils.isUiThread())
			{
				//TODO : 에러 발생시 예외처리
				try
				{
					task.begin();
					ThreadUtils.runOnUiThread(task);
				}
				finally
				{
					// This wait has no timeout, so the caller stays blocked until run() has
					// finished on the UI thread.
					task.end();
				}

				// Read only after end(), once run() has written outputString; null when the view
				// threw.
				return task.getOutputString();
			}
			else {
				ThreadUtils.runOnUiThread(task);
				// The asynchronous call returns immediately; the method result is kept in the task
				// and not handed back to the caller.
				return null;
			}
		}
		else {
			return callMethod(talrifenPluginView, methodName, param);
		}
	}

	public static String callMethod(TalrifenPluginView talrifenPluginView, String methodName, String param, boolean mustRunOnUIThread) throws TalrifenPluginException
	{
		return callMethod(talrifenPluginView, methodName, param, mustRunOnUIThread, false);
	}

	public static void hideView(TalrifenPluginView talrifenPluginView, boolean mustRunOnUIThread, boolean async) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		if(mustRunOnUIThread && !ThreadUtils.isUiThread()) {
			// HIDE needs no inputs, so the two-argument constructor is enough.
			PluginTask task = new PluginTask(talrifenPluginView, TaskType.HIDE);
			if(!async && !ThreadUtils.isUiThread())
			{
				try
				{
					task.begin();
					ThreadUtils.runOnUiThread(task);
				}
				finally
				{
					task.end(defaultTimeout);
				}
			}
			else {
				ThreadUtils.runOnUiThread(task);
			}
		}
		else {
			hideView(talrifenPluginView);
		}
	}


	/**
	 * Defaults async to false, waiting up to defaultTimeout when a post is made.
	 */
	public static void hideView(TalrifenPluginView talrifenPluginView, boolean mustRunOnUIThread) throws TalrifenPluginException {
		hideView(talrifenPluginView, mustRunOnUIThread, false);
	}


	public static void showView(TalrifenPluginView talrifenPluginView, boolean mustRunOnUIThread, boolean async) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		if(mustRunOnUIThread && !ThreadUtils.isUiThread()) {
			// SHOW, like HIDE, carries no data and returns nothing, so only completion is awaited.
			PluginTask task = new PluginTask(talrifenPluginView, TaskType.SHOW);

			if(!async && !ThreadUtils.isUiThread())
			{
				try
				{
					task.begin();
					ThreadUtils.runOnUiThread(task);
				}
				finally
				{
					task.end(defaultTimeout);
				}
			}
			else {
				ThreadUtils.runOnUiThread(task);
			}
		}
		else {
			showView(talrifenPluginView);
		}
	}


	public static void showView(TalrifenPluginView talrifenPluginView, boolean mustRunOnUIThread) throws TalrifenPluginException {
		showView(talrifenPluginView, mustRunOnUIThread, false);
	}

	public static void setVisible(TalrifenPluginView talrifenPluginView, boolean isVisible, boolean mustRunOnUIThread, boolean async) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		if(mustRunOnUIThread && !ThreadUtils.isUiThread())
		{
			// SET_VISIBLE reads only the visible field, so the trailing true goes into enable and
			// is not used for this type.
			PluginTask task = new PluginTask(talrifenPluginView, TaskType.SET_VISIBLE, isVisible, true);
			if(!async && !ThreadUtils.isUiThread())
			{
				try
				{
					task.begin();
					ThreadUtils.runOnUiThread(task);
				}
				finally
				{
					task.end(defaultTimeout);
				}
			}
			else {
				ThreadUtils.runOnUiThread(task);
			}
		}
		else {
			setVisible(talrifenPluginView, isVisible);
		}
	}


	public static void setVisible(TalrifenPluginView talrifenPluginView, boolean isVisible, boolean mustRunOnUIThread) throws TalrifenPluginException {
		setVisible(talrifenPluginView, isVisible, mustRunOnUIThread, false);
	}

	public static void setEnable(TalrifenPluginView talrifenPluginView, boolean isEnabled, boolean mustRunOnUIThread, boolean async) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		if(mustRunOnUIThread && !ThreadUtils.isUiThread())
		{
			// The booleans are in the opposite order from setVisible: SET_ENABLE reads the enable
			// field, the fourth argument, and the leading true is ignored.
			PluginTask task = new PluginTask(talrifenPluginView, TaskType.SET_ENABLE, true, isEnabled);
			if(!async && !ThreadUtils.isUiThread())
			{
				try
				{
					task.begin();
					ThreadUtils.runOnUiThread(task);
				}
				finally
				{
					task.end(defaultTimeout);
				}
			}
			else {
				ThreadUtils.runOnUiThread(task);
			}
		}
		else {
			setEnable(talrifenPluginView, isEnabled);
		}
	}


	public static void setEnable(TalrifenPluginView talrifenPluginView, boolean isEnabled, boolean mustRunOnUIThread) throws TalrifenPluginException {
		setEnable(talrifenPluginView, isEnabled, mustRunOnUIThread, false);
	}

	public static boolean isVisible(TalrifenPluginView talrifenPluginView, boolean mustRunOnUIThread, boolean async) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		if(mustRunOnUIThread && !ThreadUtils.isUiThread()) {
			// The task's visible field starts false and is overwritten by run() with the view's
			// answer.
			PluginTask task = new PluginTask(talrifenPluginView, TaskType.IS_VISIBLE);

			if(!async && !ThreadUtils.isUiThread())
			{
				try
				{
					task.begin();
					ThreadUtils.runOnUiThread(task);
				}
				finally
				{
					task.end(defaultTimeout);
				}
			}
			else {
				ThreadUtils.runOnUiThread(task);
			}

			// Returns false when the view threw or the wait timed out before run() wrote the
			// field; with async true the task may not have run yet either.
			return task.isVisible();
		}
		else {
			return isVisible(talrifenPluginView);
		}
	}

	public static boolean isVisible(TalrifenPluginView talrifenPluginView, boolean mustRunOnUIThread) throws TalrifenPluginException {
		return isVisible(talrifenPluginView, mustRunOnUIThread, false);
	}

	public static void updatePosition(TalrifenPluginView talrifenPluginView, boolean mustRunOnUIThread, boolean async) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		if(mustRunOnUIThread && !ThreadUtils.isUiThread()) {
			// UPDATE_POSITION carries no inputs; the view recomputes its own position.
			PluginTask task = new PluginTask(talrifenPluginView, TaskType.UPDATE_POSITION);

			if(!async && !ThreadUtils.isUiThread())
			{
				try
				{
					task.begin();
					ThreadUtils.runOnUiThread(task);
				}
				finally
				{
					task.end(defaultTimeout);
				}
			}
			else {
				ThreadUtils.runOnUiThread(task);
			}
		}
		else {
			updatePosition(talrifenPluginView);
		}
	}

	public static void updatePosition(TalrifenPluginView talrifenPluginView, boolean mustRunOnUIThread) throws TalrifenPluginException {
		updatePosition(talrifenPluginView, mustRunOnUIThread, false);
	}

	/**
	 * Has no async overload, since the caller needs the image back.
	 */
	public static ImageDescription getBitmap(TalrifenPluginView talrifenPluginView, boolean mustRunOnUIThread) throws TalrifenPluginException {
		if(talrifenPluginView == null) {
			throw new TalrifenPluginException("Plugin object is null");
		}
		if(mustRunOnUIThread && !ThreadUtils.isUiThread()) {
			PluginTask task = new PluginTask(talrifenPluginView, TaskType.GET_BITMAP);

			if(!ThreadUtils.isUiThread())
			{
				try
				{
					task.begin();
					ThreadUtils.runOnUiThread(task);
				}
				finally
				{
					task.end(defaultTimeout);
				}
			}
			else {
				ThreadUtils.runOnUiThread(task);
			}

			// The image set by run(); null if getBitmap threw on the UI thread or the wait timed
			// out first.
			return task.getImage();
		}
		else {
			return getBitmap(talrifenPluginView);
		}


	}


	/**
	 * The pluginId overloads look the view up through TalrifenPluginManager. When no view is
	 * registered under the id, they raise TalrifenPluginException naming that id.
	 */
	public static void setProperty(String pluginId, String propName, String newValue) throws TalrifenPluginException
	{
		// A null lookup is turned into a not-found exception here, so the view overloads' own null
		// check does not fire on this path.
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			setProperty(talrifenPluginView, propName, newValue);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}

	public static void setProperty(String pluginId, String propName, String newValue, boolean mustRunOnUIThread, boolean async) throws TalrifenPluginException
	{
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			setProperty(talrifenPluginView, propName, newValue, mustRunOnUIThread, async);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}

	public static void setProperty(String pluginId, String propName, String newValue,  boolean mustRunOnUIThread) throws TalrifenPluginException
	{
		// Defaults async to false after the same lookup.
		setProperty(pluginId, propName, newValue, mustRunOnUIThread, false);
	}

	public static String getProperty(String pluginId, String propName) throws TalrifenPluginException
	{
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			return getProperty(talrifenPluginView, propName);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}


	/**
	 * Delegates the thread decision to the view overload, which always waits when it posts.
	 */
	public static String getProperty(String pluginId, String propName, boolean mustRunOnUIThread) throws TalrifenPluginException
	{
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			return getProperty(talrifenPluginView, propName, mustRunOnUIThread);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}


	public static String callMethod(String pluginId, String methodName, String param) throws TalrifenPluginException
	{
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			return callMethod(talrifenPluginView, methodName, param);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}


	public static String callMethod(String pluginId, String methodName, String param, boolean mustRunOnUIThread, boolean async) throws TalrifenPluginException
	{
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			// With async true this returns null, since the view overload returns null for an
			// asynchronous post.
			return callMethod(talrifenPluginView, methodName, param, mustRunOnUIThread, async);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}

	public static String callMethod(String pluginId, String methodName, String param,  boolean mustRunOnUIThread) throws TalrifenPluginException
	{
		return callMethod(pluginId, methodName, param, mustRunOnUIThread, false);
	}

	/**
	 * No thread option: the view is called on the current thread.
	 */
	public static void setVisible(String pluginId, boolean isVisible) throws TalrifenPluginException {
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			setVisible(talrifenPluginView, isVisible);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}

	public static void setVisible(String pluginId, boolean isVisible, boolean mustRunOnUIThread, boolean async) throws TalrifenPluginException {
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			setVisible(talrifenPluginView, isVisible, mustRunOnUIThread, async);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}


	public static void setVisible(String pluginId, boolean isVisible, boolean mustRunOnUIThread) throws TalrifenPluginException {
		setVisible(pluginId, isVisible, mustRunOnUIThread, false);
	}

	public static boolean isVisible(String pluginId) throws TalrifenPluginException {
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			return isVisible(talrifenPluginView);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}

	/**
	 * The async flag is passed through, so an asynchronous call can return false before the task
	 * has run.
	 */
	public static boolean isVisible(String pluginId, boolean mustRunOnUIThread, boolean async) throws TalrifenPluginException {
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			return isVisible(talrifenPluginView, mustRunOnUIThread, async);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}

	public static boolean isVisible(String pluginId, boolean mustRunOnUIThread) throws TalrifenPluginException {
		return isVisible(pluginId, mustRunOnUIThread, false);
	}

	public static void updatePosition(String pluginId) throws TalrifenPluginException {
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			updatePosition(talrifenPluginView);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}

	public static void updatePosition(String pluginId, boolean mustRunOnUIThread, boolean async) throws TalrifenPluginException
	{
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			updatePosition(talrifenPluginView, mustRunOnUIThread, async);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}

	public static void updatePosition(String pluginId, boolean mustRunOnUIThread) throws TalrifenPluginException {
		updatePosition(pluginId, mustRunOnUIThread, false);
	}

	public static ImageDescription getBitmap(String pluginId) throws TalrifenPluginException {
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			return getBitmap(talrifenPluginView);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}

	/**
	 * The lookup happens on the calling thread; only the view call itself may move to the UI
	 * thread.
	 */
	public static ImageDescription getBitmap(String pluginId, boolean mustRunOnUIThread) throws TalrifenPluginException {
		TalrifenPluginView talrifenPluginView = TalrifenPluginManager.getInstance().getPluginView(pluginId);
		if(talrifenPluginView != null) {
			return getBitmap(talrifenPluginView, mustRunOnUIThread);
		}
		else {
			throw new TalrifenPluginException("Plugin(" + pluginId + ") not found.");
		}
	}

	/**
	 * Calls the view on the current thread with no null check, so a null view fails with
	 * NullPointerException rather than TalrifenPluginException.
	 */
	public static void beginBitmapDrawing(TalrifenPluginView talrifenPluginView) throws TalrifenPluginException {
		talrifenPluginView.beginBitmapDrawing();
	}

	/**
	 * Paired with beginBitmapDrawing and, like it, always on the calling thread.
	 */
	public static void endBitmapDrawing(TalrifenPluginView talrifenPluginView) 
			throws TalrifenPluginException {
		talrifenPluginView.endBitmapDrawing();
	}


	/**
	 * Carries one view operation and its inputs to the UI thread and holds its result for a
	 * waiting caller. The constructor runs on the calling thread and run() on the UI thread; the
	 * caller reads results only after end() returns.
	 */
	protected static class PluginTask implements Runnable {
		private TalrifenPluginView pluginView;
		private TaskType type;
		/**
		 * Result slot for GET_PROPERTY and CALL_METHOD.
		 */
		private String outputString;		
		/**
		 * Property or method name, depending on type.
		 */
		private String name;
		private String inputString;
		/**
		 * Both the input for SET_VISIBLE and the output for IS_VISIBLE.
		 */
		private boolean visible;
		private boolean enable;
		/**
		 * Created by begin(); stays null for asynchronous posts, which tells run() there is no
		 * waiter to release.
		 */
		private ConditionVariable lock;
		/**
		 * Only set by the Rect constructor; run() never reads it.
		 */
		private Rect rect;
		private ImageDescription image;


		public PluginTask(TalrifenPluginView pluginView, TaskType taskType)
		{
			this.pluginView = pluginView;
			this.type = taskType;
		}

		public PluginTask(TalrifenPluginView pluginView, TaskType taskType, String name, String inputString)
		{
			this.pluginView = pluginView;
			this.type = taskType;
			this.name = name;
			this.inputString = inputString;
		}

		public PluginTask(TalrifenPluginView pluginView, TaskType taskType, String name)
		{
			this.pluginView = pluginView;
			this.type = taskType;
			this.name = name;			
		}

		/**
		 * Used for SET_VISIBLE and SET_ENABLE; each type reads one of the two booleans and ignores
		 * the other.
		 */
		public PluginTask(TalrifenPluginView pluginView, TaskType taskType, boolean visible, boolean enable)
		{
			this.pluginView = pluginView;
			this.type = taskType;
			this.visible = visible;
			this.enable = enable;
		}

		public PluginTask(TalrifenPluginView pluginView, TaskType taskType, Rect rect)
		{
			this.pluginView = pluginView;
			this.type = taskType;
			this.rect = rect;			
		}


		public String getOutputString()
		{
			return this.outputString;
		}

		public boolean isVisible() {
			return this.visible;
		}


		public Rect getRect()
		{
			return this.rect;
		}


		protected ImageDescription getImage(){
			return this.image;
		}

		/**
		 * Keeps an existing lock but closes it again, so end() blocks until the next open() from
		 * run().
		 */
		public void begin(){
			if (this.lock == null){
				this.lock = new ConditionVariable();
			}
			this.lock.close();
		}


		/**
		 * Returns at once when begin() was never called.
		 */
		public void end(){
			if (this.lock != null){
				this.lock.block();
			}
		}

		/**
		 * The boolean that block(long) returns is not passed on, so the caller proceeds the same
		 * way whether the task finished or the timeout elapsed.
		 */
		public void end(long timeout){
			if (this.lock != null){
				this.lock.block(timeout);
			}
		}

		@Override
		public void run() {
			try
			{
				// Each case calls a calling-thread overload of TalrifenPluginUtils, which repeats
				// the null check before reaching the view.
				switch(type)
				{
				case GET_PROPERTY:
				{
					outputString = getProperty(pluginView, name);
					break;
				}
				case SET_PROPERTY: 
				{
					setProperty(pluginView, name, inputString);
					break;
				}
				case CALL_METHOD:
				{
					outputString = callMethod(pluginView, name, inputString);
					break;
				}
				case HIDE:
				{
					hideView(pluginView);
					break;
				}
				case SHOW:
				{
					showView(pluginView);
					break;
				}
				case IS_VISIBLE:
				{
					// Qualified because PluginTask's own no-argument isVisible() hides the outer
					// static overloads inside this class.
					visible = TalrifenPluginUtils.isVisible(pluginView);
					break;
				}				
				case SET_VISIBLE:
				{
					setVisible(pluginView, visible);
					break;
				}
				case SET_ENABLE:
				{
					setEnable(pluginView, enable);
					break;
				}
				case UPDATE_POSITION:
				{
					updatePosition(pluginView);
					break;
				}
				case GET_BITMAP:
				{
					image = getBitmap(pluginView);
					break;
				}
				}
			}
			catch(TalrifenPluginException e)
			{
				// Failures are only printed; the waiting caller sees the result field unchanged,
				// null or false.
				e.printStackTrace();
			}
			finally
			{
				// release the caller waiting in end()
				if(lock != null)
				{
					// Opening in finally releases the waiting caller even when the view call
					// throws.
					lock.open();
				}
			}
		}
	}

	/**
	 * Selects the branch of PluginTask.run() that executes and which task fields it reads or
	 * writes.
	 */
	public enum TaskType
	{
		GET_PROPERTY,
		SET_PROPERTY,
		CALL_METHOD,
		HIDE,
		SHOW,
		IS_VISIBLE,
		SET_VISIBLE,
		SET_ENABLE,
		UPDATE_POSITION,
		GET_BITMAP

	}
}
