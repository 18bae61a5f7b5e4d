/*
 * Builds and shows a borderless progress dialog for an update flow, offering either an
 * indeterminate spinner or a horizontal bar. The constructor prepares a transparent, undimmed
 * window and a default message. createWaitDialog then dismisses the dialog, builds the layout for
 * the chosen mode, places the window using the application config and shows it. setCount later
 * rewrites the message with a percentage and counts, so createWaitDialog must have run first to
 * create the text view.
 */
package com.talrifen;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrifen.util.AndroidDisplayUtils;
import com.talrifen.util.ResourceUtils;

public class LoadingDialog extends Dialog{

    private Context mContext;
    protected int mMode = 0;
    protected ProgressBar mProgressBar;
    /**
     * Both views are created only by createWaitDialog in modes 0 and 1 and are null before that,
     * so setCount throws NullPointerException if called earlier.
     */
    protected TextView mTextView;
    protected int maxCount = 0;
    protected int curCount = 1;
    private String mUpdateTxt;

    private TalrifenUpdatorActivity mTalrifenActivity = null;

    public LoadingDialog(Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent decor and the cleared dim flag leave only the dialog's own box visible
        // over the activity.
        getWindow().getDecorView().setBackgroundColor(0x00000000);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The context must be a TalrifenUpdatorActivity; any other context makes this cast throw
        // ClassCastException.
        mTalrifenActivity = (TalrifenUpdatorActivity) mContext;
        // This default message is what mode 1 shows; mode 0 replaces it with the "checkforupdates"
        // string.
        setUpdateTxt(ResourceUtils.getInstance().getStringFromResourceName("BeingUpdated"));
        // Outside touches do not cancel the dialog, and onBackPressed ignores the back key, so
        // only code can close it.
        setCanceledOnTouchOutside(false);
    }

    public String getUpdateTxt() {
        return mUpdateTxt;
    }

    public void setUpdateTxt(String updateTxt) {
        mUpdateTxt = updateTxt;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mMode) {
        this.mMode = mMode;
    }

    /**
     * Only the text changes here; the progress bar's value is never set. Example: message
     * "Updating", cur 3, max 10, per 30 gives "Updating\r\n30%..(3/10)", with no range check on
     * any value.
     */
    public void setCount(int cur, int max, int per) {
        mTextView.setText( mUpdateTxt +"\r\n" + per+"%..("+cur+"/"+max+")");
    }

