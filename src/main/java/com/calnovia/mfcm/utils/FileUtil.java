/*
 * Turns a Uri into a readable local file path, and finds free file names. getLocalPath returns
 * file: paths as they are. For media documents it looks up the DATA column by type and id, and for
 * other content Uris it asks for DATA directly. When no readable path comes back, it copies the
 * content into the cache folder. rename claims a free name by creating the file, adding _1, _2 and
 * so on before the extension.
 */
package com.calnovia.mfcm.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 파일 경로와 이름 도우미
 */
public class FileUtil {

	/**
	 * Uri(file:, content:, 미디어 문서)가 가리키는 파일의 로컬 경로.
	 * 읽을 수 있는 경로가 없는 content 는 캐시 폴더에 원래 이름으로 복사해 그 경로를 돌려준다.
	 */
	public static String getLocalPath(Context context, Uri uri) throws IOException {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}

		String path;
		if (DocumentsContract.isDocumentUri(context, uri) && "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// A media document id has the form type:id, for example "image:42". Any type other
			// than video or audio is looked up in the images table.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			if ("video".equals(split[0])) {
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else if ("audio".equals(split[0])) {
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
			path = getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
		} else {
			path = getDataColumn(context, uri, null, null);
		}

		// The DATA column can name a file this app cannot read. Such a path is not returned; the
		// content is copied instead.
		if (path != null && new File(path).canRead()) {
			return path;
		}
		return copyToCache(context, uri);
	}

	/**
	 * file 을 새로 만들어 그 이름을 차지한다. 같은 이름이 있으면 "이름_1.확장자", "이름_2.확장자" ... 중 처음 비어 있는 이름으로 만든다.
	 */
	public static File rename(File file) throws IOException {
		// createNewFile returns false when the name exists. Creating the file is therefore both
		// the check and the claim, with no gap between them.
		if (file.createNewFile()) {
			return file;
		}

		String name = file.getName();
		// For example, "photo.jpg" gives body "photo" and extension ".jpg", so the first try is
		// "photo_1.jpg". "README" has no dot and becomes "README_1".
		int dot = name.lastIndexOf('.');
		String body = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? "" : name.substring(dot);

		// The loop has no upper bound. It ends when a name is free, or when createNewFile throws.
		for (int count = 1; ; count++) {
			File newFile = new File(file.getParent(), body + "_" + count + ext);
			if (newFile.createNewFile()) {
				return newFile;
			}
		}
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String[] projection = {MediaStore.MediaColumns.DATA};
		try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				// getColumnIndex returns -1 when the provider leaves the column out of its cursor.
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			// 이 열이 없는 공급자: 복사해서 쓴다
		}
		return null;
	}

	private static String copyToCache(Context context, Uri uri) throws IOException {
		String name = null;
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			// 이름을 알려주지 않는 공급자
		}
		if (name == null) {
			// Used when the provider gives no display name.
			name = uri.getLastPathSegment();
		}

		// Only the last path segment of the name is kept, so the copy stays directly in the cache
		// folder. A later copy with the same name overwrites the earlier one.
		File file = new File(context.getCacheDir(), new File(name).getName());
		try (InputStream in = context.getContentResolver().openInputStream(uri);
			 OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int read;
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
		}
		return file.getAbsolutePath();
	}
}
