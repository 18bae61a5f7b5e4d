package com.talrifen.permission;

import org.json.JSONObject;

/**
 * Implemented by what asks TalrifenPermissionManager for a permission: once the permission is
 * granted, the manager hands the request's parameters back here and the work goes on.
 */
public interface TalrifenPermissionListener {
	public void onPermissionGranted(JSONObject params);
}
