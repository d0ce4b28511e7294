/*
 * Builds old-format databases (recent plays, favourite albums, finished and queued downloads) plus
 * an old MP3 under the files directory. It then opens a fresh TtDBHelper and checks that its first
 * run moves each of these into the new tables or into BTApplication's download manager, and
 * deletes the old files. The old tables are created and filled with plain SQL through oldDb and
 * track. Because the move runs off the test thread, the test polls against deadlines: first for
 * the download manager to hold unfinished entries, then for the download-move listener, then for
 * download.db to disappear.
 */
package com.belnomex.bevatingting.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.belnomex.bevatingting.activity.DownloadActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Track;
import com.gy.appbase.application.BaseApplication;
import com.gy.utils.download.DownloadBean;
import com.gy.utils.file.SdcardUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs under BaseApplication rather than the application class named in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class TtDBHelperTest {

    /**
     * Column list shared by every old track table here: the recent list and both download tables.
     */
    private static final String TRACK_COLUMNS = "(id integer, name text, duration integer, mp3url text, picurl text, singer text, size integer, insertTime integer)";

    /**
     * Creates the file in the app's database directory, runs each statement in order and closes
     * it; the returned handle is already closed.
     */
    private static SQLiteDatabase oldDb(Application app, String name, String... sqls) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null);
        for (String sql : sqls) {
            db.execSQL(sql);
        }
        db.close();
        return db;
    }

    /**
     * Values are pasted into the SQL text, so mp3 must hold no single quote. Duration 60 and size
     * 1000 are fixed; only id, URL and insert time vary.
     */
    private static String track(String table, int id, String mp3, int time) {
        return "insert into " + table + " values (" + id + ", 'song" + id + "', 60, '" + mp3 + "', 'p', 's', 1000, " + time + ")";
    }

    @Test
    public void firstRunMovesOldListsAndDownloadsIntoTheNewDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // openOrCreateDatabase needs the database directory to exist first.
        app.getDatabasePath("x").getParentFile().mkdirs();
        oldDb(app, "recentplaylist.db", "create table rencentplaylist " + TRACK_COLUMNS,
                track("rencentplaylist", 1, "http://m.example/1.mp3", 10), track("rencentplaylist", 2, "http://m.example/2.mp3", 20));
        oldDb(app, "favalbum.db", "create table favalbum (id integer, name text, duration integer, picurl text, creator text, description text,"
                + " playNum integer, trackNum integer, shareNum integer, favorNum integer, insertTime integer)",
                "insert into favalbum values (9, 'album', 100, 'p', 'c', 'd', 1, 2, 3, 4, 1)");
        // Three downloads: 4 is finished, with a query string on its URL and a file at
        // files/mp3/4.mp3; 6 is finished with no file; 5 is still queued.
        oldDb(app, "download.db", "create table downloadcompleted " + TRACK_COLUMNS, "create table downloadqueued " + TRACK_COLUMNS,
                track("downloadcompleted", 4, "http://m.example/mp3/4.mp3?t=1", 1), track("downloadqueued", 5, "http://127.0.0.1:1/mp3/5.mp3", 1),
                track("downloadcompleted", 6, "http://127.0.0.1:1/mp3/6.mp3", 1));
        File oldMp3 = new File(app.getFilesDir(), "mp3/4.mp3");
        oldMp3.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(oldMp3)) {
            out.write(new byte[]{1, 2, 3});
        }

        // a helper of an earlier test's application may be left in the static field
        ReflectionHelpers.setStaticField(BTApplication.class, "mDBHelper", null);
        TtDBHelper helper = BTApplication.getDBHelper();
        helper.getWritableDatabase();
        // One 15 s deadline covers both waits below; idling the main looper lets posted work run
        // while the move goes on.
        long end = System.currentTimeMillis() + 15000;
        while (BTApplication.getDownloadManager().getUnfinishedList().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // called when the download lists have moved (at once when they already have)
        final AtomicInteger done = new AtomicInteger();
        TtDataTransHelper.setOnDownloadDataTransListenr(done::incrementAndGet);
        while (done.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Checks that the listener has run exactly once by the time the wait ends.
        assertEquals(1, done.get());

        List<Track> recent = helper.query(Track.class, "select * from " + TtDBHelper.Table_RecentPlay_Tracks, null);
        // the newest (insertTime 20) gets the last row, which the recent list shows first
        assertEquals(2, recent.size());
        assertEquals("song2", recent.get(1).name);
        assertFalse(app.getDatabasePath("recentplaylist.db").exists());
        // favourite albums move even without an old favourite-track database
        List<Playlist> albums = helper.query(Playlist.class, "select * from " + TtDBHelper.Table_Favor_Plist, null);
        // favorNum "4" is the tenth column of the old favalbum row, read back as a string.
        assertEquals("4", albums.get(0).favorNum);

        List<DownloadBean> finished = BTApplication.getDownloadManager().getFinishedList();
        // The finished URL comes back without its "?t=1" query, and the old file is found in the
        // usable download MP3 directory.
        assertEquals("http://m.example/mp3/4.mp3", finished.get(0).url);
        assertTrue(new File(SdcardUtils.getUsableDownloadMp3Dir(app), "4.mp3").isFile());
        // the queued one and the finished one whose file is gone download again, their tracks known
        List<DownloadBean> queued = BTApplication.getDownloadManager().getUnfinishedList();
        // Two entries: id 5, which was queued, and id 6, whose old file was never created.
        assertEquals(2, queued.size());
        for (DownloadBean bean : queued) {
            assertEquals(bean.url, DownloadActivity.getTrack(bean).mp3Url);
        }
        // the old download database goes once moved, so a later start moves nothing again
        for (int i = 0; i < 100 && app.getDatabasePath("download.db").exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(app.getDatabasePath("download.db").exists());
    }
}
