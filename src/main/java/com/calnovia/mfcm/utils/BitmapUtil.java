package com.calnovia.mfcm.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 이미지(Bitmap) 회전, 문자열(Base64) 변환, 파일 저장, EXIF 복사
 */
public class BitmapUtil {

	private static final String LOG_TAG = "BitmapUtil";

	/** 원본에서 저장본으로 옮기는 EXIF 태그 (크기와 방향은 저장본의 것이므로 옮기지 않는다) */
	private static final String[] EXIF_TAGS = {
			ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
			ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
			ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS,
			ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
			ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
			ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
			ExifInterface.TAG_GPS_PROCESSING_METHOD};

	/**
	 * EXIF 방향값(ExifInterface.ORIENTATION_*)대로 돌리거나 뒤집은 이미지를 돌려준다.
	 * 방향이 정상이거나 정해지지 않았으면 받은 이미지 그대로.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			default:
				return bitmap;
		}
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	/** 이미지를 quality(0~100)의 JPEG 으로 압축한 Base64 문자열 */
	public static String BitmapToString(Bitmap bitmap, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
	}

	/** 이미지가 메모리에서 차지하는 바이트 수 */
	public static long GetBitmapSize(Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	/** 이미지를 dir 폴더의 fileName 으로 저장 (.png 는 PNG, 그 밖은 JPEG) */
	public static void saveBitmapToFile(Bitmap bitmap, String dir, String fileName) throws IOException {
		File folder = new File(dir);
		if (!folder.isDirectory()) {
			folder.mkdirs();
		}
		Bitmap.CompressFormat format = fileName.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = new FileOutputStream(new File(folder, fileName));
		try {
			bitmap.compress(format, 100, out);
		} finally {
			out.close();
		}
	}

	/**
	 * 원본 이미지 파일의 EXIF(촬영일시, 기기, GPS 등)를 저장본에 옮긴다. 저장본은 이미 방향대로 돌려 저장했으므로 방향은 정상으로 둔다.
	 * EXIF 를 쓸 수 없는 파일이면 로그만 남긴다.
	 */
	public static void copyExif(String srcPath, String destPath) {
		try {
			ExifInterface src = new ExifInterface(srcPath);
			ExifInterface dest = new ExifInterface(destPath);
			for (String tag : EXIF_TAGS) {
				String value = src.getAttribute(tag);
				if (value != null) {
					dest.setAttribute(tag, value);
				}
			}
			dest.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
			dest.saveAttributes();
		} catch (Exception e) {
			Log.d(LOG_TAG, "copyExif " + srcPath + " -> " + destPath + " : " + e.getMessage());
		}
	}
}
