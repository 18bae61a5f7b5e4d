/*
 * Manages the soft keypad for one TalrifenView. showSoftInputKeypad turns a numeric input type,
 * flag bits and an action word into stored EditorInfo values, then posts a delayed message that
 * KeypadToggleHandler turns into a toggleKeypad call on the looper of the thread that built the
 * manager. createInputConnection hands those stored values to the IME and lazily builds one
 * CustomBaseInputConnection, which the composition getters then reuse. The latest instance and the
 * toggle flag are both held statically, so they are shared across instances.
 */
package com.talrifen.input;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.talrifen.view.TalrifenView;

import java.lang.ref.WeakReference;

public class KeypadManager {
    private static final String LOG_TAG = "KeypadManager";

    /**
     * Overwritten by every constructor call, so getInstance returns the most recently built
     * manager, or null before any is built.
     */
    private static KeypadManager INSTANCE;

    private Context _ctx;
    private TalrifenView linkedView;
    private CustomBaseInputConnection customBaseInputConnection = null;

    private int keypadProperty = InputType.TYPE_NULL;
    /**
     * Delay in milliseconds before a queued show or hide runs; an opposite request arriving within
     * this window cancels the pending one.
     */
    private static int MESSAGE_DELAY = 100;
    private static int KEYPAD_SHOW_MESSAGE = 0;
    private static int KEYPAD_HIDE_MESSAGE = 1;
    private final KeypadToggleHandler mHandler = new KeypadToggleHandler(this);
    private int mImeAction = EditorInfo.IME_NULL;
    /**
     * Static and set when a request is made, not when the delayed toggle actually runs.
     */
    private static boolean bToggle = false;
    private static class KeypadToggleHandler extends Handler {
        /**
         * Held weakly, so a message still pending after the manager is collected finds null and
         * does nothing.
         */
        private final WeakReference<KeypadManager> mActivity;

        public KeypadToggleHandler(KeypadManager activity) {
            mActivity = new WeakReference<KeypadManager>(activity);
        }

        
        @Override
        public void handleMessage(Message msg) {

            KeypadManager kmgr = mActivity.get();
            if (kmgr == null) {
                return;
            }

            if (msg.what == KEYPAD_SHOW_MESSAGE) {
                // arg1 of 1 restarts input and shows the soft keyboard; any other value restarts
                // input but hides it.
                kmgr.toggleKeypad(true, (msg.arg1 == 1) ? true : false);
            } else if (msg.what == KEYPAD_HIDE_MESSAGE) {
                kmgr.toggleKeypad(false, false);
            }
        }
    }
	 
    public KeypadManager(Context ctx, TalrifenView view) {
    	_ctx = ctx;
		linkedView = view;
        INSTANCE = this;
    }

    public static KeypadManager getInstance() {
        return INSTANCE;
    }
    
    public CustomBaseInputConnection createInputConnection(EditorInfo outAttrs) {
        // For this one default IME the phone class is forced, whatever setKeypadProperty computed.
        if (getKeypadName().equals("com.android.hsm.sip/.SIPSoftKeyboard")) {
        	outAttrs.inputType = InputType.TYPE_CLASS_PHONE; 
        } else {
        	outAttrs.inputType = getKeypadProperty(); 
		}
        
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // IME_NULL is 0, so when no action word matched, only the no-extract flag remains.
        outAttrs.imeOptions |= mImeAction; 

    	// Built once and reused across later input restarts.
    	if (customBaseInputConnection == null) {
    		customBaseInputConnection = new CustomBaseInputConnection(linkedView, false);
    	}
    	
		return customBaseInputConnection;
    }
    
    public void showSoftInputKeypad(boolean bShow, int inputType, int showSoftInput) {
    	// Passes an empty action word, so mImeAction becomes IME_NULL, and uses bShow as
    	// softInputAble.
    	showSoftInputKeypad(bShow, inputType, showSoftInput, "", bShow);
    }
    
