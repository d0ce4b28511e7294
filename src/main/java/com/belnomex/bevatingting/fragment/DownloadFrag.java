/*
 * Shows the finished downloads as a playable track list, with a count of tracks, an entry for
 * unfinished downloads, and options for batch and per-track actions. Loading is indirect: onResume
 * puts a loading page in flyt_empty and registers with TtDataTransHelper, whose onTransDone calls
 * initData to rebuild tracks from the download manager. Every change to tracks ends by posting
 * MSG_UPDATE_LIST, and the handler repaints the adapter, the counts and the empty page from that
 * shared field. Download and player listeners live only between onResume and onPause, and they
 * edit tracks in place or move the playing highlight.
 */
package com.belnomex.bevatingting.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.activity.DownloadActivity;
import com.belnomex.bevatingting.adapter.TrackListAdapter;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.OnAudioPlayerListener;
import com.belnomex.bevatingting.audioplayer.PlayerList;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.DownloadController;
import com.belnomex.bevatingting.database.TtDataTransHelper;
import com.belnomex.bevatingting.view.floating.TtPlayerFloatingView;
import com.belnomex.bevatingting.view.popups.TtOptPopupWindow;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.audio.mediaplayer.MediaStatus;
import com.gy.utils.download.DownloadBean;
import com.gy.utils.download.DownloadState;
import com.gy.utils.download.OnDownloadListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadFrag extends BaseTtFrag implements View.OnClickListener{


    /**
     * This is the only message code the handler acts on; any code that changes tracks posts it
     * instead of touching the list views directly.
     */
    private final int MSG_UPDATE_LIST = 1;

    @ViewInject(R.id.rlyt_title_left_img_btn)
    private View mVBack;
    @ViewInject(R.id.iv_title_left_btn)
    private ImageView mIvBack;
    @ViewInject(R.id.tv_title)
    private TextView mTvTitle;
    @ViewInject(R.id.tv_title_right_btn)
    private TextView mTvBatch;
    @ViewInject(R.id.rlyt_title_right_text_btn)
    private View mVBatch;
    @ViewInject(R.id.rlyt_downloading)
    private View mVDownloading;
    @ViewInject(R.id.tv_downloading_num)
    private TextView mTvDownloadingNum;
    @ViewInject(R.id.flyt_empty)
    private View mVEmpty;
    @ViewInject(R.id.iv_playall)
    private View mIvPlayall;
    @ViewInject(R.id.tv_playall)
    private View mTvPlayall;
    @ViewInject(R.id.tv_num)
    private TextView mTvNum;
    @ViewInject(R.id.lv_content)
    private ListView mLvContent;
    @ViewInject(R.id.v_float_player)
    private TtPlayerFloatingView mVPlayer;

    /**
     * Holds the finished downloads, newest first. It stays null until the first initData, which
     * replaces it wholesale; the download listener edits it in place. The same list object is
     * handed to the player and to the batch activity.
     */
    private List<Track> tracks;

    private TrackListAdapter mAdapter;

    /**
     * Rebuilds all list-related UI from tracks, so it is safe to post after any change, repeated
     * or not.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_LIST:
                    // An empty or not-yet-loaded list swaps the error page into flyt_empty,
                    // replacing the loading page that onResume put there. Its first button closes
                    // the activity.
                    if (tracks == null || tracks.size() <= 0) {
                        mVEmpty.setVisibility(View.VISIBLE);
                        DefaultErrorFrag defaultErrorFrag = (DefaultErrorFrag) mController.replaceFragment(getChildFragmentManager(), R.id.flyt_empty, DefaultErrorFrag.class);
                        defaultErrorFrag.setContent(R.mipmap.img_default_no_content, getResources().getString(R.string.default_download_error), "", "");
                        defaultErrorFrag.setCallback(defaultNetErrorFragCallback);
                    }else {
                        mVEmpty.setVisibility(View.GONE);
                    }
                    // The current track is set before the data, so the highlight is right on the
                    // same repaint.
                    mAdapter.setPlayingTrack(BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack());
                    mAdapter.setData(tracks);
                    mAdapter.notifyDataSetChanged();

                    if (tracks != null && tracks.size() > 0) {
                        mVEmpty.setVisibility(View.GONE);
                    }
                    mTvNum.setText("(共" + (tracks == null ? "0" : tracks.size() + "") + "首)");
                    // The manage button shows only when there is at least one track, which matches
                    // the guard in onClick; zero or null gives "(共0首)" and hides it.
                    if (tracks != null && tracks.size() > 0) {
                        mVBatch.setVisibility(View.VISIBLE);
                        mTvNum.setText("(共" + tracks.size() + "首)");
                    } else {
                        mVBatch.setVisibility(View.GONE);
                        mTvNum.setText("(共0首)");
                    }
                    // The unfinished count is read fresh from the download manager, not from
                    // tracks. For example, 3 unfinished gives "3首" and shows the entry, and 0
                    // hides it.
                    int num = BTApplication.getDownloadManager().getUnfinishedList().size();
                    mTvDownloadingNum.setText(num + "首");
                    if (num <= 0) {
                        mVDownloading.setVisibility(View.GONE);
                    } else {
                        mVDownloading.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    private TtDataTransHelper.OnDownloadDataTransListener onDownloadDataTransListener = new TtDataTransHelper.OnDownloadDataTransListener() {
        @Override
        public void onTransDone() {
            // This is how the list gets loaded after onResume. The listener is only set while the
            // fragment is between onResume and onPause.
            initData();
            BTApplication.getAudioPlayer().updatePlayerStatus();
        }
    };

    /**
     * Handles the buttons of the error page shown for an empty list; only the first button does
     * anything.
     */
    private DefaultErrorFrag.DefaultNetErrorFragCallback defaultNetErrorFragCallback = new DefaultErrorFrag.DefaultNetErrorFragCallback() {
        @Override
        public void onButton1Click() {
            mActivity.finish();
        }

        @Override
        public void onButton2Click() {

        }
    };

    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download, container, false);
    }

    /**
     * Runs with the injected views already bound, and sets up the title bar, click targets and
     * list once per view.
     */
    protected void initViews(View view, Bundle savedInstanceState) {
        mIvBack.setImageResource(R.mipmap.img_default_back);
        mTvTitle.setText("我的下载");
        mTvBatch.setText("管理");
        mVBack.setVisibility(View.VISIBLE);
        mVBatch.setVisibility(View.VISIBLE);
        // Stays hidden until the handler or a finished download finds unfinished items.
        mVDownloading.setVisibility(View.GONE);
        mVBack.setOnClickListener(this);
        mVBatch.setOnClickListener(this);
        mVDownloading.setOnClickListener(this);
        mIvPlayall.setOnClickListener(this);
        mTvPlayall.setOnClickListener(this);

        mAdapter = new TrackListAdapter();
        mAdapter.setOnInnerViewClickListener(onInnerViewClickListener);
        mLvContent.setAdapter(mAdapter);
        mLvContent.setDivider(TTConstants.getDrawable(mActivity, R.drawable.shap_anchor_detail_divider));
        mLvContent.setDividerHeight(1);
        mLvContent.setVerticalScrollBarEnabled(false);
        // Keeps row children from taking focus, so the row itself still receives item clicks while
        // the adapter's inner "more" view has its own listener.
        mLvContent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mLvContent.setSelector(R.drawable.selector_light_gray);
        mLvContent.setOnItemClickListener(onItemClickListener);
    }

    private OnDownloadListener onDownloadListener = new OnDownloadListener() {
        @Override
        public void onDownloadStart(DownloadBean bean) {

        }

        @Override
        public void onDownloadProgress(DownloadBean bean) {

        }

        // A newly finished download goes to index 0, the same newest-first order that initData
        // makes. While tracks is still null it is skipped, because the next initData reads it from
        // the finished list anyway.
        @Override
        public void onDownloadFinished(DownloadBean bean) {
            Track track = DownloadActivity.getTrack(bean);
            if(track != null && tracks != null) {
                tracks.add(0 , track);
                mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
            }
            // The downloading counter is refreshed here even when no track was inserted, since a
            // finish always lowers the unfinished count.
            int num = BTApplication.getDownloadManager().getUnfinishedList().size();
            mTvDownloadingNum.setText(num + "首");
            if (num <= 0) {
                mVDownloading.setVisibility(View.GONE);
            } else {
                mVDownloading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDownloadPause(DownloadBean bean) {

        }

        @Override
        public void onDownloadError(DownloadBean bean) {
            // Errors only log an analytics event with the track name; tracks and the UI are left
            // unchanged.
            Track track = DownloadActivity.getTrack(bean);
            if (track != null) {
                Analytics.onEvent(mActivity, "bb3_download_error", new String[]{"name"}, new String[]{track.name + ""});
            }
        }

        @Override
        public void onDownloadDelete(DownloadBean bean) {
            // Only completed downloads are in tracks, so deletes of beans in any other state are
            // ignored.
            if (bean.state != DownloadState.DOWNLOADED || tracks == null) {
                return;
            }
            // Finds the first track whose mp3Url equals the bean's url. For example, with tracks
            // [A, B, C] and a url matching B, i stops at 1, B is removed and a refresh is posted.
            // With no match i ends at 3, which equals the size, so nothing changes.
            int i = 0;
            for (; i < tracks.size(); i++) {
                Track track = tracks.get(i);
                if (track.mp3Url.equals(bean.url)) {
                    break;
                }
            }
            if (i < tracks.size()) {
                tracks.remove(i);
                mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added before the transfer listener, so a load that finishes right away
        // already sees live download and player updates.
        BTApplication.getDownloadManager().addOnDownloadListener(onDownloadListener);
        BTApplication.getAudioPlayer().addOnAudioPlayerListener(onAudioPlayerListener);
        // This loading page stays until the handler either hides flyt_empty or replaces it with
        // the error page.
        mController.replaceFragment(getChildFragmentManager(), R.id.flyt_empty, DefaultLoadingFrag.class);
        TtDataTransHelper.setOnDownloadDataTransListenr(onDownloadDataTransListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing all three registrations means a paused fragment gets no callbacks, and no
        // initData runs until the next onResume.
        BTApplication.getDownloadManager().removeOnDownloadListener(onDownloadListener);
        BTApplication.getAudioPlayer().removeOnAudioPlayerListener(onAudioPlayerListener);
        TtDataTransHelper.setOnDownloadDataTransListenr(null);
    }

    /**
     * mController, used for every replaceFragment call here, comes from this per-activity
     * controller.
     */
    protected BaseFragmentActivityController instanceController() {
        return DownloadController.getInstance(mActivity);
    }

    /**
     * Converts each finished DownloadBean to a Track. Beans that give no Track are collected and
     * deleted from the manager only after the loop, so the list being iterated is not changed by
     * the deletes. The reverse puts the last entry of the manager's list first; for example [A, B,
     * C] becomes [C, B, A].
     */
    private void initData() {
        List<DownloadBean> beans = BTApplication.getDownloadManager().getFinishedList();
        List<DownloadBean> unCachedBeans = new ArrayList<DownloadBean>();
        tracks = new ArrayList<Track>();
        for (DownloadBean bean : beans) {
            Track track = DownloadActivity.getTrack(bean);
            if (track != null) {
                tracks.add(track);
            } else {
                unCachedBeans.add(bean);
            }
        }
        Collections.reverse(tracks);
        for (DownloadBean bean : unCachedBeans) {
            BTApplication.getDownloadManager().delete(bean);
        }
        mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlyt_title_left_img_btn:
                mActivity.finish();
                break;
            case R.id.rlyt_title_right_text_btn:
                // The batch page gets the current tracks and two tab keys that name its actions.
                // It opens only when there is something to manage.
                if (tracks != null && tracks.size() > 0) {
                    List<String> tabs = new ArrayList<String>();
                    tabs.add("Add2FavorTracks");
                    tabs.add("DeleteFromLocalDown");
                    ActivityStarter.startBatchTrackActivity(mActivity, DownloadFrag.class, tracks, tabs);
                }
                break;
            case R.id.rlyt_downloading:
                // The downloading page replaces the activity's content container, and only when
                // there is at least one unfinished download.
                if (BTApplication.getDownloadManager().getUnfinishedList().size() > 0) {
                    mController.replaceFragment(mActivity.getSupportFragmentManager(), R.id.flyt_content, DownloadingFrag.class);
                }
                break;
            case R.id.iv_playall:
            case R.id.tv_playall:
                // Play all starts at index 0 of the newest-first list and opens the player screen.
                if (tracks != null) {
                    play(tracks, 0, "我的下载", true);
                }
                break;
        }
    }

    @Override
    protected void play(List<Track> tracks, int position, String name, boolean showPlayerActivity) {
        BTApplication.getAudioPlayer().play(tracks, position);
        BTApplication.getAudioPlayer().getPlayerList().setName(name);
        if (showPlayerActivity) {
            ActivityStarter.startPlayerActivity(mActivity);
        }
    }

    /**
     * The row position is used directly as an index into tracks, which is the list the adapter was
     * given.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            play(tracks, position, "我的下载", true);
        }
    };

    private TrackListAdapter.OnInnerViewClickListener onInnerViewClickListener = new TrackListAdapter.OnInnerViewClickListener() {
        @Override
        public void onMoreClick(int postion) {
            final List<String> tabs = new ArrayList<String>();
            tabs.add("Add2FavorTracks");
            tabs.add("DeleteFromLocalDown");
            tabs.add("ShareTrack");
            new TtOptPopupWindow(mActivity, tabs, true).setData(mAdapter.getItem(postion)).setOnTtOptListener(onTtOptListener)
                    .enableBackgroundDarkWhileShown(true).enableKeyBackDismiss().show();
        }
    };

    private TtOptPopupWindow.OnTtOptListener onTtOptListener = new TtOptPopupWindow.OnTtOptListener() {
        @Override
        public boolean onCancelClick(TtOptPopupWindow ttOptPopupWindow) {
            return false;
        }

        @Override
        public boolean onHandleOptBefore(TtOptPopupWindow ttOptPopupWindow, String tab) {
            return false;
        }

        @Override
        public boolean onHandleOptEnded(TtOptPopupWindow ttOptPopupWindow, String tab, Object data) {
            // After a delete from the popup, the whole list is reloaded from the manager instead
            // of edited in place. Every option returns false.
            if (tab.equals("DeleteFromLocalDown")) {
                initData();
            }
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

        // An isPlaying value of 1 starts the floating player's rotation and moves the row
        // highlight to the current track, guarded against a null adapter. Any other value only
        // stops the rotation and keeps the last highlight.
        @Override
        public void onStatusChanged(PlayerList playerList, MediaStatus mediaStatus) {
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
