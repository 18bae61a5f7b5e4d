/*
 * Checks the path from a JavaScript plugin call to a runtime permission request and back. A
 * Vibrator plugin's play call asks for VIBRATE, the request is made on the main application's
 * activity, and granting it there runs the vibration. The request only appears some time after
 * exec returns, so the test polls the main looper until it shows up.
 */
package com.talrifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;

import com.talrifen.plugin.JavaScriptInterface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TalrifenActivityTest {

    @Test
    public void aGrantedPermissionRunsThePluginThatAskedForIt() throws Exception {
        // The activity is built but not created; it serves only to make the application and as the
        // context for exec.
        TalrifenActivity activity = Robolectric.buildActivity(TalrifenActivity.class).get();
        TalrifenApplication application = activity.createTalrifenApplication("permission");
        // The request goes to the main application's activity, and so does its answer.
        TalrifenActivity main = Talrifen.getInstance().getMainApplication().getMainActivity();

        // constructor creates the plugin instance under id vib1, which the play call then
        // addresses.
        new JavaScriptInterface(application).exec("{\"id\":\"vib1\",\"div\":\"Vibrator\",\"method\":\"constructor\"}", activity);
        new JavaScriptInterface(application).exec("{\"id\":\"vib1\",\"div\":\"Vibrator\",\"method\":\"play\",\"params\":{\"turn\":\"2\",\"delay\":\"0,300\"}}", activity);

        ShadowActivity.PermissionsRequest request = null;
        // Polls at most 100 times, each with a 50 ms sleep and 50 ms of looper time, so it gives
        // up after about 5 seconds and the assertion below fails.
        for (int i = 0; i < 100 && request == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            request = shadowOf(main).getLastRequestedPermission();
        }
        assertNotNull(request);
        assertArrayEquals(new String[]{Manifest.permission.VIBRATE}, request.requestedPermissions);

        // Answering GRANTED on the main activity is what lets the pending play go ahead.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // turn 2 with delay "0,300" repeats the pair {0, 300} twice, giving {0, 300, 0, 300}.
        assertArrayEquals(new long[]{0, 300, 0, 300}, shadowOf(vibrator).getPattern());
    }
}
