/*
 * Downloads a zip over HTTP into a local folder and unpacks it there, as an AsyncTask started with
 * execute(folder, zipUrl). onPreExecute shows a horizontal progress dialog. doInBackground streams
 * the file to disk while publishing percent progress, then extracts the entries. onPostExecute
 * closes the dialog. The result string is "ok" or "fail". The finally block deletes the zip file,
 * so only the extracted files are left.
 */
package com.calnovia.mfcm.ocr;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * OCR 데이터 zip 을 내려받아 폴더에 푼다 (selvy.zip -> roms/ ...).
 * execute(폴더, zip URL). 결과는 onPostExecute 로: 성공 "ok", 실패 "fail".
 */
public class AsyncZipDownload extends AsyncTask<String, Integer, String> {

	private static final String LOG_TAG = "AsyncZipDownload";

	private Context mContext;
	private ProgressDialog mDlg;

	public AsyncZipDownload(Context context) {
		this.mContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// If the dialog cannot be shown, for example because the context cannot host a window, the
		// task still runs. mDlg is then null, and onProgressUpdate and onPostExecute both check
		// for that.
		try {
			mDlg = new ProgressDialog(mContext);
			mDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDlg.setMessage("OCR 데이터 다운로드 중...");
			mDlg.setCancelable(false);
			mDlg.show();
		} catch (Exception e) {
			mDlg = null;
			Log.d(LOG_TAG, "progress dialog : " + e.getMessage());
		}
	}

	@Override
	protected String doInBackground(String... params) {
		String localDir = params[0];
		String zipUrl = params[1];
		HttpURLConnection conn = null;
		File zipFile = null;

		try {
			conn = (HttpURLConnection) new URL(zipUrl).openConnection();
			// Only connecting is limited to 10 seconds; reading the body has no timeout set here.
			// getResponseCode below is what sends the request.
			conn.setConnectTimeout(10000);
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Log.d(LOG_TAG, zipUrl + " : HTTP " + responseCode);
				return "fail";
			}

			File dir = new File(localDir);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}

			// 내려받기
			zipFile = new File(dir, new File(new URL(zipUrl).getPath()).getName());
			// This is -1 when the server sends no length. In that case no progress is published
			// and the completeness check below is skipped.
			int size = conn.getContentLength();
			int downloaded = 0;
			try (InputStream in = new BufferedInputStream(conn.getInputStream());
				 OutputStream out = new FileOutputStream(zipFile)) {
				byte[] buf = new byte[8192];
				int read;
				while ((read = in.read(buf)) != -1) {
					out.write(buf, 0, read);
					downloaded += read;
					if (size > 0) {
						// The product is computed as a long so large files don't overflow an int.
						// For example, 10,000,000 of 40,000,000 bytes gives 1,000,000,000 /
						// 40,000,000 = 25 percent.
						publishProgress((int) (downloaded * 100L / size));
					}
				}
			}
			// A body shorter than announced counts as failure, so a truncated zip is never
			// unpacked.
			if (size > 0 && downloaded != size) {
				Log.d(LOG_TAG, zipUrl + " : " + downloaded + " of " + size + " bytes");
				return "fail";
			}

			// 풀기
			String dirPath = dir.getCanonicalPath() + File.separator;
			try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
				ZipEntry entry;
				byte[] buf = new byte[8192];
				while ((entry = zin.getNextEntry()) != null) {
					File file = new File(dir, entry.getName());
					// dirPath ends with a separator, so a sibling folder sharing the prefix (roms2
					// beside roms) does not match. Entries whose canonical path leaves the folder,
					// such as names containing "../", are skipped.
					if (!file.getCanonicalPath().startsWith(dirPath)) {
						continue;
					}
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					// Parent folders are created here because an archive may list a file without a
					// separate directory entry.
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						int read;
						// zin.read returns -1 at the end of the current entry, not the whole
						// archive. The loop then moves on with getNextEntry.
						while ((read = zin.read(buf)) != -1) {
							out.write(buf, 0, read);
						}
					}
				}
			}
			return "ok";
		} catch (Exception e) {
			Log.d(LOG_TAG, zipUrl + " : " + e);
			return "fail";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (zipFile != null) {
				zipFile.delete();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mDlg != null) {
			mDlg.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (mDlg != null && mDlg.isShowing()) {
			mDlg.dismiss();
		}
	}
}
