/*
 * Shows images from Glide-loadable strings in a pager that wraps around endlessly: for a non-empty
 * list getItemCount reports Integer.MAX_VALUE, and each position is folded back onto the list with
 * a modulo. On each bind a holder resets its rotation, cancels its previous Glide load and starts
 * a centre-cropped load into its ImageView. Its buttons turn the view in 90-degree steps. A touch
 * listener decides when the parent may take drags away from a multi-finger or scrollable image.
 */
package com.calnovia.mfcm.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calnovia.mfcm.R;
import com.calnovia.mfcm.activity.GridDetailActivity;
import com.talrifen.util.Log;

import java.util.ArrayList;

public class ViewPagerURLAdapter extends RecyclerView.Adapter<ViewPagerURLAdapter.ViewHolderPage> {
    private ArrayList<String> listData;
    private GridDetailActivity mActivity;

    public ViewPagerURLAdapter(ArrayList<String> listData, GridDetailActivity activity) {
        this.listData = listData;
        mActivity = activity;
    }

    @Override
    public ViewHolderPage onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_viewpager_url, parent, false);
        return new ViewHolderPage(parent, view);
    }

    @Override
    public void onBindViewHolder(final ViewHolderPage holder, int position) {
        if (holder instanceof ViewHolderPage) {
            // With 3 items, position 7 binds item 7 % 3 = 1. getItemCount returns 0 for an empty
            // list, so this never divides by zero.
            final int pos = position % this.listData.size();
            holder.onBind(this.listData.get(position % this.listData.size()), pos);
        }
    }

    @Override
    public int getItemCount() {
        if(listData.size()>0) {
            // Makes the list look practically endless so swiping keeps going; onBindViewHolder
            // recovers the real index with the modulo.
            return Integer.MAX_VALUE;
        } else {
            return 0;
        }
    }


    public class ViewHolderPage extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private Button btn_rotation_left;
        private Button btn_rotation_right;
        String data;
        private Context context;
        /**
         * Total rotation of imageView in degrees. Each tap adds or subtracts 90 with no wrap, so
         * four right taps give 360 and two left taps give -180.
         */
        int mDegree = 0;
        /**
         * The load for the bound page. A new bind cancels it, so that a late image can't land on
         * the next page.
         */
        private CustomTarget<Drawable> mTarget;

        ViewHolderPage(final ViewGroup parent, View view) {
            super(view);
            this.context = parent.getContext();

            imageView = view.findViewById(R.id.image);
            btn_rotation_left = view.findViewById(R.id.btn_rotation_left);
            btn_rotation_right = view.findViewById(R.id.btn_rotation_right);

            btn_rotation_left.setVisibility(View.VISIBLE);
            btn_rotation_right.setVisibility(View.VISIBLE);

            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // && binds tighter than ||, so this holds for two or more fingers, or for a
                    // view that can scroll both left and right.
                    if(motionEvent.getPointerCount() >= 2
                            || view.canScrollHorizontally(1)
                            && view.canScrollHorizontally(-1))
                    {
                        // 터치한 손가락이 두개 이상이거나 이미지를 좌우로 스크롤할 수 있는 경우

                        // 움직임에 따라 이벤트 처리
                        switch (motionEvent.getAction()) {
                            // 처음 터치
                            case MotionEvent.ACTION_DOWN:
                            // 터치 중
                            case MotionEvent.ACTION_MOVE:
                                // 부모 터치 방해 X
                                parent.requestDisallowInterceptTouchEvent(true);
                                // While the finger is down or moving, the parent is told not to
                                // intercept, so its swipe cannot take the gesture. Returning false
                                // still lets the view's own touch handling run.
                                return false;
                            // 터치 끝
                            case MotionEvent.ACTION_UP:
                                // 부모 터치 방해 O
                                parent.requestDisallowInterceptTouchEvent(false);
                                // Lifting the finger gives interception back to the parent, so the
                                // next swipe moves the pager again.
                                return true;
                        }
                    }
                    // 그 외 실행 안함
                    return true;
                }
            });

            btn_rotation_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDegree -= 90;     // 왼쪽으로 90도 회전
                    // Turns the ImageView itself, not the bitmap, and onBind sets the angle back
                    // to 0.
                    imageView.setRotation(mDegree);
                    Log.e("ESY", "mDegree : " + mDegree);
                    Log.e("ESY", "imageView : " + imageView.getRotation());
                }
            });
            btn_rotation_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDegree += 90;     // 오른쪽으로 90도 회전
                    imageView.setRotation(mDegree);
                    Log.e("ESY", "mDegree : " + mDegree);
                    Log.e("ESY", "imageView : " + imageView.getRotation());
                }
            });

        }

        /**
         * Returns a rotated, filtered copy of the bitmap. At 90 or 270 degrees the width and
         * height swap.
         */
        public Bitmap rotateDegree(int degree, Bitmap bitmap) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            Log.e("ESY", "postRotate : " + degree);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        public void onBind(String data, int position) {
            this.data = data;
            // a recycled holder starts its new page unturned
            mDegree = 0;
            imageView.setRotation(mDegree);
            // Cancels the old page's unfinished load, so a late image cannot land on this page.
            Glide.with(context).clear(mTarget);
            // into returns the target it was given, and keeping it lets the next bind cancel this
            // load.
            mTarget = Glide.with(context)
                    .load(this.data)
                    .centerCrop()
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            imageView.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            // Glide calls this when it frees the resource. Swapping in the
                            // placeholder stops the view from drawing a drawable Glide may reuse.
                            imageView.setImageDrawable(placeholder);
                        }
                    });
        }

        /**
         * The same matrix rotation as rotateDegree, but it takes a float angle and logs nothing.
         */
        public Bitmap rotateImage(Bitmap src, float degree) {
            // create new matrix object
            Matrix matrix = new Matrix();
            // setup rotation degree
            matrix.postRotate(degree);
            // return new bitmap rotated using matrix
            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        }
    }
}
