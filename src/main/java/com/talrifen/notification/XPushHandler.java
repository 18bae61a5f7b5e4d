/*
 * Keeps a list of XPushTopicInfo entries behind a static instance, adding one entry per handler
 * value passed to setXpushHandler. ShowAllHandle walks the list and writes each entry's fields to
 * the log.
 */
package com.talrifen.notification;

import com.talrifen.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class XPushHandler {

	/**
	 * Null until createInstance runs; each call to createInstance replaces it.
	 */
	private static XPushHandler INSTANCE;
	ArrayList<XPushTopicInfo> handlerList = null;
	
	public static synchronized XPushHandler createInstance() {
		// Each call makes a new instance with an empty list, dropping entries added to the
		// previous one.
		INSTANCE = new XPushHandler();
		return INSTANCE;
	}
	
	public static synchronized XPushHandler getInstance() {
		return INSTANCE;
	}

	public XPushHandler() {
		handlerList =  new ArrayList<XPushTopicInfo>();
	}
	
	public void setXpushHandler(long handler)
	{
		// Each call appends a new entry, so passing the same value twice gives two entries.
		XPushTopicInfo pushInfoTemp = new XPushTopicInfo();
		pushInfoTemp.setXpushHandler(handler);
	
		handlerList.add(pushInfoTemp);
	}
	
	public ArrayList<XPushTopicInfo> getHandlerList()
	{
		// Returns the list itself, so callers can add or remove entries directly.
		return handlerList;
	}
	
	public void ShowAllHandle()
	{
		int handlerCount = handlerList.size(); 
		for(int i =0; i<handlerCount; i++)
		{
			XPushTopicInfo tempInfo = handlerList.get(i);
			Log.i("#####", "---------------- EndfirstShowAllHandler---------------------");
			Log.i("#####", "handler                         : "+tempInfo.getXpushHandler());
			Log.i("#####", "userId : "+tempInfo.getUserId());
			Log.i("#####", "sessionId :"+tempInfo.getSessionId());
			Log.i("#####", "projectIdId :"+tempInfo.getProjectId());
			// Each value in messageTypeMap is cast to Set<String> and walked.
			Iterator<String> it = tempInfo.messageTypeMap.keySet().iterator();
			
			
			while(it.hasNext())
			{
				Set<String> valueSet = (Set<String>) tempInfo.messageTypeMap.get(it.next());
				Iterator<String> it2 = valueSet.iterator();
				while(it2.hasNext())
				{
					String temp = it2.next();
				}
			}
		}
		
	}
	
	
}
