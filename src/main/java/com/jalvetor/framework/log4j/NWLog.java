/*
 * Static helpers send messages to Android logcat, with debug and info output gated by a constant
 * flag. The error methods write the full stack trace text to logcat under a fixed tag. They then
 * pass the message and exception to a log4j Logger, which is looked up on each call.
 */
package com.jalvetor.framework.log4j;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class NWLog {
	private static final String TAG = "jalvetor";

    // Switch for debug/info log output.
    private static final boolean BOOL_LOG = true;

    /**
     * Reassigned on each e call, so it holds whichever logger was used last.
     */
    private static Logger logger;

    public static void d(String message){
        if(BOOL_LOG) Log.d(TAG, message);
    }

    public static void d(String tag, String message){
        if(BOOL_LOG) Log.d(tag, message);
    }

    public static void i(String tag, String message){
        if(BOOL_LOG) Log.i(tag, message);
    }


	/**
	 *
	 *
	 * Log4J
	 */
	public static void e(String msg, Exception e) {
		Log.e(TAG, ""+getStackTrace(e));
		e.printStackTrace();
        logger = Logger.getLogger(NWLog.class);

		logger.error(msg, e);
	}

	public static void e(Class<?> cls, String msg, Exception e) {
		Log.e(TAG, ""+getStackTrace(e));
        logger = Logger.getLogger(cls);

		logger.error(msg, e);
	}

	public static void saveServer(String msg) {
		Log.i(TAG, msg);
	}



	public static void saveImage(String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * Prints the trace into an in-memory StringWriter and returns its accumulated text.
	 */
	public static String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }
}
