/*
 * Callbacks through which the download task reports start, progress, success and failure.
 */
package com.talrifen.download;

//install manager
public interface OnDownloadResultListener {
    public void onStart(int flex, int filecount);
    public void onDownloading(int flex, int progress, int nIdx, int count, String strType);
    public void onResult(int result);
    public void onError(int flex, int err);
}
