/*
 * Shows a clipboard menu for a TalrifenView and reads and writes the system clipboard. show()
 * records the selection, password and copy-protection flags, then builds a QuickAction popup if
 * the app has a "clipboard_view" layout, or an AlertDialog list if not. Both menus build their
 * items from those flags and the current clipboard text, and send the chosen item to
 * linkedView.clipboardAction as an action code. isShow tracks whether a menu is open and is
 * cleared by each menu's click, cancel or dismiss handlers. getClipdata and setClipdata use the
 * framework or legacy clipboard service, depending on the API level.
 */
package com.talrifen.clipboard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import com.talrifen.common.SystemManager;
import com.talrifen.input.SelectionHandles;
import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindowManager;

import java.util.ArrayList;

public class ClipboardContextMenu {
	/**
	 * Static, so every instance shares the context passed to the most recent constructor call.
	 */
	private static Context mContext;
	private final TalrifenView linkedView;
	
	/**
	 * These ids are given to each ActionItem and come back as actionId in onItemClick; only the
	 * QuickAction path uses them.
	 */
	private static final int ID_COPY = 1;
	private static final int ID_CUT = 2;
	private static final int ID_PASTE = 3;
	private static final int ID_SELECTALL = 4;
	private QuickAction mQuickAction;
	private String mSelectedText = "";
	/**
	 * Set when a menu is shown and cleared by its handlers; both show overloads return early while
	 * it is true.
	 */
	private boolean isShow = false;
	private boolean isPassword = false;
	private boolean isSelected = false;
	/**
	 * Only the three-argument show sets this, so the two-argument overload keeps whatever value
	 * was stored last.
	 */
	private boolean isPreventClipboard = false;

	/**
	 * CopyAndPaste Menu를 보여줄 Context를 설정한다.
	 * 
	 * @param mContext	CopyAndPaste Menu 구현부, onModuleWindow로 보여줄 Context 설정
	 */
	public ClipboardContextMenu(Context mContext, TalrifenView linkedView) {
		this.mContext = mContext;
		this.linkedView = linkedView;
	}

	/**
	 * CopyAndPaste Menu를 보여준다.
	 * 복사방지 속성이 부여된 input이 포커스를 갖고 있을때 사용한다.
	 * @param selected	Text가 선택되어있는 상태거나 복사가능 여부를 지정. true는 복사가능. false는 불가능.
	 * @param isPassword	복사방지속성이 true가 아닌 비밀번호인 상태.
	 * @param isPreventClipboard 복사방지속성이 true이면 QuickAction 메뉴에서 복사, 잘라내기 항목을 제외한다.
	 */
	public void show(boolean selected, boolean isPassword, boolean isPreventClipboard) {
		// The check comes before the flag is stored, so a call made while a menu is open leaves
		// that menu's flag unchanged.
		if (isVisible()) {
			return;
		} else {
			this.isPreventClipboard = isPreventClipboard;
			show(selected, isPassword);
		}
	}
	/**
	 * CopyAndPaste Menu를 보여준다.
	 * 
	 * @param selected	Text가 선택되어있는 상태이거나 복사가능 여부를 지정. true는 복사가능. false는 불가능.
	 * @param isPassword	현재 사용자가 입력하고 있는 input이 패스워드인 상태. 
	 */
	public void show(boolean selected, boolean isPassword) {
		if (isVisible()) {
			return;
		}
		this.isPassword = isPassword;
		this.isSelected = selected;
		// getIdentifier returns 0 when the package has no layout with this name, which selects the
		// dialog fallback.
		int clipboard_id = mContext.getResources().getIdentifier("clipboard_view", "layout", mContext.getPackageName());

		if(clipboard_id != 0)
			showQuickactionUI();
		else
			showContextMenuUI();
	}

	/*----------------------------------------------------------
	 * QuickAction 팝업으로 클립보드 메뉴를 보여준다.
	 *---------------------------------------------------------- */
	
