/*
 * Feeds a RecyclerView one page per Bitmap in the list given to the constructor, and shows each
 * page in a zoomable PhotoView inflated from item_viewpager. The adapter keeps the caller's list
 * itself, not a copy, so later changes to that list show up once the adapter is notified. Each
 * holder looks up its PhotoView and two rotation buttons once, when it is created, and onBind puts
 * the page's bitmap in the view. The holder also has two matrix helpers that return a rotated
 * bitmap.
 */
package com.calnovia.mfcm.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.calnovia.mfcm.R;
import com.calnovia.mfcm.activity.GridDetailActivity;

import java.util.ArrayList;

public class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.ViewHolderPage> {
    private ArrayList<Bitmap> listData;
    private GridDetailActivity mActivity;

    public ViewPagerAdapter(ArrayList<Bitmap> listData, GridDetailActivity activity) {
        this.listData = listData;
        mActivity = activity;
    }

    @Override
    public ViewHolderPage onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_viewpager, parent, false);
        // The parent is passed in so the holder can keep its Context.
        return new ViewHolderPage(parent, view);
    }

    @Override
    public void onBindViewHolder(final ViewHolderPage holder, int position) {
        if (holder instanceof ViewHolderPage) {
            // getItemCount equals the list size, so the modulo leaves position unchanged: position
            // 2 of 5 stays 2. An empty list produces no binds, so the divisor is never zero.
            final int pos = position % this.listData.size();
            holder.onBind(this.listData.get(pos), pos);
        }
    }

    @Override
    public int getItemCount() {
        return this.listData.size();
    }


    public class ViewHolderPage extends RecyclerView.ViewHolder {
        private PhotoView imageView;
        private Button btn_rotation_left;
        private Button btn_rotation_right;
        Bitmap data;
        private Context context;
        int mDegree = 0;

        ViewHolderPage(ViewGroup parent, View view) {
            super(view);
            this.context = parent.getContext();

            imageView = view.findViewById(R.id.image);
            btn_rotation_left = view.findViewById(R.id.btn_rotation_left);
            btn_rotation_right = view.findViewById(R.id.btn_rotation_right);

        }

        public void onBind(Bitmap data, int position) {
            this.data = data;

            imageView.setImageBitmap(data);
        }

        /**
         * The matrix rotates about the origin, and createBitmap moves the result into a bitmap
         * whose bounds fit the turned image. For example, a 400x300 source turned 90 degrees comes
         * back as 300x400. Passing true smooths the resampling.
         */
        public Bitmap rotateImage(Bitmap src, float degree) {
            // create new matrix object
            Matrix matrix = new Matrix();
            // setup rotation degree
            matrix.postRotate(degree);
            // return new bitmap rotated using matrix
            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        }

        private Bitmap imgRotate(Bitmap bitmap, int degrees) {          // degrees : 회전각도
            // 비트맵 가로 세로 길이
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);

            Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            // The input is recycled once the rotated copy exists. A caller must stop drawing the
            // bitmap it passed in and use only the one returned.
            bitmap.recycle();

            return tempBitmap;
        }
    }
}
