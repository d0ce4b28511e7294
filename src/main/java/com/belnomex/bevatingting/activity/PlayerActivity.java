/*
 * Shows and controls the shared audio player on a full-screen playback page: the track title, the
 * play/pause state, elapsed time and duration, a progress bar, the play mode, and the favourite
 * and download state. The player from BTApplication reports changes through a listener that is
 * registered in onStart and removed in onDestroy. That listener only posts codes to mHandler, so
 * every view update runs through handleMessage and updateStatus on the handler's thread. Between
 * status reports, the elapsed time is advanced locally by a self-rescheduling one-second message.
 * Play, previous, next and download first show a confirmation popup when a mobile-data check
 * fails.
 */
package com.belnomex.bevatingting.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.AudioPlayer;
import com.belnomex.bevatingting.audioplayer.AudioPlayerConsts;
import com.belnomex.bevatingting.audioplayer.OnAudioPlayerListener;
import com.belnomex.bevatingting.audioplayer.PlayerList;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.view.popups.TtAlertPopupWindow;
import com.belnomex.bevatingting.view.popups.TtTrackListPopupWindow;
import com.belnomex.bevatingting.view.popups.TtVoiceSetPopupWindow;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.belnomex.share.ui.ShareBottomPopupWindow;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.audio.mediaplayer.MediaStatus;
import com.gy.utils.string.StringUtils;

/**
 * Implements OnClickListener itself, so one onClick switch on the view id handles all title-bar
 * and control buttons registered in initViews.
 */
public class PlayerActivity extends BaseTtActivity implements View.OnClickListener{

    @ViewInject(R.id.rlyt_title_left_img_btn)
    private View mVBack;
    @ViewInject(R.id.rlyt_title_right_btn)
    private View mVShare;
    @ViewInject(R.id.iv_title_left_btn)
    private ImageView mIvBack;
    @ViewInject(R.id.iv_title_right_btn)
    private ImageView mIvShare;
    @ViewInject(R.id.tv_title)
    private TextView mTvTitle;

    @ViewInject(R.id.rlyt_empty)
    private View mVEmpty;
    @ViewInject(R.id.llyt_controller)
    private View mVController;

    @ViewInject(R.id.tv_time)
    private TextView mTvTime;
    @ViewInject(R.id.tv_duration)
    private TextView mTvDuration;
    @ViewInject(R.id.sb_progress)
    private SeekBar mSbProgress;
    @ViewInject(R.id.iv_play_or_pause)
    private ImageView mIvPlayOrPause;
    @ViewInject(R.id.iv_prev)
    private ImageView mIvPrev;
    @ViewInject(R.id.iv_next)
    private ImageView mIvNext;
    @ViewInject(R.id.iv_favor)
    private ImageView mIvFavor;
    @ViewInject(R.id.llyt_favor)
    private View mVFavor;
    @ViewInject(R.id.iv_down2device)
    private ImageView mIvDown2Local;
    @ViewInject(R.id.llyt_down2local)
    private View mVDown2Local;
    @ViewInject(R.id.iv_mode)
    private ImageView mIvMode;
    @ViewInject(R.id.llyt_mode)
    private View mVMode;
    @ViewInject(R.id.llyt_voice)
    private View mVVoice;
    @ViewInject(R.id.llyt_playlist)
    private View mVPlaylist;
    /**
     * Latest player status seen by this screen, set in initViews and on every updateStatus. The
     * progress tick and the seek bar listener read its duration to turn milliseconds into a 0–100
     * progress value and back.
     */
    private MediaStatus mediaStatus;

    /**
     * Codes for mHandler's what field. Status, playlist and progress each have their own code, so
     * a pending update of one kind can be cancelled with removeMessages without affecting the
     * others.
     */
    private class Msg{
        public static final int MSG_UPDATE_STATUS = 1;
        public static final int MSG_UPDATE_PLAYLIST = 2;
        public static final int MSG_UPDATE_PROGRESS = 3;
    }

