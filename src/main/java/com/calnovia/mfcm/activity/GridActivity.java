/*
 * Downloads a zip of encrypted images from a URL passed in the intent, decrypts each entry to a
 * file, decodes downscaled thumbnails and shows them in a three-column grid. Tapping a thumbnail
 * opens GridDetailActivity with its index. onCreate calls download, which starts a three-minute
 * timeout and an asynchronous Retrofit request. On success the body is saved as download.zip, and
 * unpackZip runs on a worker thread, filling the static mFilePaths and mBitmaps in the same sorted
 * order before the grid is built on the UI thread. onDestroy deletes the decrypted files and the
 * zip and clears those shared lists.
 */
package com.calnovia.mfcm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.calnovia.mfcm.R;
import com.calnovia.mfcm.grid.GridViewItem;
import com.calnovia.mfcm.network.ApiInterface;
import com.calnovia.mfcm.network.ServiceGenerator;
import com.jalvetor.framework.util.FilePBE;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GridActivity extends Activity{
    /**
     * Set in onCreate and never cleared in this class, so getInstance returns the most recently
     * created grid.
     */
    public static GridActivity instance;
    private GridView gridview = null;
    private GridViewAdapter adapter = null;
    private GridListAdapter listAdapter = null;
    /**
     * Holds one thumbnail per decrypted file, at the same index as that file's path in mFilePaths,
     * so a grid position indexes both lists.
     */
    public static ArrayList<Bitmap> mBitmaps;
    public static ArrayList<String> mFilePaths;
    public static String mFileName = "";
    private String mZipFilePath = "";
    /**
     * Written on the unzip worker thread and read by the timeout runnable on the UI thread;
     * volatile makes the write visible there.
     */
    private volatile boolean unzipFinished = false;
    Handler mHandler = null;
    Thread mTimeOutThread;

    public static synchronized GridActivity getInstance() {
        return instance;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Relies on onCreate having run, since the lists are created there. Each decrypted file is
        // deleted before the list of paths is cleared.
        mBitmaps.clear();

        for(int i = 0; i < mFilePaths.size(); i++){
            File targetFile = new File(mFilePaths.get(i));
            if (targetFile.exists()) {
                if (targetFile.delete()) {
                    System.out.println("file Deleted :" + mFilePaths.get(i));
                } else System.out.println("file not Deleted :" + mFilePaths.get(i));
            }
        }

        mFilePaths.clear();

        if(mZipFilePath != null && mZipFilePath.length() > 0) {
            File targetFile = new File(mZipFilePath);
            if (targetFile.exists()) {
                if (targetFile.delete()) {
                    System.out.println("file Deleted :" + mZipFilePath);
                } else System.out.println("file not Deleted :" + mZipFilePath);
            }
        }

        mZipFilePath = "";
        // Removing pending callbacks cancels the timeout check, so its alert cannot fire after the
        // activity is gone.
        if(mHandler != null){mHandler.removeCallbacksAndMessages(null); mHandler = null;}
        if(mTimeOutThread != null && mTimeOutThread.isAlive()) {
            mTimeOutThread.interrupt();
            mTimeOutThread = null;
        }

        Log.i("ESY", "GridView onDestroy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_grid);

        Intent intent = getIntent();
        String filePath = intent.getStringExtra("filePath");
        Log.i ("ESY", "filepath : " + filePath);
        // Kept in a static field, so other classes can read it. A missing or empty name leaves the
        // layout's title unchanged.
        mFileName = intent.getStringExtra("fileName");

        mBitmaps = new ArrayList<Bitmap>();
        mFilePaths = new ArrayList<String>();

        if(mFileName != null && mFileName.length() > 0) {
            ((TextView)findViewById(R.id.title)).setText(mFileName);
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        download(filePath);
    }

    private void download(String filePath) {

        mHandler = new Handler();
        // The thread only schedules the check. The Handler was created on the UI thread, so the
        // delayed runnable and showAlert run there; 180000 ms is three minutes.
        mTimeOutThread = new Thread(new Runnable(){
            @Override
            public void run(){
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // 제한 시간 안에 압축 해제가 끝나지 않았으면 에러 표출
                        if(!unzipFinished){
                            showAlert();
                        }
                    }
                }, 180000);
            }
        });

        mTimeOutThread.start();

        //Create retrofit instance and createService
        ApiInterface apiService = ServiceGenerator.createService(ApiInterface.class);

        //Create request
        Call<ResponseBody> responseBodyCall = apiService.downloadFileWithDynamicUrl(filePath);

        //Execute request
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    // Retrofit on Android delivers this callback on the main thread, so the whole
                    // body is written to disk there before any unzipping starts.
                    File zipFile = writeResponseBodyToDisk(response.body());
                    if(zipFile == null){
                        Log.d("File download success? ", "failed");
                    } else {
                        Log.d("File download success? ", "success");
                        // An empty name makes path + name the zip path itself. showGridList()
                        // below runs even if unpackZip failed, so the grid shows whatever was
                        // decoded, possibly nothing.
                        // Unzipping, decrypting and decoding run off the UI thread. The grid and any
                        // error dialog are shown on it.
                        new Thread(() -> {
                            unpackZip(zipFile.getPath(), "");
                            runOnUiThread(() -> showGridList());
                        }).start();
                    }
                }
                else{
                    Log.i("DownLoad Failed :: ", response.message());
                    // A non-2xx status shows its code in a dialog whose button closes the
                    // activity.
                    showMsg("오류","서버오류 코드 : " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                showMsg("오류","시스템 오류입니다. 관리자에게 문의해주세요.");
            }
        });
    }

    private File writeResponseBodyToDisk(ResponseBody body) {
        try {
            // Uses a fixed name in the app's external files directory, so each download overwrites
            // the previous zip. The path is kept so onDestroy can delete the file.
            mZipFilePath = this.getExternalFilesDir(null) + File.separator + "download.zip";
            File imgFile = new File(mZipFilePath);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                // OkHttp reports -1 when the server sends no length, and the progress log then
                // shows bytes downloaded against -1.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(imgFile);

                while (true) {
                    // Copies in 4 KB chunks until end of stream. Only the bytes actually read are
                    // written, so a short last chunk adds no stale data.
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Log.d("File Download: " , fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();

                // The return value is computed before finally runs, but the streams are still
                // closed. An IOException from close reaches the outer catch, which returns null
                // instead.
                return imgFile;
            } catch (FileNotFoundException e){
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts every entry next to the zip, decrypts it, then decodes all decrypted files into
     * thumbnails. It returns true on success; on any exception it returns false and shows an error
     * dialog on the UI thread. Files decrypted before a failure stay listed in mFilePaths, so
     * onDestroy still deletes them.
     */
    private boolean unpackZip(String path, String name){
        InputStream is;
        ZipInputStream zis;
        try {
            Log.i ("ESY", path+name);
            String filename;
            is = new FileInputStream(path + name);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;

            while ((ze = zis.getNextEntry()) != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;

                filename = ze.getName();
                // Entries are written into the zip's own folder, so the containment checks below
                // compare against that folder.
                String path_as_folder = new File(path).getParent();
                String encryptedFilename = path_as_folder + File.separator + filename;
                String decryptedFilename = path_as_folder + File.separator + "dec_" + filename;

                Log.d("ESY", "filename: " + filename);
                Log.d("ESY", "path: " + path_as_folder);

                // Both the raw target and the dec_ target must resolve inside the folder. An entry
                // named ../x resolves above it and aborts the whole unpack through the IOException
                // handler.
                if (!isInsideFolder(path_as_folder, encryptedFilename)
                        || !isInsideFolder(path_as_folder, decryptedFilename)) {
                    throw new IOException("Invalid zip entry: " + filename);
                }

                FileOutputStream fos = new FileOutputStream(encryptedFilename);

                // Each chunk passes through baos and is written to disk at once. The buffer is
                // then zeroed, so the read bytes do not stay in it between chunks.
                while ((count = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                    byte[] buffers = baos.toByteArray();
                    fos.write(buffers);
                    baos.reset();
                    Arrays.fill( buffer, (byte) 0 );
                }

                // FilePBE.decryptor reads the encrypted file and writes the dec_ copy. The
                // encrypted copy is then deleted, so only decrypted files stay on disk and in
                // mFilePaths.
                FilePBE.decryptor(encryptedFilename, decryptedFilename);
                File file = new File(encryptedFilename);
                file.delete();
                mFilePaths.add(decryptedFilename);

                fos.close();
                zis.closeEntry();
            }

            // Sorting orders the grid by path string. Bitmaps are decoded in this same order, so
            // index i in mFilePaths and in mBitmaps refers to the same image.
            Collections.sort(mFilePaths);
            Log.d("ESY", "GridActivity.mFilePaths: " + mFilePaths);

            for(int i = 0; i < mFilePaths.size(); i++){
                Bitmap decodedBitmap = null;
                decodedBitmap = BitmapFactory.decodeFile(mFilePaths.get(i), options);

                // Caps thumbnails at 300 px, since scale works out to 300 / width or 300 / height.
                // For 600x400, scale = 300 / 6 / 100 = 0.5, giving 300x200. For 200x900, only
                // height exceeds the cap: 300 / 9 / 100 ≈ 0.333, giving 66x300. Width is checked
                // first, so any image wider than 300 is scaled by width alone.
                float width = decodedBitmap.getWidth();
                float height = decodedBitmap.getHeight();
                int max_dimension = 300;

                if(width > max_dimension){
                    float scale = max_dimension / (width / 100) / 100;
                    width *= scale;
                    height *= scale;
                } else if(height > max_dimension){
                    float scale = max_dimension / (height / 100) / 100;
                    width *= scale;
                    height *= scale;
                }


                Bitmap resizedBitmap = Bitmap.createScaledBitmap(decodedBitmap, (int)width, (int)height, true);
                mBitmaps.add(resizedBitmap);
            }
            zis.close();
            // Set only after every entry has been decoded, so the timeout alert appears if
            // unpacking fails or takes longer than three minutes.
            unzipFinished = true;
            runOnUiThread(() -> showGridList());
            return true;
        } catch(IOException ex) {
            ex.printStackTrace();
            Log.e("ESY", ex.getMessage());
            runOnUiThread(() -> showMsg("복호화 오류", ex.getMessage()));
            return false;
        } catch(Exception ex) {
            ex.printStackTrace();
            Log.e("ESY", ex.getMessage());
            runOnUiThread(() -> showMsg("복호화 오류", ex.getMessage()));
            return false;
        }
    }

    /**
     * Compares canonical paths, which resolves .. and symbolic links. The base gets a trailing
     * separator so that a sibling such as /files2/x does not count as inside /files.
     */
    private static boolean isInsideFolder(String folder, String target) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String resolved = new File(target).getCanonicalPath();
        return resolved.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * The dialog is not cancelable, so its only exit is the button, which also finishes the
     * activity.
     */
    private void showMsg(String title, String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton("확인",
                (dialog, id) -> {
                    dialog.cancel();
                    finish();
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(title);
        alertDialog.show();
    }

    /**
     * Must run on the UI thread. Each call hides the loading view and rebuilds a fresh adapter
     * from the current mBitmaps, numbering items from 1.
     */
    private void showGridList(){
        findViewById(R.id.loadingView).setVisibility(View.GONE);
        listAdapter = new GridListAdapter(new MyDiffUtil());
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,3, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(listAdapter);

        ArrayList<GridViewItem> items = new ArrayList<>();

        for(int i = 0; i < GridActivity.mBitmaps.size(); i++){
            items.add(new GridViewItem(((i + 1) + ""), mBitmaps.get(i)));
        }

        listAdapter.submitList(items);

        synchronized (recyclerView) {
            recyclerView.notifyAll();
        }
    }

    public class MyDiffUtil extends DiffUtil.ItemCallback<GridViewItem> {

        @Override
        public boolean areItemsTheSame(@NonNull GridViewItem oldItem, @NonNull GridViewItem newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull GridViewItem oldItem, @NonNull GridViewItem newItem) {
            return oldItem.equals(newItem);
        }
    }

    class GridListAdapter extends ListAdapter<GridViewItem, GridListAdapter.MyViewHolder> {

        @Override
        public int getItemCount() {
            // Counts mBitmaps rather than the submitted list. The two match because showGridList
            // builds exactly one item per bitmap.
            return GridActivity.mBitmaps.size();
        }

        @Override
        protected GridViewItem getItem(int position) {
            return super.getItem(position);
        }

        protected GridListAdapter(@NonNull DiffUtil.ItemCallback<GridViewItem> diffCallback) {
            super(diffCallback);
        }

        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.gridview_list_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            GridViewItem item = getItem(position);
            holder.bind(item);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder{
            TextView imageNumber;
            ImageView imageView;

            public MyViewHolder(View v){
                super(v);

                imageNumber = v.findViewById(R.id.imageNumber);
                imageView = v.findViewById(R.id.imageView);
            }

            private void bind(final GridViewItem item){
                imageNumber.setText("(" + item.getNum() + ")");
                imageView.setImageBitmap(item.getBitmap());

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The label is the 1-based number, so subtracting 1 gives back the index
                        // into mBitmaps and mFilePaths.
                        onImageClicked(Integer.parseInt(item.getNum()) -1);
                    }
                });
            }
        }
    }

    class GridViewAdapter extends BaseAdapter {

        ArrayList<GridViewItem> items = new ArrayList<GridViewItem>();

        @Override
        public int getCount() {
            return items.size();
        }

        public void addItem(GridViewItem item){
            items.add(item);
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();

            GridViewItem listViewItem = items.get(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.gridview_list_item, parent, false);

                TextView text = (TextView) convertView.findViewById(R.id.imageNumber);
                ImageView image = (ImageView) convertView.findViewById(R.id.imageView);

                text.setText("(" + listViewItem.getNum() + ")");
                image.setImageBitmap(listViewItem.getBitmap());
            } else {
                View view = new View(context);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onImageClicked(position);
                }
            });

            return convertView;
        }
    }

    public void onImageClicked(int position) {
        Log.i ("ESY", "clicked : " + position);
        Intent i = new Intent(GridActivity.this, GridDetailActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only the index and the type "ZIP" travel in the intent; the images themselves stay in
        // this class's static lists.
        i.putExtra("position", position);
        i.putExtra("file_type", "ZIP");
        startActivity(i);
    }

    /**
     * This timeout dialog is cancelable, unlike showMsg's. Only its button finishes the activity.
     */
    private void showAlert() {
        // Context는 액티비티를 참조하기 위해 필요
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("오류")
                .setMessage("파일 다운로드에 실패했습니다.");

        builder.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        builder.show();
    }
}
