package com.jalvetor.framework.custom.webview;

import java.util.HashMap;

/**
 * Implemented by the activity that hosts the web view; AsyncHttpLoader and AsyncHttpLoader3 call
 * it on the UI thread when their POST is done.
 */
public interface OnWebviewDefaultListener {

	/**
	 * result holds DATA (the server's answer, or "error") and CALLBACKFNC (the page's callback
	 * name).
	 */
	void andrHttpPost(HashMap<String, Object> result);
}
