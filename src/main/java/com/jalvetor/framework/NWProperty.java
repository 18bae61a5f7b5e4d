/*
 * Mutable global configuration: storage paths, feature flags and server URLs. Only ROOT_PATH is
 * computed, once when Storage first loads; every other field starts empty or at a fixed default
 * and must be assigned at startup before anything reads it.
 */
package com.jalvetor.framework;

import android.os.Environment;

public class NWProperty {

	public static class Storage {
		
		/**
		 * Evaluated once, when the Storage class is first used.
		 */
		public static String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
		public static String LOCAL_BASE = "";
		public static String PATH_LOG = "";
		public static String PATH_DB = "";
		public static String PATH_DOWNLOAD = "";
		public static String PATH_IMG = "";
		public static String PATH_TEMP = "";
		public static String PATH_SIGN = "";
		public static String PATH_ASSETS = "";
		
		public static String FILE_DB = "";
		public static String FILE_SCHEME = "";
		public static String FILE_APK = "";
	}

	public static class Setting {
		public static boolean isBind = false;
		public static boolean isService = false;
		public static boolean isUpgrade = false;
		/**
		 * The only flag here that defaults to true.
		 */
		public static boolean isCapture = true;
		
		public static String OPTION_PRINT_YN = "";
		public static String OPTION_ALRAM_TYPE = "";
		
	}

	public static class Server {
		public static String URL = "";
		public static String URL_HOME = "";
		public static String URL_UPLOAD = "";
		public static String URL_APK = "";
	}

}
