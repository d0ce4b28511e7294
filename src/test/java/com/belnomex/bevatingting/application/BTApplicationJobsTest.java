/*
 * Tests of process-level work in BTApplication. Robolectric creates the application before each
 * test, so the first test checks what that onCreate already did. Push state is read through
 * reflection on PushAgent. A download stored in the database is resumed or paused by connectivity
 * broadcasts, and the URL config is read back from preferences after the in-memory copy is
 * cleared.
 */
package com.belnomex.bevatingting.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.beans.update.Update;
import com.belnomex.bevatingting.service.UmengMessageService;
import com.gy.utils.download.DownloadBean;
import com.gy.utils.download.DownloadManager;
import com.gy.utils.download.DownloadState;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-level jobs of BTApplication: start, push registration, downloads that follow the
 * network, and the URL config kept across processes.
 */
@RunWith(RobolectricTestRunner.class)
public class BTApplicationJobsTest {

    /**
     * Push counts as on only when the agent is enabled, has a non-empty registration id, and has
     * UmengMessageService set as its service class.
     */
    private static boolean pushOn() {
        PushAgent agent = PushAgent.getInstance(RuntimeEnvironment.getApplication());
        return ReflectionHelpers.<Boolean>getField(agent, "mEnabled") && !agent.getRegistrationId().isEmpty()
                && ReflectionHelpers.getField(agent, "mServiceClass") == UmengMessageService.class;
    }

    @Test
    public void processStartRegistersPushAndForgetsTheOldTimer() {
        assertEquals(BTApplication.AppState.NewerCreated, BTApplication.appState);
        assertTrue(pushOn());
        // the next process start, after the user had left the timer on
        BTApplication.appState = BTApplication.AppState.Normal;
        BTApplication.getPreferenceUtils().saveBoolean("enable_timer", true);
        // Calling onCreate again stands in for the next process start.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(BTApplication.AppState.NewerCreated, BTApplication.appState);
        // Passing true as the default means a false result can only come from a stored false, not
        // from a missing key.
        assertFalse(BTApplication.getPreferenceUtils().getBoolean("enable_timer", true));
    }

    @Test
    public void pushUnregistersAndSkipsMi4cModels() {
        BTApplication.unRegisterUmengPush();
        assertFalse(pushOn());
        // Unregistering also clears the service class.
        assertNull(ReflectionHelpers.getField(PushAgent.getInstance(RuntimeEnvironment.getApplication()), "mServiceClass"));
        String model = Build.MODEL;
        // Build.MODEL is a static final field, so it is set through reflection, and it is restored
        // in finally so later tests see the real model.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "MI 4C");
        try {
            BTApplication.registerUmengPush();
            assertFalse(pushOn());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        }
        // With the real model back, registration turns push on again.
        BTApplication.registerUmengPush();
        assertTrue(pushOn());
    }

    /**
     * Sets the active network, or none when not connected, broadcasts the connectivity change, and
     * settles five times. It then returns the state of the unfinished download with that URL, or
     * -1 if none is listed.
     */
    private static int networkThenState(boolean connected, int type, String url) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the network type, subtype 0, available true, and
        // the CONNECTED state.
        shadowOf(cm).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.settle(5);
        for (DownloadBean b : BTApplication.getDownloadManager().getUnfinishedList()) {
            if (b.url.equals(url)) {
                return b.state;
            }
        }
        return -1;
    }

    @Test
    public void downloadsRunOnWifiAndPauseOnMobileDataOrOffline() throws Exception {
        // a file server that holds every download open, so only the app changes its state
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Filled only by the accept thread and read only after that thread has been joined.
        final List<Socket> held = new ArrayList<>();
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // The sockets are kept open and never answered, so each download stays in
                        // flight and only the app changes its state.
                        held.add(server.accept());
                    }
                } catch (Exception closed) {
                    // server closed
                }
            }
        });
        // As a daemon thread it cannot keep the JVM alive if the join below is never reached.
        accept.setDaemon(true);
        accept.start();
        try {
            TestApp.settle(5);
            // Clearing the helper makes the next getDBHelper build a new one before the download
            // row is written.
            ReflectionHelpers.setStaticField(BTApplication.class, "mDBHelper", null);
            DownloadBean bean = new DownloadBean();
            bean.url = "http://127.0.0.1:" + server.getLocalPort() + "/mp3/1001.mp3";
            bean.storePath = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath();
            bean.fileName = "1001.mp3";
            bean.state = DownloadState.PAUSE;
            // Writes the paused download straight into the unfinished table that the download
            // manager lists.
            BTApplication.getDBHelper().insertOrReplace(DownloadManager.TABLE_UNFINISHED, bean);

            // The order matters: Wi-Fi resumes it, mobile data pauses it, Wi-Fi resumes it again,
            // Ethernet keeps it running, and going offline pauses it.
            assertEquals(DownloadState.DOWNLOADING, networkThenState(true, ConnectivityManager.TYPE_WIFI, bean.url));
            assertEquals(DownloadState.PAUSE, networkThenState(true, ConnectivityManager.TYPE_MOBILE, bean.url));
            assertEquals(DownloadState.DOWNLOADING, networkThenState(true, ConnectivityManager.TYPE_WIFI, bean.url));
            assertEquals(DownloadState.DOWNLOADING, networkThenState(true, ConnectivityManager.TYPE_ETHERNET, bean.url));
            assertEquals(DownloadState.PAUSE, networkThenState(false, 0, bean.url));
        } finally {
            // Closing the server makes the blocked accept throw, which ends the loop so the join
            // below returns.
            server.close();
            // Once the accept thread has ended, every connection it took is in held.
            accept.join();
            for (Socket s : held) {
                s.close();
            }
        }
    }

    @Test
    public void urlConfigComesBackFromPrefsInANewProcess() {
        TtUrlConfig saved = new TtUrlConfig();
        saved.live = "http://live.example/fm/live.mp3";
        // The config is stored under the empty key.
        BTApplication.getPreferenceUtils().save("", saved);
        // a push "update" message is kept under the same key
        Update update = new Update();
        update.url = "http://apps.example/bt.apk";
        BTApplication.getPreferenceUtils().save("", update);
        // Clearing the in-memory config makes the getter load it from preferences, as a new
        // process would. The check shows the config comes back even though an Update was saved
        // under the same key.
        BTApplication.setTtUrlConfig(null);
        assertEquals(saved.live, BTApplication.getTtUrlConfig().live);
    }
}
