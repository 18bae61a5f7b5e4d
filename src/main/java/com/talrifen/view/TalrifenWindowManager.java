/*
 * Keeps a list of windows and tracks, by handle, which one holds input focus and which holds
 * accessibility focus, with 0 meaning none. Input focus changes go through updateFocus, which
 * clears the previous holder via removeFocus before focusing the new one.
 * requestAccessibilityFocus swaps the accessibility flag the same way. When no focus is set,
 * getFocusedWindow hands focus to the first listed window.
 */
package com.talrifen.view;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class TalrifenWindowManager
{
	private static final String LOG_TAG = "TalrifenWindowManager";
	
	/**
	 * Replaced on every createInstance call; getInstance returns null until the first one.
	 */
	private static TalrifenWindowManager INSTANCE;
	private ArrayList<TalrifenWindow> windowList;
	private long lastFocusedWindowHandle;
	private long lastAccessibilityFocusedHandle;
	
	public static synchronized TalrifenWindowManager createInstance()
	{
		INSTANCE = new TalrifenWindowManager();
		return INSTANCE;
	}
	
	public static synchronized TalrifenWindowManager getInstance()
	{
		return INSTANCE;
	}
	
	public TalrifenWindowManager()
	{
		windowList = new ArrayList<TalrifenWindow>();
		lastFocusedWindowHandle = 0;
		lastAccessibilityFocusedHandle = 0;
	}
	
	/**
	 * Returns the live list, so changes made by callers show up in every lookup here.
	 */
	public ArrayList<TalrifenWindow> getWindows()
	{
		return windowList;
	}
	
	public TalrifenWindow getWindow(long windowHandle)
	{
		Iterator<TalrifenWindow> windowIterator = windowList.listIterator();
		
		while(windowIterator.hasNext())
		{
			TalrifenWindow window = windowIterator.next();
			if(window.getHandle() == windowHandle)
			{
				return window;
			}
		}
		return null;
	}
	
	public TalrifenWindow getFocusedWindow()
	{
		Iterator<TalrifenWindow> windowIterator = windowList.listIterator();
		
		while(windowIterator.hasNext())
		{
			TalrifenWindow window = windowIterator.next();
			
			if(window.getHandle() == lastFocusedWindowHandle)
			{
				return window;
			}
			
			// No window focused yet: the first one gets the focus
			if(lastFocusedWindowHandle == 0)
			{
				updateFocus(window, null);
				return window;
			}
		}
		
		// Reached on an empty list, or when the stored focus handle matches no listed window, for
		// example after that window was removed.
		return null;
	}
	
	public void addWindow(TalrifenWindow window)
	{
		windowList.add(window);
	}
	
	public void removeWindow(long windowHandle)
	{
		Iterator<TalrifenWindow> windowIterator = windowList.listIterator();
		
		while(windowIterator.hasNext())
		{
			TalrifenWindow window = windowIterator.next();
			if(window.getHandle() == windowHandle)
			{
				windowList.remove(window);
				// Leaving the loop right after removing from the list skips the iterator's next
				// call, which would throw ConcurrentModificationException. The focus handles are
				// not reset here.
				break;
			}
		}
	}
	
	/**
	 * Calling again with the window that already has focus does nothing, so setFocus is not
	 * repeated for it.
	 */
	public void updateFocus(TalrifenWindow window, MotionEvent event)
	{
		if(lastFocusedWindowHandle == 0)
		{
			window.setFocus(true, event);
			lastFocusedWindowHandle = window.getHandle();
		}
		else if(lastFocusedWindowHandle != window.getHandle())
		{
			removeFocus(lastFocusedWindowHandle);
			window.setFocus(true, event);
			lastFocusedWindowHandle = window.getHandle();
		}
	}
	
	/**
	 * If the handle matches no listed window, nothing is unfocused.
	 */
	private void removeFocus(long windowHandle)
	{
		Iterator<TalrifenWindow> windowIterator = windowList.listIterator();
		
		while(windowIterator.hasNext())
		{
			TalrifenWindow window = windowIterator.next();
			if(window.getHandle() == windowHandle)
			{
				window.setFocus(false, null);
				break;
			}
		}
	}
	
	public void requestAccessibilityFocus(long lastAccessibilityFocusedHandle)
	{
		if(lastAccessibilityFocusedHandle != this.lastAccessibilityFocusedHandle)
		{
			TalrifenWindow oldWindow = getWindow(this.lastAccessibilityFocusedHandle);
			if(oldWindow != null)
			{
				oldWindow.setAccessibilityFocus(false);
			}
			TalrifenWindow newWindow = getWindow(lastAccessibilityFocusedHandle);
			if(newWindow != null)
			{
				newWindow.setAccessibilityFocus(true);
			}
			
			// Stored even when no window has the new handle, so a later request with that same
			// handle is ignored.
			this.lastAccessibilityFocusedHandle = lastAccessibilityFocusedHandle;
		}
	}
}
