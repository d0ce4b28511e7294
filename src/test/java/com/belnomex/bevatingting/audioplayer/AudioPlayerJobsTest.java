/*
 * Exercises the app's audio player under Robolectric: playing a list from a position, transport
 * commands, auto-advance by play mode and network, the recent-tracks table, the sleep timer, phone
 * calls and alarms, chat clips, media buttons and the volume panel. Each test starts in
 * freshPlayer, which clears the static singletons and builds a new player with a listener that
 * records every status change as "name:isPlaying" together with the thread it ran on. Commands go
 * through command(), which runs the call and then drains the shared executor, so assertions see
 * the finished state. source() reads the loaded url back from the media player's shadow by
 * reflection.
 */
package com.belnomex.bevatingting.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.activity.DownloadActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.database.TtDBHelper;
import com.belnomex.bevatingting.service.MediaSessionUpdateService;
import com.belnomex.bevatingting.view.popups.TtVoiceSetPopupWindow;
import com.gy.utils.alarm.AlarmUtils;
import com.gy.utils.audio.mediaplayer.MediaPlayerUtils;
import com.gy.utils.audio.mediaplayer.MediaStatus;
import com.gy.utils.phone.PhoneUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The player jobs: a list played from a position, transport commands, auto-advance by play mode,
 * the recent list, the sleep timer, calls and alarms, chat clips and the media buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerJobsTest {

    private Application mApp;
    private AudioPlayer mPlayer;
    /**
     * One entry per status change, "-" standing for no current track; tests read the newest entry
     * or clear the list first.
     */
    private final List<String> mShown = new ArrayList<>();
    /**
     * Kept in step with mShown, so entry i of each list belongs to the same callback.
     */
    private final List<Thread> mThreads = new ArrayList<>();

    /**
     * Only onStatusChanged records anything; the other callbacks are left empty.
     */
    private final OnAudioPlayerListener mListener = new OnAudioPlayerListener() {
        @Override public void onPlaylistChanged(PlayerList playerList, MediaStatus playerStatus) { }
        @Override public void onStatusChanged(PlayerList playerList, MediaStatus playerStatus) {
            Track t = playerList.getCurrentTrack();
            mShown.add((t == null ? "-" : t.name) + ":" + playerStatus.isPlaying);
            mThreads.add(Thread.currentThread());
        }
        @Override public void onReconnectMpd(String msg) { }
        @Override public void onMpdConnectFail(String msg) { }
        @Override public void onMpdConnectSuccess(String msg) { }
    };

    @Before
    public void freshPlayer() throws Exception {
        // Each test gets Wi-Fi and a drained executor before the player is built, so no background
        // work from the application's start runs into the test.
        mApp = RuntimeEnvironment.getApplication();
        TestApp.playableMedia();
        network(ConnectivityManager.TYPE_WIFI);
        idleExecutor();
        // the singletons of an earlier test's application are dropped, as a new process would
        ReflectionHelpers.setStaticField(BTApplication.class, "mDBHelper", null);
        restartPlayer();
    }

    private void restartPlayer() throws Exception {
        // All four singletons are cleared together, so getAudioPlayer builds a player on a fresh
        // media player and fresh phone and alarm helpers rather than on ones left over from an
        // earlier test.
        ReflectionHelpers.setStaticField(AudioPlayer.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MediaPlayerUtils.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PhoneUtils.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AlarmUtils.class, "mInstance", null);
        mPlayer = BTApplication.getAudioPlayer();
        // Startup work, such as loading the recent list, finishes before the listener is attached,
        // so mShown holds only the changes that come after a restart.
        idleExecutor();
        mPlayer.addOnAudioPlayerListener(mListener);
    }

    /** Runs the main looper until the app's executor has no work left. */
    private static void idleExecutor() throws InterruptedException {
        // The cast assumes the app's executor is a ThreadPoolExecutor; any other executor type
        // throws ClassCastException here.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BTApplication.getExecutorService();
        // idle twice in a row: a task just handed to a new thread is not counted active yet
        for (int i = 0, idle = 0; i < 200 && idle < 2; i++) {
            TestApp.settle(1);
            // The counter goes back to 0 whenever a task is active or still queued, so one busy
            // check restarts the count.
            idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle + 1 : 0;
        }
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This replaces the active network with a connected one of the given type; the tests use
        // it to switch between Wi-Fi and mobile data.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static List<Track> tracks(int n) {
        List<Track> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Track t = new Track();
            // The id is "10" followed by the index, so tracks 0 to 9 get ids 100 to 109 and track
            // 21 gets id 1021.
            t.id = "10" + i;
            t.name = "song" + i;
            // The duration is 60 s; finishTrack advances the clock by 61 s, so a single call takes
            // the current track past its end.
            t.duration = "60000";
            t.mp3Url = "http://m.example/mp3/" + i + ".mp3";
            list.add(t);
        }
        return list;
    }

    /** The url of the source the app's media player holds. */
    private String source() {
        // This reads the private field mPlayer by reflection, so it depends on that field name
        // inside MediaPlayerUtils.
        MediaPlayer mp = ReflectionHelpers.getField(MediaPlayerUtils.getInstance(mApp), "mPlayer");
        DataSource ds = shadowOf(mp).getDataSource();
        // The loaded source is mapped back to one of the known urls so assertions can compare
        // plain strings. Anything else falls back to the DataSource's own string, which makes a
        // failing assertion show what was actually loaded.
        for (String url : new String[]{src(0), src(1), src(2), BAD}) {
            if (DataSource.toDataSource(url).equals(ds)) {
                return url;
            }
        }
        return String.valueOf(ds);
    }

    /**
     * failedTrackIsSkippedAndCounted registers an IOException for this url, so it can never be
     * opened.
     */
    private static final String BAD = "http://m.example/mp3/bad.mp3";

    private static String src(int i) {
        return "http://m.example/mp3/" + i + ".mp3";
    }

    private void command(Runnable r) throws InterruptedException {
        r.run();
        idleExecutor();
    }

    private List<String> recentIds() {
        List<String> ids = new ArrayList<>();
        // Ids come back in the table's row order, which is the order the recent-list assertions
        // check.
        for (Track t : BTApplication.getDBHelper().query(Track.class, "select * from " + TtDBHelper.Table_RecentPlay_Tracks, null)) {
            ids.add(t.id);
        }
        return ids;
    }

    private static void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void playsListFromPositionStepsThroughItAndRestoresRecentNewestFirst() throws Exception {
        final List<Track> list = tracks(3);
        // An empty list plays nothing and leaves the player list empty.
        command(() -> mPlayer.play(new ArrayList<Track>(), 0));
        assertTrue(mPlayer.getPlayerList().isEmpty());
        command(() -> mPlayer.play(list, 1));
        assertEquals(src(1), source());
        assertEquals(1, mPlayer.getPlayerStatus().isPlaying);
        assertEquals("song1:1", mShown.get(mShown.size() - 1));
        // Playing a list of three stores all three in the cached-tracks table.
        assertEquals(3, BTApplication.getDBHelper().query(Track.class, "select * from " + TtDBHelper.Table_Cached_Tracks, null).size());

        command(mPlayer::next);
        assertEquals(src(2), source());
        command(mPlayer::next);
        assertEquals("wraps to the first", src(0), source());
        command(mPlayer::prev);
        assertEquals("wraps to the last", src(2), source());
        command(() -> mPlayer.skipToPosition(0));
        assertEquals(src(0), source());
        // Position 9 is past the end of a three-track list, and the player clamps it to the last
        // index, 2.
        command(() -> mPlayer.skipToPosition(9));
        // The plays so far were tracks 1, 2, 0, 2, 0, 2. Moving each replay to the end gives [1],
        // [1,2], [1,2,0], [1,0,2], [1,2,0], [1,0,2], which in ids is [101, 100, 102].
        assertEquals("past the end plays the last", src(2), source());
        // a replayed track moves to the end of the table
        assertEquals("[101, 100, 102]", recentIds().toString());

        command(mPlayer::pause);
        assertEquals(0, mPlayer.getPlayerStatus().isPlaying);
        // After a pause, playOrPause resumes the same track rather than loading a new one.
        command(mPlayer::playOrPause);
        assertEquals(1, mPlayer.getPlayerStatus().isPlaying);
        assertEquals(src(2), source());
        // currentTime is checked with >= because playback may have moved on past 30000 ms between
        // the seek and the status refresh.
        command(() -> mPlayer.seek(30000));
        // setVolume is not wrapped in command(); the updatePlayerStatus call that follows is what
        // makes the new volume show up in the status.
        mPlayer.setVolume(40);
        command(mPlayer::updatePlayerStatus);
        assertTrue(mPlayer.getPlayerStatus().currentTime >= 30000);
        assertEquals(40, mPlayer.getPlayerStatus().volume);
        // After stop, a plain play() resumes the current track, song2.
        command(mPlayer::stop);
        assertEquals(0, mPlayer.getPlayerStatus().isPlaying);
        command(mPlayer::play);
        assertEquals(1, mPlayer.getPlayerStatus().isPlaying);

        // removing the current track plays the one that takes its place
        command(() -> mPlayer.removeFromCurrentPlaylist(0));
        assertEquals("song2", mPlayer.getPlayerList().getCurrentTrack().name);
        assertEquals(src(2), source());
        // Index 1 is now song2, the current track; removing it leaves [song1], so song1 takes its
        // place and src(1) is loaded.
        command(() -> mPlayer.removeFromCurrentPlaylist(1));
        assertEquals("song1", mPlayer.getPlayerList().getCurrentTrack().name);
        assertEquals(src(1), source());

        // the next start shows the recent list newest first
        restartPlayer();
        List<String> names = new ArrayList<>();
        for (Track t : mPlayer.getPlayerList().getAllTracks()) {
            names.add(t.name);
        }
        assertEquals("[song2, song0, song1]", names.toString());
        assertEquals("song2", mPlayer.getPlayerList().getCurrentTrack().name);
    }

    @Test
    public void startKeepsTheTwentyNewestRecentTracks() throws Exception {
        // 22 rows are written straight to the table: ids 100 to 109 and then 1010 to 1021.
        for (Track t : tracks(22)) {
            BTApplication.getDBHelper().insertOrReplace(TtDBHelper.Table_RecentPlay_Tracks, t);
        }
        // On start only the 20 newest rows are kept. That means song21 down to song2 are shown,
        // and the two oldest rows, ids 100 and 101, are deleted from the table.
        restartPlayer();
        List<Track> shown = mPlayer.getPlayerList().getAllTracks();
        assertEquals(20, shown.size());
        assertEquals("song21", shown.get(0).name);
        assertEquals("song2", shown.get(19).name);
        List<String> ids = recentIds();
        assertEquals(20, ids.size());
        assertFalse(ids.contains("100"));
        assertFalse(ids.contains("101"));
    }

    @Test
    public void endOfTrackAdvancesByPlayModeAndNetworkRule() throws Exception {
        final List<Track> list = tracks(3);
        command(() -> mPlayer.play(list, 0));
        // The play mode is also saved as the preference "PlayMode"; RepeatSingle is stored as 1.
        command(() -> mPlayer.setPlayMode(AudioPlayerConsts.PlayMode.RepeatSingle));
        assertEquals(1, BTApplication.getPreferenceUtils().getInt("PlayMode"));
        finishTrack();
        idleExecutor();
        // With RepeatSingle, song0 plays again when it finishes.
        assertEquals("song0", mPlayer.getPlayerList().getCurrentTrack().name);
        assertEquals(1, mPlayer.getPlayerStatus().isPlaying);

        command(() -> mPlayer.setPlayMode(AudioPlayerConsts.PlayMode.RepeatAll));
        finishTrack();
        idleExecutor();
        // With RepeatAll, track 0 finishing moves on to track 1.
        assertEquals(src(1), source());
        assertEquals(1, mPlayer.getPlayerStatus().isPlaying);

        command(() -> mPlayer.setPlayMode(AudioPlayerConsts.PlayMode.Random));
        finishTrack();
        idleExecutor();
        assertEquals(1, mPlayer.getPlayerStatus().isPlaying);
        // Random picks an unspecified track, so the test checks only that it is one of the three
        // and that it is playing.
        assertTrue(list.contains(mPlayer.getPlayerList().getCurrentTrack()));

        // on mobile data a streamed next track waits for the user, unless mobile data is allowed
        command(() -> mPlayer.setPlayMode(AudioPlayerConsts.PlayMode.RepeatAll));
        // On mobile data, with RepeatAll, the next track has to be streamed, so playback stops and
        // waits for the user.
        network(ConnectivityManager.TYPE_MOBILE);
        finishTrack();
        idleExecutor();
        assertEquals(0, mPlayer.getPlayerStatus().isPlaying);
        // a downloaded track goes on from its file
        String local = BTApplication.getDownloadManager().getFinishedLocalPath(DownloadActivity.getDownloadBean(list.get(2)));
        assertNull(local);
        // Marking track 2 as downloaded gives it a local path ending in its file name, "/2.mp3".
        BTApplication.getDownloadManager().add2FinishedList(DownloadActivity.getDownloadBean(list.get(2)));
        local = BTApplication.getDownloadManager().getFinishedLocalPath(DownloadActivity.getDownloadBean(list.get(2)));
        assertTrue(local, local.endsWith("/2.mp3"));
        // When track 1 ends, RepeatAll moves on to track 2. Track 2 has a local file, so it keeps
        // playing on mobile data, and its data source is the local path instead of the url.
        command(() -> mPlayer.skipToPosition(1));
        finishTrack();
        idleExecutor();
        assertEquals(1, mPlayer.getPlayerStatus().isPlaying);
        assertEquals(DataSource.toDataSource(local), shadowOf((MediaPlayer) ReflectionHelpers.getField(MediaPlayerUtils.getInstance(mApp), "mPlayer")).getDataSource());

        // Once mobile data is allowed, track 2 finishing wraps around to track 0 and streams
        // src(0).
        BTApplication.getPreferenceUtils().saveBoolean("use_mobile_net", true);
        finishTrack();
        idleExecutor();
        assertEquals(src(0), source());
        assertEquals(1, mPlayer.getPlayerStatus().isPlaying);
    }

    @Test
    public void failedTrackIsSkippedAndCounted() throws Exception {
        // Opening BAD throws an IOException, so the player moves straight on to track 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new java.io.IOException("unreachable"));
        final List<Track> list = tracks(2);
        list.get(0).mp3Url = BAD;
        command(() -> mPlayer.play(list, 0));
        assertEquals(src(1), source());
        assertEquals(1, mPlayer.getPlayerStatus().isPlaying);
        boolean counted = false;
        // The failure is counted when any line under the analytics log tag contains the play-error
        // event name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("umeng-analytics")) {
            counted |= item.msg.contains("bb3_play_error");
        }
        assertTrue(counted);
    }

    @Test
    public void sleepTimerPausesOnTheMainThreadAndClearsTheSetting() throws Exception {
        final List<Track> list = tracks(2);
        command(() -> mPlayer.play(list, 0));
        BTApplication.getPreferenceUtils().saveBoolean("enable_timer", true);
        // The timer runs in real time rather than on the paused looper, so the loop below sleeps,
        // up to 50 × 100 ms = 5 s, until the timer clears "enable_timer".
        mPlayer.startTimer(1);
        for (int i = 0; i < 50 && BTApplication.getPreferenceUtils().getBoolean("enable_timer"); i++) {
            Thread.sleep(100);
        }
        // Callbacks from the earlier play are thrown away here, so mShown.get(0) is the pause the
        // timer caused.
        mShown.clear();
        mThreads.clear();
        TestApp.settle(2);
        assertFalse(BTApplication.getPreferenceUtils().getBoolean("enable_timer"));
        assertEquals(0, mPlayer.getPlayerStatus().isPlaying);
        assertEquals("song0:0", mShown.get(0));
        // Each status callback the timer caused must have run on the main looper's thread.
        for (Thread t : mThreads) {
            assertSame(Looper.getMainLooper().getThread(), t);
        }
    }

    @Test
    public void callAndAlarmPauseAndResumeWhatWasPlaying() throws Exception {
        final List<Track> list = tracks(2);
        command(() -> mPlayer.play(list, 0));
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback, and going back to idle resumes it.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        TestApp.settle(1);
        assertEquals(0, mPlayer.getPlayerStatus().isPlaying);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        TestApp.settle(1);
        assertEquals(1, mPlayer.getPlayerStatus().isPlaying);

        // The clock app's alarm-alert broadcast pauses playback, and its alarm-done broadcast
        // resumes it.
        mApp.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
        TestApp.settle(1);
        assertEquals(0, mPlayer.getPlayerStatus().isPlaying);
        mApp.sendBroadcast(new Intent("com.android.deskclock.ALARM_DONE"));
        TestApp.settle(1);
        assertEquals(1, mPlayer.getPlayerStatus().isPlaying);

        // what was paused before the call stays paused after it
        command(mPlayer::pause);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        // The player was already paused when the call came in, so it must not resume when the call
        // ends.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        TestApp.settle(1);
        assertEquals(0, mPlayer.getPlayerStatus().isPlaying);
    }

    private static Intent button(int action, int code) {
        // This builds a media-button intent carrying one KeyEvent, as the system sends for a
        // headset or Bluetooth key.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
    }

    private void press(int code) throws InterruptedException {
        // A press is sent as a key-down followed by a key-up, as a real key would produce.
        mApp.sendBroadcast(button(KeyEvent.ACTION_DOWN, code));
        mApp.sendBroadcast(button(KeyEvent.ACTION_UP, code));
        idleExecutor();
    }

    private static MediaMetadataCompat metadata(MediaSessionCompat session) {
        // This reads the session's private mImpl.mMetadata by reflection, so it depends on the
        // support library's internal field names.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
    }

    @Test
    public void mediaButtonsAndSessionDriveThePlayer() throws Exception {
        PackageManager pm = mApp.getPackageManager();
        // The media-button receiver must be enabled for the system to deliver these broadcasts.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(mApp, MediaButtonReceiver.class)));
        final List<Track> list = tracks(3);
        // Track 1 has no singer, so its metadata falls back to the fixed artist checked below.
        list.get(1).singer = "";
        command(() -> mPlayer.play(list, 0));
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(src(1), source());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(src(0), source());
        // PLAY_PAUSE toggles from playing to paused; PLAY and PAUSE then set each state directly.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(0, mPlayer.getPlayerStatus().isPlaying);
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(1, mPlayer.getPlayerStatus().isPlaying);
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(0, mPlayer.getPlayerStatus().isPlaying);

        // the lock-screen session routes the same keys and shows the current track
        Object wrapper = ReflectionHelpers.getField(mPlayer, "mediaSessionWrapper");
        MediaSessionCompat session = ReflectionHelpers.getField(wrapper, "mediaSessionCompat");
        MediaSessionCompat.Callback callback = ReflectionHelpers.getField(wrapper, "mediaSessionCallback");
        assertTrue(session.isActive());
        // Only a key-down is sent here; the callback returns true and the player moves to the next
        // track.
        assertTrue(callback.onMediaButtonEvent(button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        idleExecutor();
        assertEquals(src(1), source());
        MediaMetadataCompat meta = metadata(session);
        assertEquals("song1", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("贝瓦网", meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // The duration comes from the track's "60000" string.
        assertEquals(60000, meta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertNotNull(meta.getBitmap(MediaMetadataCompat.METADATA_KEY_ART));
        // the state it shows still offers the transport actions to controllers
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        // The mask checks only that these five actions are offered; the session may offer others
        // as well.
        assertEquals(actions, session.getController().getPlaybackState().getActions() & actions);

        // the older systems' service passes the track it is started with to its session
        Intent update = new Intent(mApp, MediaSessionUpdateService.class).putExtra("track", list.get(2))
                .putExtra("isPlaying", 1).putExtra("currentTime", 5000);
        // The service is started with track 2 and a playing state, and its own session shows track
        // 2's title.
        MediaSessionUpdateService service = Robolectric.buildService(MediaSessionUpdateService.class, update).create().startCommand(0, 1).get();
        Object serviceWrapper = ReflectionHelpers.getField(service, "mediaSessionWrapper");
        MediaSessionCompat serviceSession = ReflectionHelpers.getField(serviceWrapper, "mediaSessionCompat");
        assertEquals("song2", metadata(serviceSession).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // restarted by the system without an intent, or started without a track, it keeps showing it
        service.onStartCommand(null, 0, 2);
        service.onStartCommand(new Intent(mApp, MediaSessionUpdateService.class), 0, 3);
        assertEquals("song2", metadata(serviceSession).getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        // after "clear playlist" a button finds nothing to play
        command(mPlayer::clearPlaylist);
        // With an empty list, next and previous find nothing, both neighbours are null, and
        // skipToPosition(0) starts nothing.
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(mPlayer.getPlayerList().isEmpty());
        assertNull(mPlayer.getPlayerList().getPrevTrack());
        assertNull(mPlayer.getPlayerList().getNextTrack());
        command(() -> mPlayer.skipToPosition(0));
        assertEquals(0, mPlayer.getPlayerStatus().isPlaying);
    }

    @Test
    public void chatClipPlaysToItsEndAndABadClipIsDropped() throws Exception {
        final List<String> events = new ArrayList<>();
        ChatMsgPlayer.OnChatPlayerListener lis = new ChatMsgPlayer.OnChatPlayerListener() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onComplete() { events.add("complete"); }
            @Override public void onError() { events.add("error"); }
        };
        String clip = "/sdcard/chat/1.mp3";
        // The clip is registered as 3000 ms long, well inside the 61 s the looper is advanced
        // below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
        assertFalse(mPlayer.isChatMsgPlaying());
        // The first play happens before the listener is added, so only the second play's start and
        // complete are recorded.
        mPlayer.playChatMsg(clip);
        assertTrue(mPlayer.isChatMsgPlaying());
        mPlayer.addOnChatPlayerListener(lis);
        mPlayer.playChatMsg(clip);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(mPlayer.isChatMsgPlaying());
        assertEquals("[start, complete]", events.toString());

        mPlayer.playChatMsg(clip);
        // Stopping mid-clip clears the playing flag straight away.
        mPlayer.stopChatMsg();
        assertFalse(mPlayer.isChatMsgPlaying());

        // a clip that cannot be opened (as on a device: IOException) plays nothing and reports the error
        String gone = "/sdcard/chat/gone.mp3";
        // Opening this clip throws an IOException, so nothing plays and the only event is error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new java.io.IOException("gone"));
        events.clear();
        mPlayer.playChatMsg(gone);
        assertFalse(mPlayer.isChatMsgPlaying());
        assertEquals("[error]", events.toString());
    }

    @Test
    public void volumePanelSetsTheMusicVolumeAndShowsItWhenOpenedAgain() {
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // The music stream is set to 9 out of a maximum of 15.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // opening it shows the music volume (9 of 15) and leaves it as it is
        SeekBar bar = new TtVoiceSetPopupWindow(activity).getContentView().findViewById(R.id.sb_progress);
        // The bar shows volume × 100 / max, so 9 × 100 / 15 = 60.
        assertEquals(60, bar.getProgress());
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bar.setProgress(20);
        // Setting the bar to 20 sets the stream to 20 × 15 / 100 = 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bar = new TtVoiceSetPopupWindow(activity).getContentView().findViewById(R.id.sb_progress);
        // Reopening the panel reads the stream again: 3 × 100 / 15 = 20.
        assertEquals(20, bar.getProgress());
    }
}
