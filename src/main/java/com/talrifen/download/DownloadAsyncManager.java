/*
 * Runs the install or update of a TalrifenUpdateManager on a background thread and reports each
 * phase to an OnDownloadResultListener. Building the object starts the task at once. The listener
 * then gets onStart, then onDownloading for each progress event, then either onResult(0) or
 * onError(0, 0). Update-state events raised during the work go through publishProgress into
 * onProgressUpdate on the main thread.
 */
package com.talrifen.download;

import android.content.Context;
import android.os.AsyncTask;

import com.talrifen.TalrifenUpdateException;
import com.talrifen.TalrifenUpdateManager;
import com.talrifen.TalrifenUpdateResource;
import com.talrifen.TalrifenUpdateStateEvent;
import com.talrifen.TalrifenUpdateStateListener;
import com.talrifen.util.FirstExecution;
import com.talrifen.util.Log;

//install manager
public class DownloadAsyncManager extends AsyncTask<TalrifenUpdateManager, Object, Void> {

    private static final String LOG_TAG = "DownloadAsyncManager";
    /**
     * Read once at construction and passed as the total to onStart and to every onDownloading
     * call.
     */
    private final int resourceCount;
    /**
     * Starts at 1 and advances only when a decompress reaches 100. With three resources the
     * reported index goes 1, 2, 3.
     */
    private int count = 1;

    private OnDownloadResultListener mListener;
    private TalrifenUpdateManager mUpdateManager;
    private Context mContext;

    private boolean bError;

    public DownloadAsyncManager(Context context, TalrifenUpdateManager updateManager,
            OnDownloadResultListener listener) {
       
        mListener = listener;
        mUpdateManager = updateManager;
        mContext = context;
        bError = false;

        resourceCount = updateManager.getOutdatedResources().size(); 
        Log.e(LOG_TAG, "resourceCount : " + resourceCount);
        // Starts the task inside the constructor, so the object must be built on the main thread
        // and can run only once. resourceCount is set first because onPreExecute reads it.
        execute(mUpdateManager);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.e(LOG_TAG, "onPostExecute");
        super.onPostExecute(aVoid);
        // A failure is routed through onCancelled, so failure and cancellation both end in
        // onError(0, 0).
        if(bError)
        {
        	onCancelled();
        }
        else
        {
		    mListener.onResult(0);
        }
    }
    
    @Override
    protected void onProgressUpdate (Object... values) {
        Log.e(LOG_TAG, "onProgressUpdate");
        super.onProgressUpdate(values);
        
        if(bError)
        {
        	onCancelled();
        }
        else
        {
		    // Values are read in the order they were published: status, resource index, then stage
		    // name. This local count hides the field.
		    int flex = 0;
		    int status = (Integer) values[0];
		    int count = (Integer) values[1]; 
		    String stage = (String) values[2];
		    
		    mListener.onDownloading(flex, status, count, resourceCount, stage);
        }
    }
    @Override
    protected void onCancelled (){
    	super.onCancelled();
        mListener.onError(0, 0);
    }

    @Override
    protected void onPreExecute() {
        Log.e(LOG_TAG, "onPreExecute");
        super.onPreExecute();

        int flex = 0;


        mListener.onStart(flex, resourceCount);
    }

    @Override
    protected Void doInBackground(TalrifenUpdateManager... talrifenUpdateManagers) {

        Log.e(LOG_TAG, "doInBackground");

        mUpdateManager.addUpdateStateListener(new TalrifenUpdateStateListener() {
            @Override
            public void update(TalrifenUpdateStateEvent talrifenUpdateStateEvent) {

                TalrifenUpdateResource resource = talrifenUpdateStateEvent.getResource();
                TalrifenUpdateStateEvent.StateType type = talrifenUpdateStateEvent.getType();
                int status = talrifenUpdateStateEvent.getStatus();

                switch (type) {
                    case DOWNLOAD:
                        Log.d(LOG_TAG, "download (" + resource.getURL() + "), status = " + status);
                        publishProgress(status, count, "DOWNLOAD");
                        break;
                    case DECOMPRESS:
                        Log.d(LOG_TAG, "decompress (" + resource.getURL() + "), status = " + status);
                        // Only a finished decompress is published, and it is what moves on to the
                        // next resource index.
                        if(status == 100)
                        {
                            // The post-increment publishes the index of the finished resource, for
                            // example 1, then sets count to 2 for the next download.
                            publishProgress(status, count++, "DECOMPRESS");
                        }
                        break;
                    case SYNCHRONIZE:
                        Log.d(LOG_TAG, "synchronize , status = " + status);
                        break;
                        
                    case PROCESS:
                        Log.d(LOG_TAG, "progress, status = " + status);
                        break;
                }
            }
        });

        try {
            
            FirstExecution firstExeCheck = new FirstExecution(mContext);
            
            // Runs a full install on first execution, or when the engine's first-execution flag is
            // set and the update type is Asset. Otherwise it runs update().
            if(firstExeCheck.isFirstExe() || (firstExeCheck.getFirstExe_updateEngine() && mUpdateManager.getUpdatedType() == TalrifenUpdateManager.UpdatedType.Asset))
            {
                mUpdateManager.install();
            }
            else
            {
                mUpdateManager.update();
            }

        } catch (TalrifenUpdateException e) {
            // Only TalrifenUpdateException sets the error flag that onPostExecute reads.
            e.printStackTrace();
            bError = true;
        }

        return null;
    }
}
