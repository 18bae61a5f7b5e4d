/*
 * Runs NWApplication and its services under Robolectric and checks four jobs: log4j file logging
 * and the crash handler, the restart alarm that an NWService sets, MessengerService relaying a
 * value to the application's messenger, and posting an NWNotification. The crash handler is
 * installed for the whole JVM, so after each test the handler saved in the application's
 * defaultUEH field is put back.
 */
package com.jalvetor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.jalvetor.framework.log4j.NWLog;
import com.jalvetor.framework.notification.NWNotification;
import com.jalvetor.framework.service.MessengerParcelable;
import com.jalvetor.framework.service.MessengerService;
import com.jalvetor.framework.service.NWService;
import com.jalvetor.framework.service.RestartReceiver;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkAppTest.App.class)
public class FrameworkAppTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    public static class App extends NWApplication {}

    public static class KeepAlive extends NWService {}

    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Reads the private field by reflection and makes its handler the JVM default again.
     */
    @After
    public void restoreCrashHandler() {
        // NWApplication installs its handler for the whole JVM; it ends the process.
        Thread.setDefaultUncaughtExceptionHandler(ReflectionHelpers.getField(app, "defaultUEH"));
    }

    private static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); }

    @Test
    public void log4jAndCrashesAreWrittenToTheirFiles() throws Exception {
        File log = new File(tmp.getRoot(), "app.log");
        // Points logging at the file; the assertions expect comma-separated fields holding the
        // logger name, the level and the message, followed by the exception's stack trace.
        app.setLog4j(log.getPath());
        NWLog.e("sync failed", new IllegalStateException("boom"));
        String text = read(log);
        assertTrue(text, text.contains(",NWLog,") && text.contains(",ERROR,sync failed"));
        assertTrue(text.contains("IllegalStateException: boom"));

        // The crash handler writes crush_log.txt under LOCAL_BASE, so it lands in the temporary
        // folder.
        NWProperty.Storage.LOCAL_BASE = tmp.getRoot().getPath();
        // Grants every permission but turns System.exit into a SecurityException carrying the
        // status, so the handler's exit can be seen without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // Calling the default handler directly runs the crash path on this thread; since exit
            // throws, the log write and the process kill checked below must both come before
            // exit(2).
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash-1"));
            fail("the handler ends the process");
        } catch (SecurityException e) {
            assertEquals("exit 2", e.getMessage());
        } finally {
            // Removed in finally so that later code in this JVM can exit normally.
            System.setSecurityManager(null);
        }
        assertTrue(read(new File(tmp.getRoot(), "crush_log.txt")).contains("RuntimeException: crash-1"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clears the recorded kill so that no later test sees it.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void restartAlarmIsSetAndCancelledOnTheRestartReceiver() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Creating the service registers exactly one repeating alarm, every 60000 ms, whose intent
        // targets RestartReceiver.
        KeepAlive service = Robolectric.setupService(KeepAlive.class);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RestartReceiver.class.getName(), sent.getComponent().getClassName());
        assertEquals(60_000, alarm.interval);

        // Firing sends the broadcast; after the looper drains, the receiver has started NWService
        // itself rather than KeepAlive.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NWService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Called by reflection because the test cannot reach this method directly; it cancels the
        // alarm, leaving none scheduled.
        ReflectionHelpers.callInstanceMethod(service, "unregisterRestartAlarm");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void messengerServiceRelaysValuesToTheApplication() throws Exception {
        // onBind returns the binder of the service's messenger, so sends from here reach its
        // handler.
        Messenger service = new Messenger(Robolectric.setupService(MessengerService.class).onBind(new Intent()));
        // MessengerService runs in its own process: its clients are reached through a binder proxy.
        IBinder appBinder = app.mMessenger.getBinder();
        Message register = Message.obtain(null, MessengerService.MSG_REGISTER_CLIENT);
        // Each message the service sends to replyTo arrives in onTransact and is passed unchanged
        // to the application's messenger binder.
        register.replyTo = new Messenger(new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return appBinder.transact(code, data, reply, flags);
            }
        });
        // Registering first means the service already holds this client when the value arrives.
        service.send(register);
        Message value = Message.obtain(null, MessengerService.MSG_SET_VALUE);
        Bundle data = new Bundle();
        // The application logs the string field of the MessengerParcelable under the tag
        // "messenger", which the last assertion looks for.
        data.putParcelable("data", new MessengerParcelable(7, "hello"));
        value.setData(data);
        service.send(value);
        // Drains both the service's handling and the application's handling of the relayed
        // message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("messenger").stream().anyMatch(l -> l.msg.endsWith("수신한 데이터 : hello")));
    }

    @Test
    public void notificationIsPosted() {
        // show posts under notification id 1, which is the id read back below.
        NWNotification n = new NWNotification(app);
        n.setTicket("새 알림");
        n.setMsg("body");
        n.setIcon(android.R.drawable.stat_notify_chat);
        n.setIntent(new Intent(Intent.ACTION_VIEW));
        n.setVibrate(true);
        n.show();
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("새 알림", posted.tickerText.toString());
        assertEquals("body", shadowOf(posted).getContentText().toString());
        // setVibrate(true) yields a vibration pattern of two values.
        assertEquals(2, posted.vibrate.length);
    }
}
