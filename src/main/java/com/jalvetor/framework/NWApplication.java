/*
 * Base application class that installs a process-wide crash handler as soon as it is constructed.
 * On any uncaught exception, the handler appends the stack trace to a crash log, schedules the
 * app's launch activity to reopen 15 seconds later, and kills the process. It also owns a
 * Messenger whose handler logs values a bound service sends under MSG_SET_VALUE. mService and
 * serviceActive are left for subclasses to set while binding, and setLog4j configures logging on
 * demand with a fixed pattern.
 */
package com.jalvetor.framework;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.jalvetor.framework.log4j.ConfigureLog4J;
import com.jalvetor.framework.log4j.NWLog;
import com.jalvetor.framework.service.MessengerParcelable;
import com.jalvetor.framework.util.NWFileUtil;

abstract public class NWApplication extends Application {

	// Service ----------------------------------------------------------------
	public static final int MSG_REGISTER_CLIENT = 0x002C;
	public static final int MSG_SET_VALUE = 0x0038;
	public static final int MSG_UNREGISTER_CLIENT = 0x004D;

	/**
	 * Replies from the service arrive through this Messenger and are handled by IncomingHandler on
	 * the looper of the thread that built the application.
	 */
	final protected Messenger mMessenger =  new Messenger(new IncomingHandler()) ;
	protected Messenger mService = null;
	protected boolean serviceActive=false;
	// End Service ------------------------------------------------------------

	public void setLog4j(String path){
		ConfigureLog4J.configure(path,"%d,%c{1},%t,%p,%m%n");
	}


	/**
	 * Field initialisers run before the constructor body, so defaultUEH is read before the
	 * constructor swaps the default and still holds the handler that was previously installed.
	 */
	private final Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {

			String err = NWLog.getStackTrace(e);
			// Append mode (true) keeps every earlier crash in the same file; the directory comes
			// from NWProperty.Storage.LOCAL_BASE, so it must be assigned before a crash can be
			// logged there.
			NWFileUtil.WriteFileStream(NWProperty.Storage.LOCAL_BASE, "crush_log.txt", "\n "+err, true);

			// 처리 후 앱 종료 또는 다시 띄우기 등의 행위
			PendingIntent myActivity = PendingIntent.getActivity(getApplicationContext(), 192837, getPackageManager().getLaunchIntentForPackage(getPackageName()),PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME_WAKEUP fires 15000 ms after now even if the device is asleep, and
			// FLAG_ONE_SHOT lets the launch intent be used only once.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000, myActivity);

			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(2);

			defaultUEH.uncaughtException(t, e);
		}
	};

	private final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();


	public NWApplication() {
		// Registering in the constructor covers crashes from the earliest application code onward.
		Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
	}


	/***
	 * Service 메시지 수신 Handler
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg)  {
			try {
				switch (msg.what) {
					case MSG_SET_VALUE:
						NWLog.d("messenger", "메신저[5] 액티비티에 데이터 수신: " + msg.toString());
						// The class loader must be set before getParcelable, or the Bundle cannot
						// unmarshal the custom MessengerParcelable type.
						msg.getData().setClassLoader(MessengerParcelable.class.getClassLoader());
						NWLog.d("messenger", "메신저[6] 수신한 데이터 : "+ ((MessengerParcelable)msg.getData().getParcelable("data")).get_data());
						break;
					default:
						super.handleMessage(msg);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