    public void showSoftInputKeypad(boolean bShow, int inputType, int showSoftInput, String imeAction, boolean softInputAble) {
    	// Properties are stored before the delayed toggle, so its restartInput sees the new
    	// values.
    	setKeypadProperty(inputType, showSoftInput, imeAction);
    	
    	Message msg = new Message();
    	
    	if (bShow == true) {
    		bToggle = true;
    		msg.what = KEYPAD_SHOW_MESSAGE;
    		msg.arg1 = softInputAble ? 1 : 0;
    		
    		// If a hide and then a show both arrive within 100 ms, only the show runs.
    		if (mHandler.hasMessages(KEYPAD_HIDE_MESSAGE)) {
    			mHandler.removeMessages(KEYPAD_HIDE_MESSAGE);
    		}
    		
    		mHandler.sendMessageDelayed(msg, MESSAGE_DELAY);	
    		
    	} else {
    		bToggle = false;
    		msg.what = KEYPAD_HIDE_MESSAGE;
    		msg.arg1 = softInputAble ? 1 : 0;
    		
    		if (mHandler.hasMessages(KEYPAD_SHOW_MESSAGE)) {
    			mHandler.removeMessages(KEYPAD_SHOW_MESSAGE);
    		}
    		
    		mHandler.sendMessageDelayed(msg, MESSAGE_DELAY);
    		
    		// The hide path resets the connection and restarts input at once, ahead of the delayed
    		// hide message.
    		resetSoftInputKeyboard();
    	}
    }
    
    private void toggleKeypad(boolean bShow, boolean showSoftInput) {
    	InputMethodManager imm = (InputMethodManager) _ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    	
    	if ( bShow  ) {
			// The keyboard name is refreshed before restartInput, so the connection knows which
			// IME is current.
			if(customBaseInputConnection != null)
				customBaseInputConnection.setKeyboardName(getKeypadName());
			
	    	imm.restartInput(linkedView);
	    	
	    	if (showSoftInput == true)
	    		imm.showSoftInput(linkedView, 0);
	    	else
	    		imm.hideSoftInputFromWindow(linkedView.getWindowToken(), 0);
    	} else {
    		// The connection is closed before the window hides the keyboard.
    		if(customBaseInputConnection != null)
    			customBaseInputConnection.close();
    		
    		imm.hideSoftInputFromWindow(linkedView.getWindowToken(), 0);
    	}
    }

