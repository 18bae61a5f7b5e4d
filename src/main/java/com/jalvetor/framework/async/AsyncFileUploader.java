/*
 * Shows a loading dialog, uploads one picture on a background thread by passing the caller's
 * parameter map to PictureUploader.uploadPicture, logs the returned code and dismisses the dialog.
 * The caller receives nothing back.
 */
package com.jalvetor.framework.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.jalvetor.framework.log4j.NWLog;
import com.jalvetor.framework.module.loading.NWLoading;
import com.jalvetor.framework.module.uploader.PictureUploader;

import java.util.HashMap;

public class AsyncFileUploader extends  AsyncTask<Object, String, String> {

	private  Handler mHandler = null;
	private Activity act;


	public AsyncFileUploader(Activity act, Handler mHandler){
		this.act = act;
		this.mHandler = mHandler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
			NWLoading.getInstance(this.act).show("업로드중..");
	}

	@Override
	protected String doInBackground(Object... params) {

		// The first argument must be a HashMap<String, Object>; any other type throws
		// ClassCastException here.
		HashMap<String, Object> param = (HashMap<String, Object>) params[0];
		NWLog.d("upload", "파일업로드[2] 시작:"+param.toString());


		PictureUploader puploader = new PictureUploader();
		PictureUploader.ReturnCode result = puploader.uploadPicture(param);
		NWLog.d("upload", "파일업로드[3] 완료:"+result.toString());

		return result.toString();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		NWLog.d("upload","파일업로드[4.1] 완료:"+result);
		// Runs on the main thread after the upload, closing the dialog opened in onPreExecute.
		NWLoading.getInstance(this.act).dismiss();
		
	}

}
