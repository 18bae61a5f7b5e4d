/*
 * Lets the user pick files, or take a photo or video, then passes the result to Talrifen as a
 * '_file_changed' event and the MIME types to Native. findClick goes through the permission
 * manager and runs executeFindClick either at once, when permissions are already held, or later
 * through onPermissionGranted. executeFindClick creates the capture files and remembers their
 * paths in mPhotoFullPath and mVideoFullPath, which are the state shared between launching the
 * chooser and handling its result. onActivityResult removes empty capture files and, on success,
 * hands the intent to sendSingleResult or to sendMultiResult, which reports comma-joined lists.
 */
package com.talrifen.component;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.talrifen.Native;
import com.talrifen.Talrifen;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that opens the file chooser (document picker, camera or camcorder) and reports the
 * chosen files to Talrifen. createInstance replaces any earlier instance.
 */
public class FileUpload implements TalrifenPermissionListener {

    private static final String LOG_TAG = "FileUpload";

    private Context context;
    /**
     * Path of the photo file made for the latest launch; empty before any launch or after file
     * creation failed. sendSingleResult treats a non-empty file here as a camera result.
     */
    private String mPhotoFullPath = "";
    private String mVideoFullPath = "";

    /**
     * Null until createInstance has run once.
     */
    private static FileUpload INSTANCE;

    public static synchronized FileUpload createInstance(Context context) {
        INSTANCE = new FileUpload(context);
        return INSTANCE;
    }

    public static synchronized FileUpload getInstance() {
        return INSTANCE;
    }

    private FileUpload(Context context) {
        this.context = context;
    }

    /**
     * Picks the source in a fixed order: a non-empty photo file, then a non-empty video file, then
     * the result's data URI or its lone clip item.
     */
    private void sendSingleResult(final Intent intent) {
        String fileFullPath = null;
        Uri uri = null;
        boolean isNeedCopy = false;

        if (isCameraResult()) {
            fileFullPath = mPhotoFullPath;
        } else if (isCamcorderResult()) {
            fileFullPath = mVideoFullPath;
        } else {
            uri = intent.getData();
            if (uri == null) {
                ClipData clipData = intent.getClipData();
                if (clipData == null) {
                    return;
                }
                // Clips of two or more items were already routed to sendMultiResult, and an empty
                // clip leaves uri null.
                if (clipData.getItemCount() == 1) {
                    uri = intent.getClipData().getItemAt(0).getUri();
                }
            }
            fileFullPath = FileUtils.getFilePath(context, uri);
            // 사본 파일을 만들기 위해서 외부디렉토리로 복사를 하는 기능은 AOS-R이상에서 동작한다.
            isNeedCopy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        }

        // getFileName and getMimeType need a non-null string, so an unresolved path gives an empty
        // name and application/octet-stream.
        if (fileFullPath == null) {
            fileFullPath = "";
        }

        String fileName = getFileName(fileFullPath);
        String filemimetype = getMimeType(fileFullPath);

        // On Android R and later the content is copied into the app's external files directory
        // under the file name, and the copy's path is reported instead. When the path gives no
        // name, the provider's display name is used.
        if (isNeedCopy) {
            if (fileName.isEmpty()) {
                fileName = getDisplayName(uri);
            }
            fileFullPath = this.context.getExternalFilesDir(null).getPath() + "/" + fileName;
            FileUtils.FileCopyFromUriToExtDir(context, uri, fileFullPath);
        }
        Talrifen.getInstance().getMainApplication().sendTalrifenEvent("_file_changed", fileFullPath, fileName);

        Native.GetMimeType(filemimetype);
        Log.d(LOG_TAG, "Chooser One File : " + fileFullPath + " filename : " + fileName + " getMimeType(path) : " + getMimeType(fileFullPath));
    }

    /**
     * Builds three comma-joined lists in item order, so entry i of each describes the same pick.
     * Example with a.jpg and b.pdf on R or later: paths 'dir/a.jpg,dir/b.pdf', names
     * 'a.jpg,b.pdf', types 'image/jpeg,application/pdf'.
     */
    private void sendMultiResult(final Intent intent) {
        ClipData clipData = intent.getClipData();
        if (clipData == null) return;

        String fileFullPath = "";
        String fileNames = "";
        String mimeTypes = "";
        for (int i = 0; i < clipData.getItemCount(); i++) {
            Uri uri = clipData.getItemAt(i).getUri();
            String filePath = FileUtils.getFilePath(context, uri);
            if (filePath == null) filePath = "";
            // 사본 파일을 만들기 위해서 외부디렉토리로 복사를 하는 기능은 AOS-R이상에서 동작한다.
            boolean isNeedCopy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            String fileName = getFileName(filePath);
            if (isNeedCopy && fileName.isEmpty()) fileName = getDisplayName(uri);
            String mimeType = getMimeType(filePath);
            Log.d(LOG_TAG, "ExecuteMulti path File : " + filePath + " filename : " + fileName + " mimetype : " + mimeType);
            if (isNeedCopy) {
                filePath = this.context.getExternalFilesDir(null).getPath() + "/" + fileName;
                // A second pick of the same name, from another folder, gets its own copy.
                if (Arrays.asList(fileFullPath.split(",")).contains(filePath)) {
                    // Example: a second a.jpg at index 1 is copied to '1_a.jpg'.
                    filePath = this.context.getExternalFilesDir(null).getPath() + "/" + i + "_" + fileName;
                }
                FileUtils.FileCopyFromUriToExtDir(context, uri, filePath);
            }
            fileFullPath = setDelimiter(fileFullPath, filePath, i);
            mimeTypes = setDelimiter(mimeTypes, mimeType, i);
            fileNames = setDelimiter(fileNames, fileName, i);
        }

        Talrifen.getInstance().getMainApplication().sendTalrifenEvent("_file_changed", fileFullPath, fileNames);
        Native.GetMimeType(mimeTypes);
    }

