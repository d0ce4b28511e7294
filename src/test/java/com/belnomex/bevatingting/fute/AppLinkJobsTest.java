/*
 * Robolectric tests of the car head-unit link. Each test calls connect(), which broadcasts a
 * Bluetooth ACL connection, takes the AppLinkService intent that the broadcast started and builds
 * that service from it. The test then activates the HeadUnit singleton and reads back what it
 * recorded: the RPC requests the app sent (getSent), the screen fields and the soft buttons. setUp
 * clears the static app and player singletons and sets system properties. tearDown disconnects the
 * car before it destroys the service and clears those properties, so no link or setting carries
 * into the next test.
 */
package com.belnomex.bevatingting.fute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.AudioPlayer;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.google.gson.Gson;
import com.gy.utils.audio.mediaplayer.MediaPlayerUtils;
import com.google.gson.JsonParser;
import com.smartdevicelink.proxy.HeadUnit;
import com.smartdevicelink.proxy.RPCRequest;
import com.smartdevicelink.proxy.RPCStruct;
import com.smartdevicelink.proxy.rpc.Choice;
import com.smartdevicelink.proxy.rpc.SoftButton;
import com.smartdevicelink.proxy.rpc.enums.AudioStreamingState;
import com.smartdevicelink.proxy.rpc.enums.ButtonName;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The car head-unit link: Bluetooth brings AppLinkService up, the head-unit stand-in (HeadUnit)
 * plays the driver, pressing soft buttons, hardware keys and speaking commands.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLinkJobsTest {
    /**
     * The broadcast action whose intents carry the showFuteScreenLock extra; lastLock scans every
     * broadcast with it.
     */
    private static final String LOCK_ACTION = "com.belnomex.bevatingting.fute.AppLinkService";

    private Application mApp;
    private ServiceController<AppLinkService> mService;
    /**
     * Obtained once for each test instance; tearDown disconnects it, so each test connects again
     * through connect().
     */
    private final HeadUnit mCar = HeadUnit.get();

    @Before
    public void setUp() throws Exception {
        TestApp.useServer();
        TestApp.playableMedia();
        // Cleared in tearDown, so it only affects the tests of this class.
        System.setProperty(HeadUnit.CONNECT_PROPERTY, "true");
        mApp = RuntimeEnvironment.getApplication();
        // A new app process: no Beva speaker connected, no player state of earlier tests.
        BTApplication.isConnectBevaBtDevice = false;
        ReflectionHelpers.setStaticField(BTApplication.class, "mDBHelper", null);
        ReflectionHelpers.setStaticField(AudioPlayer.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MediaPlayerUtils.class, "mInstance", null);
        // Called after the three static resets, so it clears the playlist of the player that is
        // rebuilt here rather than one left by an earlier test.
        BTApplication.getAudioPlayer().clearPlaylist();
        // The phone app was opened before: its URL config is kept.
        try (FileReader reader = new FileReader("stubs/server/data/config.json")) {
            // Only the systemUrl object of the config file is mapped into TtUrlConfig; its other
            // fields are ignored.
            BTApplication.setTtUrlConfig(new Gson().fromJson(
                    JsonParser.parseReader(reader).getAsJsonObject().get("systemUrl"), TtUrlConfig.class));
        }
        // Reports a connected Wi-Fi network through the ConnectivityManager shadow, so the app
        // sees an active non-mobile network.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        // The car goes away before the service ends, as when the driver switches off.
        mCar.disconnect();
        // Lets the disconnect's callbacks run on the looper before the service is destroyed.
        TestApp.settle(1);
        // Null when a test never reached connect(), or when the Bluetooth-off test has already
        // destroyed the service and cleared this field.
        if (mService != null) {
            mService.destroy();
        }
        // The graphic property is cleared even if the test never set it, because clearProperty
        // tolerates an absent key.
        System.clearProperty(HeadUnit.CONNECT_PROPERTY);
        System.clearProperty(HeadUnit.GRAPHIC_PROPERTY);
    }

    @Test
    public void bluetoothLinkBuildsTheCarScreenAndLocksThePhone() throws Exception {
        connect();
        assertTrue(mCar.isConnected());
        // First contact: the app icon is uploaded and set.
        assertTrue(mCar.hasFile("icon.png"));
        assertEquals("icon.png", mCar.getSent("SetAppIcon").get(0).getParameters("syncFileName"));

        mCar.activate();
        TestApp.settle(3);
        // texts() uses a button's text, or its image value when it has no text, and joins them in
        // List.toString form.
        assertEquals("[精选, 我的下载, 我的收藏, 最近播放, 收藏]", texts(mCar.getSoftButtons()));
        assertEquals("贝瓦宝宝", mCar.getScreen("mainField1"));
        assertEquals("故事儿歌想听就听", mCar.getScreen("mainField2"));
        List<Object> commands = new ArrayList<>();
        for (RPCRequest add : mCar.getSent("AddCommand")) {
            // Only the first voice phrase of each AddCommand is collected, in the order the
            // commands were sent.
            commands.add(((List<?>) add.getParameters("vrCommands")).get(0));
        }
        assertEquals("[精选, 我的下载, 我的收藏, 最近播放, 收藏, 取消收藏]", commands.toString());
        List<Object> keys = new ArrayList<>();
        for (RPCRequest subscribe : mCar.getSent("SubscribeButton")) {
            keys.add(subscribe.getParameters("buttonName"));
        }
        assertEquals("[SEEKLEFT, SEEKRIGHT, OK]", keys.toString());
        assertEquals("贝瓦宝宝帮助", mCar.getSent("SetGlobalProperties").get(0).getParameters("vrHelpTitle"));
        // lastLock returns the extra of the most recent lock broadcast, so TRUE here means the
        // latest request was to show the lock.
        assertEquals(Boolean.TRUE, lastLock());
        assertTrue(mService.get().isAppConnected());

        // The driver leaves the app: the phone is unlocked.
        mCar.setHmiStatus(HMILevel.HMI_NONE, AudioStreamingState.NOT_AUDIBLE);
        TestApp.settle(2);
        assertEquals(Boolean.FALSE, lastLock());
        assertFalse(mService.get().isAppConnected());
    }

    @Test
    public void chosenPlaylistPlaysAndTheCarShowsWhatPlays() throws Exception {
        connect();
        mCar.activate();
        TestApp.settle(3);

        // pressSoftButton returns whether the press was delivered; the PerformInteraction it
        // triggers is sent asynchronously, hence the wait below.
        assertTrue(mCar.pressSoftButton(1024));
        awaitTrue(() -> !mCar.getSent("PerformInteraction").isEmpty());
        assertEquals("请选择播放列表", mCar.getSent("PerformInteraction").get(0).getParameters("initialText"));
        // The choice set from the latest CreateInteractionChoiceSet is used, since earlier
        // sessions may also have sent sets.
        List<?> choices = (List<?>) last(mCar.getSent("CreateInteractionChoiceSet")).getParameters("choiceSet");
        assertEquals(8, choices.size());
        // The second choice's menu name is the playlist that the later assertions expect to play.
        String second = (String) ((Choice) choices.get(1)).getParameters("menuName");
        // The playlists were cached for the next session.
        assertTrue(BTApplication.getPreferenceUtils().getStr("fute_rec_data").contains(second));

        // The wait below expects choice id 1032 to select that second playlist.
        assertTrue(mCar.choose(1032));
        AudioPlayer player = BTApplication.getAudioPlayer();
        // Both conditions must hold at once: the list has been switched and playback has started.
        awaitTrue(() -> second.equals(player.getPlayerList().getName()) && player.getPlayerStatus().isPlaying == 1);
        TestApp.settle(3);
        Track first = player.getPlayerList().getCurrentTrack();
        int total = player.getPlayerList().getAllTracks().size();
        assertEquals(first.name, mCar.getScreen("mainField1"));
        assertEquals(first.singer, mCar.getScreen("mainField2"));
        // mainField3 shows the position and the track count; with ten tracks, the first track
        // reads "1/10".
        assertEquals("1/" + total, mCar.getScreen("mainField3"));
        assertEquals(second, mCar.getScreen("mediaTrack"));
        // Compares by identity with Boolean.TRUE, so the parameter must be that exact Boolean
        // constant.
        assertTrue(mCar.getSoftButtons().get(0).getParameters("isHighlighted") == Boolean.TRUE);
        // A graphic head unit gets one of the bundled covers.
        Object graphic = mCar.getScreen("graphic");
        assertNotNull(graphic);

        // SEEKRIGHT plays the next track, OK pauses.
        assertTrue(mCar.pressButton(ButtonName.SEEKRIGHT));
        // SEEKRIGHT moves to index 1, so with ten tracks the field becomes "2/10".
        awaitTrue(() -> ("2/" + total).equals(mCar.getScreen("mainField3")));
        assertEquals(player.getPlayerList().getAllTracks().get(1).name, mCar.getScreen("mainField1"));
        assertTrue(mCar.pressButton(ButtonName.OK));
        awaitTrue(() -> "暂停".equals(mCar.getScreen("mediaTrack")));
        assertEquals(0, player.getPlayerStatus().isPlaying);
    }

    /** Runs on a head unit without graphics, whose soft buttons carry a play/pause button. */
    @Test
    public void favouritesAndRecentPlaysFromTheCar() throws Exception {
        // Set before connect(), so the head unit reports no graphics from its first contact.
        System.setProperty(HeadUnit.GRAPHIC_PROPERTY, "false");
        connect();
        mCar.activate();
        TestApp.settle(3);
        AudioPlayer player = BTApplication.getAudioPlayer();
        // Image-only buttons show their image value in place of text.
        assertEquals("[精选, 0xD0, 我的下载, 我的收藏, 最近播放, 收藏]", texts(mCar.getSoftButtons()));

        // Nothing downloaded, nothing played, nothing favoured yet.
        assertTrue(mCar.pressSoftButton(1027));
        TestApp.settle(1);
        assertEquals("没有本地音乐", last(mCar.getSent("Alert")).getParameters("alertText1"));
        assertTrue(mCar.pressButton(ButtonName.SEEKLEFT));
        TestApp.settle(1);
        assertEquals("没有最近播放音乐", last(mCar.getSent("Alert")).getParameters("alertText1"));
        assertTrue(mCar.pressSoftButton(1028));
        TestApp.settle(1);
        assertEquals("没有收藏音乐", last(mCar.getSent("Alert")).getParameters("alertText1"));

        // A track played on the phone is a recent play once the car reconnects.
        Track track = new Track();
        track.id = "car-1";
        track.name = "车上的歌";
        track.singer = "贝瓦";
        track.mp3Url = "http://media.example/mp3/car-1.mp3";
        // Written straight to the recent-play table; the HMI_FULL status that follows makes the
        // app show the screen again before the button is pressed.
        BTApplication.getDBHelper().insertOrReplace("Table_RecentPlay_Tracks", track);
        mCar.setHmiStatus(HMILevel.HMI_FULL, AudioStreamingState.AUDIBLE);
        TestApp.settle(2);
        assertTrue(mCar.pressSoftButton(1029));
        awaitTrue(() -> player.getPlayerStatus().isPlaying == 1 && "最近播放".equals(mCar.getScreen("mediaTrack")));
        assertEquals("车上的歌", mCar.getScreen("mainField1"));
        // Playing: the play button (its id pauses) stands in place of the pause button.
        assertEquals("[精选, 0xCF, 我的下载, 我的收藏, 最近播放, 收藏]", texts(mCar.getSoftButtons()));
        // Index 4 is the recent-play button, highlighted because that list is playing.
        assertTrue(mCar.getSoftButtons().get(4).getParameters("isHighlighted") == Boolean.TRUE);

        // 收藏 soft button: stored, spoken, swapped; 我的收藏 then plays it.
        assertTrue(mCar.pressSoftButton(1313));
        TestApp.settle(2);
        assertTrue(BTApplication.getDBHelper().isExist("Table_Favor_Tracks", "id=?", new String[]{"car-1"}));
        assertEquals("收藏成功", last(mCar.getSent("Alert")).getParameters("alertText1"));
        // After a successful favourite, the last soft button is expected to switch to the
        // remove-favourite label.
        assertTrue(texts(mCar.getSoftButtons()).endsWith("取消收藏]"));
        assertTrue(mCar.pressSoftButton(1028));
        awaitTrue(() -> "我的收藏".equals(player.getPlayerList().getName()));

        // Spoken 取消收藏: removed, spoken, the button turns back, and 我的收藏 no longer plays it.
        assertTrue(mCar.say("取消收藏"));
        TestApp.settle(2);
        assertFalse(BTApplication.getDBHelper().isExist("Table_Favor_Tracks", "id=?", new String[]{"car-1"}));
        assertEquals("取消收藏成功", last(mCar.getSent("Alert")).getParameters("alertText1"));
        // endsWith alone would also match 取消收藏]; the next assertion rules that out.
        assertTrue(texts(mCar.getSoftButtons()).endsWith("收藏]"));
        assertFalse(texts(mCar.getSoftButtons()).contains("取消收藏"));
        assertTrue(mCar.say("我的收藏"));
        TestApp.settle(1);
        assertEquals("没有收藏音乐", last(mCar.getSent("Alert")).getParameters("alertText1"));

        // Spoken 收藏 twice: the second is refused.
        assertTrue(mCar.say("收藏"));
        TestApp.settle(1);
        assertEquals("收藏成功", last(mCar.getSent("Alert")).getParameters("alertText1"));
        assertTrue(mCar.say("收藏"));
        TestApp.settle(1);
        // The track is already in the favourites table, so the second spoken request is refused.
        assertEquals("无需重复收藏", last(mCar.getSent("Alert")).getParameters("alertText1"));
        assertTrue(mCar.pressSoftButton(1028));
        awaitTrue(() -> "我的收藏".equals(player.getPlayerList().getName()));
    }

    @Test
    public void carAudioFocusPausesAndResumesAndBluetoothOffStopsTheLink() throws Exception {
        connect();
        mCar.activate();
        TestApp.settle(3);
        Track track = new Track();
        track.id = "car-2";
        track.name = "焦点";
        track.mp3Url = "http://media.example/mp3/car-2.mp3";
        List<Track> list = new ArrayList<>();
        list.add(track);
        AudioPlayer player = BTApplication.getAudioPlayer();
        // Plays a one-track list from index 0 through the service, under the 精选 list name.
        mService.get().play(list, 0, "精选");
        awaitTrue(() -> player.getPlayerStatus().isPlaying == 1);

        // A phone call on the car takes the audio: paused, then resumed.
        mCar.setHmiStatus(HMILevel.HMI_FULL, AudioStreamingState.NOT_AUDIBLE);
        awaitTrue(() -> player.getPlayerStatus().isPlaying == 0);
        // The head unit's media clock must be paused along with the player.
        assertEquals("PAUSE", String.valueOf(last(mCar.getSent("SetMediaClockTimer")).getParameters("updateMode")));
        mCar.setHmiStatus(HMILevel.HMI_FULL, AudioStreamingState.AUDIBLE);
        awaitTrue(() -> player.getPlayerStatus().isPlaying == 1);

        // Bluetooth off stops the service and drops the link; the next car connection starts it again.
        mCar.disconnect();
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        TestApp.settle(1);
        // The shadow records services stopped through the application; the Bluetooth receiver must
        // have stopped AppLinkService.
        Intent stopped = shadowOf(mApp).getNextStoppedService();
        assertEquals(AppLinkService.class.getName(), stopped.getComponent().getClassName());
        // Robolectric does not destroy a stopped service by itself, so the test destroys it; the
        // null field stops tearDown from destroying it twice.
        mService.destroy();
        mService = null;
        assertNull(AppLinkService.getInstance());
        // connect() asserts again that a new start intent was issued, so the receiver must still
        // respond after the stop.
        connect();
        assertTrue(mCar.isConnected());
    }

    // ---- helpers ----

    private void connect() throws Exception {
        // The app's Bluetooth receiver is expected to answer this broadcast by starting
        // AppLinkService.
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        TestApp.settle(1);
        // Fails with "service not started" if the broadcast produced no start request.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertNotNull("service not started", started);
        assertEquals(AppLinkService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the captured intent, then delivers onStartCommand with flags 0
        // and start id 1.
        mService = Robolectric.buildService(AppLinkService.class, started).create().startCommand(0, 1);
        TestApp.settle(3);
    }

    /**
     * Returns the extra of the last lock broadcast, or null when none has been sent.
     */
    private Object lastLock() {
        Object lock = null;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (LOCK_ACTION.equals(intent.getAction())) {
                lock = intent.getExtras().get("showFuteScreenLock");
            }
        }
        return lock;
    }

    private static String texts(List<SoftButton> buttons) {
        List<String> texts = new ArrayList<>();
        for (SoftButton button : buttons) {
            Object text = button.getParameters("text");
            // Button images are RPC structs; their value parameter is used as the label.
            texts.add(String.valueOf(text != null ? text : ((RPCStruct) button.getParameters("image")).getParameters("value")));
        }
        return texts.toString();
    }

    private static RPCRequest last(List<RPCRequest> requests) {
        // Throws IndexOutOfBoundsException on an empty list, so callers must first wait for at
        // least one request.
        return requests.get(requests.size() - 1);
    }

    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        // Polls up to 300 settle steps and stops early once the condition holds; the final call
        // decides the assertion.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            TestApp.settle(1);
        }
        assertTrue("timed out", condition.call());
    }
}
