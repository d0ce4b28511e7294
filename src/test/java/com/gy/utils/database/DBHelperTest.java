/*
 * Exercises the reflection-based table mapping of DBHelper on a Robolectric database. Helper
 * creates the songs table in onCreate from getCreateSql. The test then inserts, replaces, queries,
 * checks and deletes rows through the helper, asserting on the generated SQL, the row order and
 * the mapped fields.
 */
package com.gy.utils.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.gy.utils.database.annotation.DBTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBHelperTest {

    /**
     * The annotation names the primary key; the expected create statement shows that only the id,
     * name and plays fields become columns, leaving out the static KIND and the List tags.
     */
    @DBTable(primaryKey = "id")
    public static class Song {
        public static final String KIND = "song";
        public String id;
        public String name;
        public int plays;
        public List<String> tags = new ArrayList<>();

        public Song() {
        }

        Song(String id, String name, int plays) {
            this.id = id;
            this.name = name;
            this.plays = plays;
        }
    }

    private static class Helper extends DBHelper {
        Helper() {
            super(RuntimeEnvironment.getApplication(), "orm-test.db", 0, null);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Keeps the base class's setup before the test table is created.
            super.onCreate(db);
            db.execSQL(getCreateSql(Song.class, "songs"));
        }
    }

    @Test
    public void insertOrReplaceMovesReplacedRowToTheEndAndQueryMapsColumns() {
        DBHelper helper = new Helper();
        assertEquals("create table if not exists songs (id TEXT, name TEXT, plays INTEGER, primary key (id))",
                helper.getCreateSql(Song.class, "songs"));
        helper.insertOrReplace("songs", new Song("1", "a", 1));
        helper.insertOrReplace("songs", new Song("2", "b", 2));
        helper.insertOrReplace("songs", new Song("3", null, 3));
        // Replacing id 1 is expected to remove the old row and insert a new one, so it moves to
        // the end: the order becomes 2, 3, 1, with name a2 and plays 5.
        helper.insertOrReplace("songs", new Song("1", "a2", 5));

        List<Song> songs = helper.query(Song.class, "select * from songs", null);
        assertEquals(3, songs.size());
        assertEquals("2", songs.get(0).id);
        // Song 3 was saved with a null name, and the column maps back to null rather than an empty
        // string.
        assertNull(songs.get(1).name);
        assertEquals("1", songs.get(2).id);
        assertEquals("a2", songs.get(2).name);
        assertEquals(5, songs.get(2).plays);
        // Three columns, matching the create statement.
        assertEquals(3, helper.getColumnCount("songs"));

        assertTrue(helper.isExist("songs", "id=?", new String[]{"2"}));
        assertEquals(1, helper.delete("songs", "id=?", new String[]{"2"}));
        assertFalse(helper.isExist("songs", "id=?", new String[]{"2"}));
        // a null argument matches nothing instead of failing
        assertFalse(helper.isExist("songs", "id=?", new String[]{null}));
        assertTrue(helper.query(Song.class, "select * from songs where id=?", new String[]{"9"}).isEmpty());
        // A null where clause deletes every row; the return value is the count removed, here the
        // two left (3 and 1).
        assertEquals(2, helper.delete("songs", null, null));
        assertTrue(helper.query(Song.class, "select * from songs", null).isEmpty());
    }
}
