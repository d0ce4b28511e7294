/*
 * Wraps a list of Program entries so it can be passed through an Android Parcel. The list is
 * written with writeTypedList and rebuilt with Program.CREATOR, so Program must itself be
 * Parcelable.
 */
package com.belnomex.bevatingting.beans.live;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class LiveProgram implements Parcelable {

    public List<Program> programs;

    public LiveProgram() {
    }

    protected LiveProgram(Parcel in) {
        // createTypedArrayList is the counterpart of writeTypedList, and a list written as null
        // reads back as null.
        programs = in.createTypedArrayList(Program.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(programs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LiveProgram> CREATOR = new Creator<LiveProgram>() {
        @Override
        public LiveProgram createFromParcel(Parcel in) {
            return new LiveProgram(in);
        }

        @Override
        public LiveProgram[] newArray(int size) {
            return new LiveProgram[size];
        }
    };
}
