/*
 * Accepts broadcasts but takes no action, since onReceive has an empty body.
 */
package com.calnovia.mfcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
