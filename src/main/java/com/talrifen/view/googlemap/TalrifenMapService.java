/*
 * Turns coordinates into addresses, and addresses into coordinates, through the Google Geocoding
 * web service. Both lookups build a request URL, fetch the body with getHttpInfo on the calling
 * thread, and read its "results" array. Success is reported through the TalrifenMapEvent captured
 * at construction, and failures become TalrifenMapException with code 1503 or 1504. getCoordinates
 * also keeps its last result in the coordinates field for later reads.
 */
package com.talrifen.view.googlemap;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that calls the Google Geocoding web service and reports results through
 * TalrifenMapEvent.
 */
public class TalrifenMapService 
{
	private static final String LOG_TAG = "TalrifenMapService";
	
	private Context context;
	private static TalrifenMapService INSTANCE;
	private TalrifenMapEvent mapEventInstance = null;
	private LatLng coordinates;
	
	public LatLng getCoordinates() { return coordinates; }
	public void setCoordinates(LatLng coordinates) { this.coordinates = coordinates; }	
		
	public synchronized static TalrifenMapService createInstance(Context context) 
	{
		// Only the first call builds the instance; later calls return that instance and ignore
		// their context.
		if (INSTANCE == null) 
		{
			INSTANCE = new TalrifenMapService(context);
		}
		return INSTANCE;
	}
	
	public synchronized static TalrifenMapService getInstance() 
	{
		return INSTANCE;
	}
	
	
	public TalrifenMapService(Context context){
		this.context = context;		
		// Captures the event singleton at this point, so TalrifenMapEvent.createInstance must
		// already have run for this field to be set.
		this.mapEventInstance = TalrifenMapEvent.getInstance();
	}
	
	/**
	 * Reverse Geocoding API
	 * return address
	 */
	public void  getAddress(String parameters) throws TalrifenMapException
	{		
		// Expects nLatitude, nLongitude, nMaxResultCount and strLocale; any missing or mistyped
		// key becomes a TalrifenMapException with code 1503.
		JSONObject reverseObj = null;		
		try {			
			//JSON value
			reverseObj = new JSONObject(parameters);
			
			double lat = reverseObj.getDouble("nLatitude");
			double lng = reverseObj.getDouble("nLongitude");
			int resultCnt = reverseObj.getInt("nMaxResultCount");
			String lang = reverseObj.getString("strLocale");
			lang = checkLocale(lang);
			
			// %f prints six decimals, so 37.5665 becomes "37.566500", with a point in any locale.
			final String url =  String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=true&language=%s", lat, lng, lang);			
			
			JSONObject getReverseObj =  new JSONObject(getHttpInfo(url).toString());    				
		    JSONArray geocodeArray = getReverseObj.getJSONArray("results");
		    
		    JSONArray geocodeArrayReturn = new JSONArray();
		    
		    for (int i = 0; i < geocodeArray.length(); i++) 
		    {
		    	// Copies at most nMaxResultCount results, in order: five results with a count of 2
		    	// keep indices 0 and 1, a count of 0 yields an empty array, and a negative count
		    	// never matches, so all results are kept.
		    	if(i == resultCnt)
		    		break;
		    	
		    	geocodeArrayReturn.put(i, geocodeArray.get(i));
		    }
		    		    
		    LatLng coordi = new LatLng(lat, lng);
		    // Passes the requested coordinates, not any looked-up ones, together with the trimmed
		    // results.
		    mapEventInstance.onsuccess(1, "onrecvsuccess", coordi, geocodeArrayReturn);
		    
		    
		} catch (JSONException e) {
			throw new TalrifenMapException(e, 1503);
		}	
	}
	