	@SuppressLint("InflateParams")
	private void showQuickactionUI() {
		// A new popup is built on each show, so its items match the current flags and clipboard
		// contents.
		QuickAction quickAction = new QuickAction(mContext);

		for(ActionItem ai : getClipboardActionItem())
			quickAction.addActionItem(ai);
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos,
					int actionId) {
				// Each ID maps to the same action code that the dialog path sends for the same
				// label, so a change must be made in both places.
				if(actionId == ID_CUT) {
					linkedView.clipboardAction(40004, 0L);
				} else if (actionId == ID_PASTE) {
					linkedView.clipboardAction(40006, 0L);
				} else if (actionId == ID_SELECTALL) {
					linkedView.clipboardAction(40008, 0L);
				} else if (actionId == ID_COPY) {
					linkedView.clipboardAction(40005, 0L);
					// Only copy also cancels the native selection; cut, paste and select all leave
					// it to the view.
					linkedView.nativeCancelSelectionText();
				}
				
				// State is reset here because QuickAction.onDismiss skips the dismiss listener
				// after a non-sticky item click sets mDidAction.
				mSelectedText = "";
				isShow = false;
			}
		});

		// This runs only when the popup closes without an item action, for example on an outside
		// touch.
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				mSelectedText = "";
				isShow = false;
			}
		});

		// close() only dismisses a popup held in mQuickAction; a dialog from showContextMenuUI is
		// not stored there.
		if (isShow) {
			close();
		}
		
		int position_x = calcPositionX();
		// calcPositionY inflates and measures an item through this popup, so it must be called
		// before show.
		int position_y = calcPositionY(quickAction);
		
		// The coordinates are absolute window positions because the popup uses Gravity.NO_GRAVITY.
		quickAction.show((View) TalrifenWindowManager.getInstance().getFocusedWindow(), position_x, position_y);
		mQuickAction = quickAction;
		isShow = true;
	}

	/*----------------------------------------------------------
	 * 클립보드용 메뉴를 AlertDialog 목록으로 보여주는 메소드
	 *---------------------------------------------------------- */
	private void showContextMenuUI()
	{
		final String[] items=getClipboardStringItem().toArray(new String[getClipboardStringItem().size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				// The dialog reports only an index, so the action is found by comparing the label
				// with the same resource strings, ignoring case.
				String selectedItem = items[item];
				
				if(selectedItem.equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName("copy")))
					linkedView.clipboardAction(40005, 0L);
				else if(selectedItem.equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName("paste")))
					linkedView.clipboardAction(40006, 0L);
				else if(selectedItem.equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName("cut")))
					linkedView.clipboardAction(40004, 0L);
				else if(selectedItem.equalsIgnoreCase(ResourceUtils.getInstance().getStringFromResourceName("selectall")))
					linkedView.clipboardAction(40008, 0L);

				mSelectedText = "";
				isShow = false;
			}
		});
		
	    builder.setOnKeyListener(new DialogInterface.OnKeyListener() 
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) 
            {
                // Back is handled only on an uncancelled key-up; returning false for other events
                // leaves them to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                    {
                    	isShow = false;
                        arg0.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
	    
	    // Cancelling by back or an outside touch must clear isShow too, or later show calls would
	    // return early.
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	    {
			@Override
			public void onCancel(DialogInterface arg0) 
			{
				arg0.dismiss();
				isShow = false;
			}
	    });
	    
		builder.create();
		builder.show();
		// From here, isShow is cleared by an item click, the back key or a cancel.
		isShow = true;
	}
	
	// 컨텍스트 메뉴(AlertDialog)에서 사용하는 아이템.
	private ArrayList<String> getClipboardStringItem() {
		
		ArrayList<String> clipboardItem = new ArrayList<String>();
		ResourceUtils resUtils = ResourceUtils.getInstance();

		// Copy and cut need a selection, a non-password input and no copy protection. Paste needs
		// non-empty clipboard text. Select all is always added, so the list is never empty.
		if(!isPreventClipboard && isSelected && !isPassword) {
			clipboardItem.add(resUtils.getStringFromResourceName("copy"));
			clipboardItem.add(resUtils.getStringFromResourceName("cut"));
		}
		// Paste appears only when getClipdata returns a non-empty string.
		if(getClipdata().length() > 0)
			clipboardItem.add(resUtils.getStringFromResourceName("paste"));
		clipboardItem.add(resUtils.getStringFromResourceName("selectall"));
		return clipboardItem;
	}
	
	// QuickAction class에서 사용하는  아이템.
	private ArrayList<ActionItem> getClipboardActionItem() {
		
		ArrayList<ActionItem> clipboardItem = new ArrayList<ActionItem>();
		ResourceUtils resUtils = ResourceUtils.getInstance();

		// 복사방지 속성을 사용하거나 비밀번호 입력 중이거나 선택된 텍스트가 없으면
		// 복사, 잘라내기 항목을 넣지 않는다.
		if(!isPreventClipboard && !isPassword && isSelected) {
			clipboardItem.add(new ActionItem(ID_COPY, resUtils.getStringFromResourceName("copy")));
			clipboardItem.add(new ActionItem(ID_CUT, resUtils.getStringFromResourceName("cut")));
		}

		if(getClipdata().length() > 0)
			clipboardItem.add(new ActionItem(ID_PASTE, resUtils.getStringFromResourceName("paste")));
		clipboardItem.add(new ActionItem(ID_SELECTALL, resUtils.getStringFromResourceName("selectall")));
		return clipboardItem;
	}

	/**
	 * 클립보드 저장소에 저장된 데이터를 가져올떄 사용.
	 * @return String (clipboard에 담긴 Text)
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public String getClipdata() {
		// Stays empty when the clipboard holds nothing readable, so callers only test its length.
		String pasteData = "";
		int sdk = Build.VERSION.SDK_INT;

		if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = clipboard.getPrimaryClip();
			if(clip != null) {
				// Only the first item is read, in this order: text, then URI, then intent, then
				// HTML on Jelly Bean and later. An item with no text but a URI returns the URI
				// string.
				ClipData.Item item = clip.getItemAt(0);
				if(item.getText() != null)
					pasteData = item.getText().toString();
				else if(item.getUri() != null)
					pasteData = item.getUri().toString();
				else if(item.getIntent() != null)
					pasteData = item.getIntent().toString();
				else if (sdk >= Build.VERSION_CODES.JELLY_BEAN)
					if(item.getHtmlText() != null)
						pasteData = item.getHtmlText();
			}
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE); 
			if(clipboard.getText() != null)
				pasteData = clipboard.getText().toString();
		}

		return pasteData;
	}

	/**
	 * 클립보드 저장소에 Contents 추가시 사용.
	 * @param data	클립보드에 저장할 문자열
 	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void setClipdata(String data) {
		// mSelectedText keeps the last string written until a menu action or dismiss resets it.
		mSelectedText = data;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
			ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText("text", mSelectedText));
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE); 
			clipboard.setText(mSelectedText);
		}
	}

	// 이하 맥락메뉴 관련 함수.
	public boolean isVisible() {
		// This is the stored flag, not a check of whether the window is actually on screen.
		return isShow;
	}

	public void close() {
		// Setting the field to null after dismissing makes a second call do nothing.
		if(mQuickAction == null)
			return;

		mQuickAction.dismiss();
		mQuickAction = null;
	}

	private int calcPositionX() {
		SelectionHandles selectionHandle = linkedView.getSelectionHandles();
        int x = 0;
        
        // In selection mode the popup lines up with the left handle; otherwise it lines up with
        // the center caret handle.
        if(selectionHandle.isSelectionMode())
        	x = selectionHandle.getSelectionHandleLeft().getLeft();
        else {
	        x = selectionHandle.getSelectionHandleCenter().getLeft();
        }
        return x;
	}

	private int calcPositionY(QuickAction qaAction) {
		SelectionHandles selectionHandle = linkedView.getSelectionHandles();
        // One item's measured height, times 1.3, is used as the vertical gap from the handle.
        int height = qaAction.getHeight();
        int handleHeight = selectionHandle.getCaretHeight();
        int y = 0;
        int systemBarHeight = SystemManager.getTaskBarSize();

        boolean isSelectionMode = selectionHandle.isSelectionMode();
        
		if(isSelectionMode) {
			// With a multi-line selection the popup is always placed below the right handle, with
			// no check against the system bar.
			if (selectionHandle.isMultilineSelected()) {
				// 여러 줄이 선택된 경우에는 항상 오른쪽 핸들 아래에 표시한다.
				y = selectionHandle.getSelectionHandleRight().getBottom() + (int)(height * 1.3);
       		 } else {
       			int temporary = 0;
                // Example: left handle top 500, caret height 40, item height 60 gives 500 - 40 -
                // 78 = 382. If that is greater than the system bar height, the popup goes above;
                // otherwise it goes 78 below the handle's bottom.
                temporary = selectionHandle.getSelectionHandleLeft().getTop() - handleHeight - (int)(height * 1.3);
                if(temporary > systemBarHeight)
                        y = temporary;
                else {
                		y = selectionHandle.getSelectionHandleLeft().getBottom() + (int)(height * 1.3);
                }
            }
        }  else {
                int temporary = 0;
                // Uses the same above-or-below rule as the single-line case, measured from the
                // center caret handle.
                temporary = selectionHandle.getSelectionHandleCenter().getTop() - handleHeight - (int)(height * 1.3);
                if(temporary > systemBarHeight)
                        y = temporary;
                else {
                	y = selectionHandle.getSelectionHandleCenter().getBottom() + (int)(height * 1.3);
                }
            }

		return y;
	}
	
	public boolean isPassword() {
		return isPassword;
	}
	/**
	 * Takes effect the next time items are built; an open menu is not rebuilt.
	 */
	public void setPassword(boolean isPassword) {
		this.isPassword = isPassword;
	}

}
