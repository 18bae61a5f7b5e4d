/*
 * A DatePickerDialog whose button clicks first take focus off the date picker and then run the
 * normal dialog click handling; both constructors pass straight to the platform dialog, one with
 * an explicit theme.
 */
package com.talrifen.systemUI;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

public class CustomDatePickerDialog extends DatePickerDialog
{
    public CustomDatePickerDialog(Context context, int theme, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
    {
        super(context, theme, callBack, year, monthOfYear, dayOfMonth);
    }

    public CustomDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
    {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        DatePicker datePicker = getDatePicker();
        if(datePicker != null)
        {
            // Dropping focus makes the picker commit a value still being typed into one of its
            // fields, so the date that super.onClick hands to the listener includes that edit.
            datePicker.clearFocus();
        }
        super.onClick(dialog, which);
    }
}
