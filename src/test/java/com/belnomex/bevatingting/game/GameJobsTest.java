package com.belnomex.bevatingting.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.activity.GameActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.AudioPlayer;
import com.belnomex.bevatingting.game.actor.MusicPlayer;
import com.belnomex.bevatingting.game.actor.Pike;
import com.belnomex.bevatingting.game.stage.BevaStage;
import com.belnomex.bevatingting.game.wigdet.ImageButton;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.xlsdk.Xlsdk;
import com.gy.utils.audio.mediaplayer.MediaPlayerUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.cloud.SpeechRecognizer;
import com.lorvato.ds.RedHarePackage;
import com.lorvato.process.ProcessorManager;
import com.lorvato.utils.Constants;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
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

import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The voice game's conversation with Pike, through the voice SDK (key set for this run only),
 * an in-test MQTT broker with the refusing dialog-service stand-in, and the content server.
 */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    private static final String KEY = "com.lorvato.xl.secretKey";
    private static boolean sBooted;
    /** Upstream request items as "msg_type:msg_content". */
    private static final List<String> sUpstream = new CopyOnWriteArrayList<>();

    private Application mApp;
    private ActivityController<GameActivity> mGame;
    private GameActivity mActivity;
    private BevaStage mStage;
    private Pike mPike;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // A new app process: no player state of earlier tests.
        ReflectionHelpers.setStaticField(AudioPlayer.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MediaPlayerUtils.class, "mInstance", null);
        PackageInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
        info.signatures = new Signature[]{new Signature("308201a2a003020102")};
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString(KEY, "test-only-key");
        network(ConnectivityManager.TYPE_WIFI);
        boot();
        sUpstream.clear();
        TestApp.useServer();
        TestApp.playableMedia();
        BTApplication.getAudioPlayer().clearPlaylist();
        BTApplication.getPreferenceUtils().saveBoolean("GameFirstStart", false);
        // Reached from the home screen, which has loaded the URL config.
        try (FileReader reader = new FileReader("stubs/server/data/config.json")) {
            BTApplication.setTtUrlConfig(new Gson().fromJson(
                    JsonParser.parseReader(reader).getAsJsonObject().get("systemUrl"), TtUrlConfig.class));
        }
    }

    @After
    public void tearDown() {
        System.clearProperty(SpeechRecognizer.MIC_PROPERTY);
        Xlsdk.getInstance().reStore();
        Xlsdk.getInstance().clearListeners();
    }

    @Test
    public void callingPikeAndAskingForASongPlaysIt() throws Exception {
        startGame();
        // Walked in, Pike greets: a dialog with the voice service opens, refused without a key.
        await(() -> sent("restore_with_greeting"));
        AudioPlayer player = BTApplication.getAudioPlayer();

        TestApp.settle(10);
        // The SDK's reply hook, set by its first exchange in the app.
        Xlsdk.getInstance().sendConversationMessage("");

        sUpstream.clear();
        long called = System.currentTimeMillis();
        tap(callButton());
        // The call opens a dialog; refused without a key, the SDK listens and what the child says
        // goes up.
        await(() -> sent("restore_with_greeting"));
        say("我想听小星星");
        assertEquals(Pike.State.listen, mPike.getState());

        // The service answers with a song by name.
        reply("{\"msg_type\":\"play_music\",\"msg_content\":\"{\\\"name\\\":\\\"小星星\\\"}\"}");
        await(() -> player.getPlayerStatus().isPlaying == 1);
        assertEquals("小星星", player.getPlayerList().getCurrentTrack().name);
        assertEquals(Pike.State.playMusic, mPike.getState());
        assertTrue(Xlsdk.getInstance().isConversationStoped());
        MusicPlayer badge = find(MusicPlayer.class);
        assertNotNull(badge);

        // Calling Pike again (taps within 3 s of the last count once) pauses the music and sends
        // the badge away.
        while (System.currentTimeMillis() - called < 3500) {
            TestApp.settle(1);
        }
        sUpstream.clear();
        tap(callButton());
        await(() -> sent("restore_with_greeting"));
        assertEquals(0, player.getPlayerStatus().isPlaying);
        await(() -> badge.getState() == MusicPlayer.State.paused);
        // Music resumed from elsewhere (the notification) brings the badge back.
        player.play();
        await(() -> player.getPlayerStatus().isPlaying == 1);
        await(() -> badge.getState() == MusicPlayer.State.playing);
        assertEquals(Pike.State.playMusic, mPike.getState());
        // Tapping the badge pauses and plays; Pike follows.
        tap(badge);
        assertEquals(0, player.getPlayerStatus().isPlaying);
        assertEquals(Pike.State.normal, mPike.getState());
        tap(badge);
        await(() -> player.getPlayerStatus().isPlaying == 1);
        assertEquals(Pike.State.playMusic, mPike.getState());
    }

    @Test
    public void repliesTheGameActsOnAndTheNetworkAndScreenLifecycle() throws Exception {
        startGame();
        await(() -> sent("restore_with_greeting"));
        // A tap on Pike shows an emotion.
        tap(mPike);
        assertTrue(mPike.getState() == Pike.State.happy || mPike.getState() == Pike.State.sleep);
        TestApp.settle(10);
        Xlsdk.getInstance().sendConversationMessage("");
        sUpstream.clear();
        tap(callButton());
        tap(callButton());
        assertTrue(!Xlsdk.getInstance().isConversationStoped());
        TestApp.settle(5);
        assertEquals(1, count("restore_with_greeting"));

        // Louder and softer by an eighth of the range, said by Pike.
        AudioManager audio = mApp.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        reply("{\"msg_type\":\"adjust_volume\",\"msg_content\":\"{\\\"type\\\":\\\"up\\\"}\"}");
        await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == max / 2 + max / 8);
        await(() -> "皮克声音变大了".equals(shadowOf(TestApp.tts()).getLastSpokenText()));
        reply("{\"msg_type\":\"adjust_volume\",\"msg_content\":\"{\\\"type\\\":\\\"down\\\"}\"}");
        await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == max / 2);

        // A refusal ends the conversation and Pike rests.
        reply("{\"msg_type\":\"refuse_play\",\"msg_content\":\"{}\"}");
        await(() -> mPike.getState() == Pike.State.rest);
        assertTrue(Xlsdk.getInstance().isConversationStoped());

        // Back from the background, an idle Pike listens again.
        mGame.pause().stop();
        mGame.restart().start().resume();
        assertTrue(!Xlsdk.getInstance().isConversationStoped());
        assertEquals(Pike.State.listen, mPike.getState());

        // On mobile data a song waits for the user's OK, which is remembered.
        network(ConnectivityManager.TYPE_MOBILE);
        reply("{\"msg_type\":\"play_music\",\"msg_content\":\"{\\\"name\\\":\\\"两只老虎\\\"}\"}");
        await(() -> shadowOf(mApp).getLatestPopupWindow() != null);
        View alert = shadowOf(mApp).getLatestPopupWindow().getContentView();
        assertTrue(TestApp.texts(alert).contains("网络提醒"));
        alert.findViewById(R.id.tv_right_btn).performClick();
        assertTrue(BTApplication.getPreferenceUtils().getBoolean("use_mobile_net"));
        AudioPlayer player = BTApplication.getAudioPlayer();
        await(() -> player.getPlayerStatus().isPlaying == 1 && "两只老虎".equals(player.getPlayerList().getCurrentTrack().name));

        // Losing the network: told so, Pike rests; calling him is refused.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.settle(2);
        assertEquals("网络未连接", lastToast());
        assertEquals(Pike.State.rest, mPike.getState());
        ShadowToast.reset();
        tap(callButton());
        TestApp.settle(2);
        assertEquals("网络未连接", lastToast());
    }

    @Test
    public void musicBeforePikeHasLoadedAndLeavingTheGame() throws Exception {
        // Music starts while the game still loads: Pike then comes in with the badge.
        AudioPlayer player = BTApplication.getAudioPlayer();
        startGame(() -> player.play(Arrays.asList(TestApp.track("1001", "小星星")), 0));
        await(() -> find(MusicPlayer.class) != null);
        assertEquals(1, player.getPlayerStatus().isPlaying);
        assertEquals(Pike.State.playMusic, mPike.getState());

        // A badge made without a paused animation can still slide away.
        MusicPlayer plain = new MusicPlayer(0, 0, 100, 100, mStage.getWidth(), mStage.getHeight(),
                "game_res/stuff/interact_toys.pack", "player_play", null);
        plain.init(mStage);
        plain.moveOut();
        await(() -> plain.getState() == MusicPlayer.State.paused);

        // Music paused, left and opened again: only the new game answers the voice service.
        player.pause();
        await(() -> player.getPlayerStatus().isPlaying == 0);
        Pike left = mPike;
        Pike.State leftState = left.getState();
        mGame.pause().stop().destroy();
        startGame();
        await(() -> sent("restore_with_greeting"));
        TestApp.settle(10);
        Xlsdk.getInstance().sendConversationMessage("");
        reply("{\"msg_type\":\"refuse_play\",\"msg_content\":\"{}\"}");
        await(() -> mPike.getState() == Pike.State.rest);
        assertEquals(leftState, left.getState());
    }

    // ---- helpers ----

    private void startGame() throws Exception {
        startGame(null);
    }

    /** Opens the game; whileLoading runs once its stage exists, before Pike has walked in. */
    private void startGame(Runnable whileLoading) throws Exception {
        // As the content library's 呼叫皮克 entry does.
        ActivityStarter.startGameActivity(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = TestApp.nextStartedActivity(5);
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        mGame = Robolectric.buildActivity(GameActivity.class, intent).setup();
        mActivity = mGame.get();
        mStage = null;
        mPike = null;
        for (int i = 0; i < 300 && mPike == null; i++) {
            TestApp.settle(1);
            if (mStage == null && Gdx.input.getInputProcessor() != null && whileLoading != null) {
                whileLoading.run();
            }
            mStage = (BevaStage) Gdx.input.getInputProcessor();
            mPike = mStage == null ? null : find(Pike.class);
        }
        assertNotNull("no Pike", mPike);
    }

    private <T> T find(Class<T> type) {
        for (Actor actor : mStage.getActors()) {
            if (type.isInstance(actor)) {
                return type.cast(actor);
            }
        }
        return null;
    }

    /** The call button: the lower of the two image buttons (the other is the balloon). */
    private Actor callButton() {
        Actor button = null;
        for (Actor actor : mStage.getActors()) {
            if (actor instanceof ImageButton && (button == null || actor.getY() < button.getY())) {
                button = actor;
            }
        }
        return button;
    }

    private void tap(Actor actor) {
        FrameLayout root = mActivity.findViewById(R.id.flyt_gameRoot);
        View gameView = root.getChildAt(root.getChildCount() - 1);
        Vector2 at = mStage.stageToScreenCoordinates(new Vector2(actor.getX() + actor.getWidth() / 2,
                actor.getY() + actor.getHeight() / 2));
        long now = SystemClock.uptimeMillis();
        gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        gameView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }

    /** The child speaks (again, if a listening session was cut off) until the words go up. */
    private static void say(String words) throws Exception {
        await(() -> {
            if (System.getProperty(SpeechRecognizer.MIC_PROPERTY) == null) {
                System.setProperty(SpeechRecognizer.MIC_PROPERTY, words);
            }
            return sent(words);
        });
        System.clearProperty(SpeechRecognizer.MIC_PROPERTY);
    }

    /** A reply of the voice service (this stand-in refuses every request, so it is handed to the SDK). */
    private static void reply(String... items) {
        ProcessorManager.getInstance().process(RedHarePackage.createInstance(
                "{\"packageMeta\":{\"packageType\":\"common\"},\"packageContentList\":[" + String.join(",", items) + "]}"));
    }

    private static boolean sent(String text) {
        return count(text) > 0;
    }

    private static int count(String text) {
        int n = 0;
        for (String item : sUpstream) {
            if (item.contains(text)) {
                n++;
            }
        }
        return n;
    }

    private void network(int type) {
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            TestApp.settle(1);
        }
        assertTrue("timed out", condition.call());
    }

    /** Broker, dialog stand-in and SDK init with this run's key, once per sandbox. */
    private void boot() throws Exception {
        if (sBooted) {
            return;
        }
        String broker = TestApp.voiceSdk();
        Properties release = Constants.ConfigManager.DEPLOYMENT_PROPERTIES_MAP.get("release");
        MqttClient observer = new MqttClient(broker, "game-observer", new MemoryPersistence());
        observer.connect();
        observer.subscribe(release.getProperty("upstream_topic") + release.getProperty("up_hixiaole_second_topic"), (t, m) -> {
            JsonObject request = JsonParser.parseString(new String(m.getPayload(), "UTF-8")).getAsJsonObject();
            for (JsonElement item : request.getAsJsonArray("packageContentList")) {
                JsonObject o = item.getAsJsonObject();
                sUpstream.add(o.get("msg_type").getAsString() + ":" + (o.has("msg_content") ? o.get("msg_content").getAsString() : ""));
            }
        });
        sBooted = true;
    }
}
