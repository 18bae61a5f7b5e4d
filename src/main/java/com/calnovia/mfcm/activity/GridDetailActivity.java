/*
 * Shows images full screen in a ViewPager2, either from a list of URLs passed in the intent or
 * from the bitmaps held in GridActivity's static lists. The start page comes from the "position"
 * extra, and a negative or missing one ends the activity with a toast. In bitmap mode the pager,
 * GridActivity.mBitmaps and GridActivity.mFilePaths are shared by index. On each page change, the
 * selected slot and the slot recorded in prevPage are replaced with bitmaps decoded again from
 * their files, and the adapter is told to rebind. The close button repeats that replacement for
 * prevPage before finishing.
 */
package com.calnovia.mfcm.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.calnovia.mfcm.R;
import com.calnovia.mfcm.grid.ViewPagerAdapter;
import com.calnovia.mfcm.grid.ViewPagerURLAdapter;

import java.util.ArrayList;

/**
 * 서브그리드를 위한 확대뷰
 */
public class GridDetailActivity extends Activity {

    private int curPosition=-1;
    private TextView txtView_pageNum;

    private ViewPager2 viewPager2;

    private float mScaleFactor = 1;
    private ScaleGestureDetector scaleGestureDetector;

    /**
     * Slot of GridActivity.mBitmaps last filled from its file in bitmap mode; it stays -1 in
     * URL-list mode, where no slot is tracked.
     */
    private int prevPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_detail);

        viewPager2 = findViewById(R.id.viewPager2);

        txtView_pageNum = findViewById(R.id.txtView_pageNum);

        curPosition = getIntent().getIntExtra("position", -1);
        if (curPosition < 0) {
            Toast.makeText(GridDetailActivity.this, R.string.no_detail_image, Toast.LENGTH_SHORT).show();
            finish();
            // The return matters because finish() does not stop onCreate; without it the code
            // below would run with a negative position.
            return;
        }

        // Any file_type other than "IMGLIST", including none, selects the bitmap mode below.
        if("IMGLIST".equals(getIntent().getStringExtra("file_type"))) {
            ArrayList<String> items = getIntent().getStringArrayListExtra("imgList");
            double size = items.size();
            // The modulo keeps the index inside the list, and the start page is a multiple of size
            // plus index, so position % size still gives index. With 5 URLs and position 7, index is 2 and
            // the start page is 50002.
            int index = (int) (curPosition % size);
            viewPager2.setAdapter(new ViewPagerURLAdapter(items, GridDetailActivity.this));
            viewPager2.setCurrentItem(((int) size * 10000) + index , false);
        }
        else {
            GridActivity.getInstance();
            // Held as a double, so the modulo below yields a double that is cast back; with 3
            // bitmaps and position 4, 4 % 3.0 is 1.0 and index is 1.
            double dsize = GridActivity.mBitmaps.size();
            final int index = (int) (curPosition % dsize);
            // Slot index gets a bitmap decoded from its file. Adding before removing moves the old
            // bitmap to index+1, so the list keeps its size.
            Bitmap tmpBitmap = BitmapFactory.decodeFile(GridActivity.mFilePaths.get(index));
            GridActivity.mBitmaps.add(index, tmpBitmap);
            GridActivity.mBitmaps.remove(index+1);

            prevPage = index;
            viewPager2.setAdapter(new ViewPagerAdapter(GridActivity.mBitmaps, GridDetailActivity.this));
            // Unlike the URL mode, the pager here starts at the plain index, so pager positions
            // map straight onto list slots.
            viewPager2.setCurrentItem(index, false);
            TextView title_Text = (TextView) findViewById(R.id.title);
            title_Text.setText(GridActivity.mFileName);
            // The label is one-based: slot 1 of 3 bitmaps shows "2 / 3".
            txtView_pageNum.setText((index+1) + " / " + GridActivity.mBitmaps.size());

            viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // Same reduction as the start index, so a pager position maps onto both a file
                    // path and a bitmap slot.
                    int page = (int)(position % dsize);

                    Log.i("ESY", "onPageSelected position : " + position);
                    Log.i("ESY", "onPageSelected aa : " + page);

                    GridActivity.getInstance();
                    Bitmap tmpBitmap = BitmapFactory.decodeFile(GridActivity.mFilePaths.get(page ));
                    GridActivity.mBitmaps.add(page, tmpBitmap);
                    GridActivity.mBitmaps.remove(page + 1);

                    // 이전 페이지 비트맵을 파일에서 다시 읽어 교체
                    ViewPagerAdapter adapter = (ViewPagerAdapter)viewPager2.getAdapter();
                    // prevPage still holds the page just left; it must be read before the
                    // assignment below, or that old slot would never be decoded again.
                    Bitmap prevtmpBitmap = BitmapFactory.decodeFile(GridActivity.mFilePaths.get(prevPage));
                    GridActivity.mBitmaps.add(prevPage, prevtmpBitmap);
                    GridActivity.mBitmaps.remove(prevPage + 1);

                    prevPage = page;

                    // The list was changed in place, so the adapter built over it is told to
                    // rebind its pages.
                    adapter.notifyDataSetChanged();
                    GridActivity.getInstance();
                    txtView_pageNum.setText((page+1) + " / " + GridActivity.mBitmaps.size());

                    super.onPageSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    super.onPageScrollStateChanged(state);
                }
            });
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a NullPointerException from these steps is caught; it is logged and the
                // activity still finishes.
                try {
                    // 이전 페이지 비트맵을 파일에서 다시 읽어 교체
                    GridActivity.getInstance();
                    Bitmap prevtmpBitmap = BitmapFactory.decodeFile(GridActivity.mFilePaths.get(prevPage));
                    GridActivity.mBitmaps.add(prevPage, prevtmpBitmap);
                    GridActivity.mBitmaps.remove(prevPage + 1);

                    finish();
                } catch (NullPointerException e) {
                    Log.d("ESY", "이미지 파일 1건");
                    finish();
                }
            }
        });

    }
}
