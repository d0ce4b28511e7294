/*
 * Drives Umeng push messages through PushAgent.deliverMessage under Robolectric and checks what
 * the app does with each: a notification whose tap opens HomeActivity, an upgrade record saved in
 * preferences, or a chat broadcast. Each test builds its messages with the push helper, then reads
 * the results from the shadowed NotificationManager, the preference store or the broadcasts the
 * application has sent.
 */
package com.belnomex.bevatingting.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belnomex.bevatingting.activity.HomeActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.chat.ChatMessage;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.beans.update.Update;
import com.umeng.message.PushAgent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Push messages from Umeng reach UmengMessageService: notifications, upgrade info and chat messages.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        // This is the same application the push helper hands to PushAgent, so notifications and
        // broadcasts land where the tests look for them.
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push in Umeng's JSON form, delivered as the Umeng cloud would. */
    private static boolean push(String displayType, String title, String afterOpen, String custom) throws Exception {
        // The text is made from the title, so the title "新儿歌" gives the text "新儿歌 text", which the
        // first test asserts.
        JSONObject body = new JSONObject().put("title", title).put("text", title + " text")
                .put("after_open", afterOpen).put("custom", custom);
        String msg = new JSONObject().put("msg_id", "m1").put("display_type", displayType).put("body", body).toString();
        // The boolean result is whatever deliverMessage returns; the chat test expects true even
        // for a non-JSON custom payload.
        return PushAgent.getInstance(RuntimeEnvironment.getApplication()).deliverMessage(msg);
    }

    @Test
    public void notificationOpensHomeWithItsCustomText() throws Exception {
        assertTrue(push("notification", "新儿歌", "go_custom", "album:12"));
        // The notification is looked up by id 1000, and the second push is read back under the
        // same id.
        Notification n = shadowOf(mNotifications).getNotification(1000);
        assertEquals("新儿歌", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新儿歌 text", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("album:12", open.getStringExtra("extra"));

        // the next one replaces it, and "go_app" opens home without extra
        assertTrue(push("notification", "更新了", "go_app", ""));
        // Exactly one notification remains, so the second push took the place of the first under
        // id 1000.
        assertEquals(1, shadowOf(mNotifications).getAllNotifications().size());
        n = shadowOf(mNotifications).getNotification(1000);
        assertEquals("更新了", n.extras.getString(Notification.EXTRA_TITLE));
        open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        // For go_app the intent carries no "extra" string, while go_custom carries the custom
        // text.
        assertNull(open.getStringExtra("extra"));
    }

    @Test
    public void upgradePushIsStoredBesideTheUrlConfigWithoutNotification() throws Exception {
        TtUrlConfig config = new TtUrlConfig();
        config.tracks = "http://api.example/tracks";
        // The config and the Update record are read back with the same key argument, so the final
        // assertion checks that saving the upgrade leaves this config's tracks value intact.
        BTApplication.getPreferenceUtils().save("", config);

        // a short upgrade text is dropped
        push("notification", "升级", "go_custom", "update:1.2\nurl:");
        // Here the url line is empty, and no Update is saved.
        assertNull(BTApplication.getPreferenceUtils().get("", Update.class));

        push("notification", "升级", "go_custom", "update:1.3\nurl:http://dl.example/tt.apk\nforceUpdate:Y");
        // An upgrade push posts no notification, even though its display_type is notification.
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
        Update update = BTApplication.getPreferenceUtils().get("", Update.class);
        assertEquals("1.3", update.version);
        assertEquals("http://dl.example/tt.apk", update.url);
        assertEquals("Y", update.forceUpdate);
        assertEquals("http://api.example/tracks", BTApplication.getPreferenceUtils().get("", TtUrlConfig.class).tracks);
    }

    @Test
    public void chatPushIsBroadcastAndOtherCommandsAreDropped() throws Exception {
        // The custom payload is JSON with a nested content object; its fields reappear on the
        // broadcast ChatMessage.
        String chat = "{\"userId\":\"u2\",\"device\":\"phone\",\"commandId\":\"2000003\",\"dsn\":\"SN1\",\"cTime\":\"1500000000\","
                + "\"content\":{\"audioUrl\":\"http://voice.example/1.mp3\",\"duration\":\"3000\"}}";
        assertTrue(push("custom", "", "", chat));
        // This payload is the same except for its commandId, and it must not produce a chat
        // broadcast.
        assertTrue(push("custom", "", "", chat.replace("2000003", "2000009")));
        // deliverMessage still returns true for a custom payload that is not JSON.
        assertTrue(push("custom", "", "", "not json"));

        // Every broadcast the application has sent is scanned, and only those with
        // ACTION_CHAT_MESSAGE are counted and checked.
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        int chats = 0;
        for (Intent i : sent) {
            if (UmengMessageService.ACTION_CHAT_MESSAGE.equals(i.getAction())) {
                chats++;
                ChatMessage msg = i.getParcelableExtra("msg");
                assertEquals("SN1", msg.dsn);
                assertEquals("u2", msg.userId);
                assertEquals("http://voice.example/1.mp3", msg.content.audioUrl);
                assertEquals("3000", msg.content.duration);
            }
        }
        // Of the three custom pushes, only the one with commandId 2000003 yields a chat broadcast.
        assertEquals(1, chats);
        // Custom pushes post no notification.
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
    }
}
