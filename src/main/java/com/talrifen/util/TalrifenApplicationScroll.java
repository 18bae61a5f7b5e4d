package com.talrifen.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talrifen.view.TalrifenView;

/**
 * TalrifenView의 화면 크기에 맞춘 세로/가로 ScrollView를 만들고,
 * user scalable인 경우 줌 배율에 따라 내부 뷰(InternalVerticalView, InternalHorizonView)의 여백을 갱신한다.
 */
public class TalrifenApplicationScroll {
	private static final String LOG_TAG = "TalrifenScroll";
	private static final boolean localLOG = false;

	/**
	 * The context is static, so each new instance replaces the context that all instances use.
	 */
	private static Context context;
	private ScrollView mVscroll = null;
	private HorizontalScrollView mHscroll = null;
	private InternalVerticalView ivv= null;
	private InternalHorizonView ihv= null;
	private LinearLayout.LayoutParams llLp = null;
	private LinearLayout hsll = null;
	private LinearLayout vsll = null;
	private TalrifenView mainview = null;
	private boolean mUserScalable = false;
	private double mInitScale = 0;
	private double mMinScale = 0;
	private double mMaxScale = 0;
	private double mCurZoom = 1.0;
	private double mRealOffsetX = 0;
	private double mRealOffsetY = 0;
	private boolean isCurZoom = false;
	
	private static TalrifenApplicationScroll INSTANCE;
	private int screenHeight = 0;
	private int screenWidth = 0;

	public ScrollView getmVscroll() {
		return mVscroll;
	}

	public void setmVscroll(ScrollView mVscroll) {
		this.mVscroll = mVscroll;
	}

	public HorizontalScrollView getmHscroll() {
		return mHscroll;
	}

	public void setmHscroll(HorizontalScrollView mHscroll) {
		this.mHscroll = mHscroll;
	}

	public boolean ismUserScalable() {
		return mUserScalable;
	}

	public void setmUserScalable(boolean mUserScalable) {
		this.mUserScalable = mUserScalable;
	}

	public double getmCurZoom() {
		return mCurZoom;
	}

	public void setmCurZoom(double mCurZoom) {
		this.mCurZoom = mCurZoom;
	}
	
	public double getmRealOffsetX() {
		return mRealOffsetX;
	}

	public void setmRealOffsetX(double mRealOffsetX) {
		this.mRealOffsetX = mRealOffsetX;
	}

	public double getmRealOffsetY() {
		return mRealOffsetY;
	}

	public void setmRealOffsetY(double mRealOffsetY) {
		this.mRealOffsetY = mRealOffsetY;
	}

	public boolean isCurZoom() {
		return isCurZoom;
	}

	public void setCurZoom(boolean isCurZoom) {
		this.isCurZoom = isCurZoom;
	}
	
	public double getmInitScale() {
		return mInitScale;
	}

	public void setmInitScale(double mInitScale) {
		this.mInitScale = mInitScale;
	}

	public double getmMinScale() {
		return mMinScale;
	}

	public void setmMinScale(double mMinScale) {
		this.mMinScale = mMinScale;
	}

	public double getmMaxScale() {
		return mMaxScale;
	}

	public void setmMaxScale(double mMaxScale) {
		this.mMaxScale = mMaxScale;
	}

	/**
	 * Each call replaces the shared instance. getInstance returns null until this has run once.
	 */
	public static synchronized TalrifenApplicationScroll createInstance(Context _context, TalrifenView _mainview) {
		INSTANCE = new TalrifenApplicationScroll(_context, _mainview);
		return INSTANCE;
	}
	
	/**
	 * 이미 생성된 객체를 반환한다.
	 * 
	 * @return TalrifenApplicationScroll 객체
	 */
	public static synchronized TalrifenApplicationScroll getInstance() {
		return INSTANCE;
	}

	/**
	 * 생성자
	 * 
	 * <pre>
	 * 1. 초기 Screen 사이즈를 설정하고,
	 * 2. 초기 ScrollView를 만든다.
	 * </pre>
	 * 
	 * @param _context Context
	 * @param _mainview TalrifenView
	 */
	public TalrifenApplicationScroll(Context _context, TalrifenView _mainview) {
		// 1. 초기 Screen사이즈를 설정하고,
		this.context = _context;
		this.mainview = _mainview;
		// This must run before the init methods, because they size every view from screenWidth and
		// screenHeight.
		getScreenSize();
		// 2. 초기 ScrollView를 만든다.
		initVerticalScroll();
		initHorizontalScroll();
	}

