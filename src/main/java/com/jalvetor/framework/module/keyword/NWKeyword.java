/*
 * Keeps recent keywords per group (GBN) in TB_KEYWORD through DBAdapter, with DT holding the time
 * each was saved. get returns a group's newest rows as JSON and caches them under the key "gbn
 * limit". save and clear null that cache so the next get reads the database again. getInstance
 * shares one instance but builds a new one, dropping the cache, whenever the Activity differs from
 * the previous call's.
 */
package com.jalvetor.framework.module.keyword;

import android.app.Activity;
import android.content.Context;

import com.jalvetor.framework.db.DBAdapter;
import com.jalvetor.framework.util.NWDateUtil;

import org.json.JSONObject;

public class NWKeyword {
	private Context ctx;
	private static volatile NWKeyword instance = null;
	private static Activity preAct;
	private JSONObject jsonObj = null;
	private String jsonKey = null;

	public NWKeyword(Context act) {
		this.ctx = act;
	}
	
	public static NWKeyword getInstance(Activity act) {
		if (instance == null || preAct != act) {
			synchronized (NWKeyword.class) {
				if (instance == null || preAct != act) {
					preAct = act;
					instance = new NWKeyword(act);
				}
			}
		}
		return instance;
	}
	
	public JSONObject get(String gbn, int limit) {
		try {
			// The last result is kept for the same gbn and limit until save or clear resets the cache.
			if(jsonObj == null || !(gbn + " " + limit).equals(jsonKey)) {
				jsonKey = gbn + " " + limit;
				// If the select throws, jsonObj stays null and null is returned, so the next call
				// with the same key queries again.
				jsonObj = null;
				jsonObj = DBAdapter.getInstance(ctx).open().selectCursorToJSON("SELECT * FROM TB_KEYWORD WHERE GBN = '" + escapeSql(gbn) + "' ORDER BY DT DESC LIMIT " + limit + "; ");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	public boolean save(String gbn, String keyword) {
		boolean rtn = false;
		try {
			jsonObj = null;
			// Deleting the same group and keyword first leaves one row per keyword, so saving an
			// existing keyword moves it to the top of get's DT-descending order.
			DBAdapter.getInstance(ctx).open().execute("DELETE FROM TB_KEYWORD WHERE GBN = '" + escapeSql(gbn) + "' AND KEYWORD = '" + escapeSql(keyword) + "' ; ");
			rtn = DBAdapter.getInstance(ctx).open().execute("INSERT INTO TB_KEYWORD (GBN, KEYWORD, DT) VALUES ('" + escapeSql(gbn) + "' , '" + escapeSql(keyword) + "' , '" + NWDateUtil.getDateType("B") + "' ); ");
		} catch(Exception e) {
			rtn = false;
			e.printStackTrace();
		}
		return rtn;
	}
	
	public int clear() {
		int rtn = 0;
		try {
			jsonObj = null;
			rtn = DBAdapter.getInstance(ctx).open().delete("TB_KEYWORD");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return rtn;
	}

	// Doubles single quotes so a value cannot break out of its SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
