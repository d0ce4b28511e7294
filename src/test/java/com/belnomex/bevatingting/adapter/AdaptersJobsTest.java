/*
 * Saves a family chat group to the database, then opens and closes ChatActivity twice. Each time,
 * it checks through reflection that the AudioPlayer's chat clip player holds one listener while
 * the chat is open and none after it is destroyed. The resets at the start give a fresh database
 * helper and fresh players, so no listener from an earlier test is counted.
 */
package com.belnomex.bevatingting.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.activity.ChatActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.AudioPlayer;
import com.belnomex.bevatingting.beans.chat.ChatGroup;
import com.belnomex.bevatingting.beans.chat.Group;
import com.belnomex.bevatingting.beans.chat.User;
import com.gy.utils.audio.mediaplayer.MediaPlayerUtils;
import com.gy.utils.constants.DeviceConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The family chat's message list as the chat screen uses it, against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersJobsTest {

    @Test
    public void aClosedChatNoLongerFollowsTheClipPlayer() throws Exception {
        // A new app process with a cached family group and no clip played yet.
        ReflectionHelpers.setStaticField(BTApplication.class, "mDBHelper", null);
        // Both player singletons are cleared so that the next getAudioPlayer builds a new player
        // whose listener list starts empty.
        ReflectionHelpers.setStaticField(AudioPlayer.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MediaPlayerUtils.class, "mInstance", null);
        TestApp.useServer();
        ChatGroup group = new ChatGroup();
        group.group = new Group();
        group.group.id = "g1";
        group.group.dsn = "beva0001";
        group.group.name = "贝瓦的家";
        group.user = new User();
        group.user.userId = "u1";
        group.user.groupId = "g1";
        // The saved user's uuid comes from the same device-code utility the app uses on this
        // device.
        group.user.uuid = DeviceConstants.getUniqueCode(RuntimeEnvironment.getApplication());
        group.user.nickName = "妈妈";
        group.groupUsers = Arrays.asList(group.user);
        // Saved before any chat opens, so the chat screen finds a cached group.
        BTApplication.getDBHelper().saveChatGroup(group);
        AudioPlayer player = BTApplication.getAudioPlayer();

        // Opened and closed twice: the open list follows the clip player, a closed one no longer.
        for (int i = 0; i < 2; i++) {
            ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
            TestApp.settle(2);
            View content = chat.get().findViewById(R.id.flyt_content);
            assertTrue(TestApp.texts(content).toString(), TestApp.texts(content).contains("家庭聊天室"));
            // The list object itself is held, so after destroy the assertion below sees the
            // removal without reading it again.
            List<?> listeners = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "chatMsgPlayer"), "listeners");
            assertEquals(1, listeners.size());
            chat.pause().stop().destroy();
            assertEquals(0, listeners.size());
        }
    }
}
