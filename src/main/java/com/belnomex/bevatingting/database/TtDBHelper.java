/*
 * Defines the app's SQLite database on top of the DBHelper base, builds its tables from bean
 * classes, and offers small read and write helpers for cached tracks and chat data. onCreate
 * creates nine tables with getCreateSql, then hands migration of the older separate databases to a
 * background executor, so that migration starts only after every target table exists. A chat group
 * is stored as one Group row plus User rows linked by groupId. getChatGroup joins these back
 * together and returns a group only when the current device is one of its users. Each write shown
 * here goes through the inherited insertOrReplace.
 */
package com.belnomex.bevatingting.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.chat.ChatGroup;
import com.belnomex.bevatingting.beans.chat.ChatMsgDBBean;
import com.belnomex.bevatingting.beans.chat.Group;
import com.belnomex.bevatingting.beans.chat.User;
import com.belnomex.bevatingting.beans.device.BevaDevice;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.beans.search.SearchKeyword;
import com.gy.utils.constants.AppConstants;
import com.gy.utils.constants.DeviceConstants;
import com.gy.utils.database.DBHelper;

import java.util.List;

/**
 * BTApplication数据库数据操作类
 */
public class TtDBHelper extends DBHelper{

    /**
     * The database name goes to the base helper in the constructor; the Track-based tables below
     * all share one schema derived from the Track class.
     */
    private static final String DBName = "BevaTT";

    public static final String Table_Cached_Tracks = "Table_Cached_Tracks";     //缓存课程
    public static final String Table_RecentPlay_Tracks = "Table_RecentPlay_Tracks";     //最近播放课程
    public static final String Table_Favor_Tracks = "Table_Favor_Tracks";     //收藏课程
    public static final String Table_Favor_Plist = "Table_Favor_Plist";     //收藏课程单
    public static final String Table_Beva_Devices = "Table_Beva_Devices";   //设备
    public static final String Table_Chat_Group_Users = "Table_Chat_Group_Users";   //会话用户
    public static final String Table_Chat_Group_Infos = "Table_Chat_Group_Infos";   //会话信息
    public static final String Table_Chat_Msg = "Table_Chat_Msg";   //会话聊天信息
    public static final String Table_Search_History = "Table_Search_History";   //搜索历史记录

