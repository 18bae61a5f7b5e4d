/*
 * Shared constants for the framework: request codes for camera, album, crop and barcode results;
 * JSON result keys with their success and error values; and the Message.what codes that async
 * tasks send to UI handlers. NumberPadConfig is mutable static state shared by every caller.
 */
package com.jalvetor.framework;

public class NWConf {
	public static final int CROP_FROM_CAMERA = 2;
	public static final int PICK_FROM_CAMERA = 0;
	public static final int PICK_FROM_ALBUM = 1;
	public static final int BARCODE_SCAN_CODE = 600;



	/**
	 * Key names under which a JSON response carries its result code and message.
	 */
	public static class JsonCode{
		/**
		 * json return msg value
		 */
		public final static String RETURN_CODE = "RETURN_CODE";
		public final static String RETURN_MSG = "RETURN_MSG";

		/**
		 * 생성자 JsonCode
		 */
		private JsonCode(){

		}
	}

	/**
	 * Codes are Strings, so compare them with equals against the RETURN_CODE value, not as
	 * numbers.
	 */
	public static class ReturnCode{
		/**
		 * 성공: 200
		 * 에러: 500
		 */
		public final static String SUCCESS = "200";
		public final static String ERR = "500";

		/**
		 * 생성자 ReturnCode
		 */
		private ReturnCode(){

		}
	}





	// Numberpad initPropery
	public static class NumberPadConfig {
		/**
		 * Plain static fields: one number-pad setup overwrites the previous one, and they start as
		 * empty strings.
		 */
		public static String callbackEvent = "";
		public static String targetElement = "";
		public static String inputTextValue = "";
	}


	// UI 핸들러
	public static class HandlerConfig {
		/**
		 * Message.what codes for UI handlers. AsyncHttpLoader2 sends HTTP_SUCCESS_WV_JSON and
		 * AsyncMultiFileUploader sends FILEUPLOAD_SUCCESS for each file and HTTP_ERROR when one fails.
		 */
		public final static int HTTP_ERROR = 701;
		public final static int HTTP_SUCCESS_WV_JSON = 700;
		public final static int HTTP_SUCCESS_FILE_CHECK = 702;
		
		/**
		 * Some of these values reuse numbers from the request codes above (600 for SELECT_CAPTURE
		 * and BARCODE_SCAN_CODE), so they are distinct only within their own handler switch.
		 */
		public final static int BULK_INSERT_START = 302;
		public final static int BULK_INSERT_END = 303;

		public final static int FILE_DOWNLOAD_START = 304;
		public final static int FILE_DOWNLOAD_END = 305;
		
		public final static int FILEDOWN_SUCCESS = 1000;
		public final static int FILEUPLOAD_SUCCESS = 1001;
		
		public final static int SYNC_START = 300;
		public final static int SYNC_PROGRESS = 301;
		
		public final static int MAIN_MENU_ONOFF = 400;
		public final static int MAIN_MENU_CLICK = 401;
		public final static int SELECT_TIME = 801;
		public final static int SELECT_DATE = 800;
		public final static int ROOM_ACT_CLOSE = 901;
		
		public final static int POPUP_ACT_CLOSE = 900;
		public final static int POPUP_ACT_RESULT = 500;
		
		public final static int SELECT_CAPTURE = 600;
		public final static int SAVE_SIGN_IMG = 601;


	}
}
