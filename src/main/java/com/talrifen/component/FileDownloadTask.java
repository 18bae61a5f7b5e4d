/*
 * Downloads a URL by POSTing a body with its own HttpURLConnection on an AsyncTask. The response
 * is saved into the public Downloads directory and then registered with DownloadManager so it
 * appears among system downloads. The constructor runs the same permission step as FileDownload:
 * it downloads at once when permissions are held, or later through onPermissionGranted. The inner
 * task shares state through the outer fields: downloadFile is chosen in the background,
 * notification is made before it, and the task's fos being non-null tells onPostExecute that the
 * transfer finished. The outcome goes to the application as an "on_load" event with "0" or "-1".
 */
package com.talrifen.component;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloadTask extends TalrifenPlugin
{
    private static final String TAG = "FileDownloadTask";
    private String downloadUrl = "";
    private String postdata = "";
    private Context context;
    private DownloadFile downloadFile;
    private DownloadNotification notification;
    private Map<String, String> headers;

    public FileDownloadTask(TalrifenApplication application, String url, String post, Map<String, String> headerObtain) {

        super("");
        setPluginName("FileDownloadTask");
        setApplication(application);
        this.context = application.getContext();

        downloadUrl = url;
        postdata = post;
        headers = headerObtain;

        // The JSON carries only the URL for the permission manager. The task itself reads the URL,
        // body and headers from the fields.
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("strUrl",downloadUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TalrifenPermissionManager nexacropermissionManager = TalrifenPermissionManager.getInstance();
        nexacropermissionManager.setClazz(getClass());
        nexacropermissionManager.execute(this, jsonobj);

        if (!nexacropermissionManager.hasPermissions()) {
            nexacropermissionManager.permissionrunUiThread();
        } else {
            executeDownload(jsonobj);
        }
    }

    private void executeDownload(JSONObject json) {
        // AsyncTask requires execute to be called on the main thread, so this path must be reached
        // from it.
        new DownloadingTask().execute();
    }

    @Override
    public void onPermissionGranted(JSONObject jsonobj) {
        executeDownload(jsonobj);
    }

    private String getDownloadFileName(HttpURLConnection connection){

        String disposition = connection.getHeaderField("Content-Disposition");
        String fileName = null;

        if (disposition != null) {
            String[] rfn = disposition.split(";");
            fileName = "unknown";
            for (String value : rfn) {
                String[] kv = value.split("=");
                if(kv.length == 2 && kv[0].trim().equalsIgnoreCase("filename")) {
                    fileName = kv[1].trim().replace("\"", "");
                }
            }
        } else {
            String path = connection.getURL().toString();
            fileName = path.substring(path.lastIndexOf('/') + 1, path.length());
        }

        return fileName;
    }

    /**
     * Runs after the file is closed, so getSize sees the final length. The file name serves as
     * both title and description, and the final true asks DownloadManager to show a completed
     * notification.
     */
    private void completeDownload() {

        String fileName = downloadFile.getName();
        String mimeType = downloadFile.getMimeType();
        String absolutePath = downloadFile.getAbsolutePath();
        long size = downloadFile.getSize();

        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

        dm.addCompletedDownload(fileName, fileName, false, mimeType, absolutePath, size, true);

    }

    @Override
    public void init(JSONObject jsonobj)
    {

    }

    @Override
    public void execute(String key, JSONObject jsonobj)
    {

    }

    @Override
    public void release(JSONObject jsonobj)
    {

    }

    /**
     * Wraps the target File in the public Downloads directory. The name is not checked here;
     * doInBackground rejects names that resolve outside that directory.
     */
    private class DownloadFile {

        private File file;

        public DownloadFile(String fileName){

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            file = new File(dir, fileName);
        }

        public File getFile() {
            return file;
        }

        public String getAbsolutePath() {
            return file.getAbsolutePath();
        }

        public String getName() {
            return file.getName();
        }

        /**
         * "unknown", from the header case above, maps to "application/unknown". Otherwise the
         * extension is taken from the sanitized absolute path, and an extension MimeTypeMap does
         * not know falls back to "application/octet-stream".
         */
        public String getMimeType() {

            String mimeType = "application/octet-stream";

            if(getName() == null || getName().equals("unknown")){
                return "application/unknown";
            }

            MimeTypeMap mime = MimeTypeMap.getSingleton();

            String ext = MimeTypeMap.getFileExtensionFromUrl(sanitizeFileName(file.getAbsolutePath()));

            String realMimeType = mime.getMimeTypeFromExtension(ext);

            if (realMimeType != null) {
                mimeType = realMimeType;
            }

            return mimeType;
        }

        /**
         * Returns 0 rather than throwing when the path is missing or is a directory.
         */
        public long getSize() {
            if(file.isFile()) {
                return file.length();
            }else {
                return 0;
            }
        }

        /**
         * Casts each byte of the table to a char and replaces every occurrence in the string with
         * '_', so the length never changes.
         */
        public String sanitizeFileName(String fileName ) {

            byte[] reserved = {0x22, 0x3c, 0x3e, 0x7c, 0x00, 0x01, 0x02, 0x03, 0x04,
                    0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0x10, 0x11, 0x12,
                    0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f, 0x20,
                    0x3a, 0x2a, 0x3f, 0x5c, 0x2f};

            for(int i = 0, len = reserved.length ; i < len ; i++) {
                fileName = fileName.replace((char) reserved[i], '_');
            }

            return fileName;
        }
    }

    private class DownloadNotification{

        private int notificationId;
        private NotificationCompat.Builder notifyBuilder;

        public DownloadNotification() {

            // The id is the uptime in milliseconds cast to int, so two notifications made in the
            // same millisecond share an id.
            notificationId = makeNotificationId();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id is TAG; creating a channel that already exists leaves it as it
                // is, so repeated downloads reuse it.
                NotificationChannel channel = new NotificationChannel(TAG, "Download", NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManagerCompat.from(context).createNotificationChannel(channel);
            }

            notifyBuilder = new NotificationCompat.Builder(context, TAG)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle("")
                    .setContentText("")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // Starts as an indeterminate progress bar, since the size is not known.
            notifyBuilder.setProgress(100, 0, true);
        }

        public void show() {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notificationId, notifyBuilder.build());
        }

        public void hide() {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(notificationId);
        }

        /**
         * Null arguments keep the current title or text. background=true switches to the done icon
         * and a full bar; every call in this file that passes true is on a failure path.
         */
        public void update(String fileName, String text, boolean background) {

            if (fileName != null) {
                notifyBuilder.setContentTitle(fileName);
            }

            if (text != null) {
                notifyBuilder.setContentText(text);
            }

            if (background) {
                notifyBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                notifyBuilder.setProgress(100, 100, false);
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notificationId, notifyBuilder.build());
        }

        private int makeNotificationId() {
            return (int) SystemClock.uptimeMillis();
        }
    }

    private class DownloadingTask extends AsyncTask<Void, Void, Void> {

        FileOutputStream fos = null;

        /**
         * Runs on the main thread before doInBackground, so notification exists before the
         * background code updates it.
         */
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            notification = new DownloadNotification();
        }

        @Override
        protected void onPostExecute(Void result){

            // fos stays non-null only when the copy loop finished, because the catch in
            // doInBackground resets it to null. It is therefore the success flag here.
            TalrifenApplication nexacroapplication = Talrifen.getInstance().getMainApplication();
            try {
                if (fos != null){
                    Log.v(TAG, "Download Completed");
                    notification.hide();
                    completeDownload();
                    nexacroapplication.sendFileUpDownEvent("on_load", "0", downloadUrl);
                } else {
                    Log.e(TAG, "Download Failed");
                    notification.update("Download Failed", null, true);
                    nexacroapplication.sendFileUpDownEvent("on_load", "-1", downloadUrl);
                }
            } catch(Exception e){
                e.printStackTrace();
                Log.e(TAG, "Download Failed with Exception - " + e.getLocalizedMessage());
                notification.update("Download Failed", null, true);
            }

            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            try
            {
                URL url = new URL(downloadUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Default redirect handling applies here, unlike the name lookup in FileDownload.
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android " + Build.VERSION.RELEASE + "; Mobile) talrifen/17.1");
                if(headers != null) {
                    Iterator<String> iterator = headers.keySet().iterator();
                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        urlConnection.setRequestProperty(key, headers.get(key));
                    }
                }
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is written as UTF-8 before the response is read. An empty postdata
                // still opens and closes the output stream.
                writer.write(postdata);

                writer.flush();
                writer.close();
                os.close();
                // A code other than 200 is only logged. For codes of 400 and above getInputStream
                // throws after fos has created the file, so the catch deletes that empty file.
                if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    Log.e(TAG, "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
                }

                downloadFile = new DownloadFile(getDownloadFileName(urlConnection));
                // Compares canonical paths. "../x.txt" resolves outside Downloads and is rejected.
                // An empty name resolves to the directory itself, which lacks the trailing
                // separator and is also rejected.
                String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
                String targetPath = downloadFile.getFile().getCanonicalPath();
                if (!targetPath.startsWith(downloadDir + File.separator)) {
                    throw new IOException("Invalid download file name: " + downloadFile.getName());
                }
                notification.update(downloadFile.getName(), null, false);
                fos = new FileOutputStream(downloadFile.getFile());

                inputStream = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                while ( (bufferLength = inputStream.read(buffer)) != -1 ) {
                    fos.write(buffer, 0, bufferLength);
                }
                fos.close();
                inputStream.close();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
                // The file is deleted only if this run opened it, so a rejected name never touches
                // an existing file. Setting fos to null marks the failure for onPostExecute.
                if (fos != null) {
                    FileUtils.closeQuietly(fos);
                    downloadFile.getFile().delete();
                }
                fos = null;
                Log.e(TAG, "Download Error Exception " + exception.getMessage());
                notification.update("Download Failed", null, true);
            }
            finally
            {
                // Runs on success too; the stream was already closed there, and closeQuietly
                // ignores errors from a second close.
                FileUtils.closeQuietly(inputStream);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }
    }
}
