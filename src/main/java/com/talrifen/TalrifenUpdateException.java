package com.talrifen;

/**
 * Raised by the update handlers and the update manager when a check, download or install fails.
 */
public class TalrifenUpdateException extends Exception {

	public TalrifenUpdateException(Throwable throwable) {
		super(throwable);
	}
}
