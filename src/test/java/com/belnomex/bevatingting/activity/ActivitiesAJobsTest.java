package com.belnomex.bevatingting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.AudioPlayer;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.database.TtDBHelper;
import com.gy.utils.alarm.AlarmUtils;
import com.gy.utils.audio.mediaplayer.MediaPlayerUtils;
import com.gy.utils.phone.PhoneUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The jobs of the activities in map A (album, anchor, favourites, batch, chat, download, device,
 * game and home screens) started as the app starts them, against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesAJobsTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestApp.useServer();
        TestApp.playableMedia();
        mApp = RuntimeEnvironment.getApplication();
        network(ConnectivityManager.TYPE_WIFI);
        // singletons of an earlier test's application are dropped, as a new process would
        ReflectionHelpers.setStaticField(BTApplication.class, "mDBHelper", null);
        ReflectionHelpers.setStaticField(AudioPlayer.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MediaPlayerUtils.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PhoneUtils.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AlarmUtils.class, "mInstance", null);
        try (FileReader reader = new FileReader("stubs/server/data/config.json")) {
            JsonObject config = new JsonParser().parse(reader).getAsJsonObject();
            BTApplication.setTtUrlConfig(new Gson().fromJson(config.get("systemUrl"), TtUrlConfig.class));
        }
        // past the splash screen
        BTApplication.appState = BTApplication.AppState.Normal;
    }

    // ---- album ----

    @Test
    public void albumShowsPlaylistAndItsButtonsFavourSharePlayAndBatch() throws Exception {
        final AlbumDetailActivity album = openAlbum("101");
        assertTrue(texts(album).contains("宝宝最爱听的经典儿歌。"));
        assertEquals("经典儿歌精选", text(album, R.id.tv_title));

        album.findViewById(R.id.llyt_favor).performClick();
        assertTrue(db().isExist("Table_Favor_Plist", "id=?", new String[]{"101"}));
        assertEquals("已收藏", text(album, R.id.tv_favor));
        assertEquals("收藏成功", toast());
        album.findViewById(R.id.llyt_favor).performClick();
        assertFalse(db().isExist("Table_Favor_Plist", "id=?", new String[]{"101"}));
        assertEquals("收藏", text(album, R.id.tv_favor));
        assertTrue(events().contains("bb3_albumDetail_favor {name=经典儿歌精选, title=remove}"));

        album.findViewById(R.id.llyt_share).performClick();
        click(popup().getContentView(), "复制链接");
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://share.example/mp3/share/plist/101.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        album.findViewById(R.id.llyt_playall).performClick();
        assertEquals("小星星", playing());
        assertStarted(PlayerActivity.class);
        // the list's first row is the header spacer
        ((ListView) album.findViewById(R.id.lv_content)).performItemClick(null, 2, 2);
        assertEquals("两只老虎", playing());
        assertStarted(PlayerActivity.class);

        album.findViewById(R.id.llyt_batch).performClick();
        Intent batch = assertStarted(BatchTrackActivity.class);
        assertEquals("AlbumDetailActivity", batch.getStringExtra("pageName"));
        assertEquals(3, batch.getParcelableArrayListExtra("tracks").size());
        assertEquals(Arrays.asList("Down2Local", "Add2FavorTracks"), batch.getStringArrayListExtra("tabs"));
        ActivityController<BatchTrackActivity> controller = Robolectric.buildActivity(BatchTrackActivity.class, batch).setup();
        controller.windowFocusChanged(true);
        controller.get().findViewById(R.id.rlyt_title_left_text_btn).performClick();
        assertEquals("已选中3首", text(controller.get(), R.id.tv_title));
        click(popup().getContentView(), "收藏");
        assertEquals(3, db().query(Track.class, "select * from Table_Favor_Tracks", null).size());
        assertTrue(events().contains("bb3_albumDetail_batch {name=收藏}"));
    }

    @Test
    public void albumOnMobileDataAsksOnceThenPlaysDownloadsAndTrackMoreActs() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        final AlbumDetailActivity album = openAlbum("101");

        album.findViewById(R.id.llyt_playall).performClick();
        assertTrue(texts(popup().getContentView()).contains("网络提醒"));
        assertNull(playing());
        click(popup().getContentView(), "确定");
        assertEquals("小星星", playing());
        assertTrue(BTApplication.getPreferenceUtils().getBoolean("use_mobile_net"));
        assertStarted(PlayerActivity.class);

        // consent is kept: the download asks only to confirm
        album.findViewById(R.id.llyt_down2device).performClick();
        assertTrue(texts(popup().getContentView()).contains("确定要全部下载吗？"));
        click(popup().getContentView(), "确定");
        assertEquals("共添加3首歌曲到下载列表", toast());
        assertEquals(3, db().query(Track.class, "select * from Table_Cached_Tracks", null).size());
        assertTrue(events().contains("bb3_albumDetail_download {name=经典儿歌精选}"));

        ListView list = album.findViewById(R.id.lv_content);
        list.getAdapter().getView(1, null, list).findViewById(R.id.rlyt_item_more).performClick();
        assertEquals(Arrays.asList("下载", "收藏", "分享"), texts(popup().getContentView()));
        click(popup().getContentView(), "收藏");
        assertTrue(db().isExist("Table_Favor_Tracks", "id=?", new String[]{"1001"}));
        list.getAdapter().getView(2, null, list).findViewById(R.id.rlyt_item_more).performClick();
        click(popup().getContentView(), "下载");
        assertTrue(events().containsAll(Arrays.asList("bb3_albumDetail_trackMore {title=fav}",
                "bb3_albumDetail_trackMore {title=download}")));
    }

    @Test
    public void albumThatFailsToLoadOffersRetry() throws Exception {
        ActivityStarter.startAlbumDetailActivity(from(), "没有", "999");
        final Activity album = open(AlbumDetailActivity.class).get();
        await(() -> texts(album).contains("重新加载"));
        assertEquals(View.GONE, album.findViewById(R.id.llyt_btns).getVisibility());
        click(album.findViewById(R.id.flyt_empty), "重新加载");
        await(() -> texts(album).contains("重新加载"));
    }

    // ---- anchor ----

    @Test
    public void anchorShowsItsPlaylistsAndOpensOne() throws Exception {
        ActivityStarter.startAnchorDetailActivity(from(), "贝瓦姐姐", "1");
        final Activity anchor = open(AnchorDetailActivity.class).get();
        await(() -> texts(anchor).contains("爱唱歌的贝瓦姐姐，每天陪宝宝唱儿歌、讲故事。"));
        assertTrue(texts(anchor).containsAll(Arrays.asList("贝瓦姐姐", "主播歌单", "主播介绍", "经典儿歌精选", "睡前故事")));
        ListView list = anchor.findViewById(R.id.lv_content);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Playlist && "睡前故事".equals(((Playlist) item).name)) row = i;
        }
        list.performItemClick(null, row, row);
        Intent album = assertStarted(AlbumDetailActivity.class);
        assertEquals("103", album.getStringExtra("id"));
        assertEquals("睡前故事", album.getStringExtra("name"));
    }

    // ---- favourites and batch ----

    @Test
    public void favouritesListBothKindsNewestFirstPlayAndManage() throws Exception {
        db().insertOrReplace("Table_Favor_Tracks", track("1001", "小星星"));
        db().insertOrReplace("Table_Favor_Tracks", track("1002", "两只老虎"));
        db().insertOrReplace("Table_Favor_Plist", playlist("103", "睡前故事"));
        ActivityStarter.startFavorActivity(from());
        FavorActivity favor = open(FavorActivity.class).get();
        assertTrue(texts(favor).containsAll(Arrays.asList("我的收藏", "管理", "单曲 (2)", "歌单(1)", "(共2首)")));

        favor.findViewById(R.id.tv_playall).performClick();
        assertEquals("两只老虎", playing());
        assertEquals("我的收藏", BTApplication.getAudioPlayer().getPlayerList().getName());
        assertStarted(PlayerActivity.class);

        favor.findViewById(R.id.rlyt_title_right_text_btn).performClick();
        Intent batch = assertStarted(BatchTrackActivity.class);
        assertEquals("FavorActivity", batch.getStringExtra("pageName"));
        assertEquals("两只老虎", ((Track) batch.getParcelableArrayListExtra("tracks").get(0)).name);
        assertEquals(Arrays.asList("Down2Local", "DeleteFromFavorTracks"), batch.getStringArrayListExtra("tabs"));

        ((android.support.v4.view.ViewPager) favor.findViewById(R.id.vp_content)).setCurrentItem(1);
        favor.findViewById(R.id.rlyt_title_right_text_btn).performClick();
        Intent albums = assertStarted(BatchAlbumActivity.class);
        assertEquals(Arrays.asList("DeleteFromFavorAlbums"), albums.getStringArrayListExtra("tabs"));
        assertEquals(1, albums.getParcelableArrayListExtra("playlists").size());
    }

    @Test
    public void batchTracksDeleteTheSelectionAndCloseWhenNoneAreLeft() throws Exception {
        db().insertOrReplace("Table_Favor_Tracks", track("1001", "小星星"));
        db().insertOrReplace("Table_Favor_Tracks", track("1002", "两只老虎"));
        List<Track> tracks = db().query(Track.class, "select * from Table_Favor_Tracks", null);
        ActivityStarter.startBatchTrackActivity(from(), FavorActivity.class, tracks, tabs("Down2Local", "DeleteFromFavorTracks"));
        ActivityController<BatchTrackActivity> controller = open(BatchTrackActivity.class);
        BatchTrackActivity batch = controller.get();
        controller.windowFocusChanged(true);
        ListView list = batch.findViewById(R.id.lv_content);

        list.performItemClick(null, 0, 0);
        assertEquals("已选中1首", text(batch, R.id.tv_title));
        PopupWindow opts = popup();
        click(opts.getContentView(), "删除");
        assertTrue(texts(popup().getContentView()).contains("确定要删除选中的1首歌曲?"));
        click(popup().getContentView(), "删除");
        assertFalse(db().isExist("Table_Favor_Tracks", "id=?", new String[]{"1001"}));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("批量操作", text(batch, R.id.tv_title));
        assertFalse(batch.isFinishing());

        batch.findViewById(R.id.rlyt_title_left_text_btn).performClick();
        assertEquals("全不选", text(batch, R.id.tv_title_left_btn));
        click(opts.getContentView(), "删除");
        click(popup().getContentView(), "删除");
        assertFalse(db().isExist("Table_Favor_Tracks", "id=?", new String[]{"1002"}));
        assertTrue(batch.isFinishing());
    }

    @Test
    public void batchPlaylistsSelectAllToggleAndDelete() throws Exception {
        db().insertOrReplace("Table_Favor_Plist", playlist("101", "经典儿歌精选"));
        db().insertOrReplace("Table_Favor_Plist", playlist("103", "睡前故事"));
        List<Playlist> playlists = db().query(Playlist.class, "select * from Table_Favor_Plist", null);
        ActivityStarter.startBatchAlbumActivity(from(), FavorActivity.class, playlists, tabs("DeleteFromFavorAlbums"));
        ActivityController<BatchAlbumActivity> controller = open(BatchAlbumActivity.class);
        BatchAlbumActivity batch = controller.get();
        controller.windowFocusChanged(true);
        PopupWindow opts = popup();

        batch.findViewById(R.id.rlyt_title_left_text_btn).performClick();
        assertEquals("已选中2个", text(batch, R.id.tv_title));
        batch.findViewById(R.id.rlyt_title_left_text_btn).performClick();
        assertEquals("批量操作", text(batch, R.id.tv_title));
        assertEquals("全选", text(batch, R.id.tv_title_left_btn));
        // nothing selected: the delete tab does nothing
        click(opts.getContentView(), "删除");
        assertTrue(popup() == opts);

        ((ListView) batch.findViewById(R.id.lv_content)).performItemClick(null, 1, 1);
        click(opts.getContentView(), "删除");
        assertTrue(texts(popup().getContentView()).contains("确定要删除选中的1个专辑?"));
        click(popup().getContentView(), "删除");
        assertFalse(db().isExist("Table_Favor_Plist", "id=?", new String[]{"103"}));
        assertTrue(db().isExist("Table_Favor_Plist", "id=?", new String[]{"101"}));
        assertFalse(batch.isFinishing());
        batch.findViewById(R.id.rlyt_title_right_text_btn).performClick();
        assertTrue(batch.isFinishing());
    }

    // ---- helpers ----

    private AlbumDetailActivity openAlbum(String id) throws Exception {
        ActivityStarter.startAlbumDetailActivity(from(), "经典儿歌精选", id);
        final AlbumDetailActivity album = open(AlbumDetailActivity.class).get();
        await(() -> "(共3首)".equals(text(album, R.id.tv_num)) && texts(album).contains("收藏"));
        return album;
    }

    /** A screen to start others from. */
    private Activity from() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> cls) throws Exception {
        return Robolectric.buildActivity(cls, assertStarted(cls)).setup();
    }

    private static Intent assertStarted(Class<?> cls) throws Exception {
        Intent next = TestApp.nextStartedActivity(5);
        assertNotNull(cls.getSimpleName() + " not started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    private static List<String> tabs(String... tabs) {
        return new ArrayList<>(Arrays.asList(tabs));
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static TtDBHelper db() {
        return BTApplication.getDBHelper();
    }

    private static String playing() {
        Track track = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
        return track == null ? null : track.name;
    }

    private static Track track(String id, String name) {
        Track track = new Track();
        track.id = id;
        track.name = name;
        track.mp3Url = "http://media.example/mp3/" + id + ".mp3";
        return track;
    }

    private static Playlist playlist(String id, String name) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = name;
        return playlist;
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private PopupWindow popup() {
        return shadowOf(mApp).getLatestPopupWindow();
    }

    private static List<String> texts(Activity activity) {
        return TestApp.texts(activity.getWindow().getDecorView());
    }

    private static List<String> texts(View view) {
        return TestApp.texts(view);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing text, or its nearest clickable parent. */
    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The analytics events sent, as "id {attributes}". */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("umeng-analytics")) {
            if (item.msg.startsWith("event ")) {
                events.add(item.msg.substring(6));
            }
        }
        return events;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            TestApp.settle(1);
        }
        assertTrue("timed out", condition.call());
    }
}
