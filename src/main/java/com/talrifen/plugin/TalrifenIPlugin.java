package com.talrifen.plugin;

import com.talrifen.TalrifenApplication;

/**
 * 플러그인의 공통 인터페이스 구현
 *
 */
public interface TalrifenIPlugin {

	/**
	 * 플러그인이 뷰를 가지는지 여부
	 */
	public boolean isView();
	/**
	 * The name of the plugin kind. getObjectId identifies one instance of it.
	 */
	public String getPluginName();
	public String getObjectId();
	public TalrifenApplication getApplication();
}
