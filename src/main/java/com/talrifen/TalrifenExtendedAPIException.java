/*
 * Checked exception for extended API failures. Every constructor except the no-argument one prints
 * its stack trace when the exception is built.
 */
package com.talrifen;

public class TalrifenExtendedAPIException extends Exception {

	public TalrifenExtendedAPIException() {
	}

	public TalrifenExtendedAPIException(String detailMessage) {
		super(detailMessage);
		this.printStackTrace();
	}

	public TalrifenExtendedAPIException(Throwable throwable) {
		super(throwable);
		this.printStackTrace();
	}

	public TalrifenExtendedAPIException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.printStackTrace();
	}

}
