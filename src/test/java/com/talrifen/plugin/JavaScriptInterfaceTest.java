/*
 * Checks that exec with a constructor command and then a method command creates the plugin
 * registered under the "div" name and hands the method name and the command to its execute.
 * Execution does not finish within exec, so the plugin counts down a static latch that the test
 * waits on.
 */
package com.talrifen.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrifen.permission.TalrifenPermissionManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {

    public static class RecordingPlugin extends TalrifenPlugin {
        /**
         * The manager gets only the class and builds the instance itself, so results go into
         * static fields; the latch also makes the plugin's writes visible to the test thread once
         * await returns.
         */
        static final CountDownLatch executed = new CountDownLatch(1);
        static volatile String action;
        static volatile JSONObject options;

        public RecordingPlugin(String id) {
            super(id);
        }

        @Override
        public void execute(String name, JSONObject params) {
            action = name;
            options = params;
            executed.countDown();
        }

        @Override
        public void init(JSONObject params) {
        }

        @Override
        public void release(JSONObject params) {
        }
    }

    @Test
    public void aPluginMethodIsQueuedAndReachesThePluginsExecute() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both managers must exist before exec; "Recorder" is the name the commands use in "div".
        TalrifenPermissionManager.createInstance(context);
        TalrifenPluginManager.createInstance(context).addPluginConfig("Recorder", RecordingPlugin.class);

        new JavaScriptInterface(null).exec("{\"id\":\"rec1\",\"div\":\"Recorder\",\"method\":\"constructor\"}", context);
        new JavaScriptInterface(null).exec("{\"id\":\"rec1\",\"div\":\"Recorder\",\"method\":\"open\",\"params\":{\"a\":1}}", context);

        // Fails if execute is not reached within 10 seconds.
        assertTrue(RecordingPlugin.executed.await(10, TimeUnit.SECONDS));
        assertEquals("open", RecordingPlugin.action);
        // execute receives the whole command object, so the arguments sit under its "params" key.
        assertEquals(1, RecordingPlugin.options.getJSONObject("params").getInt("a"));
    }
}
