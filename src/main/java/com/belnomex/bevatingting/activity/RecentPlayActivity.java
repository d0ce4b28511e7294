/*
 * Lists up to 20 recently played tracks read from the local table Table_RecentPlay_Tracks, newest
 * first, and deletes older rows beyond that count. The list is re-read on every start and after a
 * delete from the per-item popup, so changes made elsewhere show up. Between onStart and onStop a
 * player listener keeps the floating player's rotation and the playing-track highlight in step
 * with the audio player. The title-bar button opens batch management for the whole list, and each
 * row's more button opens an option popup for that track.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.adapter.TrackListAdapter;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.OnAudioPlayerListener;
import com.belnomex.bevatingting.audioplayer.PlayerList;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.BaseTtController;
import com.belnomex.bevatingting.database.TtDBHelper;
import com.belnomex.bevatingting.fragment.DefaultErrorFrag;
import com.belnomex.bevatingting.view.floating.TtPlayerFloatingView;
import com.belnomex.bevatingting.view.popups.TtOptPopupWindow;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.audio.mediaplayer.MediaStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 最近播放
 */
public class RecentPlayActivity extends BaseTtActivity implements View.OnClickListener {
    private TrackListAdapter mAdapter;
    /**
     * Newest first with at most 20 entries; null or empty selects the empty view and hides the
     * manage button.
     */
    private List<Track> tracks;

    @ViewInject(R.id.rlyt_title_left_img_btn)
    private View mVBack;
    @ViewInject(R.id.iv_title_left_btn)
    private ImageView mIvBack;
    @ViewInject(R.id.tv_title)
    private TextView mTvTitle;
    @ViewInject(R.id.rlyt_title_right_text_btn)
    private View mVBatch;
    @ViewInject(R.id.tv_title_right_btn)
    private TextView mTvBatch;
    @ViewInject(R.id.tv_num)
    private TextView mTvNum;
    @ViewInject(R.id.iv_playall)
    private View mIvPlayall;
    @ViewInject(R.id.tv_playall)
    private View mTvPlayall;
    @ViewInject(R.id.lv_content)
    private ListView mLvContent;
    @ViewInject(R.id.v_float_player)
    private TtPlayerFloatingView mVPlayer;
    @ViewInject(R.id.flyt_empty)
    private View mVEmpty;

