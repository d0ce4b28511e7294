/*
 * Pairs a Track with a download-library DownloadBean so both can travel together through an
 * Android Parcel. writeToParcel and the Parcel constructor, which CREATOR calls, must handle the
 * two fields in the same order.
 */
package com.belnomex.bevatingting.beans.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnomex.bevatingting.beans.media.Track;
import com.gy.utils.download.DownloadBean;

public class DownloadingBeans implements Parcelable{

	public Track track ;
	public DownloadBean downloadBean;
	
	public DownloadingBeans() {
		
	}
	
	public DownloadingBeans(Track track,DownloadBean bean) {
		this.track = track;
		downloadBean = bean;
	}
	
	
	/**
	 * Reads track first and then downloadBean, matching writeToParcel. Each field uses its own
	 * class's loader so the nested Parcelable can be rebuilt; a field written as null reads back
	 * as null.
	 */
	protected DownloadingBeans(Parcel in) {
        track = in.readParcelable(Track.class.getClassLoader());
        downloadBean = in.readParcelable(DownloadBean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(track, flags);
        dest.writeParcelable(downloadBean, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadingBeans> CREATOR = new Creator<DownloadingBeans>() {
        @Override
        public DownloadingBeans createFromParcel(Parcel in) {
            return new DownloadingBeans(in);
        }

        @Override
        public DownloadingBeans[] newArray(int size) {
            return new DownloadingBeans[size];
        }
    };

}
