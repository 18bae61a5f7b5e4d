/*
 * Turns accessibility data sent by the native UI as JSON into Android explore-by-touch virtual
 * views. parseAndExecute receives each event, parses it into the one shared virtualView record and
 * keeps two maps: native handle to virtual id, and virtual id to a snapshot cloned the first time
 * that id is seen. Framework callbacks then read those maps and the shared record to answer hit
 * tests, fill in nodes and run actions. Notifications and scroll resets are posted through
 * NotifyEventHandler, which replaces any pending message of the same kind so that a burst of
 * events ends in one delivery. mRestoreEditFocus holds back descriptions and text until the next
 * action runs.
 */
package com.talrifen.view;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;
import com.talrifen.accessibility.ExploreByTouchHelper;
import com.talrifen.util.Log;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenViewAccessHelper extends ExploreByTouchHelper {
    private static final String LOG_TAG = "TalrifenViewAccessHelper";
    /**
     * What codes for NotifyEventHandler: SEND_NOTIFY carries a virtual id in arg1 and
     * SEND_RESET_SCROLL carries an element id in obj.
     */
    private static final int SEND_NOTIFY = 0;
    private static final int SEND_RESET_SCROLL = 1;
    /**
     * The record of the element most recently reported by native code; several callbacks read it
     * in place of the snapshot for the id they are given.
     */
    private final VirtualView virtualView = new VirtualView();
    /**
     * Gives each native handle a stable virtual id, so repeated updates for one element reuse the
     * same id.
     */
    private final Map<Long, Integer> virtualViewIdMap = new HashMap<Long, Integer>();
    private final Map<Integer, VirtualView> virtualViewByIdMap = new HashMap<Integer, VirtualView>();
    private final NotifyEventHandler mHandler;
    /**
     * Static, so it is shared by every instance in the process: only the first SEND_NOTIFY handled
     * anywhere sends the host-level focus event.
     */
    private static boolean firstAccessibilityEvent = true;
    private final View mHost;
    /**
     * While true, the populate callbacks skip descriptions, text and resource names; any call to
     * performActionForVirtualViewId sets it back to false.
     */
    private boolean mRestoreEditFocus;
    /**
     * Last hit-tested native handle, so hover is forwarded to native code only when the element
     * under the pointer changes.
     */
    private long mHoverHandle;

    public TalrifenViewAccessHelper(View host) {
        super(host);
        mHandler = new NotifyEventHandler(this);
        mHost = host;
    }

    @Override
    protected String getResourceIdAtVirtualViewId(int virtualViewId) {
        // Returns the snapshot's element id, or an empty string for an id that has no snapshot.
        if (virtualViewByIdMap.containsKey(Integer.valueOf(virtualViewId))) {
            VirtualView view = virtualViewByIdMap.get(Integer.valueOf(virtualViewId));
            return view.mTextId;
        }
        return "";
    }

    //get Hittest View Element
    @Override
    protected int getVirtualViewIdAt(MotionEvent event, float x, float y) {
        TalrifenView mainView = ((TalrifenView.TalrifenSurfaceView) mHost).getMainView();
        Point xyPoint = new Point((int) x, (int) y);
        // Asks native code which element lies under the pointer.
        long mCurHoverHandle = TalrifenElementUtils.hitTest(mainView.getHandle(), xyPoint);
        int virtualViewId = Integer.MIN_VALUE;
        // The same element twice in a row gives Integer.MIN_VALUE. A new element is forwarded as
        // hover and the shared record's id is returned; that id is not looked up from the hit
        // handle.
        if (mCurHoverHandle != mHoverHandle) {
            mainView.nativeAccessibilityHover(mCurHoverHandle, xyPoint);
            mHoverHandle = mCurHoverHandle;
            virtualViewId = virtualView.mId;
        }

        if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            // Clearing the handle on hover exit makes the next hover over the same element count
            // as a change.
            mHoverHandle = Integer.MIN_VALUE;
        }
        return virtualViewId;
    }

    @Override
    protected void getVisibleVirtualViewIds(List<Integer> virtualViewIds) {
        // Reports every id known in the handle map, in HashMap order, which is not fixed.
        Iterator<Entry<Long, Integer>> iter = virtualViewIdMap.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Long, Integer> pair = iter.next();
            virtualViewIds.add(pair.getValue());
        }
    }

    //Send Accessibility Event
    @Override
    protected void populateEventForVirtualViewId(int virtualViewId, AccessibilityEvent event) {
        // The id argument is ignored; the description comes from the shared record, and the string
        // "(null)" counts as no description.
        if (mRestoreEditFocus == false) {
            if (virtualView.mDescription != null && !virtualView.mDescription.equals("(null)")) {
                event.setContentDescription(virtualView.mDescription);
            }
        }
    }

    //populate control Info
    @Override
    protected void populateNodeForVirtualViewId(int virtualViewId,
                                                AccessibilityNodeInfoCompat virtualViewNode) {
        // Reads the snapshot stored for this id; an unknown id leaves the node unfilled.
        VirtualView view = virtualViewByIdMap.get(virtualViewId);

        if(view==null)
        {
            Log.d(LOG_TAG, "populateNodeForVirtualViewId null virtualView : "+ virtualViewId);
            return;
        }
        TalrifenView mainView = ((TalrifenView.TalrifenSurfaceView) mHost).getMainView();
        // A node without a role, or with neither a label nor a value, is left without any
        // properties.
        if (view.mRole == null) return;
        if (view.mLabel == null && view.mValue == null) return;
        if (view.mRole.equals("EDITTEXT")) {
            // EDITTEXT nodes are filled only while the soft keypad is showing.
            if (!mainView.isVisibleSoftInputKeypad())
                return;
        }

        //Build the text from the label followed by the name.
        String virtualViewText = "";
        // Label and name are joined with no separator, e.g. label "Search" and name "Box" give
        // "SearchBox"; "(null)" from native counts as absent.
        if(view.mLabel != null && !view.mLabel.equals("(null)"))
        {
            virtualViewText = view.mLabel;
        }
        if (view.mName != null && !view.mName.equals("(null)")) {
            virtualViewText += view.mName;
        }

        if (mRestoreEditFocus == false) {
            virtualViewNode.setContentDescription(virtualViewText);
            String resourceId = view.mTextId;
            // The resource name takes the form "<package>:id/<elementId>".
            virtualViewNode.setViewIdResourceName(mHost.getContext().getPackageName() + ":id/" + resourceId);
            virtualViewNode.setText(virtualViewText);
        }

        // Next and previous HTML element are offered so that performActionForVirtualViewId can
        // turn them into native navigation gestures.
        virtualViewNode.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
        virtualViewNode.addAction(AccessibilityNodeInfoCompat.ACTION_NEXT_HTML_ELEMENT);
        virtualViewNode.addAction(AccessibilityNodeInfoCompat.ACTION_PREVIOUS_HTML_ELEMENT);

        // Maps native roles to widget class names. A role of "(null)" uses the element id as the
        // class name, and other roles keep whatever class the node already had.
        if (view.mRole.equals("PUSHBUTTON")) {
            virtualViewNode.setClassName(Button.class.getName());
        } else if (view.mRole.equals("RADIOBUTTON")) {
            virtualViewNode.setClassName(RadioButton.class.getName());
        } else if (view.mRole.equals("TEXT")) {
            virtualViewNode.setClassName(EditText.class.getName());
        } else if (view.mRole.equals("COMBOBOX")) {
            virtualViewNode.setClassName(Spinner.class.getName());
        } else if (view.mRole.equals("CHECKBUTTON")) {
            virtualViewNode.setClassName(CheckBox.class.getName());
        } else if (view.mRole.equals("(null)")) {
            virtualViewNode.setClassName(view.mTextId);
        }
        virtualViewNode.setClickable(true);

        // Checked state comes from whether the status text contains "CHECKED".
        if (virtualViewNode.getClassName().equals(RadioButton.class.getName()) ||
                virtualViewNode.getClassName().equals(CheckBox.class.getName())) {
            virtualViewNode.setEnabled(true);
            virtualViewNode.setCheckable(true);
            //현재 포커스 된 상태값이 체크되있는 상태인지 아닌지 체크
            if (view.mStatus.contains("CHECKED")) {
                virtualViewNode.setChecked(true);
            } else {
                virtualViewNode.setChecked(false);
            }
        } else {
            // List items are described through a string resource found by name at run time; it is
            // formatted with the shared record's list size and index, not the snapshot's.
            if (view.mRole.equals("LISTITEM")) {
                String resourceString = "";
                int focusedIndex = -1;

                if (view.mStatus.contains("SELECTED")) {
                    // getIdentifier returns 0 when the name is missing, so each such string
                    // resource must exist in the host package.
                    focusedIndex = mHost.getResources().getIdentifier("listitem_selected_description",
                            "string", mHost.getContext().getPackageName());
                } else {
                    focusedIndex = mHost.getResources().getIdentifier("listitem_description",
                            "string", mHost.getContext().getPackageName());
                }
                resourceString = mHost.getContext().getString(focusedIndex,
                        virtualView.mListMax, virtualView.mListIndex, virtualViewText);
                virtualViewNode.setContentDescription(resourceString);
            } else if (view.mRole.equals("GRAPHIC")) {
                int focusedIndex = -1;

                String result = "";
                focusedIndex = mHost.getResources().getIdentifier("image_description",
                        "string", mHost.getContext().getPackageName());
                result = mHost.getContext().getString(focusedIndex, virtualViewText);
                virtualViewNode.setContentDescription(result);
            } else if (view.mRole.equals("LIST")) {
                if (view.mStatus.contains("FOCUSED")) {
                    int focusedIndex = -1;
                    focusedIndex = mHost.getResources().getIdentifier("list_description",
                            "string", mHost.getContext().getPackageName());
                    virtualViewNode.setContentDescription(mHost.getContext().getString(focusedIndex, virtualViewText));
                }
            } else if (view.mRole.equals("TEXT")) {
                // TEXT already got the EditText class above. With edit focus being restored, the
                // class is cleared and a single space is given as the description; otherwise a
                // focused, editable field is described with editing_description.
                if (mRestoreEditFocus) {
                    virtualViewNode.setClassName("");
                    virtualViewNode.setContentDescription(" ");
                } else {
                    if (view.mStatus.contains("FOCUSED") && (view.mIsReadOnly == 0)) {
                        String focusedForText = "";
                        int focusedIndex = -1;

                        focusedIndex = mHost.getResources().getIdentifier("editing_description",
                                "string", mHost.getContext().getPackageName());
                        focusedForText = mHost.getContext().getString(focusedIndex, virtualViewText);

                        virtualViewNode.setClassName("");
                        //when edit is focused, use the editing content description
                        virtualViewNode.setContentDescription(focusedForText);
                    }
                }
                // mIsPassword arrives from JSON as an int, and only 1 marks the field as a
                // password.
                if (view.mIsPassword == 1)
                    virtualViewNode.setPassword(true);
            } else if (view.mRole.equals("LINK")) {
                int focusedIndex = mHost.getResources().getIdentifier("link_description",
                        "string", mHost.getContext().getPackageName());
                virtualViewNode.setContentDescription(mHost.getContext().getString(focusedIndex, virtualViewText));
            } else if (view.mRole.equals("EDITTEXT")) {
                int status = 0;
                String result = "";
                // Only a status of exactly "DELETE" picks the delete template; every other status
                // is announced as an insertion.
                if (view.mStatus.equals("DELETE")) {
                    status = mHost.getResources().getIdentifier("editing_delete_description",
                            "string", mHost.getContext().getPackageName());
                } else {
                    status = mHost.getResources().getIdentifier("editing_insert_description",
                            "string", mHost.getContext().getPackageName());
                }

                String value = view.mValue;

                // A lone space would be spoken as nothing, so it is replaced with the "spacebar"
                // string.
                if(view.mValue.equals(" "))
                {
                    int id = mHost.getResources().getIdentifier("spacebar",
                            "string", mHost.getContext().getPackageName());
                    value = mHost.getContext().getString(id);
                }

                result = mHost.getContext().getString(status, value);
                virtualViewNode.setClassName("");
                virtualViewNode.setContentDescription(result);
                // Marks the shared description as "(null)" so populateEventForVirtualViewId does
                // not add it to the next event as well.
                virtualView.mDescription = "(null)";
            }
        }

        // Enabled state follows the shared record's status, not the snapshot's.
        if (virtualView.mStatus.contains("UNAVAILABLE")) {
            virtualViewNode.setEnabled(false);
        }

        // Bounds are read again from native code for this handle. A null result also clears the
        // snapshot's rect, so no bounds are set on the node.
        Rect bounds = TalrifenElementUtils.getRealBoundRect(view.mHandle);
        view.mRect = bounds;
        if (bounds != null) {
            // updateBoundRect writes into the shared record's existing Rect in place.
            virtualView.updateBoundRect(bounds);
        }
        if (view.mRect != null) {
            virtualViewNode.setBoundsInParent(view.mRect);
        }
    }

    //Perform Accessibility Action
    @Override
    protected boolean performActionForVirtualViewId(int virtualViewId, int action, Bundle arguments) {

        TalrifenView mainView = ((TalrifenView.TalrifenSurfaceView) mHost).getMainView();
        // Previous maps to native gesture 0 and next to gesture 1; after either one, window focus
        // is requested for the main view's handle.
        switch (action) {
            case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_HTML_ELEMENT: {
                Log.d(LOG_TAG, "ACTION_PREVIOUS_HTML_ELEMENT");
                mainView.nativeAccessibilityGesture(0);
                TalrifenWindowManager.getInstance().requestAccessibilityFocus(mainView.getHandle());
            }
            break;

            case AccessibilityNodeInfoCompat.ACTION_NEXT_HTML_ELEMENT: {
                Log.d(LOG_TAG, "ACTION_NEXT_HTML_ELEMENT");
                mainView.nativeAccessibilityGesture(1);
                TalrifenWindowManager.getInstance().requestAccessibilityFocus(mainView.getHandle());
            }
            break;

            case 0: {
                // For action 0 on a BROWSER element, focus moves to the wrapper handle; a handle
                // of 0 means there is none, and nothing is requested.
                if (virtualView.mRole != null && virtualView.mRole.equals("BROWSER")) {
                    // Move focus to the browser wrapper of this control.
                    long browserHandle = TalrifenElementUtils.nativeGetWrapperHandleFromControlNode(virtualView.mHandle);
                    if (browserHandle != 0) {
                        TalrifenWindowManager.getInstance().requestAccessibilityFocus(browserHandle);
                    }
                }
            }
            break;
        }

        mRestoreEditFocus = false;

        // Returns false for every action, including the ones handled above.
        return false;
    }

    //set value for Virtual View
    @Override
    protected boolean setTextForVirtualViewId(int virtualViewId, String text) {
        TalrifenApplication application = Talrifen.getInstance().getMainApplication();

        // Only an editable TEXT element accepts text. The text becomes its label and goes to
        // native code as a "set_value" automation event keyed by the decimal handle.
        VirtualView view = virtualViewByIdMap.get(virtualViewId);
        if (view == null) {
            return false;
        }
        if (view.mRole.equals("TEXT")) {
            if (view.mIsReadOnly == 0) {
                view.mLabel = text;
                application.sendAutomationMethodEvent(Long.toString(view.mHandle), "set_value", text);
                return true;
            } else {
                Log.e(LOG_TAG, "Call to 'sendKeys' Failed, ReadOnly Property");
                return false;
            }
        }
        return false;
    }

    private void syncVirtualViewBoundRect() {
        // A null rect is skipped because updateBoundRect needs an existing Rect to write into.
        if (virtualView.mRect == null) return;
        TalrifenApplication application = Talrifen.getInstance().getMainApplication();
        Rect rect = TalrifenElementUtils.getRealBoundRect(virtualView.mHandle);
        if (rect != null) {
            virtualView.updateBoundRect(rect);
        }
    }

    public void parseAndExecute(int eventType, String json) {
        boolean hasMessage = false;
        // Focus, accessibility-focus, text-change, focus-cleared, type 0 and node-added events
        // refresh the shared record. Clicks notify only when the status contains "FOCUSED". Scroll
        // events send a scroll event and refresh the root without a notification. Unknown types
        // are ignored.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            updateVirtualView(json, eventType);
            hasMessage = true;
        } else if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            updateVirtualView(json, eventType);
            hasMessage = true;
        } else if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            updateVirtualView(json, eventType);
            hasMessage = virtualView.mStatus != null && virtualView.mStatus.contains("FOCUSED");
        } else if (eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
            scrollPositionChanged(json);
            syncVirtualViewBoundRect();
            invalidateRoot();
        } else if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
            updateVirtualView(json, eventType);
            hasMessage = true;
        } else if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
            updateVirtualView(json, eventType);
            hasMessage = true;
        } else if (eventType == 0) {
            updateVirtualView(json, eventType);
            hasMessage = true;
        } else if (eventType == 65537) {
            // node added
            addNewNodeToVirtualViewMap(json, eventType);
            hasMessage = true;
        } else if (eventType == 65538) {
            // node deleted
            deleteNodeFromVirtualViewMap(json);
            hasMessage = true;
        }

        // Any pending notification is removed before a new one is posted 20 ms later with the id
        // current now, so several events inside 20 ms give one notification for the last element.
        if (hasMessage == true) {
            Message msg = new Message();
            msg.what = SEND_NOTIFY;
            msg.arg1 = virtualView.mId;

            if (mHandler.hasMessages(SEND_NOTIFY)) {
                mHandler.removeMessages(SEND_NOTIFY);
            }
            mHandler.sendMessageDelayed(msg, 20);
        }

    }

    public void requestAccessibilityFocus() {
        // Posts the notification on the UI thread right away, with no delay and no merging.
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                notifyAccessibilityEvent(virtualView.mId);
            }
        });
    }

    public void requestAccessibilityFocusOnly() {
        // Clears the shared record's label before notifying.
        virtualView.mLabel = "";
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                notifyAccessibilityEvent(virtualView.mId);
            }
        });
    }

    public void setRestoreEditFocus(boolean restoreEditFocus) {
        mRestoreEditFocus = restoreEditFocus;
    }

    public void resetScroll() {
        // Merged like notifications but with a 200 ms delay; nothing is posted before any element
        // id has been recorded.
        if (virtualView.mTextId == null) return;
        Message msg = new Message();
        msg.what = SEND_RESET_SCROLL;
        msg.obj = virtualView.mTextId;

        if (mHandler.hasMessages(SEND_RESET_SCROLL)) {
            mHandler.removeMessages(SEND_RESET_SCROLL);
        }
        mHandler.sendMessageDelayed(msg, 200);
    }

    /**
     * An inner class, so updateValue can reach the outer handle map and getUniqueVirtualViewId.
     * The clones are shallow copies that serve as per-id snapshots.
     */
    public class VirtualView implements Cloneable {
        public long mHandle;
        public String mTextId = "";
        public String mName = "";
        public String mLabel = "";
        public String mValue = "";
        public String mRole = "";
        public String mStatus = "";
        public String mInputText = "";
        public String mDescription = "";
        public Rect mRect;
        public int mId;
        public int mListMax;
        public int mListIndex;
        /**
         * mIsReadOnly and mIsPassword hold ints from JSON, where 0 means editable and 1 means
         * password.
         */
        public int mIsReadOnly;
        public int mIsPassword;
        public int mEventType;

        public void updateValue(String textId, String name, String label, String value, String role, String status, String inputText, String description, Rect rect, long handle, int listMax, int listIndex, int isReadOnly, int isPassword, int eventType) {
            mTextId = textId;
            mName = name;
            mLabel = label;
            mValue = value;
            mRole = role;
            mStatus = status;
            mInputText = inputText;
            mDescription = description;
            mRect = rect;
            mHandle = handle;
            mListMax = listMax;
            mListIndex = listIndex;
            mIsReadOnly = isReadOnly;
            mIsPassword = isPassword;
            mEventType = eventType;

            //if mLabel is empty or only spaces, fall back to mDescription
            if ((mLabel.equals("  ")||mLabel.equals("   ")||mLabel.isEmpty()) && !mDescription.equals("  ")) {
                mLabel = mDescription;
            }

            // The first sighting of a handle gets a new id and records it; later updates for the
            // same handle reuse that id.
            if (virtualViewIdMap.get(mHandle) == null) {
                mId = getUniqueVirtualViewId();
                virtualViewIdMap.put(mHandle, mId);
            } else {
                mId = virtualViewIdMap.get(mHandle);
            }
        }

        public void updateBoundRect(Rect rect) {
            // Changes the existing Rect in place, so mRect must not be null. A shallow clone made
            // earlier can share this same Rect object.
            mRect.set(rect.left, rect.top, rect.right, rect.bottom);
        }

        public VirtualView clone() {
            VirtualView clone = null;
            try {
                // A shallow field copy made by Object.clone; if cloning fails, null is returned.
                clone = (VirtualView) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return clone;
        }
    }

    //Update Control Info
    private void updateVirtualView(String json, int eventType) {
        TalrifenApplication application = Talrifen.getInstance().getMainApplication();
        try {
            // Every key is read with getString or getInt, so a missing key throws JSONException
            // before updateValue runs and the shared record keeps its old values.
            JSONObject rootObj = new JSONObject(json);

            final long handle = rootObj.getLong("handle");
            final String textId = rootObj.getString("elementId");
            final String name = rootObj.getString("name");
            final String label = rootObj.getString("label");
            final String value = rootObj.getString("value");
            final String role = rootObj.getString("role");
            final String status = rootObj.getString("status");
            final String inputText = rootObj.getString("inputText");
            final String description = rootObj.getString("description");
            // Native coordinates are divided by the window's X scale, which is used for both axes.
            // Left and top are floored and right and bottom are ceiled so the whole element is
            // covered: at scale 2.0, x1=101 gives 50 and x2=301 gives 151.
            final Rect rect = new Rect((int) Math.round(Math.floor(rootObj.getInt("x1") * (1.0 / TalrifenElementUtils.getNativeWindowScaleX(application.getKey())))),
                    (int) Math.round(Math.floor(rootObj.getInt("y1") * (1.0 / TalrifenElementUtils.getNativeWindowScaleX(application.getKey())))),
                    (int) Math.round(Math.ceil(rootObj.getInt("x2") * (1.0 / TalrifenElementUtils.getNativeWindowScaleX(application.getKey())))),
                    (int) Math.round(Math.ceil(rootObj.getInt("y2") * (1.0 / TalrifenElementUtils.getNativeWindowScaleX(application.getKey())))));
            final int listMax = rootObj.getInt("listMax");
            final int listIndex = rootObj.getInt("listIndex");
            final int isReadOnly = rootObj.getInt("isReadOnly");
            final int isPassword = rootObj.getInt("isPassword");

            virtualView.updateValue(textId, name, label, value, role, status, inputText, description, rect, handle, listMax, listIndex, isReadOnly, isPassword, eventType);

            // Only the first snapshot for an id is stored; later updates change the shared record,
            // not this entry.
            if(virtualViewByIdMap.get(virtualView.mId) == null) {
                VirtualView newVirtualView = virtualView.clone();
                virtualViewByIdMap.put(virtualView.mId, newVirtualView);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Json String parsing error!");
        }
    }

    private void addNewNodeToVirtualViewMap(String json, int eventType) {
        updateVirtualView(json, eventType);
    }

    private void deleteNodeFromVirtualViewMap(String json) {
        try {
            JSONObject rootObj = new JSONObject(json);
            long handle = rootObj.getLong("handle");

            // Both mappings are removed only when the id is not -1 and a snapshot exists;
            // otherwise the handle mapping stays.
            if (virtualViewIdMap.containsKey(handle)) {
                int virtualViewId = virtualViewIdMap.get(handle).intValue();
                if (virtualViewId != -1 && virtualViewByIdMap.containsKey(virtualViewId)) {
                    virtualViewByIdMap.remove(virtualViewId);
                    virtualViewIdMap.remove(handle);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Json String parsing error!");
        }
    }

    private void scrollPositionChanged(String json) {
        TalrifenApplication application = Talrifen.getInstance().getMainApplication();
        try {
            JSONObject rootObject = new JSONObject(json);
            // Scroll values are multiplied by the scale, whereas bounds are divided by it: at
            // scale 2.0, x1=40 gives 80.
            final int scrollX = (int) Math.round(rootObject.getInt("x1") * TalrifenElementUtils.getNativeWindowScaleX(application.getKey()));
            final int scrollY = (int) Math.round(rootObject.getInt("y1") * TalrifenElementUtils.getNativeWindowScaleX(application.getKey()));
            final int maxScrollX = (int) Math.round(rootObject.getInt("x2") * TalrifenElementUtils.getNativeWindowScaleX(application.getKey()));
            final int maxScrollY = (int) Math.round(rootObject.getInt("y2") * TalrifenElementUtils.getNativeWindowScaleX(application.getKey()));

            final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED);
            event.setAction(AccessibilityEvent.TYPE_VIEW_SCROLLED);
            event.setScrollable(true);
            event.setMaxScrollX(maxScrollX);
            event.setMaxScrollY(maxScrollY);
            event.setScrollX(scrollX);
            event.setScrollY(scrollY);

            // The event is built on the calling thread and sent on the UI thread.
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    sendEventScrollChanged(event);
                }
            });
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Json String parsing error!");
        }
    }

    /**
     * Created with no explicit Looper, so its messages run on the looper of the thread that built
     * the helper; it holds the helper only weakly.
     */
    private class NotifyEventHandler extends Handler {
        private final WeakReference<TalrifenViewAccessHelper> mActivity;

        public NotifyEventHandler(TalrifenViewAccessHelper activity) {
            mActivity = new WeakReference<TalrifenViewAccessHelper>(activity);
        }

        public void handleMessage(Message msg) {
            TalrifenView mainView = ((TalrifenView.TalrifenSurfaceView) mHost).getMainView();
            TalrifenViewAccessHelper service = mActivity.get();

            if (msg.what == SEND_NOTIFY) {
                int virtualViewId = msg.arg1;
                if (firstAccessibilityEvent == true) {
                    //the host view sends an accessibility-focused event once, before the first notification.
                    firstAccessibilityEvent = false;
                    ((TalrifenView.TalrifenSurfaceView) mHost).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                }
                service.notifyAccessibilityEvent(virtualViewId);
            } else if (msg.what == SEND_RESET_SCROLL) {
                // Passes the element id recorded by resetScroll to the main view.
                mainView.resetScroll((String) msg.obj);
            }
        }
    }
}