    public static void startSelf(Context context){
        Intent intent = new Intent(context, RecentPlayActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void setContent(Bundle savedInstanceState) {
        setTransluentStatus(true);
        setContentView(R.layout.activity_recentplay);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        mIvBack.setImageResource(R.mipmap.img_default_back);
        mTvTitle.setText("最近播放");
        mTvBatch.setText("管理");

        mVBack.setVisibility(View.VISIBLE);
        mVBatch.setVisibility(View.VISIBLE);

        mVBack.setOnClickListener(this);
        mVBatch.setOnClickListener(this);
        mIvPlayall.setOnClickListener(this);
        mTvPlayall.setOnClickListener(this);

        mAdapter = new TrackListAdapter();
        mAdapter.setOnInnerViewClickListener(onInnerViewClickListener);
        mLvContent.setAdapter(mAdapter);
        mLvContent.setDivider(TTConstants.getDrawable(this, R.drawable.shap_anchor_detail_divider));
        mLvContent.setDividerHeight(1);
        mLvContent.setVerticalScrollBarEnabled(false);
        // Keeps row children from taking focus so the row click listener still receives taps.
        mLvContent.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
        mLvContent.setSelector(R.drawable.selector_light_gray);
        mLvContent.setOnItemClickListener(onItemClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-reads the table each start so tracks removed elsewhere, such as from the batch
        // screen, are reflected.
        initData();

        BTApplication.getAudioPlayer().addOnAudioPlayerListener(onAudioPlayerListener);
        // Asks for a status push so the highlight and rotation match the player as soon as the
        // listener is registered.
        BTApplication.getAudioPlayer().updatePlayerStatus();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Removed in onStop, the counterpart of the add in onStart.
        BTApplication.getAudioPlayer().removeOnAudioPlayerListener(onAudioPlayerListener);
    }

    private void initData() {
        // The rows come back in query order and reverse puts the last one first, e.g. rows A, B, C
        // are shown as C, B, A.
        tracks = BTApplication.getDBHelper().query(Track.class, "select * from Table_RecentPlay_Tracks", null);
        if (tracks != null && tracks.size() > 0) {
            Collections.reverse(tracks);

            // 只保留最近的20首，其余从数据库中删除
            if(tracks.size() > 20){
                TtDBHelper dbHelper = BTApplication.getDBHelper();
                // With 25 rows, indexes 20 to 24 are deleted one by one by id, then the list is
                // cut to its first 20.
                for(int i = 20 ; i < tracks.size() ; i++){
                    dbHelper.delete("Table_RecentPlay_Tracks", "id=?", new String[]{tracks.get(i).id});
                }
                tracks = tracks.subList(0,20);
            }

            mVBatch.setVisibility(View.VISIBLE);
            mVEmpty.setVisibility(View.GONE);

            // The highlight is set before the data so the first draw already marks the current
            // track.
            mAdapter.setPlayingTrack(BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack());
            mAdapter.setData(tracks);
            // tracks is non-null in this branch, so this shows the real count, e.g. "(共20首)".
            mTvNum.setText("(共" + (tracks == null ? "0" : tracks.size() + "") + "首)");
        } else {
            mVEmpty.setVisibility(View.VISIBLE);

            // Shows the no-content image with empty button labels in flyt_empty.
            DefaultErrorFrag defaultErrorFrag = (DefaultErrorFrag) mController.replaceFragment(getSupportFragmentManager(), R.id.flyt_empty, DefaultErrorFrag.class);
            defaultErrorFrag.setContent(R.mipmap.img_default_no_content,getResources().getString(R.string.default_recent_play_error),"","");
            defaultErrorFrag.setCallback(defaultNetErrorFragCallback);

            mVBatch.setVisibility(View.GONE);
        }
    }

    /**
     * Button 1 closes the screen and button 2 does nothing here.
     */
    private DefaultErrorFrag.DefaultNetErrorFragCallback defaultNetErrorFragCallback = new DefaultErrorFrag.DefaultNetErrorFragCallback() {
        @Override
        public void onButton1Click() {
            finish();
        }

        @Override
        public void onButton2Click() {
        }
    };

    @Override
    protected BaseFragmentActivityController instanceController() {
        // Provides a controller whose page loading does nothing; this screen reads its data from
        // the local database instead.
        return new BaseTtController(this) {
            @Override
            protected void loadPageData(String key, Object extra) {

            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlyt_title_left_img_btn:
                finish();
                break;
            case R.id.rlyt_title_right_text_btn:
                // The batch screen gets the whole current list plus the operations it may offer;
                // nothing opens when the list is empty.
                if (tracks != null && tracks.size() > 0) {
                    List<String> tabs = new ArrayList<>();
                    tabs.add("Down2Local");
                    tabs.add("Add2FavorTracks");
                    tabs.add("DeleteFromRecentPlay");
                    ActivityStarter.startBatchTrackActivity(this,RecentPlayActivity.class,tracks,tabs);
                }
                break;
            case R.id.iv_playall:
            case R.id.tv_playall:
                if (tracks != null) {
                    // Play-all starts the current list at its first track.
                    play(tracks,0,"最近播放",true);
                }
                break;
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position is used directly as the index into tracks.
            play(tracks,position,"最近播放",true);
        }
    };

    private TrackListAdapter.OnInnerViewClickListener onInnerViewClickListener = new TrackListAdapter.OnInnerViewClickListener() {
        @Override
        public void onMoreClick(int position) {
            List<String> tabs = new ArrayList<>();
            tabs.add("Down2Local");
            tabs.add("Add2FavorTracks");
            tabs.add("DeleteFromRecentPlay");
            // The per-track popup offers sharing in addition to the batch operations.
            tabs.add("ShareTrack");

            new TtOptPopupWindow(RecentPlayActivity.this, tabs, true)
                    .setData(mAdapter.getItem(position))
                    .setOnTtOptListener(onTtOptListener)
                    .enableBackgroundDarkWhileShown(true)
                    .enableKeyBackDismiss()
                    .show();
        }
    };

    private TtOptPopupWindow.OnTtOptListener onTtOptListener = new TtOptPopupWindow.OnTtOptListener() {
        @Override
        public boolean onHandleOptBefore(TtOptPopupWindow popupWindow, String tab) {
            return false;
        }

        @Override
        public boolean onHandleOptEnded(TtOptPopupWindow popupWindow, String tab, Object data) {

            // Only a delete changes the stored list, so only that operation re-reads the table and
            // updates the count.
            if (tab.equals("DeleteFromRecentPlay")) {
                initData();
            }
            return false;
        }

        @Override
        public boolean onCancelClick(TtOptPopupWindow popupWindow) {
            return false;
        }
    };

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
        public void onPlaylistChanged(PlayerList playerList, MediaStatus mediaStatus) {

        }

        @Override
        public void onStatusChanged(PlayerList playerList, MediaStatus mediaStatus) {
            // Only isPlaying equal to 1 starts the rotation and moves the highlight; any other
            // value stops the rotation and leaves the highlight as it is.
            if (mediaStatus.isPlaying == 1) {
                mVPlayer.startRotateAnimation();

                if (mAdapter != null) {
                    mAdapter.setPlayingTrack(playerList.getCurrentTrack());
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                mVPlayer.stopRotateAnimation();
            }
        }
    };
}
