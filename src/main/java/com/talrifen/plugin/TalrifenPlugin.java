package com.talrifen.plugin;

import android.os.Environment;

import com.talrifen.TalrifenApplication;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 앱에서 사용할 플러그인은 이 클래스를 상속. 
 * 실제 javascript객체 및 API를 제공하는 네이티브 컨트롤로서 PO(Plugin Object)로 사용한다. 
 * PO의 제어와 PO_Method의 실행은 execute 메소드를 통한다.
 *
 */
public abstract class TalrifenPlugin implements TalrifenIPlugin , TalrifenPermissionListener {

	private String objectId;
	private String pluginName;
	private TalrifenPluginManager manager;
    private TalrifenApplication application;
	
	/**
	 * The plugin name defaults to the subclass's simple name, and setPluginName can override it.
	 * The application stays null until setApplication is called.
	 */
	public TalrifenPlugin(String id) {
    	this.objectId = id;
    	this.manager = TalrifenPluginManager.getInstance();
    	this.pluginName = this.getClass().getSimpleName();
	}
	
	@Override
	public String getObjectId() {
		return objectId;
	}
	
	@Override
	public String getPluginName() {
		return pluginName;
	}
	
	protected void setPluginName(String name) {
		this.pluginName = name;
	}
	
	@Override
	public TalrifenApplication getApplication() {
		return application;
	}

	public void setApplication(TalrifenApplication application) {
		this.application = application;
	}

	@Override
	public boolean isView() {
		return false;
	}
	
	/**
	 * name 에 동일한 PO_Method 실행
	 */
	public abstract void execute(String name, JSONObject options);
	
	/**
	 * PO 생성 시 호출.
	 * javascript의 new 와 같은 방식으로 동작
	 */
	public abstract void init(JSONObject options);

	/**
	 * Called on plugin destroy.
	 * javascript의 delete 와 같은 방식으로 동작 
	 */
	public abstract void release(JSONObject options);
	
	protected TalrifenPluginManager getManager() {
		return this.manager;
	}
	
	/*
	 * 이하 PO_Method 콜백을 위한 함수들
	 */
	protected void callback(String methodName, JSONObject optionJSON){

		// optionJSON must not be null, since it is sent as its JSON text.
		this.manager.callback(this, methodName, optionJSON.toString());
	}

	protected void callback(String methodName, String callbackContents){
		this.manager.callback(this, methodName, callbackContents);
	}

	/* type 에 따른 저장 경로를 반환한다. */
	public String getEnvironmentPath(String type){
		String path = "";
		if(type.equals("1") || type.equals("3")){
			path = this.getApplication().getResourceManager().getLocalProjectPath();
			Log.d("TalrifenPlugin", "1 or 3: "+path);
		}else if(type.equals("2")){
			if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
				//sdcard 사용 가능할때
				path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
				Log.d("TalrifenPlugin", "2 : "+path);
			}else{
				Log.d("TalrifenPlugin", "외장 sdcard 가 마운트되지 않았습니다.    : ");
			}
			
		}
		
		return path;
	}


	@Override
	public void onPermissionGranted(JSONObject option) {
		// When the options lack "method", execute is still called, with a null name.
		String name = null;
		try {
			name = option.getString("method");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		this.execute(name, option);
	}
}
