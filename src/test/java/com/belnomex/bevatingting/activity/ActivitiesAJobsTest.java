/*
 * Drives the app's screens under Robolectric much as a user would: each screen is built from the
 * intent the app itself started, then the test clicks views found by their text and checks visible
 * texts, database rows, toasts, popups, started intents and the analytics log lines. setUp gives
 * every test the same start: HTTP through the proxy to the content server, playable media, Wi-Fi,
 * cleared singletons, a URL config read from the server's config.json, and the splash screen
 * already passed. Work that ends on background threads is checked through await, which runs the
 * main looper in rounds until a condition holds or the rounds run out. The helpers at the end read
 * the latest popup, toast, started activity and playing track, and find views by their text.
 */
package com.belnomex.bevatingting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.AudioPlayer;
import com.belnomex.bevatingting.beans.chat.Group;
import com.belnomex.bevatingting.beans.chat.User;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.database.TtDBHelper;
import com.belnomex.bevatingting.fute.AppLinkService;
import com.belnomex.xlsdk.Xlsdk;
import com.gy.utils.alarm.AlarmUtils;
import com.gy.utils.audio.mediaplayer.MediaPlayerUtils;
import com.gy.utils.constants.DeviceConstants;
import com.gy.utils.phone.PhoneUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.smartdevicelink.proxy.HeadUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The jobs of the activities in map A (album, anchor, favourites, batch, chat, download, device,
 * game and home screens) started as the app starts them, against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesAJobsTest {

    /**
     * The Robolectric application of the running test, set in setUp. Popups, the clipboard,
     * connectivity, broadcasts and started services are all read from or sent through it.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Must come first, so that every request made while a screen loads goes through the proxy
        // to the content server.
        TestApp.useServer();
        // Every source then reports a 60-second length, so a play call starts playback instead of
        // failing on a source the shadow player does not know.
        TestApp.playableMedia();
        mApp = RuntimeEnvironment.getApplication();
        // Wi-Fi by default, so play and download run without the mobile-data prompt. The
        // mobile-data test switches to TYPE_MOBILE before it opens its screen.
        network(ConnectivityManager.TYPE_WIFI);
        // singletons of an earlier test's application are dropped, as a new process would
        ReflectionHelpers.setStaticField(BTApplication.class, "mDBHelper", null);
        // The existing comment covers why these are cleared. Each one is a static instance that
        // would otherwise keep pointing at the application of the test that created it.
        ReflectionHelpers.setStaticField(AudioPlayer.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MediaPlayerUtils.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PhoneUtils.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AlarmUtils.class, "mInstance", null);
        // The path is relative, so the tests must run with the module root as the working
        // directory. Only the systemUrl object is read from the file. Screens then have their URLs
        // without downloading them, and the home tests set the config back to null to make home
        // load it.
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
        // openAlbum returns only once the track count and the favour label show. At that point
        // both the playlist info and its tracks have arrived.
        final AlbumDetailActivity album = openAlbum("101");
        assertTrue(texts(album).contains("宝宝最爱听的经典儿歌。"));
        assertEquals("经典儿歌精选", text(album, R.id.tv_title));

        // The first click adds playlist 101 to Table_Favor_Plist, and the second click removes it.
        // The database is checked straight after each click, with no await.
        album.findViewById(R.id.llyt_favor).performClick();
        assertTrue(db().isExist("Table_Favor_Plist", "id=?", new String[]{"101"}));
        assertEquals("已收藏", text(album, R.id.tv_favor));
        assertEquals("收藏成功", toast());
        album.findViewById(R.id.llyt_favor).performClick();
        assertFalse(db().isExist("Table_Favor_Plist", "id=?", new String[]{"101"}));
        assertEquals("收藏", text(album, R.id.tv_favor));
        // events() drops the "event " prefix, so each string is the event id followed by its
        // attribute map as logged.
        assertTrue(events().contains("bb3_albumDetail_favor {name=经典儿歌精选, title=remove}"));

        // The share button opens a popup. Its copy-link item puts the share URL for id 101 on the
        // clipboard.
        album.findViewById(R.id.llyt_share).performClick();
        click(popup().getContentView(), "复制链接");
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://share.example/mp3/share/plist/101.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Play-all starts the first track and opens the player. assertStarted uses up that intent,
        // so the next check sees only later starts.
        album.findViewById(R.id.llyt_playall).performClick();
        assertEquals("小星星", playing());
        assertStarted(PlayerActivity.class);
        // the list's first row is the header spacer
        ((ListView) album.findViewById(R.id.lv_content)).performItemClick(null, 2, 2);
        // Position 2 is the second track, because position 0 is the header.
        assertEquals("两只老虎", playing());
        assertStarted(PlayerActivity.class);

        // The batch screen receives the page name, all 3 tracks and the two tabs that album pages
        // offer.
        album.findViewById(R.id.llyt_batch).performClick();
        Intent batch = assertStarted(BatchTrackActivity.class);
        assertEquals("AlbumDetailActivity", batch.getStringExtra("pageName"));
        assertEquals(3, batch.getParcelableArrayListExtra("tracks").size());
        assertEquals(Arrays.asList("Down2Local", "Add2FavorTracks"), batch.getStringArrayListExtra("tabs"));
        // The intent the album started is built into a real BatchTrackActivity. Window focus is
        // then sent by hand before its options popup is looked for.
        ActivityController<BatchTrackActivity> controller = Robolectric.buildActivity(BatchTrackActivity.class, batch).setup();
        controller.windowFocusChanged(true);
        // The left title button selects every track, so the title counts 3.
        controller.get().findViewById(R.id.rlyt_title_left_text_btn).performClick();
        assertEquals("已选中3首", text(controller.get(), R.id.tv_title));
        // The favour tab of the options popup writes all three selected tracks to
        // Table_Favor_Tracks.
        click(popup().getContentView(), "收藏");
        assertEquals(3, db().query(Track.class, "select * from Table_Favor_Tracks", null).size());
        assertTrue(events().contains("bb3_albumDetail_batch {name=收藏}"));
    }

    @Test
    public void albumOnMobileDataAsksOnceThenPlaysDownloadsAndTrackMoreActs() throws Exception {
        // Set before the album opens, so that play-all hits the mobile-data check.
        network(ConnectivityManager.TYPE_MOBILE);
        final AlbumDetailActivity album = openAlbum("101");

        album.findViewById(R.id.llyt_playall).performClick();
        // The network popup shows and nothing plays until it is confirmed.
        assertTrue(texts(popup().getContentView()).contains("网络提醒"));
        assertNull(playing());
        click(popup().getContentView(), "确定");
        assertEquals("小星星", playing());
        // Confirming stores use_mobile_net as true. Because of that, the download below shows only
        // its own confirmation and no network prompt.
        assertTrue(BTApplication.getPreferenceUtils().getBoolean("use_mobile_net"));
        assertStarted(PlayerActivity.class);

        // consent is kept: the download asks only to confirm
        album.findViewById(R.id.llyt_down2device).performClick();
        assertTrue(texts(popup().getContentView()).contains("确定要全部下载吗？"));
        click(popup().getContentView(), "确定");
        // The toast reports all 3 tracks queued, and all 3 are then rows of Table_Cached_Tracks.
        assertEquals("共添加3首歌曲到下载列表", toast());
        assertEquals(3, db().query(Track.class, "select * from Table_Cached_Tracks", null).size());
        assertTrue(events().contains("bb3_albumDetail_download {name=经典儿歌精选}"));

        ListView list = album.findViewById(R.id.lv_content);
        // getView builds the row at adapter position 1, which is the first track after the header,
        // whether or not it is on screen. Its more button opens the popup for that track.
        list.getAdapter().getView(1, null, list).findViewById(R.id.rlyt_item_more).performClick();
        // the first track is queued for download already
        assertEquals(Arrays.asList("已添加到下载", "收藏", "分享", "取消"), texts(popup().getContentView()));
        // The favour item of that popup stores track 1001 on its own.
        click(popup().getContentView(), "收藏");
        assertTrue(db().isExist("Table_Favor_Tracks", "id=?", new String[]{"1001"}));
        // All three tracks were queued, so the second track's popup also starts with the queued
        // item. Clicking it logs the download event.
        list.getAdapter().getView(2, null, list).findViewById(R.id.rlyt_item_more).performClick();
        click(popup().getContentView(), "已添加到下载");
        // containsAll ignores order and any other events logged on the way.
        assertTrue(events().containsAll(Arrays.asList("bb3_albumDetail_trackMore {title=fav}",
                "bb3_albumDetail_trackMore {title=download}")));
    }

    @Test
    public void albumThatFailsToLoadOffersRetry() throws Exception {
        // The server has no playlist 999, so loading the album fails.
        ActivityStarter.startAlbumDetailActivity(from(), "没有", "999");
        final Activity album = open(AlbumDetailActivity.class).get();
        // On failure, the empty view offers a reload and the row of buttons is hidden.
        await(() -> texts(album).contains("重新加载"));
        assertEquals(View.GONE, album.findViewById(R.id.llyt_btns).getVisibility());
        // click clicks the nearest clickable ancestor of the reload text inside flyt_empty. The
        // retry fails again for the same id, so the reload offer comes back.
        click(album.findViewById(R.id.flyt_empty), "重新加载");
        await(() -> texts(album).contains("重新加载"));
    }

    @Test
    public void albumBackWithoutItsInfoListsTheTracksOnceAndFollowsThePlayerAfterADialog() throws Exception {
        // the playlist's info fails while its tracks load
        BTApplication.getTtUrlConfig().plist = "http://api.example/ting/v3/none?plistId={plistId}";
        // Only the info URL was changed, so the tracks of 101 still load and the count shows 3.
        ActivityStarter.startAlbumDetailActivity(from(), "经典儿歌精选", "101");
        ActivityController<AlbumDetailActivity> controller = open(AlbumDetailActivity.class);
        final AlbumDetailActivity album = controller.get();
        await(() -> "(共3首)".equals(text(album, R.id.tv_num)));
        // the user leaves for another screen and comes back
        controller.pause().stop().restart().resume();
        // Ten rounds give any reload that the restart starts time to finish before the count is
        // checked again.
        TestApp.settle(10);
        // Still 3, and the adapter holds 3 rows besides the header, so coming back did not append
        // the tracks a second time.
        assertEquals("(共3首)", text(album, R.id.tv_num));
        final ListView list = album.findViewById(R.id.lv_content);
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());

        // a dialog-style screen covers it for a moment; the track then played is drawn in the theme colour
        controller.pause().resume();
        // pause then resume with no stop stands for the dialog-style screen. Position 2 is the
        // second track.
        list.performItemClick(null, 2, 2);
        assertEquals("两只老虎", playing());
        final int theme = album.getResources().getColor(R.color.theme_color);
        // The row is built anew through getView on each poll, so its colour follows the adapter's
        // current playing state.
        await(() -> ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_item_name)).getCurrentTextColor() == theme);
    }

    // ---- anchor ----

    @Test
    public void anchorShowsItsPlaylistsAndOpensOne() throws Exception {
        // Anchor id 1. Its page lists its playlists under a header and an intro.
        ActivityStarter.startAnchorDetailActivity(from(), "贝瓦姐姐", "1");
        final Activity anchor = open(AnchorDetailActivity.class).get();
        await(() -> texts(anchor).contains("爱唱歌的贝瓦姐姐，每天陪宝宝唱儿歌、讲故事。"));
        assertTrue(texts(anchor).containsAll(Arrays.asList("贝瓦姐姐", "主播歌单", "主播介绍", "经典儿歌精选", "睡前故事")));
        ListView list = anchor.findViewById(R.id.lv_content);
        // The list mixes playlist rows with other items, so the row is found by scanning for the
        // Playlist item with that name.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Playlist && "睡前故事".equals(((Playlist) item).name)) row = i;
        }
        list.performItemClick(null, row, row);
        // The album intent carries the id 103 and the name of the clicked playlist.
        Intent album = assertStarted(AlbumDetailActivity.class);
        assertEquals("103", album.getStringExtra("id"));
        assertEquals("睡前故事", album.getStringExtra("name"));
    }

    // ---- favourites and batch ----

    @Test
    public void favouritesListBothKindsNewestFirstPlayAndManage() throws Exception {
        // Rows are inserted 1001 first and 1002 second. The screen lists the newest first, so 1002
        // heads the list and play-all starts it.
        db().insertOrReplace("Table_Favor_Tracks", TestApp.track("1001", "小星星"));
        db().insertOrReplace("Table_Favor_Tracks", TestApp.track("1002", "两只老虎"));
        db().insertOrReplace("Table_Favor_Plist", playlist("103", "睡前故事"));
        ActivityStarter.startFavorActivity(from());
        FavorActivity favor = open(FavorActivity.class).get();
        // The counts cover both kinds: 2 tracks and 1 playlist.
        assertTrue(texts(favor).containsAll(Arrays.asList("我的收藏", "管理", "单曲 (2)", "歌单(1)", "(共2首)")));

        favor.findViewById(R.id.tv_playall).performClick();
        assertEquals("两只老虎", playing());
        // The player's list takes the favourites screen's title as its name.
        assertEquals("我的收藏", BTApplication.getAudioPlayer().getPlayerList().getName());
        assertStarted(PlayerActivity.class);
        // once it plays, its row is drawn in the theme colour
        View row = find(favor.findViewById(R.id.vp_content), "两只老虎");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        // Walks up from the matching text view to the row whose parent is the ListView of the
        // tracks page.
        final ListView list = (ListView) row.getParent();
        final int theme = favor.getResources().getColor(R.color.theme_color);
        // getChildAt(0) is the top row shown, which is the newest track, the one now playing.
        await(() -> ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_name)).getCurrentTextColor() == theme);

        // On the tracks page, the manage button opens batch tracks with the favourites tabs. The
        // newest track is passed first.
        favor.findViewById(R.id.rlyt_title_right_text_btn).performClick();
        Intent batch = assertStarted(BatchTrackActivity.class);
        assertEquals("FavorActivity", batch.getStringExtra("pageName"));
        assertEquals("两只老虎", ((Track) batch.getParcelableArrayListExtra("tracks").get(0)).name);
        assertEquals(Arrays.asList("Down2Local", "DeleteFromFavorTracks"), batch.getStringArrayListExtra("tabs"));

        ((android.support.v4.view.ViewPager) favor.findViewById(R.id.vp_content)).setCurrentItem(1);
        // After switching the pager to page 1, the same button opens the playlist batch screen
        // with the one stored playlist.
        favor.findViewById(R.id.rlyt_title_right_text_btn).performClick();
        Intent albums = assertStarted(BatchAlbumActivity.class);
        assertEquals(Arrays.asList("DeleteFromFavorAlbums"), albums.getStringArrayListExtra("tabs"));
        assertEquals(1, albums.getParcelableArrayListExtra("playlists").size());
    }

    @Test
    public void favouritesWithoutEntriesSaySoAndHideManageAndPlayAll() throws Exception {
        // No rows were inserted, so both counts are 0. Manage and play-all are then hidden because
        // there is nothing to act on.
        ActivityStarter.startFavorActivity(from());
        FavorActivity favor = open(FavorActivity.class).get();
        assertTrue(texts(favor).containsAll(Arrays.asList("单曲 (0)", "歌单(0)", "还没有收藏的歌曲哦")));
        assertEquals(View.GONE, favor.findViewById(R.id.rlyt_title_right_text_btn).getVisibility());
        assertEquals(View.GONE, favor.findViewById(R.id.rlyt_playall).getVisibility());
    }

    @Test
    public void batchTracksDeleteTheSelectionAndCloseWhenNoneAreLeft() throws Exception {
        db().insertOrReplace("Table_Favor_Tracks", TestApp.track("1001", "小星星"));
        db().insertOrReplace("Table_Favor_Tracks", TestApp.track("1002", "两只老虎"));
        // The tracks are read back from the table, so the batch screen receives them as stored.
        List<Track> tracks = db().query(Track.class, "select * from Table_Favor_Tracks", null);
        ActivityStarter.startBatchTrackActivity(from(), FavorActivity.class, tracks, tabs("Down2Local", "DeleteFromFavorTracks"));
        ActivityController<BatchTrackActivity> controller = open(BatchTrackActivity.class);
        BatchTrackActivity batch = controller.get();
        // Focus is sent before popup() reads the options popup at the next step.
        controller.windowFocusChanged(true);
        ListView list = batch.findViewById(R.id.lv_content);

        // Position 0 is the first track. This list has no header, as the count of 1 after the
        // deletion shows.
        list.performItemClick(null, 0, 0);
        assertEquals("已选中1首", text(batch, R.id.tv_title));
        // Kept, because each confirmation dialog replaces it as the latest popup, and the tabs are
        // clicked again later through opts.
        PopupWindow opts = popup();
        // The delete tab only opens a confirmation naming the count. The deletion happens at that
        // dialog's own delete button.
        click(opts.getContentView(), "删除");
        assertTrue(texts(popup().getContentView()).contains("确定要删除选中的1首歌曲?"));
        click(popup().getContentView(), "删除");
        assertFalse(db().isExist("Table_Favor_Tracks", "id=?", new String[]{"1001"}));
        assertEquals(1, list.getAdapter().getCount());
        // After the deletion nothing is selected, so the title goes back to its default. One track
        // remains, so the screen stays open.
        assertEquals("批量操作", text(batch, R.id.tv_title));
        assertFalse(batch.isFinishing());

        // After select-all, the left button's label switches to its deselect-all form.
        batch.findViewById(R.id.rlyt_title_left_text_btn).performClick();
        assertEquals("全不选", text(batch, R.id.tv_title_left_btn));
        click(opts.getContentView(), "删除");
        click(popup().getContentView(), "删除");
        assertFalse(db().isExist("Table_Favor_Tracks", "id=?", new String[]{"1002"}));
        // Deleting the last track leaves the list empty, and the screen then finishes itself.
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

        // The first click selects both playlists (the title counts 2). The second deselects all
        // and restores the title and the left label.
        batch.findViewById(R.id.rlyt_title_left_text_btn).performClick();
        assertEquals("已选中2个", text(batch, R.id.tv_title));
        batch.findViewById(R.id.rlyt_title_left_text_btn).performClick();
        assertEquals("批量操作", text(batch, R.id.tv_title));
        assertEquals("全选", text(batch, R.id.tv_title_left_btn));
        // nothing selected: the delete tab does nothing
        click(opts.getContentView(), "删除");
        // The same popup is still the latest, so no confirmation was opened.
        assertTrue(popup() == opts);

        ((ListView) batch.findViewById(R.id.lv_content)).performItemClick(null, 1, 1);
        // Position 1 was playlist 103 as queried, shown by 103 going while 101 stays.
        click(opts.getContentView(), "删除");
        assertTrue(texts(popup().getContentView()).contains("确定要删除选中的1个专辑?"));
        click(popup().getContentView(), "删除");
        assertFalse(db().isExist("Table_Favor_Plist", "id=?", new String[]{"103"}));
        assertTrue(db().isExist("Table_Favor_Plist", "id=?", new String[]{"101"}));
        assertFalse(batch.isFinishing());
        // The right title button closes the screen even with playlists left.
        batch.findViewById(R.id.rlyt_title_right_text_btn).performClick();
        assertTrue(batch.isFinishing());
    }

    // ---- home and launch ----

    @Test
    public void homeLoadsTheConfigFollowsAPushLinkAndSwitchesTabs() throws Exception {
        // With no config, home must fetch it, which is the path this test covers.
        BTApplication.setTtUrlConfig(null);
        // The extra holds the app link that a push delivers.
        Intent push = new Intent(mApp, HomeActivity.class).putExtra("extra", "bevatt://album?id=101");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, push).setup();
        final HomeActivity home = controller.get();
        // The link is followed during setup. It opens album 101 under the default name the link
        // gives it.
        Intent album = assertStarted(AlbumDetailActivity.class);
        assertEquals("101", album.getStringExtra("id"));
        assertEquals("贝瓦推荐", album.getStringExtra("name"));
        // Once used, the extra is set to an empty string.
        assertEquals("", home.getIntent().getStringExtra("extra"));
        // Home also starts the car-link service, checked by its class name.
        assertEquals(LINK_SERVICE, shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        // Once the config has arrived, the content library tab shows.
        await(() -> "ContentLibFrag".equals(shown(home)));
        // The fetched config is stored in preferences under the empty key, with the server's hash.
        assertEquals("bt-stub-5f3a9c", BTApplication.getPreferenceUtils().get("", TtUrlConfig.class).hash);
        // icon reads back the mipmap each bottom-bar image was made from. The selected tab uses
        // its _selected variant.
        assertEquals(R.mipmap.img_home_bottom_bar_contentlib_selected, icon(home.getWindow().getDecorView(), R.id.iv_bottomBar_contentLib));
        assertEquals(R.mipmap.img_home_bottom_bar_recommand, icon(home.getWindow().getDecorView(), R.id.iv_bottomBar_recommand));

        // Switching to mine logs a bottom-bar event naming the tab.
        home.findViewById(R.id.llyt_bottomBar_mine).performClick();
        await(() -> "MineFrag".equals(shown(home)));
        assertTrue(events().contains("bb3_home_bottom_bar {name=mine}"));
        home.findViewById(R.id.llyt_bottomBar_Recommand).performClick();
        await(() -> "HomeRecommendFrag".equals(shown(home)));
        assertEquals(R.mipmap.img_home_bottom_bar_recommand_selected, icon(home.getWindow().getDecorView(), R.id.iv_bottomBar_recommand));
        assertEquals(R.mipmap.img_home_bottom_bar_contentlib, icon(home.getWindow().getDecorView(), R.id.iv_bottomBar_contentLib));
        // The centre and chat buttons start screens instead of switching tabs, so the recommend
        // fragment stays shown.
        home.findViewById(R.id.llyt_bottomBar_beva).performClick();
        assertStarted(PlayerActivity.class);
        home.findViewById(R.id.llyt_bottomBar_chat).performClick();
        assertStarted(ChatActivity.class);
        assertEquals("HomeRecommendFrag", shown(home));

        // a later push reaches the running home screen
        controller.newIntent(new Intent(mApp, HomeActivity.class).putExtra("extra", "bevatt://anchor?id=1"));
        // newIntent reaches the same home instance, and it follows the anchor link with id 1.
        assertEquals("1", assertStarted(AnchorDetailActivity.class).getStringExtra("id"));
    }

    @Test
    public void backOnHomeAsksWhetherToLeaveAndOnlyTheRightButtonEndsTheProcess() throws Exception {
        // Built without an intent extra, using the config from setUp.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onBackPressed();
        PopupWindow exit = popup();
        // texts walks visible TextViews depth-first, so the order is title, message, left button,
        // right button.
        assertEquals(Arrays.asList("贝瓦听听", "确定要退出吗？", "取消", "退出"), texts(exit.getContentView()));
        click(exit.getContentView(), "取消");
        // Cancel dismisses the popup and leaves the screen running.
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
        // the same popup again; its right button records the end, then calls System.exit, held
        // back here so that the test JVM lives on
        home.onBackPressed();
        // A second back press shows the same popup instance again.
        assertTrue(popup() == exit && exit.isShowing());
        // Every permission is allowed but exit, so System.exit inside the click throws a
        // SecurityException carrying the status. checkPermission is left empty so that other
        // checks, among them clearing the manager in finally, go through.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(exit.getContentView(), "退出");
            // Reached only if the click returned without calling exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Cleared in finally, so no later test runs under it.
            System.setSecurityManager(null);
        }
        // The popup is dismissed before exit is called.
        assertFalse(exit.isShowing());
        // The "kill process" line in the analytics tag shows the end was recorded before the exit.
        assertTrue(ShadowLog.getLogsForTag("umeng-analytics").toString().contains("kill process"));
    }

    @Test
    public void homeWithoutReachableConfigShowsTheErrorPageUntilARetryLoadsIt() throws Exception {
        BTApplication.setTtUrlConfig(null);
        // The proxy port from useServer is saved and replaced by port 1, where nothing listens, so
        // the config request fails.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        final HomeActivity home;
        try {
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Without the config, home shows its network error page.
            await(() -> texts(home).contains("网络不给力，请检查网络后重试"));
            // tabs stay shut without the config
            home.findViewById(R.id.llyt_bottomBar_mine).performClick();
            // A tab click does not leave the error fragment while there is no config.
            assertEquals("DefaultErrorFrag", shown(home));
        } finally {
            // Restored in finally, because the retry below and later tests need the server again.
            System.setProperty("http.proxyPort", port);
        }
        // The retry goes through the restored proxy, loads the config and opens the content
        // library.
        click(home.findViewById(R.id.flyt_content), "重新加载");
        await(() -> "ContentLibFrag".equals(shown(home)));
    }

    @Test
    public void freshProcessSendsHomeToSplashWithItsLinkAndOtherScreensToHome() throws Exception {
        // NewerCreated marks a process that has not yet passed the splash screen.
        BTApplication.appState = BTApplication.AppState.NewerCreated;
        Intent push = new Intent(mApp, HomeActivity.class).putExtra("extra", "bevatt://album?id=101");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, push).setup().get();
        // Home passes its link extra on to splash unchanged and finishes.
        assertEquals("bevatt://album?id=101", assertStarted(SplashActivity.class).getStringExtra("extra"));
        assertTrue(home.isFinishing());

        // Any other screen started in this state leads to home instead.
        Robolectric.buildActivity(DownloadActivity.class).setup();
        assertStarted(HomeActivity.class);
    }

    // ---- downloads, the car-link lock every screen has, the device screen ----

    @Test
    public void downloadScreenHostsDownloadsAndTheCarLinkLockCoversIt() throws Exception {
        ActivityStarter.startDownloadActivity(from());
        Activity downloads = open(DownloadActivity.class).get();
        assertTrue(texts(downloads).contains("我的下载"));
        // The analytics session line with the screen's name is logged on resume.
        assertTrue(ShadowLog.getLogsForTag("umeng-analytics").toString().contains("session resume DownloadActivity"));
        // Children are counted before the lock, so the lock can be found as the one child added.
        ViewGroup content = downloads.findViewById(android.R.id.content);
        int children = content.getChildCount();

        // The lock broadcast is sent twice, yet the count rises by one only, so a repeat does not
        // stack a second overlay.
        for (int i = 0; i < 2; i++) {
            mApp.sendBroadcast(new Intent(LINK_SERVICE).putExtra("showFuteScreenLock", true));
            TestApp.settle(1);
            assertEquals(children + 1, content.getChildCount());
        }
        // The overlay is an ImageView appended after the existing children.
        assertTrue(content.getChildAt(children) instanceof ImageView);
        // The same action without the extra removes the overlay again.
        mApp.sendBroadcast(new Intent(LINK_SERVICE));
        TestApp.settle(1);
        assertEquals(children, content.getChildCount());
    }

    @Test
    public void whileACarIsLinkedScreensOtherThanHomeLeadHomeUnderTheLock() throws Exception {
        System.setProperty(HeadUnit.CONNECT_PROPERTY, "true");
        // The service is created and started as the platform would. destroy and the cleared
        // property in finally keep the link from reaching later tests.
        ServiceController<AppLinkService> link = Robolectric.buildService(AppLinkService.class).create().startCommand(0, 1);
        try {
            // Three rounds let the service set up before the head unit is activated.
            TestApp.settle(3);
            HeadUnit.get().activate();
            // Waits until the service reports the app as connected.
            await(() -> AppLinkService.getInstance().isAppConnected());
            ActivityStarter.startFavorActivity(from());
            Activity favor = open(FavorActivity.class).get();
            // Favourites opens but starts home at once, and its own content gets the lock overlay
            // as its last child.
            assertStarted(HomeActivity.class);
            ViewGroup content = favor.findViewById(android.R.id.content);
            assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ImageView);
        } finally {
            link.destroy();
            System.clearProperty(HeadUnit.CONNECT_PROPERTY);
        }
    }

    @Test
    public void downloadBeansNameTheFileByTheUrlAndFindTheirCachedTrack() {
        Track song = TestApp.track("1001", "小星星");
        // The query string does not enter the file name, which stays 1001.mp3.
        song.mp3Url = "http://media.example/mp3/1001.mp3?from=app";
        assertEquals("1001.mp3", DownloadActivity.getDownloadBean(song).fileName);
        // Before caching, no stored track matches the bean. After cacheTrack, the same bean finds
        // the track.
        assertNull(DownloadActivity.getTrack(DownloadActivity.getDownloadBean(song)));
        db().cacheTrack(song);
        assertEquals("小星星", DownloadActivity.getTrack(DownloadActivity.getDownloadBean(song)).name);
        // A null list gives null, not an empty list.
        assertNull(DownloadActivity.getDownloadBeans(null));
    }

    @Test
    public void deviceConnectOpensTheBluetoothStepForTheChosenDevice() throws Exception {
        ActivityStarter.startBevaBtBabyConnectActivity(from(), BevaBtBabyConnectActivity.DeviceType.MagicStar);
        Activity connect = open(BevaBtBabyConnectActivity.class).get();
        // Two rounds give the first connect step time to show its texts.
        TestApp.settle(2);
        assertTrue(texts(connect).containsAll(Arrays.asList("打开蓝牙", "搜索贝瓦魔法星")));
        // Opening this screen sets the static flag.
        assertTrue(BTApplication.isConnectBevaBtDevice);
    }

    // ---- family chat ----

    @Test
    public void chatWithoutDeviceOffersScanAndAScannedCodeOpensTheJoinPage() throws Exception {
        ActivityStarter.startChatActivity(from());
        ActivityController<ChatActivity> controller = open(ChatActivity.class);
        final ChatActivity chat = controller.get();
        // Two rounds let the screen find that no group is cached and show the page without a
        // device.
        TestApp.settle(2);
        assertTrue(texts(chat).contains("家庭圈"));
        chat.findViewById(R.id.llyt_scan).performClick();
        // The scanner is started for a result and is known only by its class name.
        ShadowActivity.IntentForResult scan = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals("cn.hugo.android.scanner.CaptureActivity", scan.intent.getComponent().getClassName());

        // as the platform returns to an app of this target SDK: the result reaches the stopped
        // screen, then it starts again
        controller.pause().stop();
        // Request code 1 with the scanned text in "result". The text is slash-separated key:value
        // fields; dsn and name are the ones checked here.
        shadowOf(chat).receiveResult(scan.intent, 1, new Intent().putExtra("result", "type:10/dsn:beva0001/name:贝瓦的家"));
        controller.restart().resume();
        // The join page shows the name taken from the code.
        await(() -> texts(chat).contains("填写信息"));
        assertEquals("贝瓦的家", text(chat, R.id.tv_device_name));
    }

    @Test
    public void chatOpensTheCachedGroupAndItsMembersPageShowsMembersAndQrCode() throws Exception {
        // Cached group g1 with manager u1 and dsn beva0001, so chat can open it from the database.
        Group group = new Group();
        group.id = "g1";
        group.dsn = "beva0001";
        group.name = "贝瓦的家";
        group.manager = "u1";
        db().insertOrReplace("Table_Chat_Group_Infos", group);
        // u1 is the manager. u2's uuid is this device's unique code, which makes u2 the current
        // user.
        db().insertOrReplace("Table_Chat_Group_Users", user("u1", "爸爸", "stub-parent-1", "1"));
        db().insertOrReplace("Table_Chat_Group_Users", user("u2", "妈妈", DeviceConstants.getUniqueCode(mApp), "12"));
        ActivityStarter.startChatActivity(from());
        final ChatActivity chat = open(ChatActivity.class).get();
        // With a cached group, chat shows its chat fragment.
        await(() -> "ChatFragment".equals(shown(chat)));

        // getChatGroup(null) reads the cached group back.
        ActivityStarter.startChatMemeberActivity(chat, db().getChatGroup(null));
        Activity members = open(ChatMemeberActivity.class).get();
        assertTrue(texts(members).containsAll(Arrays.asList("家庭聊天室管理", "贝瓦的家", "贝瓦故事机编号：beva0001")));
        // only the manager may dissolve the group
        assertEquals(View.GONE, members.findViewById(R.id.tv_member_dissolve).getVisibility());
        GridView grid = members.findViewById(R.id.gv_member_member);
        View first = grid.getAdapter().getView(0, null, grid);
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("爸爸", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        // The manager row shows the admin mark, and the current user's row shows the me mark.
        assertEquals(R.mipmap.img_chat_member_admin, icon(first, R.id.iv_identify));
        assertEquals(R.mipmap.img_chat_member_me, icon(second, R.id.iv_identify));
        // a head out of range shows the first portrait
        assertEquals(R.mipmap.img_chat_portrait_beva, icon(second, R.id.iv_portrait));

        // The QR code is drawn in the background, so the test waits for a bitmap drawable.
        final ImageView qr = members.findViewById(R.id.iv_member_QRCode);
        await(() -> qr.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The pixels are copied into a luminance source for the QR reader. The UTF-8 hint keeps
        // the Chinese name intact. The text must equal what the scan test feeds in, so scanning
        // this code leads to this group's join page.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("type:10/dsn:beva0001/name:贝瓦的家", new QRCodeReader().decode(image,
                Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-8")).getText());
    }

    // ---- voice game ----

    @Test
    public void gameKeepsTheScreenOnWhileInFrontTellsANetworkLossAndLetsTheVoiceSdkGo() throws Exception {
        ActivityStarter.startGameActivity(from());
        ActivityController<GameActivity> controller = open(GameActivity.class);
        // The keep-screen-on flag is set while the screen is resumed.
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, then a connectivity broadcast, gives the not-connected toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.settle(1);
        assertEquals("网络未连接", toast());

        controller.pause();
        // Pausing clears the flag, and resuming without a stop sets it again.
        assertEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // back from a dialog (the audio permission's) over it, without a stop
        controller.resume();
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The toast is reset so that the not-null check proves the broadcast after the resume
        // showed a new toast.
        ShadowToast.reset();
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.settle(1);
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals("网络未连接", toast());

        // left by back: the voice SDK keeps no listener of the gone screen
        GameActivity game = controller.get();
        // Back is pressed, and the remaining lifecycle runs to destroy as the platform would.
        game.onBackPressed();
        controller.pause().stop().destroy();
        // The SDK's listener list is read by reflection. The gone screen's conversation listener
        // must no longer be in it.
        List<?> listeners = ReflectionHelpers.getField(Xlsdk.getInstance(), "listeners");
        assertFalse(listeners.contains(ReflectionHelpers.getField(game, "conversationListener")));
    }

    // ---- helpers ----

    private static final String LINK_SERVICE = "com.belnomex.bevatingting.fute.AppLinkService";

    /** The simple name of the visible fragment of a screen. */
    private static String shown(FragmentActivity activity) {
        // getFragments may hold null entries, hence the check. The first visible fragment wins,
        // and null means none is visible.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                return fragment.getClass().getSimpleName();
            }
        }
        return null;
    }

    private static int icon(View root, int id) {
        // getCreatedFromResId gives the resource a drawable was loaded from, so tests compare it
        // with R.mipmap ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Every user is put in group g1. head is a string that picks the portrait.
     */
    private static User user(String id, String name, String uuid, String head) {
        User user = new User();
        user.userId = id;
        user.nickName = name;
        user.uuid = uuid;
        user.groupId = "g1";
        user.head = head;
        return user;
    }

    private AlbumDetailActivity openAlbum(String id) throws Exception {
        ActivityStarter.startAlbumDetailActivity(from(), "经典儿歌精选", id);
        final AlbumDetailActivity album = open(AlbumDetailActivity.class).get();
        // Both conditions together mean the info and the tracks have both arrived.
        await(() -> "(共3首)".equals(text(album, R.id.tv_num)) && texts(album).contains("收藏"));
        return album;
    }

    /** A screen to start others from. */
    private Activity from() {
        // A plain Activity set up only so that ActivityStarter has an activity to start others
        // from.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> cls) throws Exception {
        // Builds the screen from the intent the app actually started, so it gets exactly the
        // extras the app passed.
        return Robolectric.buildActivity(cls, assertStarted(cls)).setup();
    }

    private static Intent assertStarted(Class<?> cls) throws Exception {
        // Waits up to 5 settle rounds. Each started intent is taken only once, so checks must
        // follow the order of the starts.
        Intent next = TestApp.nextStartedActivity(5);
        assertNotNull(cls.getSimpleName() + " not started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    private static List<String> tabs(String... tabs) {
        // Copied into an ArrayList, the list type the string-list extras use.
        return new ArrayList<>(Arrays.asList(tabs));
    }

    private static String toast() {
        // Reads the latest toast's view as a TextView. It fails if no toast has been shown.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static TtDBHelper db() {
        // After setUp cleared mDBHelper, this is the helper of the current test's application.
        return BTApplication.getDBHelper();
    }

    private static String playing() {
        // null when the player list has no current track, as before playback starts.
        Track track = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
        return track == null ? null : track.name;
    }

    private static Playlist playlist(String id, String name) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = name;
        return playlist;
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is reported connected and available, with the given type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private PopupWindow popup() {
        // Only the latest popup of the app counts, and each new popup replaces it.
        return shadowOf(mApp).getLatestPopupWindow();
    }

    private static List<String> texts(Activity activity) {
        // Only the screen's own window is walked. Popup contents are read through popup() instead.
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
        // Text views inside rows usually have no listener, so the walk goes up to the first
        // ancestor that has one.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped, and the first match in depth-first order wins.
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
            // 6 is the length of "event ", which is cut off.
            if (item.msg.startsWith("event ")) {
                events.add(item.msg.substring(6));
            }
        }
        return events;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds of 100 ms looper time plus a 25 ms sleep. The condition is checked once
        // more afterwards, so a late success still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            TestApp.settle(1);
        }
        assertTrue("timed out", condition.call());
    }
}
