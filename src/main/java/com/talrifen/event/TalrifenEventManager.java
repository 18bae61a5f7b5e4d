/*
 * Keeps one process-wide handler and forwards user notifications to it. Each notification is
 * logged even when no handler is set.
 */
package com.talrifen.event;

import android.util.Log;

public final class TalrifenEventManager {

    private static TalrifenEventHandler eventhandler;

    protected TalrifenEventManager() {
    }

    public static void setEventhandler(TalrifenEventHandler handler) {
        // Null is ignored, so a handler can be replaced but never cleared.
        if (handler != null)  eventhandler = handler;
    }

    public static void onUserNotify(int nNotifyID, String strMessage) {
        Log.d("TalrifenEventManager ", "onUserNotify nNotifyID : "+nNotifyID+" strMessage : "+strMessage);
        if (eventhandler != null) {
            eventhandler.onUserNotify(nNotifyID, strMessage);
        }
    }
}
