/*
 * Posts the same request as AsyncHttpLoader and hands the result map to the constructing Context's
 * andrHttpPost callback. Unlike AsyncHttpLoader, it shows no loading dialog, so it suits
 * background calls that should not block the screen.
 */
package com.jalvetor.framework.async;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvetor.framework.custom.webview.OnWebviewDefaultListener;
import com.jalvetor.framework.log4j.NWLog;
import com.jalvetor.framework.util.NWNetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class AsyncHttpLoader3 extends
		AsyncTask<String, Void, HashMap<String, Object>> {
	private Context act;
	private OnWebviewDefaultListener wvListener;
	
	public AsyncHttpLoader3(Context act) {
		// The Context must implement OnWebviewDefaultListener; otherwise the constructor throws
		// ClassCastException.
		this.wvListener = (OnWebviewDefaultListener) act;
		this.act = act;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected HashMap<String, Object> doInBackground(String... params) {

		NWLog.d("sync", "Http [2] 파라미터 분석 >>>" + params.length);

		StringBuffer sb = new StringBuffer();
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		ArrayList<Object> alData = new ArrayList<Object>();

		String split_URL = null;
		List<NameValuePair> split_Param = null;
		String callBackFnc = null;

		try {

			// params[0] is the full request string and params[1] the callback name returned as
			// CALLBACKFNC.
			split_URL = NWNetUtil.splitURL(params[0].toString());
			split_Param = NWNetUtil.splitParameter(params[0].toString());
			callBackFnc = params[1];

			// When split_URL is null, nothing is sent and DATA stays "".
			if (split_URL != null) {
				NWLog.d("sync", "Http [3] Http POST >>>" + split_URL + "?"+ split_Param);
				sb = NWNetUtil.httpPost( split_URL + "", split_Param);
			}

		} catch (Exception ex) {
			// A failure still yields a map; DATA gets "error" appended.
			sb.append("error");
			NWLog.d("sync", "Http [3] ERROR >>>" + ex.toString());
		}
		resultMap.put("DATA", sb.toString());
		resultMap.put("CALLBACKFNC", callBackFnc);
		return resultMap;
	}

	@Override
	protected void onPostExecute(HashMap<String, Object> result) {
		super.onPostExecute(result);
		NWLog.d("sync", "Http [4] 서버에 데이터 요청 완료 onPostExecute >>>");

		// Runs on the main thread; the listener receives the map for both successful and failed
		// requests.
		this.wvListener.andrHttpPost(result);
	}
}
