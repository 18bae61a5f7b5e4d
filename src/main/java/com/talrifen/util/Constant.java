/*
 * Holds the shared constant values the rest of the program compares against and passes around.
 * These include event callback names, timer and request ids, keyboard and IME message codes, input
 * modes, string resource ids, and the tag and file names used when reading configuration and
 * archives. Every member is public static final and there are no methods, so there is no state to
 * set up and no call order to keep. The String members made with new String(...) are not
 * compile-time constants, so any test against them must use equals rather than ==.
 */
package com.talrifen.util;

//Constant Group
public class Constant
{
	/**
	 * These two values are Android resource type names, the form taken by the defType argument of
	 * Resources.getIdentifier. ID_DEFTYPE is a literal, while ID further down is a new String with
	 * the same text, so ID_DEFTYPE == ID is false and only equals matches them.
	 */
	public static final String ID_DEFTYPE = "id";
	public static final String STRING_DEFTYPE = "string";
	
	/**
	 * 8192 is 2 to the 13th, or 8 KiB.
	 */
	public static final int BUF_SZ = 8192;
	
	//android view type (1:nativeactivity, 2:mainview)
	public static final int ID_NATIVEACTIVITY_TYPE = 1;	
	public static final int ID_MAIN_VIEW_TYPE = 2;
	
	//Scan Result
	public static final String ONSCANRESULT = "_onscanresult";
	
	//xpush subscribe result (success, error)
	public static final String ONSUCCESS = "_onsuccess";
	/**
	 * The callback names in this block are plain literals, so they are compile-time constants. The
	 * compiler copies their text into each class that reads them, so changing one needs those
	 * classes rebuilt too.
	 */
	public static final String ONERROR = "_onerror";
	public static final String ONRECVERROR = "_onrecverror";
	
	//xpush subscribe result
	public static final String ONSUBSCRIBERESULT = "_onsubscriberesult";
	
	//xpush send message (success, error)
	public static final String ONSENDMESSAGE = "_onsendmessage";
	
	//xpush message success
	public static final String ONRECVSUCCESS = "_onrecvsuccess";
	
	//xpush recv message
	public static final String ONRECVDATA ="_onrecvdata";
	
	//xpush recv message
	public static final String ONRECVMESSAGE = "_onrecvmessage";
	
	//xpush read message list
	public static final String ONREADMESSAGELIST = "_onreadmessagelist";
	
	//xpush delete message
	public static final String ONDELETEMESSAGE = "_ondeletemessage";
	
	//mediasource capture event
	public static final String ONCAPTURE = "_oncapture";
	public static final String ONPLAY = "_onplay";
	public static final String ONSTOP = "_onstop";
	public static final String ONCLOSE = "_onclose";
	
	//bluetooth device event
	public static final String ONCHARACTERISTICCHANGED = "_oncharacteristicchanged";
	
	// plugin event
	public static final String ONPLUGINEVENT = "_on_plugin_event";

	//init splash dialog type
	public static final int INIT_LOADING_DIALOG_TYPE = 0;
	
	//starting app dialog type
	public static final int START_LOADING_DIALOG_TYPE = 1;
	
	//layout type (0:start or application, 4:nexacrolayout)
	public static final int LAYOUT_NEXACROAPP_TYPE = 0;
	/**
	 * Only 0 and 4 are defined as layout values, so a check on layout type must compare for
	 * equality rather than test a range.
	 */
	public static final int TALRIFEN_LAYOUT = 4;
	
	/**
	 * Rotations are quarter-turn steps rather than degrees, so degrees equal value times 90;
	 * ROTATION_270 = 3 gives 270.
	 */
	public static final int ROTATION_0 = 0;
	public static final int ROTATION_90 = 1;
	public static final int ROTATION_180 = 2;
	public static final int ROTATION_270 = 3;
	
	/**
	 * All timer ids here are negative and distinct, so a new fixed timer id must not reuse any of
	 * these values.
	 */
	public static final int TIMERID_WEBBROWSER = -10002;
	public static final int TIMERID_FLING = -10003;
	public static final int TIMERID_FLINGEND = -10004;
	public static final int TIMERID_PUSHID1 = -10005;
	public static final int TIMERID_PUSHID2 = -10006;
	public static final int TIMERID_REDRAWTIMER = -10008;

