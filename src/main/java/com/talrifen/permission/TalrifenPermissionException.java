/*
 * Checked exception for permission failures; the Context constructor shows its message as a long
 * toast as soon as it is created, even if never thrown.
 */
package com.talrifen.permission;

import android.content.Context;
import android.widget.Toast;

public class TalrifenPermissionException extends Exception {
	
	public TalrifenPermissionException() {
	}
	
	public TalrifenPermissionException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public TalrifenPermissionException(Context context, String message) {
		super(message);
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	public TalrifenPermissionException(Throwable cause) {
		super(cause);
	}
}
