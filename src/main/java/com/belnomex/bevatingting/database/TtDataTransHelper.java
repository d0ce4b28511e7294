/*
 * Moves data from the app's older per-feature SQLite databases into TtDBHelper's tables. Each old
 * database is deleted once its rows are copied, so a later run finds nothing to move. Recent plays
 * and favourites are read straight across. Downloads first copy mp3 files from three older folders
 * into the current download folder, with each copy started from the previous one's finish
 * callback, and only then read download.db. The static flag and listener let other code wait for
 * the download part: setOnDownloadDataTransListenr keeps the listener while that move is running
 * and calls it at once otherwise.
 */
package com.belnomex.bevatingting.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.belnomex.bevatingting.activity.DownloadActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Track;
import com.gy.utils.download.DownloadBean;
import com.gy.utils.file.FileUtils;
import com.gy.utils.file.SdcardUtils;
import com.gy.utils.http.HttpUtils;
import com.gy.utils.log.LogUtils;

import java.io.File;

/**
 * 版本数据迁移帮助类
 */
public class TtDataTransHelper{

    /**
     * Static, so a listener registered from any screen reaches the helper instance that
     * TtDBHelper.onCreate creates on its background thread.
     */
    private static OnDownloadDataTransListener onDownloadDataTransListener;
    /**
     * True from the start of the file copying until the download rows have been moved. Starting
     * false means a listener registered when no migration is running is answered immediately.
     */
    private static boolean isTransDownloadData = false;

