/*
 * Bound service that relays messages between clients through one Messenger. A client registers by
 * sending what=44 with its replyTo, and unregisters with what=77. A what=56 message is copied to
 * every registered client, and clients whose send fails are dropped. Incoming messages are handled
 * one at a time on the handler's thread.
 */
package com.jalvetor.framework.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public class MessengerService extends Service {
	public static final int MSG_REGISTER_CLIENT = 44;
	public static final int MSG_UNREGISTER_CLIENT = 77;
	public static final int MSG_SET_VALUE = 56;
	   
	// Service 에 접속한 Client 들의 리스트
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	   
	// Message 를 수신할 핸들러 및 인터페이스 생성
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	   
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d("messenger", "메신저리모트[3] 서비스 메세지 수신: " + msg.what);
			switch(msg.what) {
				// Registering the same Messenger twice adds it twice, so it receives two copies.
				// Each unregister removes only one entry.
				case MSG_REGISTER_CLIENT: mClients.add(msg.replyTo);  // Client 추가
				break;
				case MSG_UNREGISTER_CLIENT:  mClients.remove(msg.replyTo);  // Client 제거
				break;
				case MSG_SET_VALUE:  // 등록된 Client 들에게 Message 전달
					// Iterating from the end means that removing a failed client does not shift
					// the indexes still to be visited.
					for (int iIndex=mClients.size()-1; iIndex>=0; iIndex--) {
				         try {
				        	Log.d("messenger", "메신저리모트[4] 액티비티에 데이터 전송: " + msg.toString());
				            // Message.obtain(msg) sends a fresh copy to each client, because the
				            // incoming Message is still in use.
				            mClients.get(iIndex).send(Message.obtain(msg));  
				         } catch (RemoteException e) {
				            // Client 가 종료되어있는 경우 리스트에서 삭제
				        	mClients.remove(iIndex);
				         }
				    }
				break;
				default:
				// Any other what code goes to the default Handler behaviour.
				super.handleMessage(msg);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
	    return mMessenger.getBinder();
	}
}
