package com.calnovia.mfcm.scan;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * The first back press only shows a hint; a second one within 2 seconds closes the activity.
 */
public class BackPressCloseHandler {
    private static final long INTERVAL = 2000;

    private final Activity activity;
    private long backKeyPressedTime = 0;
    private Toast toast;

    public BackPressCloseHandler(Activity context) {
        this.activity = context;
    }

    public void onBackPressed() {
        long now = SystemClock.uptimeMillis();
        // No earlier press, or the earlier one is too old: only show the hint.
        if (toast == null || now > backKeyPressedTime + INTERVAL) {
            backKeyPressedTime = now;
            toast = Toast.makeText(activity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        toast.cancel();
        activity.finish();
    }
}