    /**
     * Created on the thread that builds the activity, so listener callbacks that post here get
     * their view changes done on that thread rather than the player's calling thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            AudioPlayer audioPlayer = null;
            switch (msg.what){
                // A full refresh reads a fresh list and status from the player rather than the
                // objects passed to the listener.
                case Msg.MSG_UPDATE_STATUS:
                    audioPlayer = BTApplication.getAudioPlayer();
                    PlayerList playerList = audioPlayer.getPlayerList();
                    MediaStatus status = audioPlayer.getPlayerStatus();
                    updateStatus(playerList, status);
                    break;
                // Refreshes only the title, using the same order as updateStatus: name, then id,
                // then mp3Url, then the fixed placeholder. A null current track keeps the
                // placeholder, so this path does not fail on an empty list.
                case Msg.MSG_UPDATE_PLAYLIST:
                    audioPlayer = BTApplication.getAudioPlayer();
                    Track currentTrack = audioPlayer.getPlayerList().getCurrentTrack();
                    String title = "示例音频";
                    if(currentTrack != null) {
                        if(!TextUtils.isEmpty(currentTrack.name)) {
                            title = currentTrack.name;
                        } else {
                            if(!TextUtils.isEmpty(currentTrack.id)) {
                                title = currentTrack.id;
                            }else if(!TextUtils.isEmpty(currentTrack.mp3Url)){
                                title = currentTrack.mp3Url;
                            }
                        }
                    }
                    mTvTitle.setText(title);
                    break;
                // Local clock tick: it shows elapsedTime, advances it by one second and posts
                // itself again. The bar therefore keeps moving between status reports from the
                // player.
                case Msg.MSG_UPDATE_PROGRESS:
                    // Clears any queued tick first, so only one one-second chain is running even
                    // if ticks were posted from several places, such as updateStatus and
                    // onStopTrackingTouch.
                    mHandler.removeMessages(Msg.MSG_UPDATE_PROGRESS);
                    // Stops the local clock at the track's end. With duration 120000, a tick at
                    // 121000 is shown as 120000, and the bar stays at 100 until a new status
                    // arrives.
                    if(elapsedTime >= mediaStatus.duration){
                        elapsedTime = mediaStatus.duration;
                    }
                    // Progress is a percentage and stays 0 when duration is 0, which avoids a
                    // division by zero. Example: 30000 / (120000 / 100f) = 30000 / 1200 = 25.
                    int progress = 0;
                    if(mediaStatus.duration != 0) {
                        progress = (int) (elapsedTime / (mediaStatus.duration / 100f));
                    }
                    mTvTime.setText(StringUtils.formatTimeSecond(elapsedTime / 1000));
                    mTvDuration.setText(StringUtils.formatTimeSecond(mediaStatus.duration / 1000));
                    mSbProgress.setProgress(progress);

                    // Times are in milliseconds; the /1000 above turns them into the seconds that
                    // formatTimeSecond receives, and this adds one second for the next tick.
                    elapsedTime += 1000;
                    mHandler.sendEmptyMessageDelayed(Msg.MSG_UPDATE_PROGRESS, 1000);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Local estimate of the playback position in milliseconds. updateStatus seeds it from
     * status.currentTime, each tick adds 1000 to it, and the end of a seek-bar drag overwrites it.
     */
    private int elapsedTime;

