/*
 * Mirrors Android logcat output into a per-day text file under the app's cache "logs" directory,
 * doing the file writes on one background thread. A process-wide singleton is built by
 * createInstance or getInstance(Context), and the static e/w/d helpers do nothing until it exists.
 * Each error/warning/debug call logs to logcat at once. When the file writer is open, the call
 * also captures the time, pid and tid on the calling thread and posts a LogWorker to the
 * DispatchQueue. The queue's looper thread then runs the matching *_write method, so file entries
 * are written one at a time in the order they were posted.
 */
package com.talrifen.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talrifen.Talrifen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.concurrent.CountDownLatch;

public class FileLog {

    /**
     * Stays null when file logging is disabled in the config or opening the file failed, and every
     * logging method checks it to decide whether to queue a file write; after construction it is
     * written to only from the log thread.
     */
    private OutputStreamWriter streamWriter = null;
    /**
     * SimpleDateFormat is not thread-safe, so after construction it is reached only through the
     * synchronized formatNow.
     */
    private SimpleDateFormat dateFormat = null;
    private DispatchQueue logQueue = null;

    /**
     * Guarded by the FileLog.class lock, which both the synchronized static methods and the
     * explicit block in getInstance(Context) take.
     */
    private static FileLog INSTANCE = null;

    private static final String LOG_TAG = "FileLog";
    private Context context = null;
    /**
     * Remembered so delete_logs can spare the file currently being appended to.
     */
    private File currentFile = null;

    /**
     * A thread with its own Looper that starts itself in the constructor; handler is only assigned
     * inside run, so every public method first waits on syncLatch, which keeps a post made before
     * the loop is ready from hitting a null handler. Any failure, including interruption while
     * waiting, is reported through FileLog.e.
     */
    public class DispatchQueue extends Thread {
        /**
         * Written on the queue thread and read on caller threads; countDown/await on the latch
         * also orders this write before any read.
         */
        private volatile Handler handler = null;
        private CountDownLatch syncLatch = new CountDownLatch(1);

        public DispatchQueue(final String threadName) {
            this.setName(threadName);
            start();
        }

        public void sendMessage(Message msg, int delay) {
            try {
                syncLatch.await();
                if (delay <= 0) {
                    handler.sendMessage(msg);
                } else {
                    handler.sendMessageDelayed(msg, delay);
                }
            } catch (Exception e) {
                FileLog.e(LOG_TAG, e);
            }
        }

        public void cancelRunnable(Runnable runnable) {
            try {
                syncLatch.await();
                handler.removeCallbacks(runnable);
            } catch (Exception e) {
                FileLog.e(LOG_TAG, e);
            }
        }

        public void postRunnable(Runnable runnable) {
            postRunnable(runnable, 0);
        }

        public void postRunnable(Runnable runnable, long delay) {
            try {
                syncLatch.await();
                if (delay <= 0) {
                    handler.post(runnable);
                } else {
                    handler.postDelayed(runnable, delay);
                }
            } catch (Exception e) {
                FileLog.e(LOG_TAG, e);
            }
        }

        public void cleanupQueue() {
            try {
                syncLatch.await();
                handler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                FileLog.e(LOG_TAG, e);
            }
        }

        /**
         * Hook that receives the messages given to sendMessage; here it ignores them, so only
         * posted Runnables have an effect unless a subclass overrides it.
         */
        public void handleMessage(Message inputMessage) {
        }

