package com.talrifen.clipboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup window that shows a list of action items.
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
	private final String ANIM_DEFTYPE = "anim";
	private final String ID_DEFTYPE = "id";
	
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private LayoutInflater inflater;
	private ViewGroup mTrack;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	private List<ActionItem> mActionItemList = new ArrayList<ActionItem>();

	private boolean mDidAction;

	private int mChildPos;
	private int mAnimStyle;
	private boolean mAnimateTrack;

	private Animation mTrackAnim;

	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 4;

	/**
	 * Constructor.
	 */
	public QuickAction(Context context) {
		super(context);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The root layout is clipboard_view. ClipboardContextMenu only builds a QuickAction after
		// confirming that this resource exists.
		int id = mContext.getResources().getIdentifier("clipboard_view", "layout", mContext.getPackageName());
		setRootViewId(id);
		mAnimStyle = ANIM_AUTO;
		mAnimateTrack = false;
		mChildPos = 0;
	}

	/**
	 * Get action item at an index
	 * 
	 * @param index
	 *            Index of item (position from callback)
	 * 
	 * @return Action Item at the position
	 */
	public ActionItem getActionItem(int index) {
		return mActionItemList.get(index);
	}

	/**
	 * Set root view.
	 * 
	 * @param id
	 *            Layout resource id
	 */
	public void setRootViewId(int id) {
		// Inflating with a null parent drops the XML root's layout_* attributes, so explicit
		// layout params are set below.
		mRootView = (ViewGroup) inflater.inflate(id, null);
		
		// The layout must contain a view with id "tracks". Every action item is added to it.
		int ids = mContext.getResources().getIdentifier("tracks", ID_DEFTYPE, mContext.getPackageName());

		mTrack = (ViewGroup) mRootView.findViewById(ids);

		// FILL_PARENT was renamed MATCH_PARENT in API 8 and has the same value.
		if (Build.VERSION.SDK_INT >= 8) {
			mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					                                   ViewGroup.LayoutParams.WRAP_CONTENT));
		} else { 
			mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					                                   ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		setContentView(mRootView);
	}

	/**
	 * Set whether to animate the track
	 * 
	 * @param animateTrack
	 *            animate track
	 */
	public void mAnimateTrack(boolean animateTrack) {
		this.mAnimateTrack = animateTrack;
	}

	/**
	 * Set animation style
	 * 
	 * @param mAnimStyle
	 *            animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	/**
	 * Add action item
	 * 
	 * @param actionId
	 *            action id
	 * @param iconResId
	 *            icon resource id, 0 for none
	 */
	public void addActionItem(int actionId, int iconResId) {

		Drawable icon = null;

		// set icon
		if (iconResId != 0)
			icon = mContext.getResources().getDrawable(iconResId);

		addActionItem(new ActionItem(actionId, icon));
	}

	/**
	 * Add action item
	 * 
	 * @param actionId
	 *            action id
	 * @param titleResId
	 *            title string resource id, 0 for none
	 * @param iconResId
	 *            icon resource id, 0 for none
	 */
	public void addActionItem(int actionId, int titleResId, int iconResId) {
		String title = null;
		Drawable icon = null;

		// set title
		if (titleResId != 0)
			title = mContext.getString(titleResId);

		// set icon
		if (iconResId != 0)
			icon = mContext.getResources().getDrawable(iconResId);

		addActionItem(new ActionItem(actionId, title, icon));
	}

	/**
	 * Add action item
	 * 
	 * @param action
	 *            {@link ActionItem}
	 */
	public void addActionItem(ActionItem action) {
		// mActionItemList and mChildPos advance together, so pos is both the item's list index and
		// its click position.
		mActionItemList.add(action);

		String title = action.getTitle();

		int layout = mContext.getResources().getIdentifier("clipboard_item", "layout", mContext.getPackageName());
		View container = inflater.inflate(layout, null);

		int ids = mContext.getResources().getIdentifier("tv_title", ID_DEFTYPE, mContext.getPackageName());
		
		TextView tv_title = (TextView) container.findViewById(ids);
		
		if(title != null) {
			tv_title.setText(title);
			tv_title.setSelected(true);
		} else {
			tv_title.setVisibility(View.GONE);
		}

		final int pos = mChildPos;
		final int actionId = action.getActionId();

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				}

				// Non-sticky items set mDidAction to suppress the caller's dismiss listener.
				// Dismissal is posted so the click finishes before the window closes.
				if (!getActionItem(pos).isSticky()) {
					mDidAction = true;

					v.post(new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					});
				}
			}
		});

		container.setFocusable(true);
		container.setClickable(true);

		// Items go in at index mChildPos+1, after the first child of "tracks". addView throws if
		// tracks starts with no children.
		mTrack.addView(container, mChildPos+1);
		mChildPos++;
	}

	/**
	 * Set listener for action item clicked.
	 * 
	 * @param listener
	 *            Listener
	 */
	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void show(View anchor, int posX, int posY) {
		preShow();

		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, posX, posY);

		if (mAnimateTrack)
			mTrack.startAnimation(mTrackAnim);
	}

	/**
	 * Set listener for window dismissed. This listener will only be fired if
	 * the quicakction dialog is dismissed by clicking outide the dialog or
	 * clicking on sticky item.
	 */
	public void setOnDismissListener(QuickAction.OnDismissListener listener) {
		// The popup registers itself as the window's dismiss listener and forwards to the caller's
		// listener only when no action was taken.
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		// mDidAction is never reset, so after one item choice this instance stops reporting
		// dismissals. ClipboardContextMenu builds a new QuickAction for each show.
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	/**
	 * Measures a freshly inflated, unattached item's title with unlimited height. This gives a
	 * single row height before the popup is displayed.
	 */
	public int getHeight()
	{
		int layout = mContext.getResources().getIdentifier("clipboard_item", "layout", mContext.getPackageName());
		View container = inflater.inflate(layout, null);
		
		int ids = mContext.getResources().getIdentifier("tv_title", ID_DEFTYPE, mContext.getPackageName());
		TextView textview = (TextView) container.findViewById(ids);
		
		View parent = (View)textview.getParent();
		int width = parent.getMeasuredWidth() - parent.getPaddingLeft()- parent.getPaddingRight();
		
		int selectedWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
		int selectedHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		textview.measure(selectedWidthSpec, selectedHeightSpec);
		 
		return textview.getMeasuredHeight();
	}

	/**
	 * Listener for item click
	 * 
	 */
	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}

	/**
	 * Listener for window dismiss
	 * 
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();
	}

}
