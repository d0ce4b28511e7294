/*
 * Downloads a URL into storePath/fileName on a background thread and can resume a partial file,
 * recording progress, speed, state and error text on the shared DownloadBean. The length of an
 * existing file becomes the Range start and new bytes are appended, while a plain 200 reply
 * restarts from zero. Progress goes out at most about once a second and reaches the listener on
 * the UI thread through onProgressUpdate. Completion marks the bean DOWNLOADED or ERROR, an
 * optional MD5 check can turn a finished transfer into an error, and cancelling stops the loop and
 * reports a pause.
 */
package com.gy.utils.download;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.gy.utils.security.MD5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BreakPointDownloadTask extends AsyncTask<Void, Integer, Boolean> {

    private DownloadBean bean;
    private OnDownloadListener listener;

    /**
     * The listener may be null; every callback checks it first.
     */
    public BreakPointDownloadTask(DownloadBean bean, OnDownloadListener listener) {
        this.bean = bean;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A missing url, directory or file name fails before any file or network work, and
        // onPostExecute then reports it as an error.
        if (TextUtils.isEmpty(bean.url) || TextUtils.isEmpty(bean.storePath) || TextUtils.isEmpty(bean.fileName)) {
            bean.extraMsg = DownloadErrorType.PARAM_ERROR;
            return false;
        }

        try {
            File storeDir = new File(bean.storePath);
            // Work goes on only if the directory already exists or can be created.
            if ((storeDir.exists() && storeDir.isDirectory()) || storeDir.mkdirs()) {
                URL url = new URL(this.bean.url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);

                File saveFile = new File(storeDir, this.bean.fileName);
                // This is the resume point: an existing 4096-byte file gives the header
                // "bytes=4096-".
                if (saveFile.exists() && !(saveFile.isDirectory())) {
                    //如果文件已存在, 直接设置已下载长度
                    this.bean.storedLen = (int) saveFile.length();
                } else {
                    this.bean.storedLen = 0;
                }

                conn.setRequestMethod("GET");
                conn.setRequestProperty("Range", "bytes=" + this.bean.storedLen + "-");
                // The reported length covers only the requested range, so the stored bytes are
                // added back: 6000 remaining plus 4096 stored gives 10096.
                this.bean.contentLen = conn.getContentLength() + this.bean.storedLen;

                int code = conn.getResponseCode();
                // Any status below 400 goes on to read the body; 400 and above records
                // CONNECT_FAIL.
                if (code < 400) {
                    // 200 instead of 206: the server ignored the Range and sends the whole file.
                    if (code == HttpURLConnection.HTTP_OK) {
                        // The reported length already covers the whole file, so the stored part is
                        // taken back out and the count restarts at zero.
                        this.bean.contentLen -= this.bean.storedLen;
                        this.bean.storedLen = 0;
                    }
                    this.bean.lastMordify = System.currentTimeMillis() + "";
                    this.bean.state = DownloadState.DOWNLOADING;
                    // Append mode, so new bytes follow the partial file; a whole file replaces it.
                    FileOutputStream out = new FileOutputStream(saveFile, this.bean.storedLen > 0);
                    InputStream is = conn.getInputStream();
                    byte[] buff = new byte[1024];
                    int len;
                    long timeTemp = 0;
                    // These hold the byte count and time of the last report; timeTemp starts at 0,
                    // so the first chunk always reports.
                    int lengthTemp = this.bean.storedLen;

                    if (listener != null) {
                        // This callback runs on the background thread, unlike the other callbacks.
                        listener.onDownloadStart(this.bean);
                    }

                    // Cancellation is checked before each read, and the partial file stays on disk
                    // for a later resume.
                    while (!isCancelled() && (len = is.read(buff)) > 0) {
                        out.write(buff, 0, len);
                        this.bean.storedLen += len;

                        // For example, 150000 new bytes over 1500 ms gives a speed of 100000 B/s.
                        long currentTime = System.currentTimeMillis();
                        //每秒最多回调一次进度
                        if (currentTime - timeTemp > 1000) {
                            //下载速度(B/s)
                            this.bean.downSpeed = (int) ((this.bean.storedLen - lengthTemp) / (1.0f * (currentTime - timeTemp) / 1000));

                            lengthTemp = this.bean.storedLen;
                            timeTemp = currentTime;
                            // The published value is not read; onProgressUpdate passes the bean
                            // instead.
                            publishProgress(this.bean.storedLen);
                        }
                    }
                    //防止缺少余量0~1000
                    publishProgress(this.bean.storedLen);

                    is.close();
                    out.close();
                    conn.disconnect();

                    // The check is skipped when md5 is empty or the text "null"; a mismatch leaves
                    // the file in place.
                    if(!TextUtils.isEmpty(bean.md5) && !"null".equals(bean.md5)) {
                        String fileMD5 = MD5Utils.getFileMD5(saveFile);
                        if (!bean.md5.equals(fileMD5)) {
                            bean.extraMsg = DownloadErrorType.MD5_NOT_MATCH;
                            return false;
                        }
                    }
                    return true;
                } else {
                    bean.extraMsg = DownloadErrorType.CONNECT_FAIL;
                }

            } else {
                bean.extraMsg = DownloadErrorType.FILE_CREATE_FAIL;
            }
        } catch (IOException e) {
            // Any I/O failure, including a 30-second timeout, is reported as CONNECT_FAIL.
            bean.extraMsg = DownloadErrorType.CONNECT_FAIL;
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            listener.onDownloadProgress(bean);
        }
    }

    /**
     * The final state is set before the listener is notified.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success) {
            bean.state = DownloadState.DOWNLOADED;
            if (listener != null) {
                listener.onDownloadFinished(bean);
            }
        } else {
            bean.state = DownloadState.ERROR;
            if (listener != null) {
                listener.onDownloadError(bean);
            }
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, and the bean's state is left
     * unchanged.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null) {
            listener.onDownloadPause(bean);
        }
    }
}
