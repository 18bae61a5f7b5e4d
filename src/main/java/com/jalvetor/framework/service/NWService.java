/*
 * Abstract resident service. On creation it cancels any earlier restart alarm and sets a repeating
 * alarm that broadcasts RestartReceiver's action one second later and then every minute.
 * RestartReceiver answers each alarm by calling startService for this service. onStartCommand asks
 * the system to recreate the service and redeliver its last intent if it is killed. Binding
 * returns a Messenger whose handler only logs incoming messages.
 */
package com.jalvetor.framework.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.jalvetor.framework.log4j.NWLog;

import java.util.ArrayList;

/**
 * 상주 서비스 : 재시작 알람을 등록하고 Messenger 를 통해 바인딩을 제공한다.
 */
public abstract class NWService extends Service {
	public static final String TAG = "NWService";
	private NotificationManager nm = null;
	private WifiManager wifi;
	
	// Service 에 접속한 Client 들의 리스트
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	   
	// Message 를 수신할 핸들러 및 인터페이스 생성
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The PendingIntent here is equal to the one in registerAlarm, with the same component,
		// action and request code 0, so this cancel clears an alarm that an earlier instance set.
		unregisterRestartAlarm();
		registerAlarm(true);
	}

	// 이전에 등록된 재시작 알람을 해제한다.
	private void unregisterRestartAlarm() {
	    Log.d(TAG, "unregisterRestartAlarm");
	    
	    Intent intent = new Intent(this, RestartReceiver.class);
	    intent.setAction(RestartReceiver.ACTION_RESTART_SERVICE);
	    PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
	    alarmManager.cancel(sender);
	}
	
	// 1분 간격으로 RestartReceiver 를 호출하는 알람을 등록하거나 해제한다.
	private void registerAlarm(boolean alarm) {
		Intent alarmIntent = new Intent(this, RestartReceiver.class);
		alarmIntent.setAction(RestartReceiver.ACTION_RESTART_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
		
		AlarmManager alarmManager =(AlarmManager) getSystemService(Service.ALARM_SERVICE);
		if (alarm) {
			// The WAKEUP type wakes the device when the alarm fires. The first alarm comes 1000 ms
			// from now and then repeats every 60000 ms, although Android may deliver repeating
			// alarms inexactly.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + 1000, 1000 * 60, sender);
		} else {
			alarmManager.cancel(sender);
	    }
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		NWLog.d(TAG, "SERVICE : onStart");
		super.onStart(intent, startid);
	}

    // 서비스 종료 시 호출
	@Override
	public void onDestroy() {
		NWLog.d(TAG, "SERVICE : onDestroy");
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	   // 종료되면 재시작하고 마지막 Intent 를 다시 전달받는다.
		NWLog.d(TAG, "SERVICE : onStartCommand");
		// START_REDELIVER_INTENT makes the system restart a killed service and pass it the last
		// intent again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		NWLog.d(TAG, "SERVICE : onBind");
		return mMessenger.getBinder();
	}
	
	// Message 수신 핸들러
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages are only logged here, so nothing a client sends changes the service's
			// state.
			NWLog.d("messenger", "메신저[3] 서비스 메세지 수신: " + msg.what);
		}
	}
}
