/*
 * Maps fixed integer indices to Android resource identifiers by name, and reads string resources
 * by name, all against one stored Context. createInstance builds one process-wide instance from
 * the application context, and getInstance reads it back. Every lookup goes through
 * Resources.getIdentifier in the app's own package, where a result of 0 means no resource was
 * found.
 */
package com.talrifen.util;

import android.content.Context;
import android.util.Log;

public class ResourceUtils {
  private static final String LOG_TAG = new String("ResourceUtils");

  /**
   * Stays null until createInstance runs, so getInstance returns null before that call.
   */
  private static ResourceUtils INSTANCE = null;
  private Context context;

  public ResourceUtils(Context context) {
    this.context = context;
  }

  /**
   * Only the first call builds the instance; later calls return it unchanged and ignore their
   * context argument. The instance keeps getApplicationContext rather than the passed context, so
   * passing an Activity does not keep that Activity referenced.
   */
  public static synchronized ResourceUtils createInstance(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new ResourceUtils(context.getApplicationContext());
    }

    return INSTANCE;
  }

  public static synchronized ResourceUtils getInstance() {
    return INSTANCE;
  }

  /**
   * Picks a fixed resource name from the index and looks it up with define as the resource type,
   * so getResourceID(2, "layout") searches for a layout named talrifen_main. The result is 0 when
   * getIdentifier finds nothing, and also for an index with no case, which is logged first.
   */
  public int getResourceID(int index, String define) {
    int val = 0;

    // Cases 0 to 2 are literals and the rest are Constant values; Java requires all of them to be
    // distinct compile-time constants, so none of the Constant values can equal 0, 1 or 2.
    switch (index) {
      case 0:
        val = context.getResources().getIdentifier("talrifen_app", define, context.getPackageName());
        break;
      case 1:
        val = context.getResources().getIdentifier("native_activity", define, context.getPackageName());
        break;
      case 2:
        val = context.getResources().getIdentifier("talrifen_main", define, context.getPackageName());
        break;
      case Constant.LOADING_PLEASE_WAIT:
        val = context.getResources().getIdentifier("LoadingPleaseWait", define, context.getPackageName());
        break;
      case Constant.TALRIFEN_LAYOUT:
        val = context.getResources().getIdentifier("talrifen_layout", define, context.getPackageName());
        break;
      case Constant.SPLASH_PHONE_PORTRAIT:
        val = context.getResources().getIdentifier("splashimage_phone_portrait", define, context.getPackageName());
        break;
      case Constant.SPLASH_PHONE_LANDSCAPE:
        val = context.getResources().getIdentifier("splashimage_phone_landscape", define, context.getPackageName());
        break;
      case Constant.IDS_STRING106:
        val = context.getResources().getIdentifier("start_initialize", define, context.getPackageName());
        break;
      case Constant.IDS_STRING107:
        val = context.getResources().getIdentifier("check_license", define, context.getPackageName());
        break;
      case Constant.IDS_STRING108:
        val = context.getResources().getIdentifier("load_frameworkmodule", define, context.getPackageName());
        break;
      case Constant.IDS_STRING109:
        val = context.getResources().getIdentifier("load_extendmodule", define, context.getPackageName());
        break;
      case Constant.IDS_STRING110:
        val = context.getResources().getIdentifier("execute_frameworkscript", define, context.getPackageName());
        break;
      case Constant.IDS_STRING111:
        val = context.getResources().getIdentifier("load_application", define, context.getPackageName());
        break;
      case Constant.IDS_STRING112:
        val = context.getResources().getIdentifier("load_failapplication", define, context.getPackageName());
        break;
      case Constant.IDS_SPLASH_INIT_TALRIFEN:
        val = context.getResources().getIdentifier("Init_talrifen_engine", define, context.getPackageName());
        break;
      case Constant.IDS_SPLASH_LOAD_APPLICATION:
        val = context.getResources().getIdentifier("loading_application", define, context.getPackageName());
        break;
      case Constant.IDS_SPLASH_PREPARE_FRAMEWORK:
        val = context.getResources().getIdentifier("preparing_framework", define, context.getPackageName());
        break;
      case Constant.IDS_SPLASH_EXECUTE_FRAMEWORK:
        val = context.getResources().getIdentifier("executing_framework", define, context.getPackageName());
        break;
      case Constant.IDS_SPLASH_LOAD_BOOTSTRAPAPPLICATION:
        val = context.getResources().getIdentifier("load_bootstrap", define, context.getPackageName());
        break;
      default:
        Log.e(LOG_TAG, "getResourceID: resource not found. (type:" + define +", id:" + index + ")");
        break;
    }

    return val;
  }

  /**
   * Throws Resources.NotFoundException when no string resource has that name, because
   * getIdentifier then returns 0 and getString(0) cannot resolve it.
   */
  public String getStringFromResourceName(String name) {
    return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
  }

  /**
   * Does the same lookup, but any exception, including a missing resource, is logged and replaced
   * by defaultValue, which may itself be null.
   */
  public String getStringFromResourceName(String name, String defaultValue) {
    String val = null;

    try {
      val = getStringFromResourceName(name);
    } catch (Exception e) {
      Log.e(LOG_TAG, "resource not found (" + name + ")", e);
      val = defaultValue;
    }

    return val;
  }
}
