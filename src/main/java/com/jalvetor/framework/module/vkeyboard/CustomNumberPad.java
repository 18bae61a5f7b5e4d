/*
 * Manages an on-screen number pad placed under a web view. An instance loads a Keyboard from XML,
 * binds it to a CustomKeyboardView found in the activity layout, and attaches a NumberPadListener
 * that turns key presses into script calls on the web view. Call the constructor with an XML id
 * first, then setView, then init, because init dereferences both mKeyboard and mKeyboardView. The
 * static show and hide reset the shared NWConf.NumberPadConfig fields. They then post layout
 * changes to the front of one shared Handler's queue, which either shrinks the web view to end at
 * the pad's top or restores it to full size.
 */
package com.jalvetor.framework.module.vkeyboard;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.jalvetor.framework.NWConf;
import com.jalvetor.framework.custom.webview.NWWebview;
import com.jalvetor.framework.util.NWDeviceUtil;

public class CustomNumberPad {

    public static boolean vibrate = false;

    public Keyboard mKeyboard;
    public CustomKeyboardView mKeyboardView;

    // hander.postAtFrontOfQueue
    private static Handler mHandler = new Handler();

    /**
     * Leaves mKeyboard null, so init would hand a null keyboard to the view.
     */
    public CustomNumberPad() {};

    public CustomNumberPad(Activity targetActivity, int keyboardXmlId) {
      mKeyboard = new Keyboard(targetActivity, keyboardXmlId);
    }

    /**
     * 뷰 초기화
     * @param act
     * @param viewId
     */
    public void setView(Activity act, int viewId) {
      mKeyboardView = (CustomKeyboardView) act.findViewById(viewId);
    }

    public void init(Activity targetActivity, final WebView webview) {
      mKeyboardView.setKeyboard(mKeyboard);
      mKeyboardView.setPreviewEnabled(false);
      mKeyboardView.setOnKeyboardActionListener(new NumberPadListener(targetActivity, webview));
    }

    /**
     * 키패드 표시
     */
    public static void show(final Context ctx, final String targetElement, final NWWebview nweb, final int keyboardTop) {

        NWConf.NumberPadConfig.targetElement = targetElement;
        NWConf.NumberPadConfig.callbackEvent = "";
        NWConf.NumberPadConfig.inputTextValue = "";
        mHandler.postAtFrontOfQueue(new Runnable() {
          @Override
          public void run() {

              NWDeviceUtil.getDeviceSizeHeight(ctx);
              // getTop is measured within the pad's parent, so giving the web view this height
              // makes the page end exactly where the pad begins; before layout it is 0.
              int padTop = nweb.customNumberPad.mKeyboardView.getTop();
              ViewGroup.LayoutParams param = nweb.getLayoutParams();
              param.height = padTop;
              nweb.setLayoutParams(param);
              nweb.customNumberPad.mKeyboardView.setVisibility(View.VISIBLE);
              nweb.invalidate();
              nweb.bringToFront();
          }
        });
    }

    /**
     * 키패드 숨김
     * @param ctx
     * @param nweb
     */
    public static void hide(final Context ctx, final NWWebview nweb) {

        NWConf.NumberPadConfig.targetElement = "";
        NWConf.NumberPadConfig.callbackEvent = "";
        NWConf.NumberPadConfig.inputTextValue = "";
        mHandler.postAtFrontOfQueue(new Runnable() {
          @Override
          public void run() {
              // Filling the parent in both directions undoes the height set by show, and INVISIBLE
              // hides the pad while keeping its layout space.
              LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
              nweb.setLayoutParams(param);
              nweb.customNumberPad.mKeyboardView.setVisibility(View.INVISIBLE);
              nweb.invalidate();
              nweb.bringToFront();
          }
      });
    }

    /**
     * 키패드 노출 여부.
     */
    public static boolean isShow(NWWebview nweb) {
        // A null web view or pad gives false, but mKeyboardView must already be set or the
        // visibility check fails.
        return nweb != null && nweb.customNumberPad != null && (nweb.customNumberPad.mKeyboardView.getVisibility() == View.VISIBLE);
    }
}
