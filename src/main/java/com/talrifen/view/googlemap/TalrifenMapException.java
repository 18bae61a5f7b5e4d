package com.talrifen.view.googlemap;

import com.talrifen.util.Log;

public class TalrifenMapException extends Exception
{
	
	/**
	 * This is the only constructor that sends no error event.
	 */
	public TalrifenMapException() 
	{
        super();
		
		Log.d("TalrifenMapException", "()");
    }

	/**
	 * Constructing the exception sends an error event at once, even if it is never thrown.
	 * TalrifenMapEvent's instance and its map view must already exist, or this throws
	 * NullPointerException.
	 */
	public TalrifenMapException(String detailMessage, int errorcode) 
	{
        super(detailMessage);	
		
		Log.d("TalrifenMapException", "detailMessage=" + detailMessage);
		
		TalrifenMapEvent.getInstance().onerror(errorcode);
    }
	
	 public TalrifenMapException(String detailMessage, Throwable throwable, int errorcode) 
	 {
		super(detailMessage, throwable);
		
		Log.d("TalrifenMapException", "detailMessage=" + detailMessage + ", throwable");
		
		TalrifenMapEvent.getInstance().onerror(errorcode);
	 }
	 
	public TalrifenMapException(Throwable throwable, int errorcode) 
	{
		super(throwable);
		
		Log.d("TalrifenMapException", "throwable");
		
		TalrifenMapEvent.getInstance().onerror(errorcode);
	}
}
