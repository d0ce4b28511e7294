/*
 * Holds a flat set of endpoint URL strings from the server configuration and carries them across
 * Android Parcels. The parcel constructor and writeToParcel list every string in one fixed order,
 * so adding a field means inserting it at the same position in both. isCorrect and toString do not
 * name fields. They walk getDeclaredFields reflectively, so any new field is picked up by them
 * automatically.
 */
package com.belnomex.bevatingting.beans.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.reflect.Field;

public class TtUrlConfig implements Parcelable {
    /**
     * 某一张专辑封面
     */
    public String plistByTag = "";
    /**
     * 某一张专辑下的歌曲
     */
    public String plistTracksByplistId = "";

    /**
     * 关键字搜索tracks
     */
    public String searchByKeyword = "";
    /**
     * 主播信息
     */
    public String anchor = "";
    /**
     * 获取所有主播
     */
    public String anchors = "";
    /***
     *
     * 父目录
     */
    public String edutTags = "";

    /**
     * 获取某个标签的所有子类信息
     */
    public String tagsByType = "";

    /**
     * 获取某个标签下专辑信息
     */
    public String plistsByTags = "";
    /**
     * 获取歌单信息
     */
    public String tracks = "";

    public String sendCommand = "";
    /**
     * 获取upToken
     */
    public String upToken = "";

    public String joinGroup = "";
    public String unJoinGroup = "";
    public String getCommand = "";
    public String setGroupName = "";
    public String dissolveGroup = "";
    public String eduPlistsByTags = "";
    public String hotTags = "";
    public String plist = "";
    public String createGroup = "";
    public String live = "";
    public String programs = "";
    public String bindSN = "";
    public String recContent = "";
    public String plistsByAge = "";
    public String tracksByTag = "";
    public String hotAnchors = "";
    public String recTrack4Search = "";
    public String recHome = "";
    public String productsByCategory = "";
    public String intelliProductSn = "";
    public String tracksByTag4Shuffle = "";
    public String plistsForCar = "";
    public String recApp = "";
    public String hash = "";

    public TtUrlConfig() {
    }

    /**
     * Reads the 35 strings in the exact order writeToParcel writes them. A field read out of place
     * silently takes its neighbour's value, and no error is raised.
     */
    protected TtUrlConfig(Parcel in) {
        plistByTag = in.readString();
        plistTracksByplistId = in.readString();
        searchByKeyword = in.readString();
        anchor = in.readString();
        anchors = in.readString();
        edutTags = in.readString();
        tagsByType = in.readString();
        plistsByTags = in.readString();
        tracks = in.readString();
        sendCommand = in.readString();
        upToken = in.readString();
        joinGroup = in.readString();
        unJoinGroup = in.readString();
        getCommand = in.readString();
        setGroupName = in.readString();
        dissolveGroup = in.readString();
        eduPlistsByTags = in.readString();
        hotTags = in.readString();
        plist = in.readString();
        createGroup = in.readString();
        live = in.readString();
        programs = in.readString();
        bindSN = in.readString();
        recContent = in.readString();
        plistsByAge = in.readString();
        tracksByTag = in.readString();
        hotAnchors = in.readString();
        recTrack4Search = in.readString();
        recHome = in.readString();
        productsByCategory = in.readString();
        intelliProductSn = in.readString();
        tracksByTag4Shuffle = in.readString();
        plistsForCar = in.readString();
        recApp = in.readString();
        hash = in.readString();
    }

    public static final Creator<TtUrlConfig> CREATOR = new Creator<TtUrlConfig>() {
        @Override
        public TtUrlConfig createFromParcel(Parcel in) {
            return new TtUrlConfig(in);
        }

        @Override
        public TtUrlConfig[] newArray(int size) {
            return new TtUrlConfig[size];
        }
    };

    /**
     * 是否符合：全部赋值了
     */
    public boolean isCorrect() {
        // Starts true and turns false at the first field whose value is null or prints as empty
        // text. For example, a config whose hash is still "" fails even when every URL is set. The
        // loop also visits the static CREATOR field; that value is non-null and prints non-empty,
        // so it never fails the check. A field that cannot be read also makes the result false,
        // and the loop stops at the first failure.
        boolean result = true;
        for (Field field : this.getClass().getDeclaredFields()) {
            try {
                Object obj = field.get(this);
                if (obj == null || TextUtils.isEmpty(obj.toString())) {
                    result = false;
                    break;
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Builds one "name:value" line per declared field, including CREATOR. A null value prints
        // as "null". A field that cannot be read is skipped after its stack trace is printed, so
        // the text may have fewer lines than there are fields.
        String result = "";
        for (Field field : this.getClass().getDeclaredFields()) {
            try {
                result += field.getName() + ":" + field.get(this) + "\n";
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same 35 strings in the order the parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(plistByTag);
        dest.writeString(plistTracksByplistId);
        dest.writeString(searchByKeyword);
        dest.writeString(anchor);
        dest.writeString(anchors);
        dest.writeString(edutTags);
        dest.writeString(tagsByType);
        dest.writeString(plistsByTags);
        dest.writeString(tracks);
        dest.writeString(sendCommand);
        dest.writeString(upToken);
        dest.writeString(joinGroup);
        dest.writeString(unJoinGroup);
        dest.writeString(getCommand);
        dest.writeString(setGroupName);
        dest.writeString(dissolveGroup);
        dest.writeString(eduPlistsByTags);
        dest.writeString(hotTags);
        dest.writeString(plist);
        dest.writeString(createGroup);
        dest.writeString(live);
        dest.writeString(programs);
        dest.writeString(bindSN);
        dest.writeString(recContent);
        dest.writeString(plistsByAge);
        dest.writeString(tracksByTag);
        dest.writeString(hotAnchors);
        dest.writeString(recTrack4Search);
        dest.writeString(recHome);
        dest.writeString(productsByCategory);
        dest.writeString(intelliProductSn);
        dest.writeString(tracksByTag4Shuffle);
        dest.writeString(plistsForCar);
        dest.writeString(recApp);
        dest.writeString(hash);
    }
}
