/*
 * Exercises the shared popups the way a user reaches them: TtOptPopupWindow sheets built from a
 * data object and a list of tab keys, the share sheet one of them opens, PlayerActivity's playlist
 * and volume popups, and TtPlayerFloatingView. Before each test, setUp clears static app and
 * player instances, runs TestApp's server and media setup, reports a Wi-Fi connection and builds a
 * bare host Activity. The open and tab helpers show a sheet and click one of its tabs by label,
 * while the listener records in mEnded each tab it is told has finished. Results are read back
 * from the database, the download manager, toasts, the clipboard and the popups that Robolectric
 * records.
 */
package com.belnomex.bevatingting.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.activity.PlayerActivity;
import com.belnomex.bevatingting.activity.DownloadActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.AudioPlayer;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.view.floating.TtPlayerFloatingView;
import com.belnomex.bevatingting.view.popups.TtOptPopupWindow;
import com.gy.utils.audio.mediaplayer.MediaPlayerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shared popups and views: the track options sheet with its share sheet, the player's track
 * list and volume popups, and the floating player button.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest {
    /**
     * This is the Activity that hosts every sheet and popup in a test; setUp builds a new one each
     * time.
     */
    private Activity mHost;
    /**
     * Tab keys are kept in the order onHandleOptEnded reports them, and tests compare the list's
     * toString, for example "[Add2FavorTracks]".
     */
    private final List<String> mEnded = new ArrayList<>();
    /**
     * This is the value onHandleOptBefore returns; while it is true the delete tab does nothing
     * and mEnded stays empty.
     */
    private boolean mHandleBefore;

    /**
     * The same listener is given to every sheet built by open.
     */
    private final TtOptPopupWindow.OnTtOptListener mListener = new TtOptPopupWindow.OnTtOptListener() {
        public boolean onHandleOptBefore(TtOptPopupWindow window, String tab) {
            return mHandleBefore;
        }

        public boolean onHandleOptEnded(TtOptPopupWindow window, String tab, Object data) {
            mEnded.add(tab);
            // Returning false here still leaves each sheet closed after its tab, as the tests
            // assert.
            return false;
        }

        public boolean onCancelClick(TtOptPopupWindow window) {
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        // A new app process: no data or player state of earlier tests.
        ReflectionHelpers.setStaticField(BTApplication.class, "mDBHelper", null);
        ReflectionHelpers.setStaticField(AudioPlayer.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MediaPlayerUtils.class, "mInstance", null);
        TestApp.useServer();
        TestApp.playableMedia();
        // Wi-Fi is the default; the mobile test switches to TYPE_MOBILE so that the download tab
        // first shows a network alert.
        network(ConnectivityManager.TYPE_WIFI);
        // setup() takes the Activity through its lifecycle to the resumed state, so popups can be
        // shown against its window.
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        // The share test reads this Activity's window alpha, which the share sheet lowers and then
        // restores.
        mHost.setContentView(new FrameLayout(mHost));
    }

    @Test
    public void trackOptionsFavourDownloadAndShareTheTrack() throws Exception {
        Track track = TestApp.track("1001", "小星星");
        // As FavorActivity and the search results open it for a track's "more".
        TtOptPopupWindow sheet = open(track, "Down2Local", "Add2FavorTracks", "ShareTrack");
        // Labels follow the order of the tab keys, with one more label at the end, so three keys
        // give four labels.
        assertEquals("[下载, 收藏, 分享, 取消]", TestApp.texts(sheet.getContentView()).toString());

        tab(sheet, "收藏");
        // Tapping the favour tab stores the track in Table_Favor_Tracks, shows a toast, closes the
        // sheet and reports Add2FavorTracks.
        assertTrue(BTApplication.getDBHelper().isExist("Table_Favor_Tracks", "id=?", new String[]{"1001"}));
        assertEquals("收藏成功", lastToast());
        assertFalse(sheet.isShowing());
        assertEquals("[Add2FavorTracks]", mEnded.toString());
        // Opened again it shows the state and toggles back.
        sheet = open(track, "Down2Local", "Add2FavorTracks", "ShareTrack");
        // Once the track is stored, the favour tab shows the label "已收藏", and tapping it removes
        // the row again.
        tab(sheet, "已收藏");
        assertFalse(BTApplication.getDBHelper().isExist("Table_Favor_Tracks", "id=?", new String[]{"1001"}));
        assertEquals("取消收藏成功", lastToast());

        tab(open(track, "Down2Local", "Add2FavorTracks", "ShareTrack"), "下载");
        assertEquals("已添加到下载", lastToast());
        // After settling, the track may be queued or already finished, so either state passes.
        TestApp.settle(10);
        assertTrue(BTApplication.getDownloadManager().isDownloading(DownloadActivity.getDownloadBean(track))
                || BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(track)));
        // Reopened, the download tab's label shows either the queued text or the finished text.
        assertTrue(TestApp.texts(open(track, "Down2Local").getContentView()).toString().matches(".*(已添加到下载|已下载).*"));

        // Share: copy the link, then a platform through the share SDK.
        tab(open(track, "ShareTrack"), "分享");
        // The share sheet is found as the newest popup window the application has recorded.
        PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(TestApp.texts(share.getContentView()).containsAll(Arrays.asList("微信好友", "朋友圈", "新浪微博", "QQ空间", "复制链接")));
        // While the share sheet is shown the host window's alpha is 0.7, and closing the sheet
        // brings it back to 1.0.
        assertEquals(0.7f, mHost.getWindow().getAttributes().alpha, 0.01);
        share.getContentView().findViewById(R.id.include_item_4).performClick();
        ClipboardManager clipboard = (ClipboardManager) mHost.getSystemService(Activity.CLIPBOARD_SERVICE);
        // The copied link ends with the track id, 1001.html for track 1001.
        assertEquals("http://share.example/mp3/share/song/1001.html", clipboard.getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        assertFalse(share.isShowing());
        assertEquals(1.0f, mHost.getWindow().getAttributes().alpha, 0.01);
        tab(open(track, "ShareTrack"), "分享");
        share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        share.getContentView().findViewById(R.id.include_item_0).performClick();
        // The share toast is checked only after the looper has been settled.
        TestApp.settle(1);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mobileDownloadsAskOnceAndListDeletesNeedConfirming() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        List<Track> tracks = Arrays.asList(TestApp.track("1002", "两只老虎"), TestApp.track("1003", "拔萝卜"));
        // As the batch screen does for the checked tracks.
        TtOptPopupWindow sheet = open(tracks, "Down2Local");
        tab(sheet, "下载");
        // The sheet closes before the network alert appears.
        assertFalse(sheet.isShowing());
        PopupWindow alert = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(TestApp.texts(alert.getContentView()).contains("网络提醒"));
        // tv_right_btn accepts the alert, which saves use_mobile_net as true and queues both
        // tracks.
        alert.getContentView().findViewById(R.id.tv_right_btn).performClick();
        assertTrue(BTApplication.getPreferenceUtils().getBoolean("use_mobile_net"));
        assertEquals("已添加到下载", lastToast());
        assertEquals(2, downloads(tracks));
        // Accepted once, the next download goes straight ahead.
        tab(open(Arrays.asList(TestApp.track("1004", "Bingo")), "Down2Local"), "下载");
        assertNotSame(alert, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        for (Track t : tracks) {
            BTApplication.getDBHelper().insertOrReplace("Table_RecentPlay_Tracks", t);
        }
        // Each of the two download taps has reported Down2Local once.
        assertEquals("[Down2Local, Down2Local]", mEnded.toString());
        mEnded.clear();
        // A caller that handles the tab itself: nothing is done here.
        mHandleBefore = true;
        tab(open(tracks, "DeleteFromRecentPlay"), "删除");
        assertTrue(mEnded.isEmpty());
        mHandleBefore = false;
        sheet = open(tracks, "DeleteFromRecentPlay");
        tab(sheet, "删除");
        alert = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The confirmation text counts the selected items, here 2 tracks.
        assertTrue(TestApp.texts(alert.getContentView()).contains("确定要删除选中的2首歌曲?"));
        alert.getContentView().findViewById(R.id.tv_right_btn).performClick();
        assertFalse(BTApplication.getDBHelper().isExist("Table_RecentPlay_Tracks", "id=?", new String[]{"1002"}));
        assertFalse(BTApplication.getDBHelper().isExist("Table_RecentPlay_Tracks", "id=?", new String[]{"1003"}));
        // Only the confirmed delete has been reported, because the earlier tap was left to the
        // caller.
        assertEquals("[DeleteFromRecentPlay]", mEnded.toString());
        assertEquals("已删除", lastToast());
        // The listener leaves closing to the sheet.
        assertFalse(sheet.isShowing());

        // Favourite albums: one goes at once, several once confirmed; the caller hears of both.
        List<Playlist> albums = new ArrayList<>();
        for (String id : new String[]{"11", "12", "13"}) {
            Playlist album = new Playlist();
            album.id = id;
            album.name = "专辑" + id;
            albums.add(album);
            BTApplication.getDBHelper().insertOrReplace("Table_Favor_Plist", album);
        }
        // A single Playlist, not a list, is deleted without a confirmation alert.
        sheet = open(albums.get(0), "DeleteFromFavorAlbums");
        tab(sheet, "删除");
        assertFalse(BTApplication.getDBHelper().isExist("Table_Favor_Plist", "id=?", new String[]{"11"}));
        assertFalse(sheet.isShowing());
        // A sublist of two albums brings up an alert that counts them as 2.
        sheet = open(albums.subList(1, 3), "DeleteFromFavorAlbums");
        tab(sheet, "删除");
        alert = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(TestApp.texts(alert.getContentView()).contains("确定要删除选中的2个专辑?"));
        alert.getContentView().findViewById(R.id.tv_right_btn).performClick();
        assertFalse(BTApplication.getDBHelper().isExist("Table_Favor_Plist", "id=?", new String[]{"13"}));
        assertFalse(sheet.isShowing());
        assertEquals("[DeleteFromRecentPlay, DeleteFromFavorAlbums, DeleteFromFavorAlbums]", mEnded.toString());
    }

    @Test
    public void playerListAndVolumePopupsAndTheFloatingButton() throws Exception {
        // The floating button opens the player.
        TtPlayerFloatingView floating = new TtPlayerFloatingView(mHost);
        // The floating view's first child takes the click, and the next started activity is
        // PlayerActivity.
        floating.getChildAt(0).performClick();
        Intent started = shadowOf(mHost).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());

        AudioPlayer player = BTApplication.getAudioPlayer();
        // Three tracks are queued from index 0, and the player is settled before the screen is
        // built from the recorded intent.
        player.play(Arrays.asList(TestApp.track("1001", "小星星"), TestApp.track("1002", "两只老虎"), TestApp.track("1003", "拔萝卜")), 0);
        TestApp.settle(5);
        Activity screen = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        TestApp.settle(2);

        screen.findViewById(R.id.llyt_playlist).performClick();
        PopupWindow list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = list.getContentView();
        assertEquals("3首", ((TextView) content.findViewById(R.id.tv_num)).getText().toString());
        ListView rows = content.findViewById(R.id.lv_content);
        // The ListView creates its child rows only after measure and layout, so getChildAt can
        // reach rows 0 to 2.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        // Clicking row 1 makes the second track, "两只老虎", the current one.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        TestApp.settle(3);
        assertEquals("两只老虎", player.getPlayerList().getCurrentTrack().name);
        // Removing row 2 leaves 2 tracks in the queue and updates the count text to "2首".
        rows.getChildAt(2).findViewById(R.id.rlyt_remove).performClick();
        assertEquals("2首", ((TextView) content.findViewById(R.id.tv_num)).getText().toString());
        assertEquals(2, player.getPlayerList().getAllTracks().size());
        // The player takes in fuller details of a track: its row shows them.
        Track full = TestApp.track("1001", "小星星");
        full.singer = "贝瓦";
        full.duration = "60";
        BTApplication.getDBHelper().insertOrReplace("Table_Cached_Tracks", full);
        // Layout runs both before and after the sync so that row 0 is rebound with the cached
        // singer.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        player.syncCurrentPlaylistTrackInfo();
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        assertEquals("贝瓦", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_artist)).getText().toString());
        content.findViewById(R.id.tv_close).performClick();
        assertFalse(list.isShowing());
        // Closed, it no longer follows the player.
        List<?> listeners = ReflectionHelpers.getField(player, "onAudioPlayerListeners");
        assertFalse(listeners.contains(list));

        // The volume panel: its end icons set the player's volume to none and full.
        screen.findViewById(R.id.llyt_voice).performClick();
        View voice = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The iv_voice100 icon moves the seek bar to 100; the player's volume is read only after
        // updatePlayerStatus and settling.
        voice.findViewById(R.id.iv_voice100).performClick();
        assertEquals(100, ((SeekBar) voice.findViewById(R.id.sb_progress)).getProgress());
        player.updatePlayerStatus();
        TestApp.settle(1);
        assertEquals(100, player.getPlayerStatus().volume);
        voice.findViewById(R.id.iv_voice0).performClick();
        player.updatePlayerStatus();
        TestApp.settle(1);
        assertEquals(0, player.getPlayerStatus().volume);
    }

    // ---- helpers ----

    private TtOptPopupWindow open(Object data, String... tabs) {
        // The tab keys are copied into a new ArrayList before the sheet is built; data and
        // listener are set before show.
        TtOptPopupWindow sheet = new TtOptPopupWindow(mHost, new ArrayList<>(Arrays.asList(tabs)), true)
                .setData(data).setOnTtOptListener(mListener);
        sheet.show();
        return sheet;
    }

    /**
     * The tab clicked is the first child of llyt_tabContainer whose texts include the label
     * exactly; if no child matches, an AssertionError names the label.
     */
    private static void tab(TtOptPopupWindow sheet, String label) {
        ViewGroup tabs = sheet.getContentView().findViewById(R.id.llyt_tabContainer);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (TestApp.texts(tabs.getChildAt(i)).contains(label)) {
                tabs.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /**
     * Tracks whose download bean is either downloading or finished are counted, so two queued
     * tracks give 2.
     */
    private static int downloads(List<Track> tracks) {
        int n = 0;
        for (Track t : tracks) {
            if (BTApplication.getDownloadManager().isDownloading(DownloadActivity.getDownloadBean(t))
                    || BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(t))) {
                n++;
            }
        }
        return n;
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // The text is read from the toast's view as a TextView, and the result is null when no
        // toast has been shown yet.
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    private static void network(int type) {
        // The active network becomes a connected network of the given type with subtype 0, which
        // the download tab checks before it asks.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
