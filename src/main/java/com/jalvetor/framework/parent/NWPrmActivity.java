/*
 * Abstract base activity for screens that host a slide-menu MainLayout and an NWWebview. On
 * creation it can block screen capture. Back presses go through the webview's history, with a
 * press-twice-to-exit rule on main and login pages. Menu selections go to a static hook, and the
 * class logs whether the user left through the Home key. sendCallback hands results to JavaScript
 * functions in the webview on the main-thread handler. Subclasses must call setPrmLayout before
 * toggleMenu, because mainLayout is null until then.
 */
package com.jalvetor.framework.parent;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.jalvetor.framework.NWProperty;
import com.jalvetor.framework.custom.drawer.MainLayout;
import com.jalvetor.framework.custom.webview.NWWebview;
import com.jalvetor.framework.log4j.NWLog;

import java.util.HashMap;
import java.util.regex.Pattern;

public abstract class NWPrmActivity extends FragmentActivity {
	protected MainLayout mainLayout;
	protected boolean isBackFlag = false;
	/**
	 * The Handler is created while the activity is constructed, so it is bound to that thread's
	 * looper, and posted callbacks run there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Accepts only dotted identifier chains such as "app.onResult". A name like "f();g" fails the
	 * match, and sendCallback drops it.
	 */
	private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

	protected void setApplication() {}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(NWProperty.Setting.isCapture){
			// FLAG_SECURE stops screenshots and screen recording of this window.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
	
	/**
	 * MainLayout 레이아웃을 inflate하여 화면에 설정
	 */
    protected void setPrmLayout(int layoutResID){
    	// The root view of the layout must be a MainLayout, or the cast throws ClassCastException.
    	mainLayout = (MainLayout)getLayoutInflater().inflate(layoutResID, null);
    	setContentView(mainLayout);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    /**
     * 슬라이드 메뉴 활성, 비활성
     */
	protected void toggleMenu(){
		mainLayout.toggleMenu();
	}
	    
    /**
     * webview에서 하위페이지로 이동시 '뒤로'버튼 처리.
     * main/login 페이지에서는 두 번 누르면 종료한다.
     *
     * @return tells if the back should be handled.
    */
    protected boolean goBack(NWWebview mainWebView){
        // Returning false lets the caller fall back to the default back behaviour.
        if(mainWebView == null) return false;
        NWLog.d("goback", "뒤로가기:" + mainWebView.getOriginalUrl() + " / " + isBackFlag);
        if(mainWebView.getOriginalUrl().matches(".*/main.html*") || mainWebView.getOriginalUrl().matches(".*/login.html*")){
        	// The first press only warns and arms the flag, and the second finishes the activity.
        	// The first press returns true, and the second returns false.
        	if (!isBackFlag) {
    			Toast.makeText(this,"\'뒤로\'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
    			isBackFlag = true;
    			return true;
    		}else{
    			// After finish(), control falls through to the final return false.
    			finish();
    		}
        }else{
        	// Any back press on another page disarms the flag, so returning to main or login
        	// brings the warning back.
        	isBackFlag = false;
			if(mainWebView.canGoBack()){
				mainWebView.goBack();
				return true;					
			}else{
				// There is no history left, so the caller decides what happens.
				return false;
			}	
        }
        return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * menu click event처리
     * 해당 callback이 없을경우 super로 추가 작업 유도
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// If itemCallback returns false, the default FragmentActivity handling still runs.
    	return itemCallback(item, this) || super.onOptionsItemSelected(item);
    }
    
    /**
     * 메뉴 항목 처리. 기본 구현은 처리하지 않음(false 반환).
     */
    public static boolean itemCallback(MenuItem item, Activity act) {
    	
    	return false;
    }
    
    //Home버튼 누른경우 이벤트 처리용.
    long userInteractionTime = 0;
    
	@Override
    public void onUserInteraction() {
        // Records the time of the last touch or key event for the check in onUserLeaveHint.
        userInteractionTime =  System.currentTimeMillis();
        super.onUserInteraction();
    }

    @Override
    public void onUserLeaveHint() 
    {
        // A Home press triggers onUserInteraction right before the leave hint. For example, an
        // interaction at t followed by the hint at t+40 ms is logged as a Home press, while a gap
        // of 100 ms or more is not.
        long timeSincePause = System.currentTimeMillis() - userInteractionTime;
        super.onUserLeaveHint();
        if (timeSincePause < 100)
        	NWLog.d("key", "Home Key Pressed");
        else
        	NWLog.d("key", "We are leaving, but will probably be back shortly!");
	 }
    
	/**
	 * 콜백함수 동기화를 위해 핸들러 큐의 맨 앞에 작업을 넣어 실행.
	 */
    protected void sendCallback(final HashMap<String, Object> params, final NWWebview webView){
    	// postAtFrontOfQueue runs this callback ahead of any messages already waiting on the
    	// handler's looper.
    	mHandler.postAtFrontOfQueue(new Runnable() {
		
    		@Override
    		public void run() {
    			// params must contain both DATA and CALLBACKFNC, because a missing key throws
    			// NullPointerException at toString().
    			String data = params.get("DATA").toString();
                String jsFunction = params.get("CALLBACKFNC").toString();
                
                if (!CALLBACK_NAME.matcher(jsFunction).matches()) {
                    NWLog.d("sync", "Http [5] 핸들러전송 AsyncHandler 콜백명 오류 >>>" + jsFunction);
                    return;
                }
                
                //콜백함수 캐릭터 정리
                data = data.replaceAll("\\'", "").replaceAll("\n", " ");
                // Example: data "a'b\nc" becomes "ab c" after the replacements above, which gives
                // "javascript:app.cb('ab c'); ". toJsStringContent then escapes any characters
                // that are left.
                String js = "javascript:" + jsFunction + "('" + toJsStringContent(data) + "'); ";
                
				webView.loadUrl(js);
				NWLog.d("sync", "Http [5] 핸들러전송 AsyncHandler >>>" + jsFunction + " / " + data);
    		}
    	});
    }

    /**
     * Escapes text for use inside a single-quoted JavaScript literal. Quotes become hex escapes,
     * '<' becomes \x3c, and U+2028 and U+2029 are escaped because JavaScript treats them as line
     * breaks. '%' is hex-escaped so the javascript: URL does not read it as percent-encoding. For
     * example, say "hi"<b> becomes say \x22hi\x22\x3cb>.
     */
    private static String toJsStringContent(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') sb.append("\\\\");
            else if (c == '\'') sb.append("\\x27");
            else if (c == '"') sb.append("\\x22");
            else if (c == '%') sb.append("\\x25");
            else if (c == '<') sb.append("\\x3c");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\n') sb.append("\\n");
            else if (c == 0x2028) sb.append("\\u2028");
            else if (c == 0x2029) sb.append("\\u2029");
            else sb.append(c);
        }
        return sb.toString();
    }

}
