/*
 * Downloads an APK over HTTP GET on a worker thread, saves it as apkDir + apkName, then opens the
 * system installer for it. onPreExecute shows a horizontal progress dialog, and doInBackground
 * streams the response body to the file. Progress goes through publishProgress to
 * onProgressUpdate, which applies it to the dialog. onPostExecute dismisses the dialog and builds
 * the install intent. execute must receive the URL, the directory and the file name in that order;
 * the directory is joined to the name by plain concatenation, so it has to end with a path
 * separator.
 */
package com.calnovia.mfcm.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.calnovia.mfcm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncApkDownload extends AsyncTask<String,String,Boolean> {

    /**
     * Used for the dialog, string resources, the package manager and, cast to Activity, to launch
     * the installer and finish the screen.
     */
    private Context mContext;
    private ProgressDialog mDlg;

    /**
     * HTTP status of the request; stays 0 if doInBackground fails before getting a response.
     */
    private int responseCode = 0;
    private String apkUrl ;
    private String apkDir ;
    private String apkName;

    /**
     * Points first at the directory and then at the target file; onPostExecute builds the install
     * URI from it, so it is only meaningful after a successful download.
     */
    private File apkFile = null;

    public AsyncApkDownload(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        Log.d("apk_download","apk 다운로드 시작");
        // If creating or showing the dialog throws, mDlg may stay null; later dialog calls then
        // fail inside their own catch blocks instead of crashing.
        try {
            mDlg = new ProgressDialog(mContext);
            mDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDlg.setTitle(mContext.getResources().getString(R.string.update_download));
            // Back presses and outside taps cannot close the dialog while the file is being
            // written.
            mDlg.setCancelable(false);
            mDlg.show();
        }catch (Exception e) {
            Log.d("apk_download","Error : "+e.getMessage());
        }

        super.onPreExecute();
    }
    @Override
    protected Boolean doInBackground(String... params) {
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        InputStream is = null;

        try {
            // Positional arguments: [0] URL, [1] directory, [2] file name; fewer than three throws
            // and returns false.
            apkUrl = params[0];
            apkDir = params[1];
            apkName = params[2];

            Thread.sleep(100);

            URL uri = new URL(apkUrl);
            conn = (HttpURLConnection)uri.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            responseCode = conn.getResponseCode();

            // Any status other than 200 writes nothing and ends at the final return false, after
            // finally has closed the connection.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                int file_size;
                int file_downloaded = 0;
                byte[] buf = new byte[1024];

                apkFile = new File(apkDir);

                // mkdir creates only the last directory level, so the parent directories must
                // already exist.
                if(!apkFile.isDirectory()) {
                    apkFile.mkdir();
                }

                apkFile = new File(apkDir + apkName);

                // A previous download with the same name is removed, so the new file starts empty.
                if (apkFile.exists()) {
                    apkFile.delete();
                }

                fos = new FileOutputStream(apkFile);
                is  = conn.getInputStream();

                // getContentLength returns -1 when the server sends no length, which selects the
                // second loop below.
                file_size = conn.getContentLength();


                // With a known length, the loop reads until the byte count reaches the length. The
                // percentage is computed in long to avoid int overflow: 30,000,000 bytes * 100
                // would exceed Integer.MAX_VALUE. For example, 512,000 of 1,024,000 bytes gives
                // 512000 * 100 / 1024000 = 50.
                if (file_size >= 0) {
                    int read;
                    while(file_size > file_downloaded) {
                        read = is.read(buf);
                        file_downloaded += read;
                        fos.write(buf, 0, read);
                        publishProgress("progress", Integer.toString((int) (file_downloaded * 100l / file_size)), Integer.toString(file_downloaded)+"/"+Integer.toString(file_size));
                    }
                } else if (file_size == -1) {
                    int read;
                    while((read=is.read(buf)) != -1) {
                        file_downloaded += read;
                        fos.write(buf, 0, read);
                        publishProgress("indeterminate", "0", Integer.toString(file_downloaded)+"/"+Integer.toString(file_size));
                    }
                }

                fos.close();
                if(is!=null)is.close();

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try { if (fos != null) fos.close(); } catch (Exception ignored) { }
            try { if (is != null) is.close(); } catch (Exception ignored) { }
            if(conn != null) {
                conn.disconnect();
            }
        }

        return false;
    }

    @Override
    protected void onProgressUpdate(String... params) {
        try {
            // The first argument is a tag selecting the action and the second is the number. Parse
            // errors and a null dialog are ignored.
            if (params[0].equals("progress")) {
                mDlg.setProgress(Integer.parseInt(params[1]));
            } else if (params[0].equals("max")) {
                mDlg.setMax(Integer.parseInt(params[1]));
            } else if (params[0].equals("indeterminate")) {
                mDlg.setIndeterminate(true);
            }
        } catch(Exception e){

        }

    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        try {
            if (result){
                mDlg.dismiss();
                Intent intent;
                PackageInfo pi;

                // Reads the version from the saved archive. If the file can't be parsed, pi is
                // null and the resulting exception is caught below, so nothing is installed.
                pi = mContext.getPackageManager().getPackageArchiveInfo(apkDir + apkName, 0);
                int apk_ver_code = pi.versionCode;

                // The installer opens only when the archive's versionCode is greater than 98;
                // otherwise the dialog closes and nothing else happens.
                if( apk_ver_code > 98 ) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri apkUri = FileProvider.getUriForFile(mContext, "com.calnovia.mfcm.fileprovider", apkFile);
                        intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        intent.setData(apkUri);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        // Older releases accept a plain file URI with ACTION_VIEW and the
                        // package-archive MIME type.
                        Uri apkUri = Uri.fromFile(apkFile);

                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    }

                    ((Activity) mContext).startActivity(intent);
                    ((Activity) mContext).finish();
                }

            } else {
                // On failure only the dialog is closed; a partly written file stays on disk.
                mDlg.dismiss();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }


}
