/*
 * Watches display rotation and reports it to every loaded Talrifen application as a
 * "_setOrientation" system event, but only when the rotation changes. A lazily created singleton
 * picks one backend by platform level: a DisplayManager listener on API 17 and later, or a
 * sensor-driven OrientationEventListener before that. Both backends lead to updateOrientation,
 * which reads the current rotation from the WindowManager and compares it with the last code sent.
 */
package com.talrifen.util;

import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;

import java.util.Map;

public class ScreenOrientationListener {

  private static ScreenOrientationListener sInstance;
  /**
   * Starts at "-1", a value that no rotation maps to, so the first update always broadcasts.
   */
  private String mOrientation = "-1";
  /**
   * Set by the first startListener or stopListening call and never replaced after that. It must be
   * set before a backend runs, because both backends and updateOrientation read it.
   */
  private Context mAppContext;
  private ScreenOrientationListenerBackend mBackend;

  private ScreenOrientationListener() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      mBackend = new ScreenOrientationDisplayListener();
    } else {
      mBackend = new ScreenOrientationEventListener();
    }
  }

  public static ScreenOrientationListener getInstance() {
    if (sInstance == null) {
      sInstance = new ScreenOrientationListener();
    }
    return sInstance;
  }

  public void startListener(Context context) {
    if(mAppContext == null) {
      mAppContext = context;
    }
    mBackend.startListening();
  }

  public void stopListening(Context context) {
    if(mAppContext == null) {
      mAppContext = context;
    }
    mBackend.stopListening();
  }

  /**
   * The codes sent are "0" for ROTATION_0, "3" for ROTATION_90, "1" for ROTATION_180 and "2" for
   * ROTATION_270. For example, turning from 0 to 90 degrees changes the code from "0" to "3", and
   * "3" is sent once to each application; further callbacks at 90 degrees send nothing.
   */
  private void updateOrientation() {
    String oldOrientation = mOrientation;
    int rotation = ((WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay().getRotation();
    switch (rotation) {
      case Surface.ROTATION_0:
        mOrientation = "0";
        break;
      case Surface.ROTATION_90:
        mOrientation = "3";
        break;
      case Surface.ROTATION_180:
        mOrientation = "1";
        break;
      case Surface.ROTATION_270:
        mOrientation = "2";
        break;
      default:
        throw new IllegalStateException("Display.getRotation() shouldn't return that value");
    }

    if (!oldOrientation.equals(mOrientation)) {
      Map<String, TalrifenApplication> apps = Talrifen.getInstance().getApplications();
      for (String key : apps.keySet()) {
        TalrifenApplication app = apps.get(key);
          app.sendSystemEvent("_setOrientation", mOrientation);
      }
    }
  }

  private interface ScreenOrientationListenerBackend {
    void startListening();
    void stopListening();
  }

  private class ScreenOrientationDisplayListener
      implements ScreenOrientationListenerBackend, DisplayManager.DisplayListener {

    @Override
    public void onDisplayAdded(int id) {
    }

    @Override
    public void onDisplayRemoved(int id) {
    }

    @Override
    public void onDisplayChanged(int id) {
      updateOrientation();
    }

    /**
     * With a null handler, DisplayManager delivers the callbacks on the Looper of the thread that
     * calls startListener.
     */
    @Override
    public void startListening() {
      ((DisplayManager) mAppContext.getSystemService(Context.DISPLAY_SERVICE))
          .registerDisplayListener(this, null);
    }

    @Override
    public void stopListening() {
      ((DisplayManager) mAppContext.getSystemService(Context.DISPLAY_SERVICE))
          .unregisterDisplayListener(this);
    }
  }

  private class ScreenOrientationEventListener implements ScreenOrientationListenerBackend {
    OrientationEventListener orientationEventListener;

    @Override
    public void startListening() {
      // The listener is built once and reused, so repeated start and stop cycles enable and
      // disable the same object.
      if (orientationEventListener == null) {
        orientationEventListener = new OrientationEventListener(mAppContext, SensorManager.SENSOR_DELAY_NORMAL) {
          @Override
          public void onOrientationChanged(int i) {
            // The sensor angle i is ignored. Readings arrive often, but updateOrientation sends an
            // event only when the display rotation code differs from the last one.
            updateOrientation();
          }
        };
      }
      orientationEventListener.enable();
    }

    @Override
    public void stopListening() {
      orientationEventListener.disable();
    }
  }
}
