package com.calnovia.mfcm.utils;

import android.util.Log;

import com.calnovia.mfcm.activity.TalrifenActivityExt;
import com.talrifen.plugin.TalrifenPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 앱 전용 기능을 폼에 제공하는 플러그인 (res/xml/plugins.xml 에 "StandardObject" 로 등록).
 * 폼이 부른 method 이름과 params 를 실행 중인 TalrifenActivityExt.callMethod 로 넘기고,
 * 결과는 send 로 폼의 콜백 이벤트(_oncallback 등)에 돌려준다.
 */
public class StandardObject extends TalrifenPlugin {

	private static final String LOG_TAG = "StandardObject";

	/** 결과를 보낼 때 함께 알리는 서비스 ID. execute 가 호출된 method 이름으로 두고, 결과가 나중에 오는 기능은 TalrifenActivityExt 가 바꾼다. */
	public String mServiceId = "";

	public StandardObject(String objectId) {
		super(objectId);
	}

	@Override
	public void init(JSONObject options) {
	}

	@Override
	public void release(JSONObject options) {
	}

	/**
	 * options 는 폼의 요청 {"id","div","method","params"} 이다. 플러그인 작업 스레드에서 불린다.
	 */
	@Override
	public void execute(String method, JSONObject options) {
		TalrifenActivityExt activity = (TalrifenActivityExt) getApplication().getMainActivity();
		JSONObject params = options.optJSONObject("params");
		if (params == null) {
			params = new JSONObject();
		}

		mServiceId = method;
		activity.setPlugin(this);
		activity.callMethod(method, params);
	}

	/**
	 * 폼에 결과를 보낸다: {"svcid": 서비스 ID, "reason": code(0 성공, -1 실패), "returnvalue": payload}
	 */
	public void send(int code, Object payload, String action) {
		JSONObject result = new JSONObject();
		try {
			result.put("svcid", mServiceId);
			result.put("reason", code);
			result.put("returnvalue", payload == null ? JSONObject.NULL : payload);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "send error", e);
		}
		callback(action, result);
	}

	/** 폼에 알릴 콜백 이벤트 이름 (예: "_oncallback", "_onresume") */
	public String getActionString(String action) {
		return action;
	}
}
