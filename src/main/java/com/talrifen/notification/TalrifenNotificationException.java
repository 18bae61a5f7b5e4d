/*
 * Checked exception used by the handler callbacks and the manager for push failures; its four
 * constructors just forward a message and cause to Exception.
 */
package com.talrifen.notification;

public class TalrifenNotificationException extends java.lang.Exception {
	private static final long serialVersionUID = 1L;

    public TalrifenNotificationException() {
	}
	
	public TalrifenNotificationException(String message) {
		super(message);
	}
	
	public TalrifenNotificationException(Throwable cause) {
		super(cause);
	}
	
	public TalrifenNotificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
