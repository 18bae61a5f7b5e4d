/*
 * Shows a system date picker seeded from a date string and passes the chosen date, together with
 * an element name and a callback name, to the hosting activity's web-view listener. The
 * constructor supplies the date, element and callback. onSaveInstanceState stores them as a
 * three-string array, and onCreateDialog reads that array back when the fragment is recreated,
 * fetching the listener from the activity again.
 */
package com.jalvetor.framework.custom.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentActivity;

import com.jalvetor.framework.custom.webview.OnWebviewListener;

public class DatePickerFragment extends DialogFragment
	                            implements DatePickerDialog.OnDateSetListener {
    private String mDateVal = "";
    private int year, month, day;
    private OnWebviewListener wvListener = null;
    private final int SELECT_DATE = 800;
    private String mElement;
    private String mCallBackFunction;
	    
    /**
     * Constructor used by the framework when it recreates the fragment
     */
    public DatePickerFragment() {
    }

    /**
     * The activity must implement OnWebviewListener, or this cast throws ClassCastException.
     */
    public DatePickerFragment(FragmentActivity activity, String dateVal, String element, String callBackFunction) {
            this.mDateVal = dateVal;
            this.mElement = element;
            this.mCallBackFunction = callBackFunction;
            this.wvListener = (OnWebviewListener)activity;
    }
		
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Restores the three strings in the order onSaveInstanceState wrote them: date,
            // element, callback.
            if (savedInstanceState != null) {
                String[] saved = savedInstanceState.getStringArray("picker");
                this.mDateVal = saved[0];
                this.mElement = saved[1];
                this.mCallBackFunction = saved[2];
                this.wvListener = (OnWebviewListener)getActivity();
            }
            // The date string needs three hyphen-separated numeric parts in year-month-day order;
            // fewer parts or non-numbers make the parsing below throw.
            String[] arrDate = mDateVal.split("-");					   

            this.year = Integer.parseInt(arrDate[0]);
            // DatePickerDialog counts months from zero, so a stored month of 3 becomes index 2.
            this.month = Integer.parseInt(arrDate[1]) - 1;
    		this.day = Integer.parseInt(arrDate[2]);	
			                   
            return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putStringArray("picker", new String[] {mDateVal, mElement, mCallBackFunction});
    }

    /**
     * Cancel
     */
    @Override
    public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
    }

    /**
     * Select Date
     */
    @Override
    public void onDateSet(DatePicker view, int yearResult, int monthResult,
                    int dayResult) {
            // Converts the zero-based month back and pads month and day to two digits, so month
            // index 0 and day 7 give year-01-07.
            String sDate = yearResult + "-" +
                    			String.format("%02d", monthResult + 1) + "-" +
                    			String.format("%02d", dayResult);
            wvListener.andrSelectDatePicker(mElement, mCallBackFunction, sDate);
    }
}
