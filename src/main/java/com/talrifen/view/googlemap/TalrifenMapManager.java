/*
 * Hosts a Google map inside a FrameLayout for the native window framework: setProperty and
 * callMethod take string keys and JSON text and forward them to a TalrifenMapView, while
 * updatePosition sizes and places the layout from the element's bound rect. A "load" call goes
 * through setLoad, an optional location-permission step and a GPS check, and then InitMapFragment
 * swaps in a fresh SupportMapFragment and TalrifenMapView before LoadHandler receives the JSON.
 * The one-argument constructor creates the TalrifenMapEvent and TalrifenMapService singletons, and
 * the current map view and handle are registered with the event singleton so that map events reach
 * the latest map. Geocoding calls go to TalrifenMapService and report their results through
 * TalrifenMapEvent rather than through a return value.
 */
package com.talrifen.view.googlemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowException;
import com.talrifen.view.TalrifenWindowManager;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin view that hosts a Google Map fragment inside this FrameLayout and routes the framework's
 * setProperty and callMethod calls to TalrifenMapView. Every map call is a no-op, with an error
 * log, until a "load" call has created the map view.
 */
public class TalrifenMapManager extends FrameLayout implements TalrifenWindow, TalrifenPluginView, TalrifenPermissionListener
{  
	private static final String LOG_TAG = "TalrifenMapManager";
	
	/**
	 * Native window handle, set by setHandle; it is also passed to the event singleton and used in
	 * parent focus notifications.
	 */
	private long handle;
	private long parentHandle;
	private Bitmap bitmap = null;
	private ImageDescription imageInfo = new ImageDescription();
	private ByteBuffer imageBuffer = null;
	/**
	 * Set by each constructor to the context this view was built with.
	 * InitMapFragment casts it to FragmentActivity.
	 */
	private Context mcontext;
	private boolean visible = true;
	private boolean enable = true;
	/**
	 * True while updatePosition has hidden the view because of an empty bound rect, so that a
	 * later non-empty rect knows to show it again.
	 */
	private boolean hiddenForEmptyRect = false;
	/**
	 * Shared by all instances and only ever increased, so each fragment tag stays distinct across
	 * every map load in the process.
	 */
	private static int indexMapFragment;
	/**
	 * Replaced on each load by InitMapFragment and null until the first load, which the setters
	 * and the item and shape commands check before use.
	 */
	private TalrifenMapView talrifenMapView = null;
	private TalrifenApplication application;	
	
	/**
	 * Only this constructor prepares the map: it initializes Maps, gives the layout a unique id
	 * that later serves as the fragment container, and wires up the singletons and the permission
	 * manager.
	 */
	public TalrifenMapManager(Context context) throws GooglePlayServicesNotAvailableException {
		
		super(context);
		
		this.mcontext = context;
		MapsInitializer.initialize(this.mcontext);  
        
		// Takes the static counter and then advances it, so the first instance gets 10101010 and
		// the second gets 10101011; InitMapFragment uses this id both to find the old fragment and
		// as the container for the new one.
		setId(CONTENT_VIEW_ID++);
		
		setFocusableInTouchMode(false);
		clearFocus();
        
        // The event singleton must exist before the service singleton, because the service
        // constructor stores TalrifenMapEvent.getInstance().
        TalrifenMapEvent.createInstance(mcontext);        
        TalrifenMapService.createInstance(mcontext);
        
     // TalrifenMapManager가 사용되기 때문에 여기서 추가
        npm = TalrifenPermissionManager.getInstance();
        // Hands this view and its class to the permission manager singleton, which setLoad later
        // consults for sensor loads.
        npm.setMapManager(this);        
        npm.setClazz(getClass());
        
	}
	
	private static int CONTENT_VIEW_ID = 10101010;

