/*
 * Lets a script open one chooser that offers a gallery pick (JPEG or PNG) or a camera capture,
 * then rotates, scales and re-encodes the chosen image into the project's _devicepics_ folder and
 * reports it as a device event. execute checks permissions, and executeImagePicker (reached
 * directly or through onPermissionGranted) reads the options into the plugin's fields, creates an
 * empty camera target file and launches the chooser. The main activity hands the result back
 * through the delegate to onActivityResult, which starts ImagePickerTask off the UI thread. The
 * task copies the fields when it is created, so a later open call does not change a task already
 * running. Results go out as _onsuccess, and failures as _onerror through errorSend.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenApplication;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.TalrifenUtils;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.BitmapUtils;
import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePicker extends TalrifenPlugin implements ImagePickerDelegate {

    private static final String LOG_TAG = "ImagePicker";
    /**
     * Quality passed to Bitmap.compress, parsed from the "quality" string in setParameters.
     */
    private int mQuality;
    /**
     * Requested output width; with mHeight, 0 on one side means that side follows the other side's
     * scale factor.
     */
    private int mWidth;
    private int mHeight;
    private String mEncodingType;
    private String mGetType;

    /**
     * Absolute path of the file the camera app writes into. The task treats the result as a camera
     * capture only when this file exists with a non-zero size.
     */
    private String mCameraImageFullPath = "";


    public ImagePicker(String id) {
        super(id);
    }

    @Override
    public void init(JSONObject obj) {
    }

    @Override
    public void release(JSONObject obj) {
    }

    @Override
    public void execute(String cmd, JSONObject obj) {
        // The singleton permission manager is told which plugin is asking; without the permissions
        // it starts a request on the UI thread and returns, and the work continues in
        // onPermissionGranted.
        TalrifenPermissionManager permM = TalrifenPermissionManager.getInstance();
        permM.setClazz(this.getClass());
        if (!permM.hasPermissions()) {
            permM.permissionrunUiThread();
            return;
        }
        executeImagePicker(obj);
    }

    @Override
    public void onPermissionGranted(JSONObject obj) {
        executeImagePicker(obj);
    }

    private void executeImagePicker(JSONObject obj) {
        // Only method "open" is handled; any other value, or a missing key, returns without
        // sending any event.
        if (!isValidMethod(obj)) {
            return;
        }

        TalrifenActivity talrifenActivity = getApplication().getMainActivity();
        // Registers this plugin so the activity routes the result for IMAGEPICKER_REQUESTCODE to
        // onActivityResult.
        talrifenActivity.setImagePickerDelegate(this);

        final Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});

        // Must run before createMediaFile, because mEncodingType decides the kind of file created
        // for the camera.
        setParameters(obj);

        File photoFile = null;
        try {
            // The camera target is created even when the user ends up picking from the gallery; an
            // empty leftover is removed in onActivityResult.
            photoFile = FileUtils.createMediaFile(talrifenActivity, Environment.DIRECTORY_PICTURES, mEncodingType);
            mCameraImageFullPath = photoFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e(LOG_TAG, "media file error [" + e.toString() + "]");
            errorSend("1303", "IO Exception File Memory Error");
            return;
        }

        Uri photoURI = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoURI = FileProvider.getUriForFile(talrifenActivity, talrifenActivity.getPackageName() + ".fileprovider", photoFile);
        } else {
            photoURI = Uri.fromFile(photoFile);
        }

        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // The pick intent is the chooser's main target and the camera intent an extra entry, so
        // the user sees both in a single dialog.
        final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, pickIntent);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        talrifenActivity.startActivityForResult(chooserIntent, Constant.IMAGEPICKER_REQUESTCODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Removes the camera file when it is still empty (gallery pick or cancel), so
        // isCameraResult later sees only a real capture.
        FileUtils.tempMediaFileDeleteIfZeroSize(getApplication().getMainActivity(), mCameraImageFullPath);
        if (resultCode == Activity.RESULT_OK) {
            ImagePickerTask task = new ImagePickerTask(this);
            Intent[] params = new Intent[1];
            params[0] = data;
            task.execute(params);
        } else {
            // Any result other than RESULT_OK, including a cancel, reports 1301.
            errorSend("1301", "Image Picker Application Cancel");
        }
    }

    private boolean isValidMethod(JSONObject obj) {
        try {
            // getString throws JSONException on a missing key, which is turned into false below.
            String method = obj.getString("method");
            return method.equals("open");

        } catch (JSONException e) {
            Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Only JSONException is caught: if a key is missing, the fields assigned before it take new
     * values while the later ones keep those of the previous call.
     */
    private void setParameters(JSONObject obj) {
        JSONObject params;
        try {
            params = obj.getJSONObject("params");

            mQuality = Integer.parseInt(params.getString("quality"));
            mWidth = Integer.parseInt(params.getString("width"));
            mHeight = Integer.parseInt(params.getString("height"));
            mEncodingType = params.getString("encodingType");
            mGetType = params.getString("gettype");

        } catch (JSONException e) {
            Log.e(LOG_TAG, "param parsing error [" + e.toString() + "]");
            e.printStackTrace();
        }
    }

    /**
     * Public so the task can report through it; builds {errorcode, errormsg} and sends it as
     * _onerror under this plugin's object id.
     */
    public void errorSend(String errorCode, String errorString) {
        JSONObject result = new JSONObject();
        try {
            result.putOpt("errorcode", errorCode);
            result.putOpt("errormsg", errorString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getApplication().sendDeviceEvent(getObjectId(), "_onerror", result.toString());
    }

    /**
     * Holds the plugin through a WeakReference and works on its own copies of the plugin's
     * settings; m_nWidth and m_nHeight are not final because imageProcessing swaps them for
     * rotated images.
     */
    private static class ImagePickerTask extends AsyncTask<Intent, Integer, Void> {
        private String m_strFileName;
        private String m_strSaveImage;
        private int m_nWidth, m_nHeight;
        private final int m_nQuality;
        /**
         * Set only by fileSave after a successful write; imageProcessing stops silently when it
         * stays false, since filePathCheck or fileSave has already reported the error.
         */
        private boolean m_bFileSaved;

        private final String m_strGetType;
        private final String m_strEncodingType;
        private final String m_strCameraImageFullPath;
        private final WeakReference<ImagePicker> imagePickerWeakReference;

        ImagePickerTask(ImagePicker plugin) {
            imagePickerWeakReference = new WeakReference<ImagePicker>(plugin);

            m_nWidth = imagePickerWeakReference.get().mWidth;
            m_nHeight = imagePickerWeakReference.get().mHeight;
            m_nQuality = imagePickerWeakReference.get().mQuality;
            m_strGetType = imagePickerWeakReference.get().mGetType;
            m_strEncodingType = imagePickerWeakReference.get().mEncodingType;
            m_strCameraImageFullPath = imagePickerWeakReference.get().mCameraImageFullPath;
        }

        @Override
        protected Void doInBackground(Intent... params) {
            TalrifenApplication app = imagePickerWeakReference.get().getApplication();
            String strImagePath = "";
            Uri returnUri = null;

            // A non-empty camera file means the camera was used; only then is params[0] left
            // unread.
            if (isCameraResult()) {
                strImagePath = m_strCameraImageFullPath;
            } else {
                returnUri = params[0].getData();
                strImagePath = getFileNameByUri(returnUri, app);
            }

            imageProcessing(strImagePath);
            // The processed copy lives in _devicepics_, so the camera file and the MediaStore copy
            // made for photos-provider URIs are deleted here; ordinary gallery files are left in
            // place.
            if ((returnUri != null && isGooglePhotosUri(returnUri)) || isCameraResult()) {
                FileUtils.tempMediaFileDelete(app.getMainActivity(), strImagePath);
            }
            return null;
        }

        private void imageProcessing(String strImagePath) {
            InputStream in;
            boolean bMatrix = false;
            Bitmap mainBitmap = null;
            Bitmap outputBitmap = null;
            // EXIF rotation in degrees; 0 means the image is stored upright.
            int orientation = FileUtils.getExifOrientation(strImagePath);

            Matrix m = new Matrix();
            if (orientation != 0) {
                m.setRotate(orientation);
                // For a 90 or 270 degree orientation the requested sides are swapped, so the target
                // size is matched against the unrotated source axes.
                if (orientation % 180 != 0) {
                    int nTemp = m_nWidth;
                    m_nWidth = m_nHeight;
                    m_nHeight = nTemp;
                }
                bMatrix = true;
            }

            in = FileUtils.getInputStream(strImagePath);
            if (in == null) {
                imageProcessingMemoryError();
                return;
            }
            mainBitmap = BitmapUtils.decodeStream(in);
            FileUtils.closeQuietly(in);
            // The full-size decode can return null when memory runs short; each retry reopens the
            // file, since the previous stream was consumed and closed, and uses inSampleSize 2, 4,
            // 8 and 16 (i from 1 to 4).
            if (mainBitmap == null) {
                int i = 1;
                while (true) {
                    // 1/2, 1/4, 1/8, 1/16 샘플링 이후에도 decode 실패하면 memory error
                    if (i == 5) {
                        break;
                    }
                    in = FileUtils.getInputStream(strImagePath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = (int) Math.pow(2, i);
                    mainBitmap = BitmapUtils.decodeStream(in, options);
                    FileUtils.closeQuietly(in);
                    if (mainBitmap != null) {
                        break;
                    }
                    i++;
                }

            }
            if (mainBitmap == null) {
                imageProcessingMemoryError();
                return;
            }

            // These are the sizes actually decoded, possibly already sampled down, so the scale
            // factors below still aim at the requested size.
            int decodeW = mainBitmap.getWidth();
            int decodeH = mainBitmap.getHeight();
            boolean bScale = false;
            float scaleWidth = 0f;
            float scaleHeight = 0f;

            // Example: width 800, height 0 and a 4000x3000 decode give 0.2 on both axes, so
            // 800x600. When neither branch matches (both sides 0, or a negative value), no scaling
            // is applied.
            if (m_nWidth > 0 && m_nHeight > 0) {
                bScale = true;
                scaleWidth = (float) m_nWidth / (float) decodeW;
                scaleHeight = (float) m_nHeight / (float) decodeH;
            } else if (m_nWidth == 0 && m_nHeight > 0) {
                bScale = true;
                scaleWidth = (float) m_nHeight / (float) decodeH;
                scaleHeight = scaleWidth;
            } else if (m_nWidth > 0 && m_nHeight == 0) {
                bScale = true;
                scaleWidth = (float) m_nWidth / (float) decodeW;
                scaleHeight = scaleWidth;
            }

            // Example: request 800x600 with orientation 90 and a 4000x3000 source: the sides were
            // swapped to 600x800, giving 0.15 and about 0.267; swapping back applies 0.267 on x
            // and 0.15 on y to the rotated 3000x4000 image, which gives about 800x600.
            if (bScale) {
                // a quarter-turn image is scaled after rotation, so its axes are swapped
                if (orientation % 180 != 0) {
                    float fTemp = scaleWidth;
                    scaleWidth = scaleHeight;
                    scaleHeight = fTemp;
                }
                Log.i(LOG_TAG, "scaleWidth value: " + scaleWidth + "scaleHeight value: "
                        + scaleHeight);
                m.postScale(scaleWidth, scaleHeight);
                bMatrix = true;
            }

            if (bMatrix) {
                // rotate and/or scale with the matrix
                int matrixError = 0;
                // If applying the matrix fails, the source is decoded again at 1/2 to 1/16 and the
                // same matrix is used; since the scale factors came from the earlier decode, a
                // sampled source yields a proportionally smaller output.
                outputBitmap = BitmapUtils.createBitmap(mainBitmap, m);
                if (outputBitmap == null) {
                    int i = 1;
                    while (outputBitmap == null) {
                        // 1/2, 1/4, 1/8, 1/16 샘플링 이후에도 decode 실패하면 memory error
                        if (i == 5) {
                            matrixError = 1;
                            break;
                        }
                        in = FileUtils.getInputStream(strImagePath);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = (int) Math.pow(2, i++);
                        mainBitmap = BitmapUtils.decodeStream(in, options);
                        FileUtils.closeQuietly(in);
                        if (mainBitmap != null) {
                            outputBitmap = BitmapUtils.createBitmap(mainBitmap, m);
                            // Recycled and nulled at once, so the later cleanup only frees
                            // outputBitmap on this path.
                            mainBitmap.recycle();
                            mainBitmap = null;
                        }
                    }
                }

                if (matrixError == 1) {
                    imageProcessingMemoryError();
                    return;
                }
                // Saves the transformed bitmap; decodeW and decodeH are refreshed only for the log
                // line.
                fileNameMake(outputBitmap);

                decodeW = outputBitmap.getWidth();
                decodeH = outputBitmap.getHeight();
            } else {
                fileNameMake(mainBitmap);
            }
            Log.d(LOG_TAG, "output bitmap w: " + decodeW + ", h: " + decodeH);
            if (!m_bFileSaved) {
                return;
            }

            //READ IMAGE
            byte[] b = null;
            String encodedImage = null;
            boolean error_flag = false;
            JSONObject jsonObject_self = new JSONObject();

            // Any gettype other than "url" reads the saved file back and base64-encodes it;
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
            if (!"url".equals(m_strGetType)) {
                File imgFile = new File(m_strFileName);
                try {
                    b = TalrifenUtils.encodeBase64(FileUtils.getBytesFromFile(imgFile));
                    encodedImage = new String(b);
                } catch (OutOfMemoryError e) {
                    error_flag = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    error_flag = true;
                    e.printStackTrace();
                }
            }

            // Bitmaps are freed before the JSON and its potentially large base64 string are built.
            if (mainBitmap != null) {
                mainBitmap.recycle();
            }
            mainBitmap = null;
            if (outputBitmap != null) {
                outputBitmap.recycle();
            }
            outputBitmap = null;

            if (error_flag) {
                imageProcessingMemoryError();
                return;
            }
            JSONObject jsonObject;
            try {
                jsonObject = jsonObject_self;
                // "url" carries the app-relative "%USERAPP%..." path from fileNameMake, not the
                // absolute file name.
                jsonObject_self.put("url", m_strSaveImage);

                if (encodedImage != null) {
                    jsonObject.put("imagedata", encodedImage);
                }
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonArrayobject = new JSONObject();
                // Example: for "%USERAPP%_resource_/_devicepics_/123.JPEG" this gives "123.JPEG";
                // the "path" entry takes the first nine characters, which is "%USERAPP%".
                jsonArrayobject.put("filename", m_strSaveImage.substring(m_strSaveImage.lastIndexOf("/") + 1));
                jsonArrayobject.put("fullpath", m_strSaveImage);
                jsonArrayobject.put("path", m_strSaveImage.substring(0, 9));
                jsonArray.put(jsonArrayobject);
                jsonObject.put("imagefile", jsonArray);

            } catch (JSONException z) {
                z.printStackTrace();
                return;
            } finally {
                // Runs even when the catch returns, so the collector is asked to run on every path
                // through this block.
                System.gc();
            }
            encodedImage = null;

            // jsonToString returns null when the string cannot be built in memory, which is
            // reported as the memory error.
            String onsuccess = jsonToString(jsonObject);
            if (onsuccess != null) {
                imagePickerWeakReference.get().getApplication().sendDeviceEvent(imagePickerWeakReference.get().getObjectId(), "_onsuccess", onsuccess);
            } else {
                imageProcessingMemoryError();
            }
        }

        /**
         * For a content URI from the photos provider, the image is first copied into MediaStore
         * and that copy's URI is queried instead; if the copy fails, "unknown" is returned. The
         * scheme checks below use the original uri, while the query and path use fixedUri.
         */
        private static String getFileNameByUri(Uri uri, TalrifenApplication app) {
            Uri fixedUri = uri;
            if (isGooglePhotosUri(uri) && "content".equalsIgnoreCase(uri.getScheme())) {
                String copiedUri = getDataColumnWithAuthority(uri, app);
                if (copiedUri == null) {
                    return "unknown";
                }
                fixedUri = Uri.parse(copiedUri);
            }

            String realPath = "unknown";
            //content
            if (uri.getScheme().compareTo("content") == 0) {
                Cursor cursor = app.getMainActivity().getContentResolver().query(fixedUri, null, null, null, null);
                try {
                    // When the query yields no rows, realPath stays "unknown".
                    if (cursor.moveToFirst()) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        realPath = cursor.getString(column_index);
                    }
                } finally {
                    cursor.close();
                }
            } else if (uri.getScheme().compareTo("file") == 0) {
                //file: the whole path, not only its name
                realPath = fixedUri.getPath();
            } else {
                // Any scheme other than content or file yields "unknown_" followed by the last
                // path segment.
                realPath = "unknown_" + fixedUri.getLastPathSegment();
            }
            Log.i(LOG_TAG, "URI path: " + uri.toString() + " Real path: " + realPath);
            return realPath;
        }

        private static boolean isGooglePhotosUri(Uri uri) {
            return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
        }

        /**
         * All decode, save and encode failures in the task are reported with the same code, 1303.
         */
        private void imageProcessingMemoryError() {
            imagePickerWeakReference.get().errorSend("1303", "IO Exception File Memory Error");
        }

        /**
         * Names the output after the current time in milliseconds inside
         * <project>/_resource_/_devicepics_, creating that directory, and keeps two forms:
         * m_strFileName is the absolute path written to, and m_strSaveImage is the
         * "%USERAPP%"-relative path reported to the script. The extension is .JPEG when the
         * encoding type is JPEG and .PNG otherwise.
         */
        private void fileNameMake(Bitmap bitmap) {
            TalrifenResourceManager rm = imagePickerWeakReference.get().getApplication().getResourceManager();
            boolean bJPG = FileUtils.isJpegType(m_strEncodingType);
            String strFile = String.valueOf(System.currentTimeMillis());
            m_strFileName = TalrifenUtils.completePath(rm.getLocalProjectPath(), "_resource_");
            m_strFileName = TalrifenUtils.completePath(m_strFileName, "_devicepics_");

            TalrifenUtils.createDirectory(m_strFileName);
            if (bJPG) {
                m_strFileName = TalrifenUtils.completePath(m_strFileName, strFile + ".JPEG");
                m_strSaveImage = "%USERAPP%_resource_/_devicepics_/" + strFile + ".JPEG";
            } else {
                m_strFileName = TalrifenUtils.completePath(m_strFileName, strFile + ".PNG");
                m_strSaveImage = "%USERAPP%_resource_/_devicepics_/" + strFile + ".PNG";
            }

            if (filePathCheck(m_strFileName)) {
                fileSave(bitmap, bJPG);
            }
            Log.w(LOG_TAG, "m_strFileName : " + m_strFileName + " m_strSaveImage : " + m_strSaveImage);
        }

        private void fileSave(Bitmap bitmap, boolean bJPG) {
            OutputStream out = null;
            File file = new File(m_strFileName);
            try {

                // createNewFile returns false when the file already exists, which is reported as
                // 1303 and leaves m_bFileSaved false.
                if (file.createNewFile()) {
                    out = new FileOutputStream(file);

                    if (bJPG) {
                        // The quality value only matters for JPEG; Android's PNG encoding is
                        // lossless and ignores it.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, m_nQuality, out);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.PNG, m_nQuality, out);
                    }
                    out.close();
                    m_bFileSaved = true;
                } else {
                    imageProcessingMemoryError();
                }
            } catch (Exception e) {
                imageProcessingMemoryError();
                e.printStackTrace();
            } finally {
                FileUtils.closeQuietly(out);
            }
        }

        /**
         * Returns false and reports 1302 when a regular file already sits at the path; a missing
         * path or a directory passes.
         */
        private boolean filePathCheck(String path) {
            File file = new File(path);

            boolean exists = file.exists();
            if (exists && file.isFile()) {
                imagePickerWeakReference.get().errorSend("1302", "IO Exception File does not exist");
                return false;
            }
            return true;
        }

        /**
         * Decodes the image behind the URI, inserts it into MediaStore and returns the new entry's
         * URI string; returns null when the URI has no authority or the image cannot be decoded.
         */
        private static String getDataColumnWithAuthority(Uri uri, TalrifenApplication app) {
            if (uri.getAuthority() != null) {
                InputStream is = null;
                try {
                    is = app.getMainActivity().getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                Bitmap bmp = BitmapFactory.decodeStream(is);
                if (bmp == null) {
                    FileUtils.closeQuietly(is);
                    return null;
                }
                String returnString = getImageUri(bmp, app).toString();

                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                bmp.recycle();
                return returnString;
            }
            return null;
        }

        /**
         * Inserts the bitmap into MediaStore titled "Title" and returns the URI from insertImage;
         * the bitmap is recycled here, so callers must not draw from it afterwards.
         */
        private static Uri getImageUri(Bitmap inImage, TalrifenApplication app) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            String path = MediaStore.Images.Media
                    .insertImage(app.getMainActivity().getContentResolver(), inImage, "Title", null);
            inImage.recycle();
            try {
                bytes.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return Uri.parse(path);
        }

        /**
         * Only OutOfMemoryError is caught; the caller treats null as a memory error.
         */
        private String jsonToString(JSONObject obj) {
            try {
                return obj.toString();
            } catch (java.lang.OutOfMemoryError e) {
                Log.e(LOG_TAG, "jsonToString() OOM!");
                return null;
            }
        }

        /**
         * Depends on onActivityResult having already deleted an empty camera file, so a gallery
         * pick is not mistaken for a capture.
         */
        private boolean isCameraResult() {
            File imgFile = new File(m_strCameraImageFullPath);
            if (imgFile.exists() && imgFile.length() > 0L) {
                return true;
            }
            return false;
        }
    }
}
