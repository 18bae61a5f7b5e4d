/*
 * Builds the accessibility tree of one host view from engine-drawn elements that are identified
 * only by int ids. The node provider answers for the host with a node whose children are the
 * visible virtual ids, and for any other id with a node the subclass fills in, whose screen bounds
 * come from the bounds in parent it sets. The hovered id and the focused id are shared state:
 * hover dispatch and focus actions change them, and node creation reads the focused id. Every
 * event leaves through the host's parent, so nothing is sent while the host is detached or
 * accessibility is off.
 */
package com.talrifen.accessibility;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Accessibility delegate for a host view whose content is drawn by the engine: the elements are
 * exposed as virtual views with ids the subclass hands out by getUniqueVirtualViewId. Hover
 * events are mapped to virtual views by getVirtualViewIdAt, which may answer INVALID_ID when the
 * hovered element has not changed; nodes, events and actions are filled in by the subclass.
 */
public abstract class ExploreByTouchHelper extends AccessibilityDelegateCompat {
    public static final int INVALID_ID = Integer.MIN_VALUE;
    /**
     * View.NO_ID, the id the provider is asked with for the host itself; ids from
     * getUniqueVirtualViewId start at 1, so they do not collide with it.
     */
    public static final int HOST_ID = View.NO_ID;

    /**
     * Class name every virtual node and its events get unless populateNodeForVirtualViewId sets
     * another.
     */
    private static final String DEFAULT_CLASS_NAME = View.class.getName();

    private final View mHost;
    private final AccessibilityManager mManager;
    /**
     * Created on the first request and reused afterwards.
     */
    private NodeProvider mNodeProvider;

    /**
     * At most one virtual view holds accessibility focus; INVALID_ID means none.
     */
    private int mFocusedVirtualViewId = INVALID_ID;
    /**
     * INVALID_ID while nothing is hovered, which lets HOVER_EXIT tell whether an exit must be
     * reported.
     */
    private int mHoveredVirtualViewId = INVALID_ID;
    /**
     * Pre-incremented, so the first id handed out is 1, the second 2.
     */
    private int mLastVirtualViewId = 0;

