package com.talrifen.plugin;

import com.talrifen.TalrifenApplication;
import com.talrifen.util.ImageDescription;

/**
 * Operations the TalrifenPluginUtils helpers forward to. Whether a call is moved to the UI thread
 * is decided by those helpers, not by implementations of this interface.
 */
public interface TalrifenPluginView extends TalrifenIPlugin {
	public void setVisible(boolean isVisible) throws TalrifenPluginException;
	public void show() throws TalrifenPluginException;
	public void hide() throws TalrifenPluginException;

	public boolean isVisible() throws TalrifenPluginException;
	public void setEnable(boolean isEnabled) throws TalrifenPluginException;

	public void updatePosition() throws TalrifenPluginException;

	public long getHandle();
	public long getParentHandle();

	public String callMethod(String methodName, String param) throws TalrifenPluginException;	
	public String getProperty(String propName) throws TalrifenPluginException;
	public void setProperty(String propName, String newValue) throws TalrifenPluginException;

	/**
	 * TalrifenPluginUtils forwards this pair on the calling thread, while getBitmap can also be
	 * routed to the UI thread.
	 */
	public void beginBitmapDrawing() throws TalrifenPluginException;
	public void endBitmapDrawing() throws TalrifenPluginException;
	public ImageDescription getBitmap() throws TalrifenPluginException;

	public void init();
	public void release();

	public void setObjectId(String id);
	public void setPluginName(String name);
	public void setHandle(final long handle, final long parentHandle);	
	public void setApplication(TalrifenApplication context);
	

}