	/**
	 * 생성된 신넥사 어플리케이션 Activity의 크기를 결정한다.
	 */
	private void getScreenSize() {
		// 생성된 신넥사 어플리케이션 Activity 크기를 결정한다.  
		Rect rect = new Rect();
		mainview.getWindowVisibleDisplayFrame(rect);
		// rect.top은 상태바의 높이를 리턴하고,
		int statusBarHeight = rect.top;
		// contentViewTop 변수는 content 영역의 시작 좌표를 담는다.
		int contentViewTop = ((Activity)this.context).getWindow().findViewById(android.R.id.content).getTop();
		// titleBarHeight는 타이틀바 높이를 담는다.
		int titleBarHeight = contentViewTop - statusBarHeight;
		// 화면의 넓이 사이즈(right-left)를 구한다.
		screenWidth = rect.right - rect.left;
		if (android.os.Build.VERSION.SDK_INT<11) {
			// API 11 미만에서는 상태바 높이를 한 번 더 뺀다.
			screenHeight = rect.bottom - rect.top - titleBarHeight- statusBarHeight;
		} else {
			// 화면의 높이 사이즈(bottom-top)를 구한다.
			screenHeight = rect.bottom - rect.top - titleBarHeight;
		}
	}
	
	/**
	 * 스크롤의 여백을 설정하는 함수로서 미사용
	 */
	public void setScrollOffset(double _x, double _y, double zoom) {
    }