    public ExploreByTouchHelper(View host) {
        mHost = host;
        mManager = (AccessibilityManager) host.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // the host takes part in accessibility so that its virtual views are asked for
        if (ViewCompat.getImportantForAccessibility(host) == ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            ViewCompat.setImportantForAccessibility(host, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    @Override
    public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View host) {
        if (mNodeProvider == null) {
            mNodeProvider = new NodeProvider();
        }
        return mNodeProvider;
    }

    /** Hands out a new virtual view id, never HOST_ID or INVALID_ID. */
    public int getUniqueVirtualViewId() {
        return ++mLastVirtualViewId;
    }

    /**
     * Maps a hover to a virtual view and reports a hover change to accessibility services while
     * touch exploration is on. True when the event was for a virtual view.
     */
    public boolean dispatchHoverEvent(MotionEvent event) {
        // Without touch exploration the hover is left to the host's own handling.
        if (!mManager.isEnabled() || !mManager.isTouchExplorationEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_HOVER_ENTER: {
                // For a move within the same element the subclass may answer INVALID_ID; then no
                // event is sent and false is returned.
                int virtualViewId = getVirtualViewIdAt(event, event.getX(), event.getY());
                if (virtualViewId != INVALID_ID) {
                    updateHoveredVirtualView(virtualViewId);
                }
                return virtualViewId != INVALID_ID;
            }
            case MotionEvent.ACTION_HOVER_EXIT: {
                // The result is not used here; the exit is reported for whichever view was hovered
                // last.
                getVirtualViewIdAt(event, event.getX(), event.getY());
                if (mHoveredVirtualViewId != INVALID_ID) {
                    updateHoveredVirtualView(INVALID_ID);
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    /** Tells accessibility services that the whole content of the host has changed. */
    public void invalidateRoot() {
        sendEventForVirtualView(HOST_ID, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    }

    /**
     * Gives the virtual view the accessibility focus and announces it, with the content the
     * subclass fills in for it now.
     */
    public void notifyAccessibilityEvent(int virtualViewId) {
        if (virtualViewId == INVALID_ID) {
            return;
        }
        // Focus is stored before the event is built, so the node made for the event already
        // reports itself as focused.
        mFocusedVirtualViewId = virtualViewId;
        mHost.invalidate();
        sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
    }

    /** Sends a scroll event of the host, filled in by the caller. */
    public void sendEventScrollChanged(AccessibilityEvent event) {
        ViewParent parent = mHost.getParent();
        if (!mManager.isEnabled() || parent == null) {
            return;
        }
        // The event is attributed to the host view, not to a virtual view.
        event.setClassName(mHost.getClass().getName());
        event.setPackageName(mHost.getContext().getPackageName());
        event.setSource(mHost);
        parent.requestSendAccessibilityEvent(mHost, event);
    }

    private void updateHoveredVirtualView(int virtualViewId) {
        // Repeated hovers over the same view send nothing.
        if (mHoveredVirtualViewId == virtualViewId) {
            return;
        }
        int previous = mHoveredVirtualViewId;
        mHoveredVirtualViewId = virtualViewId;
        // the new view is entered before the old one is left
        sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        // On the first hover previous is INVALID_ID, and on HOVER_EXIT the new id is, so
        // sendEventForVirtualView drops that half and only one event goes out.
        sendEventForVirtualView(previous, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
    }

    private boolean sendEventForVirtualView(int virtualViewId, int eventType) {
        ViewParent parent = mHost.getParent();
        // Detached host, disabled manager or INVALID_ID: nothing is sent and false is returned.
        if (virtualViewId == INVALID_ID || !mManager.isEnabled() || parent == null) {
            return false;
        }

        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        if (virtualViewId == HOST_ID) {
            mHost.onInitializeAccessibilityEvent(event);
        } else {
            // The event copies a freshly built node, the same one the provider would return, so
            // events and nodes agree.
            AccessibilityNodeInfoCompat node = createNodeForVirtualView(virtualViewId);
            event.getText().add(node.getText());
            event.setContentDescription(node.getContentDescription());
            event.setScrollable(node.isScrollable());
            event.setPassword(node.isPassword());
            event.setEnabled(node.isEnabled());
            event.setChecked(node.isChecked());
            // Runs after the node's values are copied, so the subclass may change them, but class
            // name, source and package are set afterwards and win.
            populateEventForVirtualViewId(virtualViewId, event);
            event.setClassName(node.getClassName());
            event.setSource(mHost, virtualViewId);
            event.setPackageName(mHost.getContext().getPackageName());
        }
        return parent.requestSendAccessibilityEvent(mHost, event);
    }

    private AccessibilityNodeInfoCompat createNodeForHost() {
        AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain(mHost);
        ViewCompat.onInitializeAccessibilityNodeInfo(mHost, node);

        // Children are added in the order the subclass lists them.
        List<Integer> virtualViewIds = new ArrayList<Integer>();
        getVisibleVirtualViewIds(virtualViewIds);
        for (Integer virtualViewId : virtualViewIds) {
            node.addChild(mHost, virtualViewId);
        }
        return node;
    }

    private AccessibilityNodeInfoCompat createNodeForVirtualView(int virtualViewId) {
        // Defaults come first so that populateNodeForVirtualViewId can override them.
        AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain();

        node.setEnabled(true);
        node.setFocusable(true);
        node.setClassName(DEFAULT_CLASS_NAME);
        node.setPackageName(mHost.getContext().getPackageName());
        node.setSource(mHost, virtualViewId);
        node.setParent(mHost);

        String resourceId = getResourceIdAtVirtualViewId(virtualViewId);
        if (resourceId != null && resourceId.length() > 0) {
            node.setViewIdResourceName(resourceId);
        }

        populateNodeForVirtualViewId(virtualViewId, node);

        // Set after the subclass has populated the node, so focus state always follows
        // mFocusedVirtualViewId, and only one of the two focus actions is offered.
        if (mFocusedVirtualViewId == virtualViewId) {
            node.setAccessibilityFocused(true);
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
        } else {
            node.setAccessibilityFocused(false);
            node.addAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
        }

        // Screen bounds are bounds in parent shifted by the host's screen position minus its
        // scroll: host at (100,200) scrolled by (0,50) turns (10,20,60,70) into (110,170,160,220).
        Rect bounds = new Rect();
        node.getBoundsInParent(bounds);
        int[] location = new int[2];
        mHost.getLocationOnScreen(location);
        bounds.offset(location[0] - mHost.getScrollX(), location[1] - mHost.getScrollY());
        node.setBoundsInScreen(bounds);
        return node;
    }

    private boolean performAction(int virtualViewId, int action, Bundle arguments) {
        // Actions on the host itself get the view's default handling.
        if (virtualViewId == HOST_ID) {
            return ViewCompat.performAccessibilityAction(mHost, action, arguments);
        }

        switch (action) {
            case AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS:
                // Focusing the view that already has focus reports false and sends no event.
                if (mFocusedVirtualViewId == virtualViewId) {
                    return false;
                }
                notifyAccessibilityEvent(virtualViewId);
                return true;
            case AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                // Clearing focus applies only to the view that holds it.
                if (mFocusedVirtualViewId != virtualViewId) {
                    return false;
                }
                mFocusedVirtualViewId = INVALID_ID;
                mHost.invalidate();
                sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            case AccessibilityNodeInfoCompat.ACTION_SET_TEXT: {
                // A missing argument becomes an empty string, so the subclass never receives null.
                CharSequence text = arguments == null ? null
                        : arguments.getCharSequence(AccessibilityNodeInfoCompat.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
                return setTextForVirtualViewId(virtualViewId, text == null ? "" : text.toString());
            }
            default:
                // Every other action, such as a click, is left to the subclass.
                return performActionForVirtualViewId(virtualViewId, action, arguments);
        }
    }

    private class NodeProvider extends AccessibilityNodeProviderCompat {
        @Override
        public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
            // Any id other than HOST_ID is treated as a virtual view, without checking that it is
            // visible.
            return virtualViewId == HOST_ID ? createNodeForHost() : createNodeForVirtualView(virtualViewId);
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            return ExploreByTouchHelper.this.performAction(virtualViewId, action, arguments);
        }
    }

    /** The resource name reported for the virtual view, or an empty string. */
    protected abstract String getResourceIdAtVirtualViewId(int virtualViewId);

    /** The virtual view under the hover, or INVALID_ID when there is nothing new to report. */
    protected abstract int getVirtualViewIdAt(MotionEvent event, float x, float y);

    /**
     * Fills in the ids to become the host node's children.
     */
    protected abstract void getVisibleVirtualViewIds(List<Integer> virtualViewIds);

    /**
     * Called after the node's text, description and states are copied into the event.
     */
    protected abstract void populateEventForVirtualViewId(int virtualViewId, AccessibilityEvent event);

    /**
     * The bounds in parent set here are the ones converted to screen bounds afterwards; any focus
     * state set here is overwritten.
     */
    protected abstract void populateNodeForVirtualViewId(int virtualViewId, AccessibilityNodeInfoCompat node);

    /**
     * Receives every action except focus, clear focus and set text, and only for virtual views.
     */
    protected abstract boolean performActionForVirtualViewId(int virtualViewId, int action, Bundle arguments);

    /**
     * Text is never null; an absent argument arrives as "".
     */
    protected abstract boolean setTextForVirtualViewId(int virtualViewId, String text);
}
