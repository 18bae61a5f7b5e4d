/*
 * A ProgressDialog shared per Context whose show, text and close calls are posted to a Handler
 * created with the instance, so they run on that thread's looper. show acts only while hidden and
 * close only while showing, so repeated calls change nothing.
 */
package com.jalvetor.framework.module.loading;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class NWLoading extends ProgressDialog {
	private static Context preAct;
	private Context act;
	private Handler mHandler = new Handler();
	private static volatile NWLoading instance = null;

	public NWLoading(Context context) {
		super(context);
	}

	public static NWLoading getInstance(Context act) {
		if (instance == null || preAct != act) {
			synchronized (NWLoading.class) {
				if (instance == null || preAct != act) {
					preAct = act;
					instance = new NWLoading(act);
				} 
			}
		}
		return instance;
	}

	/**
	 * ロディング Win
	 */
	public void show(final String msg) {
		// Show and close are posted in call order, so a queued close runs after an earlier queued
		// show.
		mHandler.post(new Runnable() {
			public void run() {
				if (!isShowing()) {
					setCancelable(false);
					setMessage(msg);
					show();
				}
			}
		});
	}
	/**
	 * ロディングテキスト 
	 */
	public void text(final String msg) {
		// Posting at the front runs the message change before any pending show, whose own
		// setMessage then replaces it.
		mHandler.postAtFrontOfQueue(new Runnable() {
			public void run() {
				setMessage(msg);
			}
		});
	}
	/**
	 * ロディング CLOSE
	 */
	public void close() {
		mHandler.post(new Runnable() {
			public void run() {
				if (isShowing()) {
					setCancelable(true);
					dismiss();
				}
			}
		});
	}
}