    private String getKeypadName() {
        String defaultInputMethodStr = Settings.Secure.getString(_ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

        Log.d(LOG_TAG, "Keyboard name: "+defaultInputMethodStr);
        
        return defaultInputMethodStr;
    }
    
    public void setKeypadName() {
    	if(customBaseInputConnection != null) {
    		customBaseInputConnection.setKeyboardName(getKeypadName());
        }
    }
    
    private void setKeypadProperty(int inputType, int showSoftInput, String imeAction) {
        switch(inputType) {
            // Types 2, 3 and 10 all yield password text, but only 10 also marks the clipboard menu
            // as password.
            case 2:
            case 3:
                keypadProperty = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;

            case 10:
            	keypadProperty = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;

            default:
            	keypadProperty = InputType.TYPE_CLASS_TEXT;

        }
        
        if(inputType == 10) {
        	linkedView.getClipboardContextMenu().setPassword(true);
		} else {
			linkedView.getClipboardContextMenu().setPassword(false);
		}

        // Bit 2 replaces the whole value with the phone class and drops any password variation;
        // bit 4 then ORs in visible password. For example, inputType 2 with showSoftInput 6 yields
        // TYPE_CLASS_PHONE | VISIBLE_PASSWORD | NO_SUGGESTIONS.
        if ((showSoftInput & 2) == 2) {
            keypadProperty = InputType.TYPE_CLASS_PHONE;
        }

        if ((showSoftInput & 4) == 4) {
        	keypadProperty |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD; // 보이는 pw
        }

        // Added in every case, though the IME check below can wipe it out.
        keypadProperty |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; // 자동완성 사용 안 함

        String keyboard = getKeypadName();
        
        // For these two IMEs everything is reset to TYPE_NULL, discarding all bits set above.
        if(keyboard.equals("com.jb.emoji.gokeyboard/com.jb.gokeyboard.GoKeyboard") 
        		|| keyboard.equals("com.android.inputmethod.latin/.LatinIME")) {
			keypadProperty = InputType.TYPE_NULL;
		} 
        
        mImeAction = imeActionFromTextImeAction(imeAction);
    }
    
    private int getKeypadProperty() {
    	return keypadProperty;
    }
    

    
    /**
     * Does nothing unless the connection reports an active composition.
     */
    public void forceFinishIfComposing() {
    	if(isComposing()) {
    		endComposing(); 
    		resetSoftInputKeyboard();
    	}
    }

    public void resetSoftInputKeyboard() {
    	if(customBaseInputConnection != null)
    		customBaseInputConnection.reset();
    	
    	InputMethodManager imm = (InputMethodManager)_ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.restartInput(linkedView);
    }
    
    public void clearEditable() {
    	InputMethodManager imm = (InputMethodManager)_ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.restartInput(linkedView);
    }

    public boolean isComposing() {
        // True only when a connection exists and its last status is SetComposingText.
        return customBaseInputConnection != null && customBaseInputConnection.getStatus() == CustomBaseInputConnection.Status.SetComposingText;
    }

    public void endComposing() {
        // Requires an existing connection, so call it only after isComposing returns true.
        customBaseInputConnection.finishComposingText();
    }

    /**
     * 화면 높이의 20% 이상이 가려져 있으면 키패드가 보이는 것으로 판단한다.
     */
    public boolean isVisible() {
    	View rootView = linkedView.getRootView ();
        int screenHeight = rootView.getHeight();
        Rect rect = new Rect();
        linkedView.getWindowVisibleDisplayFrame(rect);
        // The part of the root height not covered by the visible frame. With a height of 2000 and
        // a frame of 1400, this gives 600, which exceeds 400, so the keypad counts as visible; a
        // frame of 1700 gives 300, so it does not.
        int keypadHeight = screenHeight - rect.height();
        if (keypadHeight > screenHeight * 0.20) {
        	return true;
    	} else {
    		return false;
    	}
	}
    
    private Integer imeActionFromTextImeAction(String action) {
		Integer resAction = EditorInfo.IME_NULL;
			// Unknown words, including the empty string, keep IME_NULL; a null action throws here,
			// because a switch on a null String throws.
			switch (action) {
			case "none": resAction = EditorInfo.IME_ACTION_NONE; break;
			case "go" :  resAction = EditorInfo.IME_ACTION_GO; break;
			case "search" :  resAction = EditorInfo.IME_ACTION_SEARCH; break;
			case "send" :  resAction = EditorInfo.IME_ACTION_SEND; break;
			case "next" :  resAction = EditorInfo.IME_ACTION_NEXT; break;
			case "done" :  resAction = EditorInfo.IME_ACTION_DONE; break;
			case "previous" : resAction = EditorInfo.IME_ACTION_PREVIOUS; break;
			}
		
		return resAction;
	}

  
    public int[] getCompAttr() {
        // These delegates require createInputConnection to have run at least once, since the
        // connection field starts as null.
        return customBaseInputConnection.getCompAttr();
    }

    public String getCompStr() {
    	return customBaseInputConnection.getCompStr();
    }

    public String getResultStr() {
        return customBaseInputConnection.getResultStr();
    }

    public int getCursorPos() {
        return customBaseInputConnection.getCursorPos();
    }

    public void completeCompositeChar() {
    	customBaseInputConnection.completeCompositeChar();
    }
	
	public boolean getToggle() {
		// Static flag, so every instance reads the same value.
		return bToggle;
	}
	
	public void setToggle(boolean bToggle) {
		KeypadManager.bToggle = bToggle;
	}
}
