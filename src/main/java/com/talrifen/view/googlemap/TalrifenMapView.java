/*
 * Drives a Google map fragment for a host view from JSON strings. LoadHandler, MakerHandler,
 * PolygonHandler, PolylineHandler and CircleHandler each pass their JSON through MapPostDelayed to
 * the shared handler, which parses it 500 ms later and either starts a load or calls the matching
 * add method. A load stores the centre (given, or taken from the first location fix), the view
 * mode and the zoom, then asks the fragment for the map. onMapReady applies those settings and
 * connects the Play services client, and onConnected then moves the camera and registers this
 * object as the map's listener. Map, marker-drag and camera events go to the TalrifenMapEvent
 * singleton with numeric codes, and shapes are kept in per-kind lists of single-entry name maps so
 * that removeItem can find them. A load must come first, because the add methods and most
 * accessors use googleMap, which stays null until onMapReady.
 */
package com.talrifen.view.googlemap;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.talrifen.TalrifenUtils;
import com.talrifen.plugin.TalrifenPluginException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object acts as the client's connection callbacks, the map-ready callback and the map's
 * listeners. onConnected registers it for map load, clicks, long clicks, marker drags, marker
 * clicks and camera changes.
 */
public class TalrifenMapView implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		Cloneable, OnMapReadyCallback, GoogleMap.OnMarkerDragListener, GoogleMap.OnMapLongClickListener,
		GoogleMap.OnMapLoadedCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnCameraChangeListener {
	private final static String LOG_TAG = "TalrifenMapView";
	private GoogleApiClient mApiclient;
	private Location mLocation;
	private SupportMapFragment mMapFragment;
	private GoogleMap googleMap;
	private TalrifenMapManager mainview;
	private Marker marker;
	private MarkerOptions markeroption;
	private Polygon polygon;
	private PolygonOptions polygonoption;
	private Polyline polyline;
	private PolylineOptions polylineoption;
	private Circle circle;
	private CircleOptions circleoption;
    /**
     * Last view-mode code computed by GetViewMode. It is returned unchanged while the map is null.
     */
    int mViewMode = 0;
    /**
     * Current map centre. A load request, the first location fix and each camera change write it;
     * onConnected reads it to place the camera, and onMapLoaded reads it for the onload event.
     */
    double mLatitude = 0;
    double mlongitude = 0;
    /**
     * Mode and zoom saved by connectGoogleServer, so that onMapReady can apply them once the map
     * exists.
     */
    int mConstViewMode = 0;
    float mZoomlevel = 0;
    /**
     * Cached zoom, written by SetZoomLevel and onCameraChange. GetZoomLevel returns it truncated,
     * so 15.7 gives 15.
     */
    float mCurrZoomLevel;
    float mMaxZoomLevel;
    float mMinZoomLevel;
	boolean mShowMode = false;
	boolean mShowZoom = false;
	boolean mShowNavigator = false;
	boolean mShowMapScale = false;
	boolean mShowBuildings = false;
	boolean mShowIndoor = false;
	boolean mShowTraffic = false;
	boolean mShowRotateGestures = false;
	boolean mShowCompass = false;
	/**
	 * Most recent single-entry name map for each shape kind. Each add method replaces it with a
	 * new map.
	 */
	HashMap<String, Marker> MarkerItem;
	HashMap<String, Polygon> PolygonItem;
	HashMap<String, Polyline> PolylineItem;
	HashMap<String, Circle> CircleItem;
	/**
	 * One single-entry map per added shape, in the order added. A repeated name adds another
	 * entry, and removeItem acts on the first map that holds the name.
	 */
	List<HashMap<String, Marker>> MarkerItemList = new ArrayList<HashMap<String, Marker>>();
	List<HashMap<String, Polygon>> PolygonItemList = new ArrayList<HashMap<String, Polygon>>();
	List<HashMap<String, Polyline>> PolylineItemList = new ArrayList<HashMap<String, Polyline>>();
	List<HashMap<String, Circle>> CircleItemList = new ArrayList<HashMap<String, Circle>>();
	/** 핸들러 메시지 종류 **/
	private static final int LOAD_MODE = 0;
	/**
	 * Besides naming message kinds, LOAD_MODE through ADDPOLYLINE_MODE double as view-mode codes
	 * in SetViewMode and GetViewMode: 0 normal, 1 satellite, 2 hybrid, 3 terrain.
	 */
	private static final int ADDMARKER_MODE = 1;
	private static final int ADDPOLYGON_MODE = 2;
	private static final int ADDPOLYLINE_MODE = 3;
	private static final int ADDCIRCLE_MODE = 4;
	
	/**
	 * Context of the activity that constructed this view.
	 */
	private Context mcontext;
	/**
	 * Kept in a field so that destroy can unregister it from the location manager.
	 */
	private LocationListener mLocationListener;
	private CameraPosition mCameraPosition;
	private Handler mHandler;
	
	/**
	 * Singleton that receives every map event this view forwards.
	 */
	private TalrifenMapEvent mapEventInstance;
	
	/**
	 * Builds the Play services client with the location API and this object as its callbacks, but
	 * does not connect it; onMapReady does that. The host view is hidden until onMapReady shows
	 * it.
	 */
	public TalrifenMapView(SupportMapFragment maps, FragmentActivity context, TalrifenMapManager mainview) {
		mcontext = context;
		mMapFragment = maps;

		// In a new object this field is always null here, so the client is always built, and
		// destroy relies on it being non-null.
		if (mApiclient == null) {
			mApiclient = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
		}
		markeroption = new MarkerOptions();
		polygonoption = new PolygonOptions();
		polylineoption = new PolylineOptions();
		circleoption = new CircleOptions();
		// Declared further down; addMaker installs it on the map each time a marker is added.
		infoWindowAdapter = new TalrifenInfoWindowAdapter(context, this);

		this.mainview = mainview;
		mainview.setVisibility(View.INVISIBLE);
		 
		mapEventInstance = TalrifenMapEvent.getInstance();
		
	}
	protected TalrifenMapManager getMapManager(){
		return mainview;
	}
	/**
	 * 현재위치 자동좌표설정.
	 * 
	 * @param mapType
	 * @param zoomLevel
	 */
	@SuppressWarnings("static-access")
	private void setLoadfromCurrentlocation(final int mapType, final float zoomLevel) {
		String location_context = Context.LOCATION_SERVICE;
		final LocationManager mLocationManager = (LocationManager) mcontext.getSystemService(location_context);
		// getProviders(true) lists only enabled providers. If none are enabled, no listener is
		// registered and the map is never requested.
		List<String> providers = mLocationManager.getProviders(true);

		// One listener is shared by every enabled provider and is removed from all of them after
		// its first fix, so connectGoogleServer runs once.
		mLocationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					mLocationManager.removeUpdates(this);
					mLatitude = location.getLatitude();
					mlongitude = location.getLongitude();
					connectGoogleServer(mapType, zoomLevel);
				}

				public void onProviderDisabled(String provider) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {

				}
			};
		for (String provider : providers) {
			// Registered with a 1000 ms minimum interval and 0 m minimum distance. Without location
			// permission this call throws SecurityException.
			mLocationManager.requestLocationUpdates(provider, 1000, 0, mLocationListener);
		}
	}

	/**
	 * Saves mode and zoom for onMapReady and then requests the map; getMapAsync calls onMapReady
	 * back on the main thread.
	 */
	private void connectGoogleServer(final int mapType, final float zoomLevel) {
		mConstViewMode = mapType;
		mZoomlevel = zoomLevel;
		mMapFragment.getMapAsync(this);
	}
    /**
     * Requests the map again without changing the saved mode or zoom.
     */
    private void connectGoogleServer(){
        mMapFragment.getMapAsync(this);
    }

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// A null map is only logged, and googleMap keeps whatever value it had before.
		if(googleMap != null){
			this.googleMap = googleMap;

		int response = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mcontext);
		// When Play services are unavailable, none of the saved settings are applied, the client
		// is not connected and the host view stays hidden.
		if (response == ConnectionResult.SUCCESS) {
			LocationRequest locationRequest = LocationRequest.create().setInterval(30000)
					.setPriority(LocationRequest.PRIORITY_LOW_POWER);
			Log.i(LOG_TAG,"GooglePlayServicesUtil ConnectionResult : SUCCESS");
			
			// The zoom is cached first so that moveCamera in onConnected, which runs after connect
			// below, uses it. View mode and zoom controls need googleMap, which is assigned above.
			this.SetZoomLevel(mZoomlevel);
			this.SetViewMode(mConstViewMode);
			this.SetShowZoom(mShowZoom);
			// A view disabled before its map was ready gets its gestures turned off now.
			if(!mainview.isEnable()) {
				this.SetScrollGesturesEnabled(false);
				this.SetAllGesturesEnabled(false);
			}
			
		
			// Connecting leads to onConnected, which positions the camera and registers the
			// listeners. It is skipped when the client is already connected, so a second load does
			// not reposition the camera here.
			if (mApiclient != null && !mApiclient.isConnected()){ 
				mApiclient.connect();
			 }

        try {
            // The view is shown only if the host reports itself visible; otherwise it stays hidden
            // from the constructor.
            if(mainview.isVisible()){
                mainview.setVisibility(View.VISIBLE);
            }
        } catch (TalrifenPluginException e) {
            e.printStackTrace();
        }
        }else{
			Log.i(LOG_TAG,"GooglePlayServicesUtil ConnectionResult : FAIL = "+response);			
		}
		}else {
			Log.i(LOG_TAG, "googleMap : "+googleMap);
		}
	}
	
	/**
	 * 카메라 이동 시 중앙 좌표를 갱신하는 리스너를 등록한다. 항상 null을 반환한다.
	 * 
	 * @return
	 */
	public int[] GetCenterLocation() {
		if (googleMap != null) {
			// Replaces the camera listener set in onConnected. The replacement forwards each camera
			// move to onCameraChange, so oncenterchanged events and zoom caching continue.
			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {
					if (position != null) {
						mLatitude = position.target.latitude;
						mlongitude = position.target.longitude;
					}
					Log.i(LOG_TAG, "setOnCameraChangeListener mLatitude : " + mLatitude);
					Log.i(LOG_TAG, "setOnCameraChangeListener mlongitude : " + mlongitude);
					TalrifenMapView.this.onCameraChange(position);
				}
			});

			// The client is reconnected only when the my-location layer is on. connect() returns
			// before the connection completes, so the log usually shows the connecting state.
			if (googleMap.isMyLocationEnabled()) {
				if (mApiclient != null) {
					mApiclient.connect();
					if (mApiclient.isConnected()) {
						Log.i(LOG_TAG, "mApiclient is Connected");
					} else if (mApiclient.isConnecting()) {
						Log.i(LOG_TAG, "mApiclient is Connecting");
					} else {
						Log.i(LOG_TAG, "mApiclient is not Connect");
					}
				} else {
					mApiclient.disconnect();
				}
			}
		} else {
			try {
				// The exception with code 1503 is thrown and caught right here, so callers see
				// only the stack trace and the null return.
				throw new TalrifenMapException(new String("googlemap is null"), 1503);
			} catch (TalrifenMapException e) {
				e.printStackTrace();						
			}
		}

		return null;
	}

	/**
	 * Maps the map's current type back to a code from 0 to 3, so MAP_TYPE_HYBRID gives 2. Any
	 * other type, such as MAP_TYPE_NONE, leaves the previous mViewMode in place.
	 */
	public int GetViewMode() {
		
		if(googleMap == null){
			return mViewMode;
		}
		switch(googleMap.getMapType()){
			case GoogleMap.MAP_TYPE_NORMAL:
			mViewMode = LOAD_MODE;
			break;
			case GoogleMap.MAP_TYPE_SATELLITE:
			mViewMode = ADDMARKER_MODE;
			break;
			case GoogleMap.MAP_TYPE_HYBRID:
			mViewMode = ADDPOLYGON_MODE;
			break;
			case GoogleMap.MAP_TYPE_TERRAIN:
			mViewMode = ADDPOLYLINE_MODE;
			break;
			
		}
		return mViewMode;
	}

	/**
	 * @param viewmode
	 *            0: 일반, 1: 위성, 2: 하이브리드, 3: 지형
	 */
	public void SetViewMode(int viewmode) {
		// A code outside 0 to 3 leaves mapType at 0, which is MAP_TYPE_NONE, so no base tiles are
		// drawn. googleMap must already be set.
		int mapType = 0;
		switch(viewmode){
		case LOAD_MODE:
			mapType = GoogleMap.MAP_TYPE_NORMAL;
			break;
		case ADDMARKER_MODE:
			mapType = GoogleMap.MAP_TYPE_SATELLITE;
			break;
		case ADDPOLYGON_MODE:
			mapType = GoogleMap.MAP_TYPE_HYBRID;
			break;
		case ADDPOLYLINE_MODE:
			mapType = GoogleMap.MAP_TYPE_TERRAIN;
			break;		
		}
		googleMap.setMapType(mapType);

	}

	public void SetShowMode() {
	
	}
	
	/**
	 * Also refreshes the max and min zoom fields from the map, but the value returned is always
	 * the cached zoom, not the map's own.
	 */
	public int GetZoomLevel() {
		if(googleMap == null){
			return (int) mCurrZoomLevel;
		}
		mMaxZoomLevel = googleMap.getMaxZoomLevel();
		mMinZoomLevel = googleMap.getMinZoomLevel();
		return (int) mCurrZoomLevel;
	}

	/**
	 * Only caches the value and does not move the camera; onConnected reads it through
	 * GetZoomLevel.
	 */
	public void SetZoomLevel(float zoomLevel) {
		mCurrZoomLevel = zoomLevel;
	}

	public boolean GetShowZoom() {
		
		// Reads the map directly, so it needs onMapReady to have run.
		mShowZoom = googleMap.getUiSettings().isZoomControlsEnabled();
        return mShowZoom;
	}

	/**
	 * The value is cached even without a map, and onMapReady reapplies mShowZoom, so this setter
	 * works before the map exists.
	 */
	public void SetShowZoom(boolean show) {
		mShowZoom = show;
		if(googleMap != null){
			googleMap.getUiSettings().setZoomControlsEnabled(mShowZoom);
		}
	}

	public boolean GetShowNavigator() {
		return mShowNavigator;
	}

	public void SetShowNavigator(boolean show) {

	}

	public void GetShowMapScale() {

	}

	public void SetShowMapScale() {

	}

	public boolean GetShowIndoor() {
		// The indoor, traffic, rotate, compass and gesture accessors go straight to googleMap.
		// Unlike SetShowZoom, they need the map to be ready and keep no value for later.
		mShowIndoor = googleMap.isIndoorEnabled();
		return mShowIndoor;
	}

	public void SetShowIndoor(boolean show) {
		googleMap.setIndoorEnabled(show);
	}

	public boolean GetShowTraffic() {
		mShowTraffic = googleMap.isTrafficEnabled();
		return mShowTraffic;
		
	}

	public void SetShowTraffic(boolean show) {
		googleMap.setTrafficEnabled(show);
	}

	/**
	 * 지도 로테이션
	 * 
	 * @return
	 */
	public boolean GetShowRotateGesture() {
		mShowRotateGestures = googleMap.getUiSettings().isRotateGesturesEnabled();
		return mShowRotateGestures;
	}

	public void SetShowRotateGesture(boolean show) {
		googleMap.getUiSettings().setRotateGesturesEnabled(show);
	}

	public boolean GetShowCompass() {
		mShowCompass = googleMap.getUiSettings().isCompassEnabled();
		return mShowCompass;
	}

	public void SetShowCompass(boolean show) {
		googleMap.getUiSettings().setCompassEnabled(show);
	}

	public void SetScrollGesturesEnabled(boolean scroll) {
		googleMap.getUiSettings().setScrollGesturesEnabled(scroll);
	}

	public void SetAllGesturesEnabled(boolean show) {
		googleMap.getUiSettings().setAllGesturesEnabled(show);
	}
	
	/**
	 * Queues a load request. Its JSON carries nLatitude, nLongitude, constViewMode, nZoomLevel and
	 * bUseSensor.
	 */
	public void LoadHandler(String json){
		MapPostDelayed postDelayed = new MapPostDelayed(LOAD_MODE, json);
		// run() is called directly, so it executes on the caller's thread. That thread must have a
		// Looper, because run creates a Handler.
		postDelayed.run();
		
	}
	/**
	 * item must be "marker", "polygon", "polyline" or "circle"; any other string does nothing, and
	 * a null item throws. Only the first shape registered under itemName is removed from the map,
	 * and its emptied map stays in the list.
	 */
	public void removeItem(String item,String itemName){
		
		Log.i(LOG_TAG,"removeItem item :"+item+" itemName :"+itemName);
		if(item.equals("marker")){
			HashMap<String, Marker> mamarker = new HashMap<String, Marker>();
			for(int i=0 ;i<MarkerItemList.size();i++){
				 mamarker = MarkerItemList.get(i);
				if(mamarker.containsKey(itemName)){
					Marker marker = mamarker.get(itemName);
					marker.remove();
					Log.i(LOG_TAG,"removeItem itemName :"+itemName+" removeItem : "+marker);
					break;
				}				
			}
			// Clears only the matched map. When nothing matched, no map is cleared.
			if(mamarker.containsKey(itemName)){
				mamarker.clear();
			}
		}
		else if(item.equals("polygon")){
            HashMap<String, Polygon> mapolygon = new HashMap<String,Polygon>();
			for(int i=0 ;i< PolygonItemList.size();i++){
		    	mapolygon = PolygonItemList.get(i);
				if(mapolygon.containsKey(itemName)){
					Polygon polygon = mapolygon.get(itemName);
					polygon.remove();
					Log.i(LOG_TAG,"removeItem itemName :"+itemName+" removeItem : "+polygon);
					break;
				}
			}
			if(mapolygon.containsKey(itemName)){
				mapolygon.clear();
			}
		}
		else if(item.equals("polyline")){
            HashMap<String, Polyline> mapolyline = new HashMap<String,Polyline>();
			for(int i=0 ;i<PolylineItemList.size();i++){
				mapolyline = PolylineItemList.get(i);
				if(mapolyline.containsKey(itemName)){
					Polyline polyline = mapolyline.get(itemName);
					polyline.remove();
					Log.i(LOG_TAG,"removeItem itemName :"+itemName+" removeItem : "+polyline);
					break;
				}
			}
			if(mapolyline.containsKey(itemName)){
				mapolyline.clear();
			}
		}
		else if(item.equals("circle")){
            HashMap<String, Circle> macircle = new HashMap<String, Circle>();
			for(int i=0 ;i<CircleItemList.size();i++){
				macircle = CircleItemList.get(i);
				if(macircle.containsKey(itemName)){
					Circle circle = macircle.get(itemName);
					circle.remove();
					Log.i(LOG_TAG,"removeItem itemName :"+itemName+" removeItem : "+circle);
					break;
				}
			}
			if(macircle.containsKey(itemName)){
				macircle.clear();
			}
		}

	}
    /**
     * Bound to the thread that constructed this object. Every queued request is parsed and applied
     * here.
     */
    private Handler handler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		int value = msg.what;
    		switch(value){
    		case LOAD_MODE:
				
    		    String value1 = (String) msg.obj;
    		    double nLatitude = 0;
    		    double nLongitude = 0;
    		    int constViewMode = 0;
    		    float zoomLevel = 0;
    		    boolean bUseSensor = false;

		 		// A missing or wrongly typed key stops parsing at that key. Earlier values stay
		 		// and later ones keep their defaults, so without bUseSensor the given coordinates
		 		// are used.
		 		try {
					JSONObject obj = new JSONObject(value1);
					nLatitude = obj.getDouble("nLatitude");
					nLongitude = obj.getDouble("nLongitude");
					constViewMode = obj.getInt("constViewMode");
					// The zoom is read with getInt, so it is always a whole level.
					zoomLevel = (float) obj.getInt("nZoomLevel");
				    bUseSensor = obj.getBoolean("bUseSensor");
				      
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// With the sensor on, the centre comes from the first location fix, and the map is
				// requested only after that fix arrives.
				if(bUseSensor){
					setLoadfromCurrentlocation(constViewMode, zoomLevel);
				}else{
					mLatitude = nLatitude;
					mlongitude = nLongitude;
					connectGoogleServer(constViewMode,zoomLevel);
				}
				
    			break;
    		case ADDMARKER_MODE:
    			Log.d(LOG_TAG,"ADDMARKER_MODE ");
    			 String value2 = (String) msg.obj;
    			 double marker_latitide =0;
    			 double marker_longitude =0;
    			 String itemName =null;
    			 boolean draggable =false;
    			 String text = "";
    			 boolean visible= true;
    			 String imageUrl = "";
    			// On a parse error the marker is still added with the values read so far. For
    			// example, without "imageurl", draggable stays false and the default icon is used.
    			try {
					JSONObject obj = new JSONObject(value2);
					itemName = obj.getString("itemName");
					marker_latitide = obj.getDouble("nLatitude");
					marker_longitude = obj.getDouble("nLongitude");
					text = obj.getString("text");
					visible = obj.getBoolean("visible");
					imageUrl = obj.getString("imageurl");
					draggable = obj.getBoolean("draggable");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				addMaker(itemName ,marker_latitide, marker_longitude, text,visible, imageUrl, draggable);
			
				break;
    		case ADDPOLYGON_MODE:
    			Log.d(LOG_TAG,"ADDPOLYGON_MODE ");
       		    String itemname_polygon =null ;
       		    boolean visible_polygon =true;
                ArrayList<LatLng> arrayList = new ArrayList<>();
       		    String value3 = (String) msg.obj;
				int  linewidth = 0;
				int linecolor = 0;
				int fillbrushcolor = 0;
       		    try {
					JSONObject obj = new JSONObject(value3);
					itemname_polygon = obj.getString("itemName");
					JSONArray latitudeArray = obj.getJSONArray("nLatitude");
					JSONArray longitudeArray = obj.getJSONArray("nLongitude");
					
					// Points are paired by index over the latitude array. A shorter longitude
					// array throws JSONException, which is caught, and the polygon is skipped.
					for (int i = 0; i < latitudeArray.length(); i++) {
						double	latitude = latitudeArray.getDouble(i);
						double	longitude = longitudeArray.getDouble(i);

						arrayList.add(new LatLng(latitude, longitude));
						
					}
					visible_polygon = obj.getBoolean("visible");
					String linecolorString = obj.getString("linecolor");
					linewidth = obj.getInt("linewidth");
					String fillbrushcolorString = obj.getString("fillbrushcolor");
					// Color.parseColor throws IllegalArgumentException for an unknown colour, and
					// the handler below catches it along with JSONException.
					linecolor = Color.parseColor(linecolorString);
					fillbrushcolor = Color.parseColor(fillbrushcolorString);
		

				} catch (JSONException | IllegalArgumentException e) {
					e.printStackTrace();
					// Unlike the marker and circle cases, a parse error here skips the add
					// entirely.
					break;
				}
       		     	addPolygon(itemname_polygon, arrayList, visible_polygon, linecolor, linewidth, fillbrushcolor );
       			arrayList.clear();
       			break;
    		case ADDPOLYLINE_MODE:
    			 Log.d(LOG_TAG,"ADDPOLYLINE_MODE ");
				String itemname_polyline = null ;
				boolean visible_polyline =true;
				int polyline_linewidth = 0;
				int polyline_linecolor = 0;
    			ArrayList<LatLng> arrayListPolyline = new ArrayList<LatLng>();
    			String value4 = (String) msg.obj;
 		    	try {
					JSONObject obj = new JSONObject(value4);
					itemname_polyline = obj.getString("itemName");
					JSONArray latitudeArray = obj.getJSONArray("nLatitude");
					JSONArray longitudeArray = obj.getJSONArray("nLongitude");
					for (int i = 0; i < latitudeArray.length(); i++) {
						double	latitude = latitudeArray.getDouble(i);
						double	longitude = longitudeArray.getDouble(i);
						arrayListPolyline.add(new LatLng(latitude, longitude));
					}
					visible_polyline = obj.getBoolean("visible");
					polyline_linecolor = Color.parseColor(obj.getString("linecolor"));
					polyline_linewidth = obj.getInt("linewidth");

				} catch (JSONException | IllegalArgumentException e) {
					e.printStackTrace();
					break;
				}
		    	// Invalid colour strings never reach this line, because the catch above breaks out
		    	// first.
		    	addPolyline(itemname_polyline,arrayListPolyline, visible_polyline,polyline_linecolor,polyline_linewidth);
		    	arrayListPolyline.clear();
    			break;
    		case ADDCIRCLE_MODE:
    			Log.d(LOG_TAG,"ADDCIRCLE_MODE ");
    			String itemname_circle = null ;
    			double nLatitude_circle = 0 ;
    			double nLongitude_circle = 0 ;
    			boolean visible_circle = true;
    			int radius_circle = 0;
    			String value5 = (String) msg.obj;
				// A parse failure still adds the circle with defaults. For example, a missing
				// radius gives radius 0 with visible true at the coordinates already read.
				try {
					JSONObject obj = new JSONObject(value5);
					itemname_circle = obj.getString("itemName");
					nLatitude_circle = obj.getDouble("nLatitude");
					nLongitude_circle = obj.getDouble("nLongitude");
					radius_circle = obj.getInt("radius");
					visible_circle = obj.getBoolean("visible");
				} catch (JSONException e) {
					e.printStackTrace();
				}       			
       			
				addCircle(itemname_circle,nLatitude_circle,nLongitude_circle,radius_circle,visible_circle);	
				break;
    		}
    		super.handleMessage(msg);
    		
    	}
    };
   
	

	public void MakerHandler(String json) {
		MapPostDelayed postDelayed = new MapPostDelayed(ADDMARKER_MODE, json);
		postDelayed.run();

	}
    /**
     * markeroption is shared, so each call overwrites its position and draggable flag. The
     * snippet, visibility and icon are set on the created marker instead.
     */
    private void addMaker(String itemName,double nLatitude, double nLongitude, String text ,boolean visible ,String imageurl,boolean draggable) {

    	Log.i(LOG_TAG, "addMarker itemName :" + itemName +" latitude : "+nLatitude+" longitude : "+nLongitude+" text : "+ text +" visible : "+visible+" imageurl : "+imageurl+" draggable : "+draggable);

    	LatLng latLng = new LatLng(nLatitude, nLongitude);
        markeroption.position(latLng);
        markeroption.draggable(draggable);		
  
        // The camera pans to the new position before the marker is added.
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
		marker = googleMap.addMarker(markeroption);
		googleMap.setInfoWindowAdapter(infoWindowAdapter);
		// The snippet becomes the info window text through the adapter. Empty text leaves the
		// snippet unset.
		if(!text.isEmpty()){
		marker.setSnippet(text);
		}
		marker.setVisible(visible);
	    BitmapDescriptor markerIcon = null;
        if(imageurl.isEmpty()){
        	markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
        }else{
    		// urlPath returns null for an unknown prefix. In that case, or when the file is
    		// missing, the default violet icon is used.
    		String path = urlPath(imageurl);
    		
    		// 지원하지 않는 경로 형식이면 기본 아이콘을 사용한다
    		if(path != null){
    		File file = new File(path);
    		 if(file.exists() && file.isFile()){
               markerIcon = BitmapDescriptorFactory.fromPath(path);
    		 }
    		}
    		          
        }
        if(markerIcon == null){
      	  markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
        }
		marker.setIcon(markerIcon);
		MarkerItem = new HashMap<String, Marker>();
		MarkerItem.put(itemName, marker);
		MarkerItemList.add(MarkerItem);

		// Replaces the marker-click listener set in onConnected. Returning false lets the map's
		// default click behaviour still run.
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker clickedMarker) {
				LatLng latLng = clickedMarker.getPosition();
				String latlng = latLng.toString();
				Log.i(LOG_TAG,"addMarker onMarkerClick latLng.toString() : " + latlng);

				return false;
			}
		});
	}

	public void PolygonHandler(String json) {
		MapPostDelayed postDelayed = new MapPostDelayed(ADDPOLYGON_MODE, json);
		postDelayed.run();
		
	}
    /**
     * Each call builds a new polygon from its own options. The stroke, fill and visibility are set
     * on the created polygon.
     */
    private void addPolygon(String itemName, ArrayList<LatLng> arrayList, boolean visible ,int linecolor,int linewidth,int fillbrushcolor) {
    
	// addAll appends to the point list of a fresh options object created for each call.
	polygonoption = new PolygonOptions();
	polygonoption.addAll(arrayList);
	polygon = googleMap.addPolygon(polygonoption);
	polygon.setVisible(visible);
	polygon.setStrokeColor(linecolor); 
	polygon.setStrokeWidth(linewidth);
    polygon.setFillColor(fillbrushcolor); 
	// The camera pans to the second point, so arrayList needs at least two entries or get(1)
	// throws IndexOutOfBoundsException.
	googleMap.animateCamera(CameraUpdateFactory.newLatLng(arrayList.get(1)));
	
	PolygonItem = new HashMap<String,Polygon>();
	PolygonItem.put(itemName, polygon);
	PolygonItemList.add(PolygonItem);
	}

	public void PolylineHandler(String json) {
		MapPostDelayed postDelayed = new MapPostDelayed(ADDPOLYLINE_MODE, json);
		postDelayed.run();

	}
	private void addPolyline(String itemName, ArrayList<LatLng> arrayList,boolean visible,int linecolor, int linewidth) {
 
		// polylineoption is created fresh for each call, so addAll holds only this line's points.
		polylineoption = new PolylineOptions();
		polylineoption.addAll(arrayList);
		polyline = googleMap.addPolyline(polylineoption);
		polyline.setVisible(visible);
		polyline.setWidth(linewidth);
		polyline.setColor(linecolor);
		// As with polygons, the camera pans to the second point, so at least two points are
		// required.
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(arrayList.get(1)));
		PolylineItem = new HashMap<String,Polyline>();
		PolylineItem.put(itemName, polyline);
		PolylineItemList.add(PolylineItem);
	}

	public void CircleHandler(String json) {
		
		MapPostDelayed postDelayed = new MapPostDelayed(ADDCIRCLE_MODE, json);
		postDelayed.run();
	}
	
	/**
	 * circleoption is shared and only its centre is set. Radius and visibility are applied to the
	 * created circle.
	 */
	private void addCircle(String itemName, double nLatitude, double nLongitude, int radius,boolean visible) {
		
		Log.i(LOG_TAG, "addCircle itemName :" + itemName +" latitude : "+nLatitude+" longitude : "+nLongitude+" radius : "+radius+" visible : "+visible);

		LatLng latlng = new LatLng(nLatitude, nLongitude);
		circleoption.center(latlng);
		circle = googleMap.addCircle(circleoption);
		circle.setCenter(latlng);
		// Circle radii are in metres, so a JSON radius of 500 draws a 500 m circle.
		circle.setRadius(radius);
		circle.setVisible(visible);
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));

		CircleItem = new HashMap<String, Circle>();
		CircleItem.put(itemName, circle);
		CircleItemList.add(CircleItem);
	}	
	private String urlPath(String imageurl) {
		String realPath = null;
		// The project path is looked up for every input, even when the prefix is not %USERAPP%.
		String localProjectPath = mainview.getApplication().getResourceManager().getLocalProjectPath();
		// Both prefixes are nine characters, so substring(9) strips exactly the prefix. For
		// example, "%SD_CARD%img/a.png" becomes the external storage path plus
		// "/TALRIFEN/img/a.png". Any other form returns null.
		if(imageurl.startsWith("%USERAPP%")){
			realPath = TalrifenUtils.completePath(localProjectPath,  imageurl.substring(9, imageurl.length()));
		}else if(imageurl.startsWith("%SD_CARD%")){
			String sdcadPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			realPath = sdcadPath + "/TALRIFEN/"+ imageurl.substring(9, imageurl.length());
		}
		else{
			Log.d(LOG_TAG, "imageurl :"+ imageurl);
	
		}
		Log.d(LOG_TAG, "realPath :"+ realPath);						
		return realPath;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(LOG_TAG,  "onConnectionFailed : " + result.getErrorCode() + " "+ result.toString());
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.e(LOG_TAG, "onConnected connectionHint " +connectionHint);
			LatLng latlng = new LatLng(mLatitude, mlongitude);
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng,GetZoomLevel()));

			 googleMap.setOnMapLoadedCallback(this);
			 googleMap.setOnMapClickListener(this);
			 googleMap.setOnMarkerDragListener(this);
			 googleMap.setOnMapLongClickListener(this);
			 googleMap.setOnMarkerClickListener(this);
			 googleMap.setOnCameraChangeListener(this);
			 
			// For satellite and hybrid types, onMapLoaded is also called directly here rather than
			// only through the loaded callback.
			if(googleMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE || googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID ){
				onMapLoaded();
			}
	};

	@Override
	public void onConnectionSuspended(int i) {
		Log.d(LOG_TAG,  "onConnectionSuspended");

	}

	@Override
	public void onMarkerDragStart(Marker marker) {
        Log.i(LOG_TAG,"onMarkerDragStart() "+ marker.getPosition().latitude +" "+marker.getPosition().longitude);
   
    	// Event codes passed to TalrifenMapEvent are 0 onload, 2 oncenterchanged, 3 onclick and 4
    	// for all marker drag events.
    	mapEventInstance.onsuccess(4, "onmapdragstart", marker.getPosition());		
		
	}

	@Override
	public void onMarkerDrag(Marker marker) {

		mapEventInstance.onsuccess(4, "onmapdrag", marker.getPosition());	
		
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		mapEventInstance.onsuccess(4, "onmapdragend", marker.getPosition());		
		
	}


	@Override
	public void onMapLongClick(LatLng latLng) {
		Log.i(LOG_TAG,"onMapLongClick()");
		
	}

	@Override
	public void onMapLoaded() {
		Log.i(LOG_TAG,"onMapLoaded() mLatitude : "+mLatitude +" mlongitude : "+mlongitude);
		try {
			// The host view updates its position before the onload event is sent.
			mainview.updatePosition();
		} catch (TalrifenPluginException e) {
			e.printStackTrace();
		}

        LatLng latLng = new LatLng(mLatitude,mlongitude);
        mapEventInstance.onsuccess(0, "onload", latLng);
		
	}
	@Override
	public void onMapClick(LatLng latLng) {
		Log.i(LOG_TAG,"onMapClick() "+latLng.latitude +" "+latLng.longitude);
		mapEventInstance.onsuccess(3, "onclick", latLng);
	}
	@Override
	public boolean onMarkerClick(Marker clickedMarker) {
        Log.i(LOG_TAG,"onMarkerClick()");
		// Returning false keeps the map's default marker-click behaviour.
		return false;
	}
	
	@Override
	public void onCameraChange(CameraPosition position) { 

		// A null position changes nothing and sends no event.
		if (position != null) {
			mLatitude = position.target.latitude;
			mlongitude = position.target.longitude;
			LatLng latlng = position.target;
			Log.i(LOG_TAG, "onCameraChange mLatitude : " + mLatitude+ " mlongitude : " + mlongitude + " zoom : "+position.zoom);
			SetZoomLevel(position.zoom);
			mapEventInstance.onsuccess(2, "oncenterchanged", latlng);
		}
	}

	/**
	 * The handler methods call run() directly, so it never runs on a thread of its own. It posts a
	 * task that, 500 ms later, puts mode and json into a message for the shared handler.
	 */
	public class MapPostDelayed extends Thread {
		private int mode;
		private String value;
		public MapPostDelayed(int mode, String json) {
			this.mode = mode;
			this.value = json;
		}

		@Override
		public void run() {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Message msg = TalrifenMapView.this.handler.obtainMessage();
					// Each known mode sends a message with the same code, and an unknown mode
					// sends nothing.
					switch(mode){
					case LOAD_MODE:
						msg.what = LOAD_MODE;
						msg.obj = value;
						TalrifenMapView.this.handler.sendMessage(msg);
						
						break;
					case ADDCIRCLE_MODE:
						msg.what = ADDCIRCLE_MODE;
						msg.obj = value;
						TalrifenMapView.this.handler.sendMessage(msg);
						
						break;
					
					case ADDMARKER_MODE:
						msg.what = ADDMARKER_MODE;
						msg.obj = value;
						TalrifenMapView.this.handler.sendMessage(msg);
						break;
					
					case ADDPOLYGON_MODE:
						msg.what = ADDPOLYGON_MODE;
						msg.obj = value;
						TalrifenMapView.this.handler.sendMessage(msg);
						break;
					case ADDPOLYLINE_MODE:
						msg.what = ADDPOLYLINE_MODE;
						msg.obj = value;
						TalrifenMapView.this.handler.sendMessage(msg);
						break;
						
					}
				}
			}, 500);
			
			super.run();
		}
	}




