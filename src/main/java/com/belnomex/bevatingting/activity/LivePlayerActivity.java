/*
 * Shows a full-screen live radio player: when started with the joinLive flag it queues the
 * configured live stream URL as a one-track list, and it keeps the play/pause icon, wave
 * animations and title in step with the shared audio player. Player status arrives through a
 * listener that is registered in onStart and removed in onStop. Each status change is checked with
 * isLivePlaying and posted as a message to mHandler, which hides the loading spinner and starts or
 * stops the animations. The title comes from the program list passed to startSelf, using the
 * program whose time range contains the current time.
 */
package com.belnomex.bevatingting.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.AudioPlayer;
import com.belnomex.bevatingting.audioplayer.OnAudioPlayerListener;
import com.belnomex.bevatingting.audioplayer.PlayerList;
import com.belnomex.bevatingting.beans.live.Program;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.view.live.HorizTransAnimView;
import com.belnomex.bevatingting.view.live.VerticalWaveAnimView;
import com.belnomex.share.ui.ShareBottomPopupWindow;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.audio.mediaplayer.MediaStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 直播播放器
 */
public class LivePlayerActivity extends BaseTtActivity implements View.OnClickListener {

    @ViewInject(R.id.pg_loading)
    private ProgressBar mPgLoading;
    @ViewInject(R.id.iv_livePlayer_push)
    private ImageView mIvPush;//推送
    @ViewInject(R.id.iv_livePlayer_voice)
    private ImageView mIvVoice;//音色选择
    @ViewInject(R.id.iv_livePlayer_playList)
    private ImageView mIvPlayList;//播放列表
    @ViewInject(R.id.iv_livePlayer_playOrPause)
    private ImageView mIvPlayOrPause;//开始和暂停
    @ViewInject(R.id.hs_livePlayer_lineWave1)
    private VerticalWaveAnimView mLineWave1;//第一个线动画
    @ViewInject(R.id.hs_livePlayer_lineWave2)
    private VerticalWaveAnimView mLineWave2;//第二个线动画
    @ViewInject(R.id.hs_livePlayer_curveWave1)
    private HorizTransAnimView mCurveWave1;//第一个曲线动画
    @ViewInject(R.id.hs_livePlayer_curveWave2)
    private HorizTransAnimView mCurveWave2;//第二个曲线动画
    @ViewInject(R.id.hs_livePlayer_curveWave3)
    private HorizTransAnimView mCurveWave3;//第三个曲线动画
    @ViewInject(R.id.iv_title_left_btn)
    private ImageView mIvBack;
    @ViewInject(R.id.iv_title_right_btn)
    private ImageView mIvShare;
    @ViewInject(R.id.tv_title)
    private TextView mTvTitle;
    @ViewInject(R.id.rlyt_title_left_img_btn)
    private View mVBack;
    @ViewInject(R.id.rlyt_title_right_btn)
    private View mVShare;

    /**
     * Message codes that onStatusChanged posts to mHandler to report whether the live stream is
     * playing.
     */
    private final int LIVE_PLAY_FAIL = 0x01;
    private final int LIVE_PLAY_SUCCESS = 0x02;

    private List<Program> programs;

