/*
 * Checks the data controllers and TtDataUtils against a local server. setUp clears the controller
 * singletons, loads TTConfig, and installs its systemUrl, with the config's hash copied onto it,
 * as the app's url config. Each keyed request reports to mCallback, which records the key, the
 * model and the extra; errors are recorded with a null model and failures are not recorded. await
 * waits for an exact answer count, and answer finds an answer by key and by the identity of its
 * extra, so requests made together are matched to their own answers.
 */
package com.belnomex.bevatingting.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.activity.TtAboutActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.anchor.AnchorInfo;
import com.belnomex.bevatingting.beans.anchor.Anchors;
import com.belnomex.bevatingting.beans.chat.ChatCmdResult;
import com.belnomex.bevatingting.beans.chat.ChatGroup;
import com.belnomex.bevatingting.beans.chat.CloudStorage;
import com.belnomex.bevatingting.beans.config.TtConfig;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.beans.media.Tracks;
import com.belnomex.bevatingting.beans.product.Products;
import com.belnomex.bevatingting.beans.recommend.Recommend;
import com.belnomex.bevatingting.beans.recommend.Recommends;
import com.belnomex.bevatingting.beans.search.SearchResult;
import com.belnomex.bevatingting.beans.tag.Tag;
import com.belnomex.bevatingting.http.TtDataUtils;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.utils.http.OnRequestListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The data controllers and TtDataUtils against the content-server stand-in: each keyed request
 * comes back to the callback that asked, with its params as extra.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllersJobsTest {
    private FragmentActivity mHost;
    /**
     * Each entry is {key, model, extra}; the model is null when the request reported an error.
     */
    private final List<Object[]> mAnswers = new ArrayList<>();
    private final IDataLoadCallback mCallback = new IDataLoadCallback() {
        @Override
        public void onLoadSuccess(String key, Object model, Object extra) {
            mAnswers.add(new Object[]{key, model, extra});
        }

        // Failures are not recorded, so a request that fails leaves await one answer short and the
        // test fails on the count.
        @Override
        public void onLoadFail(String key, Object extra) {
        }

        @Override
        public void onLoadError(String key, Object extra) {
            mAnswers.add(new Object[]{key, null, extra});
        }
    };

    /** Controllers of an earlier test's application, with requests that never came back, go. */
    @After
    public void dropControllers() {
        // Clearing these singletons after every test, and again at the start of setUp, keeps late
        // answers to an earlier test's requests from reaching a new test.
        for (Class<?> c : Arrays.asList(HomeController.class, AlbumController.class, AnchorController.class,
                SearchController.class, ProductController.class, ChatController.class)) {
            ReflectionHelpers.setStaticField(c, "mInstance", null);
        }
    }

    @Before
    public void setUp() throws Exception {
        dropControllers();
        TestApp.useServer();
        BTApplication.appState = BTApplication.AppState.Normal;
        mHost = Robolectric.buildActivity(TtAboutActivity.class).setup().get();
        HomeController.getInstance(mHost).loadData(HomeController.Keys.TTConfig, null, mCallback, true);
        await(1);
        TtConfig config = (TtConfig) answer("TTConfig", null);
        // The hash is copied onto systemUrl before it is installed.
        config.systemUrl.hash = config.hash;
        BTApplication.setTtUrlConfig(config.systemUrl);
        mAnswers.clear();
    }

    private void await(int n) throws InterruptedException {
        // This waits up to 200 settles for n answers, then settles 5 more so late extra answers
        // are counted, and asserts the exact count; await(9) fails if a tenth answer arrives.
        for (int i = 0; i < 200 && mAnswers.size() < n; i++) {
            TestApp.settle(1);
        }
        TestApp.settle(5);
        assertEquals(n, mAnswers.size());
    }

    /** The answer to key with extra (the same object); its model is null on error. */
    private Object answer(String key, Object extra) {
        for (Object[] a : mAnswers) {
            // Extras are compared with ==, so two requests with the same key but different Bundles
            // get their own answers, and a null extra matches only null.
            if (a[0].equals(key) && a[2] == extra) {
                return a[1];
            }
        }
        throw new AssertionError("no answer " + key);
    }

    private static Bundle bundle(boolean ints, String... kv) {
        Bundle b = new Bundle();
        // Arguments come in key, value pairs; with ints set, each value is parsed as an int, and
        // an odd count throws an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            if (ints) {
                b.putInt(kv[i], Integer.parseInt(kv[i + 1]));
            } else {
                b.putString(kv[i], kv[i + 1]);
            }
        }
        return b;
    }

    @Test
    public void homeControllerAnswersRequestsMadeAtOnceEachToItsOwn() throws Exception {
        HomeController home = HomeController.getInstance(mHost);
        Bundle anchors = bundle(true, "{start}", "0", "{num}", "2");
        Bundle songs = bundle(true, "{tagId}", "1", "{start}", "0", "{num}", "60");
        Bundle stories = bundle(true, "{tagId}", "2", "{start}", "0", "{num}", "60");
        Bundle songTracks = bundle(true, "{tagId}", "1", "{start}", "0", "{num}", "2");
        for (String key : new String[]{"TTConfig", "HomeRec", "ContentLib", "HotAnchors", "RecApp"}) {
            home.loadData(key, null, mCallback, true);
        }
        // The five key-only requests plus these four make the nine answers awaited below.
        home.loadData("Anchors", anchors, mCallback, true);
        home.loadData("PlistByTag", songs, mCallback, true);
        home.loadData("PlistByTag", stories, mCallback, false);
        home.loadData("TracksByTag", songTracks, mCallback, true);
        await(9);

        assertEquals("bt-stub-5f3a9c", ((TtConfig) answer("TTConfig", null)).hash);
        assertEquals(1, ((TtConfig) answer("TTConfig", null)).splash.size());
        for (String key : new String[]{"HomeRec", "ContentLib", "HotAnchors", "RecApp"}) {
            assertFalse(key, ((Recommends) answer(key, null)).recommends.isEmpty());
        }
        assertEquals(2, ((Anchors) answer("Anchors", anchors)).anchors.size());
        assertEquals("Y", ((Anchors) answer("Anchors", anchors)).hasMore);
        Tag songPlists = (Tag) answer("PlistByTag", songs);
        // Two different tag ids must return different first playlists.
        assertFalse(songPlists.plists.get(0).id.equals(((Tag) answer("PlistByTag", stories)).plists.get(0).id));
        assertEquals(2, ((Tracks) answer("TracksByTag", songTracks)).tracks.size());
    }

    @Test
    public void albumAnchorSearchAndProductControllersLoadTheirData() throws Exception {
        Bundle album = bundle(false, "{plistId}", "101");
        AlbumController.getInstance(mHost).loadData("PlaylistInfo", album, mCallback, true);
        AlbumController.getInstance(mHost).loadData("PlaylistTracks", album, mCallback, true);
        Bundle anchor = bundle(false, "{anchorId}", "1");
        AnchorController.getInstance(mHost).loadData("Anchor", anchor, mCallback, true);
        Bundle search = bundle(false, "wd", " Bingo ");
        SearchController.getInstance(mHost).loadData("SearchByKeyword", search, mCallback, true);
        // Seven requests are made but six answers are awaited. Every request except the
        // empty-keyword search is looked up with answer(), so that search is the one that reports
        // neither success nor error.
        SearchController.getInstance(mHost).loadData("SearchByKeyword", bundle(false, "wd", ""), mCallback, true);
        Bundle products = bundle(false, "id", "1", "start", "2", "num", "2");
        Bundle noCategory = bundle(false, "id", "99", "start", "0", "num", "20");
        ProductController.getInstance(mHost).loadData("ProductsByTag", products, mCallback, true);
        ProductController.getInstance(mHost).loadData("ProductsByTag", noCategory, mCallback, true);
        await(6);

        assertEquals("101", ((Playlist) answer("PlaylistInfo", album)).id);
        List<String> ids = new ArrayList<>();
        for (Track t : ((Tracks) answer("PlaylistTracks", album)).tracks) {
            ids.add(t.id);
        }
        assertEquals("[1001, 1002, 1003]", ids.toString());
        assertEquals("贝瓦姐姐", ((AnchorInfo) answer("Anchor", anchor)).anchor.name);
        assertEquals("Bingo", ((SearchResult) answer("SearchByKeyword", search)).tracks.get(0).name);
        Products page = (Products) answer("ProductsByTag", products);
        assertEquals("贝瓦宝贝1号", page.products.get(0).name);
        assertEquals("Y", page.hasMore);
        // Category 99 reports an error, so its recorded model is null.
        assertNull(answer("ProductsByTag", noCategory));
    }

    @Test
    public void chatControllerSignsGroupRequestsUploadsAndSendsCommands() throws Exception {
        ChatController chat = ChatController.getInstance(mHost);
        // The dsn is made unique with nanoTime, so creating the group cannot collide with a group
        // made in an earlier run.
        String dsn = "T2" + System.nanoTime();
        Bundle create = bundle(false, "dsn", dsn, "uuid", "phone-a", "nickName", "妈妈", "head", "");
        chat.loadData("CreateChatGroup", create, mCallback, true);
        await(1);
        ChatGroup group = (ChatGroup) answer("CreateChatGroup", create);
        assertEquals(dsn, group.group.dsn);

        Bundle join = bundle(false, "dsn", dsn, "uuid", "phone-b", "nickName", "爸爸", "head", "");
        // Joining a dsn with no group reports an error, which is why answer() returns null for it.
        Bundle joinNone = bundle(false, "dsn", dsn + "x", "uuid", "phone-b", "nickName", "爸爸", "head", "");
        chat.loadData("JoinChatGroup", join, mCallback, true);
        chat.loadData("JoinChatGroup", joinNone, mCallback, true);
        Bundle token = new Bundle();
        chat.loadData("UpToken", token, mCallback, true);
        Bundle command = bundle(false, "device", "phone", "commandId", "1", "dsn", dsn, "userId", group.user.userId,
                "content", "{\"type\":\"text\",\"text\":\"晚安\"}");
        chat.loadData("SendCommand", command, mCallback, true);
        // mAnswers is not cleared, so the count is cumulative: one create plus four more gives 5.
        await(5);
        assertEquals(2, ((ChatGroup) answer("JoinChatGroup", join)).groupUsers.size());
        assertNull(answer("JoinChatGroup", joinNone));
        assertFalse(((ChatCmdResult) answer("SendCommand", command)).time.isEmpty());
        CloudStorage storage = (CloudStorage) answer("UpToken", token);

        File voice = new File(mHost.getCacheDir(), "voice.amr");
        try (FileOutputStream out = new FileOutputStream(voice)) {
            out.write("#!AMR\n voice".getBytes("UTF-8"));
        }
        // The upload sends the token that UpToken returned, so it needs that answer first.
        Bundle upload = bundle(false, "path", voice.getAbsolutePath(), "token", storage.upToken);
        chat.loadData("UploadFile", upload, mCallback, true);
        // One more answer brings the total to 6.
        await(6);
        assertTrue(answer("UploadFile", upload) instanceof String);
    }

    @Test
    public void tracksByIdsAndKeywordSearchAnswerAndEmptyInputSendsNothing() throws Exception {
        final List<Object> got = new ArrayList<>();
        OnRequestListener listener = new OnRequestListener() {
            @Override
            public void onResponse(String url, Object data) {
                got.add(data);
            }

            @Override
            public void onError(String msg) {
                got.add(msg);
            }
        };
        // An empty id list and an empty keyword send nothing, so the first wait ends on the single
        // answer to the id request.
        TtDataUtils.tracksByIds(Arrays.asList("1003", "1001"), listener);
        TtDataUtils.tracksByIds(Collections.<String>emptyList(), listener);
        TtDataUtils.searchByKeyword("", "0", "5", listener);
        for (int i = 0; i < 200 && got.isEmpty(); i++) {
            TestApp.settle(1);
        }
        TtDataUtils.searchByKeyword(" 两只 ", "0", "5", listener);
        for (int i = 0; i < 200 && got.size() < 2; i++) {
            TestApp.settle(1);
        }
        TestApp.settle(5);
        // Only the id request and the trimmed keyword search answer, giving exactly two results.
        assertEquals(2, got.size());
        List<String> names = new ArrayList<>();
        for (Track t : ((Tracks) got.get(0)).tracks) {
            names.add(t.name);
        }
        assertEquals("[拔萝卜, 小星星]", names.toString());
        assertEquals("两只老虎", ((SearchResult) got.get(1)).tracks.get(0).name);

        // the search page's recommendation is cached, and an empty list from the server keeps it
        BTApplication.getPreferenceUtils().save("Recommend4Search", null);
        TtDataUtils.cacheTTRecommend4Search();
        for (int i = 0; i < 200 && BTApplication.getPreferenceUtils().get("Recommend4Search", Recommend.class) == null; i++) {
            TestApp.settle(1);
        }
        String cached = ((Recommend) BTApplication.getPreferenceUtils().get("Recommend4Search", Recommend.class)).name;
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This second server answers with an empty recommends list and adds "empty" to got, so got
        // reaching 3 shows the request was served.
        empty.createContext("/", exchange -> {
            byte[] body = "{\"result\":\"success\",\"data\":{\"recommends\":[]}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            got.add("empty");
        });
        empty.start();
        try {
            // Only the search-recommendation url is pointed at the empty server.
            BTApplication.getTtUrlConfig().recTrack4Search = "http://127.0.0.1:" + empty.getAddress().getPort() + "/rec/search";
            TtDataUtils.cacheTTRecommend4Search();
            for (int i = 0; i < 200 && got.size() < 3; i++) {
                TestApp.settle(1);
            }
            TestApp.settle(5);
        } finally {
            // The server is stopped in finally, so its port is released even when the wait fails.
            empty.stop(0);
        }
        assertEquals(3, got.size());
        // The empty list leaves the cached recommendation as it was.
        assertEquals(cached, ((Recommend) BTApplication.getPreferenceUtils().get("Recommend4Search", Recommend.class)).name);
    }
}