	/**
	 * Stores only the context; none of the id, Maps, singleton or permission setup done by the
	 * one-argument constructor runs here.
	 */
	public TalrifenMapManager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mcontext = context;
	}

	/**
	 * Like the two-argument constructor, this sets only the context.
	 */
	public TalrifenMapManager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mcontext = context;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Lets the window manager move focus to this view on each touch, before normal touch
		// handling runs.
		TalrifenWindowManager.getInstance().updateFocus(TalrifenMapManager.this , event);
		
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	public long getHandle() {
		
		return handle;
	}

	private native void sendWebviewEvent(int type);
	
	
	/***************
	 * GEOCODING API
	 ***************/
	private void getAddress(String param) {
		// Runs the reverse lookup on the calling thread; results reach the app only through
		// TalrifenMapEvent, and a TalrifenMapException ends as a printed stack trace.
		try {			
			if(TalrifenMapService.getInstance() != null) {
				TalrifenMapService.getInstance().getAddress(param);
			}
		} catch (TalrifenMapException e) {
			e.printStackTrace();
		}
	}
	
	private void getCoordinates(String param) {
		// Same flow as getAddress: the service stores the coordinates and reports success through
		// TalrifenMapEvent.
		try {
			if(TalrifenMapService.getInstance() != null) {
				
				TalrifenMapService.getInstance().getCoordinates(param);
			}
		} catch (TalrifenMapException e) {
			e.printStackTrace();
		}
	}
	
	
	/************
	 * Item
	 ************/	
	private void removeItem(String param) {
		// Expects JSON with the string keys "item" and "itemname"; if either key is missing, the
		// exception is printed and nothing is removed.
		if(talrifenMapView != null) {
			try {
				JSONObject jsonObject = new JSONObject(param);
				String item = jsonObject.getString("item");
				String itemname = jsonObject.getString("itemname");
				
				talrifenMapView.removeItem(item, itemname);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}

	
	/*******************
	 * Circle setting
	 *******************/
	private void setCircle(String pJson) {
		// Passes the raw JSON through unparsed, as the polygon, polyline and marker setters also
		// do, and leaves parsing to TalrifenMapView.
		if(talrifenMapView != null) {		
			talrifenMapView.CircleHandler(pJson);
		} else {
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}	

	
	/*******************
	 * Polygon setting 
	 *******************/	
	private void setPolygon(String pJson) {
		if(talrifenMapView != null) {
			talrifenMapView.PolygonHandler(pJson);
		} else {
			Log.e(LOG_TAG, "talrifenMapView is null");
		}	
	}
	
	
	/********************
	 * Polyline setting
	 ********************/
	private void setPolyline(String pJson) {
		if(talrifenMapView != null) {
			talrifenMapView.PolylineHandler(pJson);
		} else {
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}

	/****************
	 * Marker setting
	 *****************/
	private void setMarker(String pJson) {
		if(talrifenMapView != null) {
			talrifenMapView.MakerHandler(pJson);
		} else {
			Log.e(LOG_TAG, "talrifenMapView is null");
		}		
	}
	
	
	/********************
	 * Map Load setting
	 ********************/	
	private void setLoad(final String pJson) {		
		// If bUseSensor is absent, getBoolean throws after obj is already set, so bSensor stays
		// false and the load proceeds without the permission step; invalid JSON leaves obj null
		// and stops the load here.
		JSONObject obj = null;		
		boolean bSensor = false;
		
		try {
			obj =  new JSONObject(pJson);
			bSensor = obj.getBoolean("bUseSensor"); 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(obj == null) {
			Log.e(LOG_TAG, "load argument is not valid JSON");
			return;
		}
		
		if(bSensor) {
			npm.execute(obj);
			
			// Without permission, the request runs on the UI thread and the load resumes only
			// through onPermissionGranted.
			if(!npm.hasPermissions()) {
				npm.permissionrunUiThread();
				
			} else {				
				executeLoad(obj);				
			}
		} else {
			executeLoad(obj);
		}
	}
	
	private void executeLoad(JSONObject obj) {		
		// This is the shared end of both load paths, direct and after permission; it does nothing
		// when a sensor load is requested while GPS is off.
		if(!IsOnUseSensorGPS(obj)) {
			// Must run before LoadHandler, because it replaces talrifenMapView with a new instance.
			InitMapFragment();
			
			if(talrifenMapView != null) {
				talrifenMapView.LoadHandler(obj.toString());
			} else {
				Log.e(LOG_TAG, "talrifenMapView is null");
			} 
		}
	}
	
	/******************************************************
	 * GPS Service On / Off
	 ******************************************************/
	private boolean IsOnUseSensorGPS(JSONObject obj) {
		
		// Returns true, which means skip the load, only when bUseSensor is true and the GPS
		// provider is disabled; a missing bUseSensor counts as false.
		boolean bSensor = false;
		
		try {
			bSensor = obj.getBoolean("bUseSensor");
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		LocationManager lm = (LocationManager)mcontext.getSystemService(Context.LOCATION_SERVICE);		
		
		// GPS OFF 상태일 경우		
		if(bSensor && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {			
			try {
				// The exception is thrown and caught at once, so code 1503 reaches only the log,
				// as a stack trace.
				throw new TalrifenMapException(new String("GPS OFF"), 1503);
			} catch (TalrifenMapException e) {
				e.printStackTrace();
			}						
			return true;
		}				
		return false;
	}
	
	/*************************************************************************
	 * Map Load fragment
	 *************************************************************************/
	private void InitMapFragment() 
	{		 	
		// One transaction removes this container's previous fragment and adds the new one, so a
		// repeated load replaces the map instead of stacking a second map; the old TalrifenMapView
		// is destroyed before its field is overwritten.
		FragmentTransaction fTrs = ((FragmentActivity) mcontext).getSupportFragmentManager().beginTransaction();  
		Fragment oldMapFragment = ((FragmentActivity) mcontext).getSupportFragmentManager().findFragmentById(getId());
		if(oldMapFragment != null) {
			fTrs.remove(oldMapFragment);
		}
		if(talrifenMapView != null) {
			talrifenMapView.destroy();
		}
		// With the counter at 0, the first load in the process gets the tag "MAP_COUNT1" and the
		// next gets "MAP_COUNT2", whichever instance runs it.
		indexMapFragment++;
		String MAP_FRAGMENT_TAG = "MAP_COUNT" + Integer.toString(indexMapFragment); 
		
		SupportMapFragment googleMapFirst = SupportMapFragment.newInstance();
		// The new view is built before its fragment is attached, and the event singleton is then
		// pointed at it, so events go to the most recently loaded map of any instance.
		talrifenMapView = new TalrifenMapView(googleMapFirst, (FragmentActivity) mcontext, TalrifenMapManager.this);	 
		
		// map view settings
		TalrifenMapEvent.getInstance().setMapView(talrifenMapView);
        
		fTrs.add(getId(), googleMapFirst, MAP_FRAGMENT_TAG);						 	 
        fTrs.show(googleMapFirst);
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state; the transaction is scheduled rather than run at once.
        fTrs.commitAllowingStateLoss();
        Log.d(LOG_TAG, "fragmentTransaction commit!! MAP_FRAGMENT_TAG : " + MAP_FRAGMENT_TAG);
	}
		
	@Override
	protected void dispatchVisibilityChanged(View changedView, int visibility) {
		
		super.dispatchVisibilityChanged(changedView, visibility);		
		
	}

	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {		
		super.onVisibilityChanged(changedView, visibility);		
	}

	
	@Override
	public boolean isFocused() {	
		boolean retval = false;
		retval = super.isFocused();
		
		return retval;
	}

	
	
	@Override
	public void setFocus(boolean focus, MotionEvent ev) {
		// Acts only when focus changes. Losing focus makes the view non-focusable in touch mode;
		// gaining focus makes it focusable and tells the parent window, with the event and this
		// handle, that a child took focus.
		if(hasFocus() == true && focus == false)
		{
			Log.v(LOG_TAG, "TalrifenGoogleMap_Focus Kill - HandleID: " + getHandle());
			setFocusableInTouchMode(false);
			clearFocus();
		} 
		else if(hasFocus() == false && focus == true)
		{
			Log.v(LOG_TAG, "TalrifenGoogleMap_Focus Set - HandleID: " + getHandle());
			setFocusableInTouchMode(true);
			
			TalrifenWindow parent = TalrifenWindowManager.getInstance().getWindow(getParentHandle());
			if(parent != null)
			{
				parent.childToParentNotify(true, ev, getHandle());
			}
		} 
	
	}

	
	/**
	 * Empty; the handles arrive through setHandle instead.
	 */
	@Override
	public void setup(long handle, long parenthandle) {
	}

	
	/*****************************************************************************
	 * Map property methods
	 *****************************************************************************/
	private void setMapViewMode(String pJson) {
		// Property values arrive as JSON such as {"value": 2}; a missing or mistyped key prints
		// the exception and leaves the map unchanged, so the -1 default is never sent.
		if(talrifenMapView != null) {			
			int value = -1;
			
			try {
				JSONObject json =  new JSONObject(pJson);
				value = json.getInt("value");
				
				talrifenMapView.SetViewMode(value);
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			
		} else {
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	private void setMapZoomLevel(String pJson) {
		if(talrifenMapView != null) {			
			JSONObject json;
			int value = -1;			
			
			try {
				json = new JSONObject(pJson);
				value = json.getInt("value");
				
				talrifenMapView.SetZoomLevel(value);
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			
		} else {
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	private void setMapShowZoom(String pJson) {
		// Same {"value": ...} form as the other property setters, with a boolean; on a parse
		// failure the false default is never sent.
		if(talrifenMapView != null) {			
			JSONObject json;
			boolean value = false;			
			
			try {
				json = new JSONObject(pJson);
				value = json.getBoolean("value");
				
				talrifenMapView.SetShowZoom(value);
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			
		} else {
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	private void setMapShowNavigator(String pJson) {
		if(talrifenMapView != null) {			
			JSONObject json;
			boolean value = false;			
			
			try {
				json = new JSONObject(pJson);
				value = json.getBoolean("value");
					
				talrifenMapView.SetShowNavigator(value);
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			
		} else {
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	private void setMapShowCompass(String pJson) {
		if(talrifenMapView != null) {			
			JSONObject json;
			boolean value = false;			
			
			try {
				json = new JSONObject(pJson);
				value = json.getBoolean("value");
					
				talrifenMapView.SetShowCompass(value);
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			
		} else {
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	
	/****************************************************
	 * Getter Implements
	 ****************************************************/	
	public int getMapViewMode() throws TalrifenWindowException {			
		// The getters read straight from the map view created by the most recent load.
		return talrifenMapView.GetViewMode();
	}
	
	public int getMapZoomLevel() throws TalrifenWindowException {			
		return talrifenMapView.GetZoomLevel();
	}
	
	public boolean isMapShowZoom() throws TalrifenWindowException {	
		return talrifenMapView.GetShowZoom();
	}	
	
	public boolean isMapShowNavigator() throws TalrifenWindowException {	
		return talrifenMapView.GetShowNavigator();
	}
	
	public boolean isMapShowCompass() throws TalrifenWindowException {
		return talrifenMapView.GetShowCompass();
	}
	
	public int[] getCenterLocation() throws TalrifenWindowException {				
		return talrifenMapView.GetCenterLocation();
	}
	
	
	/****************************************************
	 * Interface Implements here
	 ****************************************************/
	
	@Override
	public boolean isView() {
		return true;		
	}

	@Override
	public void resize(Rect pos) throws TalrifenWindowException {}	
	
	@Override
	public void release() {
		// Clears the child views and the drawing cache, then destroys the current map view if one
		// exists.
		removeAllViews();
		destroyDrawingCache();
		
		if(talrifenMapView != null) {
			talrifenMapView.destroy();
		}
		
	}
	
	@Override
	public TalrifenApplication getApplication() {
		return application;
	}

	@Override
	public void setApplication(TalrifenApplication pApplication) {
		this.application = pApplication;
	}

	@Override
	public void setHandle(long handle, long parenthandle) {		
		// Also hands the handle to the process-wide event singleton, so when several maps exist
		// the most recent call decides which handle it holds.
		this.handle = handle;
		this.parentHandle = parenthandle;
		Log.d(LOG_TAG, "setHandle handle : " + handle + " parentHandle : " + parenthandle);		
		
		TalrifenMapEvent.getInstance().setHandle(handle);
	}

	@Override
	public long getParentHandle() {
		return parentHandle;
	}
	
	@Override
	public boolean isVisible() throws TalrifenPluginException {
		// Reports the flag kept by setVisible, not the View's actual visibility; a hide triggered
		// by updatePosition does not change it.
		return visible;
	}

	@Override
	public void show() throws TalrifenPluginException {
		// Leaves the visible flag untouched; only setVisible changes it.
		setVisibility(View.VISIBLE);
		onVisibilityChanged(this, View.VISIBLE);
	}

	@Override
	public void hide() throws TalrifenPluginException {
		// Clears activation (API 11 and up) and focusability, so a hidden map cannot keep focus.
		if (android.os.Build.VERSION.SDK_INT >= 11) setActivated(false);
		setFocusable(false);
		setVisibility(View.INVISIBLE);
		onVisibilityChanged(this, View.INVISIBLE);
	}

	@Override
	public void setVisible(boolean visible) throws TalrifenPluginException {
		this.visible = visible;
		if(this.visible == true)
		{
			setVisibility(View.VISIBLE);
			onVisibilityChanged(this, View.VISIBLE);
		}
		else
		{
			if (android.os.Build.VERSION.SDK_INT >= 11) setActivated(false);
			setFocusable(false);
			setVisibility(View.INVISIBLE);
			onVisibilityChanged(this, View.INVISIBLE);
		}
	}
	
	@Override
	public void updatePosition() throws TalrifenPluginException {
		Talrifen.getInstance().getMainApplication();
				
		int scrollY = 0;
        
        // Looks up this element's bound rect by handle; a null result is treated as an empty rect.
        Rect rect = TalrifenElementUtils.getRealBoundRect(getHandle());
		if(rect == null)
			rect = new Rect();
		
		// An empty rect hides the view and sets the flag; the next non-empty rect shows it again,
		// but only if setVisible last asked for visible.
		if(rect.isEmpty())
		{
			this.hide();
			hiddenForEmptyRect = true;
		}
		else
		{
			if(hiddenForEmptyRect)
			{
				hiddenForEmptyRect = false;
				if(visible) this.show();
			}
			Rect newPos = new Rect(getLeft(), getTop(), getRight(), getBottom());
			// A match is only logged; the layout is updated either way.
			if(newPos.equals(rect))
			{
				Log.d("TalrifenMapManager", "rect equal!");
			}
		}
		
		// When the parent is a TalrifenView with a renderer, its vertical scroll is subtracted
		// from the rect below.
		if(getParent() instanceof TalrifenView)
		{
			TalrifenView renderView = (TalrifenView)getParent();
			if(renderView.getRenderer() != null) 
			{
				scrollY = renderView.getRenderer().getScrollY();			
			}
		}
		
		
		if(scrollY != 0)
        {
        	// Moves the rect up by the scroll amount: a top of 500 with scrollY 200 becomes 300,
        	// and the bottom shifts by the same amount.
        	rect.offset( 0, -scrollY);            
        }
		
		// The size comes from the rect, so (10,300,410,600) gives a 400 by 300 layout.
		FrameLayout.LayoutParams  newParams = new FrameLayout.LayoutParams (rect.width(), rect.height());
		
		int mleft = rect.left;
    	int mtop = rect.top;
    	int mright = rect.right;
    	int mbottom = rect.bottom;
        
    	Log.i(LOG_TAG, "updatePosition run thread mleft : " + mleft + " mtop : " + mtop + " mright : " + mright + " mbottom : " + mbottom + " width : " +rect.width() + " height : " + rect.height());
		newParams.setMargins(mleft, mtop, mright, mbottom);
					
		// Top-left gravity makes the left and top margins place the view at the rect's corner
		// inside the parent FrameLayout.
		newParams.gravity = Gravity.TOP | Gravity.LEFT;
		((FrameLayout)getParent()).updateViewLayout(this, newParams);
	}
	
	
	@Override
	public void setProperty(String key, String value) throws TalrifenPluginException {
		Log.i(LOG_TAG, "setProperty name : " + key + " value : " + value);
		
		// Keys are matched exactly and are case-sensitive; an unknown key is ignored, with only
		// the entry log left behind.
		if(key.equals("viewmode")) 
		{
			setMapViewMode(value);
		} 
		else if(key.equals("zoomlevel")) 
		{
			setMapZoomLevel(value); 
		}
		else if(key.equals("showzoom")) 
		{
			setMapShowZoom(value); 
		}
		else if(key.equals("shownavigator")) 
		{
			setMapShowNavigator(value); 
		}
		else if(key.equals("showcompass")) 
		{
			setMapShowCompass(value); 
		}
	}
	
	@Override
	public String getProperty(String key) throws TalrifenPluginException {
		// Always returns null, whatever the key.
		return null;
	}
	
	@Override
	public String callMethod(String method, String argument) throws TalrifenPluginException {
		Log.i(LOG_TAG, "callMethod name : "  + method + " args : " + argument);	
		
		// Dispatches on the exact method name and always returns null; geocoding results come back
		// through TalrifenMapEvent, and unknown names are ignored.
		if(method.equals("load")) 
		{					
			setLoad(argument);
		} 
		
		else if(method.equals("removeItem")) 
		{
			removeItem(argument);
		}
		
		else if(method.equals("getAddress")) 
		{
			getAddress(argument);
		}
		
		else if(method.equals("getCoordinates")) 
		{
			getCoordinates(argument);
		}
	
		else if(method.equals("Marker")) 
		{
			setMarker(argument);
		}
		
		else if(method.equals("Polyline")) 
		{
			setPolyline(argument);
		}
		
		else if(method.equals("Polygon")) 
		{
			setPolygon(argument);
		}
		
		else if(method.equals("Circle")) 
		{
			setCircle(argument);			
		}
		return null;
	}	

	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException {}
	
	@Override
	public void endBitmapDrawing() throws TalrifenPluginException {}
	
	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException {
		return null;
	} 
	
	@Override
	public void imeAction(int actionType, int action, long handle) {
	}

	@Override
	public void clipboardAction(int actionType, long handle) {
		
	}

	@Override
	public void setAccessibilityFocus(boolean focus) {
		
	}

	@Override
	public void setCenterLocation(int x, int y) throws TalrifenWindowException {
		
	}
	
	boolean isEnable() {
		return enable;
	}

	@Override
	public void setEnable(boolean enable) throws TalrifenPluginException {
		// Stores the flag read by isEnable and, when a map exists, turns scroll gestures and all
		// other gestures on or off together.
		this.enable = enable;
		if(talrifenMapView != null) 
		{
			talrifenMapView.SetScrollGesturesEnabled(enable);
			talrifenMapView.SetAllGesturesEnabled(enable);
		}
		
	}
	
	@Override
	public void childToParentNotify(boolean up, MotionEvent pEvent, long childHandle) {
		
	}
	
	@Override
	public void init()
	{
	}

	@Override
	public void setObjectId(String objectId) {
		
	}
	
	@Override
	public String getObjectId() {
		return null;
	}

	@Override
	public void setPluginName(String pluginName) {
		
	}
	
	@Override
	public String getPluginName() {
		return null;
	}

	
	/**
	 * Set only in the one-argument constructor; setLoad uses it for loads that need the sensor.
	 */
	private TalrifenPermissionManager npm = null;
	
	@Override
	public void onPermissionGranted(JSONObject jsonob) {	
		// Resumes a sensor load once permission is granted, going through the same GPS check and
		// fragment swap as a direct load.
		executeLoad(jsonob);
	}
}