    /**
     * 旧版的最近播放数据转移到新的最近播放表里面
     *   若已经转移则不会再进行转移操作
     *   若有最近播放数据进行移动操作，则:
     * 1.把该数据库的数据移到DBHelper的最近播放表中，
     * 2.删除该数据库
     */
    public void moveRecentPlayDataFromOldVertion(){
        try {
            // A missing old file means there is nothing to migrate, whether this is a fresh
            // install or the move already ran; the method then does nothing.
            File opDb = BTApplication.getApplication().getDatabasePath("recentplaylist.db");
            if(!opDb.exists()){
                return;
            }
            SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(opDb.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            // Rows are read oldest first, so the newest gets the last row, which the lists show first.
            Cursor cursor = sqLiteDatabase.query("rencentplaylist", null, null, null, null, null, "insertTime");
            if(cursor.moveToFirst()){
                do{
                    Track track = new Track();
                    // Integer columns become strings because Track holds them as strings; for
                    // example, id 42 becomes "42".
                    track.id = "" + cursor.getInt(cursor.getColumnIndex("id"));
                    track.name = cursor.getString(cursor.getColumnIndex("name"));
                    track.duration = "" + cursor.getInt(cursor.getColumnIndex("duration"));
                    track.mp3Url = cursor.getString(cursor.getColumnIndex("mp3url"));
                    track.picUrl = cursor.getString(cursor.getColumnIndex("picurl"));
                    track.singer = cursor.getString(cursor.getColumnIndex("singer"));
                    track.size = "" + cursor.getInt(cursor.getColumnIndex("size"));
                    // insertOrReplace is used directly rather than the cacheTrack check, so every
                    // old row is written even if its id is already present.
                    BTApplication.getDBHelper().insertOrReplace(TtDBHelper.Table_RecentPlay_Tracks, track);
                }while(cursor.moveToNext());
            }
            sqLiteDatabase.close();
            cursor.close();
            // Deleting the file is what makes the move one-time; an exception thrown earlier jumps
            // to the catch and leaves the old file in place.
            BTApplication.getApplication().deleteDatabase("recentplaylist.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 旧版的收藏数据转移到新的收藏表里面
     *   若已经转移则不会再进行转移操作
     *   若有收藏数据进行移动操作，则:
     * 1.把该数据库的数据移到DBHelper的收藏表中，
     * 2.删除该数据库
     *
     * 注：收藏课程tracks移动到收藏Track表，收藏课程单移动到收藏Playlist表
     */
    public void moveFavDataFromOldVertion(){
        try {
            //1.收藏的课程--收藏歌曲（tracks）
            favTracks: {
                File opDb = BTApplication.getApplication().getDatabasePath("favplaylist.db");
                if (!opDb.exists()) {
                    break favTracks;
                }
                SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(opDb.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                Cursor cursor = sqLiteDatabase.query("favplaylist", null, null, null, null, null, "insertTime");
                if (cursor.moveToFirst()) {
                    do {
                        Track track = new Track();
                        track.id = "" + cursor.getInt(cursor.getColumnIndex("id"));
                        track.name = cursor.getString(cursor.getColumnIndex("name"));
                        track.duration = "" + cursor.getInt(cursor.getColumnIndex("duration"));
                        track.mp3Url = cursor.getString(cursor.getColumnIndex("mp3url"));
                        track.picUrl = cursor.getString(cursor.getColumnIndex("picurl"));
                        track.singer = cursor.getString(cursor.getColumnIndex("singer"));
                        track.size = "" + cursor.getInt(cursor.getColumnIndex("size"));
                        BTApplication.getDBHelper().insertOrReplace(TtDBHelper.Table_Favor_Tracks, track);
                    } while (cursor.moveToNext());
                }
                sqLiteDatabase.close();
                cursor.close();
                BTApplication.getApplication().deleteDatabase("favplaylist.db");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A separate try means a failure while moving favourite tracks does not stop the playlist
        // move.
        try {
            //2.收藏课程单（playlist）
            File opDb = BTApplication.getApplication().getDatabasePath("favalbum.db");
            if(!opDb.exists()){
                return;
            }
            // Rows from favalbum map onto Playlist fields, with the count columns turned into
            // strings the same way as for tracks.
            SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(opDb.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            Cursor cursor = sqLiteDatabase.query("favalbum", null, null, null, null, null, "insertTime");
            if(cursor.moveToFirst()){
                do{
                    Playlist plist = new Playlist();
                    plist.id = "" + cursor.getInt(cursor.getColumnIndex("id"));
                    plist.name = cursor.getString(cursor.getColumnIndex("name"));
                    plist.duration = "" + cursor.getInt(cursor.getColumnIndex("duration"));
                    plist.picUrl = cursor.getString(cursor.getColumnIndex("picurl"));
                    plist.creator = cursor.getString(cursor.getColumnIndex("creator"));
                    plist.description = cursor.getString(cursor.getColumnIndex("description"));
                    plist.playNum = "" + cursor.getInt(cursor.getColumnIndex("playNum"));
                    plist.trackNum = "" + cursor.getInt(cursor.getColumnIndex("trackNum"));
                    plist.shareNum = "" + cursor.getInt(cursor.getColumnIndex("shareNum"));
                    plist.favorNum = "" + cursor.getInt(cursor.getColumnIndex("favorNum"));
                    BTApplication.getDBHelper().insertOrReplace(TtDBHelper.Table_Favor_Plist, plist);
                }while(cursor.moveToNext());
            }
            sqLiteDatabase.close();
            cursor.close();
            BTApplication.getApplication().deleteDatabase("favalbum.db");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 旧版的下载迁移：
     * 先把旧版各个目录中的mp3文件复制到当前下载目录，
     * 文件复制结束后再迁移download.db中已下载和队列中的下载数据
     */
    public void moveDownloadFileFromOldVertion(){
        File opDb = BTApplication.getApplication().getDatabasePath("download.db");
        if(opDb.exists()){
            // The flag is set before any copy starts, so a listener registered during the long
            // file copy is stored and notified later.
            isTransDownloadData = true;

            //从内部私有目录中转移文件
            String dstDir = SdcardUtils.getUsableDownloadMp3Dir(BTApplication.getApplication());
            // The first source is an mp3 folder under the app's internal files directory.
            String internalAppPath = SdcardUtils.getFileDir(BTApplication.getApplication()).getAbsolutePath() + File.separator + "mp3";
            LogUtils.d("alex.lee.dataTrans", "moveDownloadFileFromOldVertion : "+dstDir);
            // The next copy is started only from onCopyFinished. This fixes the order as internal
            // private folder, then external private folder, then the public beva/tingting folder.
            FileUtils.copyFiles(internalAppPath, dstDir, 2, new FileUtils.OnCopyCallback() {
                @Override
                public void onCopying(File file, long totalSize, long process) {}
                @Override
                public void onCopyFile(File file) {}
                @Override
                public void onCopyFinished() {
                    //从外部私有目录中转移文件
                    File externalAppFile = SdcardUtils.getExternalFileDir(BTApplication.getApplication(), Environment.DIRECTORY_DOWNLOADS);
                    // The path is null when the external files directory is unavailable; it is
                    // still handed to copyFiles so the chain goes on to the next step.
                    String externalAppFilePath = externalAppFile == null ? null : externalAppFile.getAbsolutePath() + File.separator + "mp3";
                    FileUtils.copyFiles(externalAppFilePath, dstDir, 2, new FileUtils.OnCopyCallback() {
                        @Override
                        public void onCopying(File file, long totalSize, long process) {}
                        @Override
                        public void onCopyFile(File file) {}
                        @Override
                        public void onCopyFinished() {
                            //从公共目录中转移文件
                            File externalFile = SdcardUtils.getExternalRootDir();
                            // Also null when the external root is unavailable, again passed on so
                            // the final callback can still fire.
                            String externalFilePath = externalFile == null ? null : externalFile.getAbsolutePath() +
                                    File.separator + "beva" + File.separator + "tingting" + File.separator + "mp3";
                            FileUtils.copyFiles(externalFilePath, dstDir, 2, new FileUtils.OnCopyCallback() {
                                @Override
                                public void onCopying(File file, long totalSize, long process) {}

                                @Override
                                public void onCopyFile(File file) {}

                                @Override
                                public void onCopyFinished() {
                                    //文件移动结束，开始进行下载item的数据库转移
                                    TtDataTransHelper.this.moveDownloadDataFromOldVertion();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * 迁移数据库download.db的数据
     */
    public void moveDownloadDataFromOldVertion(){
        LogUtils.d("alex.lee.dataTrans", "moveDownloadDataFromOldVertion");
        try {
            File opDb = BTApplication.getApplication().getDatabasePath("download.db");
            if(!opDb.exists()){
                return;
            }

            SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(opDb.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            // Completed downloads are read first, then queued ones. Both kinds are cached in the
            // cached-tracks table and handed to the download manager.
            Cursor cursor = sqLiteDatabase.query("downloadcompleted", null, null, null, null, null, null);
            if(cursor.moveToFirst()){
                do{
                    Track track = new Track();
                    track.id = "" + cursor.getInt(cursor.getColumnIndex("id"));
                    track.name = cursor.getString(cursor.getColumnIndex("name"));
                    track.duration = "" + cursor.getInt(cursor.getColumnIndex("duration"));
                    track.mp3Url = HttpUtils.removeGetParams(cursor.getString(cursor.getColumnIndex("mp3url")));
                    track.picUrl = cursor.getString(cursor.getColumnIndex("picurl"));
                    track.singer = cursor.getString(cursor.getColumnIndex("singer"));
                    track.size = "" + cursor.getInt(cursor.getColumnIndex("size"));
                    // The bean built from the track supplies storePath and fileName, the location
                    // where the copied files are expected to be.
                    DownloadBean downloadBean = DownloadActivity.getDownloadBean(track);
                    //检查文件是否存在，如果存在的话则添加到缓存和已下载列表，如果不存在则重新下载
                    File file = new File(downloadBean.storePath, downloadBean.fileName);
                    // A regular file already on disk counts as finished: the track is cached and
                    // listed as downloaded. Anything else is cached and queued to download again.
                    if(file.exists() && !file.isDirectory()){
                        BTApplication.getDBHelper().cacheTrack(track);
                        BTApplication.getDownloadManager().add2FinishedList(DownloadActivity.getDownloadBean(track));
                    }else{
                        BTApplication.getDBHelper().cacheTrack(track);
                        BTApplication.getDownloadManager().add(DownloadActivity.getDownloadBean(track));
                    }
                }while(cursor.moveToNext());
            }
            cursor.close();
            // Queued rows are re-added to the download manager without any file check, since they
            // were never finished.
            cursor = sqLiteDatabase.query("downloadqueued", null, null, null, null, null, null);
            if(cursor.moveToFirst()){
                do{
                    Track track = new Track();
                    track.id = "" + cursor.getInt(cursor.getColumnIndex("id"));
                    track.name = cursor.getString(cursor.getColumnIndex("name"));
                    track.duration = "" + cursor.getInt(cursor.getColumnIndex("duration"));
                    track.mp3Url = HttpUtils.removeGetParams(cursor.getString(cursor.getColumnIndex("mp3url")));
                    track.picUrl = cursor.getString(cursor.getColumnIndex("picurl"));
                    track.singer = cursor.getString(cursor.getColumnIndex("singer"));
                    track.size = "" + cursor.getInt(cursor.getColumnIndex("size"));
                    BTApplication.getDBHelper().cacheTrack(track);
                    BTApplication.getDownloadManager().add(DownloadActivity.getDownloadBean(track));
                }while(cursor.moveToNext());
            }

            // The flag is cleared and the listener notified before the old database is closed and
            // deleted. The listener is not cleared, so it stays in the static field afterwards.
            isTransDownloadData = false;
            if(onDownloadDataTransListener != null){
                onDownloadDataTransListener.onTransDone();
            }
            LogUtils.d("alex.lee.dataTrans", "moveDownloadDataFromOldVertion done");

            sqLiteDatabase.close();
            cursor.close();
            // As with the other old databases, deleting it marks the download migration done.
            BTApplication.getApplication().deleteDatabase("download.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setOnDownloadDataTransListenr(OnDownloadDataTransListener listener){
        // A null listener clears the stored one; this is the way to stop waiting.
        if(listener == null){
            onDownloadDataTransListener = null;
        }else if(isTransDownloadData){
            onDownloadDataTransListener = listener;
        }else{
            // With no migration running, the callback fires synchronously on the caller's thread
            // and is not stored.
            listener.onTransDone();
        }
    }


    /** 下载数据迁移监听器 */
    public interface OnDownloadDataTransListener {
        //文件迁移以及数据库迁移完成
        void onTransDone();
    }

}
