/*
 * Drives the Bluetooth speaker connect screen and the home screen's content library through
 * Robolectric, checking visible texts, drawables, toasts and the intents that taps start. The
 * Bluetooth tests first set up the shadow default adapter and, where needed, an A2DP proxy. They
 * then launch BevaBtBabyConnectActivity from the intent that ActivityStarter fires from a bare
 * host activity, and send system broadcasts through small helpers that settle after each one. The
 * content tests go from SplashActivity to HomeActivity using the splash's started intent, and they
 * point http.proxyPort at port 1 while home is built, so its first load fails. Shared helpers find
 * fragments by class, poll for a text or a popup for up to 60 settles, click by text or tag, and
 * read intents off the started-activity queue.
 */
package com.belnomex.bevatingting.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.activity.BevaBtBabyConnectActivity;
import com.belnomex.bevatingting.activity.HomeActivity;
import com.belnomex.bevatingting.activity.SplashActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.beans.recommend.Recommends;
import com.gy.utils.download.DownloadBean;
import com.gy.utils.download.DownloadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth speaker connection (BevaBtBabyOpenBtFrag, BevaBtBabySearchFrag) on Robolectric's
 * Bluetooth shadows, and the content library (ContentLibFrag and its recommend, anchor and tag tabs,
 * BaseTtFrag's play) against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsAJobsTest {

    /** The connect screen sets this process-wide flag and nothing clears it; a new process starts without. */
    @After
    public void endProcess() {
        BTApplication.isConnectBevaBtDevice = false;
    }

    /**
     * Covers the MagicStar flow from Bluetooth off: searching is refused until the toggle turns
     * Bluetooth on, a failed turn-on resets the toggle, results are filtered and deduplicated, and
     * a bonded speaker connects through its A2DP state.
     */
    @Test
    public void openBluetoothSearchMagicStarAndConnect() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the toggle must show its unchecked drawable and the first
        // search tap must be refused with a toast.
        shadowOf(adapter).setEnabled(false);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // Registering this instance as the adapter's A2DP proxy lets the test mark the speaker
        // connected later on the same object the adapter hands out.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        Activity mine = Robolectric.buildActivity(Activity.class).create().get();
        ActivityStarter.startBevaBtBabyConnectActivity(mine, BevaBtBabyConnectActivity.DeviceType.MagicStar);
        // The screen is built from the intent that ActivityStarter started from the bare host, so
        // it receives whatever extras that starter puts in.
        ActivityController<BevaBtBabyConnectActivity> controller = Robolectric.buildActivity(
                BevaBtBabyConnectActivity.class, shadowOf(mine).getNextStartedActivity()).setup();
        BevaBtBabyConnectActivity activity = controller.get();
        List<String> texts = TestApp.texts(content(activity));
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("打开蓝牙", "搜索贝瓦魔法星", "打开贝瓦魔法星开关，蓝牙默认开启")));
        View toggle = activity.findViewById(R.id.v_open_bluetooth);
        assertEquals(R.drawable.img_settings_toggle_btn_unchecked, resId(toggle));

        // searching needs Bluetooth on; the toggle switches it on
        activity.findViewById(R.id.tv_search).performClick();
        assertEquals("请先打开蓝牙", toast());
        toggle.performClick();
        assertTrue(adapter.isEnabled());
        assertEquals(R.drawable.img_settings_toggle_btn_checked, resId(toggle));
        // switching on that falls back to off resets the toggle, also after a dialog paused the
        // screen; a second try works
        controller.pause().resume();
        // The shadow is switched off to agree with the broadcast that follows, which reports a
        // move from STATE_TURNING_ON to STATE_OFF.
        shadowOf(adapter).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TestApp.settle(1);
        assertEquals(R.drawable.img_settings_toggle_btn_unchecked, resId(toggle));
        toggle.performClick();
        assertTrue(adapter.isEnabled());
        assertEquals(R.drawable.img_settings_toggle_btn_checked, resId(toggle));
        activity.findViewById(R.id.tv_search).performClick();
        TestApp.settle(2);
        texts = TestApp.texts(content(activity));
        assertTrue(texts.toString(), texts.contains("正在搜索贝瓦魔法星，请稍后..."));
        // Shown text alone is not enough; discovery must really be running on the adapter.
        assertTrue(adapter.isDiscovering());

        // Beva devices are listed once each; other devices are left out
        BluetoothDevice star = found(activity, "00:11:22:33:44:01", "Beva-M1 Star");
        found(activity, "00:11:22:33:44:02", "Phone");
        found(activity, "00:11:22:33:44:01", "Beva-M1 Star");
        found(activity, "00:11:22:33:44:03", "BABY-Q1");
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        TestApp.settle(1);
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.llyt_device_container);
        // 2 rows: the repeated MAC counts once and "Phone" is dropped; the row order follows the
        // first arrival, so Beva-M1 Star comes first.
        assertEquals(2, rows.getChildCount());
        assertEquals("Beva-M1 Star", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // Once discovery finishes with results, the searching text hides but keeps its space
        // (INVISIBLE), and the re-search offer stays gone.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_searching).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_research).getVisibility());

        // connecting: the tapped row shows progress; the speaker's A2DP connection closes the screen
        shadowOf(star).setBondState(BluetoothDevice.BOND_BONDED);
        rows.getChildAt(0).findViewById(R.id.tv_connect).performClick();
        // Tapping connect must stop the running discovery.
        assertFalse(adapter.isDiscovering());
        // Only the tapped row, index 0, shows progress; the other row's bar stays gone.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.pb_progress).getVisibility());
        // The proxy lists the speaker as connected before the broadcast, so any check of the
        // proxy's devices agrees with the broadcast's STATE_CONNECTED.
        shadowOf(a2dp).addDevice(star, BluetoothProfile.STATE_CONNECTED);
        activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, star).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        TestApp.settle(1);
        assertEquals("连接成功", toast());
        // A successful connection closes the screen.
        assertTrue(activity.isFinishing());
    }

    /**
     * BevaQ1 with Bluetooth already on: the toggle starts checked and searching works at once; an
     * empty result offers re-search by two triggers, and back navigation is checked twice.
     */
    @Test
    public void emptySearchOffersResearchAndBackReturnsToOpenPage() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Activity mine = Robolectric.buildActivity(Activity.class).create().get();
        ActivityStarter.startBevaBtBabyConnectActivity(mine, BevaBtBabyConnectActivity.DeviceType.BevaQ1);
        BevaBtBabyConnectActivity activity = Robolectric.buildActivity(BevaBtBabyConnectActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        assertEquals(R.drawable.img_settings_toggle_btn_checked, resId(activity.findViewById(R.id.v_open_bluetooth)));
        assertTrue(TestApp.texts(content(activity)).contains("搜索贝瓦故事机"));
        activity.findViewById(R.id.tv_search).performClick();
        TestApp.settle(2);

        // nothing found: a "无设备" row and the re-search offer, by the icon or the text
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        TestApp.settle(1);
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.llyt_device_container);
        assertEquals("无设备", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        ImageView state = (ImageView) content(activity).findViewById(R.id.iv_icon);
        // The icon's drawable is checked by the resource it was created from, which must be the
        // retry mipmap.
        assertEquals(R.mipmap.img_device_connect_search_retry, shadowOf(state.getDrawable()).getCreatedFromResId());
        // Runs twice, once per trigger; each pass ends by finishing discovery again, so the next
        // pass starts from the same empty state.
        for (int id : new int[]{R.id.tv_research, R.id.iv_icon}) {
            // Cancelling first means isDiscovering after the click proves the click itself
            // restarted discovery.
            adapter.cancelDiscovery();
            content(activity).findViewById(id).performClick();
            assertTrue(adapter.isDiscovering());
            // 0 rows: the "无设备" row is cleared as soon as searching restarts.
            assertEquals(0, rows.getChildCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_searching).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.tv_research).getVisibility());
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            TestApp.settle(1);
        }

        // the back key and the title's back both lead to the open page; there back leaves
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestApp.settle(1);
        assertTrue(TestApp.texts(content(activity)).contains("打开蓝牙"));
        assertFalse(activity.isFinishing());
        // Re-entering the search page, so the title's back button can be checked from the same
        // place.
        activity.findViewById(R.id.tv_search).performClick();
        TestApp.settle(1);
        activity.findViewById(R.id.rlyt_title_left_img_btn).performClick();
        TestApp.settle(1);
        assertTrue(TestApp.texts(content(activity)).contains("打开蓝牙"));
        // On the open page the title's back button leaves the screen.
        activity.findViewById(R.id.rlyt_title_left_img_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * BevaBaby1 with two speakers already bonded and connected: unrelated bond news is ignored, a
     * refused pairing ends the attempt, and tapping an already connected speaker ends at once with
     * a toast.
     */
    @Test
    public void withoutConnecterARefusedPairingOrAnAlreadyConnectedSpeakerEndsTheAttempt() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        Activity mine = Robolectric.buildActivity(Activity.class).create().get();
        ActivityStarter.startBevaBtBabyConnectActivity(mine, BevaBtBabyConnectActivity.DeviceType.BevaBaby1);
        BevaBtBabyConnectActivity activity = Robolectric.buildActivity(BevaBtBabyConnectActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        // two paired speakers already play through A2DP; the search screen's connecter can't be
        // built (no default adapter then), so it pairs and connects through the A2DP proxy itself
        for (String mac : new String[]{"00:11:22:33:44:11", "00:11:22:33:44:12"}) {
            // Each MAC is marked bonded and is added to the A2DP proxy as connected.
            shadowOf(adapter.getRemoteDevice(mac)).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(a2dp).addDevice(adapter.getRemoteDevice(mac), BluetoothProfile.STATE_CONNECTED);
        }
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity.findViewById(R.id.tv_search).performClick();
        TestApp.settle(2);
        // Support is restored right after the search settles, so the found broadcasts and
        // getRemoteDevice calls below get an adapter again.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // Rows are expected in broadcast order: the new speaker at 0, then the speakers ending
        // ...11 and ...12.
        BluetoothDevice fresh = found(activity, "00:11:22:33:44:10", "Beva-Baby New");
        found(activity, "00:11:22:33:44:11", "Beva-Baby A");
        found(activity, "00:11:22:33:44:12", "Beva-Baby B");
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.llyt_device_container);

        // the new speaker asks to pair; another speaker's pairing news changes nothing, and the
        // user refusing ends the attempt: no progress, and connect can be tapped again
        View progress = rows.getChildAt(0).findViewById(R.id.pb_progress);
        rows.getChildAt(0).findViewById(R.id.tv_connect).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Bond news for ...11, a different device, must leave the new speaker's progress showing.
        bond(activity, adapter.getRemoteDevice("00:11:22:33:44:11"), BluetoothDevice.BOND_BONDED);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // BOND_NONE for the device being paired is taken as the user refusing.
        bond(activity, fresh, BluetoothDevice.BOND_NONE);
        assertEquals(View.GONE, progress.getVisibility());
        rows.getChildAt(0).findViewById(R.id.tv_connect).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        // A second refusal, so no attempt is still pending when the next step taps another row.
        bond(activity, fresh, BluetoothDevice.BOND_NONE);

        // one connected speaker's row says so; connecting the other, paired and playing, ends at once
        int other = "已连接".equals(((TextView) rows.getChildAt(1).findViewById(R.id.tv_connect)).getText().toString()) ? 2 : 1;
        rows.getChildAt(other).findViewById(R.id.tv_connect).performClick();
        TestApp.settle(1);
        assertEquals("该设备已连接", toast());
        assertEquals(View.GONE, rows.getChildAt(other).findViewById(R.id.pb_progress).getVisibility());
        // Unlike a fresh connection, this path leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    /**
     * Delivers a hand-built reply after the failed first load, then checks that "more" on a tag
     * row moves the pager to that tag's tab and that a scene tile with no scenes starts nothing.
     */
    @Test
    public void contentLibraryMoreGoesToItsTagTabAndEmptySceneTilesDoNothing() throws Exception {
        TestApp.useServer();
        // Saved before SplashActivity starts, as in the other content test, which then expects the
        // splash to start the next activity.
        BTApplication.getPreferenceUtils().saveBoolean("not_first_install", true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent intent = TestApp.nextStartedActivity(200);
        // The old value is kept so it can be put back after the taps; port 1 is set while home is
        // built, so its first load fails and shows the reload page.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        awaitText(home, R.id.flyt_content, "重新加载");
        // a reply whose anchor tab follows the tag tab, with no scenes
        ContentLibFrag lib = fragment(home, ContentLibFrag.class);
        // onLoadSuccess is fed directly: a type "6" tab list of 推荐 (type 12), 儿歌 (type 6, tagId 1)
        // and 主播 (type 11), then one 儿歌 tag row with a single album; this makes the tag tab index
        // 1 and the anchor tab index 2.
        lib.onLoadSuccess("ContentLib", BTApplication.getHttpUtils().jsonStr2Object(Recommends.class,
                "{\"recommends\":[{\"type\":\"6\",\"subRecs\":[{\"type\":\"12\",\"name\":\"推荐\"},"
                        + "{\"type\":\"6\",\"name\":\"儿歌\",\"tagId\":\"1\"},{\"type\":\"11\",\"name\":\"主播\"}]},"
                        + "{\"type\":\"1\",\"name\":\"儿歌\",\"tagId\":\"1\",\"subRecs\":[{\"name\":\"小星星\"}]}]}"), null);
        TestApp.settle(2);
        ListView list = (ListView) fragment(lib, ContentLibRecFrag.class).getView().findViewById(R.id.lv_content);
        // The item at the header count is the first row after the headers, the 儿歌 row; its "more"
        // must select pager page 1, where 儿歌 sits in this reply.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.rlyt_more).performClick();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.vp_content)).getCurrentItem());
        // Child 0 is the header holding the scene view; this reply carries no scenes.
        list.getChildAt(0).findViewById(R.id.v_scene).findViewById(R.id.llyt_scene1).performClick();
        TestApp.settle(2);
        System.setProperty("http.proxyPort", port);
        // The tap on the empty scene tile started no activity and opened no popup.
        assertNull(next(home));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    /**
     * From the error page through reload, the test checks the recommend, tag and anchor tabs, and
     * where each tap leads, then the mobile-data prompt before a scene plays.
     */
    @Test
    public void contentLibraryLoadsAfterErrorAndOpensWhatUserTaps() throws Exception {
        TestApp.useServer();
        TestApp.playableMedia();
        // home opens on the content library; without network it shows the error page
        BTApplication.getPreferenceUtils().saveBoolean("not_first_install", true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intent = null;
        // Polls the splash for its started intent for up to 200 settles; intent stays null if none
        // comes.
        for (int i = 0; i < 200 && intent == null; i++) {
            TestApp.settle(1);
            intent = shadowOf(splash).getNextStartedActivity();
        }
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        View empty = awaitText(home, R.id.flyt_content, "重新加载");
        // The proxy port is put back only after the error page shows, so the reload below reaches
        // the server.
        System.setProperty("http.proxyPort", port);
        // reload with network builds the tabs
        clickText(empty, "重新加载");
        ViewGroup tabs = (ViewGroup) awaitText(home, R.id.llyt_tabContainer, "睡前");
        // Seven tabs in this order; 故事 is at index 3, which the pager check below relies on.
        assertEquals("[推荐, 主播, 儿歌, 故事, 国学, 英语, 睡前]", TestApp.texts(tabs).toString());

        // search
        ContentLibFrag lib = fragment(home, ContentLibFrag.class);
        lib.getView().findViewById(R.id.rlyt_title_right_btn).performClick();
        assertEquals("com.belnomex.bevatingting.activity.SearchActivity", next(home).getComponent().getClassName());

        // the recommend tab: banner, today's block, tag rows with "more"
        ContentLibRecFrag rec = fragment(lib, ContentLibRecFrag.class);
        ListView list = (ListView) rec.getView().findViewById(R.id.lv_content);
        // Child 0 of the list is the header with the banner, today's block and the scenes.
        List<String> header = TestApp.texts(list.getChildAt(0));
        assertTrue(header.toString(), header.containsAll(java.util.Arrays.asList("编辑推荐", "经典儿歌精选", "童话故事", "唐诗三百首", "儿歌", "呼叫皮克")));
        // Banner page 0: withTag gets 0 boxed as an Integer, so it matches only a view tagged with
        // Integer 0.
        withTag(list.getChildAt(0).findViewById(R.id.v_banner), 0).performClick();
        assertAlbum(next(home), "103");
        list.getChildAt(0).findViewById(R.id.iv_item_right_icon).performClick();
        assertAlbum(next(home), "104");
        // The header count plus 1 is the second item, the 故事 tag row with three albums.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        assertTrue(TestApp.texts(row).containsAll(java.util.Arrays.asList("故事", "睡前故事", "童话故事", "动物故事")));
        row.findViewById(R.id.iv_item_middle_icon).performClick();
        assertAlbum(next(home), "104");
        // ads: one opens its product category, a pair its products; a tag of two albums shows both
        list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list).findViewById(R.id.iv_ad1).performClick();
        assertEquals("com.belnomex.bevatingting.activity.ProductActivity", next(home).getComponent().getClassName());
        list.getAdapter().getView(list.getHeaderViewsCount() + 5, null, list).findViewById(R.id.iv_ad2).performClick();
        assertEquals("http://shop.example/item/208.html", next(home).getStringExtra("url"));
        // Header count plus 3 is the 国学 row with only two albums; its middle icon opens album 106.
        View few = list.getAdapter().getView(list.getHeaderViewsCount() + 3, null, list);
        assertTrue(TestApp.texts(few).containsAll(java.util.Arrays.asList("国学", "三字经", "唐诗三百首")));
        few.findViewById(R.id.iv_item_middle_icon).performClick();
        assertAlbum(next(home), "106");
        row.findViewById(R.id.rlyt_more).performClick();
        ViewPager pages = (ViewPager) home.findViewById(R.id.vp_content);
        // 3 is the index of 故事 in [推荐, 主播, 儿歌, 故事, ...], so "more" jumped to that tag's own tab.
        assertEquals(3, pages.getCurrentItem());

        // the tag tab "故事": its albums; an album opens its page
        TestApp.settle(10);
        // Several tag fragments can exist; the one whose "id" argument is "2" is picked, and if
        // none matches, tag stays null and the next line throws.
        ContentLibTagFrag tag = null;
        for (Fragment f : lib.getChildFragmentManager().getFragments()) {
            if (f instanceof ContentLibTagFrag && "2".equals(f.getArguments().getString("id"))) {
                tag = (ContentLibTagFrag) f;
            }
        }
        // Waits for the album count text, which must read 3 to match the three albums checked
        // next.
        View tagView = awaitText(tag.getView(), "共3个专辑");
        assertTrue(TestApp.texts(tagView).containsAll(java.util.Arrays.asList("睡前故事", "童话故事", "动物故事")));
        ListView tagList = (ListView) tagView.findViewById(R.id.lv_content);
        // The first album row's right icon opens album 109.
        tagList.getAdapter().getView(tagList.getHeaderViewsCount(), null, tagList).findViewById(R.id.iv_item_right_icon).performClick();
        assertAlbum(next(home), "109");

        // the anchor tab: hot anchors (贝瓦姐姐 first) and all anchors
        tabs.getChildAt(1).performClick();
        TestApp.settle(10);
        View anchors = awaitText(fragment(lib, ContentLibAnchorFrag.class).getView(), "全部主播");
        ListView anchorList = (ListView) anchors.findViewById(R.id.lv_content);
        // In the anchor list, child 0 is the hot-anchor header; its left icon is expected to open
        // anchor "1".
        anchorList.getChildAt(0).findViewById(R.id.iv_item_left_icon).performClick();
        assertEquals("1", next(home).getStringExtra("id"));
        View anchorRow = anchorList.getAdapter().getView(anchorList.getHeaderViewsCount() + 1, null, anchorList);
        // The third text is empty, so this row holds two anchors; its middle one opens anchor "5".
        assertEquals("[英语老师Amy, 晚安妈妈, ]", TestApp.texts(anchorRow).toString());
        anchorRow.findViewById(R.id.iv_item_middle_icon).performClick();
        Intent anchor = next(home);
        assertEquals("com.belnomex.bevatingting.activity.AnchorDetailActivity", anchor.getComponent().getClassName());
        assertEquals("5", anchor.getStringExtra("id"));

        // scenes on mobile data: the first play asks; after "确定" 20 tracks of the tag play.
        // The download manager outlives one test's app: this phone has nothing downloaded.
        DownloadManager downloads = BTApplication.getDownloadManager();
        // Iterates over a copy, so deleting entries does not change the list being walked.
        for (DownloadBean bean : new ArrayList<>(downloads.getFinishedList())) {
            downloads.delete(bean);
        }
        // The player must have no MPD connection before the scene tap.
        assertFalse(BTApplication.getAudioPlayer().isMpdConnected());
        View scenes = list.getChildAt(0).findViewById(R.id.v_scene);
        scenes.findViewById(R.id.llyt_scene1).performClick();
        // Waits up to 60 settles for the mobile-data prompt to show as a popup window.
        PopupWindow popup = awaitPopup();
        assertTrue(TestApp.texts(popup.getContentView()).contains("网络提醒"));
        clickText(popup.getContentView(), "确定");
        List<Track> playing = BTApplication.getAudioPlayer().getPlayerList().getAllTracks();
        // The tag's tracks play: at least one and at most 20.
        assertTrue(playing.size() > 0 && playing.size() <= 20);
        // Confirming the prompt must save use_mobile_net as true.
        assertTrue(BTApplication.getPreferenceUtils().getBoolean("use_mobile_net"));
        // "呼叫皮克" opens the game without asking again
        scenes.findViewById(R.id.llyt_scene4).performClick();
        // The fourth scene opens GameActivity directly, with no second prompt after the saved
        // choice.
        assertEquals("com.belnomex.bevatingting.activity.GameActivity", next(home).getComponent().getClassName());
    }

    /**
     * Searches the activity's support fragment manager, or the fragment's child manager, and
     * returns the first instance of type; on no match it fails with the fragments listed. A host
     * that is neither a FragmentActivity nor a Fragment ends in a ClassCastException.
     */
    private static <T extends Fragment> T fragment(Object host, Class<T> type) {
        List<Fragment> list = host instanceof FragmentActivity
                ? ((FragmentActivity) host).getSupportFragmentManager().getFragments()
                : ((Fragment) host).getChildFragmentManager().getFragments();
        for (Fragment f : list) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + list);
    }

    /**
     * Looks the view up again on each of up to 60 passes, since the view under id can be replaced;
     * on timeout it fails listing every text in the window.
     */
    private static View awaitText(Activity activity, int id, String text) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            View view = activity.findViewById(id);
            if (view != null && TestApp.texts(view).contains(text)) {
                return view;
            }
            TestApp.settle(1);
        }
        throw new AssertionError(text + " not in " + TestApp.texts(activity.getWindow().getDecorView()));
    }

    /**
     * The same wait on a fixed view; after 60 settles the assert fails with the view's texts as
     * the message.
     */
    private static View awaitText(View view, String text) throws InterruptedException {
        for (int i = 0; i < 60 && !TestApp.texts(view).contains(text); i++) {
            TestApp.settle(1);
        }
        assertTrue(TestApp.texts(view).toString(), TestApp.texts(view).contains(text));
        return view;
    }

    /**
     * Returns the latest popup window, or null if none appears within 60 settles.
     */
    private static PopupWindow awaitPopup() throws InterruptedException {
        for (int i = 0; i < 60 && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() == null; i++) {
            TestApp.settle(1);
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Walks the whole tree depth-first and clicks every TextView whose text equals text, not only
     * the first one.
     */
    private static void clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The view under root whose tag is the given position (the banner's pages). */
    private static View withTag(View root, Object tag) {
        // Checks the root before its children, depth-first, and returns null when no view carries
        // the tag.
        if (tag.equals(root.getTag())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withTag(((ViewGroup) root).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Robolectric removes the intent it returns, so repeated calls give successive started
     * activities, then null.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * An album tap must open AlbumDetailActivity with the album's id in the "id" extra.
     */
    private static void assertAlbum(Intent intent, String id) {
        assertEquals("com.belnomex.bevatingting.activity.AlbumDetailActivity", intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("id"));
    }

    /**
     * Names the shadow device and sends the same name in EXTRA_NAME, so the screen sees one name
     * whichever source it reads; then settles.
     */
    private static BluetoothDevice found(Activity activity, String mac, String name) throws InterruptedException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, name));
        TestApp.settle(1);
        return device;
    }

    /**
     * Reports a bond state change for device and settles, so the check that follows sees the
     * result.
     */
    private static void bond(Activity activity, BluetoothDevice device, int state) throws InterruptedException {
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        TestApp.settle(1);
    }

    /**
     * Identifies a drawable by the resource it was created from, used for the toggle's checked and
     * unchecked states.
     */
    private static int resId(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * The fragment container; its texts show which page of the connect screen is showing.
     */
    private static View content(Activity activity) {
        return activity.findViewById(R.id.flyt_content);
    }

    /**
     * Null when no toast has been shown; otherwise the text of the latest toast, whose view is
     * taken as a TextView.
     */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }
}
