/*
 * Builds and posts one auto-cancelling status-bar notification from values set through the
 * setters. Callers set ticket, msg, icon and intent first, then call show(). show() wraps the
 * intent in an activity PendingIntent, builds the notification, and adds the default alarm sound
 * or a vibration pattern only when those flags are on. Every call posts under id 1, so a new
 * notification replaces the one shown before.
 */
package com.jalvetor.framework.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import java.util.Date;

public class NWNotification {
	Context ctx;
	String ticket = "";
	String msg = "";
	int icon;
	Intent intent;
	
	boolean isSound = false;
	boolean isVibrate = false;
	
	public NWNotification(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * 푸시 알림을 표시.
	 */
    @SuppressWarnings("deprecation")
	public void show(){
    	
        // Request code 0 with FLAG_UPDATE_CURRENT means a later show() with an equal intent
        // updates the existing PendingIntent's extras instead of creating a second one.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The ticket text is used as both the ticker and the title, while msg becomes the body
		// text.
		Notification curNotification = new Notification.Builder(ctx.getApplicationContext())
				.setSmallIcon(getIcon())
				.setTicker(ticket)
				.setWhen(new Date().getTime())
				.setContentTitle(ticket)
				.setContentText(msg)
				.setContentIntent(contentIntent)
				.build();
		// Auto-cancel removes the notification from the status bar once the user taps it.
		curNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager noti = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Sound and vibration are set after build() by writing the notification's public fields,
		// which is why the method suppresses deprecation warnings.
		if(isSound){
			curNotification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		}
		
		if(isVibrate){
			// The two 200 ms entries make one vibration cycle 400 ms long.
			long[] vibrate = new long[2];
			vibrate[0] = 200;	//진동 시간
			vibrate[1] = 200;	//멈춘 시간
			curNotification.vibrate = vibrate;
		}
		
		noti.notify(1, curNotification);
    }

	public boolean isSound() {
		return isSound;
	}

	public void setSound(boolean isSound) {
		this.isSound = isSound;
	}

	public boolean isVibrate() {
		return isVibrate;
	}

	public void setVibrate(boolean isVibrate) {
		this.isVibrate = isVibrate;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}
}
