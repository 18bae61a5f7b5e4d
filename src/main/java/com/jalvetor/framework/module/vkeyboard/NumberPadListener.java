/*
 * Turns number pad key presses into JavaScript calls on a web view and keeps the typed text in the
 * shared NWConf.NumberPadConfig.inputTextValue. Each key vibrates briefly. Codes 66, 67, 61, 73
 * and 173 hide the pad, delete a character, move to the next or previous field, or start a scan.
 * Any other code appends the character its KeyEvent maps to. Values are escaped before they go
 * into single-quoted script arguments, and the other listener callbacks do nothing.
 */
package com.jalvetor.framework.module.vkeyboard;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.jalvetor.framework.NWConf;
import com.jalvetor.framework.log4j.NWLog;

public class NumberPadListener implements KeyboardView.OnKeyboardActionListener {
    private Activity mTargetActivity;
    private WebView wv;

    public NumberPadListener(Activity activity, WebView wv) {
      mTargetActivity = activity;
      this.wv = wv;
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {

      Vibrator vibrator = (Vibrator) mTargetActivity.getSystemService(Context.VIBRATOR_SERVICE);
      // Vibrates for 50 milliseconds on every key press, before the key is handled.
      vibrator.vibrate(50);

      long eventTime = System.currentTimeMillis();
      // The event is never dispatched; it only maps primaryCode to a character through getNumber
      // in the last branch.
      KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, primaryCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

      // 키패드 입력시 발생 이벤트(닫기, 삭제, 다음, 이전)

      //키보드 숨기기
      if(primaryCode == 66){
        //숨기기
        NWLog.d("keypad", "키보드 숨김 클릭");
        // Clears all three shared fields before the page is told to hide, so the next show starts
        // empty.
        NWConf.NumberPadConfig.inputTextValue = "";
        NWConf.NumberPadConfig.callbackEvent = "";
        NWConf.NumberPadConfig.targetElement = "";
        wv.loadUrl("javascript:$.NWKeyPad.hide();");

      }else
      // 삭제
      if(primaryCode==67){
        NWLog.d("keypad", "삭제");
        // Empty text stays empty; otherwise the last character is dropped, so "123" becomes "12"
        // and del receives the whole remaining value.
        if (NWConf.NumberPadConfig.inputTextValue.length() > 0) {
          NWConf.NumberPadConfig.inputTextValue = NWConf.NumberPadConfig.inputTextValue.substring(0,NWConf.NumberPadConfig.inputTextValue.length() - 1);
        }
        wv.loadUrl("javascript:$.NWKeyPad.del('"+escapeJs(NWConf.NumberPadConfig.targetElement)+"','"+escapeJs(NWConf.NumberPadConfig.inputTextValue)+"');");

      }else
      //다음 항목
      if(primaryCode==61){
        NWLog.d("keypad", "다음");
        // Resets the typed text so the next field starts empty, while targetElement is left
        // unchanged here.
        NWConf.NumberPadConfig.inputTextValue = "";
        wv.loadUrl("javascript:$.NWKeyPad.next('"+escapeJs(NWConf.NumberPadConfig.targetElement)+"');");

      }else
      //이전 항목
      if(primaryCode==73){
        NWLog.d("keypad", "이전");
        NWConf.NumberPadConfig.inputTextValue = "";
        wv.loadUrl("javascript:$.NWKeyPad.prev('"+escapeJs(NWConf.NumberPadConfig.targetElement)+"');");

      }else
      //바코드 스캔
      if(primaryCode==173){
        NWLog.d("keypad", "스캔");
        NWConf.NumberPadConfig.inputTextValue = "";
        wv.loadUrl("javascript:$.NWKeyPad.scan();");

      } else {
        NWLog.d("keypad", "그외 숫자 클릭 : " + event.getNumber());
        NWConf.NumberPadConfig.inputTextValue += event.getNumber();
        wv.loadUrl("javascript:$.NWKeyPad.add('"+escapeJs(NWConf.NumberPadConfig.targetElement)+"','"+escapeJs(NWConf.NumberPadConfig.inputTextValue)+"');");
      }
    }

    private static String escapeJs(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
                    || c < 0x20 || c == 0x7F || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeUp() {
    }

}
