/*
 * Holds one album's metadata, every value a string, plus the ids of its tracks. It can be stored
 * through the database library's DBTable annotation or passed in an Android Parcel. writeToParcel
 * and the Parcel constructor handle the sixteen string fields and then the track list in one fixed
 * order. Adding or reordering a field means changing both in step, or every later value lands in
 * the wrong field.
 */
package com.belnomex.bevatingting.beans.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.gy.utils.database.annotation.DBTable;

import java.util.List;

/**
 * Marks id as the table's primary key for the database library.
 */
@DBTable(primaryKey="id")
public class Playlist implements Parcelable {
    
    //专辑ID
    public String id = "";
    //专辑名称
    public String name = "";
    //专辑简介
    public String description = "";
    //是否需要付费
    public String feeTier = "";
    //专辑制作者
    public String creator = "";
    //专辑制作者id
    public String creatorUid = "";
    //专辑封面图
    public String picUrl = "";
    
    //专辑播放数量
    public String playNum = "";
    //专辑声音数量
    public String trackNum = "";
    //专辑总时长--秒
    public String duration = "";
    //专辑收藏数量
    public String subscribedNum = "";
    //专辑评论数量
    public String commentNum = "";
    //专辑分享数量
    public String shareNum = "";
    //专辑点赞数量
    public String favorNum = "";
    //专辑下载数量
    public String downNum = "";
    //专辑更新时间
    public String gmtPub = "";
    
    //专辑下声音列表
    public List<String> tracks;

    public Playlist() {
    }

    /**
     * Rebuilds a Playlist in the exact order writeToParcel used. The field initialisers to "" run
     * first, but readString returns null for a string written as null, so a null field stays null
     * after the round trip.
     */
    protected Playlist(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        feeTier = in.readString();
        creator = in.readString();
        creatorUid = in.readString();
        picUrl = in.readString();
        playNum = in.readString();
        trackNum = in.readString();
        duration = in.readString();
        subscribedNum = in.readString();
        commentNum = in.readString();
        shareNum = in.readString();
        favorNum = in.readString();
        downNum = in.readString();
        gmtPub = in.readString();

        // tracks holds track ids as plain strings, not Track objects; createStringArrayList
        // returns null when a null list was written.
        tracks = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(feeTier);
        dest.writeString(creator);
        dest.writeString(creatorUid);
        dest.writeString(picUrl);
        dest.writeString(playNum);
        dest.writeString(trackNum);
        dest.writeString(duration);
        dest.writeString(subscribedNum);
        dest.writeString(commentNum);
        dest.writeString(shareNum);
        dest.writeString(favorNum);
        dest.writeString(downNum);
        dest.writeString(gmtPub);


        // The track list is written last, so the constructor must also read it last.
        dest.writeStringList(tracks);
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
