/*
 * Integer state codes; the download task sets DOWNLOADING, DOWNLOADED and ERROR on the bean.
 */
package com.gy.utils.download;

public class DownloadState {
    public static final int WAITEING = 0;
    public static final int DOWNLOADING = 1;
    public static final int DOWNLOADED = 2;
    public static final int PAUSE = 3;
    public static final int ERROR = 4;
    public static final int DELETEED = 5;
}
