package com.talrifen.util;

/**
 * The platform's logger. Every entry goes through FileLog, which writes it to Logcat and, when
 * file logging is on in the config, to the day's log file. Until FileLog has been created the
 * entries go to Logcat alone. FileLog knows no info or verbose level, so i and v entries are
 * written as debug entries.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String message) {
        FileLog log = FileLog.getInstance();
        if (log != null) {
            log.debug(tag, message);
        } else {
            android.util.Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        FileLog log = FileLog.getInstance();
        if (log != null) {
            log.debug(tag, message);
        } else {
            android.util.Log.i(tag, message);
        }
    }

    public static void v(String tag, String message) {
        FileLog log = FileLog.getInstance();
        if (log != null) {
            log.debug(tag, message);
        } else {
            android.util.Log.v(tag, message);
        }
    }

    public static void w(String tag, String message) {
        FileLog log = FileLog.getInstance();
        if (log != null) {
            log.warning(tag, message);
        } else {
            android.util.Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        FileLog log = FileLog.getInstance();
        if (log != null) {
            log.error(tag, message);
        } else {
            android.util.Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable exception) {
        FileLog log = FileLog.getInstance();
        if (log != null) {
            log.error(tag, message, exception);
        } else {
            android.util.Log.e(tag, message, exception);
        }
    }
}
