/*
 * Posts an HTTP request on a background thread. The single URL string is split into a base address
 * and name-value parameters. The response body is stored under "DATA" and the callback name under
 * "CALLBACKFNC"; onPostExecute only logs it.
 */
package com.jalvetor.framework.async;

import android.app.Activity;
import android.os.AsyncTask;

import com.jalvetor.framework.log4j.NWLog;
import com.jalvetor.framework.util.NWNetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class AsyncHttpBasicLoader extends
		AsyncTask<String, Void, HashMap<String, Object>> {
	private Activity act;

	public AsyncHttpBasicLoader(Activity act) {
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

			// params[0] is the whole request string and params[1] the callback name; both splits
			// read the same string.
			split_URL = NWNetUtil.splitURL(params[0].toString());
			split_Param = NWNetUtil.splitParameter(params[0].toString());
			callBackFnc = params[1];

			if (split_URL != null) {
				NWLog.d("sync", "Http [3] Http POST >>>" + split_URL + "?"+ split_Param);
				// The response buffer replaces the empty one; if split_URL is null, no request is
				// made and DATA ends up "".
				sb = NWNetUtil.httpPost( split_URL + "", split_Param);
			}

		} catch (Exception ex) {
			// If the failure happens before httpPost returns, sb is still empty and DATA becomes
			// exactly "error".
			sb.append("error");
			NWLog.d("sync", "Http [3] ERROR >>>" + ex.toString());
		}
		resultMap.put("DATA", sb.toString());
		// callBackFnc stays null when the failure happens before params[1] is read.
		resultMap.put("CALLBACKFNC", callBackFnc);
		return resultMap;
	}

	@Override
	protected void onPostExecute(HashMap<String, Object> result) {
		super.onPostExecute(result);

		NWLog.d("sync", "Http [4] 서버에 데이터 요청 완료 onPostExecute >>>");

		

	}
}
