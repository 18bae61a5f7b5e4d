package com.jalvetor.framework.custom.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.jalvetor.framework.module.vkeyboard.CustomNumberPad;

/**
 * The app's web view. CustomNumberPad.show and hide resize it against its number pad.
 */
public class NWWebview extends WebView {

	/**
	 * The number pad shown under this web view; set by the activity that owns both.
	 */
	public CustomNumberPad customNumberPad;

	public NWWebview(Context context) {
		super(context);
	}

	public NWWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
