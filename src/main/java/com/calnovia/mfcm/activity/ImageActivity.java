/*
 * Displays one image in a zoomable PhotoView and can save it as a JPEG in the Downloads folder.
 * The "gu" extra picks the source. "url" starts the LoadImage task, which fetches the image from
 * TalrifenActivityExt.FCM_URL plus the "imgurl" extra and turns it upright from its EXIF
 * orientation, while "dir" decodes the file named by "imgdir" right away. Both paths store the
 * result in mBitmap and set trueimg, which the save button checks before writing mBitmap out. The
 * save button is hidden unless "downloadyn" is "Y".
 */
package com.calnovia.mfcm.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.github.chrisbanes.photoview.PhotoView;
import com.calnovia.mfcm.R;
import com.calnovia.mfcm.utils.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ImageActivity extends AppCompatActivity {

    /**
     * Rotation loaded from R.anim.rotate2 and played on btnRight just before the delayed close.
     */
    private Animation mAnim;

    private Bitmap mBitmap;

    private Button btnSave, btnClose, btnRight;
    private PhotoView imageView;
    private float scale = 1f;
    private float minValue = 0.5f;
    private float[] values;
    /**
     * True only after a bitmap has been decoded and shown; while it is false the save button shows
     * a "No Image" dialog instead.
     */
    private Boolean trueimg = false;

    private final String IMAGE_FOLDER_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+Environment.DIRECTORY_DOWNLOADS; //이미지 파일이 저장될 경로
    private final String FILENAME_LEFT = "mfcm_"; //이미지 파일의 이름에서 날짜 앞에 오는 단어

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        // 애니메이션
        mAnim = AnimationUtils.loadAnimation(this, R.anim.rotate2);

        findId();
        setOnClickListener();

        // 이미지 세팅
        try {
            // Any exception in this block, such as a missing gu or downloadyn extra, is only
            // logged and skips the remaining steps, so no image is loaded.
            Intent intent = getIntent();
            String gu = intent.getStringExtra("gu");
            String downloadyn = intent.getStringExtra("downloadyn");

            // 저장버튼 안보이게
            if (!downloadyn.equals("Y")) btnSave.setVisibility(View.GONE);

            // URL로 부터 이미지 경로 전달받아 사용
            if (gu.equals("url")) {
                String url = intent.getStringExtra("imgurl");
                // The task runs off the main thread; until it finishes, trueimg stays false and a
                // save tap shows the "No Image" dialog.
                new LoadImage().execute(TalrifenActivityExt.FCM_URL + url);
            }
            // 디렉토리로 부터 이미지 경로 전달받아 사용
            else if (gu.equals("dir")) {
                String dir = intent.getStringExtra("imgdir");
                File imgFile = new File(dir);
                // A missing file leaves trueimg false, so save shows the "No Image" dialog.
                if(imgFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    if(bitmap != null) {
                        trueimg = true;
                        mBitmap = bitmap;
                        imageView.setImageBitmap(bitmap);
                        // Lets the user zoom in up to ten times.
                        imageView.setMaximumScale(10.0f);
                    }
                    else {
                        trueimg = false;
                    }
                }

            }
        } catch (Exception e) { Log.d("onCreate", e.getMessage());}
    }

    // region private void findId()
    private void findId() {
        imageView = findViewById(R.id.imageView);
        btnSave = findViewById(R.id.btnSave);
        btnClose = findViewById(R.id.btnClose);
        btnRight = findViewById(R.id.activity_pop_content_button_menu2);
    }
    // endregion

    // region private void setOnClickListener()
    private void setOnClickListener() {

        btnSave.setOnClickListener( view -> {
            try {
                if (!trueimg) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("No Image");
                    builder.setMessage("저장할 이미지가 없습니다.");
                    builder.setPositiveButton("확인",null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                else {
                    // 이미지폴더에서 오늘 날짜 파일의 가장 큰 번호를 찾는다
                    String endNum;
                    // -1 means no numbered file for today has been found yet.
                    int num = -1;
                    ArrayList<Integer> numArr = new ArrayList<Integer>();

                    // If the folder cannot be listed, listFiles returns null, the loop throws and
                    // the outer catch only logs it, so nothing is saved.
                    File fileNames[] = new File(IMAGE_FOLDER_DIR+"/").listFiles();

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                    // Today's date as eight digits, matched against existing names and used as the
                    // new name's prefix.
                    String time = simpleDateFormat.format(Calendar.getInstance().getTime());

                    for (int i=0; i<fileNames.length; i++) {
                        // A name like mfcm_<yyyyMMdd>3.jpg becomes <yyyyMMdd>3, and dropping the
                        // date leaves 3. A file whose leftover text is not a number is skipped.
                        String s = fileNames[i].getName().replace(FILENAME_LEFT, "").replace(".jpg", "");

                        // Only names containing today's date count, so numbering restarts at 1
                        // each day.
                        if (s.contains(time)) {
                            try {
                                int dateNum = Integer.parseInt(s.replace(time,""));
                                if ( dateNum > num) num = dateNum;
                            } catch (NumberFormatException nfe) { }
                        }
                    }
                    // Example: with mfcm_<date>1.jpg and mfcm_<date>3.jpg present, num is 3 and
                    // the new name ends in <date>4; with neither, it ends in <date>1. Numbers are
                    // appended without padding.
                    if (num == -1) endNum = time+"1";
                    else endNum = time + String.valueOf(num + 1);

                    String fileName = FILENAME_LEFT + endNum + ".jpg";
                    File file = new File(IMAGE_FOLDER_DIR, fileName);
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);

                    // Written at JPEG quality 100; in URL mode mBitmap is the already rotated
                    // image from LoadImage.
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("저장 완료");
                    builder.setMessage("이미지가 저장되었습니다.");
                    builder.setPositiveButton("확인",null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            } catch (Exception e) { Log.d("onClick", e.getMessage());}
        });

        btnClose.setOnClickListener( view -> {
            // The no-argument Handler binds to the current thread's looper, here the main thread,
            // so finish runs on a later pass rather than inside the click.
            try { new Handler().postDelayed(new Runnable() {
                @Override
                public void run() { finish(); }
            }, 1); } catch (Exception e) { Log.d("onClick", e.getMessage());}
        });

        btnRight.setOnClickListener(view -> {
            try {
                view.startAnimation(mAnim);
                // The 200 ms delay lets the rotation start on screen before the activity closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() { finish(); }
                }, 200);

            } catch (Exception e) { Log.d("onClick", e.getMessage());}
        });

    }
    // endregion

    // region [클래스] private class LoadImage
    /**
     * URL로부터 이미지 받아오는 클래스
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap> {
        /**
         * Shown for the whole download and dismissed in onPostExecute whatever the result.
         */
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ImageActivity.this);
            pDialog.setMessage("이미지 로딩중...");
            pDialog.show();
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            try {

                // exif 회전 정보에 따라 이미지를 바로 세우기 위해 불러옴
                URL exifURL = new URL(args[0]);
                try {
                    // The image is fetched twice: this first stream is read only for EXIF data and
                    // then closed, and a fresh request below supplies the pixels.
                    HttpURLConnection conn = (HttpURLConnection) exifURL.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream in = conn.getInputStream();
                    ExifInterface exif = new ExifInterface(in);
                    in.close();

                    // A missing orientation tag yields ORIENTATION_UNDEFINED, which is passed on
                    // to BitmapUtil.rotateBitmap like any other value.
                    int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    InputStream imgIn = (InputStream) new URL(args[0]).getContent();
                    // Closing in finally releases the stream even if decoding throws.
                    try {
                        mBitmap = BitmapFactory.decodeStream(imgIn);
                    } finally { imgIn.close(); }
                    mBitmap = BitmapUtil.rotateBitmap(mBitmap, exifOrientation);
                } catch (IOException e) { e.printStackTrace(); }
            } catch (MalformedURLException e) { e.printStackTrace(); }

            // On a bad URL or a failed request the exception is printed and mBitmap is returned as
            // it stands, null if no decode happened, so onPostExecute leaves trueimg false.
            return mBitmap;
        }

        /**
         * Runs on the main thread, so the view and trueimg are updated there.
         */
        @Override
        protected void onPostExecute(Bitmap image) {
            pDialog.dismiss();
            if (image != null) {
                trueimg = true;
                imageView.setImageBitmap(image);
                imageView.setMaximumScale(10.0f);
            } else { trueimg = false; }
        }
    }
    // endregion

}
