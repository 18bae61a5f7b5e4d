package com.jalvetor.framework.custom.webview;

/**
 * Implemented by the activity that shows DatePickerFragment; it gets the chosen date.
 */
public interface OnWebviewListener {

	/**
	 * date is "yyyy-MM-dd"; element and callBackFunction are the ones the picker was opened with.
	 */
	void andrSelectDatePicker(String element, String callBackFunction, String date);
}
