/*
 * Shows modal alert and OK/Cancel confirm dialogs from any thread and, when called off the UI
 * thread, makes the caller wait until the user answers. Each public call wraps its arguments in a
 * handler that is both the dialog's click listener and its cancel listener and that owns a
 * ConditionVariable. The dialog is built on the UI thread, either directly or posted through
 * ThreadUtils, while the calling thread blocks on that variable. The handler opens the variable on
 * any button press or cancel, and for confirm it also records whether the positive button was
 * pressed. Afterwards accessibility focus goes back to the focused window's view when touch
 * exploration is on.
 */
package com.talrifen.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowManager;

public class AlertManager
{
	/**
	 * Replaced on every createInstance call, so getInstance returns null until createInstance has
	 * run once and the most recent instance after that.
	 */
	private static AlertManager INSTANCE = null;
	
	private static final String LOG_TAG = "AlertManager";
	
	private AlertManager()
	{
	}	
	
	/**
	 * Each call builds a new manager and overwrites the stored one; the manager keeps no
	 * per-dialog state, so older references still work.
	 */
	public static synchronized AlertManager createInstance()
	{
		INSTANCE = new AlertManager();
		
		return INSTANCE;
	}
	
	public static synchronized AlertManager getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * One is created per alert call. It carries the dialog text and the ConditionVariable the
	 * caller waits on, and it serves as both the OK listener and the cancel listener, so either
	 * way of closing the dialog releases the caller.
	 */
	protected final class AlertHandler implements 
		DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener
	{
		private Context context;
		private String title;
		private String message;
		
		private ConditionVariable lock;
		
		AlertHandler(Context context, String title, String message)
		{
			this.context = context;
			this.title = title;
			this.message = message;
			
			// A new ConditionVariable starts closed, so block() waits until onClick or onCancel
			// opens it.
			this.lock = new ConditionVariable();
		}

		public Context getContext() {
			return context;
		}

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}

