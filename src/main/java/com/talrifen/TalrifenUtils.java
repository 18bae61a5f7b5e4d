package com.talrifen;

import android.util.Base64;

import java.io.File;

/**
 * Path, file and Base64 helpers shared by the platform.
 */
public final class TalrifenUtils {

	private TalrifenUtils() {
	}

	/**
	 * Joins two path parts with exactly one "/" between them, e.g. "/data/app" and "a/b.txt" give
	 * "/data/app/a/b.txt". A scheme prefix stays intact: "file://" and "/data/app" give
	 * "file:///data/app". A null or empty part gives the other part.
	 */
	public static String completePath(String path, String child) {
		if (path == null || path.length() == 0) {
			return child;
		}
		if (child == null || child.length() == 0) {
			return path;
		}

		boolean pathEndsWithSlash = path.endsWith("/");
		boolean childStartsWithSlash = child.startsWith("/");

		if (pathEndsWithSlash && childStartsWithSlash) {
			if (path.endsWith("://")) {
				return path + child;
			}
			return path + child.substring(1);
		}
		if (!pathEndsWithSlash && !childStartsWithSlash) {
			return path + "/" + child;
		}
		return path + child;
	}

	public static void createDirectory(String path) {
		createDirectory(new File(path), true);
	}

	public static void createDirectory(File dir) {
		createDirectory(dir, true);
	}

	public static void createDirectory(String path, boolean recursive) {
		createDirectory(new File(path), recursive);
	}

	/**
	 * With recursive, the missing parent directories are made too; without it, only the last one.
	 */
	public static void createDirectory(File dir, boolean recursive) {
		if (dir.exists()) {
			return;
		}
		if (recursive) {
			dir.mkdirs();
		} else {
			dir.mkdir();
		}
	}

	public static void removeFile(String path) {
		removeFile(new File(path));
	}

	/**
	 * Deletes a file, or a directory with everything in it. A missing file is no error.
	 */
	public static void removeFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				removeFile(child);
			}
		}
		file.delete();
	}

	/**
	 * Makes the file, or the directory and everything in it, readable by every process (and the
	 * directories searchable), e.g. so that the package installer can read a downloaded engine.
	 */
	public static void changeFilePermission(String path) {
		File file = new File(path);
		file.setReadable(true, false);
		if (file.isDirectory()) {
			file.setExecutable(true, false);
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					changeFilePermission(child.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * The application key names a folder under the app's files, so every character that a file
	 * name cannot hold (path separators, wildcards, quotes, white space ...) becomes "_". A null
	 * key stays null.
	 */
	public static String buildValidKeyname(String keyName) {
		if (keyName == null) {
			return null;
		}
		return keyName.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
	}

	/**
	 * Base64 on one line, without line breaks, so that it can go into JSON as it is.
	 */
	public static byte[] encodeBase64(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}

	public static byte[] decodeBase64(byte[] data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
