/*
 * Parcelable live program of a name and its begin and end times. All three are kept as strings and
 * passed through a Parcel in the order name, beginTime, endTime.
 */
package com.belnomex.bevatingting.beans.live;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A live program; beginTime and endTime are "HH:mm".
 */
public class Program implements Parcelable {
    public String name = "";
    /**
     * Kept as text: because "HH:mm" is zero-padded, "08:30" and "09:00" also order correctly when
     * compared as strings.
     */
    public String beginTime = "";
    public String endTime = "";

    public Program() {
    }

    protected Program(Parcel in) {
        name = in.readString();
        beginTime = in.readString();
        endTime = in.readString();
    }

    public static final Creator<Program> CREATOR = new Creator<Program>() {
        @Override
        public Program createFromParcel(Parcel in) {
            return new Program(in);
        }

        @Override
        public Program[] newArray(int size) {
            return new Program[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(beginTime);
        dest.writeString(endTime);
    }
}
