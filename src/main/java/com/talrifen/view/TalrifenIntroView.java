/*
 * Shows a full-screen splash image inside the activity's TalrifenLayout and swaps between portrait
 * and landscape drawables as the orientation changes. getInstance hands out one shared view. show
 * picks the image, stretches it to fill the view, adds it to the layout and registers for
 * configuration callbacks. destroy reverses those steps and clears the shared instance, so a later
 * getInstance builds a new view.
 */
package com.talrifen.view;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.widget.ImageView;

public class TalrifenIntroView extends ImageView 
		implements ComponentCallbacks {

	/**
	 * Drawable ids are looked up by name in the constructor; getIdentifier gives 0 when no
	 * drawable has that name.
	 */
	private int ID_START_BG_IMG_P = 0;
	private int ID_START_BG_IMG_L = 0;

	private boolean mDestroyed;
	private Context mAppContext;
	
	/**
	 * A single shared view; the context from the first getInstance call is kept and later contexts
	 * are ignored until destroy is called.
	 */
	private static TalrifenIntroView sInstance;

	public static TalrifenIntroView getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TalrifenIntroView(context);
		}
		return sInstance;
	}
	
	public TalrifenIntroView(Context context) {
		super(context);
		
		mAppContext = context;

		ID_START_BG_IMG_P = getResources().getIdentifier("splashimage_phone_portrait", "drawable", context.getPackageName());
		ID_START_BG_IMG_L = getResources().getIdentifier("splashimage_phone_landscape", "drawable", context.getPackageName());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setResource();
	}

	@Override
	public void onLowMemory() {
	}
	
	public void show() {
		setResource();
		setAdjustViewBounds(false);
		setScaleType(ImageView.ScaleType.FIT_XY);
		
		int ID_TALRIFEN = getResources().getIdentifier("talrifen_layout", "id", mAppContext.getPackageName());
		// The context must be an Activity whose layout holds a TalrifenLayout with id
		// talrifen_layout.
		TalrifenLayout talrifenLayout = (TalrifenLayout)((Activity)mAppContext).findViewById(ID_TALRIFEN);
		talrifenLayout.addView(this);
		
		// Component callbacks need API 14, so on older levels onConfigurationChanged is not
		// delivered and the image keeps the orientation it had when shown.
		if (Build.VERSION.SDK_INT >= 14) mAppContext.registerComponentCallbacks(this);
	}
	
	public void destroy() {
		// Set first so that setResource ignores any configuration change arriving after teardown.
		mDestroyed = true;
		if (sInstance == this) {
			sInstance = null;
		}

		int ID_TALRIFEN = getResources().getIdentifier("talrifen_layout", "id", mAppContext.getPackageName());
		TalrifenLayout talrifenLayout = (TalrifenLayout)((Activity)mAppContext).findViewById(ID_TALRIFEN);
		talrifenLayout.removeView(this);
		
		setImageDrawable(null);
		
		if (Build.VERSION.SDK_INT >= 14) mAppContext.unregisterComponentCallbacks(this);
	}

	public void setResource() {
		if (mDestroyed) {
			return;
		}
		
		// Every orientation other than portrait, including undefined, falls through to the
		// landscape image.
		Configuration conf = getResources().getConfiguration();
		switch (conf.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
		default:
			setImageResource(ID_START_BG_IMG_L);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			setImageResource(ID_START_BG_IMG_P);
			break;
		}
	}
}
