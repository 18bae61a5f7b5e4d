/*
 * Default handler that writes the registration, unregistration, message and error callbacks to the
 * log, and in notify posts a system notification built from the push data. notify first makes sure
 * the default channel exists on Oreo and later. It then builds an intent that reopens the app with
 * the message extras and wraps it in a PendingIntent. Finally it takes the title, text and badge
 * from the message map and posts the result.
 */
package com.talrifen.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talrifen.TalrifenActivity;

public class DefaultHandler implements TalrifenNotificationHandler {
    private static final String LOG_TAG = "DefaultHandler";
    private static final String DEFAULT_CHANNEL_ID = "talrifen_default_channel_id";
    private static final String DEFAULT_CHANNEL_NAME = "talrifen_default_channel_name";

    @Override
    public void error(TalrifenNotificationException e) {
        // The exception is passed as the third argument so the stack trace is logged too; error
        // declares no checked exception, so nothing is rethrown here.
        Log.e(LOG_TAG, "error: " + e.getLocalizedMessage(), e);
    }

    @Override
    public void registered(String regId) throws TalrifenNotificationException {
        Log.d(LOG_TAG, "registered: regId = \"" + regId + "\"");
    }

    @Override
    public void unregistered(String regId) throws TalrifenNotificationException {
        Log.d(LOG_TAG, "unregistered: regId = \"" + regId + "\"");
    }

    @Override
    public void message(TalrifenNotificationMessage message) throws TalrifenNotificationException {
        // Only logs the payload; the manager calls this when events are enabled and then fires the
        // app event itself, so no notification is posted on that path.
        Log.d(LOG_TAG, "message: message -> " + message.toJSONString());
    }

    @Override
    public void notify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException {
    	PendingIntent pendingIntent;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Since android Oreo notification channel is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);
			// The channel is looked up first so it is created only when it does not exist yet;
			// later calls reuse the same channel id.
			if (channel == null)
			{
				channel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}
		}
        // The action and the extras from toBundle, including the talrifen_notification_message
        // flag, are what handleMessage(Intent) checks. Tapping the notification therefore reopens
        // the activity and raises the push event again. It opens the running activity's class, the
        // app's own TalrifenActivity; with none running yet, it starts the app as its launcher does.
        TalrifenActivity activity = TalrifenActivity.getInstance();
        Intent notificationIntent = activity != null ? new Intent(context, activity.getClass())
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        notificationIntent.setAction("OPEN_TALRIFEN_ACTIVITY");
        notificationIntent.putExtras(message.toBundle());
        
        // From Android 12 a PendingIntent must state its mutability; FLAG_UPDATE_CURRENT with
        // request code 0 replaces the extras of an existing pending intent, so a tap always
        // carries the latest message.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        	pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        else
        	pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID);
        // The app's own launcher icon serves as the small icon.
        builder.setSmallIcon(context.getApplicationInfo().icon);
        
        // Title lookup order is "alert", then "title", then "message"; for {title:"Hi",
        // message:"Body"} the title is "Hi" and the text "Body", while {message:"Hi"} gives "Hi"
        // for both.
        String title = message.getMessages().get("alert");
        if (title == null) title = message.getMessages().get("title");
        if (title == null) title = message.getMessages().get("message");
        if (title != null) builder.setContentTitle(title);

        // Text lookup order is "body", then "message"; when neither is present no content text is
        // set.
        String text = message.getMessages().get("body");
        if (text == null) text = message.getMessages().get("message");
        if (text != null) builder.setContentText(text);
        
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        // The expanded style is always applied, with a placeholder string when there is no text.
        bigStyle.bigText(text != null ? text : "......");
        builder.setStyle(bigStyle);
        
        String badge = message.getMessages().get("badge");
        if (badge != null) {
            try {
                // A badge of "5" sets the count to 5; a value such as "3a" throws
                // NumberFormatException, which is swallowed, so no count is set.
                int number = Integer.parseInt(badge);
                builder.setNumber(number);
            } catch (NumberFormatException e) {
            }
        }
        // Auto-cancel removes the notification when tapped; DEFAULT_ALL applies the default sound,
        // vibration and lights.
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(pendingIntent);

        // The fixed id 0 makes each new push replace the previous notification instead of
        // stacking.
        notificationManager.notify(0, builder.build());
    }

}
