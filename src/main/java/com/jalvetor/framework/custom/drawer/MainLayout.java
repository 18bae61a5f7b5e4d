package com.jalvetor.framework.custom.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Layout root of a screen with a slide menu (NWPrmActivity.setPrmLayout): its first child is the
 * menu, the next one the content. The menu starts hidden.
 */
public class MainLayout extends LinearLayout {

	public MainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(0).setVisibility(View.GONE);
	}

	/**
	 * 슬라이드 메뉴 열기/닫기
	 */
	public void toggleMenu() {
		View menu = getChildAt(0);
		menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
