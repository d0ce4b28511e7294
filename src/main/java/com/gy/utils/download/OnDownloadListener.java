/*
 * Callbacks the download task calls with the shared bean as it starts, progresses, finishes,
 * pauses or fails.
 */
package com.gy.utils.download;

public interface OnDownloadListener {
    void onDownloadStart(DownloadBean bean);
    void onDownloadProgress(DownloadBean bean);
    void onDownloadFinished(DownloadBean bean);
    void onDownloadPause(DownloadBean bean);
    void onDownloadError(DownloadBean bean);
    void onDownloadDelete(DownloadBean bean);
}