	View.OnTouchListener mHscrollTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Each touch on the horizontal scroll is also passed to mainview and the vertical
			// scroll, so one gesture can move both axes.
			mainview.onTouchEvent(event);
			mVscroll.onTouchEvent(event);
			// setScrollBarFadeDuration exists only from API 16, so the guard keeps older platforms
			// from calling it.
			if (android.os.Build.VERSION.SDK_INT>=16) {
				mHscroll.setScrollBarFadeDuration(1); // very fast!!
			}
			// Returning false lets the HorizontalScrollView handle the event as well.
			return false;
		}		
	};
	
	View.OnTouchListener mVscrollTouchListener = new View.OnTouchListener(){
		public boolean onTouch(View v, MotionEvent event) {
			android.util.Log.e(LOG_TAG, "mVscrollTouchListener onTouch");
			return false;
		}		
	};
	
	/**
	 * 수평(horizontal) 스크롤을 특정 여백을 제외한 크기로 초기화 한다.
	 */
	private void initHorizontalScroll() {
		// 가로 스크롤(ScrollView)을 만든다.
		mHscroll = new HorizontalScrollView(context);
		// 가로 스크롤(ScrollView)의 크기를 정의한 Layout을 생성한다.
		android.widget.FrameLayout.LayoutParams slhp = new android.widget.FrameLayout.LayoutParams(screenWidth, screenHeight);
		// 가로 스크롤(ScrollView)의 하위 뷰를 구성할 새로운 Linear Layout을 생성하고, 위의 Layout을 LinearLayout에 부여한다.
		hsll = new LinearLayout(context);
		hsll.setLayoutParams(slhp);
		// 생성된 가로 스크롤(ScrollView) 에 위에서 생성된 수평선 Linear Layout을 자식뷰로 놓는다. 
		mHscroll.addView(hsll);
		// 스크롤바이 항상 보이도록 스크롤바의 Fading을 설정한다.
		mHscroll.setHorizontalScrollBarEnabled(true);
		mHscroll.setScrollbarFadingEnabled(false);
		mHscroll.setSmoothScrollingEnabled(true);
		// 새로운 내부 뷰를 만든다.
		InternalHorizonView();
		// 위에서 생성된 가로 스크롤(ScrollView)의 자식뷰로 놓은 수평선 Linear Layout에 InternalHorizonView를 놓는다.
		if (ihv != null) {
			hsll.addView(ihv);
		}
		// 가로 스크롤의 터치 이벤트를 mainview와 세로 스크롤에도 전달한다.
		mHscroll.setOnTouchListener(mHscrollTouchListener); 
		// 가로 스크롤은 포커스를 받지 않는다.
		mHscroll.setFocusable(false);
	}
	
	/**
	 * 수직(vertical)스크롤을 특정 여백을 제외한 크기로 초기화 한다.
	 */
	private void initVerticalScroll() {
		// 세로 스크롤(ScrollView)을 만든다.
		mVscroll = new ScrollView(context);
		// 세로 스크롤(ScrollView)의 크기를 정의한 Layout 을 생성한다.
		android.widget.FrameLayout.LayoutParams slp = new android.widget.FrameLayout.LayoutParams(screenWidth, screenHeight);
		// 세로 스크롤(ScrollView)의 하위 뷰를 구성할 새로운 Linear Layout을 생성하고, 위의 Layout 을 LinearLayout에 부여한다.
        vsll = new LinearLayout(context);
        vsll.setLayoutParams(slp);
        // 생성된 세로 스크롤(ScrollView)에 세로용 Linear Layout을 자식뷰로 놓는다.
        mVscroll.addView(vsll);
        // 스크롤바이 항상 보이도록 스크롤바의 Fading을 설정한다.
        mVscroll.setVerticalScrollBarEnabled(true);
        mVscroll.setScrollbarFadingEnabled(false);
        mVscroll.setSmoothScrollingEnabled(true);
        // 세로 스크롤은 포커스를 받지 않는다.
        mVscroll.setFocusable(false);
        // 내부 뷰를 생성한다.
		InternalVerticalView();
		// This runs inside the constructor before setmUserScalable can be called, so it always
		// logs false.
		android.util.Log.i(LOG_TAG,"initVerticalScroll mUserScalable : "+mUserScalable);
		// 만들어진 세로 스크롤(ScrollView)의 자식 View로 놓을 수직 LinearLayout 안에 InternalVerticalView를 추가한다.
		if (ivv != null) {
			vsll.addView(ivv);
		}
	}
	
	/**
	 * user scalable이 true인 경우 호출되어,
	 * 현재 줌 배율에 따라 가로 스크롤(HorizontalScrollView) 안의 내부 뷰의 여백(zoom margin)을 설정한다.
	 */
	private void updateHScroll() {
	    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(screenWidth, screenHeight);
	    // mInitScale starts at 0. Until it is set, orgPercent is 0 and orgBuSize is infinite (NaN
	    // if mCurZoom is also 0), so the margins equal the full offsets and screen size, or 0 for
	    // NaN.
	    double orgPercent = mInitScale * 100.0;
	    // orgBuSize is the current zoom relative to the initial scale, since the two 100 factors
	    // cancel. With mInitScale 1.0 and mCurZoom 2.0 it is 2.0, so a 1080-wide screen gets a
	    // right margin of 1080 - 540 = 540. When mCurZoom equals mInitScale every margin is 0, and
	    // a lower zoom gives negative margins.
	    double orgBuSize = mCurZoom * 100.0 / orgPercent;
	    int max_w = screenWidth;
	    int max_h = screenHeight;
	    // 좌, 상, 우, 하의 순서로 줌 마진을 업데이트한다.
  	    int left1 = (int)(mRealOffsetX - (mRealOffsetX / orgBuSize));  
        int top1 = (int)(mRealOffsetY-(mRealOffsetY / orgBuSize));  
        int right1 = (int)(max_w - (max_w / orgBuSize));
        int bottom1 = (int)(max_h - (max_h / orgBuSize));  
        param.setMargins(left1, top1, right1, bottom1); 
	    
	    // ihv is already a child of hsll, added in initHorizontalScroll, so updateViewLayout can
	    // apply the new margins to it.
	    hsll.updateViewLayout(ihv, param);
	}

	/**
	 * user scalable이 true인 경우 호출되어,
	 * 현재 줌 배율에 따라 세로 스크롤(ScrollView) 안의 내부 뷰의 여백(zoom margin)을 설정한다.
	 */
	private void updateVScroll() {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(screenWidth, screenHeight);
		double orgPercent = mInitScale * 100.0;
		// This uses the same formula as updateHScroll, so both inner views get identical margins.
		double orgBuSize = mCurZoom * 100.0 / orgPercent;
		int max_w = screenWidth;
		int max_h = screenHeight;
		// 좌, 상, 우, 하의 순서로 줌 마진을 업데이트한다.
	    int left1 = (int)(mRealOffsetX - (mRealOffsetX / orgBuSize));  
        int top1 = (int)(mRealOffsetY - (mRealOffsetY / orgBuSize));  
        int right1 = (int)(max_w - (max_w / orgBuSize));
        int bottom1 = (int)(max_h - (max_h / orgBuSize));  
        param.setMargins(left1, top1, right1, bottom1);		
		
		// ivv is already a child of vsll, added in initVerticalScroll.
		vsll.updateViewLayout(ivv, param);
	}

	/**
	 * 새로운 내부뷰(InternalHorizonView)를 생성하고, 화면 크기로 만든다.
	 */
	private void InternalHorizonView() {
		// 가로 스크롤에 놓일 내부뷰를 생성한다. 
		ihv = new InternalHorizonView(context);
		llLp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
		ihv.setLayoutParams(llLp);
	}
	
	private void InternalVerticalView() {
		// 세로 스크롤에 놓일 내부뷰를 만든다.
		ivv = new InternalVerticalView(context);
		llLp = new LinearLayout.LayoutParams(screenWidth, screenHeight);
		ivv.setLayoutParams(llLp);
	}

	/**
	 * 세로 스크롤 안에 놓이는 내부 View. 터치 이벤트는 처리하지 않는다.
	 */
	private class InternalVerticalView extends View {
		String LOG_TAG = "InternalVerticalView";
		public InternalVerticalView(Context context) {
			super(context);
		}

		/**
		 * user scalable이면 그릴 때마다 세로 스크롤의 줌 여백을 갱신한다.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			// Margins are recomputed only here. The zoom and offset setters only store values, so
			// a change shows up on the next draw of this view.
			if (mUserScalable) {
				updateVScroll();
			}
			super.onDraw(canvas);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning false leaves the touch to the enclosing scroll view.
			return false;
		}
	}

	/**
	 * 가로 스크롤 안에 놓이는 내부 View. 터치 이벤트는 처리하지 않는다.
	 */
	private class InternalHorizonView extends View {
		String LOG_TAG = "InternalView";
		public InternalHorizonView(Context context) {
			super(context);
		}

		/**
		 * user scalable이면 그릴 때마다 가로 스크롤의 줌 여백을 갱신한다.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			if (mUserScalable) {
				updateHScroll();
			}
			super.onDraw(canvas);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Returning false leaves the touch to the enclosing scroll view.
			return false;
		}
	}
}
