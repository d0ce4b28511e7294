/*
 * Drives the voice SDK end to end under Robolectric and checks what reaches the app's listener.
 * boot writes the secret key into the app's manifest metadata on every call, and only once per
 * sandbox it connects an MQTT observer to the release upstream and downstream topics so that
 * published requests and downstream messages can be seen. Each test registers mListener, which
 * turns every callback into one tagged string in mEvents. Input comes either as a phrase set
 * through the recogniser's microphone system property or as a raw package handed to
 * ProcessorManager. await pumps the main looper until an expected event appears, and every test
 * that starts a conversation ends with stop.
 */
package com.belnomex.xlsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.belnomex.bevatingting.TestApp;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.cloud.SpeechRecognizer;
import com.lorvato.ds.RedHarePackage;
import com.lorvato.process.ProcessorManager;
import com.lorvato.utils.Constants;
import com.lorvato.xlsdk.Entity.Config;
import com.lorvato.xlsdk.client.ImageViewCallBack;
import com.lorvato.xlsdk.client.XLManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The voice SDK behind its key check: an in-test MQTT broker on 127.0.0.1 with the dialog service
 * stand-in (which refuses every key), the iFlytek recogniser stand-in and Robolectric's TTS engine.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class XlsdkVoiceTest {
    /**
     * Manifest metadata key under which boot stores the secret key; initStopsWithoutSecretKey runs
     * without it.
     */
    private static final String KEY = "com.lorvato.xl.secretKey";
    /** Set once per sandbox: the SDK's singletons outlive a test. */
    private static boolean sBooted;
    /**
     * Static so it stays connected for the whole sandbox, matching sBooted; its two subscriptions
     * feed sUpstream and sDownstream.
     */
    private static MqttClient sObserver;
    /**
     * UTF-8 payload of each upstream message, in arrival order; tests clear it before publishing
     * so that poll returns their own request.
     */
    private static final BlockingQueue<String> sUpstream = new LinkedBlockingQueue<>();
    /**
     * Count of downstream messages; stop compares it before and after reStore.
     */
    private static final AtomicInteger sDownstream = new AtomicInteger();

    private Application mApp;
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty list.
     */
    private final List<String> mEvents = new ArrayList<>();

    /**
     * Each callback appends one tagged string, so the order of SDK callbacks can be asserted as a
     * list.
     */
    private final Xlsdk.ConversationListener mListener = new Xlsdk.ConversationListener() {
        public void onStartListen() {
            mEvents.add("startListen");
        }

        public void onListenResult(String text) {
            mEvents.add("heard:" + text);
        }

        public void onListenError(int code, String msg) {
            mEvents.add("listenError:" + code);
        }

        public boolean onServerResponse(List<MsgContent> res) {
            StringBuilder sb = new StringBuilder("response:");
            for (MsgContent c : res) {
                // Records type when the item's content has one, else its text; e.g. a play_img
                // item with type replace gives "play_img=replace;", and a play_tts item with
                // content gives "play_tts=" plus that text.
                sb.append(c.msg_type).append('=').append(c.type != null ? c.type : c.content).append(';');
            }
            mEvents.add(sb.toString());
            return false;
        }

        public void onServerError(int code, String msg) {
            mEvents.add("serverError:" + code + ":" + msg);
        }

        public void onSpeechStart(String tts) {
            // Only msg_type of the spoken item is kept, so tts must parse as a JSON object
            // carrying msg_type or this throws.
            mEvents.add("speechStart:" + JsonParser.parseString(tts).getAsJsonObject().get("msg_type").getAsString());
        }

        public void onSpeechFinish() {
            mEvents.add("speechFinish");
        }

        public void onSpeechError(int code, String msg) {
            mEvents.add("speechError:" + code);
        }
    };

    @Before
    public void setUp() {
        // Robolectric resets the package manager between tests, so the signature has to be set
        // again in each one.
        mApp = RuntimeEnvironment.getApplication();
        // Robolectric's package has no signing certificate; the SDK reads the first one.
        PackageInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
        info.signatures = new Signature[]{new Signature("308201a2a003020102")};
    }

    @Test
    public void initStopsWithoutSecretKey() {
        // No secret key is in the metadata here, because boot has not run in this test.
        XLManager.initSDK(mApp, "release");

        assertEquals("secretkey未配置,请配置后再初始化!", ShadowToast.getTextOfLatestToast());
        // Init stops after the toast, so no service is started.
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void spokenPhraseIsPublishedAndTheRefusalReachesTheListener() throws Exception {
        boot();
        // Drops upstream messages from earlier tests so that the poll below reads this test's
        // request.
        sUpstream.clear();
        Xlsdk.getInstance().addConversationListener(mListener);
        // The recogniser reports this property's value as the heard phrase.
        System.setProperty(SpeechRecognizer.MIC_PROPERTY, "皮克讲个故事");

        Xlsdk.getInstance().startConversation(null);
        // The request is published upstream and the refusal comes back as onServerError with code
        // -5.
        await(() -> mEvents.contains("serverError:-5:非法秘钥"));

        // Listening starts and the phrase is heard before any server answer.
        assertEquals("startListen", mEvents.get(0));
        assertEquals("heard:皮克讲个故事", mEvents.get(1));
        // Waits up to 5 s; a null from poll would make the parse fail here.
        JsonObject request = JsonParser.parseString(sUpstream.poll(5, TimeUnit.SECONDS)).getAsJsonObject();
        JsonObject item = request.getAsJsonArray("packageContentList").get(0).getAsJsonObject();
        assertEquals("text", item.get("msg_type").getAsString());
        // msg_content is itself a JSON string, so it is parsed a second time to reach ch_rec_list.
        JsonObject said = JsonParser.parseString(item.get("msg_content").getAsString()).getAsJsonObject();
        assertEquals("皮克讲个故事", said.getAsJsonArray("ch_rec_list").get(0).getAsJsonObject().get("content").getAsString());
        JsonObject meta = request.getAsJsonObject("packageMeta");
        // The key written into the metadata by boot travels with every request in extraMap.
        assertEquals("test-only-key", meta.getAsJsonObject("extraMap").get("secretKey").getAsString());
        assertTrue(meta.get("clientId").getAsString().startsWith("GID_lorvato@@@"));
        stop();
    }

    @Test
    public void replyActionsPlayThroughTheSdkAndReachTheApp() throws Exception {
        boot();
        final List<String> images = new ArrayList<>();
        Xlsdk.getInstance().addConversationListener(mListener);
        Xlsdk.getInstance().setImageViewCallback(new ImageViewCallBack() {
            public void showImage(String imageUrl) {
                images.add(imageUrl);
            }

            public void clearImage() {
                images.add("clear");
            }
        });
        Xlsdk.getInstance().startConversation(null);
        Xlsdk.getInstance().sendConversationMessage("");  // registers the reply hook, sends nothing

        // Handed straight to ProcessorManager as if it had arrived from the server: an image, then
        // speech, then a volume change.
        ProcessorManager.getInstance().process(RedHarePackage.createInstance("{\"packageMeta\":{\"packageType\":\"common\"},"
                + "\"packageContentList\":["
                + "{\"msg_type\":\"play_img\",\"action_after_execution\":\"no_listen\",\"msg_content\":\"{\\\"type\\\":\\\"replace\\\",\\\"img_url\\\":\\\"http://img.example/hill.png\\\"}\"},"
                + "{\"msg_type\":\"play_tts\",\"action_after_execution\":\"no_listen\",\"msg_content\":\"{\\\"content\\\":\\\"从前有座山\\\"}\"},"
                + "{\"msg_type\":\"adjust_volume\",\"msg_content\":\"{\\\"type\\\":\\\"up\\\"}\"}]}"));
        await(() -> mEvents.contains("speechFinish"));

        // The listener gets the whole list as one response, in package order, before anything
        // plays.
        assertEquals("response:play_img=replace;play_tts=从前有座山;adjust_volume=up;", mEvents.get(0));
        // Only showImage ran, with the play_img URL; clearImage was never called.
        assertEquals("[http://img.example/hill.png]", images.toString());
        // The speechStart just before speechFinish belongs to the play_tts item.
        assertEquals("speechStart:play_tts", mEvents.get(mEvents.indexOf("speechFinish") - 1));
        assertEquals("从前有座山", shadowOf(TestApp.tts()).getLastSpokenText());
        // Unset so that later tests in this sandbox don't add to this test's list.
        Xlsdk.getInstance().setImageViewCallback(null);
        stop();
    }

    @Test
    public void replyItemsThatPlayNothingPassToTheNextItem() throws Exception {
        boot();
        Xlsdk.getInstance().addConversationListener(mListener);
        Xlsdk.getInstance().startConversation(null);
        Xlsdk.getInstance().sendConversationMessage("");

        // The first two items give the TTS engine nothing to speak, so the third item's text
        // should be the last one spoken.
        ProcessorManager.getInstance().process(RedHarePackage.createInstance("{\"packageMeta\":{\"packageType\":\"common\"},"
                + "\"packageContentList\":["
                + "{\"msg_type\":\"play_tts\",\"action_after_execution\":\"no_listen\",\"msg_content\":\"{\\\"audio_url\\\":\\\"\\\"}\"},"
                + "{\"msg_type\":\"restore\",\"action_after_execution\":\"no_listen\",\"msg_content\":\"{\\\"restore_list\\\":[\\\"volume\\\"]}\"},"
                + "{\"msg_type\":\"play_tts\",\"action_after_execution\":\"no_listen\",\"msg_content\":\"{\\\"content\\\":\\\"小白兔\\\"}\"}]}"));
        await(() -> mEvents.contains("speechFinish"));

        // The third item still played, so the items before it were passed over.
        assertEquals("小白兔", shadowOf(TestApp.tts()).getLastSpokenText());
        stop();
    }

    @Test
    public void failedSpeechGoesBackToListening() throws Exception {
        boot();
        Xlsdk.getInstance().addConversationListener(mListener);
        Xlsdk.getInstance().startConversation(null);
        // the TTS engine failed to start
        shadowOf(TestApp.tts()).getOnInitListener().onInit(TextToSpeech.ERROR);
        // Runs the SDK's handling of the failed init on the main looper before speaking.
        shadowOf(Looper.getMainLooper()).idle();
        System.setProperty(SpeechRecognizer.MIC_PROPERTY, "再讲一个");
        try {
            // With the engine failed, speaking reports speechError and the SDK listens again,
            // hearing the phrase set above.
            Xlsdk.getInstance().coversationTtsTalk("从前有座山");
            await(() -> mEvents.contains("heard:再讲一个"));
        } finally {
            // Restored in finally so that a timeout doesn't leave a broken engine or a set
            // microphone phrase for later tests.
            System.clearProperty(SpeechRecognizer.MIC_PROPERTY);
            shadowOf(TestApp.tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly this order: the speech error, then a new listen that hears the phrase.
        assertEquals("[speechError:-1, startListen, heard:再讲一个]", mEvents.subList(0, 3).toString());
        stop();
    }

    @Test
    public void unreadableRepliesAreDropped() throws Exception {
        boot();
        Xlsdk.getInstance().addConversationListener(mListener);
        // No conversation is started, yet the reply hook is registered.
        Xlsdk.getInstance().sendConversationMessage("");

        ProcessorManager.getInstance().process(RedHarePackage.createInstance("{not json"));
        // One package is not JSON and the other has an empty content list; neither should produce
        // a callback.
        ProcessorManager.getInstance().process(RedHarePackage.createInstance("{\"packageContentList\":[]}"));
        // Runs anything posted to the main looper so that a late callback would show up before the
        // assert.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mEvents.isEmpty());
        // No conversation was started, so only the listeners are cleared instead of calling stop.
        Xlsdk.getInstance().clearListeners();
    }

    /** Broker, dialog stand-in and SDK init with a key for this run, once per sandbox. */
    private void boot() throws Exception {
        // The metadata part runs on every call because Robolectric resets package info per test;
        // only the part after sBooted runs once.
        PackageInfo info = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
        // A package without manifest metadata has a null Bundle here.
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString(KEY, "test-only-key");
        if (sBooted) {
            return;
        }
        String broker = TestApp.voiceSdk();
        // Each topic is a base topic plus a second-level topic, both taken from the release
        // deployment properties.
        Properties release = Constants.ConfigManager.DEPLOYMENT_PROPERTIES_MAP.get("release");
        sObserver = new MqttClient(broker, "test-observer", new MemoryPersistence());
        sObserver.connect();
        sObserver.subscribe(release.getProperty("upstream_topic") + release.getProperty("up_hixiaole_second_topic"),
                (t, m) -> sUpstream.add(new String(m.getPayload(), "UTF-8")));
        sObserver.subscribe(release.getProperty("downstream_topic") + release.getProperty("down_hixiaole_second_topic"),
                (t, m) -> sDownstream.incrementAndGet());
        // Confirms the SDK finished initialising before later tests rely on it.
        assertEquals("初始化成功", Config.INIT_MESSAGE);
        // Set last, so a failure above leaves it false and the next test tries again.
        sBooted = true;
    }

    /** Ends the conversation and lets the ack of its "restart" arrive, so no later test gets it. */
    private void stop() throws Exception {
        // Snapshot taken before reStore so that only a message it causes counts.
        final int acks = sDownstream.get();
        Xlsdk.getInstance().reStore();
        await(() -> sDownstream.get() > acks);
        // Five rounds of 50 ms sleep and a looper idle, about 250 ms, let trailing callbacks run
        // before the listeners go.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Xlsdk.getInstance().clearListeners();
    }

    /** Runs the main looper (its clock 100 ms a step) until the condition holds, 20 s at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline of 20000 ms; looper time runs separately.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the looper clock 100 ms per round; the 10 ms real sleep gives background
            // threads such as the MQTT client time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