    public void createWaitDialog(int mode) {
        setMode(mode);
        LinearLayout centerLayout = null;
        LinearLayout.LayoutParams lytParams = null;
        LinearLayout.LayoutParams lytRootParams = null;
        LinearLayout.LayoutParams lytbImgParams = null;

        int rootLayoutWidth = 0;
        int rootLayoutHeight = 0;

        // Dismissing first lets the method run again to replace the content for a new mode; the
        // show call at the end displays it again.
        dismiss();
        // Mode 0: indeterminate spinner, mode 1: horizontal progress bar, other modes: no content
        switch(getMode()) {
            case 0 :

                LinearLayout parent = new LinearLayout(mContext);
                parent.setOrientation(LinearLayout.VERTICAL);
                parent.setGravity(Gravity.CENTER);

                // Mode 0 overwrites the message, so any text passed to setUpdateTxt before this
                // call is lost in this mode.
                setUpdateTxt(ResourceUtils.getInstance().getStringFromResourceName("checkforupdates"));

                mTextView = new TextView(mContext);
                mTextView.setText(getUpdateTxt());
                mTextView.setTextColor(0xffffffff);
                mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                lytParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

                mProgressBar = new ProgressBar(mContext);
                mProgressBar.setIndeterminate(true);
                mProgressBar.setBackgroundColor(0x00000000);
                // The spinner is a fixed 50 dp square placed 17 dp below the text.
                lytbImgParams = new LinearLayout.LayoutParams(AndroidDisplayUtils.dipToPixel(mContext, 50), AndroidDisplayUtils.dipToPixel(mContext, 50));
                lytbImgParams.setMargins(0, AndroidDisplayUtils.dipToPixel(mContext, 17), 0, 0);

                centerLayout = new LinearLayout(mContext);
                centerLayout.setOrientation(LinearLayout.VERTICAL);
                centerLayout.setGravity(Gravity.CENTER);
                // An empty message gets a fully transparent box; any other text gets a black box
                // at alpha 0x88, so the white text stays readable.
                if( mTextView.getText().toString().equalsIgnoreCase("") )
                {
                    // setBackground exists only from API 16 onward; older devices need
                    // setBackgroundDrawable.
                    if(Build.VERSION.SDK_INT < 16){
                        centerLayout.setBackgroundDrawable(new ColorDrawable(0x00000000));
                    }
                    else{
                        centerLayout.setBackground(new ColorDrawable(0x00000000));
                    }
                }
                else
                {
                    centerLayout.setBackgroundColor(0x88000000);
                }
                // The box is fixed at 150 by 100 dp and sits inside a parent that centers it in
                // the window.
                rootLayoutWidth = AndroidDisplayUtils.dipToPixel(mContext, 150);
                rootLayoutHeight = AndroidDisplayUtils.dipToPixel(mContext, 100);

                lytRootParams = new LinearLayout.LayoutParams(rootLayoutWidth, rootLayoutHeight);
                centerLayout.addView(mTextView, lytParams);
                centerLayout.addView(mProgressBar, lytbImgParams);
                parent.addView(centerLayout, lytRootParams);

                setContentView(parent);
                break;

            case 1 :
                parent = new LinearLayout(mContext);
                parent.setOrientation(LinearLayout.VERTICAL);

                mTextView = new TextView(mContext);
                // Mode 1 keeps the current message, which is the "BeingUpdated" string from the
                // constructor unless setUpdateTxt changed it.
                mTextView.setText(getUpdateTxt());
                mTextView.setTextColor(0xffffffff);
                mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                lytParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

                // The horizontal style gives a bar that fills the box width, inside the 20 dp side
                // padding set below.
                mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
                mProgressBar.setBackgroundColor(0x00000000);
                lytbImgParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                lytbImgParams.setMargins(0, AndroidDisplayUtils.dipToPixel(mContext, 20), 0, 0);

                centerLayout = new LinearLayout(mContext);
                centerLayout.setOrientation(LinearLayout.VERTICAL);
                centerLayout.setGravity(Gravity.CENTER);
                if( mTextView.getText().toString().equalsIgnoreCase("") )
                {
                    if(android.os.Build.VERSION.SDK_INT < 16){
                        centerLayout.setBackgroundDrawable(new ColorDrawable(0x00000000));
                    }
                    else{
                        centerLayout.setBackground(new ColorDrawable(0x00000000));
                    }
                }
                else
                {
                    centerLayout.setBackgroundColor(0x88000000);
                }
                centerLayout.setPadding(AndroidDisplayUtils.dipToPixel(mContext, 20), 0, AndroidDisplayUtils.dipToPixel(mContext, 20), 0);
                rootLayoutWidth = AndroidDisplayUtils.dipToPixel(mContext, 150);
                rootLayoutHeight = AndroidDisplayUtils.dipToPixel(mContext, 100);
                lytRootParams = new LinearLayout.LayoutParams(rootLayoutWidth, rootLayoutHeight);
                centerLayout.addView(mTextView, lytParams);
                centerLayout.addView(mProgressBar, lytbImgParams);

                parent.addView(centerLayout, lytRootParams);

                setContentView(parent);
                break;

        }

        // Without a resource manager, the window keeps its default gravity and no offset is
        // applied.
        TalrifenResourceManager res = Talrifen.getInstance().getResourceManager();
        if(res != null){
            int position =  res.getConfig().getApplicationConfig().getDialogPosition();
            // 0: top, 2: bottom, anything else: center
            switch(position){
                case TalrifenConfig.APPLICATION_DIALOGPOSITION_TOP :
                    getWindow().setGravity(Gravity.CENTER);
                    // Gravity stays CENTER and y moves the box from the center. On a screen 1920
                    // px tall the offset is -640, placing the box a third of the height above
                    // center.
                    getWindow().getAttributes().y = -(getContext().getResources().getDisplayMetrics().heightPixels/3);
                    break;
                // Any unrecognised position leaves the box centered with no offset.
                default : 
                    getWindow().setGravity(Gravity.CENTER);
                    break;
                case TalrifenConfig.APPLICATION_DIALOGPOSITION_BOTTOM : 
                    getWindow().setGravity(Gravity.CENTER);
                    // On the same 1920 px screen the offset is +480, a quarter of the height below
                    // center.
                    getWindow().getAttributes().y = getContext().getResources().getDisplayMetrics().heightPixels/4;
                    break;
            } 
        }
        show();
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored while the dialog is shown
        return;
    }


    /**
     * Returns this same object, for callers that need a plain Dialog.
     */
    public Dialog getDialog() {
        return this;
    }


}
