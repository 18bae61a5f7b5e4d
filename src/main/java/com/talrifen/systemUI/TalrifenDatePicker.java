/*
 * Shows a date picker dialog seeded from an optional yyyyMMdd string and reports the chosen date
 * back in the same format. The constructor parses a usable string into mYear, mMonth and mDay;
 * onCreateDialog later picks those fields or today's date; onDateSet formats the picked date and
 * passes it to the main application as a "_setValue" system UI event. The month is stored 1-based
 * and converted to and from the picker's 0-based month in both directions.
 */
package com.talrifen.systemUI;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.talrifen.Talrifen;
import com.talrifen.util.Log;

import java.util.Calendar;

public class TalrifenDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
    private static final String LOG_TAG = "TalrifenDatePicker";
    /**
     * Raw date string from the constructor; onCreateDialog checks it again to choose between the
     * parsed fields and today's date.
     */
    private String              dateValue = null;
    /**
     * Filled by setDate; all three stay 0 when no usable string was given.
     */
    private int                 mYear     = 0;
    // parsed month, range : 1~12
    private int                 mMonth    = 0;
    private int                 mDay      = 0;
    
    public TalrifenDatePicker()
    {
        // Default constructor
    }
    
    public TalrifenDatePicker(String dateValue)
    {
        super();
        this.dateValue = dateValue;
        Log.d(LOG_TAG, "TalrifenDatePicker dateValue : " + dateValue);
        // Only a usable string (see isDefaultValue) is parsed; otherwise the fields keep their 0
        // values.
        if(isDefaultValue(this.dateValue))
        {
            setDate(this.dateValue);
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int year = 0, month = 0, day = 0;

        
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        
        // No usable value, so today's date from Calendar is used, whose month is already 0-based.
        if(!isDefaultValue(dateValue))
        {
        	year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }
        else
        {
            year = this.mYear;
            month = this.mMonth;
            // Default date set
            day = this.mDay;
            // Converts the stored 1-based month to the picker's 0-based month, e.g. stored 5
            // becomes 4; the guard keeps an unparsed 0 at 0 instead of -1.
            if(month > 0) // 0~11
            {
                --month;
            }
        }

        
        Log.d(LOG_TAG, "onCreateDialog mYear : " + year + " mMonth : " + month + " mDay : " + day);
        
        // Create a new instance of DatePickerDialog and return it
        // Theme_HOLO_LIGHT 스타일 Dialog 를 사용하도록 한다.
        try
        {
            // If the constructor throws IllegalArgumentException for these values, it is logged
            // and the code falls through to a dialog on today's date.
            return new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, this, year, month, day);  
        }
        catch(IllegalArgumentException e)
        {
            Log.e(LOG_TAG, "DatePickerDialog error", e);
        }
        
      return new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));  

    }
    
    public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth)
    {
        Log.d(LOG_TAG, "onDateSet year : " + year + " monthOfYear : " + monthOfYear + " dayOfMonth : " + dayOfMonth);
        // The picker's month is 0-based; setReverseDate adds one and zero-pads, so month 2 and day
        // 5 give "0305" after the year.
        String date = setReverseDate(year, monthOfYear, dayOfMonth);
        // The yyyyMMdd string reaches the main application through the Talrifen singleton under
        // the event name "_setValue".
        Talrifen.getInstance().getMainApplication().sendSystemUIEvent("_setValue", date);
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        Log.d(LOG_TAG, "onCancel");
        super.onCancel(dialog);
    }
    /**
     * Cuts fixed positions 0-4, 4-6 and 6-8, ignoring anything after eight characters; a shorter
     * string throws before any field changes, while a non-digit part throws at its parseInt, so
     * fields parsed before it keep their new values. Both failures are printed, not rethrown.
     */
    private void setDate(String date)
    {
        try
        {
            String dateStrYear = date.substring(0, 4);
            String dateStrMonth = date.substring(4, 6);
            String dateStrDay = date.substring(6, 8);
            mYear = Integer.parseInt(dateStrYear);
            mMonth = Integer.parseInt(dateStrMonth); //1 ~ 12
            mDay = Integer.parseInt(dateStrDay);
            
        }
        catch(NumberFormatException e)
        {
            e.printStackTrace();
        }
        catch(IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds yyyyMMdd from a 0-based month: month+1 and day get a leading zero below 10, so month
     * 11 and day 12 give "1212"; the year is written as is, without padding.
     */
    private String setReverseDate(int year, int month, int day)
    {
    	String resultReverse = String.valueOf(year);
    	
    	if(month + 1 < 10)
    	{
    		resultReverse =  resultReverse +"0"+ String.valueOf(month + 1);
    	}else
    	{
    		resultReverse = resultReverse + String.valueOf(month + 1);
    	}
    	
    	if(day < 10)
    	{
    		resultReverse = resultReverse + "0"+ String.valueOf(day);
    	}else
    	{
    		resultReverse = resultReverse + String.valueOf(day);
    	}
    	
    	return resultReverse;
    			
    }
    
    /**
     * True means the string holds a value worth parsing; null, "" and "undefined" or "null" in any
     * letter case give false.
     */
    private boolean isDefaultValue(String dateValue)
    {
        return (dateValue != null && !dateValue.equalsIgnoreCase("undefined") && !dateValue.equals("")&& !dateValue.equalsIgnoreCase("null"));
    }
}
