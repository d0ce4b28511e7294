/*
 * Checks TtDBHelper's own table work under Robolectric: caching tracks, saving a chat group and
 * its messages and finding them by dsn, and moving an old favplaylist.db into the new favourite
 * table when the database is first opened. Each test first waits for BTApplication's shared
 * executor to go quiet and then clears the static mDBHelper field, so that
 * BTApplication.getDBHelper() does not hand back a helper left from an earlier test. Assertions
 * read rows back through the helper's own query and isExist methods, so the row order they expect
 * is the order the helper returns.
 */
package com.belnomex.bevatingting.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.chat.ChatGroup;
import com.belnomex.bevatingting.beans.chat.ChatMsgDBBean;
import com.belnomex.bevatingting.beans.chat.Group;
import com.belnomex.bevatingting.beans.chat.User;
import com.belnomex.bevatingting.beans.media.Track;
import com.gy.utils.constants.DeviceConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app database's own jobs: cached tracks, the chat group of this phone and its messages, and
 * the favourite tracks of the old version moved on the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {

    private Application mApp;
    private TtDBHelper mDb;

    /**
     * The executor is waited on before the field is cleared, so background jobs queued by an
     * earlier test finish before the helper is swapped.
     */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        idleExecutor();
        // a helper of an earlier test's application may be left in the static field
        ReflectionHelpers.setStaticField(BTApplication.class, "mDBHelper", null);
        mDb = BTApplication.getDBHelper();
    }

    /**
     * Returns once the executor shows no active task and an empty queue on two rounds in a row, or
     * after 200 rounds; reaching the limit does not fail the test. The cast assumes
     * getExecutorService returns a ThreadPoolExecutor.
     */
    private static void idleExecutor() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BTApplication.getExecutorService();
        for (int i = 0, idle = 0; i < 200 && idle < 2; i++) {
            TestApp.settle(1);
            // A busy round resets the count to 0, so a task that queues another between checks is
            // not taken for idle: busy, idle, busy, idle, idle stops after the fifth round.
            idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle + 1 : 0;
        }
    }

    private static Track track(String id, String name) {
        Track t = new Track();
        t.id = id;
        t.name = name;
        return t;
    }

    private static User user(String id, String uuid, String groupId) {
        User u = new User();
        u.userId = id;
        u.uuid = uuid;
        u.groupId = groupId;
        u.nickName = "nick" + id;
        return u;
    }

    private static ChatGroup group(String id, String dsn, User... users) {
        ChatGroup g = new ChatGroup();
        g.group = new Group();
        g.group.id = id;
        g.group.dsn = dsn;
        // The name built here as "family " + id is what the chat-group test reads back as "family
        // g1".
        g.group.name = "family " + id;
        g.groupUsers = Arrays.asList(users);
        return g;
    }

    private static ChatMsgDBBean msg(String dsn, String localTime, int state) {
        ChatMsgDBBean m = new ChatMsgDBBean();
        m.dsn = dsn;
        m.localTime = localTime;
        // The audio URL is derived from localTime, so two messages with the same time also share a
        // URL.
        m.audioUrl = "http://voice.example/" + localTime + ".mp3";
        m.state = state;
        return m;
    }

    @Test
    public void cachedTrackIsKeptAsFirstCached() {
        mDb.cacheTrack(track("1", "first"));
        // Track "1" comes again with a new name; the assertions expect the first name kept, so a
        // repeated id adds no row and does not overwrite the cached one.
        mDb.cacheTracks(Arrays.asList(track("1", "changed"), track("2", "second")));
        // A null list is expected to add nothing and not throw.
        mDb.cacheTracks(null);
        // There is no order by, so the two rows are expected in the order they were cached.
        List<Track> cached = mDb.query(Track.class, "select * from " + TtDBHelper.Table_Cached_Tracks, null);
        assertEquals(2, cached.size());
        assertEquals("first", cached.get(0).name);
        assertEquals("second", cached.get(1).name);
    }

    @Test
    public void chatGroupOfThisPhoneAndItsMessagesComeBack() {
        // This device's unique code is the uuid that marks which member of a group is this phone:
        // user "1" in g1 carries it, and g2 has no such member.
        String me = DeviceConstants.getUniqueCode(mApp);
        mDb.saveChatGroup(group("g1", "SN1", user("1", me, "g1"), user("2", "other", "g1")));
        mDb.saveChatGroup(group("g2", "SN2", user("3", "other3", "g2")));
        // without users nothing is stored
        ChatGroup noUsers = group("g3", "SN3");
        noUsers.groupUsers = null;
        mDb.saveChatGroup(noUsers);

        ChatGroup mine = mDb.getChatGroup("SN1");
        // The user field is filled with the member whose uuid matched, here userId "1".
        assertEquals("1", mine.user.userId);
        assertEquals("family g1", mine.group.name);
        assertEquals(2, mine.groupUsers.size());
        // any stored group answers an empty dsn; the first is g1
        assertEquals("g1", mDb.getChatGroup("").group.id);
        // a group this phone is not in, and an unknown or unsaved group, give none
        assertNull(mDb.getChatGroup("SN2"));
        assertNull(mDb.getChatGroup("SN3"));
        assertNull(mDb.getChatGroup("SN9"));

        // The message at 1000 is saved twice. The later save with Readed replaces the state of the
        // first rather than adding a row, SN2's message is left out, and the list comes newest
        // localTime first. The expected string shows Sending as 4 and Readed as 0.
        mDb.saveChatMsg(msg("SN1", "1000", ChatMsgDBBean.State.UnReaded));
        mDb.saveChatMsg(msg("SN2", "2000", ChatMsgDBBean.State.UnReaded));
        mDb.saveChatMsg(msg("SN1", "3000", ChatMsgDBBean.State.Sending));
        mDb.saveChatMsg(msg("SN1", "1000", ChatMsgDBBean.State.Readed));
        List<String> got = new ArrayList<>();
        for (ChatMsgDBBean m : mDb.getChatMsg("SN1")) {
            got.add(m.localTime + ":" + m.state);
        }
        assertEquals("[3000:4, 1000:0]", got.toString());
    }

    @Test
    public void firstStartMovesTheOldFavouriteTracks() throws Exception {
        // as an updated install: the old favourites exist and the new database does not yet
        mApp.deleteDatabase("BevaTT");
        ReflectionHelpers.setStaticField(BTApplication.class, "mDBHelper", null);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(mApp.getDatabasePath("favplaylist.db"), null);
        old.execSQL("create table favplaylist (id integer, name text, duration integer, mp3url text, picurl text, singer text, size integer, insertTime integer)");
        old.execSQL("insert into favplaylist values (7, 'song7', 61, 'http://m.example/7.mp3', 'p7', 's7', 2048, 20)");
        old.execSQL("insert into favplaylist values (5, 'song5', 30, 'http://m.example/5.mp3', 'p5', 's5', 1024, 10)");
        old.close();

        TtDBHelper db = BTApplication.getDBHelper();
        // Opening the writable database starts the move. The loop then waits up to 100 × 50 ms = 5
        // s for the old file to go, and idleExecutor waits for any queued work.
        db.getWritableDatabase();
        for (int i = 0; i < 100 && mApp.getDatabasePath("favplaylist.db").exists(); i++) {
            Thread.sleep(50);
        }
        idleExecutor();
        assertFalse(mApp.getDatabasePath("favplaylist.db").exists());
        List<Track> favs = db.query(Track.class, "select * from " + TtDBHelper.Table_Favor_Tracks, null);
        assertEquals(2, favs.size());
        // Track 5 (insertTime 10) comes first and track 7 (insertTime 20) second. Integer columns
        // come back as strings, such as duration "61" and size "2048".
        Track t = favs.get(1);
        assertEquals("7", t.id);
        assertEquals("song7", t.name);
        assertEquals("61", t.duration);
        assertEquals("http://m.example/7.mp3", t.mp3Url);
        assertEquals("2048", t.size);
        assertTrue(db.isExist(TtDBHelper.Table_Favor_Tracks, "id=?", new String[]{"5"}));
    }
}
