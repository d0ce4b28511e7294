package com.belnomex.bevatingting.beans.bevabb;

/**
 * 贝瓦动画单曲信息
 * <p/>
 * {
 * "plistName": "plist_小猪佩奇",//歌单名字
 * "trackFile": "18_pig23.m4a"  //单曲文件名字
 * }
 */
public class BevabbTrack {
    public String plistName = "";
    /**
     * Both fields start empty rather than null, so string calls need no null check.
     */
    public String trackFile = "";
}
