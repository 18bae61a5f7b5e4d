/*
 * Holds one user's subscription state: user, session and project identifiers, a numeric handler
 * value, and a map from topic to the set of message types registered under it. The three topic
 * methods keep a topic key only while its set has at least one type, though the map is public and
 * can be changed directly.
 */
package com.talrifen.notification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class XPushTopicInfo {
	String userId;
	String sessionId;
	String projectId;
	public HashMap <String,HashSet<String>> messageTypeMap  = null ;
	long xpushHandler=0;
	
	public XPushTopicInfo()
	{
		messageTypeMap = new HashMap <String,HashSet<String>>();
	}
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	
	public long getXpushHandler() {
		return xpushHandler;
	}
	public void setXpushHandler(long xpushHandler) {
		this.xpushHandler = xpushHandler;
	}
	/**
	 * The set for a topic is created on its first add; adding ("a","x") then ("a","y") gives
	 * {a=[x,y]}.
	 */
	public void addTopicList(String topic,String messageType)
	{
		HashSet<String> messagetypeSet = null;
		
		Object obj = messageTypeMap.get(topic);
		if(obj==null)
			messagetypeSet=new HashSet<String>();
		else
			messagetypeSet=(HashSet<String>)obj;
		
		messagetypeSet.add(messageType);
		
		messageTypeMap.put(topic,messagetypeSet);
	}
	
	public void delTopicList(String topic,String messageType)
	{
		Set<String> messagetypeSet = messageTypeMap.get(topic);
		
		if(messagetypeSet==null)
			return;
		
		messagetypeSet.remove(messageType);
		
		// In that example, deleting both "x" and "y" also removes the "a" key.
		if(messagetypeSet.size()==0)
			messageTypeMap.remove(topic);
		
	}
	
	public void delAllTopicList() {
		Iterator<String> iterator = messageTypeMap.keySet().iterator();
		String key = "";
		Set<String> messagetypeSet = null;
		while(iterator.hasNext()) {
			key=iterator.next();
			messagetypeSet=messageTypeMap.get(key);
			messagetypeSet.clear();
			// Removing through the iterator keeps the loop valid; clearing first also empties any
			// set a caller took from the public map.
			iterator.remove();
		}
	}
}
