package com.talrifen.clipboard;

import android.graphics.drawable.Drawable;

/**
 * One entry of the QuickAction popup: an action id with a title and/or an icon. A click on an
 * item that is not sticky closes the popup.
 */
public class ActionItem {
	private Drawable icon;
	private String title;
	private int actionId;
	private boolean sticky;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public ActionItem(int actionId, Drawable icon) {
		this(actionId, null, icon);
	}

	public String getTitle() {
		return this.title;
	}

	public int getActionId() {
		return actionId;
	}

	public boolean isSticky() {
		return sticky;
	}
}
