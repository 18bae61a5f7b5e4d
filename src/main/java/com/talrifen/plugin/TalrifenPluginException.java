/*
 * Exception for plugin failures; every constructor except the no-argument one prints its stack
 * trace when created.
 */
package com.talrifen.plugin;

public class TalrifenPluginException extends Exception {

	public TalrifenPluginException() {
	}

	public TalrifenPluginException(String message) {
		super(message);
		this.printStackTrace();
	}

	public TalrifenPluginException(Throwable cause) {
		super(cause);
		this.printStackTrace();
	}

	public TalrifenPluginException(String message, Throwable cause) {
		super(message, cause);
		this.printStackTrace();
	}
}