	//selection handle location
	public static final int SELECTION_HANDLE_MIDDLE = 0;
	public static final int SELECTION_HANDLE_LEFT = 1;
	public static final int SELECTION_HANDLE_RIGHT = 2;
	/**
	 * LEFT_RIGHT equals LEFT | RIGHT (1 | 2 = 3), but ALL is 4, not the OR of the others, so treat
	 * these as separate values and not as bit flags.
	 */
	public static final int SELECTION_HANDLE_LEFT_RIGHT = 3;
	public static final int SELECTION_HANDLE_ALL = 4;
	
	//preview landscape mode or portrait mode (0:LAND_SET_VIEW, 1:PORT_SET_VIEW_MODE)
	public static final int LAND_SET_VIEW_MODE = 0;
	public static final int PORT_SET_VIEW_MODE = 1;
	/**
	 * WEBVIEW mode takes 2, after the two modes listed in the group comment.
	 */
	public static final int WEBVIEW_SET_VIEW_MODE = 2;
	
	//activity request codes
	public static final int CAMERA_REQUESTCODE = 1005;
	/**
	 * Request codes identify which started activity a result belongs to, so each value here must
	 * stay unique among the codes one activity uses.
	 */
	public static final int FILEUPLOAD_REQUESTCODE = 1006;
	public static final int FILEDIALOG_REQUESTCODE = 1007;
	public static final int IMAGEPICKER_REQUESTCODE = 1008;
	
	//webview request codes
	public static final int WEBVIEW_FILE_CHOOSER = 2004;
	/**
	 * The webview codes 2004 and 2005 sit apart from the 1005–1008 activity codes, so results from
	 * the two groups cannot be confused.
	 */
	public static final int WEBVIEW_PERMISSIONS_REQUEST_CODE = 2005;

	//unicode key codes (8~127)
	public static final int VK_BACK = 0x08;
	/**
	 * BACK, TAB, ENTER, ESCAPE and SPACE have the same numbers as the ASCII control and space
	 * characters (0x08, 0x09, 0x0d, 0x1b, 0x20).
	 */
	public static final int VK_TAB = 0x09;
	public static final int VK_ENTER = 0x0d;
	public static final int VK_SHIFT = 0x10;
	public static final int VK_ESCAPE = 0x1b;
	public static final int VK_SPACE = 0x20;
	/**
	 * The arrow codes 0x25–0x28 equal the character codes of '%', '&', '\'' and '('; DELETE 0x2e
	 * equals '.', so a bare int alone cannot tell a key from a typed character.
	 */
	public static final int VK_LEFT = 0x25;
	public static final int VK_UP = 0x26;
	public static final int VK_RIGHT = 0x27;
	public static final int VK_DOWN = 0x28;
	public static final int VK_DELETE = 0x2e;
	
	// windows message codes
	public static final int WM_KEYDOWN = 0x0100;
	/**
	 * KEYUP and CHAR follow KEYDOWN by one and two (0x0101, 0x0102), and the three IME composition
	 * codes follow each other the same way at 0x010D–0x010F.
	 */
	public static final int WM_KEYUP = 0x0101;
	public static final int WM_CHAR = 0x0102;
	public static final int WM_IME_STARTCOMPOSITION = 0x010D;
	public static final int WM_IME_ENDCOMPOSITION = 0x010E;
	public static final int WM_IME_COMPOSITION = 0x010F;
	public static final int WM_IME_NOTIFY = 0x0282;
	public static final int WM_IME_CHAR = 0x0286;

	// composition flags
	public static final int GCS_COMPREADSTR = 0x0001;
	/**
	 * Each composition flag is a single bit, so flags combine with | and are tested with &; for
	 * example GCS_COMPSTR | GCS_CURSORPOS is 0x0088, and (0x0088 & GCS_RESULTSTR) is 0.
	 */
	public static final int GCS_COMPREADATTR = 0x0002;
	public static final int GCS_COMPREADCLAUSE = 0x0004;
	public static final int GCS_COMPSTR = 0x0008;
	public static final int GCS_COMPATTR = 0x0010;
	public static final int GCS_COMPCLAUSE = 0x0020;
	public static final int GCS_CURSORPOS = 0x0080;
	public static final int GCS_DELTASTART = 0x0100;
	public static final int GCS_DELCOMPSINGTEXT = 0x0200;
	public static final int GCS_RESULTSTR = 0x0800;
	public static final int GCS_RESULTCLAUSE = 0x1000;
	
