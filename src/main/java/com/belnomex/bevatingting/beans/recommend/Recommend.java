/*
 * Parcelable recommendation with display text, link, picture, type, tag id, color, download link
 * and a list of SubRecommend children. It passes through a Parcel as eight strings followed by the
 * typed child list.
 */
package com.belnomex.bevatingting.beans.recommend;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.List;

public class Recommend implements Parcelable {
    public String name = "";
    public String title = "";
    public String url = "";
    public String picUrl = "";
    public String type = "";
    public String tagId = "";
    public String color = "";
    public String downloadUrl = "";
    public List<SubRecommend> subRecs;

    public Recommend() {
    }

    /**
     * Read order must match writeToParcel: the eight strings, then subRecs. The children are
     * rebuilt with SubRecommend.CREATOR, so SubRecommend must itself be Parcelable.
     */
    protected Recommend(Parcel in) {
        name = in.readString();
        title = in.readString();
        url = in.readString();
        picUrl = in.readString();
        type = in.readString();
        tagId = in.readString();
        color = in.readString();
        downloadUrl = in.readString();
        // A null child list comes back null, and an empty one as an empty list.
        subRecs = in.createTypedArrayList(SubRecommend.CREATOR);
    }

    public static final Creator<Recommend> CREATOR = new Creator<Recommend>() {
        @Override
        public Recommend createFromParcel(Parcel in) {
            return new Recommend(in);
        }

        @Override
        public Recommend[] newArray(int size) {
            return new Recommend[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(picUrl);
        dest.writeString(type);
        dest.writeString(tagId);
        dest.writeString(color);
        dest.writeString(downloadUrl);
        dest.writeTypedList(subRecs);
    }
}
