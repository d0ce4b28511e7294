package com.gy.utils.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.gy.utils.database.annotation.DBTable;

/**
 * One file to download: the url, where it goes (storePath/fileName) and its progress. The url
 * identifies the download. state takes the values of DownloadState.
 */
@DBTable(primaryKey = "url")
public class DownloadBean implements Parcelable {
    public String url;
    public int state;
    public String storePath;
    public String fileName;
    public String extraMsg;
    /** bytes in the local file */
    public int storedLen;
    /** bytes of the whole file */
    public int contentLen;
    /** when the last download of it started (ms) */
    public String lastMordify;
    /** bytes per second */
    public int downSpeed;
    /** expected md5 (hex) of the whole file; empty skips the check */
    public String md5;

    public DownloadBean() {
    }

    protected DownloadBean(Parcel in) {
        url = in.readString();
        state = in.readInt();
        storePath = in.readString();
        fileName = in.readString();
        extraMsg = in.readString();
        storedLen = in.readInt();
        contentLen = in.readInt();
        lastMordify = in.readString();
        downSpeed = in.readInt();
        md5 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(state);
        dest.writeString(storePath);
        dest.writeString(fileName);
        dest.writeString(extraMsg);
        dest.writeInt(storedLen);
        dest.writeInt(contentLen);
        dest.writeString(lastMordify);
        dest.writeInt(downSpeed);
        dest.writeString(md5);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadBean> CREATOR = new Creator<DownloadBean>() {
        @Override
        public DownloadBean createFromParcel(Parcel in) {
            return new DownloadBean(in);
        }

        @Override
        public DownloadBean[] newArray(int size) {
            return new DownloadBean[size];
        }
    };

    @Override
    public String toString() {
        return "DownloadBean{url=" + url + ", state=" + state + ", file=" + storePath + "/" + fileName
                + ", " + storedLen + "/" + contentLen + "}";
    }
}
