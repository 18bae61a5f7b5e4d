/*
 * Handles a barcode scanner app for an activity: checking that it is installed and its version,
 * offering to install a bundled APK, launching a scan and passing the result to a web view.
 * getInstance keeps one shared instance and replaces it whenever a different activity asks. open
 * saves the target element name in SharedPreferences and starts the scan for a result. put
 * receives the Intent from onActivityResult, reads that name back and passes it with the scanned
 * text to a page function, escaping both values first.
 */
package com.jalvetor.framework.module.zxing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.jalvetor.framework.custom.webview.NWWebview;
import com.jalvetor.framework.log4j.NWLog;
import com.jalvetor.framework.util.NWFileUtil;

public class InitZxing {

    private Activity act;
    /**
     * Holds the activity of the current instance, compared by identity in getInstance.
     */
    private static Activity preAct;
    private static volatile InitZxing instance;

    /**
     * isVersion reports true when the installed versionCode is below this.
     */
    private final int ZXING_NEW_VERSION        = 87;
    private final String ZXING_APK_FILE_NAME     = "CaptureActivity.apk";
    private final String ZXING_PACKAGE_NAME      = "com.google.zxing.client.android";
    private final String ZXING_PRESHARE          = "ZXING_SCAN_BARCORD";
    /**
     * Request code given to startActivityForResult, so onActivityResult must check for this value.
     */
    private final int BARCODE_SCAN_CODE          = 600;

    public InitZxing(Activity act) {
        this.act = act;

    }

    /**
     * 싱글톤 생성자
     */
    public static InitZxing getInstance(Activity act) {

      // The outer check avoids locking on the common path. The inner recheck stops two threads
      // from both building an instance, and the volatile field publishes it fully. Calling with
      // activity A, then B, then A again creates three instances.
      if(instance == null || preAct != act){
          synchronized (InitZxing.class) {
              if(instance == null || preAct != act){
                  preAct = act;
                  instance = new InitZxing(act);
              }
            }
      }
      return instance;
    }


  /**
   * 바코드 스캐너 설치여부 확인
   */
    public boolean isInstall(){
        // Returns true if the package is found. Otherwise it shows a dialog that cannot be
        // cancelled, whose button installs the bundled APK with a false flag, and returns false at
        // once without waiting for the user.
        boolean result = true;
        PackageManager pm = act.getPackageManager();
        try {
          pm.getPackageInfo(ZXING_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
            alertDialog.setTitle("알림");
            alertDialog.setCancelable(false);
            alertDialog.setMessage("바코드 스캐너가 설치되어 있지 않습니다.\n바코드 스캐너 설치후 이용가능합니다.");
            alertDialog.setPositiveButton("설치하기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NWFileUtil.asset_Apk_Install(act, ZXING_APK_FILE_NAME, false);
                }
            });
            alertDialog.show();
        }
        return result;
    }

    /**
     * 설치된 버전 확인
     */
    public boolean isVersion(){
        int packageVersion = getAppVersionCode(ZXING_PACKAGE_NAME);
        NWLog.d("zxing", "===============================");
        NWLog.d("zxing", "최신버전 : " + ZXING_NEW_VERSION);
        NWLog.d("zxing", "인스톨된 버전 : " + packageVersion);

        boolean result = false;
        // getAppVersionCode gives 0 for a missing package, so a missing scanner also gives true,
        // while 87 or higher gives false.
        if(ZXING_NEW_VERSION > packageVersion){
          result = true;
        }
        return result ;
    }

    /**
    * 바코드 설치
    */
    public void startInstall(){
        // Unlike isInstall, installs with a true flag, and its negative button finishes the
        // activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
        alertDialog.setTitle("알림");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("바코드 스캐너가 설치되어 있지 않습니다.\n바코드 스캐너 설치후 이용가능합니다.");
        alertDialog.setPositiveButton("설치하기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              NWFileUtil.asset_Apk_Install(act, ZXING_APK_FILE_NAME, true);
            }
        });
        alertDialog.setNegativeButton("종료", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            act.finish();
          }
        });
        alertDialog.show();
    }

    /**
     * zxing 버전확인
     */
    public int getAppVersionCode(String pkg){
        // Stays 0 when the lookup throws, for example when the package is absent.
        int versionCode = 0;
        try {
            PackageInfo i = act.getPackageManager().getPackageInfo(pkg, 0);
            versionCode = i.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 스캔 실행
     */
    public void open(String element) {
      // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the element is stored before the
      // scanner starts.
      SharedPreferences pref        = act.getSharedPreferences(ZXING_PRESHARE, 0);
      SharedPreferences.Editor edit = pref.edit();
      edit.putString("BARCORD_ELEMENT", element);
      edit.commit();

      // If no installed app handles this action, startActivityForResult throws
      // ActivityNotFoundException.
      Intent intent = new Intent("com.google.zxing.client.android.SCAN");
      intent.putExtra("SCAN_MODE", "BAR_CODE_MODE");
      act.startActivityForResult(intent, BARCODE_SCAN_CODE);
    }

    //onActivityResult -> hand message
    public void put(Handler hd, final NWWebview mWebView,final Intent intent) {
      NWLog.d("abbbb", "000000000");
      // Runs ahead of other queued work on the given handler. A null intent or a blank barcode
      // sends nothing to the page.
      hd.postAtFrontOfQueue(new Runnable() {
          @Override
          public void run() {
            if (intent != null) {
              String barcode = intent.getStringExtra("SCAN_RESULT");
              intent.getStringExtra("SCAN_RESULT_FORMAT");   // 바코드 종류
              SharedPreferences pref 	= act.getSharedPreferences(ZXING_PRESHARE, 0);
              // Falls back to "" if open never stored an element.
              String element          	= pref.getString("BARCORD_ELEMENT", "");

              if(barcode != null && !"".equals(barcode.trim())){
                NWLog.d("element:"+ element +" | barcode:" + barcode);
                // 요소명과 스캔 값이 자바스크립트 문자열을 벗어나지 않도록 이스케이프
                mWebView.loadUrl("javascript:$.fn.callZxingBarcode('"+escapeJs(element)+"', '"+escapeJs(barcode)+"'); ");
              }
            }
          }
      });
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
}
