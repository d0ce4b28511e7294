/*
 * Robolectric tests that drive the app's screens past the splash by clicking views and then
 * checking texts, toasts, popups, the shared AudioPlayer, database tables and preferences. setUp
 * clears static singletons and the database helper, fetches the URL config from the test server,
 * then builds an about screen as the host from which ActivityStarter launches each screen under
 * test. openNext takes the next started intent, checks its target class and builds that activity
 * from the intent so its extras arrive. Some tests point http.proxyPort at a dead port to make
 * loads fail and then restore it, and dropControllers clears the two controllers after each test.
 */
package com.belnomex.bevatingting.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.AudioPlayer;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.beans.product.Product;
import com.belnomex.bevatingting.beans.search.SearchKeyword;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.ProductController;
import com.belnomex.bevatingting.controller.SearchController;
import com.belnomex.bevatingting.fragment.SearchRecFrag;
import com.belnomex.bevatingting.fragment.SearchResultFrag;
import com.belnomex.share.ui.ShareBottomPopupWindow;
import com.gy.utils.alarm.AlarmUtils;
import com.gy.utils.audio.mediaplayer.MediaPlayerUtils;
import com.gy.utils.file.SdcardUtils;
import com.gy.utils.http.OnRequestListener;
import com.gy.utils.phone.PhoneUtils;
import com.umeng.message.PushAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen jobs after the splash: recently played, player, live radio, products, search, settings,
 * about and web, each opened through ActivityStarter from a running screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobsTest {
    /**
     * Running activity passed as the Context to every ActivityStarter call; it is built last in
     * setUp, after the config is in place.
     */
    private Activity mHost;

    @Before
    public void setUp() throws Exception {
        TestApp.useServer();
        TestApp.playableMedia();
        // Each test starts on a connected Wi-Fi network; tests that need mobile data or no network
        // switch later with network().
        network(ConnectivityManager.TYPE_WIFI);
        // singletons of an earlier test's application go, as in a new process
        for (Class<?> c : Arrays.asList(AudioPlayer.class, MediaPlayerUtils.class, PhoneUtils.class, AlarmUtils.class,
                ProductController.class, SearchController.class)) {
            // This reset comes before the getAudioPlayer call below, otherwise that call could
            // hand back a player tied to an earlier test's application.
            ReflectionHelpers.setStaticField(c, "mInstance", null);
        }
        // Cleared the same way so getDBHelper works on this test's database and rows from earlier
        // tests do not leak into counts.
        ReflectionHelpers.setStaticField(BTApplication.class, "mDBHelper", null);
        BTApplication.getAudioPlayer();
        // No splash runs here, so the application state is set to Normal directly.
        BTApplication.appState = BTApplication.AppState.Normal;
        // the URL config as the splash gets it
        final JSONObject[] got = {null};
        // The listener writes the parsed JSON into got[0], a one-element array because a local
        // captured by the anonymous class must be effectively final; onError does nothing, so a
        // failed request leaves got[0] null.
        BTApplication.getHttpUtils().getJson(TTConstants.getTtConfigUrl(), new OnRequestListener() {
            @Override
            public void onResponse(String url, Object o) {
                got[0] = (JSONObject) o;
            }

            @Override
            public void onError(String msg) {
            }
        });
        // Polls for at most 100 settle rounds; if no response came, got[0] is still null and the
        // next statement throws a NullPointerException, failing setUp.
        for (int i = 0; i < 100 && got[0] == null; i++) {
            TestApp.settle(1);
        }
        // Only the string under data.systemUrl is turned into TtUrlConfig; the radio test later
        // reads its live field as the stream URL.
        BTApplication.setTtUrlConfig((TtUrlConfig) BTApplication.getHttpUtils().jsonStr2Object(TtUrlConfig.class,
                got[0].getJSONObject("data").getString("systemUrl")));
        mHost = Robolectric.buildActivity(TtAboutActivity.class).setup().get();
    }

    /** No request of these screens is left waiting in the controllers for a later test. */
    @After
    public void dropControllers() {
        // Runs after every test so a request still pending in a controller cannot call back into
        // the next test's screens.
        ReflectionHelpers.setStaticField(ProductController.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SearchController.class, "mInstance", null);
    }

    /** Connected on the network type, or offline for -1. */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type makes the active network null, so the app sees no connection; any other
        // type yields a connected NetworkInfo of that type, e.g. TYPE_MOBILE for the mobile-data
        // prompt.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Waits up to 10 for the next started intent, asserts that it targets clazz, then runs create,
     * start and resume on an activity built from that intent.
     */
    private static <T extends Activity> T openNext(Class<T> clazz) throws Exception {
        Intent next = TestApp.nextStartedActivity(10);
        assertNotNull(next);
        assertEquals(clazz.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(clazz, next).setup().get();
    }

    private static String toast() {
        // Works only when the latest toast's view is a TextView; any other view gives a
        // ClassCastException, and no toast at all gives a NullPointerException.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static PopupWindow popup() {
        // Returns null when no popup has been shown, which the mobile-data test relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static AudioPlayer player() {
        return BTApplication.getAudioPlayer();
    }

    private static Track track(int i) {
        // track(i) has id 1000+i and title 歌i, e.g. track(2) is id "1002" titled 歌2; the database
        // and player checks match these values.
        return TestApp.track("" + (1000 + i), "歌" + i);
    }

    private static List<Track> tracks(int n) {
        // Tracks 1..n in ascending order, so the last one added is the newest.
        List<Track> list = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            list.add(track(i));
        }
        return list;
    }

    @Test
    public void recentPlayKeepsNewestTwentyPlaysThemAndOpensPlayerAndBatch() throws Exception {
        // 22 rows go in, oldest first; the screen should keep the newest twenty, so ids 1001 and
        // 1002 drop out, which the assertions below check.
        for (Track t : tracks(22)) {
            BTApplication.getDBHelper().insertOrReplace("Table_RecentPlay_Tracks", t);
        }
        ActivityStarter.startRecentPlayActivity(mHost);
        RecentPlayActivity recent = openNext(RecentPlayActivity.class);
        assertEquals("(共20首)", text(recent, R.id.tv_num));
        List<String> shown = TestApp.texts(recent.findViewById(R.id.lv_content));
        // Newest first: 歌22 has to be shown and listed before 歌21.
        assertTrue(shown.toString(), shown.indexOf("歌22") >= 0 && shown.indexOf("歌22") < shown.indexOf("歌21"));
        // The table itself is trimmed to 20 rows, not only the displayed list.
        assertEquals(20, BTApplication.getDBHelper().query(Track.class, "select * from Table_RecentPlay_Tracks", null).size());
        assertFalse(BTApplication.getDBHelper().isExist("Table_RecentPlay_Tracks", "id=?", new String[]{"1002"}));

        // The right title button hands all 20 shown tracks to the batch screen as a parcelable
        // list extra.
        recent.findViewById(R.id.rlyt_title_right_text_btn).performClick();
        Intent batch = TestApp.nextStartedActivity(5);
        assertEquals(BatchTrackActivity.class.getName(), batch.getComponent().getClassName());
        assertEquals(20, batch.getParcelableArrayListExtra("tracks").size());

        // Play-all names the playlist and opens the player on the first row, the newest track 歌22.
        recent.findViewById(R.id.tv_playall).performClick();
        assertEquals("最近播放", player().getPlayerList().getName());
        PlayerActivity screen = openNext(PlayerActivity.class);
        TestApp.settle(10);
        assertEquals("歌22", text(screen, R.id.tv_title));
        assertEquals(1, player().getPlayerStatus().isPlaying);

        // With the table emptied, the batch button is hidden and the empty view shows the
        // recent-play error text.
        BTApplication.getDBHelper().delete("Table_RecentPlay_Tracks", null, null);
        ActivityStarter.startRecentPlayActivity(mHost);
        RecentPlayActivity empty = openNext(RecentPlayActivity.class);
        TestApp.settle(2);
        assertEquals(View.GONE, empty.findViewById(R.id.rlyt_title_right_text_btn).getVisibility());
        assertTrue(TestApp.texts(empty.findViewById(R.id.flyt_empty)).contains(empty.getString(R.string.default_recent_play_error)));
    }

    @Test
    public void playerControlsFavourModeNextAndDownload() throws Exception {
        player().play(tracks(3), 0);
        ActivityStarter.startPlayerActivity(mHost);
        PlayerActivity screen = openNext(PlayerActivity.class);
        TestApp.settle(10);
        assertEquals("歌1", text(screen, R.id.tv_title));

        // Favour toggles: the first click inserts row 1001 into the favour table, and the second
        // click removes it, each with its own toast.
        screen.findViewById(R.id.llyt_favor).performClick();
        assertEquals("收藏成功", toast());
        assertTrue(BTApplication.getDBHelper().isExist("Table_Favor_Tracks", "id=?", new String[]{"1001"}));
        screen.findViewById(R.id.llyt_favor).performClick();
        assertEquals("取消收藏成功", toast());
        assertFalse(BTApplication.getDBHelper().isExist("Table_Favor_Tracks", "id=?", new String[]{"1001"}));

        String[] modes = {"单曲循环", "随机播放", "顺序播放"};
        // The mode starts at 0 and each click moves it by one modulo 3, so three clicks give 1, 2,
        // 0 in turn, with the toasts in the order of modes.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.llyt_mode).performClick();
            assertEquals(modes[i], toast());
            assertEquals((i + 1) % 3, player().getPlayerList().getPlayMode());
        }

        // Next moves to track 2; the download check accepts either state because the download may
        // already have finished by the time it is asserted.
        screen.findViewById(R.id.iv_next).performClick();
        TestApp.settle(10);
        assertEquals("歌2", text(screen, R.id.tv_title));
        screen.findViewById(R.id.llyt_down2local).performClick();
        assertEquals("已加入下载", toast());
        assertTrue(BTApplication.getDownloadManager().isDownloading(DownloadActivity.getDownloadBean(track(2)))
                || BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(track(2))));

        // With an empty playlist the player screen hides its controller bar.
        player().clearPlaylist();
        ActivityStarter.startPlayerActivity(mHost);
        PlayerActivity empty = openNext(PlayerActivity.class);
        assertEquals(View.GONE, empty.findViewById(R.id.llyt_controller).getVisibility());
    }

    @Test
    public void onMobileDataOnlyATrackNotDownloadedAsksFirst() throws Exception {
        // the second track is already on the phone
        BTApplication.getDownloadManager().add2FinishedList(DownloadActivity.getDownloadBean(track(2)));
        // Track 2 was marked finished above, so only track 1 needs the network once the connection
        // turns mobile.
        player().play(tracks(2), 0);
        ActivityStarter.startPlayerActivity(mHost);
        PlayerActivity screen = openNext(PlayerActivity.class);
        TestApp.settle(10);
        network(ConnectivityManager.TYPE_MOBILE);

        // Moving to the downloaded track 2 raises no popup and switches at once.
        screen.findViewById(R.id.iv_next).performClick();
        TestApp.settle(5);
        assertNull("asked about mobile data for a downloaded track", popup());
        assertEquals("1002", player().getPlayerList().getCurrentTrack().id);

        // Moving back to track 1, which is not downloaded, shows the prompt and keeps 1002 current
        // until the right button confirms.
        screen.findViewById(R.id.iv_prev).performClick();
        assertTrue(popup().isShowing());
        assertEquals("1002", player().getPlayerList().getCurrentTrack().id);
        popup().getContentView().findViewById(R.id.tv_right_btn).performClick();
        TestApp.settle(5);
        assertEquals("1001", player().getPlayerList().getCurrentTrack().id);
    }

    @Test
    public void liveStripOfTheLibraryOpensTheRadioAndJoiningPlaysTheProgramOnAir() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View strip = home.findViewById(R.id.v_live);
        // The live strip may not exist or be visible right after setup, so this polls up to 100
        // rounds and finds it again each time.
        for (int i = 0; i < 100 && (strip == null || strip.getVisibility() != View.VISIBLE); i++) {
            TestApp.settle(1);
            strip = home.findViewById(R.id.v_live);
        }
        assertEquals("收听直播", text(home, R.id.tv_joinLive));
        // the strip shows "begin-end  name" of the programme on air
        String[] onAir = text(home, R.id.tv_item_live2).split("  ");
        // The strip's click passes joinLive; the default of true in getBooleanExtra makes the
        // assertion prove it was set to false, along with the 7 programmes.
        strip.performClick();
        Intent radio = TestApp.nextStartedActivity(5);
        assertFalse(radio.getBooleanExtra("joinLive", true));
        assertEquals(7, radio.getParcelableArrayListExtra("programs").size());

        // The join button starts LivePlayerActivity; it is kept as a controller so the test can
        // pause and resume it later.
        strip.findViewById(R.id.rlyt_joinLive).performClick();
        ActivityController<LivePlayerActivity> controller = Robolectric.buildActivity(LivePlayerActivity.class,
                TestApp.nextStartedActivity(5)).setup();
        LivePlayerActivity live = controller.get();
        String stream = BTApplication.getTtUrlConfig().live;
        assertEquals(stream, player().getPlayerList().getCurrentTrack().mp3Url);
        // The strip text splits on two spaces into [begin-end, name], and the title reverses them
        // with one space, e.g. "8:00-9:00  Story" becomes "Story 8:00-9:00".
        assertEquals(onAir[1] + " " + onAir[0], text(live, R.id.tv_title));
        // Waits up to 50 rounds for the loading indicator to hide before checking that playback
        // began.
        for (int i = 0; i < 50 && live.findViewById(R.id.pg_loading).getVisibility() == View.VISIBLE; i++) {
            TestApp.settle(1);
        }
        assertEquals(View.GONE, live.findViewById(R.id.pg_loading).getVisibility());
        assertEquals(1, player().getPlayerStatus().isPlaying);

        // after a dialog covered it for a moment, a pause still shows the play button
        controller.pause().resume();
        live.findViewById(R.id.iv_livePlayer_playOrPause).performClick();
        TestApp.settle(5);
        assertEquals(0, player().getPlayerStatus().isPlaying);
        assertEquals(R.mipmap.img_player_play, shadowOf(((ImageView) live.findViewById(R.id.iv_livePlayer_playOrPause))
                .getDrawable()).getCreatedFromResId());

        // An ordinary track replaces the stream; pressing the live play button has to put the
        // stream back and play it.
        player().play(tracks(1), 0);
        TestApp.settle(5);
        live.findViewById(R.id.iv_livePlayer_playOrPause).performClick();
        TestApp.settle(10);
        assertEquals(stream, player().getPlayerList().getCurrentTrack().mp3Url);
        assertEquals(1, player().getPlayerStatus().isPlaying);
    }

    /**
     * Waits until an adapter is set, then two more rounds so rows are laid out; the adapter count
     * includes footer views.
     */
    private static ListView loaded(Activity a) throws Exception {
        ListView list = a.findViewById(R.id.lv_content);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            TestApp.settle(1);
        }
        TestApp.settle(2);
        return list;
    }

    @Test
    public void productCategoryLinkListsItsProductsAndOpensOne() throws Exception {
        // A category link with id=1; the title comes from the first argument, and the list should
        // show 6 products plus its footers.
        ActivityStarter.startRecActivity(mHost, "智能故事机", "bevatt://pcategory?id=1", null);
        ProductActivity products = openNext(ProductActivity.class);
        assertEquals("智能故事机", text(products, R.id.tv_title));
        ListView list = loaded(products);
        assertEquals(View.GONE, products.findViewById(R.id.flyt_empty).getVisibility());
        assertEquals(6 + list.getFooterViewsCount(), list.getAdapter().getCount());
        List<String> shown = TestApp.texts(list);
        assertTrue(shown.toString(), shown.contains("贝瓦故事机Q1") && shown.contains("199.00"));

        // Clicking the first product opens WebActivity titled with its name and loading its
        // itemUrl.
        Product first = (Product) list.getAdapter().getItem(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        WebActivity web = openNext(WebActivity.class);
        assertEquals(first.name, text(web, R.id.tv_title));
        assertEquals(first.itemUrl, shadowOf((WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl());
    }

    @Test
    public void productErrorPageLinksToDownloadsAndRetries() throws Exception {
        // Binding port 0 and closing it at once yields a port with no listener; pointing
        // http.proxyPort at it makes the screen's loads fail, and the finally block restores the
        // old value even if opening the screen throws.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        ProductActivity products;
        try {
            ProductActivity.startSelf(mHost, "绘本图书", "2");
            products = openNext(ProductActivity.class);
            TestApp.settle(20);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        List<String> error = TestApp.texts(products.findViewById(R.id.flyt_empty));
        assertTrue(error.toString(), error.contains(products.getString(R.string.default_load_error)));
        // On the error page the first button opens the downloads screen, and the second retries,
        // which now succeeds because the proxy port is restored.
        products.findViewById(R.id.tv_btn1).performClick();
        assertEquals(DownloadActivity.class.getName(), TestApp.nextStartedActivity(5).getComponent().getClassName());
        products.findViewById(R.id.tv_btn2).performClick();
        assertEquals("贝瓦儿歌绘本", ((Product) loaded(products).getAdapter().getItem(0)).name);
        assertEquals(View.GONE, products.findViewById(R.id.flyt_empty).getVisibility());
    }

    @Test
    public void productListLoadsMorePagesOfTwentyAfterAFailedOne() throws Exception {
        // The first page of category 2 shows 20 rows.
        ProductActivity.startSelf(mHost, "绘本图书", "2");
        ListView list = loaded(openNext(ProductActivity.class));
        int footers = list.getFooterViewsCount();
        assertEquals(20 + footers, list.getAdapter().getCount());
        String port = System.getProperty("http.proxyPort");
        // Port 1 makes the next-page request fail when the selection reaches row 19, the last one;
        // the count must stay at 20.
        System.setProperty("http.proxyPort", "1");
        list.setSelection(19);
        TestApp.settle(10);
        System.setProperty("http.proxyPort", port);
        assertEquals(20 + footers, list.getAdapter().getCount());
        // the next scroll to the end loads the rest (22 in all) at once
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 20 + footers; i++) {
            list.setSelection(19);
            TestApp.settle(1);
        }
        assertEquals(22 + footers, list.getAdapter().getCount());
    }

    @Test
    public void searchChecksInputShowsResultsAndRecordsTheKeyword() throws Exception {
        ActivityStarter.startSearchActivity(mHost);
        SearchActivity search = openNext(SearchActivity.class);
        Fragment rec = search.getSupportFragmentManager().findFragmentByTag(SearchRecFrag.class.getName());
        assertTrue(rec.isVisible());

        EditText box = search.findViewById(R.id.edt_search);
        // Whitespace-only input still shows the clear icon, but searching it is refused with the
        // hint toast.
        box.setText("  ");
        assertEquals(View.VISIBLE, search.findViewById(R.id.iv_clear).getVisibility());
        search.findViewById(R.id.iv_search).performClick();
        assertEquals(search.getString(R.string.search_activity_search_hint), toast());
        // Offline, confirm gives the no-network toast and the recommendation fragment stays
        // visible.
        network(-1);
        box.setText("小星星");
        search.findViewById(R.id.tv_confirm).performClick();
        assertEquals("网络未连接", toast());
        assertTrue(rec.isVisible());

        network(ConnectivityManager.TYPE_WIFI);
        // The keyboard's search action takes the same path as the buttons: the result fragment
        // gets the keyword as "wd", the recommendations are hidden, and the keyword is stored as
        // the first history row.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestApp.settle(2);
        Fragment result = search.getSupportFragmentManager().findFragmentByTag(SearchResultFrag.class.getName());
        assertTrue(result.isVisible() && rec.isHidden());
        assertEquals("小星星", result.getArguments().getString("wd"));
        assertEquals("小星星", BTApplication.getDBHelper().query(SearchKeyword.class, "select * from Table_Search_History", null).get(0).keyword);
        List<String> found = TestApp.texts(result.getView());
        // Results load in the background, so this polls until the keyword appears among the
        // fragment's texts.
        for (int i = 0; i < 100 && !found.contains("小星星"); i++) {
            TestApp.settle(1);
            found = TestApp.texts(result.getView());
        }
        assertTrue(found.toString(), found.contains("小星星"));

        // Clearing empties the box, hides the clear icon and shows the recommendations again.
        search.findViewById(R.id.iv_clear).performClick();
        TestApp.settle(1);
        assertEquals("", box.getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.iv_clear).getVisibility());
        assertTrue(rec.isVisible());
    }

    @Test
    public void settingsTogglesTimerPushMobileDataClearsCacheAndOpensAbout() throws Exception {
        // 5000 bytes in the cache directory; 5000 / 1024 is about 4.88, shown as 4.9K.
        File cache = new File(SdcardUtils.getCacheDir(RuntimeEnvironment.getApplication()), "img.bin");
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write(new byte[5000]);
        }
        ActivityStarter.startSettingsActivity(mHost);
        SettingsActivity settings = openNext(SettingsActivity.class);
        assertEquals("(" + settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName + ")", text(settings, R.id.tv_version));
        assertEquals("4.9K", text(settings, R.id.tv_clear_cache));
        // opening the screen with the timer off starts no countdown
        TestApp.settle(50);
        assertEquals("", text(settings, R.id.tv_timer_time));

        // Turning the timer on stores enable_timer and starts a countdown whose text begins with
        // 14:5, such as 14:59.
        settings.findViewById(R.id.v_enable_timer).performClick();
        assertTrue(BTApplication.getPreferenceUtils().getBoolean("enable_timer"));
        for (int i = 0; i < 100 && text(settings, R.id.tv_timer_time).isEmpty(); i++) {
            TestApp.settle(1);
        }
        assertTrue(text(settings, R.id.tv_timer_time), text(settings, R.id.tv_timer_time).startsWith("14:5"));
        // Turning it off clears the countdown text and hides the seek bar row.
        settings.findViewById(R.id.v_enable_timer).performClick();
        assertFalse(BTApplication.getPreferenceUtils().getBoolean("enable_timer"));
        assertEquals("", text(settings, R.id.tv_timer_time));
        assertEquals(View.GONE, settings.findViewById(R.id.rlyt_timer_seeker).getVisibility());

        // The default in each getBoolean call is the opposite of the expected value, so a missing
        // key fails; the PushAgent's private mEnabled field is read to check that the agent
        // followed the setting.
        PushAgent agent = PushAgent.getInstance(settings);
        settings.findViewById(R.id.v_enable_push).performClick();
        assertFalse(BTApplication.getPreferenceUtils().getBoolean("enable_push", true));
        assertFalse(ReflectionHelpers.<Boolean>getField(agent, "mEnabled"));
        settings.findViewById(R.id.v_enable_push).performClick();
        assertTrue(BTApplication.getPreferenceUtils().getBoolean("enable_push", false));
        assertTrue(ReflectionHelpers.<Boolean>getField(agent, "mEnabled"));

        // Allowing mobile data first asks through a popup and stores nothing until the right
        // button confirms; turning it off needs no prompt.
        settings.findViewById(R.id.v_use_mobile_net).performClick();
        assertTrue(popup().isShowing());
        assertFalse(BTApplication.getPreferenceUtils().getBoolean("use_mobile_net"));
        popup().getContentView().findViewById(R.id.tv_right_btn).performClick();
        assertTrue(BTApplication.getPreferenceUtils().getBoolean("use_mobile_net"));
        settings.findViewById(R.id.v_use_mobile_net).performClick();
        assertFalse(BTApplication.getPreferenceUtils().getBoolean("use_mobile_net"));

        // Clearing runs in the background, so this waits for the file to go, then checks the toast
        // with the freed 4.9K and the label 0B.
        settings.findViewById(R.id.rlyt_clear_cache).performClick();
        for (int i = 0; i < 100 && cache.exists(); i++) {
            TestApp.settle(1);
        }
        TestApp.settle(2);
        assertEquals("清理完成，已清理4.9K", toast());
        assertEquals("0B", text(settings, R.id.tv_clear_cache));

        // The about row opens the about screen, and its left title button finishes it.
        settings.findViewById(R.id.rlyt_about_beva).performClick();
        TtAboutActivity about = openNext(TtAboutActivity.class);
        assertEquals("关于贝瓦", text(about, R.id.tv_title));
        about.findViewById(R.id.rlyt_title_left_img_btn).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void webPageLoadsHandsAppLinksOutAndStepsBackThroughHistory() throws Exception {
        // An empty title is passed, so the title shown has to come from the screen itself.
        ActivityStarter.startWebActivity(mHost, "", TTConstants.BevaShopUrl, null);
        WebActivity web = openNext(WebActivity.class);
        WebView view = web.findViewById(R.id.wv_web);
        assertEquals("贝瓦推荐", text(web, R.id.tv_title));
        assertEquals(TTConstants.BevaShopUrl, shadowOf(view).getLastLoadedUrl());

        // A non-web scheme is consumed (true) and handed out as an ACTION_VIEW intent carrying the
        // same data string.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://dl/chat"));
        Intent out = TestApp.nextStartedActivity(2);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("weixin://dl/chat", out.getDataString());
        // A download from the page is not fetched in the view; its URL is handed out in an intent.
        shadowOf(view).getDownloadListener().onDownloadStart("http://media.example/mp3/1001.mp3", "", "", "audio/mpeg", 10);
        assertEquals("http://media.example/mp3/1001.mp3", TestApp.nextStartedActivity(2).getDataString());

        String item = "http://shop.example/item/201.html";
        // A plain web link is loaded in the same view.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, item);
        assertEquals(item, shadowOf(view).getLastLoadedUrl());
        // what the engine does for the two pages: history, then the page start
        shadowOf(view).pushEntryToHistory(TTConstants.BevaShopUrl);
        shadowOf(view).pushEntryToHistory(item);
        assertTrue(view.canGoBack());
        shadowOf(view).getWebViewClient().onPageStarted(view, item, null);
        TestApp.settle(6);
        // With history behind the page, the close button on the left of the title bar becomes
        // visible.
        assertEquals(View.VISIBLE, web.findViewById(R.id.rlyt_title_left_text_btn).getVisibility());

        // The right title button shows the share popup, which is dismissed so that later clicks
        // reach the screen.
        web.findViewById(R.id.rlyt_title_right_btn).performClick();
        assertTrue(popup() instanceof ShareBottomPopupWindow && popup().isShowing());
        popup().dismiss();

        // The first back click steps back through the web history and keeps the screen; the second
        // click finishes it.
        web.findViewById(R.id.rlyt_title_left_img_btn).performClick();
        assertFalse(web.isFinishing());
        web.findViewById(R.id.rlyt_title_left_img_btn).performClick();
        assertTrue(web.isFinishing());
    }
}
