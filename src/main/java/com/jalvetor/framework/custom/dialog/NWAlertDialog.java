/*
 * Wraps one AlertDialog builder bound to an activity to show a titled message with a single
 * confirm button that can also finish that activity.
 */
package com.jalvetor.framework.custom.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class NWAlertDialog {
    private AlertDialog.Builder alert = null;
    private Activity act = null;
    
    public NWAlertDialog(Activity activity){
    	this.act = activity;
    	this.alert = new AlertDialog.Builder(this.act);
    }
    
    /**
     * Each call resets the builder's button, title and message before showing, so the same builder
     * is reused; bool_finish decides whether pressing the button also closes the activity.
     */
    public void show(String sMessage, String sTitle, final boolean bool_finish) {
        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(bool_finish)
                	act.finish();
            }
        });
        
        alert.setTitle(sTitle);
        alert.setMessage(sMessage);
        
        alert.show();        
    }
}
