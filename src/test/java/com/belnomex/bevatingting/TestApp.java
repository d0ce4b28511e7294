package com.belnomex.bevatingting;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.stubserver.StubServer;
import com.belnomex.xlsdk.Xlsdk;
import com.lorvato.stub.DialogService;
import com.lorvato.utils.Constants;
import com.lorvato.xlsdk.Entity.Config;
import com.lorvato.xlsdk.util.SpeechManager;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * What the app's job tests share: the content-server stand-in, a main looper run while background
 * requests come back, the texts a screen shows, tracks, and the voice SDK on an in-test broker.
 */
public final class TestApp {

    private TestApp() {
    }

    /** Starts (or reuses) the content-server stand-in and points the JVM's proxy at it. */
    public static void useServer() throws Exception {
        StubServer.startWithProxy(0);
    }

    /** Lets the media player play any source, as a device with the file's codec would. */
    public static void playableMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 10);
            }
        });
    }

    /** Runs the main looper for rounds of 100 ms while background work goes on in real time. */
    public static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    /** The next activity the app started, waiting up to rounds of settle for it. */
    public static Intent nextStartedActivity(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            settle(1);
        }
        return null;
    }

    /** Every text of the visible TextViews under view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A track whose mp3 the content-server stand-in's media host serves. */
    public static Track track(String id, String name) {
        Track track = new Track();
        track.id = id;
        track.name = name;
        track.mp3Url = "http://media.example/mp3/" + id + ".mp3";
        return track;
    }

    /**
     * Sets the voice SDK up (the app's package needs its signature and key first): an MQTT broker
     * on a free local port with the dialog service stand-in, the SDK's init against them and its
     * TTS engine ready. Once per sandbox: a later call finds the SDK set up on that broker. Returns
     * the broker's URI.
     */
    public static String voiceSdk() throws Exception {
        Properties release = Constants.ConfigManager.DEPLOYMENT_PROPERTIES_MAP.get("release");
        String broker = release.getProperty("ssl_broker");
        if (!"初始化成功".equals(Config.INIT_MESSAGE) || !broker.startsWith("tcp://127.0.0.1:")) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            broker = "tcp://127.0.0.1:" + port;
            release.setProperty("ssl_broker", broker);
            DialogService.startBroker("127.0.0.1", port);
            DialogService.start(broker, release);
            // The user service is refused at once: a proxy on a closed local port.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port + 1));
            try {
                Xlsdk.init(RuntimeEnvironment.getApplication());
                for (int i = 0; i < 200 && Config.USER_ID.isEmpty(); i++) {
                    settle(1);
                }
                Assert.assertFalse("timed out", Config.USER_ID.isEmpty());
            } finally {
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
            }
        }
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return broker;
    }

    /** The voice SDK's TTS engine. */
    public static TextToSpeech tts() throws Exception {
        Field field = SpeechManager.getTTSManager().getClass().getDeclaredField("mTts");
        field.setAccessible(true);
        return (TextToSpeech) field.get(SpeechManager.getTTSManager());
    }
}
