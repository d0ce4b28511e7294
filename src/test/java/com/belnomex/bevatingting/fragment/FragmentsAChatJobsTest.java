/*
 * Drives ChatActivity under Robolectric, with TestApp.useServer() and TestApp.playableMedia() in
 * effect, through scanning a device QR code, creating a family group, recording and sending by
 * holding the talk button, receiving pushes, playing, resending and deleting. setUp replaces the
 * microphone with a generated tone, loads the URL config through SplashActivity if it is missing,
 * and empties the three chat tables. Every test enters the chat the way the app does, through
 * startChat. A scan renders a QR code with ZXing into a PNG whose path reaches CaptureActivity
 * through a system property. Results are read from the chat tables, the message list's adapter,
 * toasts and the server's command list. Loss of network is imitated by pointing http.proxyPort at
 * port 1 and restoring it afterwards.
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
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.activity.BevaBtBabyConnectActivity;
import com.belnomex.bevatingting.activity.ChatActivity;
import com.belnomex.bevatingting.activity.SplashActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.chat.ChatGroup;
import com.belnomex.bevatingting.beans.chat.ChatMessage;
import com.belnomex.bevatingting.beans.chat.ChatMessageContent;
import com.belnomex.bevatingting.beans.chat.ChatMsgDBBean;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cn.hugo.android.scanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Family voice chat (ChatNoDeviceFrag, ChatInfoEditFrag, ChatFragment) against the content-server
 * stand-in: scan, create the group, hold to talk, send through the upload token, Qiniu and the
 * chat command, receive, play, resend and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsAChatJobsTest {

    @Before
    public void setUp() throws Exception {
        TestApp.useServer();
        TestApp.playableMedia();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The microphone: a 440 Hz tone at the pace of a real 16 kHz recording.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter is kept across reads, so the sine carries on without a jump from
            // one buffer to the next.
            private long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size / 16000 s per read paces the data like a live recording: a
                    // read of 1600 samples takes 100 ms.
                    Thread.sleep(size * 1000L / 16000);
                } catch (InterruptedException e) {
                    // An interrupted read returns no samples.
                    return 0;
                }
                for (int i = 0; i < size; i++, n++) {
                    // Amplitude 8000 out of the 32767 a short allows; the first test expects this
                    // level to show as voice level 4.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000.0));
                }
                return size;
            }
        });
        // The config is held on BTApplication and can survive from an earlier test, so the splash
        // runs only when the config is missing, and the test then polls up to 100 rounds for it.
        if (BTApplication.getTtUrlConfig() == null) {
            BTApplication.getPreferenceUtils().saveBoolean("not_first_install", true);
            Robolectric.buildActivity(SplashActivity.class).setup();
            for (int i = 0; i < 100 && BTApplication.getTtUrlConfig() == null; i++) {
                TestApp.settle(1);
            }
        }
        assertNotNull("no config from the server", BTApplication.getTtUrlConfig());
        // the app's database helper outlives one test's app: start each test with no chat
        for (String table : new String[]{"Table_Chat_Msg", "Table_Chat_Group_Infos", "Table_Chat_Group_Users"}) {
            BTApplication.getDBHelper().delete(table, null, null);
        }
    }

    @Test
    public void scanCreateGroupThenHoldToTalkSendsVoiceThroughServer() throws Exception {
        ActivityController<ChatActivity> controller = startChat();
        ChatActivity activity = controller.get();
        // no device and no cached group: the no-device page; connecting opens the story machine's
        // Bluetooth connect screen, and scan opens the scanner
        assertTrue(TestApp.texts(content(activity)).contains("家庭圈"));
        activity.findViewById(R.id.tv_connect).performClick();
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(BevaBtBabyConnectActivity.class.getName(), connect.getComponent().getClassName());
        // The connect intent carries the device type as the int extra "type"; -1 would mean it is
        // missing.
        assertEquals(BevaBtBabyConnectActivity.DeviceType.BevaBaby1, connect.getIntExtra("type", -1));
        // the scanner's camera sees the device's QR code
        scan(controller, "type:0/dsn:bevaT3/name:Kitchen");

        // the info page: device name from the code, avatar and nickname, then create
        List<String> texts = TestApp.texts(content(activity));
        // The device name is shown lower-cased: "Kitchen" in the code appears as "kitchen", just
        // as dsn "bevaT3" is stored as "bevat3".
        assertTrue(texts.toString(), texts.contains("填写信息") && texts.contains("kitchen"));
        // Pressing create before a nickname is entered gives the empty-name toast and keeps the
        // page.
        activity.findViewById(R.id.tv_talk).performClick();
        assertEquals("昵称不能为空", toast());
        GridView portraits = (GridView) activity.findViewById(R.id.gv_portrait);
        // The portrait at position 3 becomes the member's head "3".
        portraits.performItemClick(portraits.getChildAt(3), 3, 3);
        ((EditText) activity.findViewById(R.id.edt_name)).setText("妈妈");
        activity.findViewById(R.id.tv_talk).performClick();
        waitFor(activity, "家庭聊天室");
        // A null dsn returns a stored group, and after setUp this is the only one.
        ChatGroup group = BTApplication.getDBHelper().getChatGroup(null);
        assertEquals("bevat3", group.group.dsn);
        assertEquals("3", group.user.head);

        // hold to talk for 1.5 s: the voice level shows the tone, then release sends
        View talk = activity.findViewById(R.id.tv_talk);
        touch(talk, MotionEvent.ACTION_DOWN);
        assertEquals("松开结束", ((TextView) talk).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlyt_state_talking).getVisibility());
        // About 15 × 75 ms plus settling, over a second, so the recording is long enough to send
        // and the level has time to update.
        for (int i = 0; i < 15; i++) {
            TestApp.settle(1);
            Thread.sleep(75);
        }
        ImageView level = (ImageView) activity.findViewById(R.id.iv_state_voice_level);
        assertEquals(R.mipmap.img_chat_voice_level4, shadowOf(level.getDrawable()).getCreatedFromResId());
        touch(talk, MotionEvent.ACTION_UP);
        assertEquals("按住说话", ((TextView) talk).getText().toString());
        ChatMsgDBBean sent = waitForState(0);
        // For an own message, audioUrl holds the local recording path inside the external cache's
        // localrecord folder, while extra holds the key of the upload.
        File mp3 = new File(sent.audioUrl);
        byte[] recorded = Files.readAllBytes(mp3.toPath());
        assertEquals(new File(activity.getExternalCacheDir(), "localrecord"), mp3.getParentFile());
        // The first 11 bits of an MPEG audio frame header are all set: a 0xff byte, then the top
        // three bits of the next byte.
        assertTrue("not an MP3 frame", (recorded[0] & 0xff) == 0xff && (recorded[1] & 0xe0) == 0xe0);
        // duration is a string in milliseconds; at least 1000 matches a hold of over a second.
        assertTrue(Long.parseLong(sent.duration) >= 1000);
        // sent today, shown by the time of day
        ListView list = (ListView) activity.findViewById(R.id.lv_content);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tv_time)).getText().toString().matches("\\d\\d:\\d\\d"));

        // the device group got the command whose audioUrl is the stored upload of the recording
        String commands = get("http://api.example/ting/v3/chat/command/list?dsn=bevat3&time=0");
        assertTrue(commands, commands.contains("\"audioUrl\":\"" + sent.extra + "\""));
        assertTrue(commands, commands.contains("\"userId\":\"" + group.user.userId + "\""));
        // Decoding under ISO-8859-1 maps each byte to one char, so the uploaded media must equal
        // the recording byte for byte; get decodes this host the same way.
        assertEquals(new String(recorded, StandardCharsets.ISO_8859_1),
                get("http://chat.media.example/" + sent.extra));
        controller.pause().stop().destroy();
    }

    @Test
    public void cachedGroupShowsHistoryReceivesPlaysResendsAndDeletes() throws Exception {
        ChatGroup group = createGroupOnServer();
        ActivityController<ChatActivity> controller = startChat();
        ChatActivity activity = controller.get();
        assertTrue(TestApp.texts(content(activity)).toString(), TestApp.texts(content(activity)).contains("家庭聊天室"));

        // a push from the other member shows as unread on the left; playing it marks it read
        ChatMessage push = new ChatMessage();
        push.userId = "other";
        push.device = "1";
        push.commandId = "2000003";
        push.dsn = group.group.dsn;
        push.cTime = "1700000000";
        push.content = new ChatMessageContent();
        push.content.audioUrl = "http://media.example/mp3/1.mp3";
        push.content.duration = "3000";
        activity.sendBroadcast(new Intent("com.belnomex.bevatingting.received.chatmsg.action").putExtra("msg", push));
        ChatMessage own = new ChatMessage();
        own.userId = group.user.userId;
        own.commandId = "2000003";
        own.cTime = "1700000001";
        activity.sendBroadcast(new Intent("com.belnomex.bevatingting.received.chatmsg.action").putExtra("msg", own));
        TestApp.settle(2);
        assertEquals(1, rows().size());
        // State 1 marks the pushed message as unread; clicking it plays the clip and sets the
        // state to 0.
        assertEquals(1, rows().get(0).state);
        ListView list = (ListView) activity.findViewById(R.id.lv_content);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_item_left_tip).getVisibility());
        row.findViewById(R.id.llyt_item_left_voice).performClick();
        assertTrue(BTApplication.getAudioPlayer().isChatMsgPlaying());
        assertEquals(0, rows().get(0).state);

        // no network while sending: the message fails and shows the resend button
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        View talk = activity.findViewById(R.id.tv_talk);
        touch(talk, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlyt_state_talking).getVisibility());
        // A hold of 1.2 s passes the one-second minimum, so a message is made and its send
        // attempted.
        Thread.sleep(1200);
        touch(talk, MotionEvent.ACTION_UP);
        ChatMsgDBBean failed = waitForState(3);
        System.setProperty("http.proxyPort", port);
        controller.pause().stop().destroy();

        // reopened from the cache, the failed message is in the history; resend delivers it
        controller = startChat();
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.lv_content);
        // The reopened room lists the received message and the failed one from the database.
        assertEquals(2, list.getAdapter().getCount());
        // on this second visit the player reports a clip's end to the room, which takes it
        list.getAdapter().getView(0, null, list).findViewById(R.id.llyt_item_left_voice).performClick();
        // Idling 61 s of main-looper time lets the clip's end be reported, after which nothing is
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertFalse(BTApplication.getAudioPlayer().isChatMsgPlaying());
        row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_item_right_resend).getVisibility());
        row.findViewById(R.id.iv_item_right_resend).performClick();
        // Resending updates the same row: localTime is unchanged, the state is back to 0, and the
        // command list now carries its upload key.
        ChatMsgDBBean resent = waitForState(0);
        assertEquals(failed.localTime, resent.localTime);
        assertTrue(get("http://api.example/ting/v3/chat/command/list?dsn=" + group.group.dsn + "&time=0")
                .contains(resent.extra));

        // a long press deletes the message
        row = list.getAdapter().getView(1, null, list);
        // A long press on the own message removes it from both the table and the list.
        row.findViewById(R.id.llyt_item_right_voice).performLongClick();
        assertEquals(1, rows().size());
        assertEquals(1, list.getAdapter().getCount());

        // the member button opens the member list with the group
        activity.findViewById(R.id.rlyt_title_right_btn).performClick();
        Intent members = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.belnomex.bevatingting.activity.ChatMemeberActivity", members.getComponent().getClassName());
        assertEquals(group.user.userId, ((ChatGroup) members.getParcelableExtra("chatGroup")).user.userId);
        activity.findViewById(R.id.rlyt_title_left_img_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void holdToTalkTooShortSlideCancelTimeUpAndInterrupted() throws Exception {
        createGroupOnServer();
        ActivityController<ChatActivity> controller = startChat();
        ChatActivity activity = controller.get();
        View talk = activity.findViewById(R.id.tv_talk);
        File dir = new File(activity.getExternalCacheDir(), "localrecord");

        // released under a second: "too short", nothing kept
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        touch(talk, MotionEvent.ACTION_UP, 10);
        TestApp.settle(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlyt_state_short).getVisibility());
        // After 11 more settle rounds the whole state panel is hidden again.
        TestApp.settle(11);
        assertEquals(View.GONE, activity.findViewById(R.id.rlyt_state).getVisibility());
        assertEquals(0, rows().size());

        // slid far above the button: cancelled, the recording deleted
        Thread.sleep(1000);
        // The file count before this gesture is the baseline that a cancelled recording must leave
        // unchanged.
        int files = dir.list().length;
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        Thread.sleep(1100);
        // y -1000 is far above the button: moving there shows the cancel panel, and lifting there
        // keeps no row and no file.
        touch(talk, MotionEvent.ACTION_MOVE, -1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlyt_state_cancel).getVisibility());
        touch(talk, MotionEvent.ACTION_UP, -1000);
        assertEquals(0, rows().size());
        assertEquals(files, dir.list().length);

        // held on: at 55 s a countdown from 5, at 60 s the message goes by itself
        Thread.sleep(1000);
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        // The 60 s cap runs on the main looper's clock: at 55 s the countdown shows 5, and 5 s
        // later the message sends without a release.
        shadowOf(Looper.getMainLooper()).idleFor(55, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlyt_state_timeup).getVisibility());
        assertEquals("5", ((TextView) activity.findViewById(R.id.tv_state_timeup)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        ChatMsgDBBean sent = waitForState(0);
        assertTrue(new File(sent.audioUrl).length() > 0);
        // The late release after the automatic send adds no second message.
        touch(talk, MotionEvent.ACTION_UP, 10);
        assertEquals(1, rows().size());

        // the gesture cancelled by the system, or the screen paused while held: nothing goes, the
        // button is free again and no countdown follows
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1000);
            touch(talk, MotionEvent.ACTION_DOWN, 10);
            if (i == 0) {
                touch(talk, MotionEvent.ACTION_CANCEL, 10);
            } else {
                controller.pause();
            }
            assertEquals("按住说话", ((TextView) talk).getText().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.rlyt_state).getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
            TestApp.settle(3);
            assertEquals(1, rows().size());
        }
    }

    @Test
    public void createGroupErrorKeepsTheInfoPage() throws Exception {
        ActivityController<ChatActivity> controller = startChat();
        ChatActivity activity = controller.get();
        // An empty dsn in the code gives the group-info toast instead of the info page.
        scan(controller, "type:0/dsn:/name:x");
        assertEquals("无法获取群组信息", toast());
        scan(controller, "type:0/dsn:bevaT3x");
        TestApp.settle(2);
        // no name in the code: the dsn stands for it; without network creating fails and the page stays
        assertTrue(TestApp.texts(content(activity)).contains("bevat3x"));
        ((EditText) activity.findViewById(R.id.edt_name)).setText("爸爸");
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        activity.findViewById(R.id.tv_talk).performClick();
        // Polls up to 50 rounds for the failure toast before the proxy port is restored.
        for (int i = 0; i < 50 && !"创建群组失败".equals(toast()); i++) {
            TestApp.settle(1);
        }
        System.setProperty("http.proxyPort", port);
        assertEquals("创建群组失败", toast());
        assertTrue(TestApp.texts(content(activity)).contains("填写信息"));
        assertNull(BTApplication.getDBHelper().getChatGroup(null));
        activity.findViewById(R.id.rlyt_title_left_img_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds a bare activity, lets ActivityStarter launch the chat from it, and sets up
     * ChatActivity with the intent it sent, so the extras match a real launch; then settles two
     * rounds.
     */
    private static ActivityController<ChatActivity> startChat() throws InterruptedException {
        Activity home = Robolectric.buildActivity(Activity.class).create().get();
        ActivityStarter.startChatActivity(home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        TestApp.settle(2);
        return controller;
    }

    /** Creates the group the way the info page does, so the chat opens from the cache. */
    private ChatGroup createGroupOnServer() throws Exception {
        // The code has no type part here. The group is read back with a null dsn after the screen
        // is torn down.
        ActivityController<ChatActivity> controller = startChat();
        ChatActivity activity = controller.get();
        scan(controller, "dsn:bevaT3b/name:b");
        ((EditText) activity.findViewById(R.id.edt_name)).setText("爸爸");
        activity.findViewById(R.id.tv_talk).performClick();
        waitFor(activity, "家庭聊天室");
        controller.pause().stop().destroy();
        return BTApplication.getDBHelper().getChatGroup(null);
    }

    /** Scan on the no-device page: the scanner stand-in decodes the code from its camera image. */
    private static void scan(ActivityController<ChatActivity> controller, String code) throws Exception {
        ChatActivity activity = controller.get();
        activity.findViewById(R.id.llyt_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // 101 is the request code the chat uses for the scanner.
        assertEquals(101, scan.requestCode);
        // CaptureActivity is set up while this property holds the PNG path; it is cleared right
        // after, so each scan sets its own.
        System.setProperty(CaptureActivity.IMAGE_PROPERTY, qrImage(code).getAbsolutePath());
        // The chat is paused and stopped while the scanner is in front, then given the result and
        // restarted and resumed, as a covered activity would be.
        controller.pause().stop();
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        System.clearProperty(CaptureActivity.IMAGE_PROPERTY);
        assertTrue(capture.isFinishing());
        shadowOf(activity).receiveResult(scan.intent, shadowOf(capture).getResultCode(),
                shadowOf(capture).getResultIntent());
        controller.restart().resume();
        TestApp.settle(3);
    }

    private static String toast() {
        // Null when no toast has been shown; otherwise the toast's view is read as a TextView.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static View content(Activity activity) {
        return activity.findViewById(R.id.flyt_content);
    }

    private static void waitFor(Activity activity, String text) throws InterruptedException {
        // Up to 100 settle rounds; the assertion message lists the texts found.
        for (int i = 0; i < 100 && !TestApp.texts(content(activity)).contains(text); i++) {
            TestApp.settle(1);
        }
        assertTrue(TestApp.texts(content(activity)).toString(), TestApp.texts(content(activity)).contains(text));
    }

    private static List<ChatMsgDBBean> rows() {
        // Every message row, of any dsn.
        return BTApplication.getDBHelper().query(ChatMsgDBBean.class, "select * from Table_Chat_Msg", null);
    }

    /** The newest own message once it reached state; states on the way are 2 and 4. */
    private static ChatMsgDBBean waitForState(int state) throws InterruptedException {
        ChatMsgDBBean last = null;
        for (int i = 0; i < 150; i++) {
            for (ChatMsgDBBean row : rows()) {
                // Own messages are told apart by a localTime longer than 10 characters. Among them
                // the largest by string comparison is kept, which is the newest as long as all
                // have the same length.
                if (row.localTime.length() > 10 && (last == null || row.localTime.compareTo(last.localTime) >= 0)) {
                    last = row;
                }
            }
            if (last != null && last.state == state) {
                return last;
            }
            TestApp.settle(1);
        }
        // After 150 rounds it fails, reporting -1 when there is no own message at all.
        assertEquals("message state", state, last == null ? -1 : last.state);
        return last;
    }

    private static void touch(View view, int action) {
        touch(view, action, 10);
    }

    private static void touch(View view, int action, int y) {
        long now = SystemClock.uptimeMillis();
        // x is fixed at 10 and y is relative to the view; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static File qrImage(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                // Set modules of the 300×300 matrix are painted black and the rest white, then
                // written to a temporary PNG.
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        File file = File.createTempFile("code", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until the end of the stream. The body from the chat.media host is decoded as
            // ISO-8859-1 so that bytes survive as chars; any other host is decoded as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), url.contains("chat.media") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