	//input mode (0:none, 1:native, 2:alpha, 3:alpha_full, 4:hangul, 5:hangul_full, 6:kana, 7:kana_full, 8:hiragana, 9:direct, 10:password)
	public static final int CY_IMM_NONE = 0;
	/**
	 * Input modes run from 0 to 10 in the order given in the group comment, one value per mode.
	 */
	public static final int CY_IMM_NATIVE = 1;
	public static final int CY_IMM_ALPHA = 2;
	public static final int CY_IMM_ALPHA_FULL = 3;
	public static final int CY_IMM_HANGUL = 4;
	public static final int CY_IMM_HANGUL_FULL = 5;
	public static final int CY_IMM_KANA = 6;
	public static final int CY_IMM_KANA_FULL = 7;
	public static final int CY_IMM_HIRA = 8;
	public static final int CY_IMM_DIRECT = 9;
	public static final int CY_IMM_PASSWORD = 10;
	
	//input type
	public static final int CY_INPUT_NONE = 0;
	/**
	 * The input types are 0, 2 and 4, not consecutive values, so compare them for equality.
	 */
	public static final int CY_INPUT_NUMBER = 2;
	public static final int CY_INPUT_MASK = 4;
	
	/**
	 * The context menu command ids are consecutive, from CUT = 40004 up to SELECTWORD = 40009,
	 * which is CUT + 5.
	 */
	public static final int CY_EDIT_CONTEXTMENU_CUT = 40004;
	public static final int CY_EDIT_CONTEXTMENU_COPY = 40005;
	public static final int CY_EDIT_CONTEXTMENU_PASTE = 40006;
	public static final int CY_EDIT_CONTEXTMENU_DELETE = 40007;
	public static final int CY_EDIT_CONTEXTMENU_SELECTALL = 40008;
	public static final int CY_EDIT_CONTEXTMENU_SELECTWORD = 40009;
	
	
	// custom string id
	public static final int IDS_STRING106 = 106;
	/**
	 * These ids are plain integer keys for custom strings, and each value equals the number in its
	 * name.
	 */
	public static final int IDS_STRING107 = 107;
	public static final int IDS_STRING108 = 108;
	public static final int IDS_STRING109 = 109;
	public static final int IDS_STRING110 = 110;
	public static final int IDS_STRING111 = 111;
	public static final int IDS_STRING112 = 112;
	/**
	 * The splash message ids are not consecutive (203, 204, 208, 209, 301), so they cannot be
	 * walked in a loop.
	 */
	public static final int IDS_SPLASH_INIT_TALRIFEN = 203;
	public static final int IDS_SPLASH_LOAD_APPLICATION = 204;
	public static final int IDS_SPLASH_PREPARE_FRAMEWORK = 208;
	public static final int IDS_SPLASH_EXECUTE_FRAMEWORK = 209;
	public static final int IDS_SPLASH_LOAD_BOOTSTRAPAPPLICATION = 301;
	
	//splash image type
	public static final int SPLASH_PHONE_PORTRAIT = 5;
	/**
	 * Splash image types 5 and 6 follow the dialog types 0 and 1 and come before the loading type
	 * 3 below.
	 */
	public static final int SPLASH_PHONE_LANDSCAPE = 6;
	
	//loading please wait... type
	public static final int LOADING_PLEASE_WAIT = 3;
	
	//Native Accessibility event type
	public static final int TYPE_VALUE_CHANGE = 0x00010000;
	/**
	 * The three accessibility types share the high 16 bits 0x0001 and differ only in the low part:
	 * 0, 1 and 2.
	 */
	public static final int TYPE_ACC_NODE_CREATE = 0x00010001;
	public static final int TYPE_ACC_NODE_DESTROY = 0x00010002;
	
	//nativeactivity gesture type (doubletap, longpress)
	public static final int DROID_GESTURE_DBTAP = 0x1101;
	/**
	 * The two gesture codes are adjacent: 0x1101 = 4353 and 0x1102 = 4354.
	 */
	public static final int DROID_GESTURE_LONGPRESS = 0x1102;
	
