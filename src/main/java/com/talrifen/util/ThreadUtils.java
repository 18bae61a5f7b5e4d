/*
 * Keeps a handler for the main thread and an optional second looper thread, the platform thread,
 * and lets callers run or post Runnables on either one. The UI pair is filled from the main looper
 * when the class loads and can be replaced by setUiThread. The platform pair stays null until
 * preparePlatformThread runs on the thread that should own it. That thread then blocks in
 * loopPlatformThread until quitPlatformThread stops its looper. UiTask runs a delegate's begin,
 * execute and end steps, with execute on the UI thread.
 */
package com.talrifen.util;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class ThreadUtils {
	private static final String LOG_TAG = "ThreadUtils";
	protected ThreadUtils(){}
	
	/**
	 * Filled by the static block below, so isUiThread and the UI posts work without any setup
	 * call.
	 */
	public static Thread uiThread = null;
	public static Handler uiHandler = null;

	static {
		uiThread = Looper.getMainLooper().getThread();
		uiHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Both fields are replaced together; afterwards isUiThread tests against the new thread while
	 * posts go to the new handler.
	 */
	public static void setUiThread(Thread uiThread, Handler uiHandler){
		ThreadUtils.uiThread = uiThread;
		ThreadUtils.uiHandler = uiHandler;
	}

	public static Thread getUiThread(){
		return uiThread;
	}

	public static boolean isUiThread(){
		return (Thread.currentThread().getId() == getUiThread().getId());
	}

	public static void postToUiThread(Runnable runnable){
		uiHandler.post(runnable);
	}
	
	public static void postToUiThread(Runnable runnable, long delayMillis){
		uiHandler.postDelayed(runnable, delayMillis);
	}

	/**
	 * On the UI thread the runnable finishes before this returns; from any other thread it is only
	 * queued and this returns at once.
	 */
	public static void runOnUiThread(Runnable runnable){
		if (isUiThread()){
			runnable.run();
		} else {
			postToUiThread(runnable);
		}
	}

	public static Thread platformThread = null;
	public static Handler platformHandler = null;

	/**
	 * Must run on the thread meant to become the platform thread; an existing looper is reused
	 * because Looper.prepare throws when the thread already has one.
	 */
	public static void preparePlatformThread(){
		Looper looper = Looper.myLooper();
		if (looper == null){
			Looper.prepare();
			looper = Looper.myLooper();
		}
		
		platformThread = Thread.currentThread();	
		platformHandler = new Handler(looper);
	}

	public static Thread getPlatformThread(){
		return platformThread;
	}
	
	/**
	 * Blocks the calling thread, dispatching its looper's messages until the looper quits, so it
	 * belongs on the thread that ran preparePlatformThread.
	 */
	public static void loopPlatformThread(){
		platformHandler.getLooper();
        Looper.loop();
	}
	
	/**
	 * quitSafely exists only from API 18; it lets messages already due finish, while quit on older
	 * levels drops every pending message.
	 */
	public static void quitPlatformThread(){
		Looper looper = platformHandler.getLooper();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
			looper.quit();
		} else {
			looper.quitSafely();
		}
	}

	public static boolean isPlatformThread(){
		return (platformThread != null && Thread.currentThread().getId() == getPlatformThread().getId());
	}
	
	/**
	 * Before preparePlatformThread has run, the runnable is dropped rather than queued.
	 */
	public static void postToPlatformThread(Runnable runnable){
		if (platformThread != null){
			platformHandler.post(runnable);
		}
	}
	
	public static void postToPlatformThread(Runnable runnable, long delayMillis){
		if (platformThread != null){
			platformHandler.postDelayed(runnable, delayMillis);
		}
	}
	
	/************************************************************
	 * runOnPlatformThread
	 ************************************************************/
	public static void runOnPlatformThread(Runnable runnable){
		if (isPlatformThread()){
			runnable.run();
		} else {
			postToPlatformThread(runnable);
		}
	}
	
	/************************************************************
	 * sleep
	 ************************************************************/
	public static void sleep(long millis){
		// An interrupt ends the sleep early; the exception is printed and the interrupt status kept.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	public static interface UiTaskDelegate {
		public boolean begin(UiTask task) throws UiTaskException;
		public void execute(UiTask task) throws UiTaskException;
		public boolean end(UiTask task) throws UiTaskException;
	}
	
	public static class UiTaskException extends Exception {
		public UiTaskException() {}
		public UiTaskException(String message) {super(message);}
		public UiTaskException(Throwable cause) {super(cause);}
		public UiTaskException(String message, Throwable cause) {super(message, cause);}
	}

	public static class UiTask implements Runnable {
		
		protected UiTaskDelegate delegate = null;
		
		/************************************************************
		 * Setter & Getter Methods.
		 ************************************************************/

		public UiTaskDelegate getDelegate(){
			return this.delegate;
		}

		public void setDelegate(UiTaskDelegate delegate){
			this.delegate = delegate;
		}
		
		/************************************************************
		 * Execute Methods.
		 ************************************************************/

		public void execute() throws UiTaskException {
			// begin decides whether run happens. run is called inline on the UI thread or posted
			// from elsewhere, and in the posted case end runs before the delegate's execute.
			// Exceptions inside the try are wrapped in a UiTaskException, and end is called from
			// finally in every case.
			try {
				if (delegate.begin(this)){
					runOnUiThread(this);
				}
			} catch (Exception e){
				throw new UiTaskException(e);
			} finally {
				delegate.end(this);
			}
		}

		@Override
		public void run() {
			// Delegate errors are logged rather than rethrown, since Runnable.run cannot throw the
			// checked UiTaskException.
			if (delegate != null){
				try {
					delegate.execute(this);
				} catch (UiTaskException e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "UiTask excute error", e);
				}
			}
		}
	}
}