		public ConditionVariable getLock() {
			return lock;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Log.i(LOG_TAG, "<alert> onClick");
			
			// Opening comes before the focus work, so the thread blocked in alert is released as
			// soon as the button is pressed, whatever the focus request below does.
			this.lock.open();
		
			// Focus moves back to the focused Talrifen window only when touch exploration is on and
			// the API level is 16 (Jelly Bean) or later.
			if( SystemManager.getAccessibilityStatus() && Build.VERSION.SDK_INT >= 16 ) {
				TalrifenWindow talrifenWindow = TalrifenWindowManager.getInstance().getFocusedWindow();
				if( talrifenWindow!= null ) {
					((TalrifenView)talrifenWindow).getTalrifenViewAccessHelper().requestAccessibilityFocus();
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			Log.i(LOG_TAG, "<alert> onCancel");
			
			// Cancelling, for example with the back key, takes the same path as OK, so the blocked
			// caller is never left waiting.
			this.lock.open();
			
			if( SystemManager.getAccessibilityStatus() && Build.VERSION.SDK_INT >= 16 ) {
				TalrifenWindow talrifenWindow = TalrifenWindowManager.getInstance().getFocusedWindow();
				if( talrifenWindow!= null ) {
					((TalrifenView)talrifenWindow).getTalrifenViewAccessHelper().requestAccessibilityFocus();
				}
			}
		}
	}
	
	/**
	 * Must run on the UI thread because it creates and shows the dialog; it returns as soon as
	 * show() is called and does not wait for the user.
	 */
	private void alert_(final AlertHandler handler)
	{
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(handler.getContext());
		
		// The title is set only when it is non-empty, so a null or "" title gives a dialog with no
		// title area.
		if(handler.getTitle() != null && handler.getTitle().length() > 0)
		{
			adBuilder.setTitle(handler.getTitle());
		}
		
		adBuilder.setMessage(handler.getMessage());
		
		adBuilder.setPositiveButton(ResourceUtils.getInstance().getStringFromResourceName("ok"), handler);
		
		adBuilder.setOnCancelListener(handler);
		
		final AlertDialog alertDialog = adBuilder.create();
		
		//accessibility focus 요청하도록 event발생
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The framework's message view exists only once the dialog has been shown. Sending
				// it a hover-enter event prompts an active screen reader to move to the message
				// and read it.
				TextView textView = (TextView)alertDialog.findViewById(android.R.id.message);
				if( textView != null ) {
					textView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
				}
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * On the UI thread it shows the dialog and returns at once, because blocking there would stop
	 * the dialog from being drawn or answered. On any other thread it posts the build and waits in
	 * block() until OK is pressed or the dialog is cancelled.
	 */
	public void alert(Context context, String title, String message)
	{
		final AlertHandler handler = new AlertHandler(context, title, message);
		
		if (ThreadUtils.isUiThread() == true)
		{
			this.alert_(handler);
		}
		else
		{
			ThreadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AlertManager.this.alert_(handler);
				}
			});
			
			handler.getLock().block();
		}
	}
    
	/**
	 * Works like AlertHandler but also keeps the user's answer in result, which starts as false.
	 */
	protected final class ConfirmHandler implements 
		DialogInterface.OnClickListener, 
		DialogInterface.OnCancelListener
	{
		private Context context;
		private String title;
		private String message;
		private String icon;
		
		private ConditionVariable lock;
		protected boolean result;
		
		public ConfirmHandler(Context context, String title, String message, String icon)
		{
			this.context = context;
			this.title = title;
			this.message = message;
			this.icon = icon;
			
			this.lock = new ConditionVariable();
			this.result = false;
		}

		public Context getContext() {
			return context;
		}

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}

		public String getIcon() {
			return icon;
		}

		public ConditionVariable getLock() {
			return lock;
		}

		public boolean isResult() {
			return result;
		}

		public void setResult(boolean result) {
			this.result = result;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.i(LOG_TAG, "<confirm> onClick which = " + which);
			
			// which is BUTTON_POSITIVE (-1) for OK and BUTTON_NEGATIVE (-2) for Cancel, so only OK
			// yields true. The result is set before open() so the thread woken in confirm reads
			// the final answer.
			this.setResult(which == DialogInterface.BUTTON_POSITIVE ? true : false);
			this.lock.open();
			
			restoreAccessibilityFocus();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			Log.i(LOG_TAG, "<confirm> onCancel");
			
			// A cancel counts as a "no".
			this.setResult(false);
			this.lock.open();
			
			restoreAccessibilityFocus();
		}
	}
	
	/**
	 * The icon keyword picks a framework drawable ("error", "question", "warning", "information");
	 * any other string gives no icon. icon must be non-null because equals is called on it.
	 */
	private void confirm_(final ConfirmHandler handler)
    {
    	AlertDialog.Builder adBuilder = new AlertDialog.Builder(handler.getContext());	
		
    	String icon = handler.getIcon();
    	
		if(icon.equals("error")){
			adBuilder.setIcon(android.R.drawable.ic_delete);
		}else if(icon.equals("question")){
			adBuilder.setIcon(android.R.drawable.ic_menu_help);
		}else if(icon.equals("warning")){
			adBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		}else if(icon.equals("information")){
			adBuilder.setIcon(android.R.drawable.ic_dialog_info);
		}else{
			adBuilder.setIcon(null);
		}
		
    	if(handler.getTitle() != null && handler.getTitle().length() > 0)
    	{
    		adBuilder.setTitle(handler.getTitle());
    	}
    	
        adBuilder.setMessage(handler.getMessage());
        
        // Both buttons share the handler, and onClick tells them apart by which.
        adBuilder.setPositiveButton(ResourceUtils.getInstance().getStringFromResourceName("ok"), handler);
        adBuilder.setNegativeButton(ResourceUtils.getInstance().getStringFromResourceName("cancel"), handler);
        
        adBuilder.setOnCancelListener(handler);
        
        final AlertDialog alertDialog = adBuilder.create();

		//accessibility focus 요청하도록 event발생
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				TextView textView = (TextView)alertDialog.findViewById(android.R.id.message);
				if( textView != null ) {
					textView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
				}
			}
		});
        
        alertDialog.show();
    }
    
    /**
     * Returns the handler's result after the dialog closes when it is called off the UI thread. On
     * the UI thread it shows the dialog and returns the handler's initial false without waiting.
     */
    public boolean confirm(Context context, String title, String message, String icon)
    {	
    	final ConfirmHandler handler = new ConfirmHandler(context, title, message, icon);
    	
		if( ThreadUtils.isUiThread() == true ) {
			this.confirm_(handler);
		}
		else {
			ThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertManager.this.confirm_(handler);
				}	
			});
			
			handler.getLock().block();
		}
		
		return handler.isResult();
    }

	/**
	 * Runs only when touch exploration is on and the API level is JELLY_BEAN (16) or later. It
	 * asks the focused window's access helper to take accessibility focus, and the cast requires
	 * that window to be a TalrifenView.
	 */
	private void restoreAccessibilityFocus(){
		if( SystemManager.getAccessibilityStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			TalrifenWindow talrifenWindow = TalrifenWindowManager.getInstance().getFocusedWindow();
			if( talrifenWindow!= null ) {
				((TalrifenView)talrifenWindow).getTalrifenViewAccessHelper().requestAccessibilityFocus();
			}
		}
	}
}