	//talrifen view focus (gain, lost)
	public static final int DROID_NEXACROVIEW_GAIN_FOCUS = 0xaa03;
	/**
	 * The focus codes are 0xaa03 = 43523 and 0xaa04 = 43524, one apart.
	 */
	public static final int DROID_NEXACROVIEW_LOST_FOCUS = 0xaa04;
	
	// talrifen string constant
	public static final String TALRIFEN_NAME = new String("talrifen");
	/**
	 * Each new String(...) makes a separate object, so for example TALRIFEN_NAME == "talrifen" is
	 * false while TALRIFEN_NAME.equals("talrifen") is true.
	 */
	public static final String TALRIFEN_VERSION = new String("17.1");
	public static final String TALRIFEN_PRODUCTNAME = new String("talrifen platform 17");
	public static final String PLUGIN_CONFIG = new String("plugin-config");
	public static final String PLUGIN = new String("plugin");
	public static final String VIEW = new String("view");
	public static final String NAME = new String("name");
	public static final String CLASS = new String("class");
	public static final String TYPEDEFINITION = new String("TypeDefinition");
	public static final String UPDATE = new String("Update");
	public static final String ITEM = new String("Item");
	public static final String OS = new String("Os");
	public static final String DEVICE = new String("Device");
	public static final String RESOURCE = new String("Resource");
	public static final String ERRORDEFINE = new String("ErrorDefine");
	public static final String INFO = new String("Info");
	public static final String CATEGORY = new String("Category"); 
	public static final String DATA = new String("Data");
	public static final String LANGUAGE = new String("Language");
	public static final String ERRORS = new String("Errors");
	public static final String ERROR = new String("Error");
	public static final String WARNINGS = new String("Warnings");
	public static final String WARNING = new String("Warning");
	
	/***********************
	 * talrifen-config.xml[START]
	*************************/
	public static final String CONFIG = new String("talrifen-config");
	/**
	 * XML element and attribute names are case-sensitive, so each tag name here must match the
	 * file's spelling exactly when compared with equals.
	 */
	public static final String APPLICATION = new String("application");
	public static final String DIALOG_POSITION = new String("dialog-position");
	/**
	 * THEME_LOWERCASE ("theme") and THEME ("Theme") differ only by case. equals tells them apart,
	 * but equalsIgnoreCase would match both.
	 */
	public static final String THEME_LOWERCASE = new String("theme");
	public static final String STYLE = new String("style");
	
	public static final String FILE_LOGGING = new String("file-logging");
	public static final String LOGLEVEL = new String("loglevel");
	public static final String TRACEMODE = new String("tracemode");
	public static final String TRACEDURATION = new String("traceduration");
	
	public static final String NOTIFICATION = new String("notification");
	public static final String ENABLE = new String("enable");
	public static final String HANDLER = new String("handler");
	public static final String UI_HANDLER = new String("ui-handler");
	public static final String PROJECT_ID = new String("project-id");
	public static final String PROJECT_NUMBER = new String("project-number");
	public static final String API_KEY = new String("api-key");
	public static final String UPDATOR = new String("updator");
	public static final String FORCE = new String("force");
	public static final String CANCELABLE = new String("cancelable");
	public static final String RESTART = new String("restart");
	public static final String QUIET = new String("quiet");
	public static final String ERRORMSG = new String("errormsg");
	
	public static final String XPUSH_SERVER = new String("xpush-server");
	public static final String HOST = new String("host");
	public static final String PORT = new String("port");
	public static final String REQUEST_MISSING_MESSAGE = new String("request-missing-message");
	
	public static final String SENDER_ID = new String("sender-id");
	
	public static final String LOG = new String("log");
	public static final String FILEPATH = new String("filepath");
	public static final String FILESIZE = new String("filesize");
	/**
	 * The tag text is "backupfilecount", not "filecount", so a lookup with this constant matches
	 * only the longer name.
	 */
	public static final String FILECOUNT = new String("backupfilecount");
	
	public static final String APP_FILES = new String("app-files");
	public static final String THEME_FILES = new String("theme-files");
	
	public static final String SYSTEMTYPE = new String("systemtype");
	public static final String URL = new String("url");
	public static final String UPDATEURL = new String("updateurl");
	public static final String RESOURCES = new String("resources");
	public static final String TIMEOUT = new String("timeout");
	public static final String RETRY = new String("retry");
	public static final String AUTOUPDATE = new String("autoupdate");
	
