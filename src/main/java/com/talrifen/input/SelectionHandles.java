/*
 * Builds three image handles (a center caret handle and left/right selection-end handles) that a
 * host layout overlays on a TalrifenView, places them from caret coordinates, and turns drags on
 * them into scaled coordinates sent back through selectionHandleMovedPos. The constructor creates
 * all three hidden, and setupHandlesEvent must run before any update or touch, because both
 * positioning and the touch listeners go through linkedView. updateMiddleMarker and
 * updateSelectionHandle record caretHeight and isMultiline and store each handle's placed
 * top-left; on ACTION_DOWN a listener reads that stored top as the base for the drag. parentEvent
 * switches the center handle off while the parent is being touched.
 */
package com.talrifen.input;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talrifen.TalrifenApplication;
import com.talrifen.util.Log;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenView;

public class SelectionHandles {
    private static final String LOG_TAG = "SelectionHandles";

    private Context context;
    private ImageView selectionHandleCenter;
    private ImageView selectionHandleLeft;
    private ImageView selectionHandleRight;
    /**
     * Shared layout params, reused and mutated on every placement; the null checks in the
     * positioning methods read them back from the views if they were cleared.
     */
    FrameLayout.LayoutParams middleLayoutParam;
    FrameLayout.LayoutParams leftLayoutParam;
    FrameLayout.LayoutParams rightLayoutParam;

    /**
     * Last placed top-left of each handle, with scroll already subtracted; the Y values become the
     * drag base on ACTION_DOWN, and isChangedMarkerPos compares against the middle pair.
     */
    private int prevMiddleMarkerPosX;
    private int prevMiddleMarkerPosY;
    private int prevLeftHandlePosX;
    private int prevLeftHandlePosY;
    private int prevRightHandlePosX;
    private int prevRightHandlePosY;
    /**
     * Gates for updateMiddleMarker and updateSelectionHandle; parentEvent also toggles the center
     * gate.
     */
    private boolean isEnabledSelectionHandleCenter;
    private boolean isEnabledSelectionHandleLeftRight;
    /**
     * Last drag position sent to the view, shared by all three listeners.
     */
    private int correctX;
    private int correctY;
    /**
     * Captured on ACTION_DOWN: the handle's stored top (left and right share baseSelectionPosY)
     * and the scaled raw Y of the finger, the origin for multiline snapping.
     */
    private int baseCenterPosY;
    private int baseSelectionPosY;
    private int firstTouchedPosY;
    private boolean isMultiline;

    /**
     * Set by the latest update call and used as the step size when a drag snaps between lines.
     */
    private int caretHeight;
    /**
     * Taken from the center drawable only, yet used for the offsets of all three handles.
     */
    private int selectionHandleWidth;
    private int selectionHandleHeight;

    private TalrifenView linkedView;

    /**
     * False only when the Android N+ system drawables are used, which selects a different X offset
     * formula for the left and right handles.
     */
    private boolean isCustomizeSelection;

    public SelectionHandles(Context context) {
        int middleHandleId;
        int leftHandleId;
        int rightHandleId;

        // getIdentifier returns 0 for a missing name, so a 0 here means the app supplies no
        // drawable of that name.
        leftHandleId = context.getResources().getIdentifier("text_select_handle_left", "drawable", context.getPackageName());
        rightHandleId = context.getResources().getIdentifier("text_select_handle_right", "drawable", context.getPackageName());
        middleHandleId = context.getResources().getIdentifier("text_select_handle_middle", "drawable", context.getPackageName());

        isCustomizeSelection = true;

        // If any of the three app drawables is missing, all three are taken from the system set;
        // on N and later the system names carry the _mtrl_alpha suffix.
        if (leftHandleId == 0 || rightHandleId == 0 || middleHandleId == 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                leftHandleId = Resources.getSystem().getIdentifier("text_select_handle_left", "drawable", "android");
                rightHandleId = Resources.getSystem().getIdentifier("text_select_handle_right", "drawable", "android");
                middleHandleId = Resources.getSystem().getIdentifier("text_select_handle_middle", "drawable", "android");
            } else {
                leftHandleId = Resources.getSystem().getIdentifier("text_select_handle_left_mtrl_alpha", "drawable", "android");
                rightHandleId = Resources.getSystem().getIdentifier("text_select_handle_right_mtrl_alpha", "drawable", "android");
                middleHandleId = Resources.getSystem().getIdentifier("text_select_handle_middle_mtrl_alpha", "drawable", "android");
                isCustomizeSelection = false;
            }
        }