    public TtDBHelper() {
        // The schema version is the app's version code, so it changes with every release that
        // raises that code.
        super(BTApplication.getApplication(), DBName, AppConstants.getVersionCode(BTApplication.getApplication()), null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);

        //缓存的课程表
        String sql = getCreateSql(Track.class, Table_Cached_Tracks);
        db.execSQL(sql);
        //最近播放的课程表
        sql = getCreateSql(Track.class, Table_RecentPlay_Tracks);
        db.execSQL(sql);
        //收藏的课程表
        sql = getCreateSql(Track.class, Table_Favor_Tracks);
        db.execSQL(sql);
        //收藏课程单
        sql = getCreateSql(Playlist.class, Table_Favor_Plist);
        db.execSQL(sql);
        //设备表
        sql = getCreateSql(BevaDevice.class, Table_Beva_Devices);
        db.execSQL(sql);
        //会话群组用户表
        sql = getCreateSql(User.class, Table_Chat_Group_Users);
        db.execSQL(sql);
        //会话群组信息表
        sql = getCreateSql(Group.class, Table_Chat_Group_Infos);
        db.execSQL(sql);
        //会话消息表
        sql = getCreateSql(ChatMsgDBBean.class, Table_Chat_Msg);
        db.execSQL(sql);
        //搜索历史记录表
        sql = getCreateSql(SearchKeyword.class, Table_Search_History);
        db.execSQL(sql);

        //迁移旧版数据
        BTApplication.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // Migration runs off the caller's thread: recent plays first, then favourites,
                // then downloads. Each one writes through BTApplication.getDBHelper() rather than
                // the db handed to onCreate.
                TtDataTransHelper ttDataTransHelper = new TtDataTransHelper();
                ttDataTransHelper.moveRecentPlayDataFromOldVertion();        //最近播放数据转移
                ttDataTransHelper.moveFavDataFromOldVertion();               //收藏数据转移
                ttDataTransHelper.moveDownloadFileFromOldVertion();       //下载文件转移
            }
        });
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing here changes the tables on upgrade; the base helper's behaviour is all that
        // runs.
        super.onUpgrade(db, oldVersion, newVersion);
    }

    //缓存课程Track列表
    public void cacheTracks(List<Track> tracks){
        // A null list is ignored; each track goes through cacheTrack, so ids already cached are
        // skipped one by one.
        if(tracks != null){
            for (Track track : tracks) {
                cacheTrack(track);
            }
        }
    }

    //缓存单个课程到数据库
    public void cacheTrack(Track track){
        // The insert happens only when no row has this id, so an already cached track keeps its
        // stored values instead of being overwritten. A null track fails at track.id.
        if(!isExist(Table_Cached_Tracks, "id=?", new String[]{track.id})){
            insertOrReplace(Table_Cached_Tracks, track);
        }
    }

    /**
     *
     * @param userdsn 根据用户dsn,获取会话的所有user（如果dsn为null或者"",任意获取一个群组信息）
     */
    public ChatGroup getChatGroup(String userdsn){
        ChatGroup chatGroup = new ChatGroup();
        List<Group> groups;
        List<User> users;
        // An empty or null dsn reads every stored group; either way only the first row returned is
        // used below.
        if(TextUtils.isEmpty(userdsn)){
            groups = query(Group.class, "select * from " + Table_Chat_Group_Infos, null);
        }else{
            groups = query(Group.class, "select * from " + Table_Chat_Group_Infos + " where dsn=?", new String[]{userdsn});
        }
        if(groups != null && groups.size() > 0){
            //只取第一个群组
            if(TextUtils.isEmpty(groups.get(0).id)){
                return null;
            }
            users = query(User.class,
                    "select * from " + Table_Chat_Group_Users + " where groupId=?",
                    new String[]{groups.get(0).id});
        }else{
            return null;
        }
        //检查自个信息
        if(users != null && users.size() > 0){
            // The device's unique code is matched against each user's uuid. For example, with
            // users whose uuids are A and B on device B, chatGroup.user becomes B's row; if
            // nothing matches, this device is not a member and null is returned.
            String deviceUniq = DeviceConstants.getUniqueCode(BTApplication.getApplication());
            for (User user : users) {
                if(deviceUniq.equals(user.uuid)){
                    chatGroup.user = user;
                    break;
                }
            }
            if(chatGroup.user == null){
                return null;
            }
        }else{
            return null;
        }
        // The returned group lists every user of the group, including this device's own row.
        chatGroup.groupUsers = users;
        chatGroup.group = groups.get(0);
        return chatGroup;
    }

    //保存会话用户和会话群组信息
    public void saveChatGroup(ChatGroup chatGroup){
        // A group missing its Group or its user list is skipped without any write; otherwise the
        // group row is saved first, then each user.
        if(chatGroup != null && chatGroup.group != null && chatGroup.groupUsers != null){
            insertOrReplace(Table_Chat_Group_Infos, chatGroup.group);
            for (User groupUser : chatGroup.groupUsers) {
                insertOrReplace(Table_Chat_Group_Users, groupUser);
            }
        }
    }

    //保存会话的聊天数据
    public void saveChatMsg(ChatMsgDBBean msgDBBean){
        insertOrReplace(Table_Chat_Msg, msgDBBean);
    }

    //通过dsn获取聊天记录
    public List<ChatMsgDBBean> getChatMsg(String dsn){
        // No ORDER BY is used, so messages come back in whatever order the table yields.
        return query(ChatMsgDBBean.class, "select * from " + Table_Chat_Msg + " where dsn=?", new String[]{dsn});
    }

}
