/*
 * Parcelable pair of a picture url and a link url, written and read as two strings in that order.
 */
package com.belnomex.bevatingting.beans.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A splash ad of the config: its picture and the link a tap opens.
 */
public class Splash implements Parcelable {
    /**
     * Both fields default to empty strings, so a fresh Splash has no null fields until one is
     * assigned null.
     */
    public String picUrl = "";
    public String url = "";

    public Splash() {
    }

    /**
     * Order must match writeToParcel: picUrl first, then url.
     */
    protected Splash(Parcel in) {
        picUrl = in.readString();
        url = in.readString();
    }

    public static final Creator<Splash> CREATOR = new Creator<Splash>() {
        @Override
        public Splash createFromParcel(Parcel in) {
            return new Splash(in);
        }

        @Override
        public Splash[] newArray(int size) {
            return new Splash[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(picUrl);
        dest.writeString(url);
    }
}