        public void run() {
            // The no-argument Handler binds to the current thread's Looper, so prepare must run
            // first or the constructor throws.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    DispatchQueue.this.handleMessage(msg);
                }
            };
            // Releases every caller blocked in await only after handler is set; Looper.loop then
            // blocks for the rest of the thread's life.
            syncLatch.countDown();
            Looper.loop();
        }
    }

    /**
     * pid and tid are set by field initializers when the worker is constructed, which happens on
     * the logging caller's thread, so the file shows the originating thread rather than the log
     * thread where run executes.
     */
    protected class LogWorker implements Runnable {

        public int pid = getPID();
        public int tid = getTID();
        public String dateString;

        protected LogWorker(String dateString) {
            this.dateString = dateString;
        }

        @Override
        public void run() {
        }
    }

    /**
     * Returns right after setting the date format when file logging is off, leaving streamWriter
     * and logQueue null so all calls go only to logcat. Otherwise it targets <cache>/logs/<name>,
     * or the bare name when no cache directory is available.
     */
    private FileLog(Context context, String name) {

        this.context = context;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        if (!Talrifen.getInstance().getConfig().getApplicationConfig().isFileLogging())
            return;

        try {
            File dir = null;
            File cacheDir = getCachePath(this.context);

            if (cacheDir != null) {
                // The result of mkdirs is ignored; if the directory cannot be made, createNewFile
                // below throws and the exception is only printed.
                dir = new File(cacheDir.getAbsolutePath() + "/logs");
                dir.mkdirs();
            }
            if (dir != null) {
                currentFile = new File(dir, name);
            } else {
                currentFile = new File(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            logQueue = new DispatchQueue("logQueue");

            if (!currentFile.exists()) {
                currentFile.createNewFile();
            }

            // Opened in append mode, so a second start on the same day adds to the existing file
            // after a new start marker.
            streamWriter = new OutputStreamWriter(new FileOutputStream(currentFile, true));
            // Writes a marker of the form "-----start log <pid> yyyy-MM-dd HH:mm:ss.SSS-----" so
            // separate process runs can be told apart in one file.
            streamWriter.write("-----start log <" + getPID() + "> " + dateFormat.format(System.currentTimeMillis()) + "-----\n");
            streamWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file name is the current date in the pattern yyyy_MM_dd plus ".txt". Only the first call
     * creates the instance and uses its context; later calls return it unchanged, so the file does
     * not change when the day changes.
     */
    public static synchronized FileLog createInstance(Context context) {
        if (INSTANCE == null) {
            long time = System.currentTimeMillis();
            String date = new SimpleDateFormat("yyyy_MM_dd").format(time);
            INSTANCE = new FileLog(context, date + ".txt");
        }
        return INSTANCE;
    }

    /**
     * Returns null until an instance has been created; the static helpers depend on that to drop
     * messages silently.
     */
    public static synchronized FileLog getInstance() {
        return INSTANCE;
    }

    public static FileLog getInstance(Context context) {

        synchronized (FileLog.class) {
            if (INSTANCE == null) {
                long time = System.currentTimeMillis();
                String date = new SimpleDateFormat("yyyy_MM_dd").format(time);
                INSTANCE = new FileLog(context, date + ".txt");
            }
        }
        return INSTANCE;
    }

    /**
     * Logs to logcat first. The timestamp is taken now on the caller's thread so the file records
     * when the call happened, not when the queue got to it.
     */
    public void error(final String tag, final String message, final Throwable exception) {

        Log.e(tag, message, exception);
        if (streamWriter != null) {
            final String dateString = formatNow();
            logQueue.postRunnable(new LogWorker(dateString) {
                @Override
                public void run() {
                    try {
                        error_write(dateString, pid, tid, tag, message, exception);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }

    public void error(final String tag, final String message) {

        Log.e(tag, message);
        if (streamWriter != null) {
            final String dateString = formatNow();
            logQueue.postRunnable(new LogWorker(dateString) {
                @Override
                public void run() {
                    try {
                        error_write(dateString, pid, tid, tag, message, null);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }

    public void error(final String tag, final Throwable exception) {

        // getLocalizedMessage is called on the argument, so a null exception throws
        // NullPointerException here before anything is logged.
        Log.e(tag, exception.getLocalizedMessage(), exception);
        if (streamWriter != null) {
            final String dateString = formatNow();
            logQueue.postRunnable(new LogWorker(dateString) {
                @Override
                public void run() {
                    try {
                        error_write(dateString, pid, tid, tag, null, exception);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }

    public void debug(final String tag, final String message, final Throwable exception) {

        Log.d(tag, message, exception);
        if (streamWriter != null) {
            final String dateString = formatNow();
            logQueue.postRunnable(new LogWorker(dateString) {
                @Override
                public void run() {
                    try {
                        debug_write(dateString, pid, tid, tag, message, exception);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }

    public void debug(final String tag, final String message) {

        Log.d(tag, message);
        if (streamWriter != null) {
            final String dateString = formatNow();
            logQueue.postRunnable(new LogWorker(dateString) {
                @Override
                public void run() {
                    try {
                        debug_write(dateString, pid, tid, tag, message, null);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }

    public void debug(final String tag, final Throwable exception) {

        Log.d(tag, exception.getLocalizedMessage(), exception);
        if (streamWriter != null) {
            final String dateString = formatNow();
            logQueue.postRunnable(new LogWorker(dateString) {
                @Override
                public void run() {
                    try {
                        debug_write(dateString, pid, tid, tag, null, exception);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }

    public void warning(final String tag, final String message, final Throwable exception) {

        Log.w(tag, message, exception);
        if (streamWriter != null) {
            final String dateString = formatNow();
            logQueue.postRunnable(new LogWorker(dateString) {
                @Override
                public void run() {
                    try {
                        warning_write(dateString, pid, tid, tag, message, exception);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }

    public void warning(final String tag, final String message) {

        Log.w(tag, message);
        if (streamWriter != null) {
            final String dateString = formatNow();
            logQueue.postRunnable(new LogWorker(dateString) {
                @Override
                public void run() {
                    try {
                        warning_write(dateString, pid, tid, tag, message, null);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }

    public void warning(final String tag, final Throwable exception) {

        Log.w(tag, exception.getLocalizedMessage(), exception);
        if (streamWriter != null) {
            final String dateString = formatNow();
            logQueue.postRunnable(new LogWorker(dateString) {
                @Override
                public void run() {
                    try {
                        warning_write(dateString, pid, tid, tag, null, exception);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "logging error", e);
                    }
                }
            });
        }
    }

    /**
     * Removes old log files while keeping the one in use.
     */
    public void cleanup() {
        delete_logs();
    }

    /**
     * The static helpers forward to the three-argument instance methods, filling in null for
     * whatever part was not given, and discard the call when no instance exists.
     */
    public static void e(String tag, String message, Throwable exception) {
        FileLog instance = getInstance();
        if (instance != null)
            instance.error(tag, message, exception);
    }

    public static void e(String tag, String message) {
        FileLog instance = getInstance();
        if (instance != null)
            instance.error(tag, message, null);
    }

    public static void e(String tag, Throwable exception) {
        FileLog instance = getInstance();
        // A null message makes the *_write methods take the branch that writes the full stack
        // trace.
        if (instance != null)
            instance.error(tag, null, exception);
    }

    public static void w(String tag, String message, Throwable exception) {
        FileLog instance = getInstance();
        if (instance != null)
            instance.warning(tag, message, exception);
    }

    public static void w(String tag, String message) {
        FileLog instance = getInstance();
        if (instance != null)
            instance.warning(tag, message, null);
    }

    public static void w(String tag, Throwable exception) {
        FileLog instance = getInstance();
        if (instance != null)
            instance.warning(tag, null, exception);
    }

    public static void d(String tag, String message, Throwable exception) {
        FileLog instance = getInstance();
        if (instance != null)
            instance.debug(tag, message, exception);
    }

    public static void d(String tag, String message) {
        FileLog instance = getInstance();
        if (instance != null)
            instance.debug(tag, message, null);
    }

    public static void d(String tag, Throwable exception) {
        FileLog instance = getInstance();
        if (instance != null)
            instance.debug(tag, null, exception);
    }


    /**
     * Deletes every entry in <cache>/logs except the file being written, compared by absolute
     * path; it returns early when no cache directory exists, and listFiles yields null when the
     * directory is missing.
     */
    private void delete_logs() {

        File cacheDir = getCachePath(this.context);
        if (cacheDir == null)
            return;
        File dir = new File(cacheDir.getAbsolutePath() + "/logs");
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; ++i) {
                File file = files[i];
                if (currentFile != null && file.getAbsolutePath().equals(currentFile.getAbsolutePath()))
                    continue;

                file.delete();
            }
        }
    }

    /**
     * Runs only on the log thread. With a message it writes one prefixed line, such as "<time>
     * 1234-5678 E/Net: timeout", then the exception's toString on its own unprefixed line with no
     * stack trace. Without a message it writes the exception and then one prefixed line per stack
     * frame. When both are null, nothing is written and nothing is flushed.
     */
    private void error_write(String dateString, int pid, int tid, String tag, String message, Throwable exception) throws IOException {

        if (message != null) {
            streamWriter.write(dateString + " " + pid + "-" + tid + " E/" + tag + ": " + message + "\n");
            if (exception != null)
                streamWriter.write(exception.toString() + "\n");
        } else {
            if (exception == null)
                return;

            streamWriter.write(dateString + " " + pid + "-" + tid + " E/" + tag + ": " + exception + "\n");
            StackTraceElement[] trace = exception.getStackTrace();
            for (int i = 0; i < trace.length; ++i)
                streamWriter.write(dateString + " " + pid + "-" + tid + " E/" + tag + ": " + trace[i] + "\n");
        }
        // Flushing after each entry keeps already-written lines in the file if the process dies
        // soon after.
        streamWriter.flush();
    }

    /**
     * Same layout as error_write, with the level marker W/.
     */
    private void warning_write(String dateString, int pid, int tid, String tag, String message, Throwable exception) throws IOException {

        if (message != null) {
            streamWriter.write(dateString + " " + pid + "-" + tid + " W/" + tag + ": " + message + "\n");
            if (exception != null)
                streamWriter.write(exception.toString() + "\n");
        } else {
            if (exception == null)
                return;

            streamWriter.write(dateString + " " + pid + "-" + tid + " W/" + tag + ": " + exception + "\n");
            StackTraceElement[] trace = exception.getStackTrace();
            for (int i = 0; i < trace.length; ++i)
                streamWriter.write(dateString + " " + pid + "-" + tid + " W/" + tag + ": " + trace[i] + "\n");
        }
        streamWriter.flush();
    }

    /**
     * Same layout as error_write, with the level marker D/.
     */
    private void debug_write(String dateString, int pid, int tid, String tag, String message, Throwable exception) throws IOException {

        if (message != null) {
            streamWriter.write(dateString + " " + pid + "-" + tid + " D/" + tag + ": " + message + "\n");
            if (exception != null)
                streamWriter.write(exception.toString() + "\n");
        } else {
            if (exception == null)
                return;

            streamWriter.write(dateString + " " + pid + "-" + tid + " D/" + tag + ": " + exception + "\n");
            StackTraceElement[] trace = exception.getStackTrace();
            for (int i = 0; i < trace.length; ++i)
                streamWriter.write(dateString + " " + pid + "-" + tid + " D/" + tag + ": " + trace[i] + "\n");
        }
        streamWriter.flush();
    }

    /**
     * Prefers the external cache when external storage is mounted and otherwise uses internal
     * cache; getExternalCacheDir may return null, which the constructor and delete_logs both
     * handle.
     */
    private File getCachePath(Context context) {

        File cacheDir;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }

        return cacheDir;
    }

    /**
     * Synchronized because callers on any thread share the single SimpleDateFormat.
     */
    private synchronized String formatNow() {
        return dateFormat.format(System.currentTimeMillis());
    }

    private int getPID() {
        return android.os.Process.myPid();
    }

    private int getTID() {
        return android.os.Process.myTid();
    }

    // Returns the first stack frame after the frames belonging to this class.
    private StackTraceElement getCallerStackFrame() {

        // The first loop skips frames until it reaches one from this class, and the second skips
        // past that run of this class's frames. For [FileLog.getCallerStackFrame, FileLog.error,
        // App.onCreate] the index stops at 0, then at 2, and App.onCreate is returned. Nested
        // classes such as FileLog$DispatchQueue have a different name and are not skipped. If no
        // frame follows, null is returned.
        StackTraceElement[] elements = (new Throwable()).getStackTrace();
        String selfName = getClass().getName();

        int ii = 0;
        for (; ii < elements.length; ++ii) {
            if (elements[ii].getClassName().equals(selfName)) {
                break;
            }
        }
        for (; ii < elements.length; ++ii) {
            if (!elements[ii].getClassName().equals(selfName)) {
                break;
            }
        }

        return ii < elements.length ? elements[ii] : null;
    }
}