    /**
     * Created with no Looper argument, so it runs on the thread that builds the activity; posting
     * messages lets the spinner and animation changes run there whatever thread calls the
     * listener.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case LIVE_PLAY_FAIL:
                    mPgLoading.setVisibility(View.GONE);
                    stopAnims();
                    break;
                case LIVE_PLAY_SUCCESS:
                    mPgLoading.setVisibility(View.GONE);
                    startAnims();
                    break;
            }
        }
    };

    /**
     * The context must be an Activity because of the cast for the transition, and a non-null
     * programs list must be an ArrayList because of the cast for the extra, or a
     * ClassCastException is thrown.
     */
    public static void startSelf(Context activity, boolean joinLive, List<Program> programs) {
        Intent intent = new Intent(activity, LivePlayerActivity.class);
        intent.putExtra("joinLive", joinLive);
        intent.putParcelableArrayListExtra("programs", (ArrayList<? extends Parcelable>) programs);
        activity.startActivity(intent);
        ((Activity) activity).overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_bottom_no);
    }

    @Override
    protected void setContent(Bundle savedInstanceState) {
        // 将状态栏设置成透明属性
        setTransluentStatus(true);

        setContentView(R.layout.activity_liveplayer);
    }

    /**
     * Both line waves share one setup except that only the second gets direction 1; each curve
     * wave gets its own drawable and its own duration.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        mTvTitle.setText("河狸FM");
        mTvTitle.setTextColor(Color.WHITE);
        mIvBack.setImageResource(R.mipmap.img_player_back_white);
        mIvShare.setImageResource(R.mipmap.img_player_share);

        mVBack.setVisibility(View.VISIBLE);
        mVShare.setVisibility(View.VISIBLE);

        mVBack.setOnClickListener(this);
        mVShare.setOnClickListener(this);

        mLineWave2.setDirection(1);
        mCurveWave1.setDrawableResource(R.mipmap.img_player_live_curvewave1);
        mCurveWave2.setDrawableResource(R.mipmap.img_player_live_curvewave2);
        mCurveWave3.setDrawableResource(R.mipmap.img_player_live_curvewave3);
        mCurveWave1.setDuration(7000);
        mCurveWave2.setDuration(10000);
        mCurveWave3.setDuration(8500);
        mIvVoice.setOnClickListener(this);
        mIvPlayList.setOnClickListener(this);
        mIvPush.setOnClickListener(this);
        mIvPlayOrPause.setOnClickListener(this);

    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        return null;
    }

    /**
     * Runs on every start, so with joinLive set, coming back to the activity while the live stream
     * is not playing starts it again; when it is already playing, nothing is queued.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (getIntent().getBooleanExtra("joinLive", false)){
            if (isLivePlaying()){
            }
            else{
                // Builds a one-track list holding the live URL and plays index 0. The spinner
                // shown below stays visible until a status change posts a message to mHandler.
                Track track = new Track();
                track.name = "河狸FM";
                track.mp3Url = BTApplication.getTtUrlConfig().live;
                List<Track> tracks = new ArrayList<Track>();
                tracks.add(track);
                play(tracks, 0);
                mPgLoading.setVisibility(View.VISIBLE);
            }
        }

        // Programs and the title are read again on each start, so the title matches the current
        // time whenever the activity returns.
        programs = getIntent().getParcelableArrayListExtra("programs");
        initTitle();
        // The listener is off while the activity is stopped, so the icon and animations are synced
        // to the player's current state here, before new callbacks arrive.
        if (isLivePlaying()){
            startAnims();
        }
        else{
            stopAnims();
        }
        // Registered on every start and removed in onStop, so status changes are not received
        // while the activity is stopped.
        BTApplication.getAudioPlayer().addOnAudioPlayerListener(onAudioPlayerListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BTApplication.getAudioPlayer().removeOnAudioPlayerListener(onAudioPlayerListener);
    }

    /**
     * True only when the current track's URL equals the configured live URL and the player reports
     * isPlaying == 1. The current track's mp3Url must not be null, since equals is called on it.
     */
    private boolean isLivePlaying(){
        AudioPlayer audioPlayer = BTApplication.getAudioPlayer();
        Track currentTrack = audioPlayer.getPlayerList().getCurrentTrack();
        if (currentTrack != null && currentTrack.mp3Url.equals(BTApplication.getTtUrlConfig().live) && audioPlayer.getPlayerStatus().isPlaying == 1)
            return true;
        return false;
    }

    /**
     * Keeps the first program whose range holds the current time, with the start included and the
     * end left out. Example: at 14:30, a 14:00-15:00 program matches because 14 == 14 and 0 <= 30,
     * and 15 > 14. At 15:00 it does not match. A range whose end is earlier than its start matches
     * no time. If nothing matches, the title is left unchanged.
     */
    private void initTitle(){
        Calendar calendar = new GregorianCalendar();
        int nowHr = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMin = calendar.get(Calendar.MINUTE);

        if (programs != null){
            for (int i = 0; i < programs.size(); i++) {
                Program program = programs.get(i);
                String[] begins = program.beginTime.split(":");
                String[] ends = program.endTime.split(":");
                // Entries whose times do not split into exactly two parts on ':' are skipped.
                // Parts that are not numbers make parseInt throw NumberFormatException.
                if (begins.length == 2 && ends.length == 2) {
                    int beginHr = Integer.parseInt(begins[0]);
                    int beginMin = Integer.parseInt(begins[1]);
                    int endHr = Integer.parseInt(ends[0]);
                    int endMin = Integer.parseInt(ends[1]);

                    if ((beginHr < nowHr || beginHr == nowHr && beginMin <= nowMin) && ((endHr > nowHr || endHr == nowHr && endMin > nowMin))) {
                        mTvTitle.setText(program.name + " " + program.beginTime + "-" + program.endTime);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only onStatusChanged acts; the connection and playlist callbacks are left empty.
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
        public void onPlaylistChanged(PlayerList playlist, MediaStatus mediaStatus) {

        }

        @Override
        public void onStatusChanged(PlayerList playlist, MediaStatus mediaStatus) {
            // The title is refreshed on each playing status, so it can move to the next program as
            // the clock passes a boundary.
            if (isLivePlaying()){
                mHandler.sendEmptyMessage(LIVE_PLAY_SUCCESS);
                initTitle();
            }
            else{
                mHandler.sendEmptyMessage(LIVE_PLAY_FAIL);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_livePlayer_playOrPause:
                // If anything other than the live stream is current, or nothing is, the playlist
                // is replaced with the live track; otherwise the same live track is toggled
                // between playing and paused.
                Track track = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
                if (track == null || !track.mp3Url.equals(BTApplication.getTtUrlConfig().live)) {
                    Track liveTrack = new Track();
                    liveTrack.name = "河狸FM";
                    liveTrack.mp3Url = BTApplication.getTtUrlConfig().live;
                    List<Track> tracks = new ArrayList<Track>();
                    tracks.add(liveTrack);
                    play(tracks, 0);
                    mPgLoading.setVisibility(View.VISIBLE);
                }
                else{
                    BTApplication.getAudioPlayer().playOrPause();
                }

                break;
            case R.id.rlyt_title_left_img_btn:
                // The exit animation slides the screen out to the bottom, matching the bottom-in
                // animation used in startSelf.
                finish();
                overridePendingTransition(R.anim.activity_bottom_no, R.anim.activity_bottom_out);
                break;
            case R.id.rlyt_title_right_btn:
                ShareBottomPopupWindow shareBottomPopupWindow = new ShareBottomPopupWindow(this);
                // The shared link is the live stream URL itself.
                shareBottomPopupWindow.setShareContent(BTApplication.getTtUrlConfig().live, "快和小伙伴们一起听《贝瓦听听》-直播电台吧！", "", null);
                shareBottomPopupWindow.show();
                break;
            default:
                break;
        }
    }
    
    /**
     * The line waves get a maximum height of 36 density-independent pixels converted to pixels,
     * for example 72 at density 2.0. The curve waves get the full screen width in pixels.
     */
    private void startAnims(){
        mIvPlayOrPause.setImageResource(R.mipmap.img_player_pause);
        float density = getResources().getDisplayMetrics().density;
        int max = (int) (density * 36);
        int width = getResources().getDisplayMetrics().widthPixels;
        mLineWave1.startAnim(max);
        mLineWave2.startAnim(max);
        mCurveWave1.startAnim(width);
        mCurveWave2.startAnim(width);
        mCurveWave3.startAnim(width);
    }

    /**
     * Sets the play icon, since stopping the animations here means the live stream is not playing.
     */
    private void stopAnims(){
        mIvPlayOrPause.setImageResource(R.mipmap.img_player_play);
        mLineWave1.stopAnim();
        mLineWave2.stopAnim();
        mCurveWave1.stopAnim();
        mCurveWave2.stopAnim();
        mCurveWave3.stopAnim();
    }
}
