/*
 * Takes a photo with the device camera for the "takePicture" command and reports the saved image
 * back to the engine. After the shared permission check, executeCamera reads the request into the
 * m-fields, picks a capture file and URI by API level, and starts the camera app for a result with
 * this object as the activity's camera delegate. onActivityResult hands off to CameraTask, which
 * snapshots those fields and, on a background thread, rotates and scales the capture, saves it
 * under the project's _resource_/_devicepics_ folder, optionally adds it to the gallery, and sends
 * an "_oncapture" event. Failures go out as "_onerror" events carrying a code and a message.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Camera extends TalrifenPlugin implements CameraDelegate {
    private static final String LOG_TAG = "Camera";

    /** Parameters **/
    private int mQuality;
    private int mWidth;
    private int mHeight;
    private String mEncodingType;
    private String mGetType;
    private boolean mUseGallery;
    /**
     * mImageUri and mImageFilePath name the same capture file: the URI is where the camera app
     * writes, the path is what CameraTask reads, copies and deletes.
     */
    private Uri mImageUri;
    private String mImageFilePath;

    public Camera(String objectId) {
        super(objectId);
    }

    @Override
    public void init(JSONObject param) {
    }
    @Override
    public void execute(String command, JSONObject param) {
        // Same permission flow as the other plugins: when permission is missing the request runs
        // on the UI thread, and onPermissionGranted resumes with executeCamera.
        TalrifenPermissionManager permissionMgr = TalrifenPermissionManager.getInstance();
        permissionMgr.setClazz(this.getClass());

        if (!permissionMgr.hasPermissions()) {
            permissionMgr.permissionrunUiThread();
        } else {
            executeCamera(param);
        }
    }
    @Override
    public void release(JSONObject param) {
    }

    @Override
    public void onPermissionGranted(JSONObject param) {
        executeCamera(param);
    }

    private void executeCamera(JSONObject param) {
        // Requests whose method is not "takePicture", or that have none, return here without any
        // error event and without touching the camera.
        if (!isValidMethod(param)) return;

        TalrifenActivity talrifenActivity = getApplication().getMainActivity();
        // Registers this instance with the main activity so the capture result reaches
        // onActivityResult here. This must happen before startActivityForResult below.
        talrifenActivity.setCameraDelegate(this);

        // The parsed values are kept in fields because the result arrives in a later callback,
        // where CameraTask copies them.
        setParameters(param);

        File file = null;
        // From Q the capture goes to a file made by FileUtils.createMediaFile for DCIM and is
        // always shared through the FileProvider. If that file cannot be made, error 8003 is sent
        // and the camera is not started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                //Get image file path
                file = FileUtils.createMediaFile(talrifenActivity, Environment.DIRECTORY_DCIM, "jpg");
                mImageFilePath = file.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                errorSend("8003", "IO Exception File Memory Error");
                return;
            }

            //Generate apk's FileProvider, and get Uri.
            mImageUri = FileProvider.getUriForFile(talrifenActivity, talrifenActivity.getPackageName() + ".fileprovider", file);
        } else {
            // Before Q, gallery captures are written straight to the public DCIM folder, named by
            // the current time in milliseconds. Other captures go to a tmp_ file in external
            // storage, or in the app's files folder when external storage is not mounted.
            if(mUseGallery) {
                mImageFilePath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM) + "/" + System.currentTimeMillis() + ".jpg";
            } else {
                if (!Environment.getExternalStorageState().equals("mounted")) {
                    mImageFilePath = talrifenActivity.getFilesDir() +  "/tmp_" + System.currentTimeMillis() + ".jpg";
                } else {
                    mImageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp_" + System.currentTimeMillis() + ".jpg";
                }
            }

            // From N onward a file: URI may not leave the app, so the FileProvider shares it.
            mImageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(talrifenActivity, talrifenActivity.getPackageName() + ".fileprovider", new File(mImageFilePath))
                    : Uri.fromFile(new File(mImageFilePath));
        }

        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera app writes the full picture to mImageUri instead of
        // returning a bitmap in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

        // the result comes back through onActivityResult()
        talrifenActivity.startActivityForResult(intent, Constant.CAMERA_REQUESTCODE);
    }

    /**
     * Only a "takePicture" method passes; a missing method is logged and fails as well.
     */
    private boolean isValidMethod(JSONObject param) {
        try {
            String method = param.getString("method");
            if( !method.equals("takePicture"))
                return false;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "param parsing error ["+e.toString()+"]");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void setParameters(JSONObject param){
        // quality, width and height arrive as strings and are parsed as ints. A JSONException
        // leaves the fields after the failing key with their earlier values.
        try {
            JSONObject obj = param.getJSONObject("params");
            mQuality = Integer.parseInt(obj.getString("quality"));
            mWidth = Integer.parseInt(obj.getString("width"));
            mHeight = Integer.parseInt(obj.getString("height"));
            mEncodingType = obj.getString("encodingType");
            mGetType = obj.getString("gettype");
            mUseGallery = obj.getBoolean("usegallery");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "param parsing error ["+e.toString()+"]");
            e.printStackTrace();
        }
    }

    /**
     * Sends {"errorcode", "errormsg"} as an "_onerror" device event for this plugin's object id.
     * The codes used here are 8001 for a cancelled capture, 8002 when the output file already
     * exists, and 8003 for file and memory failures.
     */
    public void errorSend(String errorcode,String errormsg){
        JSONObject result = new JSONObject();
        try {
            result.putOpt("errorcode", errorcode);
            result.putOpt("errormsg", errormsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getApplication().sendDeviceEvent(getObjectId(), "_onerror", result.toString());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, not requestCode. Results other than OK and CANCELED are
        // dropped without any event.
        switch(resultCode) {
            case Activity.RESULT_OK : {
                // the image is processed from the file path and uri prepared before the capture
                new CameraTask(this).execute(data);
            }
            break;
            case Activity.RESULT_CANCELED : {
                errorSend("8001", "Camera Application Cancel");
            }
            break;
            default :
                break;
        }
    }

    /**
     * Holds the Camera weakly and copies its request fields in the constructor, so the background
     * work uses the values of the capture that started it. m_AliasImageFullPath and m_strFileName
     * are static and therefore shared by every task; fileNameMake sets them and the later steps of
     * the same run read them.
     */
    private static class CameraTask extends AsyncTask<Intent, Integer, Void> {
        private static String m_AliasImageFullPath;
        private final WeakReference<Camera> cameraWeakReference;
        private final int m_Quality;
        /**
         * Width and height are not final because imageProcessing swaps them for quarter-turn
         * images.
         */
        private int m_Width;
        private int m_Height;
        private final String m_EncodingType;
        private final String m_GetType;
        private final boolean m_UseGallery;
        private final Uri m_ImageUri;
        private final String m_ImageFilePath;
        private static String m_strFileName;
        /**
         * Set by fileSave or fileNameMake when the output could not be written. imageProcessing
         * checks it after saving and then returns an empty result.
         */
        private boolean m_bSaveError;

        private CameraTask(Camera context) {
            this.cameraWeakReference = new WeakReference<>(context);

            m_Quality = cameraWeakReference.get().mQuality;
            m_Width = cameraWeakReference.get().mWidth;
            m_Height = cameraWeakReference.get().mHeight;
            m_EncodingType = cameraWeakReference.get().mEncodingType;
            m_GetType = cameraWeakReference.get().mGetType;
            m_UseGallery = cameraWeakReference.get().mUseGallery;

            m_ImageUri = cameraWeakReference.get().mImageUri;
            m_ImageFilePath = cameraWeakReference.get().mImageFilePath;
        }

        @Override
        protected Void doInBackground(Intent... intents) {
            TalrifenApplication app = cameraWeakReference.get().getApplication();

            // Order matters: the capture file is processed and copied to the gallery before it may
            // be deleted below.
            String result = imageProcessing(m_ImageFilePath);

            if(m_UseGallery)
                galleryAddPic();

            // The capture is kept only before Q in gallery mode, where it sits in public DCIM and
            // was handed to the media scanner. In every other case it is treated as temporary.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || m_UseGallery == false) {
                FileUtils.tempMediaFileDelete(app.getMainActivity(), m_ImageFilePath);
            }

            // An empty result means processing stopped early, and then no capture event is sent.
            if (result.isEmpty() == false) {
                app.sendDeviceEvent(cameraWeakReference.get().getObjectId(), "_oncapture", result);
            }

            return null;
        }

        /**
         * Returns the JSON text of the capture event, or an empty string on failure. It reads the
         * EXIF rotation, decodes the file (at smaller samples if needed), and builds one matrix
         * for rotation and scale. It then applies that matrix, saves the outcome, optionally
         * Base64-encodes the saved file, and assembles the result.
         */
        private String imageProcessing(String strPath) {
            Matrix matrix = new Matrix();
            boolean bScaleParam = false;

            int iOrientation = FileUtils.getExifOrientation(strPath); //Get image orientation on exif
            // Rotation is applied to the pixels. For a quarter turn the requested size is swapped so
            // that it describes the image as stored before rotation.
            if (iOrientation != 0) {
                // setRotate takes degrees, so the EXIF value is used as is. A rotation alone is
                // enough to require the matrix pass below.
                matrix.setRotate(iOrientation);

                bScaleParam = true;

                //if camera orientation rotates landscape mode, width & height values will be changed.
                if (iOrientation % 180 != 0) {
                    int temp = m_Width;
                    m_Width = m_Height;
                    m_Height = temp;
                }
            }

            InputStream inStream2 = FileUtils.getInputStream(strPath); //Image file input stream
            if (inStream2 == null) {
                imageProcessingMemoryError();
                return "";
            }

            //1. Conditional for decode exceed runtime memory.
            Bitmap orgImg = BitmapUtils.decodeStream(inStream2); //original bitmap
            // When the full decode returns null, the file is decoded again with inSampleSize 2, 4,
            // 8 and 16 (2 to the power 1..4). On the fifth round the loop gives up with error
            // 8003. For example, a 4000x3000 capture decoded at 4 yields 1000x750.
            FileUtils.closeQuietly(inStream2);
            for (int sampleSize = 1; orgImg == null; sampleSize++) {
                if (sampleSize == 5) {
                    imageProcessingMemoryError();
                    return "";
                } else {
                    InputStream tempInStream = FileUtils.getInputStream(strPath); //temp stream

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = (int) Math.pow(2, sampleSize);

                    orgImg = BitmapUtils.decodeStream(tempInStream, options);
                    FileUtils.closeQuietly(tempInStream);
                }
            }

            int selectedImageWidth = orgImg.getWidth();// original width value.
            int selectedImageHeight = orgImg.getHeight();// original height value.

            Bitmap result = null; //scaled bitmap
            boolean bMemError = false;

            // 2. Conditional for resize width & height
            float scaleWidth = 0;
            float scaleHeight = 0;

            scaleWidth = m_Width; //copy of m_Width value,
            scaleHeight = m_Height; //copy of m_Height value,

            // Scaling happens only when at least one requested side is positive and neither is
            // negative. With both sides positive, each axis scales on its own; a zero side takes
            // the other side's factor, which keeps the aspect ratio. For a 4000x3000 image, width
            // 800 and height 0 give 800/4000 = 0.2 on both axes, so 800x600. Both zero, or any
            // negative side, leaves the size unchanged.
            if (scaleWidth > 0 && scaleHeight > 0 ||
                    scaleWidth == 0 && scaleHeight > 0 ||
                    scaleWidth > 0 && scaleHeight == 0) {

                if (scaleWidth > 0 && scaleHeight > 0) {
                    scaleWidth = (float) m_Width / selectedImageWidth;
                    scaleHeight = (float) m_Height / selectedImageHeight;
                } else if (scaleWidth == 0) {
                    scaleWidth = (float) m_Height / selectedImageHeight;
                    scaleHeight = scaleWidth;
                } else { //width > 0
                    scaleWidth = (float) m_Width / selectedImageWidth;
                    scaleHeight = scaleWidth;
                }

                // unrotated and half-turn images: swap so that postScale below gets the (width, height) factors
                if (iOrientation % 180 == 0) {
                    float temp = scaleWidth;
                    scaleWidth = scaleHeight;
                    scaleHeight = temp;
                }

                Log.i(LOG_TAG, "scaleWidth value: " + scaleHeight + "scaleHeight value: " + scaleWidth);

                // Worked example: a capture stored as 4000x3000 with EXIF 90 and a request of
                // 800x600. The earlier swap gives 600x800, the factors are 600/4000 = 0.15 and
                // 800/3000 ≈ 0.267, no swap follows, and postScale(0.267, 0.15) turns the rotated
                // 3000x4000 image into 800x600.
                matrix.postScale(scaleHeight, scaleWidth);

                bScaleParam = true;
            }

            //3. Conditional for BitmapFactory.decodeStream() exceeds runtime memory.
            if (bScaleParam == true) {

                boolean bOutOfMemory = false;

                //matrix rotating or scaling
                Bitmap tempImg = BitmapUtils.createBitmap(orgImg, matrix);
                // If applying the matrix fails, the file is decoded again at inSampleSize 2 to 16
                // and the matrix reapplied, recycling each decoded copy once it is used. Four
                // failed rounds end in error 8003.
                for (int sampleSize = 1; tempImg == null; sampleSize++) {
                    if (sampleSize == 5) {
                        bOutOfMemory = true;
                        break;
                    } else {
                        InputStream tempInStream = FileUtils.getInputStream(strPath); //temp stream

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = (int) Math.pow(2, sampleSize);

                        orgImg = BitmapUtils.decodeStream(tempInStream, options);
                        FileUtils.closeQuietly(tempInStream);

                        if (orgImg != null) {
                            tempImg = BitmapUtils.createBitmap(orgImg, matrix);
                            orgImg.recycle();
                            orgImg = null;
                        }

                    }
                }
                result = tempImg;
                tempImg = null;
                if (bOutOfMemory) {
                    bMemError = true;
                    imageProcessingMemoryError();
                    return "";
                }

                fileNameMake(result);
                // The reported size is that of the transformed bitmap, not of the capture.
                selectedImageWidth = result.getWidth();
                selectedImageHeight = result.getHeight();

            } else {
                fileNameMake(orgImg);
            }

            // A failed save has already sent its own error, so only the bitmaps are freed here.
            if (m_bSaveError) {
                if (orgImg != null) {
                    orgImg.recycle();
                }
                if (result != null) {
                    result.recycle();
                }
                return "";
            }

            if (bMemError) {
                imageProcessingMemoryError();
                orgImg.recycle();
                orgImg = null;
                return "";
            }

            Log.d(LOG_TAG, "output bitmap w: " + selectedImageWidth + ", h: " + selectedImageHeight);

            String strImageData = null;

            JSONObject outputObj = new JSONObject();
            // Unless gettype is "url", the saved file's bytes, not the bitmap, are Base64-encoded
            // into "imagedata". Running out of memory, or any other failure here, ends in error
            // 8003.
            if ("url".equals(m_GetType) == false) {
                // Encode Bitmap to Base64
                try {
                    File file = new File(m_strFileName);
                    byte[] bytes = FileUtils.getBytesFromFile(file);
                    byte[] encode = TalrifenUtils.encodeBase64(bytes);
                    strImageData = new String(encode);
                } catch (OutOfMemoryError e) {
                    strImageData = null;
                    bMemError = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    strImageData = null;
                    bMemError = true;
                    e.printStackTrace();
                }
            }

            // The bitmaps are freed before the JSON is built, since only their sizes and the file
            // names are still needed.
            if (orgImg != null) {
                orgImg.recycle();
                orgImg = null;
            }

            if (result != null) {
                result.recycle();
                result = null;
            }

            if (bMemError) {
                imageProcessingMemoryError();
                return "";
            }

            try {
                outputObj.put("reason", "0");
                outputObj.put("imagewidth", selectedImageWidth);
                outputObj.put("imageheight", selectedImageHeight);
                outputObj.put("url", m_AliasImageFullPath);
                if (strImageData != null) {
                    outputObj.put("imagedata", strImageData);
                }

                JSONArray imageFileList = new JSONArray();

                {
                    //"filename": "sample.jpg"
                    //"fullpath": "%USERAPP%_resource_/_devicepics_/sample.jpg"
                    //"path": "%USERAPP%"
                    JSONObject imageFileInfo = new JSONObject();
                    // filename is the part after the last '/'. path is the first 9 characters, the
                    // %USERAPP% prefix that fileNameMake puts on every alias.
                    imageFileInfo.put("filename", m_AliasImageFullPath.substring(m_AliasImageFullPath.lastIndexOf("/") + 1));
                    imageFileInfo.put("fullpath", m_AliasImageFullPath);
                    imageFileInfo.put("path", m_AliasImageFullPath.substring(0, 9));

                    imageFileList.put(imageFileInfo);
                }

                outputObj.put("imagefile", imageFileList);

                // toString on a large Base64 payload can run out of memory. jsonToString turns
                // that into null, which is reported as error 8003.
                String jsonString = jsonToString(outputObj);
                if (jsonString != null)
                    return jsonString;
                else
                    imageProcessingMemoryError();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                orgImg = null;
                result = null;
                // Runs on every exit from the try, including the successful return, dropping the
                // bitmap references and requesting a collection.
                System.gc();
            }

            return "";
        }

        private String jsonToString(JSONObject json) {
            String jsonString = null;
            try {
                jsonString = json.toString();
                return jsonString;
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, "jsonToString() OOM!");
            }
            return null;
        }

        /**
         * Builds <project path>/_resource_/_devicepics_/<millis>.JPEG or .PNG, creating the
         * folders, plus the matching %USERAPP% alias sent to the engine. Any encodingType that
         * FileUtils.isJpegType rejects is saved as PNG. Two captures in the same millisecond get
         * the same name, which filePathCheck reports as 8002.
         */
        private void fileNameMake(Bitmap bitmap) {
            TalrifenResourceManager rm = cameraWeakReference.get().getApplication().getResourceManager();
            String strProjectPath = rm.getLocalProjectPath();
            m_strFileName = strProjectPath;
            boolean bJpeg = false;
            boolean bPng = false;

            String type = m_EncodingType;
            if (FileUtils.isJpegType(type)) {
                bJpeg = true;
            } else {
                bPng = true;
            }

            String tmpFileName = String.valueOf(System.currentTimeMillis());

            m_strFileName = TalrifenUtils.completePath(m_strFileName, "_resource_");
            m_strFileName = TalrifenUtils.completePath(m_strFileName, "_devicepics_");
            TalrifenUtils.createDirectory(m_strFileName);

            if (bJpeg) {

                m_strFileName = TalrifenUtils.completePath(m_strFileName, tmpFileName + ".JPEG");
                m_AliasImageFullPath = "%USERAPP%_resource_/_devicepics_/" + tmpFileName + ".JPEG";

            } else if (bPng) {
                m_strFileName = TalrifenUtils.completePath(m_strFileName, tmpFileName + ".PNG");
                m_AliasImageFullPath = "%USERAPP%_resource_/_devicepics_/" + tmpFileName + ".PNG";
            }

            if (filePathCheck(m_strFileName)) {
                fileSave(bitmap, bJpeg);
            } else {
                m_bSaveError = true;
            }

            Log.w(LOG_TAG, "m_strFileName : " + m_strFileName + " m_strSaveImage : " + m_AliasImageFullPath);
        }

        /**
         * Writes the bitmap at the requested quality; PNG is lossless, so quality only affects
         * JPEG. createNewFile returning false, a failed compress, or any exception sets
         * m_bSaveError and reports 8003.
         */
        private void fileSave(Bitmap bitmap, boolean bJpeg) {
            File file = new File(m_strFileName);
            try {
                boolean bSuccess = file.createNewFile();
                if (bSuccess) {
                    OutputStream outStream = new FileOutputStream(file);

                    boolean bCompressed;
                    if (bJpeg) {
                        bCompressed = bitmap.compress(Bitmap.CompressFormat.JPEG, m_Quality, outStream);
                    } else {
                        bCompressed = bitmap.compress(Bitmap.CompressFormat.PNG, m_Quality, outStream);
                    }

                    outStream.close();
                    if (!bCompressed) {
                        m_bSaveError = true;
                        imageProcessingMemoryError();
                    }
                } else {
                    m_bSaveError = true;
                    imageProcessingMemoryError();
                }
            } catch (Exception e) {
                m_bSaveError = true;
                imageProcessingMemoryError();
                e.printStackTrace();
            }
        }

        /**
         * Returns false, after sending 8002, only when a regular file already sits at the path. A
         * missing path or a directory passes.
         */
        private boolean filePathCheck(String strTmpPath) {
            File chkFile = new File(strTmpPath);
            if (chkFile.exists()) {
                if (chkFile.isFile()) {
                    cameraWeakReference.get().errorSend("8002", "IO Exception File does not exist");
                    return false;
                }
            }
            return true;
        }

        /**
         * Copies the capture into the shared gallery. From Q it inserts a MediaStore row under
         * DCIM named by date and time and flagged IS_PENDING so other apps don't see it
         * half-written. It then writes a JPEG at quality 100, rotated by the EXIF angle, and
         * clears the flag. Before Q the file is only handed to the media scanner.
         */
        private void galleryAddPic() {
            if(m_ImageFilePath == null && m_ImageUri == null) {
                return;
            }

            Activity activity = cameraWeakReference.get().getApplication().getMainActivity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int orientation = FileUtils.getExifOrientation(m_ImageFilePath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(m_ImageFilePath, options);
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                Bitmap orientationBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                ContentValues contentValue = new ContentValues();
                String dateFormat = "yyyyMMdd_HHmmss";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());

                String filename = simpleDateFormat.format(new Date()) + ".jpg";
                contentValue.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                contentValue.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
                contentValue.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                contentValue.put(MediaStore.Images.Media.ORIENTATION, orientation);
                contentValue.put(MediaStore.Images.Media.IS_PENDING, 1);

                Uri uriTarget = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                Uri image = activity.getContentResolver().insert(uriTarget, contentValue); //add fullPath from image
                // A null row here, or a null file descriptor below, ends the copy quietly with no
                // error event.
                if (image == null) {
                    return;
                }

                ParcelFileDescriptor fd = null;
                try {
                    fd = activity.getContentResolver().openFileDescriptor(image,"w",null);
                    if (fd == null) {
                        return;
                    }
                     //bitmap to stream
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    orientationBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

                    final byte[] fileBytes = byteArrayOutputStream.toByteArray();
                    final InputStream globalInput = new ByteArrayInputStream(fileBytes);

                    ByteArrayOutputStream GlobalOutput = new ByteArrayOutputStream();

                    int bytesRead = 0;
                    byte[] buffer = new byte[1024];
                    while ((bytesRead = globalInput.read(buffer)) != -1) {
                        GlobalOutput.write(buffer, 0, bytesRead);
                    }

                    byte[] bytesResult = GlobalOutput.toByteArray();

                    //stream to file
                    try (FileOutputStream fileOutputStream = new FileOutputStream(fd.getFileDescriptor())) {
                        fileOutputStream.write(bytesResult);
                    }

                    globalInput.close();
                    fd.close();

                    activity.getContentResolver().update(image, contentValue, null, null);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    FileUtils.closeQuietly(fd);
                }

                // Runs after the write attempt whether or not it succeeded, which makes the row
                // visible.
                contentValue.clear();
                contentValue.put(MediaStore.Images.Media.IS_PENDING, 0);
                activity.getContentResolver().update(image, contentValue, null, null);
            } else {
                // Before Q, a gallery-mode capture already lies in public DCIM, so scanning it is
                // enough to list it.
                MediaScannerConnection.scanFile(activity, new String[]{this.m_ImageFilePath}, new String[]{"image/jpeg", "image/png"}, null);
            }
        }

        private void imageProcessingMemoryError() {
            // Decode, memory and save failures in the task all report this same 8003 code.
            cameraWeakReference.get().errorSend("8003", "IO Exception File Memory Error");
        }
    }
}
