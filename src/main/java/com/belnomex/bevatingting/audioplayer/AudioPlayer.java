/*
 * Singleton that sends every playback command either to a local media player or, while an MPD
 * server connection is open, to that server, and keeps one shared PlayerList and MediaStatus that
 * both paths update. Each command checks mMpdPlayer.isConnected() at call time. In local mode it
 * plays the downloaded file path, or the track's mp3Url when there is none. In MPD mode it sends
 * commands and then asks for status; the replies arrive in onMpdListener.onResponse and are copied
 * back into playerList and playerStatus. Status changes go to registered listeners and to a media
 * session or update service, recent plays are recorded on a background executor, and phone rings,
 * alarms and a sleep timer can pause playback.
 */
package com.belnomex.bevatingting.audioplayer;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.activity.DownloadActivity;
import com.belnomex.bevatingting.activity.SettingsActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.device.BevaDevice;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.beans.media.Tracks;
import com.belnomex.bevatingting.database.TtDBHelper;
import com.belnomex.bevatingting.http.TtDataUtils;
import com.belnomex.bevatingting.service.MediaSessionUpdateService;
import com.gy.utils.alarm.AlarmUtils;
import com.gy.utils.audio.mediaplayer.MediaPlayerUtils;
import com.gy.utils.audio.mediaplayer.MediaStatus;
import com.gy.utils.audio.mediaplayer.OnMediaListener;
import com.gy.utils.audio.mpd.MpdConsts;
import com.gy.utils.audio.mpd.MpdPlayerUtils;
import com.gy.utils.audio.mpd.OnMpdListener;
import com.gy.utils.audio.mpd.beans.MPDStatus;
import com.gy.utils.audio.mpd.beans.Music;
import com.gy.utils.http.HttpUtils;
import com.gy.utils.http.OnRequestListener;
import com.gy.utils.log.LogUtils;
import com.gy.utils.phone.PhoneUtils;
import com.gy.utils.string.StringUtils;
import com.gy.utils.timer.SecCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AudioPlayer {


    /**
     * Callback for cacheMpdTracks. onCacheOk is called when there is nothing to fetch, and from
     * both the success and the error handler of the track request.
     */
    public interface OnMpdTrackInfoCacheListener{
        void onCacheOk();
    }

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AudioPlayer mInstance;

    private MediaPlayerUtils mMediaPlayer;
    private MpdPlayerUtils mMpdPlayer;

    /**
     * Latest reply to the MPD "status" command. mpdStatus2LocalStatus reads it together with
     * mpdPlayingList.
     */
    private MPDStatus mpdStatus;
    /**
     * Server queue from the "playlistid" reply. After mpdCurrentPlaylist2Local runs, index i here
     * matches index i in playerList, and seek relies on that.
     */
    private List<Music> mpdPlayingList;
    /**
     * Stored server playlists, keyed by the first argument parsed from each "listplaylistinfo"
     * command. Created on the first reply.
     */
    private HashMap<String, List<Music>> mpdPlaylists;
    /**
     * All file names from the "listall" reply. mpdPlay uses it to prefer server files, and
     * cacheMpdTracks uses it to find uncached ids.
     */
    private List<String> mpdAllFiles;

    /**
     * The single track list shown to listeners in both modes. play and the constructor's restore
     * task change it under its own monitor.
     */
    private PlayerList playerList;
    private MediaStatus playerStatus;

    private MediaSessionWrapper mediaSessionWrapper;

    /**
     * When false, local-mode commands that would start a new track return early. The MPD branches
     * of prev, next and skipToPosition do not check it.
     */
    private boolean enable = true;

    public void enableMediaPlayer(boolean enable) {
        this.enable = enable;
        // Disabling also stops whichever backend is active at the time.
        if (!enable) {
            stop();
        }
    }

    public static AudioPlayer getInstance() {
        if (mInstance == null) {
            mInstance = new AudioPlayer();
        }
        return mInstance;
    }

    private List<OnAudioPlayerListener> onAudioPlayerListeners;

    /**
     * The list is created on the first add. The contains check drops a listener already
     * registered, so each one is notified once per event, in the order it was added.
     */
    public void addOnAudioPlayerListener(OnAudioPlayerListener lis) {

        if (onAudioPlayerListeners == null) {
            onAudioPlayerListeners = new ArrayList<OnAudioPlayerListener>();
        }
        if (!onAudioPlayerListeners.contains(lis)) {
            onAudioPlayerListeners.add(lis);
        }
    }

    public void removeOnAudioPlayerListener(OnAudioPlayerListener lis) {

        if (onAudioPlayerListeners != null
                && onAudioPlayerListeners.contains(lis)) {
            onAudioPlayerListeners.remove(lis);
        }
    }

    /**
     * Every local player event first copies the reported status into the shared playerStatus, and
     * only then notifies, so listeners read the new values.
     */
    private OnMediaListener onMediaListener = new OnMediaListener() {

        @Override public void onPlay(MediaStatus playerStatus) {
            AudioPlayer.this.playerStatus.update(playerStatus);
            onStatusChanged();
        }

        @Override public void onPause(MediaStatus playerStatus) {
            AudioPlayer.this.playerStatus.update(playerStatus);
            onStatusChanged();
        }

        @Override public void onStop(MediaStatus playerStatus) {
            AudioPlayer.this.playerStatus.update(playerStatus);
            onStatusChanged();
        }

        @Override public void onSeek(MediaStatus playerStatus) {
            AudioPlayer.this.playerStatus.update(playerStatus);
            onStatusChanged();
        }

        // When a track finishes, autoNext chooses the next track by play mode. A null result ends
        // playback there.
        @Override public void onCompelete(MediaStatus playerStatus) {
            AudioPlayer.this.playerStatus.update(playerStatus);
            onStatusChanged();
            Track track = playerList.autoNext();
            if (track != null) {
                // The next track starts only if the device is not on mobile data, or the
                // "use_mobile_net" preference allows it, or MPD is connected, or the track is
                // already downloaded. For example, on mobile data with the preference off and the
                // track not downloaded, nothing plays and the list stays on the new position.
                if (!BTApplication.getWifiUtils().isUseMobileNet() ||
                        BTApplication.getPreferenceUtils().getBoolean("use_mobile_net") ||
                        BTApplication.getAudioPlayer().isMpdConnected() ||
                        BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(track))) {
                    // A finished download's local path is used first. An empty result falls back
                    // to the stream url.
                    String url = BTApplication.getDownloadManager().getFinishedLocalPath(DownloadActivity.getDownloadBean(track));
                    if (TextUtils.isEmpty(url)) {
                        url = track.mp3Url;
                    }
                    mMediaPlayer.play(url);
                    // The recent-play row and the play-count event are written off the calling
                    // thread. The task reads the current track again when it runs.
                    BTApplication.getExecutorService().execute(new Runnable() {
                        @Override
                        public void run() {
                            Track track = playerList.getCurrentTrack();
                            if (track == null) {
                                return;
                            }
                            BTApplication.getDBHelper().insertOrReplace("Table_RecentPlay_Tracks", track);
                            Analytics.onEvent(BTApplication.getApplication(), "bb3_track_playCount", new String[]{"name"}, new String[]{track.name});
                        }
                    });
                }

            }
        }

        // An error advances like a completion, with the same network conditions. The
        // "bb3_play_error" event is sent only when a next track is actually started.
        @Override public void onError(MediaStatus playerStatus, String errorMsg) {
            AudioPlayer.this.playerStatus.update(playerStatus);
            onStatusChanged();
            Track track = playerList.autoNext();
            if (track != null) {
                if (!BTApplication.getWifiUtils().isUseMobileNet() ||
                        BTApplication.getPreferenceUtils().getBoolean("use_mobile_net") ||
                        BTApplication.getAudioPlayer().isMpdConnected() ||
                        BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(track))) {
                    String url = BTApplication.getDownloadManager().getFinishedLocalPath(DownloadActivity.getDownloadBean(track));
                    if (TextUtils.isEmpty(url)) {
                        url = track.mp3Url;
                    }
                    mMediaPlayer.play(url);
                    BTApplication.getExecutorService().execute(new Runnable() {
                        @Override
                        public void run() {
                            Track track = playerList.getCurrentTrack();
                            if (track == null) {
                                return;
                            }
                            BTApplication.getDBHelper().insertOrReplace("Table_RecentPlay_Tracks", track);
                            Analytics.onEvent(BTApplication.getApplication(), "bb3_track_playCount", new String[]{"name"}, new String[]{track.name});
                        }
                    });
                    // The track here is the one autoNext returned, so the event names the track
                    // being started, not the one that failed.
                    Analytics.onEvent(BTApplication.getApplication(), "bb3_play_error", new String[]{"name"}, new String[]{track.name + ""});
                }

            }
        }
    };

    /**
     * Registered in connectMpd and removed in disConnectMpd, so these callbacks only arrive while
     * a connection is wanted.
     */
    private OnMpdListener onMpdListener = new OnMpdListener() {
        @Override public void onConnectSuccess(String ip) {

            // Local playback stops so the phone and the server do not play at the same time.
            mMediaPlayer.stop();

            if (onAudioPlayerListeners != null) {
                for (OnAudioPlayerListener lis : onAudioPlayerListeners) {
                    lis.onMpdConnectSuccess(ip);
                }
            }
            // Asks for the queue, status, file list and stored playlists. Each reply comes back
            // through onResponse.
            syncMpdData();
        }

        @Override public void onConnectFail(String ip) {
            // While connected, status replies overwrite playerList's play mode. On failure the
            // user's saved mode is read back from preferences.
            playerList.setPlayMode(BTApplication.getPreferenceUtils().getInt("PlayMode"));
            if (onAudioPlayerListeners != null) {
                for (OnAudioPlayerListener lis : onAudioPlayerListeners) {
                    lis.onMpdConnectFail(ip);
                }
            }
        }

        @Override public void onReconnect(String ip) {
            if (onAudioPlayerListeners != null) {
                for (OnAudioPlayerListener lis : onAudioPlayerListeners) {
                    lis.onReconnectMpd(ip);
                }
            }
        }

        // Replies are dispatched by command text. Most commands are compared exactly after
        // trimming, but listplaylistinfo uses contains because its command carries a playlist
        // argument.
        @Override
        public void onResponse(String cmd, Object data) {
            if (cmd.trim().equals("status")) {
                mpdStatus = (MPDStatus) data;
                // Copies server volume, times, playing state, current position and mode into the
                // local mirror.
                mpdStatus2LocalStatus();
            } else if (cmd.trim().equals("listall")) {
                mpdAllFiles = (List<String>) data;
                // A null listener fetches metadata for uncached files without any follow-up.
                cacheMpdTracks(null);
            } else if (cmd.trim().equals("playlistid")) {
                mpdPlayingList = (List<Music>) data;
                // Rebuilds playerList from the server queue and may then fill in track details.
                mpdCurrentPlaylist2Local();

            } else if (cmd.trim().contains("listplaylistinfo")) {
                if (mpdPlaylists == null) {
                    mpdPlaylists = new HashMap<>();
                }
                String[] args = MpdConsts.getArgsFromCommand(cmd);
                // A later reply for the same first argument replaces the earlier list.
                mpdPlaylists.put(args[0], (List<Music>) data);
            } else if (cmd.trim().equals("idle")) {
                // Only the first changed subsystem in the idle reply is looked at. An empty list
                // leaves type as "", which matches no branch, and names other than player, output
                // or playlist are ignored.
                LogUtils.d("yue.gan.player", "idle ：" + data);
                if (data != null) {
                    List<String> list = (List<String>) data;
                    String type = "";
                    if (list.size() > 0) {
                        type = list.get(0);

                    }
                    if (type.contains("player")) {
                        mMpdPlayer.getStatus();
                    } else if (type.contains("output") || type.contains("playlist")) {
                        // The queue is requested before the status, so a new queue can be mirrored
                        // for the status reply to index into.
                        mMpdPlayer.getCurrentPlayList();
                        mMpdPlayer.getStatus();
                    }
                }
            }
        }
    };

    /**
     * Sleep timer. Once the counter value reaches timerTime, playback pauses, the "enable_timer"
     * preference is cleared and the listener is removed under the same key startTimer used.
     */
    private SecCounter.OnTimeListener onTimeListener = new SecCounter.OnTimeListener() {
        @Override
        public void onTime(long sec) {
            if (sec >= timerTime) {
                pause();
                BTApplication.getPreferenceUtils().saveBoolean("enable_timer", false);
                SecCounter.getInstance().removeOnTimeListener(SettingsActivity.class.getSimpleName());
                LogUtils.d("yue.gan", "time up");
            }
        }
    };

    /**
     * API 21 and above goes through the media session wrapper. API 14 to 20 starts
     * MediaSessionUpdateService with the track, isPlaying and currentTime, but only when there is
     * a current track. Below 14 only the listeners are told.
     */
    private void onStatusChanged() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSessionWrapper.updateControllClientData(playerList, playerStatus);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (playerList.getCurrentTrack() != null) {
                Intent intent = new Intent(BTApplication.getApplication(), MediaSessionUpdateService.class);
                intent.putExtra("track", playerList.getCurrentTrack());
                intent.putExtra("isPlaying", playerStatus.isPlaying);
                intent.putExtra("currentTime", playerStatus.currentTime);
                BTApplication.getApplication().startService(intent);
            }

        }

        if (onAudioPlayerListeners != null) {
            for (OnAudioPlayerListener lis : onAudioPlayerListeners) {
                lis.onStatusChanged(playerList, playerStatus);
            }
        }
    }

    /**
     * Notifies listeners only. It does not update the media session, unlike onStatusChanged.
     */
    private void onPlaylistChanged() {
        if (onAudioPlayerListeners != null) {
            for (OnAudioPlayerListener lis : onAudioPlayerListeners) {
                lis.onPlaylistChanged(playerList, playerStatus);
            }
        }
    }


    /**
     * Registers the local player listener, applies the saved play mode, and hooks phone and alarm
     * events so calls and alarms can pause playback. It then restores the recent-play list in the
     * background.
     */
    private AudioPlayer() {
        mMediaPlayer = MediaPlayerUtils.getInstance(BTApplication.getApplication());
        mMediaPlayer.addOnMediaListener(onMediaListener);
        mMpdPlayer = MpdPlayerUtils.getInstance();
        playerList = new PlayerList();
        playerList.setPlayMode(BTApplication.getPreferenceUtils().getInt("PlayMode"));
        playerStatus = new MediaStatus();
        mediaSessionWrapper = new MediaSessionWrapper();

        PhoneUtils.getInstance(BTApplication.getApplication()).addOnPhoneStateListener(onPhoneStateListener);
        AlarmUtils.getInstance(BTApplication.getApplication()).addOnAlarmStateListener(onAlarmStateListener);
        BTApplication.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                TtDBHelper dbHelper = BTApplication.getDBHelper();
                List<Track> list = dbHelper.query(Track.class,
                        "select * from Table_RecentPlay_Tracks",
                        null);
                if (list != null && list.size() > 0) {
                    // Reverses the row order returned by the unordered query before trimming, so
                    // the rows kept are the first twenty after reversal.
                    Collections.reverse(list);
                    // keep only the 20 most recent tracks
                    if (list.size() > 20) {
                        // Example: with 25 rows, indices 20 to 24 are deleted from the table by
                        // id, so five rows go.
                        for (int i = 20; i < list.size(); i++) {
                            dbHelper.delete("Table_RecentPlay_Tracks", "id=?", new String[]{list.get(i).id});
                        }

                        // subList is a view over the reversed list, which holds the first 20
                        // entries.
                        list = list.subList(0, 20);
                    }
                }
                // list may be null or empty here when nothing was stored. A list the user started
                // meanwhile is kept.
                synchronized (playerList) {
                    if (playerList.getAllTracks() == null || playerList.getAllTracks().isEmpty()) {
                        playerList.setTracks(list);
                        // The restored list is positioned at its first track but not played.
                        playerList.setCurrentPos(0);
                    }
                }
            }
        });
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public MediaStatus getPlayerStatus() {
        return playerStatus;
    }

    /**
     * In MPD mode this only sends a status request, and the result arrives later through
     * onResponse. In local mode the local player is asked to refresh its status.
     */
    public void updatePlayerStatus() {
        if (isMpdConnected()) {
            mMpdPlayer.getStatus();
        } else {
            mMediaPlayer.updateStatus();
        }
    }

    /**
     * Returns null unless MPD is connected. Otherwise it looks up devices stored under the server
     * IP and returns the first one whose saved SSID equals the current Wi-Fi SSID, or null if none
     * matches.
     */
    public BevaDevice getConnectedDevice() {
        BevaDevice cDevice = null;
        if (isMpdConnected()) {
            List<BevaDevice> cDevices = BTApplication.getDBHelper().query(BevaDevice.class, "select * from Table_Beva_Devices where deviceAddress=?", new String[]{BTApplication.getAudioPlayer().getMpdServerIp()});
            String cWifiSSid = BTApplication.getWifiUtils().getConnectedWifiSSid();
            if (cDevices != null) {
                for (BevaDevice d : cDevices) {
                    if (cWifiSSid.equals(d.deviceWifiSSid)) {
                        cDevice = d;
                        break;
                    }
                }
            }
        }
        return cDevice;
    }

    // chat msg player start
    private ChatMsgPlayer chatMsgPlayer;

    public void playChatMsg(String file) {
        if (chatMsgPlayer == null) {
            chatMsgPlayer = new ChatMsgPlayer();
        }
        chatMsgPlayer.playChatMsg(file);
    }

    public void stopChatMsg() {
        if (chatMsgPlayer != null) {
            chatMsgPlayer.stopPlayChatMsg();
        }
    }

    public boolean isChatMsgPlaying() {
        if (chatMsgPlayer != null) {
            return chatMsgPlayer.isChatMsgPlaying();
        } else {
            return false;
        }
    }

    /**
     * Creates the ChatMsgPlayer as playChatMsg does, so a listener added before the first clip
     * is kept.
     */
    public void addOnChatPlayerListener(ChatMsgPlayer.OnChatPlayerListener lis) {
        if (chatMsgPlayer == null) {
            chatMsgPlayer = new ChatMsgPlayer();
        }
        chatMsgPlayer.addOnChatPlayerListener(lis);
    }

    public void removeOnChatPlayerListener(ChatMsgPlayer.OnChatPlayerListener lis) {
        if (chatMsgPlayer != null) {
            chatMsgPlayer.removeOnChatPlayerListener(lis);

        }
    }
    // chat msg player end

    // mpd stuff
    public void connectMpd(String dstIp) {
        // The listener is added before connecting, so the connect success or failure callback is
        // received.
        mMpdPlayer.addMpdListener(onMpdListener);
        mMpdPlayer.connect(dstIp);
    }

    public void disConnectMpd() {
        mMpdPlayer.disConnect();
        // The play mode is reset from preferences because status replies may have changed it while
        // connected.
        mMpdPlayer.removeMpdListener(onMpdListener);
        playerList.setPlayMode(BTApplication.getPreferenceUtils().getInt("PlayMode"));
    }

    public boolean isMpdConnected() {
        return mMpdPlayer.isConnected();
    }

    public String getMpdServerIp() {
        return mMpdPlayer.getDstIp();
    }

    /**
     * A null or empty list, or a disabled player, changes nothing. Otherwise the list and position
     * are replaced under the playerList monitor, so the constructor's restore task cannot
     * overwrite a list the user chose.
     */
    public void play(final List<Track> list, int playPos) {
        if (list != null && list.size() > 0) {
            if (!enable) {
                return;
            }
            synchronized (playerList) {
                playerList.setTracks(list);
                playerList.setCurrentPos(playPos);
            }
            // MPD mode sends the whole list to the server. Local mode plays only the current
            // track, and later tracks are started by onMediaListener.
            if (mMpdPlayer.isConnected()) {
                mpdPlay(list, playPos);
            } else {
                Track track = playerList.getCurrentTrack();
                if (track == null) {
                    return;
                }
                String url = BTApplication.getDownloadManager().getFinishedLocalPath(DownloadActivity.getDownloadBean(track));
                if (TextUtils.isEmpty(url)) {
                    url = track.mp3Url;
                }
                mMediaPlayer.play(url);
            }
            BTApplication.getExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    // Stores metadata for the whole list, then records the current track as
                    // recently played.
                    BTApplication.getDBHelper().cacheTracks(list);
                    Track track = playerList.getCurrentTrack();
                    if (track == null) {
                        return;
                    }
                    BTApplication.getDBHelper().insertOrReplace("Table_RecentPlay_Tracks", track);
                    Analytics.onEvent(BTApplication.getApplication(), "bb3_track_playCount", new String[]{"name"}, new String[]{track.name});

                }
            });
        }
    }

    /**
     * Builds one server URI per track, in the same order as the list. A track whose id matches a
     * server file uses that file name; otherwise its stream url is used with "?id=" and the id
     * appended. mpdCurrentPlaylist2Local later strips those query parameters to match the url
     * again.
     */
    private void mpdPlay(List<Track> list, int playPos) {
        List<String> mpdList = new ArrayList<String>();
        if (mpdAllFiles != null) {
            // Ids are derived once here, so the inner loop only compares strings. The cost is
            // still tracks times files.
            List<String> ids = new ArrayList<>();
            for (String f : mpdAllFiles) {
                ids.add(Music.getId(f));
            }
            // prefer files already stored on the device, fall back to the stream url
            for (Track t : list) {
                boolean have = false;
                for (String id : ids) {
                    if (t.id.equals(id)) {
                        have = true;
                        mpdList.add(Music.id2FileName(id));
                        break;
                    }
                }
                if (!have) {
                    mpdList.add(t.mp3Url + "?id=" + t.id);
                }
            }
        } else {
            for (Track t : list) {
                mpdList.add(t.mp3Url + "?id=" + t.id);
            }
        }
        // After play, the queue and status are requested so onResponse can rebuild the local
        // mirror from the server.
        mMpdPlayer.play(mpdList, playPos);
        mMpdPlayer.getCurrentPlayList();
        mMpdPlayer.getStatus();
    }

    /**
     * In MPD mode the server moves, and playerList's position changes only when the status reply
     * arrives. The background task therefore reads whatever position is current when it runs.
     */
    public void prev() {
        if (mMpdPlayer.isConnected()) {
            mMpdPlayer.prev();
            mMpdPlayer.getStatus();
        } else {
            // playerList.prev moves the position before the enable check, so a disabled player
            // still changes position without playing.
            Track track = playerList.prev();
            if (track == null) {
                return;
            }
            if (!enable) {
                return;
            }
            String url = BTApplication.getDownloadManager().getFinishedLocalPath(DownloadActivity.getDownloadBean(track));
            if (TextUtils.isEmpty(url)) {
                url = track.mp3Url;
            }
            mMediaPlayer.play(url);
        }
        BTApplication.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                Track track = playerList.getCurrentTrack();
                if (track == null) {
                    return;
                }
                BTApplication.getDBHelper().insertOrReplace("Table_RecentPlay_Tracks", track);
                Analytics.onEvent(BTApplication.getApplication(), "bb3_track_playCount", new String[]{"name"}, new String[]{track.name});

            }
        });
    }

    /**
     * Same flow as prev, but moving forward. The MPD branch does not check enable.
     */
    public void next() {
        if (mMpdPlayer.isConnected()) {
            mMpdPlayer.next();
            mMpdPlayer.getStatus();
        } else {
            Track track = playerList.next();
            if (track == null) {
                return;
            }
            if (!enable) {
                return;
            }
            String url = BTApplication.getDownloadManager().getFinishedLocalPath(DownloadActivity.getDownloadBean(track));
            if (TextUtils.isEmpty(url)) {
                url = track.mp3Url;
            }
            mMediaPlayer.play(url);
        }
        BTApplication.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                Track track = playerList.getCurrentTrack();
                if (track == null) {
                    return;
                }
                BTApplication.getDBHelper().insertOrReplace("Table_RecentPlay_Tracks", track);
                Analytics.onEvent(BTApplication.getApplication(), "bb3_track_playCount", new String[]{"name"}, new String[]{track.name});
            }
        });
    }

    /**
     * The position refers to the shared list, which matches the server queue order in MPD mode. A
     * null result from skipTo stops before anything plays.
     */
    public void skipToPosition(int position) {
        if (mMpdPlayer.isConnected()) {
            mMpdPlayer.skipToPosition(position);
            mMpdPlayer.getStatus();
        } else {

            Track track = playerList.skipTo(position);
            if (track == null) {
                return;
            }
            if (!enable) {
                return;
            }
            String url = BTApplication.getDownloadManager().getFinishedLocalPath(DownloadActivity.getDownloadBean(track));
            if (TextUtils.isEmpty(url)) {
                url = track.mp3Url;
            }
            mMediaPlayer.play(url);
        }
        BTApplication.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                Track track = playerList.getCurrentTrack();
                if (track == null) {
                    return;
                }

                BTApplication.getDBHelper().insertOrReplace("Table_RecentPlay_Tracks", track);
                Analytics.onEvent(BTApplication.getApplication(), "bb3_track_playCount", new String[]{"name"}, new String[]{track.name});

            }
        });
    }

    /**
     * In MPD mode the server removes the entry, and the queue and status are fetched again to
     * refresh the mirror.
     */
    public void removeFromCurrentPlaylist(int position) {
        if (mMpdPlayer.isConnected()) {
            mMpdPlayer.removeFromCurrentPlaylistByPos(position);
            mMpdPlayer.getCurrentPlayList();
            mMpdPlayer.getStatus();
        } else {
            // Whether the removed entry was the current one is checked before remove, because
            // removing shifts later positions.
            boolean isCurrent = position == playerList.getCurrentPos();
            playerList.remove(position);
            // Only removing the current track starts playback, of whatever playerList now reports
            // as current. Listeners are notified only in that case.
            if (isCurrent) {
                Track track = playerList.getCurrentTrack();
                if (track == null) {
                    return;
                }
                if (!enable) {
                    return;
                }
                String url = BTApplication.getDownloadManager().getFinishedLocalPath(DownloadActivity.getDownloadBean(track));
                if (TextUtils.isEmpty(url)) {
                    url = track.mp3Url;
                }
                mMediaPlayer.play(url);
                onStatusChanged();
            }

        }
    }

    public void setPlayMode(int mode) {
        if (mMpdPlayer.isConnected()) {
            // Random sets random only. RepeatSingle sets single and repeat. Any other mode sets
            // repeat only. mpdStatus2LocalStatus reads the same flags back into a mode.
            if (mode == AudioPlayerConsts.PlayMode.Random) {
                mMpdPlayer.random(true);
                mMpdPlayer.single(false);
                mMpdPlayer.repeat(false);
            } else if (mode == AudioPlayerConsts.PlayMode.RepeatSingle) {
                mMpdPlayer.random(false);
                mMpdPlayer.single(true);
                mMpdPlayer.repeat(true);
            } else {
                mMpdPlayer.random(false);
                mMpdPlayer.single(false);
                mMpdPlayer.repeat(true);
            }
            mMpdPlayer.getStatus();
        } else {
            playerList.setPlayMode(mode);
        }
        // In MPD mode this sends a second status request after the one above.
        updatePlayerStatus();
    }

    public void clearPlaylist() {
        if (mMpdPlayer.isConnected()) {
            mMpdPlayer.clearPlaylist();
            mMpdPlayer.getStatus();
        } else {
            mMediaPlayer.stop();
        }
        // The local list is cleared in both modes. isPlaying is set to 0 and listeners are told
        // right away, without waiting for a player callback.
        playerList.clear();
        playerStatus.isPlaying = 0;
        onStatusChanged();
    }

    /**
     * Resumes or pauses the loaded item without picking a track. Neither method checks enable.
     */
    public void pause() {
        if (mMpdPlayer.isConnected()) {
            mMpdPlayer.pause();
        } else {
            mMediaPlayer.pauseOnly();
        }
    }

    public void play() {
        if (mMpdPlayer.isConnected()) {
            mMpdPlayer.play();
        } else {
            mMediaPlayer.playOnly();
        }
    }

    public void playOrPause() {
        if (mMpdPlayer.isConnected()) {
            // The decision uses the cached playerStatus, where 0 means not playing. If the cache
            // is stale, the opposite action is sent.
            if (playerStatus.isPlaying == 0) {
                mMpdPlayer.play();
            } else {
                mMpdPlayer.pause();
            }
            mMpdPlayer.getStatus();
        } else {
            // While disabled, only a call made during playback, which pauses, gets through.
            if (playerStatus.isPlaying == 0 && !enable) {
                return;
            }
            Track track = playerList.getCurrentTrack();
            if (track == null) {
                return;
            }
            String url = BTApplication.getDownloadManager().getFinishedLocalPath(DownloadActivity.getDownloadBean(track));
            if (TextUtils.isEmpty(url)) {
                url = track.mp3Url;
            }
            mMediaPlayer.playOrPause(url);
        }
    }

    public void stop() {
        if (mMpdPlayer.isConnected()) {
            mMpdPlayer.stop();
            mMpdPlayer.getStatus();
        } else {
            mMediaPlayer.stop();
        }

    }

    /**
     * msec is cut to whole seconds by integer division, for example 90500 becomes 90. The server
     * entry is taken from mpdPlayingList at playerList's current position, and nothing is sent
     * when that position is outside the queue.
     */
    public void seek(int msec) {
        if (mMpdPlayer.isConnected()) {
            if (mpdPlayingList != null && playerList.getCurrentPos() < mpdPlayingList.size()) {
                Music music = mpdPlayingList.get(playerList.getCurrentPos());
                mMpdPlayer.seek(music.pos, msec / 1000);
                mMpdPlayer.getStatus();
            }
        } else {
            // While disabled, seeking is allowed only during playback.
            if (playerStatus.isPlaying == 0 && !enable) {
                return;
            }
            mMediaPlayer.seek(msec);
        }
    }

    public void setVolume(int volume) {
        if (mMpdPlayer.isConnected()) {
            mMpdPlayer.setVolume(volume);
        } else {
            mMediaPlayer.setVolume(volume);
        }
    }

    /**
     * Fetches stored playlists named "0" through "8", nine requests in all, along with the queue,
     * status and full file list.
     */
    private void syncMpdData() {
        if (mMpdPlayer.isConnected()) {
            mMpdPlayer.getCurrentPlayList();
            mMpdPlayer.getStatus();
            mMpdPlayer.getAllFiles();
            mMpdPlayer.getPlaylist("0");
            mMpdPlayer.getPlaylist("1");
            mMpdPlayer.getPlaylist("2");
            mMpdPlayer.getPlaylist("3");
            mMpdPlayer.getPlaylist("4");
            mMpdPlayer.getPlaylist("5");
            mMpdPlayer.getPlaylist("6");
            mMpdPlayer.getPlaylist("7");
            mMpdPlayer.getPlaylist("8");
        }
    }

    /**
     * Until the queue is known, a status reply cannot be mapped to a position, so both the queue
     * and the status are requested again instead.
     */
    private void mpdStatus2LocalStatus() {
        if (mpdPlayingList != null) {
            playerStatus.volume = mpdStatus.getVolume();
            // The (int) cast applies to the getter's result before multiplying, so the value is
            // whole seconds turned into milliseconds.
            playerStatus.duration = (int) mpdStatus.getTotalTime() * 1000;
            playerStatus.currentTime = (int) mpdStatus.getElapsedTime() * 1000;
            playerStatus.isPlaying = mpdStatus.getState().contains("play") ? 1 : 0;
            // The current position is the first queue entry whose mpdId equals the status songId.
            // If none matches, the previous position stays.
            for (int i = 0; i < mpdPlayingList.size(); i++) {
                Music music = mpdPlayingList.get(i);
                if (music.mpdId == mpdStatus.getSongId()) {
                    playerList.setCurrentPos(i);
                    break;
                }
            }

            // Random takes priority. Single together with repeat gives RepeatSingle. Every other
            // combination, including single without repeat, becomes RepeatAll.
            if (mpdStatus.isRandom()) {
                playerList.setPlayMode(AudioPlayerConsts.PlayMode.Random);
            } else if (mpdStatus.isSingle() && mpdStatus.isRepeat() && !mpdStatus.isRandom()) {
                playerList.setPlayMode(AudioPlayerConsts.PlayMode.RepeatSingle);
            } else {
                playerList.setPlayMode(AudioPlayerConsts.PlayMode.RepeatAll);
            }
            LogUtils.d("yue.gan.player", "playerStatus ：" + playerStatus);
            onStatusChanged();
        } else {
            mMpdPlayer.getCurrentPlayList();
            mMpdPlayer.getStatus();
        }
    }

    /**
     * Rebuilds playerList in server queue order. Existing Track objects are reused when their id
     * matches, or when their mp3Url equals a stream entry's url without query parameters. Other
     * entries get a placeholder with the id, url and duration known from the server.
     */
    private void mpdCurrentPlaylist2Local() {
        List<Track> currentTracks = playerList.getAllTracks();
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < mpdPlayingList.size(); i++) {
            Music music = mpdPlayingList.get(i);
            String id = Music.getId(music.file);
            String url = null;
            if (music.isStream()) {
                url = HttpUtils.removeGetParams(music.file);
            }
            Track track = null;
            if (currentTracks != null) {
                for (Track t : currentTracks) {
                    if (t.id.equals(id) || (!TextUtils.isEmpty(url) && url.equals(t.mp3Url))) {
                        track = t;
                        break;
                    }
                }
                if (track != null) {
                    tracks.add(track);
                    continue;
                }
            }
            track = new Track();
            if (!TextUtils.isEmpty(id)) {
                track.id = id;
            }
            if (!TextUtils.isEmpty(url)) {
                track.mp3Url = url;
            }
            track.duration = music.time + "";
            tracks.add(track);
        }
        // This does not call onPlaylistChanged itself. Listeners hear of the new list through
        // syncCurrentPlaylistTrackInfo's callback, which only runs when some track is incomplete.
        playerList.setTracks(tracks);
        syncCurrentPlaylistTrackInfo();
    }

    /**
     * Does nothing on an empty list or when every track reports complete info. Otherwise it makes
     * sure metadata is cached, then swaps incomplete entries for cached ones.
     */
    public void syncCurrentPlaylistTrackInfo() {
        if (playerList.isEmpty()) {
            return;
        }
        boolean sync = false;
        for (Track t : playerList.getAllTracks()) {
            if (!t.isTrackInfoComplete()) {
                sync = true;
                break;
            }
        }
        if (sync) {
            BTApplication.getAudioPlayer().cacheMpdTracks(new OnMpdTrackInfoCacheListener() {
                @Override public void onCacheOk() {
                    // Builds one placeholder per non-empty id. For example, ids 11 and 12 give
                    // "select * from Table_Cached_Tracks where id in (?,?)" with arguments
                    // ["11","12"].
                    StringBuilder stringBuilder = new StringBuilder();
                    List<String> idArgs = new ArrayList<>();
                    stringBuilder.append("select * from ");
                    stringBuilder.append("Table_Cached_Tracks");
                    stringBuilder.append(" where id in (");
                    for (Track track : playerList.getAllTracks()) {
                        if (!TextUtils.isEmpty(track.id)) {
                            stringBuilder.append("?");
                            stringBuilder.append(",");
                            idArgs.add(track.id);
                        }
                    }
                    // Removes the trailing comma. deletePos is -1 when no placeholder was added,
                    // so nothing is deleted then.
                    int deletePos = stringBuilder.lastIndexOf(",");
                    if (deletePos > 0) {
                        stringBuilder.deleteCharAt(deletePos);
                    }
                    stringBuilder.append(")");
                    List<Track> tracks = BTApplication.getDBHelper().query(Track.class,
                            stringBuilder.toString(),
                            idArgs.toArray(new String[idArgs.size()]));
                    // Each cached row replaces the first list entry with the same id. A later
                    // duplicate of that id is left as it was.
                    for (Track t : tracks) {
                        for (int i = 0; i < playerList.getAllTracks().size(); i++) {
                            Track track = playerList.getAllTracks().get(i);
                            if (t.id.equals(track.id)) {
                                playerList.setTrack(i, t);
                                break;
                            }
                        }
                    }
                    onPlaylistChanged();
                }
            });
        }
    }

    /**
     * Gathers numeric ids from all server files, and from streamed entries in the current queue,
     * that are not yet in Table_Cached_Tracks. It requests them in one call and caches the reply.
     * An id found in both sources is added twice.
     */
    private void cacheMpdTracks(final OnMpdTrackInfoCacheListener lis) {
        List<String> ids = new ArrayList<>();
        TtDBHelper dbHelper = BTApplication.getDBHelper();
        if (mpdAllFiles != null) {
            for (String file : mpdAllFiles) {
                String id = Music.getId(file);
                // One existence query runs per file on the calling thread.
                if (StringUtils.isNumeric(id) && !dbHelper.isExist("Table_Cached_Tracks",
                        "id=?",
                        new String[]{id})) {
                    ids.add(id);
                }
            }
        }

        if (mpdPlayingList != null) {
            for (Music music : mpdPlayingList) {
                if (music.isStream()) {
                    String id = Music.getId(music.file);
                    if (!TextUtils.isEmpty(id) && StringUtils.isNumeric(id) && !dbHelper.isExist("Table_Cached_Tracks",
                            "id=?",
                            new String[]{id})) {
                        ids.add(id);
                    }
                }
            }
        }

        if (ids.size() <= 0) {
            if (lis != null) {
                lis.onCacheOk();
            }
        }

        // The success handler stores the returned tracks and then calls the listener. The error
        // handler calls the listener too, so syncCurrentPlaylistTrackInfo goes on with whatever is
        // already cached.
        TtDataUtils.tracksByIds(ids, new OnRequestListener() {
            @Override
            public void onResponse(String url, Object data) {
                Tracks tracks = (Tracks) data;
                BTApplication.getDBHelper().cacheTracks(tracks.tracks);
                LogUtils.d("yue.gan.player", "cached tracks num ：" + (tracks.tracks == null ? "0" : tracks.tracks.size() + ""));
                if (lis != null) {
                    lis.onCacheOk();
                }
            }

            @Override
            public void onError(String msg) {
                if (lis != null) {
                    lis.onCacheOk();
                }
                LogUtils.e("yue.gan", "######### error while cacheAllTracks in AudioPlayer class #########");
            }
        });
    }

    /**
     * Threshold compared with the counter value in onTimeListener. It is set by startTimer.
     */
    private long timerTime;

    public void startTimer(long sec) {
        this.timerTime = sec;
        // Registered under the SettingsActivity simple name, the same key onTimeListener removes
        // when the time is up.
        SecCounter.getInstance().addOnTimeListener(SettingsActivity.class.getSimpleName(), onTimeListener);
    }

    /**
     * Playing state saved at the first phone or alarm interruption, where 1 means playing. It is
     * shared by both listeners below.
     */
    private int prevPlayerState = 0;

    /**
     * Set by the first interruption, so a second one, such as a ring during an alarm, does not
     * overwrite the saved state. The first end event from either source clears it.
     */
    private boolean prevStateSetted = false;

    private PhoneUtils.OnPhoneStateListener onPhoneStateListener = new PhoneUtils.OnPhoneStateListener() {
        @Override
        public void onRinging() {
            LogUtils.d("yue.gan.audioplayer", "onRinging");
            // The state is saved before pause, so the resume step knows whether playback was
            // running.
            if (!prevStateSetted) {
                prevPlayerState = playerStatus.isPlaying;
                pause();
                prevStateSetted = true;
            }
        }

        @Override
        public void onOffHook() {
            // Only logs. Playback paused by a ring stays paused while the call is active.
            LogUtils.d("yue.gan.audioplayer", "onOffHook");
        }

        @Override
        public void onIdle() {
            LogUtils.d("yue.gan.audioplayer", "onIdle");
            if (prevStateSetted) {
                prevStateSetted = false;
                // Resumes only if playback was running when the interruption began. It stays
                // paused if the user had already paused.
                if (prevPlayerState == 1) {
                    play();
                }
            }
        }
    };

    /**
     * Same save-and-resume flow as the phone listener, using the same fields, so a ring or an
     * alarm pauses and resumes the same saved state.
     */
    private AlarmUtils.OnAlarmStateListener onAlarmStateListener = new AlarmUtils.OnAlarmStateListener() {
        @Override
        public void onAlert() {
            LogUtils.d("yue.gan.audioplayer", "onAlarmAlert");
            if (!prevStateSetted) {
                prevPlayerState = playerStatus.isPlaying;
                pause();
                prevStateSetted = true;
            }
        }

        @Override
        public void onDone() {
            LogUtils.d("yue.gan.audioplayer", "onAlarmDone");
            if (prevStateSetted) {
                prevStateSetted = false;
                if (prevPlayerState == 1) {
                    play();
                }
            }
        }
    };


}
