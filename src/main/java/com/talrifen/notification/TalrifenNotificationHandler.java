package com.talrifen.notification;

import android.content.Context;

/**
 * Callbacks called by TalrifenNotificationManager. error declares no checked exception because it
 * ends the error path.
 */
public interface TalrifenNotificationHandler {
    public void error(TalrifenNotificationException cause);
    
    public void registered(String regId) throws TalrifenNotificationException;

    public void unregistered(String regId) throws TalrifenNotificationException;
    
    public void message(TalrifenNotificationMessage message) throws TalrifenNotificationException;

    public void notify(Context context, TalrifenNotificationMessage message) throws TalrifenNotificationException;
}