    /**
     * Asks the content resolver for the provider's display name and keeps only the part after the
     * last slash. Returns empty for a null URI, a null cursor, no row or a null name, and the
     * cursor is closed once the query has returned one.
     */
    private String getDisplayName(final Uri uri) {
        if (uri == null) return "";
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor == null) return "";
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return getFileName(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return "";
    }

    /**
     * Adds a comma before Dest for every index but 0. Example: 'a' with 'b' at i = 1 gives 'a,b'.
     * The comma depends on the index and not on Base, so an empty first entry followed by 'b'
     * gives ',b'.
     */
    private String setDelimiter(String Base, String Dest, int i) {
        if (0 == i)
            Base += Dest;
        else
            Base += "," + Dest;

        return Base;
    }

    /**
     * Returns the text after the last '/'. With no slash, lastIndexOf gives -1 and the whole
     * string comes back; a trailing slash or an empty path gives an empty name.
     */
    private String getFileName(final String path) {
        final int pos = path.lastIndexOf("/");
        return path.substring(pos + 1);
    }

    /**
     * Falls back to application/octet-stream when there is no dot, when the last dot is the first
     * character, or when MimeTypeMap knows no type. Example: '/x/photo.png' takes '.png' from the
     * last dot and looks up its type.
     */
    public String getMimeType(final String path) {

        String resultMimeType = "application/octet-stream";

        final int dotPos = path.lastIndexOf(".");

        if (0 < dotPos) {

            final String fExt = path.substring(dotPos);
            final String extension = MimeTypeMap.getFileExtensionFromUrl(fExt);
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            if (mimeType != null) {
                resultMimeType = mimeType;
            }

        }

        return resultMimeType;

    }

    /**
     * The multi flag travels in a JSON object, and the manager gets this class and that object
     * before the permission check, so onPermissionGranted can receive the same flag later.
     */
    public void findClick(boolean isMulti) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("bMulti", isMulti);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TalrifenPermissionManager manager = TalrifenPermissionManager.getInstance();

        manager.setClazz(this.getClass());
        manager.execute(jsonParams);

        if (!manager.hasPermissions()) {
            manager.permissionrunUiThread();
        } else {
            executeFindClick(jsonParams);
        }
    }

    private void executeFindClick(JSONObject jsonParams) {
        boolean isMulti = false;
        try {
            isMulti = jsonParams.getBoolean("bMulti");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");
        Activity mainActivity = Talrifen.getInstance().getMainApplication().getMainActivity();

        if (mainActivity == null) {
            Log.e(LOG_TAG, "main activity is null.");
            return;
        }

        //Allow Multiple FileSelection with Intent
        if (isMulti) {
            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Uri takePictureUri = null;
        Uri takeVideoUri = null;

        File photoFile = null;
        File videoFile = null;
        // Both capture files are created before launching, so their paths are known when the
        // result arrives.
        try {
            photoFile = FileUtils.createMediaFile(mainActivity, Environment.DIRECTORY_PICTURES, "jpg");
            videoFile = FileUtils.createMediaFile(mainActivity, Environment.DIRECTORY_MOVIES, "mp4");
            mPhotoFullPath = photoFile.getAbsolutePath();
            mVideoFullPath = videoFile.getAbsolutePath();

        } catch (IOException e) {
            Log.e(LOG_TAG, "failed to create capture files.");
            // The document picker still opens, without the camera entries.
            mPhotoFullPath = "";
            mVideoFullPath = "";
            mainActivity.startActivityForResult(contentIntent, Constant.FILEUPLOAD_REQUESTCODE);
            return;
        }

        // From Android N the capture URIs come from FileProvider under the authority of the
        // package name plus '.fileprovider', which has to match a provider declared for the app.
        // Older versions pass plain file URIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            takePictureUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", photoFile);
            takeVideoUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", videoFile);
        } else {
            takePictureUri = Uri.fromFile(photoFile);
            takeVideoUri = Uri.fromFile(videoFile);
        }

        //Camera output files
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, takePictureUri);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, takeVideoUri);

        //Choose File Application chooser
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
        // The camera and camcorder appear as extra entries beside the apps that answer the
        // document picker intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent, takeVideoIntent});

        mainActivity.startActivityForResult(chooserIntent, Constant.FILEUPLOAD_REQUESTCODE);

    }

    /**
     * Capture files left empty are deleted first, so isCameraResult and isCamcorderResult only see
     * a capture that wrote data. requestCode is not read, and any result other than RESULT_OK
     * sends nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        FileUtils.tempMediaFileDeleteIfZeroSize(context, mPhotoFullPath);
        FileUtils.tempMediaFileDeleteIfZeroSize(context, mVideoFullPath);

        if (resultCode == Activity.RESULT_OK) {
            if (isMultiSelected(intent)) {
                sendMultiResult(intent);
            } else {
                sendSingleResult(intent);
            }
        }
    }

    @Override
    public void onPermissionGranted(JSONObject jsonParams) {
        executeFindClick(jsonParams);
    }

    private boolean isCameraResult() {
        File file = new File(mPhotoFullPath);
        if (file.exists() && file.length() > 0) {
            return true;
        }
        return false;
    }

    private boolean isCamcorderResult() {
        File file = new File(mVideoFullPath);
        if (file.exists() && file.length() > 0) {
            return true;
        }
        return false;
    }


    /**
     * Only two or more clip items count as multiple; a single clip item goes through
     * sendSingleResult.
     */
    private boolean isMultiSelected(Intent intent) {
        return intent != null && intent.getClipData() != null && intent.getClipData().getItemCount() > 1;
    }

}
