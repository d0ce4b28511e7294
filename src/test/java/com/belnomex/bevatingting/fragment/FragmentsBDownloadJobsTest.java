/*
 * Robolectric tests of the download screens, which list finished downloads in DownloadFrag and
 * unfinished ones in DownloadingFrag. start must run first: it clears the process-wide singletons,
 * points the app at the test server and sets the network type, which decides whether starting
 * downloads asks first. download() queues tracks on the app's DownloadManager, and the tests then
 * poll it or a list adapter through waitFor until the background work has moved on. Views are read
 * through frag, rows and rowText, and clicks that open screens go through started, which throws
 * away earlier start requests before clicking.
 */
package com.belnomex.bevatingting.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.activity.BatchTrackActivity;
import com.belnomex.bevatingting.activity.DownloadActivity;
import com.belnomex.bevatingting.activity.PlayerActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.media.Track;
import com.gy.utils.download.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The download screens: finished downloads in DownloadFrag and unfinished ones in DownloadingFrag,
 * fed by the app's DownloadManager fetching the stand-in server's mp3 files.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsBDownloadJobsTest {

    /**
     * A check that waitFor evaluates again after each settle step, until it holds or the step
     * budget runs out.
     */
    private interface Cond {
        boolean ok();
    }

    private static void waitFor(String what, Cond cond) throws Exception {
        // The condition is checked before each TestApp.settle(1), so a condition that already
        // holds costs no step, and at most 200 steps run; the final assertTrue checks again so
        // that a timeout fails with the message what.
        for (int i = 0; i < 200 && !cond.ok(); i++) {
            TestApp.settle(1);
        }
        assertTrue(what, cond.ok());
    }

    private static void network(int type) {
        // Replaces the active network on the shadow ConnectivityManager with a connected one of
        // the given ConnectivityManager type, which is what the app reads when deciding whether a
        // start needs confirming.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** A new app process on the stand-in, with no downloads yet. */
    private static void start(int network) throws Exception {
        // Runs before the server and media setup, so the database helper and controllers are
        // created again for this test rather than reused from an earlier one.
        FragmentsBJobsTest.freshProcess();
        TestApp.useServer();
        TestApp.playableMedia();
        network(network);
    }

    private static DownloadManager manager() {
        return BTApplication.getDownloadManager();
    }

    /** Queues the stand-in's tracks as the "download" option does: cached, then added. */
    private static List<Track> download(String... ids) {
        List<Track> tracks = new ArrayList<>();
        for (String id : ids) {
            Track t = new Track();
            t.id = id;
            t.name = "歌" + id;
            t.singer = "贝瓦姐姐";
            t.duration = "12";
            // The URL is built from the id, and the file is later checked as id + ".mp3"; trackOf
            // rebuilds the same URL, so the two patterns must stay in step.
            t.mp3Url = "http://media.example/mp3/" + id + ".mp3";
            BTApplication.getDBHelper().cacheTrack(t);
            manager().add(DownloadActivity.getDownloadBean(t));
            tracks.add(t);
        }
        return tracks;
    }

    private static void finished(final int n) throws Exception {
        waitFor(n + " finished", new Cond() {
            public boolean ok() {
                // Both parts must hold: exactly n finished and none unfinished, so queueing more
                // than n tracks makes this time out rather than pass early.
                return manager().getFinishedList().size() == n && manager().getUnfinishedList().isEmpty();
            }
        });
    }

    private static View frag(FragmentActivity a, Class<? extends Fragment> cls) {
        // DownloadActivity shows one fragment at a time in flyt_content; if it is not of cls, the
        // assertion message prints whatever fragment, or "null", was found.
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.flyt_content);
        assertTrue(String.valueOf(f), cls.isInstance(f));
        return f.getView();
    }

    private static List<String> rows(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Rows are built with a null convertView, so they reflect the adapter's current data
            // rather than what is drawn; the first text of a track row is its name, e.g. "歌1003".
            names.add(TestApp.texts(lv.getAdapter().getView(i, null, lv)).get(0));
        }
        return names;
    }

    private static String rowText(ListView lv, int i) {
        // All texts of the row joined as a list string, so callers can check for a status word
        // anywhere in it.
        return TestApp.texts(lv.getAdapter().getView(i, null, lv)).toString();
    }

    private static Intent started(View v) throws Exception {
        // The empty loop drains activities started earlier, so the intent returned belongs to this
        // click only.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        v.performClick();
        Intent next = TestApp.nextStartedActivity(10);
        assertNotNull(next);
        return next;
    }

    /** Clicks the item of the shown popup whose text is text. */
    private static void clickPopup(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View item = find(popup.getContentView(), text);
        assertNotNull(text + " in " + TestApp.texts(popup.getContentView()), item);
        // The matched label may not take clicks itself, so this climbs to the nearest ancestor
        // that has a click listener and clicks that instead.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    private static View find(View v, String text) {
        // Depth-first search that returns the first TextView, in child order, whose text equals
        // text exactly, or null if there is none.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void finishedDownloadsListNewestFirstPlayManageAndDelete() throws Exception {
        // Downloads are queued in the order 1001, 1002, 1003, so the newest-first list reads 1003,
        // 1002, 1001.
        start(ConnectivityManager.TYPE_WIFI);
        download("1001", "1002", "1003");
        finished(3);
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        Activity a = controller.get();
        TestApp.settle(3);
        View f = frag((FragmentActivity) a, DownloadFrag.class);
        final ListView lv = f.findViewById(R.id.lv_content);
        assertEquals("[歌1003, 歌1002, 歌1001]", rows(lv).toString());
        List<String> texts = TestApp.texts(f);
        assertTrue(texts.toString(), texts.contains("我的下载") && texts.contains("(共3首)"));
        assertEquals(View.GONE, f.findViewById(R.id.flyt_empty).getVisibility());
        assertEquals(View.GONE, f.findViewById(R.id.rlyt_downloading).getVisibility());

        // Play-all opens the player on the list's first row (1003) and names the play list after
        // the page title.
        assertEquals(PlayerActivity.class.getName(), started(f.findViewById(R.id.tv_playall)).getComponent().getClassName());
        assertEquals("1003", BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack().id);
        assertEquals("我的下载", BTApplication.getAudioPlayer().getPlayerList().getName());
        // Position 1 is the second row, 1002, which becomes the current track.
        lv.performItemClick(null, 1, 1);
        assertEquals("1002", BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack().id);

        // The title's right button opens the batch screen with the page name, all 3 tracks and the
        // two batch actions this page allows.
        Intent batch = started(f.findViewById(R.id.rlyt_title_right_text_btn));
        assertEquals(BatchTrackActivity.class.getName(), batch.getComponent().getClassName());
        assertEquals("DownloadFrag", batch.getStringExtra("pageName"));
        assertEquals(3, batch.getParcelableArrayListExtra("tracks").size());
        assertEquals("[Add2FavorTracks, DeleteFromLocalDown]", batch.getStringArrayListExtra("tabs").toString());

        // a download finishing while the list is shown goes on top, also after a dialog-style
        // screen paused it for a moment
        controller.pause().resume();
        download("1004");
        waitFor("new row", new Cond() {
            public boolean ok() {
                return lv.getAdapter().getCount() == 4;
            }
        });
        assertEquals("歌1004", rows(lv).get(0));
        assertTrue(TestApp.texts(f).contains("(共4首)"));

        // the row's menu deletes the download and its file
        File file = new File(DownloadActivity.getDownloadBean(trackOf("1004")).storePath, "1004.mp3");
        assertTrue(file.isFile());
        // Row 0 is 1004, the newest download, so its menu deletes that one.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.rlyt_item_more).performClick();
        clickPopup("删除");
        TestApp.settle(3);
        assertEquals("[歌1003, 歌1002, 歌1001]", rows(lv).toString());
        assertTrue(TestApp.texts(f).contains("(共3首)"));
        assertFalse(file.exists());

        // The title's left button closes the screen.
        f.findViewById(R.id.rlyt_title_left_img_btn).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * Only mp3Url is set, the field the download-bean lookup at the delete check is given here.
     */
    private static Track trackOf(String id) {
        Track t = new Track();
        t.mp3Url = "http://media.example/mp3/" + id + ".mp3";
        return t;
    }

    @Test
    public void unfinishedDownloadsPauseStartAndReturnToTheFinishedList() throws Exception {
        start(ConnectivityManager.TYPE_WIFI);
        // nothing downloaded: the empty page, and no bar to the unfinished ones
        Activity empty = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        TestApp.settle(3);
        View f0 = frag((FragmentActivity) empty, DownloadFrag.class);
        assertTrue(TestApp.texts(f0).contains(empty.getString(R.string.default_download_error)));
        assertTrue(TestApp.texts(f0).contains("(共0首)"));
        assertEquals(View.GONE, f0.findViewById(R.id.rlyt_title_right_text_btn).getVisibility());
        assertEquals(View.GONE, f0.findViewById(R.id.rlyt_downloading).getVisibility());

        // two queued downloads paused before they start, one that the server cannot give
        download("1005", "1006", "9999");
        // Pausing right after queueing keeps all three in the unfinished list when the screen
        // opens, so the bar counts 3 including the one that will fail.
        manager().pauseAll();
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        final FragmentActivity a = controller.get();
        TestApp.settle(3);
        View f = frag(a, DownloadFrag.class);
        assertEquals(View.VISIBLE, f.findViewById(R.id.rlyt_downloading).getVisibility());
        assertEquals("3首", ((TextView) f.findViewById(R.id.tv_downloading_num)).getText().toString());
        // The bar swaps DownloadingFrag into the same container, which frag checks by type.
        f.findViewById(R.id.rlyt_downloading).performClick();
        View g = frag(a, DownloadingFrag.class);
        assertTrue(TestApp.texts(g).contains("正在下载"));
        ListView lv = g.findViewById(R.id.lv_content);
        assertEquals(3, lv.getAdapter().getCount());
        assertTrue(rowText(lv, 0), rowText(lv, 0).contains("点击继续下载"));
        TextView toggle = g.findViewById(R.id.tv_playall);
        assertEquals("全部开始", toggle.getText().toString());

        // back returns to the finished list, not out of the screen
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());
        TestApp.settle(2);
        // Views are looked up again after returning, because the earlier references may belong to
        // a fragment view that is no longer shown.
        frag(a, DownloadFrag.class).findViewById(R.id.rlyt_downloading).performClick();
        g = frag(a, DownloadingFrag.class);
        lv = g.findViewById(R.id.lv_content);
        toggle = g.findViewById(R.id.tv_playall);
        // a dialog-style screen pauses it for a moment; the rows keep following the downloads
        controller.pause().resume();

        // the missing file fails; its row says so
        lv.performItemClick(null, 2, 2);
        final ListView rows = lv;
        waitFor("failed row", new Cond() {
            public boolean ok() {
                return rowText(rows, 2).contains("下载失败");
            }
        });

        // on mobile data the start asks first
        network(ConnectivityManager.TYPE_MOBILE);
        // On mobile data the toggle only opens a confirmation, so its label stays until the
        // confirm item is clicked.
        toggle.performClick();
        assertEquals("全部开始", toggle.getText().toString());
        clickPopup("确定");
        assertEquals("全部暂停", toggle.getText().toString());
        // Right after starting, the first row either waits its turn or already shows a speed.
        assertTrue(rowText(lv, 0), rowText(lv, 0).contains("等待下载") || rowText(lv, 0).contains("/s"));
        waitFor("both finished", new Cond() {
            public boolean ok() {
                return manager().getFinishedList().size() == 2;
            }
        });
        TestApp.settle(3);
        // Only the failed 9999 row stays unfinished once 1005 and 1006 are done.
        assertEquals(1, lv.getAdapter().getCount());
        toggle.performClick();
        assertEquals("全部开始", toggle.getText().toString());
    }
}
