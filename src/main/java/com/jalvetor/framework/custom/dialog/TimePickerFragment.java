/*
 * Shows a 24-hour time picker seeded from an hour:minute string and posts the chosen time to a
 * Handler instead of calling the activity directly. The constructor supplies the handler, seed
 * time, element and callback. Nothing is saved to the instance state, so a fragment rebuilt
 * through the no-argument constructor starts at the current time and has no handler.
 */
package com.jalvetor.framework.custom.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment
                            implements TimePickerDialog.OnTimeSetListener {
	private String mTime;
    private String mElement;
    private String mCallBackFunction;
    private final int SELECT_TIME = 801;    
    private Handler handler = null;

    /**
     * Constructor used by the framework when it recreates the fragment
     */
    public TimePickerFragment() {
    }

    /**
     * Constructor
     */
    public TimePickerFragment(Handler handler, String time, String element, String callBackFunction) {
            this.handler = handler;
            this.mTime = time;			
            this.mElement = element;
            this.mCallBackFunction = callBackFunction;
    }

    /**
     * Create Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            int hour;
            int minute;
            // Any failure here, including a null mTime, a missing colon or a non-numeric part,
            // falls back to the current hour and minute.
            try {
	            String[] arrTime = mTime.split(":");
	            hour = Integer.parseInt(arrTime[0]);
	            minute = Integer.parseInt(arrTime[1]);
            }
            catch(Exception e) {
            	final Calendar c = Calendar.getInstance();
            	hour = c.get(Calendar.HOUR_OF_DAY);
            	minute = c.get(Calendar.MINUTE);
            }

            return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    /**
     * Select time
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String sTime = String.format("%02d", hourOfDay) + ":" +
                                   String.format("%02d", minute);

            // The message object orders the strings as callback, element, time, unlike the date
            // picker's listener call, so whoever handles what 801 must read them in this order.
            String[] data = {this.mCallBackFunction, this.mElement, sTime};
            // Without a handler the selected time is dropped.
            if (handler == null) {
                return;
            }
            Message msg = handler.obtainMessage(this.SELECT_TIME, data);
            handler.sendMessage(msg);
    }
}