        this.context = context;

        middleLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        middleLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;
        leftLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        leftLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;
        rightLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rightLayoutParam.gravity = Gravity.TOP | Gravity.LEFT;

        selectionHandleCenter = new ImageView(context);
        selectionHandleCenter.setImageResource(middleHandleId);
        selectionHandleCenter.setLayoutParams(middleLayoutParam);
        selectionHandleCenter.setScaleType(ImageView.ScaleType.MATRIX);
        // Read right after setImageResource, so the sizes are those of the chosen center drawable.
        selectionHandleWidth = selectionHandleCenter.getDrawable().getIntrinsicWidth();
        selectionHandleHeight = selectionHandleCenter.getDrawable().getIntrinsicHeight();
        Log.d(LOG_TAG, "selectionHandleHeight=" + selectionHandleHeight);
        // Each handle starts GONE; the visibility change is posted to the UI thread.
        setVisibilitySelectionHandleCenter(false);

        selectionHandleLeft = new ImageView(context);
        selectionHandleLeft.setImageResource(leftHandleId);
        selectionHandleLeft.setLayoutParams(leftLayoutParam);
        selectionHandleLeft.setScaleType(ImageView.ScaleType.MATRIX);
        setVisibilitySelectionHandleLeft(false);

        selectionHandleRight = new ImageView(context);
        selectionHandleRight.setImageResource(rightHandleId);
        selectionHandleRight.setLayoutParams(rightLayoutParam);
        selectionHandleRight.setScaleType(ImageView.ScaleType.MATRIX);
        setVisibilitySelectionHandleRight(false);

