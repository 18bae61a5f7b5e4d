/*
 * Handles DownloadManager broadcasts for the download that FileDownload enqueued most recently. It
 * ignores any other id and looks up the current status of that download. A failure sends "-1" and
 * a success with reason 0 sends "0", each with FileDownload's stored URL. Paused, pending and
 * running states are only logged. Both fields are static, so the most recent constructor call sets
 * them for every instance, and the FileDownload must already exist when the receiver is
 * constructed.
 */
package com.talrifen.component;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;

/**
 * Receives DownloadManager broadcasts for the latest FileDownload request and reports the result
 * to the Talrifen application as an "on_load" event.
 */
public class FileDownloadReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "FileDownloadReceiver";
    /**
     * Static and overwritten by each constructor call; onReceive uses its own parameter instead.
     */
    private static Context context;
    private static FileDownload filedownload;

    public FileDownloadReceiver(Context context)
    {
        this.context = context;
        // Captured once. If createInstance had not run yet, this stays null and onReceive does
        // nothing for this receiver.
        this.filedownload = FileDownload.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if((FileDownload.getInstance() != null) && (filedownload != null))
        {
            long lastedId = filedownload.getLastedId();
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(lastedId);

            // A missing extra gives -1. That matches only while nothing has been enqueued, and
            // then the query on id -1 finds no row and returns at the moveToFirst check.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.d(LOG_TAG, "id : " + id + " lastedId : " + lastedId);
            if(id != lastedId) {
                Log.e(LOG_TAG, "id not match");
                return;
            }

            // The query asks for the stored id rather than the broadcast id, and it has just been
            // checked that the two are equal.
            Cursor cursor = filedownload.getDownloadManager().query(query);
            if( cursor != null ) {
                if(!cursor.moveToFirst()) {
                    cursor.close();
                    return;
                }

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                String strErrMsg = null;

                Log.d(LOG_TAG, "download receive: status : " + status + " reason : " + reason);
                switch(status) {
                    // Every failure reason sends the same "-1" event; strErrMsg is used only in
                    // the log line.
                    case DownloadManager.STATUS_FAILED:
                        switch(reason)
                        {
                            case DownloadManager.ERROR_CANNOT_RESUME:
                                strErrMsg = "ERROR_CANNOT_RESUME";
                                break;
                            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                strErrMsg = "ERROR_DEVICE_NOT_FOUND";
                                break;
                            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                strErrMsg = "ERROR_FILE_ALREADY_EXISTS";
                                break;
                            case DownloadManager.ERROR_FILE_ERROR:
                                strErrMsg = "ERROR_FILE_ERROR";
                                break;
                            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                strErrMsg = "ERROR_HTTP_DATA_ERROR";
                                break;
                            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                strErrMsg = "ERROR_INSUFFICIENT_SPACE";
                                break;
                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                strErrMsg = "ERROR_TOO_MANY_REDIRECTS";
                                break;
                            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                strErrMsg = "ERROR_UNHANDLED_HTTP_CODE";
                                break;
                            case DownloadManager.ERROR_UNKNOWN:
                                strErrMsg = "ERROR_UNKNOWN";
                                break;
                            case 404:
                                strErrMsg = "ERROR_FIEL_NOT_FOUND";
                                break;
                        }

                        sendEvent("-1", filedownload.getUrl());

                        Log.d(LOG_TAG, "Download Failed[id: " + lastedId + "], Reason Errorcode : " + reason + " Errormsg : " + strErrMsg);
                        break;

                    case DownloadManager.STATUS_PAUSED:
                        Log.d(LOG_TAG, "Download Paused[id: " + lastedId + "], Reason: " + reason);
                        break;

                    case DownloadManager.STATUS_PENDING:
                        Log.d(LOG_TAG, "Download Pending[id: " + lastedId + "], Reason: " + reason);
                        break;

                    case DownloadManager.STATUS_RUNNING:
                        Log.d(LOG_TAG, "Download Running[id: " + lastedId + "], Reason: " + reason);
                        break;

                    case DownloadManager.STATUS_SUCCESSFUL:
                        // A success is reported only when the reason column is 0; any other reason
                        // sends no event.
                        if(reason == 0) {
                            if(Build.VERSION.SDK_INT >= 11) {
                                Log.d(LOG_TAG, "Download completed. " + " uri : " + filedownload.getDownloadManager().getUriForDownloadedFile(lastedId).toString());
                            }

                            sendEvent("0", filedownload.getUrl());
                        }
                        break;
                }

                // Closed after every status branch; the only early exit, an empty cursor, closes
                // it before returning.
                cursor.close();
            }
        }
    }

    /**
     * Posts an "on_load" event with the code "0" for success or "-1" for failure, plus the
     * requested URL, to the main application.
     */
    private void sendEvent(String strErrCode, String url)
    {
        TalrifenApplication nexacroapplication = Talrifen.getInstance().getMainApplication();
        nexacroapplication.sendFileUpDownEvent("on_load", strErrCode, url);
    }
}
