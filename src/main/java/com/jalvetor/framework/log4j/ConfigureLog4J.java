package com.jalvetor.framework.log4j;

import android.util.Log;

import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Points log4j's root logger, which NWLog.e writes to, at one log file.
 */
public class ConfigureLog4J {

	/**
	 * The root logger appends to filePath, each line laid out by pattern (a log4j PatternLayout).
	 * Appenders set by an earlier call are removed, so lines are not written twice.
	 */
	public static void configure(String filePath, String pattern) {
		Logger root = Logger.getRootLogger();
		root.removeAllAppenders();
		try {
			root.addAppender(new FileAppender(new PatternLayout(pattern), filePath, true));
		} catch (IOException e) {
			Log.e("ConfigureLog4J", "can not open log file " + filePath, e);
		}
	}
}
