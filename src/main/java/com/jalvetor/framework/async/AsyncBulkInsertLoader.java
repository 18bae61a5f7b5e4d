/*
 * Loads a JSON payload into a local SQLite table on a background thread. doInBackground takes a
 * table name and a JSON string, extracts the top-level LIST array and hands it to parseAndInsert.
 * parseJson flattens each array element, including nested objects, into one column-to-string map
 * in the shared arrList. parseAndInsert then writes every row inside a single transaction through
 * an InsertHelper. Failures are only logged, and the task's result is always null.
 */
package com.jalvetor.framework.async;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import com.jalvetor.framework.db.DBAdapter;
import com.jalvetor.framework.log4j.NWLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncBulkInsertLoader extends
	AsyncTask<String, Void, ArrayList<Object>> {

	private DBAdapter dbAdapter = null;
	private LinkedList<Map<String, Object>> arrList = null;
	/**
	 * lhm and arrList are shared by the recursive parseJson calls; each call replaces lhm, and the
	 * caller reads it back right after the call returns.
	 */
	private Map<String,Object> lhm = null;
	private DatabaseUtils.InsertHelper ih = null;

	private String targetTable = "";
	private Activity act;

	public AsyncBulkInsertLoader(Activity act) {

		this.act = act;
		// The adapter is opened on the thread that constructs the task, not in the background.
		dbAdapter = DBAdapter.getInstance(act).open();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected ArrayList<Object> doInBackground(String... params) {
		NWLog.d("bulk", "벌크인서트 [1] 시작 >>>" + params.length);
		try {
			
		
			// params[0] is the table name and params[1] the JSON; with fewer than two params, the
			// index exception is caught below and nothing is inserted.
			this.targetTable = params[0];
			String jsonStr = params[1];
			NWLog.d("bulk", "벌크인서트 [2] targetTable >>>" + targetTable);
			NWLog.d("bulk", "벌크인서트 [3] jsonStr >>>" + jsonStr);

			JSONObject json = new JSONObject(jsonStr);
			
			// LIST 추출
			JSONArray jArr = (JSONArray) json.get("LIST");
			
			// parseJson handles every array-valued key the same way, so the wrapper key's spelling
			// does not matter.
			JSONObject jObj = new JSONObject().put("lIST", jArr);

			
			boolean bool_db = parseAndInsert(jObj, targetTable);
			NWLog.d("bulk", "벌크인서트 [4] bool_db >>>" + bool_db);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// onPostExecute therefore always receives null, whether or not the insert succeeded.
		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<Object> result) {
		super.onPostExecute(result);
	};

	
	
	/**
	* json 파싱
	*/
	private LinkedList<Map<String, Object>> parseJson(JSONObject jsonObject)
	throws Exception {

		if (jsonObject != null) {

			// A fresh map on each call means each array element gets its own row map.
			this.lhm = new LinkedHashMap<String,Object>();
			Iterator<String> iter = jsonObject.keys();

			while (iter.hasNext()) {
				
				String strkey = iter.next();
				if (jsonObject.get(strkey) instanceof JSONArray) {
					
					
					JSONArray jArray = jsonObject.getJSONArray(strkey);
					// Example: {"lIST":[{"A":1,"B":{"C":2}}]} leaves the element's parse in lhm as
					// {A:"1", C:"2"}, and that single map is appended as one row.
					for (int i = 0; i < jArray.length(); i++) {
						parseJson(jArray.getJSONObject(i));
						this.arrList.add(lhm);
					}

				} else if (jsonObject.get(strkey) instanceof JSONObject) {
				
					// The nested object is parsed into its own map and merged into the enclosing
					// one, so its keys become columns of the same row; a later duplicate key
					// overwrites an earlier one.
					Map<String,Object> outer = this.lhm;
					parseJson(jsonObject.getJSONObject(strkey));
					outer.putAll(this.lhm);
					this.lhm = outer;

				} else {
					// optString turns numbers and booleans into their string form.
					this.lhm.put(strkey, jsonObject.optString(strkey));
				}

			}
		}
		return arrList;
	}




	/**
 	*  파싱 및 DB 적재
 	*/
 	public boolean parseAndInsert(JSONObject json, String targetTable)
 	throws Exception {
		
		// A new list per call keeps rows from an earlier load out of this batch.
		arrList = new LinkedList<Map<String, Object>>();
		parseJson(json);

		NWLog.d(".... 1.4 json파싱 완료 - " + targetTable + " / "+ arrList.size());

		dbAdapter.beginTransaction();

		try {

			this.ih = dbAdapter.InsertHelper(targetTable);

			for (int i = 0; i < arrList.size(); ++i) {

				Map<String, Object> h = arrList.get(i);
				ih.prepareForInsert();
				for (String k : h.keySet()) {
					Object o = h.get(k);
					// Keys are matched to columns by name; a key with no matching column makes
					// getColumnIndex throw, which rolls back the whole batch.
					int id = ih.getColumnIndex(k);
					ih.bind(id, o.toString());
				}
				ih.execute();
			}
			ih.close();
			// Only this mark makes endTransaction commit; any exception before it means
			// endTransaction in the finally block rolls back every row.
			dbAdapter.setTransactionSuccessful();
		
			NWLog.d(".... 1.5 로컬db 저장완료 - " + targetTable + " 테이블 / 총 " + arrList.size() + "건 ");
			return true;
		} catch (Exception e) {
			NWLog.d(".... 1.5 로컬db 저장 실패 " + targetTable );
			// The rethrown exception reaches doInBackground, which only prints it.
			throw e;
		} finally {

			dbAdapter.endTransaction();
			
			if (ih != null) {
				ih.close();
			}
			if (arrList != null) {
				// The parsed rows are released whether the insert succeeded or not.
				arrList.clear();
			}
		}
	}

}
