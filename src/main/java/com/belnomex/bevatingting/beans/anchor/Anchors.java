/*
 * Holds one page of anchors and a flag saying whether the server has more pages, and carries them
 * across Android Parcels. The parcel constructor reads fields in exactly the order writeToParcel
 * writes them.
 */
package com.belnomex.bevatingting.beans.anchor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Anchors implements Parcelable {
    public List<Anchor> anchors;
    /**
     * "1":有下一页；"0":没有下一页
     */
    public String hasMore = "";

    public Anchors() {
    }

    /**
     * The list is read first, then hasMore. A list written as null comes back as null rather than
     * an empty list.
     */
    protected Anchors(Parcel in) {
        anchors = in.createTypedArrayList(Anchor.CREATOR);
        hasMore = in.readString();
    }

    public static final Creator<Anchors> CREATOR = new Creator<Anchors>() {
        @Override
        public Anchors createFromParcel(Parcel in) {
            return new Anchors(in);
        }

        @Override
        public Anchors[] newArray(int size) {
            return new Anchors[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(anchors);
        dest.writeString(hasMore);
    }
}
