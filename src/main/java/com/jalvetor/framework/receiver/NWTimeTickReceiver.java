/*
 * Counts ACTION_TIME_TICK broadcasts, which the system sends once a minute. It calls the
 * subclass's checkData when the count passes 30, which is the 31st tick, or about every 31
 * minutes, and then resets the count. checkHH is only stored and returned by the shown code.
 */
package com.jalvetor.framework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class NWTimeTickReceiver extends BroadcastReceiver {
	int checkHH = 0;
	int timeCnt = 0;
	
	public NWTimeTickReceiver(int checkHH) {
		this.checkHH = checkHH;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)){
			timeCnt++;
			if(timeCnt > 30){
				checkData();
				timeCnt = 0;
			}
		}
	}
	
	/**
	 * 지정된 시간 반환
	 */
	public int getCheckHH() {
		return checkHH;
	}
	
	/**
	 * 지정된 시간 설정
	 */
	public void setCheckHH(int checkHH) {
		this.checkHH = checkHH;
	}
	
	/**
	 * 체크할 함수 (TIME_TICK이 30회를 넘을 때마다 호출)
	 */
	public abstract void checkData();
}
