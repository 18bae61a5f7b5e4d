/*
 * Wraps one commons-net FTPClient, held in mFTPClient. ftpConnect creates it and must succeed
 * before ftpUploadFile, ftpGetFileList or ftpDisconnect, which all use that client. Each
 * ftpConnect replaces the client with a new one. Failures are logged and returned as false or an
 * empty array rather than thrown. The static helpers split file names and copy local files; they
 * never touch the client.
 */
package com.calnovia.mfcm.utils;

import android.content.Context;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * FTP 서버 접속, 업로드, 목록 조회 (commons-net FTPClient) 와 파일 이름/복사 도우미
 */
public class FtpUtil {

	private static final String LOG_TAG = "FtpUtil";

	private FTPClient mFTPClient = null;

	/** 접속하고 로그인한다. 로그인까지 되면 true */
	public boolean ftpConnect(String host, String username, String password, int port) {
		try {
			mFTPClient = new FTPClient();
			mFTPClient.connect(host, port);

			// connect succeeds as soon as the socket opens, even if the server then refuses. The
			// greeting's reply code therefore decides, and only a 2xx reply goes on to login.
			if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
				boolean status = mFTPClient.login(username, password);
				if (!status) {
					mFTPClient.disconnect();
					return false;
				}
				// Binary type keeps file bytes unchanged instead of converting line endings.
				// Passive mode makes the client open the data connections for transfers and
				// listings.
				mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
				mFTPClient.enterLocalPassiveMode();
				return status;
			}
			mFTPClient.disconnect();
		} catch (Exception e) {
			Log.d(LOG_TAG, "ftpConnect " + host + ":" + port + " : " + e.getMessage());
			try {
				// Closes a socket that stayed open after a failure partway through, such as an
				// exception during login.
				if (mFTPClient != null && mFTPClient.isConnected()) {
					mFTPClient.disconnect();
				}
			} catch (IOException ignored) {
			}
		}
		return false;
	}

	public boolean ftpDisconnect(Context context) {
		try {
			mFTPClient.logout();
			mFTPClient.disconnect();
			return true;
		} catch (Exception e) {
			Log.d(LOG_TAG, "ftpDisconnect : " + e.getMessage());
		}
		return false;
	}

	/** 로컬 파일 srcFilePath 를 서버의 desDirectory 폴더에 desFileName 으로 올린다 */
	public boolean ftpUploadFile(Context context, String srcFilePath, String desFileName, String desDirectory) {
		try (FileInputStream in = new FileInputStream(srcFilePath)) {
			// A missing folder makes changeWorkingDirectory return false, so nothing is uploaded
			// and false is returned. The working directory stays changed for later calls on this
			// client.
			if (mFTPClient.changeWorkingDirectory(desDirectory)) {
				return mFTPClient.storeFile(desFileName, in);
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "ftpUploadFile " + srcFilePath + " : " + e.getMessage());
		}
		return false;
	}

	/** 서버 dir 폴더의 파일 이름 목록. 조회하지 못하면 빈 목록 */
	public String[] ftpGetFileList(Context context, String dir) {
		try {
			// Only the bare names are copied out; sizes, dates and types of the entries are
			// dropped.
			FTPFile[] files = mFTPClient.listFiles(dir);
			String[] names = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				names[i] = files[i].getName();
			}
			return names;
		} catch (Exception e) {
			Log.d(LOG_TAG, "ftpGetFileList " + dir + " : " + e.getMessage());
		}
		return new String[0];
	}

	/** 확장자 (점 없이). 없으면 "" */
	public static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// A dot before the last slash belongs to a folder name. For example, "a.b/file" gives "",
		// and "photo.tar.gz" gives "gz".
		if (dot < 0 || dot < fileName.lastIndexOf('/')) {
			return "";
		}
		return fileName.substring(dot + 1);
	}

	/** 경로에서 파일 이름. removeExtension 이면 확장자(마지막 점부터)를 뗀다 */
	public static String getFileName(String path, boolean removeExtension) {
		// Without a slash, lastIndexOf returns -1, so the whole string is the name. For example,
		// "/sdcard/a/b.jpg" gives "b.jpg", or "b" when the extension is removed.
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (removeExtension) {
			int dot = name.lastIndexOf('.');
			if (dot >= 0) {
				name = name.substring(0, dot);
			}
		}
		return name;
	}

	/** src 의 내용을 dst 에 쓴다 */
	public static void copy(File src, File dst) throws IOException {
		// dst is created or overwritten; both streams are closed even when a write fails.
		try (InputStream in = new FileInputStream(src);
			 OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[8192];
			int read;
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
		}
	}
}
