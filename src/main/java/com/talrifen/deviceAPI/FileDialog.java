/*
 * Bridges a script-side "open" request to Android's system pickers and reports the chosen paths
 * back as a "_onclose" device event. execute checks permissions first. Once they are held, either
 * directly or through onPermissionGranted, executeFileDialog reads the mode, MIME filter and file
 * name from the JSON args, makes this object the main activity's file-dialog delegate and starts a
 * picker for a result. For LOAD and MULTILOAD it also pre-creates photo and video files and offers
 * camera and camcorder capture in a chooser. mReason and the two capture paths are set at launch
 * and read in onActivityResult, so a new dialog overwrites the state of one still open.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.talrifen.TalrifenActivity;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDialog extends TalrifenPlugin implements FileDialogDelegate {

	//open mode
	public static int LOAD        = 1;
	public static int SAVE        = 2;
	public static int MULTILOAD   = 3;
	public static int SELFOLDER   = 4;

	private static final String LOG_TAG = "FileDialog";
	/**
	 * Absolute paths of the files pre-created as camera and camcorder output; cleared when the
	 * current dialog offers no capture.
	 */
	private String mPhotoFullPath = "";
	private String mVideoFullPath = "";
	
	/**
	 * Open mode of the dialog last launched, kept so the result is read the right way; 0 until the
	 * first launch.
	 */
	private int mReason;
	
	public FileDialog(String objectId) {
		super(objectId);
		mReason = 0;
	}
	
	public Activity getActivity() {
		return getManager().getActivity();
	}

	@Override
	public void init(JSONObject parameters) {
	}

	@Override
	public void release(JSONObject parameters) {
	}
	
	@Override
	public void execute(String command, JSONObject args) {
		// Permissions are checked on every call. When they are missing, the request is started on
		// the UI thread and nothing opens now; onPermissionGranted runs the same dialog path with
		// its args.
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(this.getClass());
		if(!permissionManager.hasPermissions()) {
			permissionManager.permissionrunUiThread();
		} else {
			executeFileDialog(args);
		}
	}
	
	@Override
	public TalrifenPluginManager getManager() {
		return super.getManager();
	}
	
	@Override
	public void onPermissionGranted(JSONObject args) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		executeFileDialog(args);
	}

	private void executeFileDialog(JSONObject args) {
		// Only method "open" is handled; any other method, or args without "method", are ignored
		// with no event sent.
		if (!isValidMethod(args)) {
			return;
		}

		// set callback
		TalrifenActivity activity = this.getApplication().getMainActivity();
		activity.setFileDialogDelegate(this);

		Intent i = null;
		int openMode = getOpenMode(args);
		mReason = openMode;
		if (openMode == LOAD) {
			i = new Intent(Intent.ACTION_GET_CONTENT);

			String accept = getAccept(args);
			i.setType(accept);

		} else if (openMode == SAVE) {
			// SAVE asks the user to create a new plain-text document, with strFileName pre-filled
			// as its title.
			i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TITLE, getFilename(args));
		} else if (openMode == MULTILOAD) {
			i = new Intent(Intent.ACTION_GET_CONTENT);
			i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

			String accept = getAccept(args);
			i.setType(accept);
		} else if (openMode == SELFOLDER) {
			// SELFOLDER gets back a tree URI, which prepareSingleResult turns into a folder path.
			i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		}

		if (openMode == LOAD || openMode == MULTILOAD) {
			Intent imageCalIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Intent videoCalIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

			// ACTION_IMAGE_CATUREエントを利用時には前提として写真ファイルを保存するための専用のファイルが必要
			// 呼び出し後の写真ファイルパスをコールバック
			File photoFile = null;
			File videoFile = null;
			Uri photoUri = null;
			Uri videoUri = null;

			// Both capture targets are created up front because each capture intent needs
			// EXTRA_OUTPUT before the chooser opens.
			try {
				photoFile = FileUtils.createMediaFile(activity, Environment.DIRECTORY_PICTURES, "jpg");
				videoFile = FileUtils.createMediaFile(activity, Environment.DIRECTORY_MOVIES, "mp4");
				mPhotoFullPath = photoFile.getAbsolutePath();
				mVideoFullPath = videoFile.getAbsolutePath();
			}
			catch (IOException ex) {
				Log.e(LOG_TAG, "media file creation error [" + ex.toString() + "]");
				if (photoFile != null) {
					FileUtils.tempMediaFileDeleteIfZeroSize(activity, photoFile.getAbsolutePath());
				}
				this.clearOutputFileName();
				activity.startActivityForResult(i, Constant.FILEDIALOG_REQUESTCODE);
				return;
			}

			if( Build.VERSION.SDK_INT >= 24) {
				// content://から始まるURIを取得　SDK24以上から必要
				photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
				videoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", videoFile);
			} else {
				photoUri = Uri.fromFile(photoFile);
				videoUri = Uri.fromFile(videoFile);
			}
			imageCalIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			videoCalIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);

			Intent intent = new Intent(Intent.ACTION_CHOOSER);
			// The camera and camcorder intents appear as extra entries beside the file picker in
			// the chooser.
			intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{imageCalIntent, videoCalIntent});
			intent.putExtra(Intent.EXTRA_INTENT, i);

			activity.startActivityForResult(intent, Constant.FILEDIALOG_REQUESTCODE);
		} else {
			// SAVE and SELFOLDER offer no capture, so earlier capture paths are cleared before
			// launching.
			this.clearOutputFileName();

			activity.startActivityForResult(i, Constant.FILEDIALOG_REQUESTCODE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Capture files the user never recorded into are still zero bytes, and deleting them first
		// means isCameraResult and isCamcorderResult only see real captures. Result codes other
		// than OK or CANCELED send no event.
		FileUtils.tempMediaFileDeleteIfZeroSize(this.getActivity(), mPhotoFullPath);
		FileUtils.tempMediaFileDeleteIfZeroSize(this.getActivity(), mVideoFullPath);
		
		if (resultCode == Activity.RESULT_OK) {
			// Only ClipData with two or more items takes the multi path; a single ClipData item is
			// handled by prepareSingleResult.
			sendResult(isMultiSelected(data) ? prepareMultiResult(data) : prepareSingleResult(data));
		} else if (resultCode == Activity.RESULT_CANCELED) {
			sendNoItemResult();
		}
    }

	private boolean isValidMethod(JSONObject parameters) {
		try {
			String method = parameters.getString("method");
			if (method.equals("open")) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG,"param parsing error [" + e.toString() + "]" );
			e.printStackTrace();
		}
		return false;
	}

	private int getOpenMode(JSONObject parameters) {
		try {
			JSONObject params = parameters.getJSONObject("params");
			// A missing "params" or "constOpenMode" falls back to LOAD.
			return params.getInt("constOpenMode");
		} catch (JSONException e) {
			Log.e(LOG_TAG,"param parsing error [" + e.toString() + "]" );
			e.printStackTrace();
		}
		return LOAD; //default
	}

	private String getFilename(JSONObject parameters) {
		try {
			JSONObject params = parameters.getJSONObject("params");
			return params.getString("strFileName");
		} catch (JSONException e) {
			Log.e(LOG_TAG,"param parsing error [" + e.toString() + "]" );
			e.printStackTrace();
		}
		return "";
	}

	private String getAccept(JSONObject parameters) {
        String accept = "*/*";
        try {
            JSONObject params = parameters.getJSONObject("params");
            accept = params.getString("accept").length() > 0 ? params.getString("accept") : "*/*";
        } catch (JSONException e) {
            Log.e(LOG_TAG,"param parsing error [" + e.toString() + "]" );
            e.printStackTrace();
        }
		return accept;
	}
	
	/**
	 * True only when the pre-created photo file has received data.
	 */
	private boolean isCameraResult() {
		File file = new File(mPhotoFullPath);
		return file.exists() && file.length() > 0;
	}

	private boolean isCamcorderResult() {
		File file = new File(mVideoFullPath);
		return file.exists() && file.length() > 0;
	}

	private boolean isMultiSelected(Intent data) {
		return (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 1);
	}
	
	private void clearOutputFileName() {
		mPhotoFullPath = "";
		mVideoFullPath = "";
	}
	
	private List<String> prepareSingleResult(Intent data) {
		List<String> files = new ArrayList<String>();
		String fullpath = null;

		// A non-empty capture file takes priority over any URI in the returned Intent.
		if (isCameraResult()) {
			fullpath = mPhotoFullPath;
		} else if (isCamcorderResult()) {
			fullpath = mVideoFullPath;
		} else {
			TalrifenActivity activity = this.getApplication().getMainActivity();
			Uri uri = data.getData();
			if (mReason == SELFOLDER) {
				// The tree URI is turned into the URI of the tree's root document before it is
				// resolved to a path.
				Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
				if (isSelectedDownloadsInLeftDrawer(docUri)) {
					// The trailing "/" makes getPath in sendResult return the folder itself, e.g.
					// "/a/b/" gives path "/a/b".
					fullpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
				} else {
					fullpath = FileUtils.getFilePath(activity, docUri);
					fullpath = (fullpath == null) ? null : fullpath + "/";
				}
			} else {
				// A selection may arrive only in ClipData. With neither data nor ClipData, an
				// empty list is returned and sendResult then sends an empty JSON object.
				if (uri == null) {
					ClipData clipData = data.getClipData();
					if (clipData == null) {
						return files;
					}
					if (clipData.getItemCount() == 1) {
						uri = data.getClipData().getItemAt(0).getUri();
					}
				}
				fullpath = FileUtils.getFilePath(activity, uri);
			}
		}
		// An unresolvable URI is reported as an empty path rather than dropped, so the list keeps
		// one entry.
		files.add(fullpath == null ? "" : fullpath);
		return files;
	}
	
	private List<String> prepareMultiResult(Intent data) {
    	List <String> files = new ArrayList<String>();
		ClipData clipData = data.getClipData();

		if (clipData == null) {
			return files;
		}
		
		// Each item's URI is resolved on its own, and failures become "", so entries stay in
		// selection order.
		for (int i = 0; i < clipData.getItemCount(); i++) {
			Uri uri  = clipData.getItemAt(i).getUri();	
			String fullpath  = FileUtils.getFilePath(this.getApplication().getMainActivity(), uri);
			fullpath = (fullpath == null) ? "" : fullpath;
			files.add(fullpath);
		}
		return files;
	}

	private void sendResult(List<String> fullpathlist) {
		JSONObject jsonObj = new JSONObject();
        JSONArray listFile = new JSONArray();
		// "reason" and "path" are rewritten on every pass, so they reflect the last entry. Each
		// non-folder entry is appended to virtualfiles, e.g. "/sdcard/Download/a.txt" gives
		// filename "a.txt" and path "/sdcard/Download".
		for (String fullpath : fullpathlist) {
			String fileName = getFileName(fullpath);
            String filePath = getPath(fullpath);
            try {
                jsonObj.put("reason", mReason);
                // Folder mode reports only the folder path with an empty virtualfiles; other modes
                // put "undefined" in the top-level path.
                jsonObj.put("path", (mReason == SELFOLDER) ? filePath : "undefined");
                if(mReason == SELFOLDER) {
                    jsonObj.put("virtualfiles","");
                } else {
                    JSONObject fileEntry = new JSONObject();
                    fileEntry.put("filename", fileName);
                    fileEntry.put("fullpath", fullpath);
                    fileEntry.put("path", filePath);
                    listFile.put(fileEntry);
                    jsonObj.put("virtualfiles", listFile);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}

		this.getApplication().sendDeviceEvent(this.getObjectId(), "_onclose", jsonObj.toString());
	}
	
	/**
	 * Returns the text after the last "/", the whole string when there is no "/", and "" for a
	 * path ending in "/".
	 */
	private String getFileName(String file) {
		return file.substring(file.lastIndexOf("/") + 1);
	}
	/**
	 * Returns the text before the last "/", or "" when the string has no "/".
	 */
	private String getPath(String file){
        int index = file.lastIndexOf("/");
        return (index < 0) ? "" : file.substring(0, index);
    }

	/**
	 * A cancel reports reason 0 whatever mode was open, with an empty path and file list.
	 */
	private void sendNoItemResult() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("reason", 0);
		    jsonObj.put("virtualfiles","");
			jsonObj.put("path","");
		} catch (JSONException e) {
		}
		this.getApplication().sendDeviceEvent(this.getObjectId(), "_onclose", jsonObj.toString());

	}
	
	/**
	 * Exact string match against the Downloads provider's tree URI for its root folder, which
	 * prepareSingleResult replaces with the public Downloads directory.
	 */
	private boolean isSelectedDownloadsInLeftDrawer(Uri uri) {
		String uriString = uri.toString();
		String modifiedUriString = "content://com.android.providers.downloads.documents/tree/downloads/document/downloads";
		return uriString.equals(modifiedUriString);
	}
}
