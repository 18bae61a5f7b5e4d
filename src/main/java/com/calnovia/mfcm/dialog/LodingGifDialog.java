/*
 * A loading dialog with a dimmed background that shows the loading GIF and a message. One
 * instance, kept in static fields, is shared per Activity, and getInstance replaces it when called
 * with a different Activity. show and closeDialog post their work to the dialog's Handler instead
 * of acting directly. The message view only exists after onCreate, which runs on the first show,
 * so the message is set after showing.
 */
package com.calnovia.mfcm.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.calnovia.mfcm.R;

public class LodingGifDialog extends Dialog{
    /**
     * Shared by all callers; preAct is the Activity the current instance was built for.
     */
    public static LodingGifDialog instance = null;
    public static Activity preAct = null;
    private TextView mContentView;
    private String mTitle, mContent;
    private View.OnClickListener mLeftClickListener, mRightClickListener;
    private Button mLeftButton, mRightButton;
    private TextView tv_msg;
    /**
     * Bound to the Looper of the thread that builds the dialog, which is where show and
     * closeDialog run their work.
     */
    private Handler mHandler = new Handler();
    private Runnable loadingRunnable = null;
    private GifMovieView gifview;

    /**
     * The constructor getInstance uses; the title, content and listeners stay null.
     */
    public LodingGifDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);
    }

    public LodingGifDialog(Context context, String title, View.OnClickListener singleListener) {
        super(context, android.R.style.Theme_Dialog);
        this.mTitle = title;
        this.mLeftClickListener = singleListener;
    }

    public LodingGifDialog(Context context, String title, String content, View.OnClickListener leftListener, View.OnClickListener rightListener) {
        super(context, android.R.style.Theme_Dialog);
        this.mTitle = title;
        this.mContent = content;
        this.mLeftClickListener = leftListener;
        this.mRightClickListener = rightListener;
    }

    public static synchronized LodingGifDialog getInstance(Activity act) {
        // For example, with A's dialog stored, a call with Activity B dismisses it and builds a
        // new one for B; a repeat call with the same Activity returns the stored dialog.
        if (instance==null || preAct!=act) {
            if (instance!=null) {
                instance.dismiss();
            }
            preAct = act;
            instance = new LodingGifDialog(act);
        }

        return instance;
    }

    public synchronized void show(final String msg) {
        try{
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Showing a dialog over a finishing Activity can throw, so the request is
                    // dropped.
                    if (preAct.isFinishing()) return;
                    // A dialog already on screen is dismissed and shown again, so the new message
                    // replaces the old.
                    if (instance!= null && instance.isShowing()){
                        instance.dismiss();
                    }
                    if (instance!= null && !instance.isShowing()){
                        instance.show();
                        // Set after show, because tv_msg is assigned in onCreate, which runs on
                        // the first show.
                        instance.setLoadingMsg(msg);
                    }
                }
            });
        }catch(Exception e){
            instance.setCancelable(true);
        }
    }

    public synchronized void closeDialog() {
        try{
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (instance!= null && instance.isShowing()){
                        instance.dismiss();
                    }
                }
            });
        }catch(Exception e){
        }finally {
            // Runs immediately, before the posted dismiss executes.
            instance.setCancelable(true);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lpW = new WindowManager.LayoutParams();
        // Replaces the window attributes with a dim of 0.8 behind the dialog.
        lpW.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpW.dimAmount = 0.8f;
        getWindow().setAttributes(lpW);
        setContentView(R.layout.custom_dialog);

        // 커스텀 다이얼로그의 각 위젯들을 정의한다.
        setLayout();
    }

    public void setLoadingRunnable (Runnable r) {
        this.loadingRunnable = r;
    }

    public Runnable getLoadingRunnable () {
        return this.loadingRunnable;
    }

    /**
     * Removes the stored runnable from the handler passed in, not from this dialog's own handler.
     */
    public void stopLoadingRunnable (Handler mHandler) {
        if (this.loadingRunnable != null) {
            mHandler.removeCallbacks(this.loadingRunnable);
        }
    }

    /**
     * 내용 셋팅
     *
     * @param content
     */
    private void setContent(String content){
        if(mContentView != null){
            mContentView.setText(content);
        }
    }

    public void setLoadingMsg(final String msg){
        // Posted to the front of the queue so the text is set before other pending work on this
        // handler.
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if(tv_msg != null){
                    tv_msg.setText(msg);
                }
            }
        });
    }

    /**
     * 클릭 리스너 셋팅
     *
     * @param left
     *            버튼1
     * @param right
     *            버튼2
     */
    private void setClickListener(View.OnClickListener left, View.OnClickListener right){
        // Both listeners set both buttons; left alone sets only the left button.
        if(left!=null && right!=null){
            if(mLeftButton!=null){
                mLeftButton.setOnClickListener(left);
            }
            mRightButton.setOnClickListener(right);
        } else if(left!=null && right==null){
            if(mLeftButton!=null){
                mLeftButton.setOnClickListener(left);
            }
        }
    }

    private void setLayout() {
        // Starts the loading GIF as soon as the layout is in place.
        gifview = (GifMovieView) findViewById(R.id.gifview);
        gifview.setMovieResource(R.drawable.loading);

        tv_msg = (TextView) findViewById(R.id.tv_msg);
    }
}
