/*
 * Robolectric tests of the home recommendation tab, the "mine" tab, the search screen and the
 * chat, track and playlist row adapters, run against the test server that TestApp.useServer
 * selects. startHome is the shared way in: it clears static singletons through freshProcess (which
 * the download tests also call), selects the server and media, switches to Wi-Fi, marks the
 * install as not the first, runs SplashActivity and builds HomeActivity from the intent the splash
 * starts. Load failures are produced by pointing http.proxyPort at a port from closedPort that no
 * longer listens, and TestApp.useServer is called again to restore loading. Fragments are found by
 * a tag equal to their class name, and asynchronous results are awaited with waitFor.
 */
package com.belnomex.bevatingting.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.activity.AlbumDetailActivity;
import com.belnomex.bevatingting.activity.BevaBtBabyConnectActivity;
import com.belnomex.bevatingting.activity.DownloadActivity;
import com.belnomex.bevatingting.activity.FavorActivity;
import com.belnomex.bevatingting.activity.HomeActivity;
import com.belnomex.bevatingting.activity.PlayerActivity;
import com.belnomex.bevatingting.activity.RecentPlayActivity;
import com.belnomex.bevatingting.activity.SearchActivity;
import com.belnomex.bevatingting.activity.SettingsActivity;
import com.belnomex.bevatingting.activity.SplashActivity;
import com.belnomex.bevatingting.activity.WebActivity;
import com.belnomex.bevatingting.adapter.ChatListAdapter;
import com.belnomex.bevatingting.adapter.PlaylistsAdapter;
import com.belnomex.bevatingting.adapter.TrackListAdapter;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.chat.ChatGroup;
import com.belnomex.bevatingting.beans.chat.ChatMsgDBBean;
import com.belnomex.bevatingting.beans.chat.Group;
import com.belnomex.bevatingting.beans.chat.User;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.beans.recommend.Recommend;
import com.belnomex.bevatingting.beans.recommend.Recommends;
import com.belnomex.bevatingting.beans.search.SearchKeyword;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.DownloadController;
import com.belnomex.bevatingting.controller.HomeController;
import com.belnomex.bevatingting.controller.SearchController;
import com.belnomex.bevatingting.fute.AppLinkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs of the home tab, the "mine" tab and the search screen, against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsBJobsTest {

    /**
     * A check that waitFor evaluates again after each settle step.
     */
    private interface Cond {
        boolean ok();
    }

    private static void waitFor(String what, Cond cond) throws Exception {
        // At most 200 steps of TestApp.settle(1); the check runs before each step and once more in
        // the assertion, so a timeout fails with the message what.
        for (int i = 0; i < 200 && !cond.ok(); i++) {
            TestApp.settle(1);
        }
        assertTrue(what, cond.ok());
    }

    private static void clearStarted() {
        // Drains every activity already recorded as started, so the next one read is caused by the
        // click that follows.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The activity that a click on id in root starts, with nothing started before it. */
    private static Intent started(View root, int id) throws Exception {
        // Clearing first keeps an earlier, unrelated start from being taken for this click's
        // result; up to 30 is passed for the wait.
        clearStarted();
        root.findViewById(id).performClick();
        Intent next = TestApp.nextStartedActivity(30);
        assertNotNull("nothing started", next);
        return next;
    }

    private static String cls(Intent intent) {
        // Explicit intents are compared by target class name; implicit ones, such as the
        // ACTION_VIEW link of the recommended app, by their action.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    private static void setStatic(Class<?> cls, String field, Object value) throws Exception {
        // Reads the static field by reflection, even when private, and sets it with a null
        // receiver because no instance is involved.
        java.lang.reflect.Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Clears the singletons an earlier test left in this JVM, as a new app process has none: the
     * app's database and URL config, the data controllers with their open requests, the head-unit link.
     */
    static void freshProcess() throws Exception {
        // The boolean isAppConnected is reset to false rather than null, because a primitive field
        // cannot hold null.
        setStatic(BTApplication.class, "ttUrlConfig", null);
        setStatic(BTApplication.class, "mDBHelper", null);
        setStatic(HomeController.class, "mInstance", null);
        setStatic(SearchController.class, "mInstance", null);
        setStatic(DownloadController.class, "mInstance", null);
        setStatic(AppLinkService.class, "mInstance", null);
        setStatic(AppLinkService.class, "isAppConnected", false);
    }

    /** The device is on Wi-Fi (Robolectric's default network is mobile data). */
    static void wifi() {
        // A connected Wi-Fi network, so loads and starts take the Wi-Fi path.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    /** Home as a returning user reaches it: through the splash screen, which loads the config. */
    static HomeActivity startHome() throws Exception {
        freshProcess();
        TestApp.useServer();
        TestApp.playableMedia();
        wifi();
        // With this flag set, the splash screen goes to HomeActivity, which the assertion below
        // checks.
        BTApplication.getPreferenceUtils().saveBoolean("not_first_install", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Up to 200 is passed, since the splash first loads the configuration from the server.
        Intent next = TestApp.nextStartedActivity(200);
        assertEquals(HomeActivity.class.getName(), cls(next));
        // HomeActivity is built from the splash's own intent, so any extras it carries reach home.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        TestApp.settle(3);
        return home;
    }

    private static View fragView(FragmentActivity a, Class<? extends Fragment> cls) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(cls.getName());
        // Null when the fragment is absent, has no view yet or is hidden, so with tabs that hide
        // and show fragments only the visible one is returned.
        return f == null || f.getView() == null || f.isHidden() ? null : f.getView();
    }

    private static ListView homeList(final HomeActivity home) throws Exception {
        // Waits until the recommendation list has an adapter, i.e. the first load has produced
        // data.
        waitFor("home list", new Cond() {
            public boolean ok() {
                View v = fragView(home, HomeRecommendFrag.class);
                return v != null && ((ListView) v.findViewById(R.id.lv_content)).getAdapter() != null;
            }
        });
        return (ListView) fragView(home, HomeRecommendFrag.class).findViewById(R.id.lv_content);
    }

    private static int closedPort() throws Exception {
        // Port 0 makes the system pick a free port; try-with-resources closes the socket before
        // returning, so the port number is known but no longer listening.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void homeShowsServerSectionsProductsCappedAndOpensAProduct() throws Exception {
        HomeActivity home = startHome();
        home.findViewById(R.id.llyt_bottomBar_Recommand).performClick();
        ListView lv = homeList(home);
        assertTrue(TestApp.texts(fragView(home, HomeRecommendFrag.class)).contains("首页"));
        List<String> texts = TestApp.texts(lv.getAdapter().getView(0, null, lv));
        assertTrue(texts.toString(), texts.contains("热卖精选"));
        assertTrue(texts.toString(), texts.contains("贝瓦商城"));
        // 12 products: 10 rows until "more", plus the header and the footer
        ListAdapter adapter = lv.getAdapter();
        // 12 = header + 10 product rows + footer; after "more" the count is 14 = header + all 12
        // products + footer, and the "more" button hides.
        assertEquals(12, adapter.getCount());
        lv.findViewById(R.id.llyt_more).performClick();
        assertEquals(14, lv.getAdapter().getCount());
        assertEquals(View.GONE, lv.findViewById(R.id.llyt_more).getVisibility());
        // the header and footer rows are no items to tap
        assertFalse(lv.getAdapter().isEnabled(0));
        // Position 13 is the footer of the 14-row list.
        assertFalse(lv.getAdapter().isEnabled(13));

        // Row 0 is the header, whose first popular-product tile opens a web page with that
        // product's URL.
        Intent popular = started(lv.getAdapter().getView(0, null, lv), R.id.iv_popular_product1);
        assertEquals(WebActivity.class.getName(), cls(popular));
        assertEquals("http://shop.example/item/201.html", popular.getStringExtra("url"));
        // a scene tile plays its tag's songs and opens the player
        assertEquals(PlayerActivity.class.getName(), cls(started(lv.getAdapter().getView(0, null, lv), R.id.llyt_scene1)));
        assertEquals("小星星", BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack().name);

        List<String> row = TestApp.texts(lv.getAdapter().getView(1, null, lv));
        clearStarted();
        // Row 1 is the first product; the web page's title is that row's first text.
        lv.performItemClick(null, 1, 1);
        Intent web = TestApp.nextStartedActivity(10);
        assertEquals(WebActivity.class.getName(), cls(web));
        assertEquals(row.get(0), web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").startsWith("http://shop.example/item/"));
    }

    @Test
    public void homeLoadErrorOffersDownloadsAndReload() throws Exception {
        HomeActivity home = startHome();
        // The proxy is broken before the tab is first opened, so its first load fails after the
        // loading text has been shown.
        System.setProperty("http.proxyPort", "" + closedPort());
        home.findViewById(R.id.llyt_bottomBar_Recommand).performClick();
        final View frag = fragView(home, HomeRecommendFrag.class);
        assertTrue(TestApp.texts(frag.findViewById(R.id.flyt_empty)).contains(home.getString(R.string.loading)));
        waitFor("error page", new Cond() {
            public boolean ok() {
                return TestApp.texts(frag).contains(RuntimeEnvironment.getApplication().getString(R.string.default_load_error));
            }
        });
        List<String> texts = TestApp.texts(frag.findViewById(R.id.flyt_empty));
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.mine_download)));
        // The error page's first button opens the downloads screen.
        assertEquals(DownloadActivity.class.getName(), cls(started(frag.findViewById(R.id.flyt_empty), R.id.tv_btn1)));

        TestApp.useServer();
        // The server is selected again before the second button reloads, so this load succeeds and
        // the empty overlay hides.
        frag.findViewById(R.id.flyt_empty).findViewById(R.id.tv_btn2).performClick();
        ListView lv = homeList(home);
        assertEquals(12, lv.getAdapter().getCount());
        assertEquals(View.GONE, frag.findViewById(R.id.flyt_empty).getVisibility());
    }

    @Test
    public void homeWithoutProductSectionShowsTheRest() throws Exception {
        HomeActivity home = startHome();
        // The first load is made to fail so that the reply below is the only data the fragment
        // gets.
        System.setProperty("http.proxyPort", "" + closedPort());
        home.findViewById(R.id.llyt_bottomBar_Recommand).performClick();
        final View frag = fragView(home, HomeRecommendFrag.class);
        waitFor("error page", new Cond() {
            public boolean ok() {
                return TestApp.texts(frag).contains(RuntimeEnvironment.getApplication().getString(R.string.default_load_error));
            }
        });
        TestApp.useServer();
        // the reply has popular products and apps but no product section
        ((HomeRecommendFrag) home.getSupportFragmentManager().findFragmentByTag(HomeRecommendFrag.class.getName()))
                .onLoadSuccess(HomeController.Keys.HomeRec, BTApplication.getHttpUtils().jsonStr2Object(Recommends.class,
                        "{\"recommends\":[{\"type\":\"5\",\"name\":\"热卖精选\",\"subRecs\":[{\"name\":\"a\"}]},"
                                + "{\"type\":\"4\",\"subRecs\":[{\"name\":\"b\"}]}]}"), null);
        ListView lv = homeList(home);
        // the header and the footer only
        assertEquals(2, lv.getAdapter().getCount());
        View header = lv.getAdapter().getView(0, null, lv);
        assertTrue(TestApp.texts(header).contains("热卖精选"));
        assertEquals(View.GONE, header.findViewById(R.id.include_product).getVisibility());
        assertEquals(View.GONE, lv.findViewById(R.id.llyt_more).getVisibility());
    }

    @Test
    public void mineShowsRecommendedAppAndOpensEveryEntry() throws Exception {
        final HomeActivity home = startHome();
        home.findViewById(R.id.llyt_bottomBar_mine).performClick();
        waitFor("rec app", new Cond() {
            public boolean ok() {
                // The tab stores its recommended app in preferences once loaded; that saved object
                // is then compared with the label.
                return BTApplication.getPreferenceUtils().get("mine_rec_app", Recommend.class) != null;
            }
        });
        Recommend saved = BTApplication.getPreferenceUtils().get("mine_rec_app", Recommend.class);
        assertEquals("http://apps.example/erge.apk", saved.downloadUrl);
        View mine = fragView(home, MineFrag.class);
        assertEquals(saved.name, ((TextView) mine.findViewById(R.id.tv_rec_app)).getText().toString());

        assertEquals(DownloadActivity.class.getName(), cls(started(mine, R.id.llyt_mine_download)));
        assertEquals(RecentPlayActivity.class.getName(), cls(started(mine, R.id.llyt_mine_recent_play)));
        assertEquals(FavorActivity.class.getName(), cls(started(mine, R.id.llyt_mine_favor)));
        assertEquals(SettingsActivity.class.getName(), cls(started(mine, R.id.rlyt_settings)));
        // Each pair is a device entry's view id and the "type" extra its connection screen is
        // expected to receive.
        int[][] devices = {{R.id.llyt_device_q1, BevaBtBabyConnectActivity.DeviceType.BevaQ1},
                {R.id.llyt_device_magic_star, 1}, {R.id.llyt_device_baby1, 2}};
        for (int[] d : devices) {
            Intent bt = started(mine, d[0]);
            assertEquals(BevaBtBabyConnectActivity.class.getName(), cls(bt));
            assertEquals(d[1], bt.getIntExtra("type", -1));
        }
        Intent shop = started(mine, R.id.rlyt_shop);
        assertEquals(TTConstants.BevaShopUrl, shop.getStringExtra("url"));
        assertEquals("船长铺子", shop.getStringExtra("title"));
        // Feedback opens an activity of an external SDK, compared by its class name.
        assertEquals("com.alibaba.sdk.android.feedback.impl.FeedbackActivity", cls(started(mine, R.id.rlyt_feedback)));

        // the app is not installed: its download link opens
        Intent app = started(mine, R.id.llyt_rec_app);
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("http://apps.example/erge.apk", app.getDataString());

        // offline, feedback only tells so
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        clearStarted();
        mine.findViewById(R.id.rlyt_feedback).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(TestApp.texts(ShadowToast.getLatestToast().getView()).contains("网络未连接"));
    }

    private static SearchActivity startSearch() throws Exception {
        HomeActivity home = startHome();
        // the content library's search button
        clearStarted();
        // SearchActivity is built directly from home as its context instead of through the
        // library's button.
        Intent intent = new Intent(home, SearchActivity.class);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static void search(SearchActivity a, String wd) {
        // the user taps the box first, which brings the history page back
        a.findViewById(R.id.edt_search).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ((EditText) a.findViewById(R.id.edt_search)).setText(wd);
        a.findViewById(R.id.iv_search).performClick();
    }

    /** The list of the result page (0 tracks, 1 playlists) of the shown SearchResultFrag, or null. */
    private static ListView page(SearchActivity a, int page) {
        View v = fragView(a, SearchResultFrag.class);
        ViewGroup pager = v == null ? null : (ViewGroup) v.findViewById(R.id.vp_content);
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            ListView lv = pager.getChildAt(i).findViewById(R.id.lv_content);
            // The track page is the pager child whose adapter is a TrackListAdapter; every other
            // child counts as the playlist page.
            if ((lv.getAdapter() instanceof TrackListAdapter) == (page == 0)) {
                return lv;
            }
        }
        return null;
    }

    private static ListView resultList(final SearchActivity a, final int page, final String first) throws Exception {
        waitFor("results of " + first, new Cond() {
            public boolean ok() {
                ListView lv = page(a, page);
                // Waits until row 0 of the requested page contains first, so results of an earlier
                // search are not mistaken for the new ones.
                return lv != null && lv.getAdapter().getCount() > 0
                        && TestApp.texts(lv.getAdapter().getView(0, null, lv)).contains(first);
            }
        });
        return page(a, page);
    }

    @Test
    public void searchShowsTracksAndPlaylistsKeepsHistoryAndOpensResults() throws Exception {
        final SearchActivity a = startSearch();
        search(a, "三字");
        // For "三字" the server gives 3 tracks and 1 playlist.
        ListView tracks = resultList(a, 0, "三字经 第一课");
        assertEquals(3, tracks.getAdapter().getCount());
        ListView plists = resultList(a, 1, "三字经");
        assertEquals(1, plists.getAdapter().getCount());
        // the search recommendation loaded for this page, or failing, leaves the results as they are
        final SearchResultFrag result = (SearchResultFrag) a.getSupportFragmentManager().findFragmentByTag(SearchResultFrag.class.getName());
        // The saved recommendation is cleared so the wait below sees only the result of this load.
        BTApplication.getPreferenceUtils().save("Recommend4Search", null);
        SearchController.getInstance(a).loadData(SearchController.Keys.Recommend4Search, null, result, true);
        waitFor("recommendation", new Cond() {
            public boolean ok() {
                return BTApplication.getPreferenceUtils().get("Recommend4Search", Recommend.class) != null;
            }
        });
        System.setProperty("http.proxyPort", "" + closedPort());
        // The same load with a broken proxy must fail without touching the result lists checked
        // below.
        SearchController.getInstance(a).loadData(SearchController.Keys.Recommend4Search, null, result, true);
        TestApp.settle(10);
        TestApp.useServer();
        assertEquals(3, tracks.getAdapter().getCount());
        assertEquals(1, plists.getAdapter().getCount());

        // a second search reuses the result page with the new keyword
        search(a, "小");
        // The same result fragment is reused: the track list now holds 7 rows, and the earlier
        // plists view, emptied, shows its no-result view.
        tracks = resultList(a, 0, "小星星");
        assertEquals(7, tracks.getAdapter().getCount());
        // with no playlist, the playlists page shows the no-result view
        assertEquals(0, plists.getAdapter().getCount());
        assertEquals(View.VISIBLE, plists.getEmptyView().getVisibility());

        clearStarted();
        // Position 1 opens the player with that row's track as current.
        tracks.performItemClick(null, 1, 1);
        assertEquals(PlayerActivity.class.getName(), cls(TestApp.nextStartedActivity(10)));
        Track playing = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
        assertEquals(((Track) tracks.getAdapter().getItem(1)).id, playing.id);

        // a row's menu queues its download
        Track second = (Track) tracks.getAdapter().getItem(1);
        tracks.getAdapter().getView(1, null, tracks).findViewById(R.id.rlyt_item_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The first tab of the row's popup is the download action.
        View down = ((ViewGroup) popup.getContentView().findViewById(R.id.llyt_tabContainer)).getChildAt(0);
        assertTrue(TestApp.texts(down).contains("下载"));
        down.performClick();
        // Either state is accepted, since the download may already have finished by the time this
        // check runs.
        assertTrue(BTApplication.getDownloadManager().isDownloading(DownloadActivity.getDownloadBean(second))
                || BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(second)));
        assertTrue(TestApp.texts(ShadowToast.getLatestToast().getView()).contains("已添加到下载"));

        search(a, "三字");
        plists = resultList(a, 1, "三字经");
        clearStarted();
        plists.performItemClick(null, 0, 0);
        Intent album = TestApp.nextStartedActivity(10);
        assertEquals(AlbumDetailActivity.class.getName(), cls(album));

        // history: newest keywords kept, long ones cut
        search(a, "Twinkle");
        resultList(a, 0, "Twinkle Twinkle Little Star");
        a.findViewById(R.id.iv_clear).performClick();
        final View rec = fragView(a, SearchRecFrag.class);
        GridView grid = rec.findViewById(R.id.gv_history);
        assertEquals(3, grid.getAdapter().getCount());
        List<String> shown = TestApp.texts(grid.getAdapter().getView(2, null, grid));
        assertTrue(shown.toString(), shown.contains("Twin..."));
        // a history entry searches again and fills the box
        int small = -1;
        // Looks up the history position of "小"; the last match wins, and if none matches, small
        // stays -1.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((SearchKeyword) grid.getAdapter().getItem(i)).keyword.equals("小")) {
                small = i;
            }
        }
        grid.performItemClick(null, small, small);
        assertEquals("小", ((EditText) a.findViewById(R.id.edt_search)).getText().toString());
        resultList(a, 0, "小星星");

        a.findViewById(R.id.iv_clear).performClick();
        // Clearing empties both the grid and the search-history table.
        rec.findViewById(R.id.tv_clear).performClick();
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(0, BTApplication.getDBHelper().query(SearchKeyword.class, "select * from Table_Search_History", null).size());
    }

    @Test
    public void searchWithoutResultOffersTheSavedRecommendationOrDownloads() throws Exception {
        // the splash screen has cached the search recommendation: its button opens it
        SearchActivity b = startSearch();
        // The splash has already cached a recommendation, so the empty result page offers it.
        assertNotNull(BTApplication.getPreferenceUtils().get("Recommend4Search", Recommend.class));
        search(b, "zzz");
        waitResultPage(b);
        View empty2 = page(b, 0).getEmptyView();
        List<String> texts = TestApp.texts(empty2);
        assertTrue(texts.toString(), texts.contains(b.getString(R.string.default_search_error)));
        assertTrue(texts.toString(), texts.contains("大家都在听：经典儿歌精选"));
        // With the recommendation, the button opens its album and the search stays open.
        Intent album = started(empty2, R.id.tv_btn1);
        assertEquals(AlbumDetailActivity.class.getName(), cls(album));
        assertFalse(b.isFinishing());

        // without it, the button leads to the downloads and leaves the search
        BTApplication.getPreferenceUtils().save("Recommend4Search", null);
        // A new SearchActivity reads the now-cleared recommendation, so its empty page shows the
        // simple message.
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search(a, "zzz");
        waitResultPage(a);
        View empty = page(a, 0).getEmptyView();
        assertTrue(TestApp.texts(empty).toString(), TestApp.texts(empty).contains(a.getString(R.string.default_search_error_simple)));
        assertEquals(DownloadActivity.class.getName(), cls(started(empty, R.id.tv_btn1)));
        // Without the recommendation, the button opens the downloads and closes the search.
        assertTrue(a.isFinishing());
    }

    private static User user(String id, String nick, String head) {
        User u = new User();
        u.userId = id;
        u.nickName = nick;
        u.head = head;
        return u;
    }

    /**
     * Every message gets the same duration; cTime values are compared between rows to decide
     * whether a time header shows.
     */
    private static ChatMsgDBBean msg(String commandId, String userId, String device, String audio, String cTime) {
        ChatMsgDBBean m = new ChatMsgDBBean();
        m.commandId = commandId;
        m.userId = userId;
        m.device = device;
        m.audioUrl = audio;
        m.duration = "7000";
        m.cTime = cTime;
        return m;
    }

    @Test
    public void chatRowsTellEventsAndSidesAndRecycledBubblesLoseThePlayingLook() throws Exception {
        // Only the singletons are reset; DownloadActivity serves as a host context for the row
        // views.
        freshProcess();
        Activity host = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        ListView parent = new ListView(host);
        ChatGroup g = new ChatGroup();
        g.group = new Group();
        g.group.name = "客厅";
        g.user = user("u1", "妈妈", "1");
        g.groupUsers = Arrays.asList(g.user, user("u2", "爸爸", "2"));
        ChatListAdapter adapter = new ChatListAdapter();
        adapter.setChatGroup(g);
        // Rows 0–3 are event commands, each drawn as one line of text; rows 4–6 are voice clips,
        // from the other member (u2), from the group's own user (u1) and from the device ("2").
        List<ChatMsgDBBean> msgs = Arrays.asList(msg("2000001", "u2", "", "", "100"), msg("2000002", "u2", "", "", "100"),
                msg("2000004", "u1", "", "", "100"), msg("2000009", "u1", "", "", "100"),
                msg("2000003", "u2", "", "a.mp3", "100"), msg("2000003", "u1", "", "b.mp3", "110"),
                msg("2000003", "u2", "2", "c.mp3", "100000"));
        adapter.setData(msgs);
        // An unrecognised command, 2000009, is shown as its own command id.
        String[] events = {"爸爸加入群组", "爸爸退出群组", "设备名称更改为：客厅", "2000009"};
        for (int i = 0; i < events.length; i++) {
            assertEquals(Arrays.asList(events[i]), TestApp.texts(adapter.getView(i, null, parent)));
        }
        View other = adapter.getView(4, null, parent);
        assertEquals(View.VISIBLE, other.findViewById(R.id.rlyt_item_left).getVisibility());
        assertTrue(TestApp.texts(other).toString(), TestApp.texts(other).contains("爸爸"));
        View mine = adapter.getView(5, null, parent);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.rlyt_item_right).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.rlyt_item_left).getVisibility());
        // close in time to the row above: no time header; the device's row is far later
        assertEquals(View.GONE, mine.findViewById(R.id.tv_time).getVisibility());
        View device = adapter.getView(6, null, parent);
        assertTrue(TestApp.texts(device).contains("客厅"));
        assertEquals(View.VISIBLE, device.findViewById(R.id.tv_time).getVisibility());

        // the playing clip's bubble is dark; the recycled row of another clip is light again
        adapter.setRunningMsg(msgs.get(4));
        View row = adapter.getView(4, null, parent);
        View bubble = row.findViewById(R.id.llyt_item_left_voice);
        assertEquals(R.drawable.img_chat_msg_left_dark, shadowOf(bubble.getBackground()).getCreatedFromResId());
        adapter.setRunningMsg(null);
        // Row 6 is built into row 4's recycled view; the same bubble view gets the light
        // background again once no clip plays.
        adapter.getView(6, row, parent);
        assertEquals(R.drawable.img_chat_msg_left, shadowOf(bubble.getBackground()).getCreatedFromResId());
    }

    @Test
    public void trackAndPlaylistRowsFillMissingNamesAndCutLongOnes() throws Exception {
        freshProcess();
        Activity host = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        ListView parent = new ListView(host);
        Track anonymous = new Track();
        anonymous.id = "1";
        anonymous.name = "小星星";
        anonymous.duration = "75";
        Track longSinger = new Track();
        longSinger.id = "2";
        longSinger.name = "两只老虎";
        longSinger.singer = "一二三四五六七八九十";
        TrackListAdapter tracks = new TrackListAdapter();
        tracks.setData(Arrays.asList(anonymous, longSinger));
        // A track without a singer shows the placeholder "佚名".
        assertTrue(TestApp.texts(tracks.getView(0, null, parent)).toString(), TestApp.texts(tracks.getView(0, null, parent)).contains("佚名"));
        // A 10-character singer is cut to its first 9 characters plus "...".
        assertTrue(TestApp.texts(tracks.getView(1, null, parent)).contains("一二三四五六七八九..."));

        Playlist noCreator = new Playlist();
        noCreator.name = "经典儿歌精选";
        // The literal string "null" as creator counts as missing, so a default creator name is
        // shown beside the title.
        noCreator.creator = "null";
        PlaylistsAdapter plists = new PlaylistsAdapter();
        plists.setData(Arrays.asList(noCreator));
        List<String> row = TestApp.texts(plists.getView(0, null, parent));
        assertTrue(row.toString(), row.contains("经典儿歌精选") && row.contains("示例网"));
    }

    private static View waitResultPage(final SearchActivity a) throws Exception {
        waitFor("result page", new Cond() {
            public boolean ok() {
                View v = fragView(a, SearchResultFrag.class);
                // The result fragment's loading overlay is gone once a search has finished,
                // whether it found anything or not.
                return v != null && v.findViewById(R.id.flyt_empty).getVisibility() == View.GONE;
            }
        });
        return fragView(a, SearchResultFrag.class);
    }
}