    /**
     * The cast below requires an Activity context; any other Context type throws
     * ClassCastException after the activity has already been started. The bottom-in animation
     * pairs with the bottom-out transition used by the back button in onClick.
     */
    public static void startSelf(Context context) {
        Intent intent = new Intent(context, PlayerActivity.class);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_no);
    }

    @Override
    protected void setContent(Bundle savedInstanceState) {
        // The translucent status bar is set before the layout is inflated; the title bar's white
        // back icon and white title text in initViews are set up to sit over that background.
        setTransluentStatus(true);
        setContentView(R.layout.activity_player);
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        // This screen uses no controller; all logic lives in the activity and its listeners.
        return null;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The first render uses the player's current list and status directly, before any listener
        // is registered. The listener is only added in onStart.
        AudioPlayer audioPlayer = BTApplication.getAudioPlayer();
        PlayerList playerList = audioPlayer.getPlayerList();
        mediaStatus = audioPlayer.getPlayerStatus();

        mVBack.setVisibility(View.VISIBLE);
        mVShare.setVisibility(View.VISIBLE);
        mIvBack.setImageResource(R.mipmap.img_player_back_white);
        mIvShare.setImageResource(R.mipmap.img_player_share);
        mTvTitle.setTextColor(Color.WHITE);

        mVEmpty.setVisibility(View.GONE);
        mVController.setVisibility(View.VISIBLE);

        mVBack.setOnClickListener(this);
        mVShare.setOnClickListener(this);
        mIvPlayOrPause.setOnClickListener(this);
        mIvPrev.setOnClickListener(this);
        mIvNext.setOnClickListener(this);
        mVDown2Local.setOnClickListener(this);
        mVMode.setOnClickListener(this);
        mVPlaylist.setOnClickListener(this);
        mVFavor.setOnClickListener(this);
        mVVoice.setOnClickListener(this);
        mSbProgress.setOnSeekBarChangeListener(onSeekBarChangeListener);

        // Same path as a status message, so the first draw and later updates show identical state,
        // and the progress tick starts here if the player is already playing.
        updateStatus(playerList, mediaStatus);
    }

    /**
     * Redraws the whole control area from one list and status pair and stores status in
     * mediaStatus. It also starts or stops the local progress tick depending on isPlaying, so the
     * tick only runs while playing.
     */
    private void updateStatus(PlayerList playerList, MediaStatus status){
        mediaStatus = status;
        // An empty list swaps the controls for the empty view, hides share and clears the title;
        // no tick is scheduled on this path.
        if(playerList.isEmpty()){
            mVEmpty.setVisibility(View.VISIBLE);
            mVController.setVisibility(View.GONE);
            mTvTitle.setText("");
            mIvShare.setVisibility(View.GONE);
            // 统计数据
            Analytics.onEvent(PlayerActivity.this, "bb3_player_empty");
        }else{
            mVEmpty.setVisibility(View.GONE);
            mVController.setVisibility(View.VISIBLE);
            mIvShare.setVisibility(View.VISIBLE);

            // Reached only for a non-empty list, and the current track is used without a null
            // check.
            Track track = playerList.getCurrentTrack();
            String title;
            if(TextUtils.isEmpty(track.name)){
                if(TextUtils.isEmpty(track.id)){
                    if (TextUtils.isEmpty(track.mp3Url)){
                        title = "示例音频";
                    }else{
                        title = track.mp3Url;
                    }
                }else{
                    title = track.id;
                }
            }else{
                title = track.name;
            }
            mTvTitle.setText(title);

            // isPlaying is treated as a flag where 0 means stopped or paused: 0 shows the play
            // icon, any other value shows the pause icon.
            mIvPlayOrPause.setImageResource(status.isPlaying == 0 ? R.mipmap.img_player_play : R.mipmap.img_player_pause);

            // Resynchronises the local clock with the player's reported position, discarding any
            // drift from earlier ticks.
            elapsedTime = status.currentTime;
            int progress = 0;
            if(status.duration != 0) {
                progress = (int) (status.currentTime / (status.duration / 100f));
            }
            mTvTime.setText(StringUtils.formatTimeSecond(status.currentTime / 1000));
            // Durations above 86400000 ms (24 hours) hide the duration label but keep its space,
            // since INVISIBLE leaves the layout unchanged.
            if (status.duration > 86400000){
                mTvDuration.setVisibility(View.INVISIBLE);
            }else{
                mTvDuration.setVisibility(View.VISIBLE);
                mTvDuration.setText(StringUtils.formatTimeSecond(status.duration / 1000));
            }
            mSbProgress.setProgress(progress);

            // Only the three known modes change the icon; any other value leaves the previous mode
            // icon in place.
            int mode = playerList.getPlayMode();
            switch (mode){
                case AudioPlayerConsts.PlayMode.RepeatAll:
                    mIvMode.setImageResource(R.mipmap.img_player_mode_repeatall);
                    break;
                case AudioPlayerConsts.PlayMode.RepeatSingle:
                    mIvMode.setImageResource(R.mipmap.img_player_mode_repeatone);
                    break;
                case AudioPlayerConsts.PlayMode.Random:
                    mIvMode.setImageResource(R.mipmap.img_player_mode_random);
                    break;
                default:
                    break;
            }

            // Starts the one-second tick while playing. Because the tick handler removes its own
            // code before reposting, a repeated status update does not stack several chains.
            if(status.isPlaying == 0){
                mHandler.removeMessages(Msg.MSG_UPDATE_PROGRESS);
            }else{
                mHandler.sendEmptyMessageDelayed(Msg.MSG_UPDATE_PROGRESS, 1000);
            }

            // 设置收藏与下载图标状态
            mIvFavor.setImageResource(R.mipmap.img_player_favor);
            mIvDown2Local.setImageResource(R.mipmap.img_player_down2local);

            // Icons are reset to their default state first, then each is switched only if its
            // check holds. A favourite is any row in Table_Favor_Tracks with the track's id.
            if(BTApplication.getDBHelper().isExist("Table_Favor_Tracks", "id=?", new String[]{track.id})){
                mIvFavor.setImageResource(R.mipmap.img_player_favor_added);
            }

            // The download icon shows the downloaded state for both a finished download and one
            // still in progress.
            if(BTApplication.getDownloadManager().isDownloading(DownloadActivity.getDownloadBean(track))
                    || BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(track))){
                mIvDown2Local.setImageResource(R.mipmap.img_player_down2local_downloaded);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is added before the status refresh request, so changes reported by that
        // refresh can reach this screen.
        BTApplication.getAudioPlayer().addOnAudioPlayerListener(onAudioPlayerListener);
        BTApplication.getAudioPlayer().updatePlayerStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops new callbacks; removing all three codes drops any update or tick
        // still queued after the views are torn down.
        BTApplication.getAudioPlayer().removeOnAudioPlayerListener(onAudioPlayerListener);
        mHandler.removeMessages(Msg.MSG_UPDATE_STATUS);
        mHandler.removeMessages(Msg.MSG_UPDATE_PLAYLIST);
        mHandler.removeMessages(Msg.MSG_UPDATE_PROGRESS);
    }

    @Override
    public void onClick(View v) {
        // Each button reads the current, previous or next track from the shared player list at
        // click time instead of using a cached copy.
        switch (v.getId()){
            case R.id.rlyt_title_left_img_btn:
                finish();
                overridePendingTransition(R.anim.activity_bottom_no, R.anim.activity_bottom_out);
                // 统计数据
                Analytics.onEvent(PlayerActivity.this, "bb3_player_back");
                break;
            case R.id.rlyt_title_right_btn:
                // Share is skipped when there is no current track. The link is
                // TTConstants.TrackShareUrl with its {trackId} placeholder replaced by the track
                // id.
                Track shareTrack = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
                if(shareTrack != null) {
                    String url = TTConstants.TrackShareUrl.replace("{trackId}", shareTrack.id);
                    ShareBottomPopupWindow shareBottomPopupWindow = new ShareBottomPopupWindow(PlayerActivity.this);
                    shareBottomPopupWindow.setOnShareListener(onShareListener);
                    shareBottomPopupWindow.setShareContent(url, shareTrack.name, "", shareTrack.picUrl);
                    shareBottomPopupWindow.show();
                }
                break;
            case R.id.iv_play_or_pause:
                Track currentTrack = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
                if(currentTrack != null){
                    // Only a start of playback from isPlaying == 0 is guarded. The popup appears
                    // when all four checks hold: on mobile data, the use_mobile_net preference is
                    // not set, no MPD connection exists, and the track is not downloaded. Pausing
                    // always goes straight to playOrPause.
                    if(BTApplication.getAudioPlayer().getPlayerStatus().isPlaying == 0) {
                        // 需要播放
                        if (BTApplication.getWifiUtils().isUseMobileNet()
                                && !BTApplication.getPreferenceUtils().getBoolean("use_mobile_net")
                                && !BTApplication.getAudioPlayer().isMpdConnected()
                                && !BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(currentTrack))){
                            // 使用移动网络播放
                            new TtAlertPopupWindow(this)
                                    .setText("网络提醒", getString(R.string.popup_warning_mobile_net), "取消", "确定")
                                    .setBtnTextColor(TTConstants.getColor(this, R.color.text_color_black), TTConstants.getColor(this, R.color.text_color_black))
                                    .setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                                        @Override
                                        public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                                            ttAlertPopupWindow.dismiss();
                                        }

                                        @Override
                                        public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                                            // Confirming runs the same player call as the
                                            // unguarded path; the left button just dismisses the
                                            // popup and the player is left unchanged.
                                            BTApplication.getAudioPlayer().playOrPause();
                                            ttAlertPopupWindow.dismiss();
                                        }
                                    }).enableKeyBackDismiss().show();
                        }else {
                            BTApplication.getAudioPlayer().playOrPause();
                        }
                    }else{
                        BTApplication.getAudioPlayer().playOrPause();
                    }
                    // The local tick stops as soon as the button is pressed, even while the popup
                    // is still open. It restarts only when a later status shows the player is
                    // playing.
                    mHandler.removeMessages(Msg.MSG_UPDATE_PROGRESS);

                    // 统计数据
                    Analytics.onEvent(PlayerActivity.this, "bb3_player_ctrlBtn", new String[]{"name"}, new String[]{"playOrPause"});
                }
                break;
            case R.id.iv_prev:
                // Uses the same four-condition mobile-data check as play, applied to the previous
                // track. Nothing happens when the list gives no previous track.
                Track prevTrack = BTApplication.getAudioPlayer().getPlayerList().getPrevTrack();
                if(prevTrack != null) {
                    if (BTApplication.getWifiUtils().isUseMobileNet()
                            && !BTApplication.getPreferenceUtils().getBoolean("use_mobile_net")
                            && !BTApplication.getAudioPlayer().isMpdConnected()
                            && !BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(prevTrack))){
                        // 使用移动网络播放
                        new TtAlertPopupWindow(this)
                                .setText("网络提醒", getString(R.string.popup_warning_mobile_net), "取消", "确定")
                                .setBtnTextColor(TTConstants.getColor(this, R.color.text_color_black), TTConstants.getColor(this, R.color.text_color_black))
                                .setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                                    @Override
                                    public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                                        ttAlertPopupWindow.dismiss();
                                    }

                                    @Override
                                    public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                                        BTApplication.getAudioPlayer().prev();
                                        ttAlertPopupWindow.dismiss();
                                    }
                                }).enableKeyBackDismiss().show();
                    }else {
                        BTApplication.getAudioPlayer().prev();
                    }
                    mHandler.removeMessages(Msg.MSG_UPDATE_PROGRESS);

                    // 统计数据
                    Analytics.onEvent(PlayerActivity.this, "bb3_player_ctrlBtn", new String[]{"name"}, new String[]{"prev"});
                }
                break;
            case R.id.iv_next:
                // Same guard and tick handling as prev, applied to the next track from the list.
                Track nextTrack = BTApplication.getAudioPlayer().getPlayerList().getNextTrack();
                if(nextTrack != null) {
                    if (BTApplication.getWifiUtils().isUseMobileNet()
                            && !BTApplication.getPreferenceUtils().getBoolean("use_mobile_net")
                            && !BTApplication.getAudioPlayer().isMpdConnected()
                            && !BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(nextTrack))){
                        // 使用移动网络播放
                        new TtAlertPopupWindow(this)
                                .setText("网络提醒", getString(R.string.popup_warning_mobile_net), "取消", "确定")
                                .setBtnTextColor(TTConstants.getColor(this, R.color.text_color_black), TTConstants.getColor(this, R.color.text_color_black))
                                .setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                                    @Override
                                    public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                                        ttAlertPopupWindow.dismiss();
                                    }

                                    @Override
                                    public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                                        BTApplication.getAudioPlayer().next();
                                        ttAlertPopupWindow.dismiss();
                                    }
                                }).enableKeyBackDismiss().show();
                    }else {
                        BTApplication.getAudioPlayer().next();
                    }
                    mHandler.removeMessages(Msg.MSG_UPDATE_PROGRESS);

                    // 统计数据
                    Analytics.onEvent(PlayerActivity.this, "bb3_player_ctrlBtn", new String[]{"name"}, new String[]{"next"});
                }
                break;
            case R.id.llyt_down2local:
                final Track downloadTrack = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
                // Download is offered only for a current track that is not already downloaded. On
                // a second press during an active download, the add result decides whether the
                // toast appears.
                if(downloadTrack != null
                        && !BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(downloadTrack))) {
                    if(BTApplication.getWifiUtils().isUseMobileNet()
                            && !BTApplication.getPreferenceUtils().getBoolean("use_mobile_net")
                            && !BTApplication.getAudioPlayer().isMpdConnected()){
                        // 使用移动网络
                        new TtAlertPopupWindow(this)
                                .setText("网络提醒", getString(R.string.popup_warning_mobile_net), "取消", "确定")
                                .setBtnTextColor(TTConstants.getColor(this, R.color.text_color_black), TTConstants.getColor(this, R.color.text_color_black))
                                .setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                                    @Override
                                    public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                                        ttAlertPopupWindow.dismiss();
                                    }

                                    @Override
                                    public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                                        // The icon is set to downloaded whatever add returns, and
                                        // the confirmation toast is shown only when add reports
                                        // true.
                                        boolean add = BTApplication.getDownloadManager().add(DownloadActivity.getDownloadBean(downloadTrack));
                                        mIvDown2Local.setImageResource(R.mipmap.img_player_down2local_downloaded);
                                        if(add){
                                            TipToast.makeText(PlayerActivity.this, "已加入下载", Toast.LENGTH_SHORT).show();
                                        }
                                        ttAlertPopupWindow.dismiss();
                                    }
                                }).enableKeyBackDismiss().show();
                    } else{
                        boolean add = BTApplication.getDownloadManager().add(DownloadActivity.getDownloadBean(downloadTrack));
                        mIvDown2Local.setImageResource(R.mipmap.img_player_down2local_downloaded);
                        if(add){
                            TipToast.makeText(PlayerActivity.this, "已加入下载", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // 统计数据
                    Analytics.onEvent(PlayerActivity.this, "bb3_player_download");
                }
                break;
            case R.id.llyt_mode:
                // Clicking cycles the mode RepeatAll → RepeatSingle → Random → RepeatAll. Any
                // unrecognised mode also goes to RepeatAll, and each step shows a toast and logs
                // an analytics event.
                int mode = BTApplication.getAudioPlayer().getPlayerList().getPlayMode();
                if(mode == AudioPlayerConsts.PlayMode.RepeatAll){
                    BTApplication.getAudioPlayer().setPlayMode(AudioPlayerConsts.PlayMode.RepeatSingle);
                    TipToast.makeText(this, "单曲循环", Toast.LENGTH_SHORT).show();

                    // 统计数据
                    Analytics.onEvent(PlayerActivity.this, "bb3_player_playMode", new String[]{"name"}, new String[]{"single"});
                }else if(mode == AudioPlayerConsts.PlayMode.RepeatSingle){
                    BTApplication.getAudioPlayer().setPlayMode(AudioPlayerConsts.PlayMode.Random);
                    TipToast.makeText(this, "随机播放", Toast.LENGTH_SHORT).show();

                    // 统计数据
                    Analytics.onEvent(PlayerActivity.this, "bb3_player_playMode", new String[]{"name"}, new String[]{"random"});
                }else {
                    BTApplication.getAudioPlayer().setPlayMode(AudioPlayerConsts.PlayMode.RepeatAll);
                    TipToast.makeText(this, "顺序播放", Toast.LENGTH_SHORT).show();

                    // 统计数据
                    Analytics.onEvent(PlayerActivity.this, "bb3_player_playMode", new String[]{"name"}, new String[]{"normal"});
                }
                break;
            case R.id.llyt_voice:
                // Volume and playlist popups are shown over this screen and can be dismissed with
                // the back key; this screen does not redraw when they close.
                new TtVoiceSetPopupWindow(this)
                        .enableKeyBackDismiss()
                        .show();
                // 统计数据
                Analytics.onEvent(PlayerActivity.this, "bb3_player_volume");
                break;
            case R.id.llyt_playlist:
                new TtTrackListPopupWindow(this)
                        .enableKeyBackDismiss()
                        .show();
                // 统计数据
                Analytics.onEvent(PlayerActivity.this, "bb3_player_trackList");
                break;
            case R.id.llyt_favor:
                Track track = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
                if(track != null){
                    // Toggles the favourite by id: an existing row is deleted and the icon reset,
                    // otherwise the track is written with insertOrReplace. The icon is updated
                    // here directly and not through a status message.
                    if(BTApplication.getDBHelper().isExist("Table_Favor_Tracks", "id=?", new String[]{track.id})){
                        BTApplication.getDBHelper().delete("Table_Favor_Tracks", "id=?",
                                new String[]{track.id});
                        mIvFavor.setImageResource(R.mipmap.img_player_favor);
                        TipToast.makeText(this, "取消收藏成功", Toast.LENGTH_SHORT).show();

                        // 统计数据
                        Analytics.onEvent(PlayerActivity.this, "bb3_player_favor", new String[]{"name"}, new String[]{"remove"});
                    }else{
                        BTApplication.getDBHelper().insertOrReplace("Table_Favor_Tracks", track);
                        mIvFavor.setImageResource(R.mipmap.img_player_favor_added);
                        TipToast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();

                        // 统计数据
                        Analytics.onEvent(PlayerActivity.this, "bb3_player_favor", new String[]{"name"}, new String[]{"add"});
                    }
                }
                break;
        }
    }

    /**
     * Handles dragging on the progress bar. While it moves, only the time label changes and the
     * local tick is stopped; the seek is sent once when the touch ends.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Removing ticks here keeps the local clock from overwriting the label the user is
            // dragging.
            mHandler.removeMessages(Msg.MSG_UPDATE_PROGRESS);
            // Turns a percentage back into milliseconds: with duration 120000 and progress 25,
            // 120000 / 100f * 25 = 30000, shown as 30 seconds.
            int msec = (int)(mediaStatus.duration / 100f * progress);
            mTvTime.setText(StringUtils.formatTimeSecond(msec / 1000));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sets the local clock to the chosen position before seeking, so the next tick counts
            // on from there. Example: progress 50 with duration 200000 gives 50 * 200000 / 100f =
            // 100000.
            elapsedTime = (int) (seekBar.getProgress() * mediaStatus.duration / 100f);
            BTApplication.getAudioPlayer().seek(elapsedTime);
            // Restarts the one-second tick stopped in onProgressChanged.
            mHandler.sendEmptyMessageDelayed(Msg.MSG_UPDATE_PROGRESS, 1000);
        }
    };

    /**
     * Only playlist and status changes are handled; they post codes to mHandler instead of
     * touching views from the callback. The connection callbacks do nothing.
     */
    private OnAudioPlayerListener onAudioPlayerListener = new OnAudioPlayerListener() {
        @Override
        public void onMpdConnectSuccess(String ip) {

        }

        @Override
        public void onMpdConnectFail(String ip) {

        }

        @Override
        public void onReconnectMpd(String ip) {

        }

        @Override
        public void onPlaylistChanged(PlayerList playerList, MediaStatus status) {
            // Only the title is refreshed when the playlist changes; the other controls wait for a
            // status update.
            mHandler.sendEmptyMessage(Msg.MSG_UPDATE_PLAYLIST);
        }

        @Override
        public void onStatusChanged(PlayerList playerList, MediaStatus status) {
            // The list and status given here are not used; the handler reads them again from the
            // player when it runs.
            mHandler.sendEmptyMessage(Msg.MSG_UPDATE_STATUS);
        }
    };

    /**
     * Share callbacks only log analytics events. The platform name is concatenated with "" so a
     * null name is logged as the text null.
     */
    private ShareBottomPopupWindow.OnShareListener onShareListener = new ShareBottomPopupWindow.OnShareListener() {
        @Override
        public void onShare(String name) {
            // 统计数据
            Analytics.onEvent(PlayerActivity.this, "bb3_player_share", new String[]{"name"}, new String[]{name + ""});
        }

        // Logs the share result joined to the platform name with a hyphen under the same event
        // name used for the share start.
        @Override
        public void onResult(String name, String result) {
            // 统计数据
            Analytics.onEvent(PlayerActivity.this, "bb3_player_share", new String[]{"result"}, new String[]{result + "-" + name});
        }
    };
}
