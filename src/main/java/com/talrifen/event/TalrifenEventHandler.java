package com.talrifen.event;

/**
 * Receives the notices that TalrifenEventManager passes on to the app.
 */
public interface TalrifenEventHandler {
    public void onUserNotify(int nNotifyID, String strMessage);
}