        // On N and later, all three handles get the same fixed opaque tint, whichever drawable set
        // was chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            selectionHandleLeft.setImageTintList(ColorStateList.valueOf(0xFF0000FF));
            selectionHandleRight.setImageTintList(ColorStateList.valueOf(0xFF0000FF));
            selectionHandleCenter.setImageTintList(ColorStateList.valueOf(0xFF0000FF));
        }
    }

    /**
     * Passes the event coordinates in Talrifen renderer.
     */
    public void setupHandlesEvent(final TalrifenView view) {
        linkedView = view;
        selectionHandleCenter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TalrifenApplication app = view.getApplication();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        // Raw screen coordinates are multiplied by the per-app scale factors keyed
                        // by the application key, so the values sent to the view are in its scaled
                        // space.
                        int eventX = (int) (event.getRawX() * TalrifenElementUtils.getScaleX(app.getKey()));
                        int eventY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY(app.getKey()));

                        int multiLineGap = 0;

                        // Vertical travel snaps to whole caret heights. Example: caretHeight 40,
                        // firstTouchedPosY 100, eventY 185: 85 > 40 and 85/40 = 2 in integer
                        // division, so the gap is 80. At eventY −30 the gap is −120. Travel of
                        // caretHeight or less, or any travel when not multiline, gives 0.
                        if (isMultiline) {
                            if (eventY - firstTouchedPosY > caretHeight) {
                                multiLineGap = caretHeight * (int) (Math.floor((eventY - firstTouchedPosY) / caretHeight));
                            } else if (firstTouchedPosY - eventY > caretHeight) {
                                multiLineGap = caretHeight * -(int) Math.floor((firstTouchedPosY - eventY) / caretHeight);
                            }
                        }

                        correctX = eventX;
                        // Half a caret height is subtracted so the point lands inside the line.
                        // Example: base 300, gap 80, caretHeight 40 gives 360; X follows the
                        // finger freely.
                        correctY = baseCenterPosY + multiLineGap - (caretHeight / 2);

                        // The last argument is 0 from the center listener, 1 from the left and 2
                        // from the right.
                        linkedView.selectionHandleMovedPos(correctX, correctY, 0);
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        // A pending composition is finished before the drag starts, so the caret
                        // moves over committed text.
                        KeypadManager.getInstance().forceFinishIfComposing();

                        linkedView.selectionHandleCenterDragging(true);
                        // The base is the top stored at the last placement, not the view's live
                        // position.
                        baseCenterPosY = prevMiddleMarkerPosY;
                        firstTouchedPosY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY(app.getKey()));
                        break;
                    }
                    // Every action other than MOVE and DOWN (UP, CANCEL and others) ends the
                    // dragging state.
                    default:
                        linkedView.selectionHandleCenterDragging(false);
                        break;
                }

                // Returning true consumes DOWN, which is what makes the later MOVE and UP events
                // reach this listener.
                return true;
            }
        });

        selectionHandleLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TalrifenApplication app = view.getApplication();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        int eventX = (int) (event.getRawX() * TalrifenElementUtils.getScaleX(app.getKey()));
                        int eventY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY(app.getKey()));

                        int multiLineGap = 0;

                        if (isMultiline) {
                            if (eventY - firstTouchedPosY > caretHeight) {
                                multiLineGap = caretHeight * (int) (Math.floor((eventY - firstTouchedPosY) / caretHeight));
                            } else if (firstTouchedPosY - eventY > caretHeight) {
                                multiLineGap = caretHeight * -(int) Math.floor((firstTouchedPosY - eventY) / caretHeight);
                            }
                        }

                        // Shifted right by a quarter of the handle width (12 for a width of 48);
                        // the right handle shifts left by the same amount.
                        correctX = eventX + (selectionHandleWidth / 4);
                        correctY = baseSelectionPosY + multiLineGap - (caretHeight / 2);

                        linkedView.selectionHandleMovedPos(correctX, correctY, 1);
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        // The left and right listeners share baseSelectionPosY, so each DOWN
                        // overwrites it with that handle's own stored top.
                        baseSelectionPosY = prevLeftHandlePosY;
                        firstTouchedPosY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY(app.getKey()));
                        break;
                    }
                    // On release, the clipboard menu is shown again, passing the password flag
                    // read from that same menu; this listener never calls
                    // selectionHandleCenterDragging.
                    case MotionEvent.ACTION_UP: {
                        linkedView.showClipboard(true, linkedView.getClipboardContextMenu().isPassword());
                        break;
                    }
                    default:
                        break;
                }

                return true;
            }
        });

        selectionHandleRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TalrifenApplication app = view.getApplication();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        int eventX = (int) (event.getRawX() * TalrifenElementUtils.getScaleX(app.getKey()));
                        int eventY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY(app.getKey()));

                        int multiLineGap = 0;

                        if (isMultiline) {
                            if (eventY - firstTouchedPosY > caretHeight) {
                                multiLineGap = caretHeight * (int) (Math.floor((eventY - firstTouchedPosY) / caretHeight));
                            } else if (firstTouchedPosY - eventY > caretHeight) {
                                multiLineGap = caretHeight * -(int) Math.floor((firstTouchedPosY - eventY) / caretHeight);
                            }
                        }

                        correctX = eventX - (selectionHandleWidth / 4);
                        correctY = baseSelectionPosY + multiLineGap - (caretHeight / 2);

                        linkedView.selectionHandleMovedPos(correctX, correctY, 2);
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        baseSelectionPosY = prevRightHandlePosY;
                        firstTouchedPosY = (int) (event.getRawY() * TalrifenElementUtils.getScaleY(app.getKey()));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        linkedView.showClipboard(true, linkedView.getClipboardContextMenu().isPassword());
                        break;
                    }
                    default:
                        break;
                }

                return true;
            }
        });
    }

    /**
     * DOWN on the parent hides the center handle and blocks updates; UP only re-enables updates,
     * so the handle reappears at the next updateMiddleMarker. UP falls through to a bare break.
     */
    public void parentEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isEnabledSelectionHandleCenter = false;
                setVisibilitySelectionHandleCenter(false);
                break;
            case MotionEvent.ACTION_UP:
                isEnabledSelectionHandleCenter = true;
            default:
                break;
        }
    }

    public ImageView getSelectionHandleCenter() {
        return selectionHandleCenter;
    }

    public ImageView getSelectionHandleLeft() {
        return selectionHandleLeft;
    }

    public ImageView getSelectionHandleRight() {
        return selectionHandleRight;
    }

    /**
     * Sets the position of center handle.
     */
    private void setPosSelectionHandleCenter(final int caretPosX, final int caretPosY) {
        // Posted to the UI thread, so scrollY is read when the runnable runs, not when the method
        // is called.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (middleLayoutParam == null) {
                    middleLayoutParam = (FrameLayout.LayoutParams)selectionHandleCenter.getLayoutParams();
                }

                int scrollY = linkedView.getRenderer().getScrollY();

                // Centers the drawable on the caret. Example: caretPosX 200, width 48 gives a left
                // margin of 176; caretPosY 500 with scrollY 120 gives a top of 380.
                middleLayoutParam.leftMargin = caretPosX - (selectionHandleWidth / 2);
                middleLayoutParam.topMargin = caretPosY - scrollY;
                selectionHandleCenter.setLayoutParams(middleLayoutParam);
                // The same adjusted values are stored as the drag base and as the reference for
                // isChangedMarkerPos.
                prevMiddleMarkerPosX = caretPosX - (selectionHandleWidth / 2);
                prevMiddleMarkerPosY = caretPosY - scrollY;
                if (selectionHandleCenter.getVisibility() != View.VISIBLE) {
                    selectionHandleCenter.setVisibility(View.VISIBLE);
                }

                // Raises the handle above its siblings so it stays touchable over the content.
                selectionHandleCenter.bringToFront();
            }
        });
    }

    /**
     * Sets the position of left handle.
     */
    private void setPosSelectionHandleLeft(final int caretPosX, final int caretPosY) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (leftLayoutParam == null) {
                    leftLayoutParam = (FrameLayout.LayoutParams)selectionHandleLeft.getLayoutParams();
                }

                int scrollY = linkedView.getRenderer().getScrollY();

                // Custom drawables: the offset is three quarters of the width (36 for a width of
                // 48). System N+ drawables: ((48*2)+7)/4 = 25, and 25*3 gives 75.
                if (isCustomizeSelection) {
                    leftLayoutParam.leftMargin = caretPosX - (selectionHandleWidth / 4) * 3;
                    leftLayoutParam.topMargin = caretPosY - scrollY;
                    selectionHandleLeft.setLayoutParams(leftLayoutParam);
                    prevLeftHandlePosX = caretPosX - (selectionHandleWidth / 4) * 3;
                } else {
                    leftLayoutParam.leftMargin = caretPosX - (((selectionHandleWidth * 2) + 7) / 4) * 3;
                    leftLayoutParam.topMargin = caretPosY - scrollY;
                    selectionHandleLeft.setLayoutParams(leftLayoutParam);
                    prevLeftHandlePosX = caretPosX - (((selectionHandleWidth * 2) + 7) / 4) * 3;
                }

                // Stored in the same scrolled coordinates as the top margin, for the left
                // listener's DOWN.
                prevLeftHandlePosY = caretPosY - scrollY;

                if (selectionHandleLeft.getVisibility() != View.VISIBLE) {
                    selectionHandleLeft.setVisibility(View.VISIBLE);
                }

                selectionHandleLeft.bringToFront();
            }
        });
    }

    /**
     * Sets the position of right handle.
     */
    private void setPosSelectionHandleRight(final int caretPosX, final int caretPosY) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rightLayoutParam == null) {
                    rightLayoutParam = (FrameLayout.LayoutParams)selectionHandleRight.getLayoutParams();
                }

                int scrollY = linkedView.getRenderer().getScrollY();

                // Custom drawables: the offset is a quarter of the width (12 for 48). System N+
                // drawables: ((48*2)+7)/4 gives 25.
                if (isCustomizeSelection) {
                    rightLayoutParam.leftMargin = caretPosX - (selectionHandleWidth / 4);
                    rightLayoutParam.topMargin = caretPosY - scrollY;
                    selectionHandleRight.setLayoutParams(rightLayoutParam);
                    prevRightHandlePosX = caretPosX - (selectionHandleWidth / 4);
                } else {
                    rightLayoutParam.leftMargin = caretPosX - (((selectionHandleWidth * 2) + 7) / 4);
                    rightLayoutParam.topMargin = caretPosY - scrollY;
                    selectionHandleRight.setLayoutParams(rightLayoutParam);
                    prevRightHandlePosX = caretPosX - (((selectionHandleWidth * 2) + 7) / 4);
                }

                prevRightHandlePosY = caretPosY - scrollY;

                if (selectionHandleRight.getVisibility() != View.VISIBLE) {
                    selectionHandleRight.setVisibility(View.VISIBLE);
                }

                selectionHandleRight.bringToFront();
            }
        });
    }

    public void setVisibilitySelectionHandleCenter(boolean isVisible) {
        setVisibilitySelectionHandle(selectionHandleCenter, isVisible);
    }

    public void setVisibilitySelectionHandleLeft(boolean isVisible) {
        setVisibilitySelectionHandle(selectionHandleLeft, isVisible);
    }

    public void setVisibilitySelectionHandleRight(boolean isVisible) {
        setVisibilitySelectionHandle(selectionHandleRight, isVisible);
    }

    /** Shows the handle on top of the others, or removes it from the layout, on the UI thread. */
    private void setVisibilitySelectionHandle(final View handle, final boolean isVisible) {
        // Because the change is posted, it may not have applied yet when the caller returns. GONE
        // takes the handle out of layout and touch handling.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible) {
                    handle.setVisibility(View.VISIBLE);
                    handle.bringToFront();
                } else {
                    handle.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * True when either coordinate differs from the last stored center-handle position.
     */
    public boolean isChangedMarkerPos(int caretPosX, int caretPosY) {
        return !(prevMiddleMarkerPosX == caretPosX && prevMiddleMarkerPosY == caretPosY);
    }

    /**
     * Ignored entirely while the center gate is off, which includes the time between a parent DOWN
     * and UP.
     */
    public void updateMiddleMarker(int caretPosX, int caretPosY, int caretHeight, boolean isMultiline) {
        if (isEnabledSelectionHandleCenter) {
            this.caretHeight = caretHeight;
            this.isMultiline = isMultiline;
            setPosSelectionHandleCenter(caretPosX, caretPosY);
        }
    }

    /**
     * The center handle is hidden before the gate check, so it disappears even when the selection
     * handles are disabled; the visibility check reads state on the calling thread.
     */
    public void updateSelectionHandle(int leftX, int leftY, int rightX, int rightY, int caretHeight, boolean isMultiline) {
        if (getSelectionHandleCenter().getVisibility() == View.VISIBLE) {
            setVisibilitySelectionHandleCenter(false);
        }

        if (isEnabledSelectionHandleLeftRight) {
            this.caretHeight = caretHeight;
            this.isMultiline = isMultiline;
            // Both handles are placed in separate posted runnables, using the caretHeight just
            // stored.
            setPosSelectionHandleLeft(leftX, leftY);
            setPosSelectionHandleRight(rightX, rightY);
        }
    }

    public void setEnableSelectionHandleCenter(boolean isEnable) {
        isEnabledSelectionHandleCenter = isEnable;
    }

    public void setEnableSelectionHandleLeftRight(boolean isEnable) {
        isEnabledSelectionHandleLeftRight = isEnable;
    }

    /**
     * Reports only the left/right gate, not the center one.
     */
    public boolean isEnabledSelectionHandle() {
        return isEnabledSelectionHandleLeftRight;
    }

    public boolean isEnabledCenterHandle() {
        return isEnabledSelectionHandleCenter;
    }

    /**
     * Judged by the left handle alone; because visibility changes are posted, this can lag behind
     * the latest call.
     */
    public boolean isSelectionMode() {
        return selectionHandleLeft.getVisibility() == View.VISIBLE;
    }

    /**
     * Compares laid-out tops, so the result reflects the last layout pass, not positions just set.
     */
    public boolean isMultilineSelected() {
        return isSelectionMode() && selectionHandleLeft.getTop() != selectionHandleRight.getTop();
    }

    public int getCaretHeight() {
        return caretHeight;
    }

    /**
     * Intrinsic height of the center drawable, read once in the constructor.
     */
    public int getSelectionHandleHeight() {
        return selectionHandleHeight;
    }
}
