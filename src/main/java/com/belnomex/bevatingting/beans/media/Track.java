/*
 * Holds one audio track's metadata as strings: a default file URL plus low-, normal- and
 * high-bitrate URLs with their bitrates and sizes. It can be stored by the database library, keyed
 * on id, or passed in an Android Parcel, and DownloadingBeans parcels it alongside a download
 * record. The Parcel constructor and writeToParcel must list all twenty-five fields in one order.
 * isTrackInfoComplete checks that the identifying fields and the default URL are set.
 */
package com.belnomex.bevatingting.beans.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.gy.utils.database.annotation.DBTable;

@DBTable(primaryKey="id")
public class Track implements Parcelable {
    
    //声音ID
    public String id = "";
    //声音标题
    public String name = "";
    //是否收费
    public String feeTier = "";
    //声音发布人
    public String creator = "";
    //声音发布人id
    public String creatorUid = "";
    //声音画面图
    public String picUrl = "";
    //声音讲述人
    public String singer = "";
    //声音长度--秒
    public String duration = "";
    //声音文件地址
    public String mp3Url = "";
    //声音文件大小--字节
    public String size = "";
    
    //声音播放数量
    public String playNum = "";
    //声音评论数量
    public String commentNum = "";
    //声音分享数量
    public String shareNum = "";
    //声音点赞数量
    public String favorNum = "";
    //声音下载数量
    public String downNum = "";
    //声音更新时间
    public String gmtPub = "";
    
    //声音低码率文件地址
    public String lmp3Url = "";
    //声音低码率文件码率
    public String lbit = "";
    //声音低码率文件大小
    public String lsize = "";
    //声音中码率文件地址
    public String nmp3Url = "";
    //声音中码率文件码率
    public String nbit = "";
    //声音中码率文件大小
    public String nsize = "";
    //声音高码率文件地址
    public String hmp3Url = "";
    //声音高码率文件码率
    public String hbit = "";
    //声音高码率文件大小
    public String hsize = "";

    public Track() {
    }

    /**
     * Reads the sixteen base fields and then the nine bitrate-variant fields in the order
     * writeToParcel writes them. A mismatch does not fail: it shifts every following value into
     * the wrong field.
     */
    protected Track(Parcel in) {
        id = in.readString();
        name = in.readString();
        feeTier = in.readString();
        creator = in.readString();
        creatorUid = in.readString();
        picUrl = in.readString();
        singer = in.readString();
        duration = in.readString();
        mp3Url = in.readString();
        size = in.readString();
        playNum = in.readString();
        commentNum = in.readString();
        shareNum = in.readString();
        favorNum = in.readString();
        downNum = in.readString();
        gmtPub = in.readString();

        lmp3Url = in.readString();
        lbit = in.readString();
        lsize = in.readString();
        nmp3Url = in.readString();
        nbit = in.readString();
        nsize = in.readString();
        hmp3Url = in.readString();
        hbit = in.readString();
        hsize = in.readString();
    }

    /**
     * True only when id, mp3Url, name and duration are all non-null and non-empty, since
     * TextUtils.isEmpty treats null and "" alike. A track from the no-arg constructor starts with
     * every field as "", so it fails until these four are filled. The bitrate-specific URLs are
     * not checked, so a track with only hmp3Url set still counts as incomplete.
     */
    public boolean isTrackInfoComplete(){
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(mp3Url) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(feeTier);
        dest.writeString(creator);
        dest.writeString(creatorUid);
        dest.writeString(picUrl);
        dest.writeString(singer);
        dest.writeString(duration);
        dest.writeString(mp3Url);
        dest.writeString(size);
        dest.writeString(playNum);
        dest.writeString(commentNum);
        dest.writeString(shareNum);
        dest.writeString(favorNum);
        dest.writeString(downNum);
        dest.writeString(gmtPub);

        // The bitrate variants follow the base fields, and the constructor reads them in this same
        // order.
        dest.writeString(lmp3Url);
        dest.writeString(lbit);
        dest.writeString(lsize);
        dest.writeString(nmp3Url);
        dest.writeString(nbit);
        dest.writeString(nsize);
        dest.writeString(hmp3Url);
        dest.writeString(hbit);
        dest.writeString(hsize);
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
