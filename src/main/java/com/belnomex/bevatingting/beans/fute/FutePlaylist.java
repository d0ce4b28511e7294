package com.belnomex.bevatingting.beans.fute;

import com.belnomex.bevatingting.beans.media.Track;

import java.util.List;

/**
 * Same album fields as Playlist, except tracks holds full Track objects rather than strings. This
 * class is not Parcelable, and every count is kept as a string.
 */
public class FutePlaylist {
    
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
    public List<Track> tracks;
}