/**
 * Disconnects the client, stops location updates and clears every shape from the map. The name
 * lists are not emptied.
 */
public void destroy() {
	
    if(mApiclient.isConnected()){
		
		mApiclient.disconnect();
	}
	if(mLocationListener != null){
		((LocationManager) mcontext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
	}
	if(googleMap != null){
		googleMap.clear();
	}

}
private TalrifenInfoWindowAdapter infoWindowAdapter;

    /**
     * Gives each marker an info window whose content is its snippet.
     */
    public class TalrifenInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{
    	
    	private Context context;
    	private TalrifenMapView talrifenMapView;
    	private TextView view;
		public TalrifenInfoWindowAdapter(Context context, TalrifenMapView talrifenMapView) {
			this.context = context;
			this.talrifenMapView = talrifenMapView;
			this.view = null;
		}
		
		@Override
		public View getInfoContents(Marker marker) {
			// One TextView is created lazily and reused for every marker's info window, with black
			// text.
			if(view == null){
			  view  = new TextView(context);		
			}
			view.setTextColor(Color.BLACK);
			view.setText(marker.getSnippet());
			
			return view;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the default window frame, with getInfoContents supplying what
			// goes inside it.
			return null;
		}
    	
    }

	public void GetShowMode() {

	}
	
	public void SetCenterLocation(LatLng  latLng){
		
	}


}
