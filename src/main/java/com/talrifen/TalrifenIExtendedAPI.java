package com.talrifen;

/**
 * Common interface of the extended API objects.
 */
public interface TalrifenIExtendedAPI {
	public String getObjectId();
	public String getExtendedAPIName();
}