	public static final String ENGINEURL = new String("engineurl");
	public static final String ENGINESETUPKEY = new String("enginesetupkey");
	public static final String ENGINEVERSION = new String("engineversion");

	public static final String TYPE = new String("type");
	public static final String FILE = new String("file");
	public static final String TARGETPATH = new String("targetpath");
	
	public static final String VERSION = new String("version");
	public static final String FAILPASS = new String("failpass");
	public static final String UPDATETYPE = new String("updatetype");

	/**
	 * ID has the same text as ID_DEFTYPE but is a different object, so only equals treats them as
	 * equal.
	 */
	public static final String ID = new String("id");
	public static final String ERRORSTART = new String("errorstart");
	public static final String ERROREND = new String("errorend");
	public static final String WARNINGSTART = new String("warningstart");
	public static final String WARNINGEND = new String("warningend");
	public static final String MSG = new String("msg");
	
	public static final String ARCHIVE_FILENAME = new String("archive-filename");
	public static final String PATH = new String("path");
	
	/**
	 * The extension names are stored without a leading dot, so a dot must be added when building
	 * or matching a file name.
	 */
	public static final String XFDL = new String("xfdl");
	public static final String XADL = new String("xadl");

	public static final String SIZE = new String("size");
	public static final String TALRIFEN_HYBRIDAPP = new String("TALRIFEN-HybridApp");
	
	public static final String DEFAULT = new String("default");
	public static final String ALL = new String("all");
	public static final String COMMON = new String("common");
	/***********************
	 * talrifen-config.xml[END]
	*************************/
	
	//talrifen strings
	public static final String MODULE = new String("Module");
	public static final String ENGINE = new String("Engine");
	public static final String OBJECT = new String("Object");
	public static final String THEME = new String("Theme");
	public static final String IMAGE = new String("Image");
	
	/**
	 * TYPE_RESOURCE and RESOURCE both hold "Resource". They compare equal with equals but are
	 * different objects.
	 */
	public static final String TYPE_RESOURCE = new String("Resource");
	/**
	 * Both paths end with "/", so a file name can be appended directly: FONT_RESOURCE + "a.ttf"
	 * gives "_resource_/_font_/a.ttf".
	 */
	public static final String THEME_RESOURCE = new String("_resource_/_theme_/");
	public static final String FONT_RESOURCE = new String("_resource_/_font_/");
	public static final String HYBRID = new String("Hybrid");
	
	/**
	 * The language names are all lower case, so a match made with equals fails on "Korean" or
	 * "ENGLISH".
	 */
	public static final String KOREAN = new String("korean");
	public static final String ENGLISH = new String("english");
	public static final String JAPAN = new String("japan");
	
	//archive and bootstrap file
	public static final String BOOTSTRAP_FILENAME = new String("start.json");
	/**
	 * The three bootstrap names share the base "start" and differ in suffix or extension: .json,
	 * _android.json and .tmp.
	 */
	public static final String BOOTSTRAP_ANDROID_FILENAME = new String("start_android.json");
	public static final String BOOTSTRAP_TEMPORARY_FILENAME = new String("start.tmp");
	
	//hybridapp archive files
	public static final String REGISTRY_JAVASCRIPT_FILE = new String("Archive_Files_Registry.js");
	/**
	 * Archive file names mix capitalised and lower-case forms, so any lookup must use the exact
	 * spelling shown.
	 */
	public static final String ARCHIVEFILES_JAVASCRIPT_FILE = new String("archivefiles.js");	
	public static final String RESOURCE_INFO_FILE = new String("resource.xml");
	public static final String INCLUDE_LIST_FILE = new String("Include_Files.txt");
	
	//hybridapp extension properties
	public static final String LOCAL_PATH_MARK = new String("<%=local_Path%>");
	
	//assets directory
	public static final String ASSETS_ARCHIVE_DIRNAME = new String("archive");
	/**
	 * The assets directory names have no trailing separator, unlike THEME_RESOURCE and
	 * FONT_RESOURCE.
	 */
	public static final String ASSETS_TALRIFEN_DIRNAME = new String("talrifen");
	
	/**
	 * TRUE and FALSE are lower-case text. TRUE.equals("TRUE") is false, while
	 * Boolean.parseBoolean("TRUE") returns true, so the two kinds of test can disagree.
	 */
	public static final String TRUE = new String("true");
	public static final String FALSE = new String("false");

}
