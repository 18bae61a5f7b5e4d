/*
 * Same POST flow as AsyncHttpLoader, but the outcome is delivered as a Message to the supplied
 * Handler instead of a listener interface. A loading dialog covers the request. The message is
 * HTTP_SUCCESS_WV_JSON with the result map as its obj, sent for failed requests too.
 */
package com.jalvetor.framework.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.jalvetor.framework.NWConf;
import com.jalvetor.framework.log4j.NWLog;
import com.jalvetor.framework.module.loading.NWLoading;
import com.jalvetor.framework.util.NWNetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class AsyncHttpLoader2 extends
		AsyncTask<String, Void, HashMap<String, Object>> {
	/**
	 * Both fields are final, so one task is bound to one Context and one Handler for its lifetime.
	 */
	private final Context mAct;
	private final Handler mHandler;

	public AsyncHttpLoader2(Context act, Handler handler) {
		this.mHandler = handler;
		this.mAct = act;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		NWLoading.getInstance(this.mAct).show("로딩중..");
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

			// A null split_URL skips the request, and DATA ends up "".
			split_URL = NWNetUtil.splitURL(params[0].toString());
			split_Param = NWNetUtil.splitParameter(params[0].toString());
			callBackFnc = params[1];

			if (split_URL != null) {
				NWLog.d("sync", "Http [3] Http POST >>>" + split_URL + "?"+ split_Param);
				sb = NWNetUtil.httpPost( split_URL + "", split_Param);
			}

		} catch (Exception ex) {
			// A failure still produces a result map; DATA gets "error" appended and CALLBACKFNC
			// may be null.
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
		
		// Closed before the message is queued, so the handler never sees the dialog still open.
		NWLoading.getInstance(this.mAct).dismiss();
		NWLog.d("sync", "Http [4] 서버에 데이터 요청 완료 onPostExecute >>>");
		
		// The what code is HTTP_SUCCESS_WV_JSON even when the request failed, so receivers must
		// inspect DATA for "error" instead of trusting the code.
		Message msg = mHandler.obtainMessage(NWConf.HandlerConfig.HTTP_SUCCESS_WV_JSON, result);
		// The message is queued on the handler's looper rather than handled inline.
		mHandler.sendMessage(msg);
		
	}
}
