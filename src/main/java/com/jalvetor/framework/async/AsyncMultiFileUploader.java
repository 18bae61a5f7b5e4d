/*
 * Uploads several files one after another on a background thread while a loading dialog is shown.
 * The file_path entry holds the paths joined by "|"; the same map is reused with file_path
 * replaced for each send. Each JSON response gets ORG_NM_2 set to the file's name and is posted to
 * the Handler as FILEUPLOAD_SUCCESS. The first exception posts HTTP_ERROR and ends the loop, and
 * the task returns the last response received.
 */
package com.jalvetor.framework.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.jalvetor.framework.NWConf;
import com.jalvetor.framework.log4j.NWLog;
import com.jalvetor.framework.module.loading.NWLoading;
import com.jalvetor.framework.module.uploader.PictureUploader;
import com.jalvetor.framework.util.NWUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class AsyncMultiFileUploader extends  AsyncTask<HashMap<String, Object>, Void, String> {

	private  Handler mHandler = null;
	private Activity act;

	public AsyncMultiFileUploader(Activity act, Handler mHandler){
		
		this.act = act;
		this.mHandler = mHandler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
			NWLoading.getInstance(this.act).show("업로드중..");
	}

	@Override
	protected String doInBackground(HashMap<String, Object>... params) {

		NWLog.d("uploader", "UPLOAD [2] 파라미터 분석 >>>" + params.length);

		StringBuffer sb = new StringBuffer();
		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		
		String result = "";
		
		JSONObject jsonObj = null;
		
		try {
			
			
			HashMap<String, Object> uploadParams = params[0];
			NWLog.d("uploader", "UPLOAD [3] 서버전송 >>>" + uploadParams.toString());
			
			PictureUploader puploader = new PictureUploader();
			// The pipe is escaped because split takes a regex; "a.jpg|b.jpg" gives two uploads. A
			// missing file_path key throws NullPointerException, which is reported as HTTP_ERROR.
			String[] file_list =  uploadParams.get("file_path").toString().split("\\|");
			
			for(int i=0; i < file_list.length ; ++i){
				// This mutates the caller's map; after the loop its file_path holds only the last
				// path.
				uploadParams.put("file_path", file_list[i]);
				
				NWLog.d("uploader", "UPLOAD [3-1] 전송시작 >>>");
				result = puploader.sendMultipartUpload(uploadParams);
				
				NWLog.d("uploader", "UPLOAD [3-2] 전송완료 >>>" + result);
				
				// A response that is not a JSON object throws JSONException, which stops the loop
				// and posts HTTP_ERROR.
				jsonObj = new JSONObject(result); 
				
				
				
				jsonObj.put("ORG_NM_2", NWUtil.getFileName(file_list[i]));
				
				// The obj is the response as a JSON string, one message per file, in upload order.
				Message msg = mHandler.obtainMessage(NWConf.HandlerConfig.FILEUPLOAD_SUCCESS, jsonObj.toString());
				mHandler.sendMessage(msg);
				
				// A 500 ms pause on the background thread between files.
				SystemClock.sleep(500);
				
			}
			
			
		
			
		} catch (Exception ex) {
			sb.append("error");
			NWLog.d("uploader", "UPLOAD [3] ERROR >>>" + ex.toString());
			// The caller learns of the failure; the files after it are not sent.
			mHandler.sendMessage(mHandler.obtainMessage(NWConf.HandlerConfig.HTTP_ERROR, ex.toString()));
			ex.printStackTrace();
		}
		
		// The last raw response, or "" if the first upload failed before returning.
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		// The dialog closes even after a failure, once doInBackground returns.
		NWLoading.getInstance(this.act).dismiss();
		NWLog.d("uploader", "UPLOAD [4] 전송종료 >>>" + result);
		
	}
}