	/**
	 * Geocoding API
	 * return address to latlng
	 */
	public void getCoordinates(String jsonparam) throws TalrifenMapException
	{
		// The whole parameter is treated as plain address text and checked against digits, Latin
		// letters, Hangul ranges, space, comma and hyphen; any other character throws code 1504
		// before a request is made.
		boolean chk = jsonparam.matches("[0-9|a-z|A-Z|ㄱ-ㅎ|ㅏ-ㅣ|가-힝| |,|-]*");
		
		if(!chk) {
			throw new TalrifenMapException(new String("특수문자있음"), 1504);
		}
		
		JSONObject geocodingObj = null;
		
		try {
			String address = URLEncoder.encode(jsonparam, "UTF-8");
			final String url =  String.format("https://maps.googleapis.com/maps/api/geocode/json?sensor=true&address=%s", address);
			
			geocodingObj = new JSONObject(getHttpInfo(url).toString());    				
			JSONArray geocodeArray = (JSONArray) geocodingObj.get("results");    			
			Double lat = null;
			Double lng = null;
			
			// Each pass overwrites lat and lng, so with several results the last result's location
			// is kept.
			for (int i = 0; i < geocodeArray.length(); i++) 
			{
				JSONObject getGeocodingObj =  geocodeArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");
				
				lng = getGeocodingObj.getDouble("lng");
				lat = getGeocodingObj.getDouble("lat");
				 
				Log.i(LOG_TAG, "lng : " + lng + " lat : " + lat);
			}
			
			//error_message, status
			String status = geocodingObj.optString("error_message");
			if(status.length() > 0) 
				Log.i(LOG_TAG, "error_message : " + status);
			
			status = geocodingObj.optString("status");
			if(status.length() > 0) 
				Log.i(LOG_TAG, "status : " + status);
			
			// Stores the coordinates for getCoordinates() and signals success without a payload;
			// zero results throw code 1503 instead.
			if(geocodeArray.length() > 0) {
				this.coordinates = new LatLng(lat, lng);
				mapEventInstance.onsuccess(1, "onrecvsuccess");		
			} else {
				throw new TalrifenMapException(new String("results count 0"), 1503);
			}
		} catch (JSONException e) {
			throw new TalrifenMapException(e, 1503);
		} catch (UnsupportedEncodingException e) {
			throw new TalrifenMapException(e, 1503);
		}
		
	}	
	
	/**
	 * Narrows the language to en, ja or ko. An explicit "fr" becomes "en"; null or "undefined"
	 * falls back to the device country, so JP gives "ja" and any country other than KR, US or JP
	 * gives "en".
	 */
	private  String checkLocale(String lang)
	{
		String returnLang = "";		
		
		if(lang != null && lang.equals("undefined") == false)
		{			
			if(lang.equals("en")) 
				returnLang = "en";
			else if(lang.equals("ja")) 
				returnLang = "ja";
			else if(lang.equals("ko")) 
				returnLang = "ko";
			else 
				returnLang = "en";	
		} 
		else 
		{			
			if(context.getResources().getConfiguration().locale.getCountry().equals("KR")) 
				returnLang = "ko";			
			else if(context.getResources().getConfiguration().locale.getCountry().equals("US"))
				returnLang = "en";
			else if(context.getResources().getConfiguration().locale.getCountry().equals("JP"))
				returnLang = "ja";
			else
				returnLang = "en";			
		}
		return returnLang;
	}	
	
	
	/**
	 * Returns the body with each line ending in a newline. A non-200 response yields an empty
	 * builder, which the callers' JSONObject parse rejects, ending as code 1503.
	 */
	private StringBuilder getHttpInfo(String url) throws TalrifenMapException{
		String line = "";
		StringBuilder localStringBuilder = new StringBuilder();
		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection)new URL(url).openConnection();
			
			if (conn != null) {
				conn.setConnectTimeout(1000);
			    conn.setUseCaches(false);
			    
			    if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	    			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					while (true) {
						line = reader.readLine();
						if (line == null)  {							
							reader.close();
							break;
						}
						localStringBuilder.append(line + '\n');
					}
			    }
			    conn.disconnect();
			}	
			
		} catch (MalformedURLException e) {
			throw new TalrifenMapException(e, 1503);
		} catch (IOException e) {			
			throw new TalrifenMapException(e, 1503);
		} 
		
	    return localStringBuilder;
	}
}
