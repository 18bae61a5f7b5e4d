package com.talrifen.view;

import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * Contract for a native window surface: focus, native handle, setup and resizing, forwarding IME
 * and clipboard actions to a handle, accessibility focus, and map position and display queries.
 * Resize and the map members declare TalrifenWindowException.
 */
public interface TalrifenWindow {

    public void setFocus(boolean focus, MotionEvent ev);

    public boolean isFocused();

    public long getHandle();

    public void setup(long winId, long appHandle);

    public void 	resize(Rect rect) throws TalrifenWindowException;

    public void imeAction(int action, int roffset, long handle);
    public void clipboardAction(int flag, long handle);
    public void childToParentNotify(boolean notify, MotionEvent ev, long handle) ;

    public void setAccessibilityFocus(boolean isFocused);

    /* map Center the map to the geographic point passed in. */
    public void setCenterLocation(int latitude, int longitude) throws TalrifenWindowException;
    public int[] getCenterLocation() throws TalrifenWindowException;


    /* map zoom level and view mode. */
    public int 	getMapZoomLevel()	throws TalrifenWindowException;
    public int 	getMapViewMode() throws TalrifenWindowException;

    public boolean isMapShowZoom() throws TalrifenWindowException;
    public boolean isMapShowCompass() throws TalrifenWindowException;
    public boolean isMapShowNavigator() throws TalrifenWindowException;
}
