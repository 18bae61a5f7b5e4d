/*
 * Turns map events and error codes into JSON strings and sends each one through the map view's
 * application by sendWrapperEvent, tagged "_on_plugin_event" and "GoogleMap" and addressed with
 * the stored handle. The numeric event type picks which fields go into the payload, while the
 * event name is copied into "eventid" as given. setMapView must be called before any onsuccess or
 * onerror, since both read the map view to send. Some payloads also read the view's mode and zoom
 * level.
 */
package com.talrifen.view.googlemap;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenMapEvent 
{
	private static final String LOG_TAG = "TalrifenMapEvent";
	
	public static final int ONLOAD_EVENT_TYPE 			= 0;
	public static final int ONRECVSUCCESS_EVENT_TYPE 	= 1;
	public static final int ONCENTERCHANGE_EVENT_TYPE	= 2;//좌표 이동.
	public static final int ONCLICIK_EVENT_TYPE			= 3;
	public static final int ONDRAG_EVENT_TYPE			= 4;//좌표 이동.
	
	public static final String ONLOAD_EVENTID_TYPE 				= "onload";
	public static final String ONRECV_EVENT_TYPE_EVENTID_TYPE 	= "onrecvsuccess";
	public static final String ONCENTERCHANGE_EVENTID_TYPE	= "oncenterchanged";//좌표 이동.
	public static final String ONCLICIK_EVENTID_TYPE 				= "onclick";
	public static final String ONMAPDRAGSTART_EVENTID_TYPE 			= "onmapdragstart";//좌표 이동.
	public static final String ONMAPDRAG_EVENTID_TYPE 			= "onmapdrag";//좌표 이동.
	public static final String ONMAPDRAGEND_EVENTID_TYPE 			= "onmapdragend";//좌표 이동.
	
	/**
	 * Zero until setHandle is called; passed as the first argument of every sendWrapperEvent.
	 */
	private long handle;
	
	private Context	context;
	private TalrifenMapView mapView;
	
	private static	TalrifenMapEvent	INSTANCE;
	/**
	 * Only the first call builds the instance; later calls return it and ignore their context.
	 */
	public static synchronized TalrifenMapEvent createInstance(Context context) 
	{
		if(INSTANCE == null) 
		{
			INSTANCE = new TalrifenMapEvent(context);
		} 
		
		return INSTANCE;
	}
	
	public static synchronized TalrifenMapEvent getInstance() 
	{
		return INSTANCE;
	}
	
	public TalrifenMapEvent(Context context) 
	{
		this.context = context;
	}
	
	public void setHandle(long handle)
	{
		this.handle = handle;
	}
	
	/**
	 * The two shorter overloads pass null for the missing arguments. A null centerLocation leaves
	 * the location object empty, as {}. A null result drops the "addresses" key, since putting a
	 * null value into a JSONObject removes that key.
	 */
	public void onsuccess(int eventType, String eventName, LatLng centerLocation, JSONArray result)
	{
		JSONObject jsonObject = new JSONObject();
		JSONObject latlon = new JSONObject();
		JSONObject coordinates = new JSONObject();
		
		try 
		{
			if(centerLocation != null)
			{
				latlon.put("latitude", centerLocation.latitude);
				latlon.put("longitude", centerLocation.longitude);
			}
			
			// Any type other than the five constants sends an empty object {}.
			switch (eventType) 
			{
				case ONLOAD_EVENT_TYPE:
				{
					jsonObject.put("eventid", eventName);
					jsonObject.put("centerlocation", latlon);
					// The coordinates object is never filled for load and center-change events, so
					// it is sent as {}.
					jsonObject.put("coordinates", coordinates);
					jsonObject.put("viewmode", mapView.GetViewMode());
					jsonObject.put("zoomlevel", mapView.GetZoomLevel());
					jsonObject.put("addresses", result);
				}
				break;
				case ONCENTERCHANGE_EVENT_TYPE:
				{
					jsonObject.put("eventid", eventName);
					jsonObject.put("centerlocation", latlon);
					jsonObject.put("coordinates", coordinates);
					jsonObject.put("viewmode", mapView.GetViewMode());
					jsonObject.put("zoomlevel", mapView.GetZoomLevel());
					jsonObject.put("addresses", result);
				}
				break;
				case ONRECVSUCCESS_EVENT_TYPE:
				{
					JSONObject latCoordinates = new JSONObject();
					// Coordinates come from the map service rather than the map view, and view
					// mode and zoom level are sent as 0 for this type.
					if(TalrifenMapService.getInstance().getCoordinates() != null)
					{
						latCoordinates.put("latitude", TalrifenMapService.getInstance().getCoordinates().latitude);
						latCoordinates.put("longitude", TalrifenMapService.getInstance().getCoordinates().longitude);
					}
					
					jsonObject.put("eventid", eventName);
					jsonObject.put("centerlocation", latlon);
					jsonObject.put("coordinates", latCoordinates);
					jsonObject.put("viewmode", 0);
					jsonObject.put("zoomlevel", 0);
					jsonObject.put("addresses", result);
				}
				break;		
				// Click and drag share one shape: the event id plus the point under "location".
				case ONCLICIK_EVENT_TYPE:
				case ONDRAG_EVENT_TYPE:
				{
					jsonObject.put("eventid", eventName);
					jsonObject.put("location", latlon);
				}
				break;
			}
		} 
		catch (JSONException e) 
		{
			// A failed put still sends whatever fields were added before it.
			e.printStackTrace();
		}
		
		Log.i(LOG_TAG, "jsonObject : " + jsonObject.toString());
		mapView.getMapManager().getApplication().sendWrapperEvent(handle, "_on_plugin_event", "GoogleMap", jsonObject.toString());
	}
	
	public void onsuccess(int eventType, String eventName, LatLng centerLocation)
	{
		onsuccess(eventType, eventName, centerLocation, null);
	}
	
	public void onsuccess(int eventType, String eventName)
	{
		onsuccess(eventType, eventName, null, null);
	}
	
	public void onerror(int errorCode)
	{
		JSONObject jsonObject = new JSONObject();
		
		// Only codes 1503 and 1504 fill in the object; any other code sends an empty object.
		switch (errorCode) 
		{
			case 1503:
			{
				try 
				{
					jsonObject.put("eventid", "onerror");
					jsonObject.put("errorcode", 1503);
					jsonObject.put("errormsg", "Device provider disable");
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			break;
			case 1504:
			{
				try 
				{
					jsonObject.put("eventid", "onerror");
					jsonObject.put("errorcode", 1504);
					jsonObject.put("errormsg", "Irregular Expression error");
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			break;
		}
		
		Log.i(LOG_TAG, "jsonObject : " + jsonObject.toString());
		mapView.getMapManager().getApplication().sendWrapperEvent(handle, "_on_plugin_event", "GoogleMap", jsonObject.toString());
	}
	
	public void setMapView(TalrifenMapView mapView) {
		this.mapView = mapView;
	}
}
