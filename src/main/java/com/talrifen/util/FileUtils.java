package com.talrifen.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers of the device services: capture files, URI to path, EXIF, streams and the media
 * store.
 */
public final class FileUtils {

    private static final String LOG_TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * Creates an empty file for a capture app to write into, in the app's external files folder of
     * the given type (Environment.DIRECTORY_PICTURES, ...), named after the current time plus a
     * unique number, e.g. "20240131_235959_8127735.jpg". The folder is the one the app's
     * FileProvider shares.
     */
    public static File createMediaFile(Context context, String dirType, String ext) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = context.getExternalFilesDir(dirType);
        if (storageDir == null) {
            throw new IOException("No storage for " + dirType);
        }
        storageDir.mkdirs();
        return File.createTempFile(timeStamp + "_", "." + ext, storageDir);
    }

    /**
     * Deletes a temporary media file, and its media store entry if it was ever scanned in.
     */
    public static void tempMediaFileDelete(Context context, String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        try {
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            Log.w(LOG_TAG, "tempMediaFileDelete : " + e);
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes a capture file that nothing was written into, e.g. when the user picked a file
     * instead of taking a picture.
     */
    public static void tempMediaFileDeleteIfZeroSize(Context context, String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        File file = new File(path);
        if (file.exists() && file.length() == 0) {
            tempMediaFileDelete(context, path);
        }
    }

    /**
     * The file system path behind a URI: the path of a file URI, the path that a document (or a
     * document tree) of the external storage, downloads or media providers stands for, and the
     * media store's DATA column of other content URIs. Null when the URI names no file.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }

        String documentId = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            documentId = DocumentsContract.getDocumentId(uri);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DocumentsContract.isTreeUri(uri)) {
            documentId = DocumentsContract.getTreeDocumentId(uri);
        }
        if (documentId == null) {
            return getDataColumn(context, uri, null, null);
        }

        String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority)) {
            // "primary:Download/a.txt", or "<volume id>:<path>" on another volume.
            String[] split = documentId.split(":", 2);
            String path = split.length > 1 ? split[1] : "";
            String root = "primary".equalsIgnoreCase(split[0])
                    ? Environment.getExternalStorageDirectory().getAbsolutePath()
                    : "/storage/" + split[0];
            return path.length() == 0 ? root : root + "/" + path;
        }
        if ("com.android.providers.downloads.documents".equals(authority)) {
            // "raw:/storage/emulated/0/Download/a.txt", or the number of a download.
            if (documentId.startsWith("raw:")) {
                return documentId.substring(4);
            }
            try {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                return getDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if ("com.android.providers.media.documents".equals(authority)) {
            // "image:42", "video:42" or "audio:42".
            String[] split = documentId.split(":", 2);
            Uri contentUri;
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                return null;
            }
            return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split.length > 1 ? split[1] : ""});
        }
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "getDataColumn(" + uri + ") : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Copies what the URI holds into the file at destPath, replacing it.
     */
    public static void FileCopyFromUriToExtDir(Context context, Uri uri, String destPath) {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(destPath)) {
            if (in == null) {
                throw new IOException("no stream for " + uri);
            }
            copy(in, out);
        } catch (IOException e) {
            Log.e(LOG_TAG, "FileCopyFromUriToExtDir failed.", e);
            new File(destPath).delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }

    /**
     * The rotation in degrees (0, 90, 180 or 270) that the image's EXIF orientation asks for; 0
     * when the file has none or cannot be read.
     */
    public static int getExifOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "getExifOrientation : " + e);
            return 0;
        }
    }

    /**
     * Null when the file cannot be opened.
     */
    public static InputStream getInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            Log.e(LOG_TAG, "getInputStream : " + e);
            return null;
        }
    }

    public static void closeQuietly(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.w(LOG_TAG, "closeQuietly : " + e);
        }
    }

    public static byte[] getBytesFromFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * True for the encoding types "jpg" and "jpeg", in any case; every other type is saved as PNG.
     */
    public static boolean isJpegType(String type) {
        return type != null && (type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg"));
    }

    /**
     * Makes the file readable by every process, e.g. the media server that plays it.
     */
    public static void chmod(String path) {
        new File(path).setReadable(true, false);
    }

    /**
     * Puts a copy of the file into the shared media store, so that the gallery and other apps see
     * it: mediaType 1 among the images, 2 among the videos, 3 among the audio files. Before
     * Android Q the file is only scanned in where it is.
     */
    public static void saveMediaStore(Context context, String source, int mediaType) {
        File file = new File(source);
        if (!file.isFile()) {
            Log.e(LOG_TAG, "saveMediaStore : no file " + source);
            return;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
            return;
        }

        Uri collection;
        String relativePath;
        if (mediaType == 2) {
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            relativePath = Environment.DIRECTORY_MOVIES;
        } else if (mediaType == 3) {
            collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            relativePath = Environment.DIRECTORY_MUSIC;
        } else {
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            relativePath = Environment.DIRECTORY_PICTURES;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri item = context.getContentResolver().insert(collection, values);
        if (item == null) {
            Log.e(LOG_TAG, "saveMediaStore : media store refused " + source);
            return;
        }
        try (InputStream in = new FileInputStream(file);
             OutputStream out = context.getContentResolver().openOutputStream(item)) {
            if (out == null) {
                throw new IOException("no stream for " + item);
            }
            copy(in, out);
        } catch (Exception e) {
            Log.e(LOG_TAG, "saveMediaStore failed.", e);
            context.getContentResolver().delete(item, null, null);
            return;
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        context.getContentResolver().update(item, values, null, null);
    }

    /**
     * Makes link a symbolic link to target.
     */
    public static void createSymbolicLink(String link, String target) throws IOException {
        Files.createSymbolicLink(Paths.get(link), Paths.get(target));
    }
}
