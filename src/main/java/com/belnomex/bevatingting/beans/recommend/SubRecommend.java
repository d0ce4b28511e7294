/*
 * Holds one recommendation entry's string fields, including a link, a picture URL and ids of a
 * tag, playlist, anchor or track, and can be passed in an Android Parcel. The Parcel constructor
 * and writeToParcel share one field order. toString prints the fields through reflection.
 */
package com.belnomex.bevatingting.beans.recommend;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

public class SubRecommend implements Parcelable{
    public String name = "";
    public String url = "";
    public String picUrl = "";
    public String gmtPub = "";
    public String gmtEnd = "";
    public String type = "";
    public String word = "";
    public String tagId = "";
    public String plistId = "";
    public String anchorId = "";
    public String trackId = "";
    public String title = "";



    public SubRecommend(){

    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // getDeclaredFields also returns the static CREATOR field, which is printed through its
        // default toString. Reflection does not guarantee field order, so lines may appear in any
        // order.
        Field[] fields = this.getClass().getDeclaredFields();
        for(Field f:fields){
            try {
                stringBuilder.append(f.getName()).append(":").append(f.get(this)).append('\n');
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Reads the twelve strings in the same order writeToParcel writes them. word through title
     * follow type in both methods, so a new field must be added at the same position in each.
     */
    protected SubRecommend(Parcel in) {
        name = in.readString();
        url = in.readString();
        picUrl = in.readString();
        gmtPub = in.readString();
        gmtEnd = in.readString();
        type = in.readString();

        word = in.readString();
        tagId = in.readString();
        plistId = in.readString();
        anchorId = in.readString();
        trackId = in.readString();
        title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(picUrl);
        dest.writeString(gmtPub);
        dest.writeString(gmtEnd);
        dest.writeString(type);

        dest.writeString(word);
        dest.writeString(tagId);
        dest.writeString(plistId);
        dest.writeString(anchorId);
        dest.writeString(trackId);
        dest.writeString(title);
    }

    public static final Creator<SubRecommend> CREATOR = new Creator<SubRecommend>() {
        @Override
        public SubRecommend createFromParcel(Parcel in) {
            return new SubRecommend(in);
        }

        @Override
        public SubRecommend[] newArray(int size) {
            return new SubRecommend[size];
        }
    };
}
