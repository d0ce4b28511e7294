/*
 * Lists the downloads that are not yet finished, with live progress, and lets the user pause or
 * resume one item or all of them. onResume registers a download listener and a player listener,
 * then initData rebuilds mData from the download manager; onPause removes both listeners. Download
 * callbacks update or remove entries in mData and post MSG_UPDATE_LIST, and the handler then
 * refreshes the adapter. The start-all button's label doubles as its state, and each branch that
 * empties the list, plus the back controls, swaps DownloadFrag into flyt_content. Start and pause
 * actions on mobile data, with the player not connected over MPD, first go through a confirmation
 * popup.
 */
package com.belnomex.bevatingting.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.activity.DownloadActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.OnAudioPlayerListener;
import com.belnomex.bevatingting.audioplayer.PlayerList;
import com.belnomex.bevatingting.beans.download.DownloadingBeans;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.DownloadController;
import com.belnomex.bevatingting.view.floating.TtPlayerFloatingView;
import com.belnomex.bevatingting.view.popups.TtAlertPopupWindow;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.audio.mediaplayer.MediaStatus;
import com.gy.utils.download.DownloadBean;
import com.gy.utils.download.DownloadState;
import com.gy.utils.download.OnDownloadListener;
import com.gy.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for the title-bar back and manage buttons and for both start-all views; the
 * ViewInject fields are bound to views in the layout that createView inflates.
 */
public class DownloadingFrag extends BaseTtFrag implements View.OnClickListener {
    @ViewInject(R.id.rlyt_downloading)
    private View mVDownloading;
    @ViewInject(R.id.iv_title_left_btn)
    private ImageView mIvBack;
    @ViewInject(R.id.tv_title)
    private TextView mTvTitle;
    @ViewInject(R.id.tv_title_right_btn)
    private TextView mTvBatch;
    @ViewInject(R.id.rlyt_title_left_img_btn)
    private View mVBack;
    @ViewInject(R.id.rlyt_title_right_text_btn)
    private View mVBatch;
    @ViewInject(R.id.iv_playall)
    private ImageView mIvStartall;
    @ViewInject(R.id.tv_playall)
    private TextView mTvStartall;
    @ViewInject(R.id.flyt_empty)
    private View mVEmpty;//空
    @ViewInject(R.id.lv_content)
    private ListView mLvContent;
    @ViewInject(R.id.v_float_player)
    private TtPlayerFloatingView mVPlayer;

    /**
     * One entry per unfinished download whose track resolved. initData replaces it on every
     * resume, listener callbacks update or remove entries, and the adapter reads it directly; it
     * stays null until the first initData, so the list shows no rows.
     */
    private List<DownloadingBeans> mData;
    private MAdapter mAdapter;

    private final int MSG_UPDATE_LIST = 1;
    /**
     * All list refreshes go through this handler, so notifyDataSetChanged runs on the looper of
     * the thread that created the fragment, whichever thread delivers a download callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_LIST:
                    mAdapter.notifyDataSetChanged();

                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download, container, false);
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        mVDownloading.setVisibility(View.GONE);
        mIvBack.setImageResource(R.mipmap.img_default_back);
        mTvTitle.setText("正在下载");
        mIvBack.setImageResource(R.mipmap.img_default_back);
        mTvBatch.setText("管理");
        mVBack.setVisibility(View.VISIBLE);
        mVBatch.setVisibility(View.VISIBLE);

        mVBack.setOnClickListener(this);
        mVBatch.setOnClickListener(this);

        mIvStartall.setImageResource(R.mipmap.img_downloading_down);
        mTvStartall.setText("全部开始");
        mIvStartall.setOnClickListener(this);
        mTvStartall.setOnClickListener(this);

        //lv
        mAdapter = new MAdapter();
        mLvContent.setAdapter(mAdapter);
        mLvContent.setDivider(TTConstants.getDrawable(mActivity, R.drawable.shap_anchor_detail_divider));
        mLvContent.setDividerHeight(1);
        mLvContent.setVerticalScrollBarEnabled(false);
        // Blocking descendant focus, together with setFocusable(false) on each row, lets a tap
        // anywhere on a row reach onItemClickListener.
        mLvContent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mLvContent.setSelector(R.drawable.selector_light_gray);
        mLvContent.setOnItemClickListener(onItemClickListener);


        // The empty view stays hidden; when the list is empty, initData and onDownloadFinished
        // swap in DownloadFrag instead.
        mVEmpty.setVisibility(View.GONE);
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        // The controller returned here is mController, which every navigation path uses to replace
        // the content fragment.
        return DownloadController.getInstance(mActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added before initData takes its snapshot, so events that arrive after
        // the list is read are not lost; callbacks tolerate a null mData.
        BTApplication.getDownloadManager().addOnDownloadListener(onDownloadListener);
        initData();

        BTApplication.getAudioPlayer().addOnAudioPlayerListener(onAudioPlayerListener);
        // Called after the listener is added, so any status report this triggers can reach
        // onAudioPlayerListener and set the floating player's animation.
        BTApplication.getAudioPlayer().updatePlayerStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Callbacks that fire while paused are missed, which is why onResume rebuilds the whole
        // list rather than patching it.
        BTApplication.getDownloadManager().removeOnDownloadListener(onDownloadListener);
        BTApplication.getAudioPlayer().removeOnAudioPlayerListener(onAudioPlayerListener);
    }

    /**
     * Rebuilds the list from the download manager on every resume, so changes made while the
     * listeners were detached are picked up. Entries whose track cannot be resolved are collected
     * and deleted from the manager rather than shown.
     */
    private void initData() {
        List<DownloadBean> beans = BTApplication.getDownloadManager().getUnfinishedList();
        mData = new ArrayList<>();
        List<DownloadBean> unCachedBeans = new ArrayList<>();
        // Starts true, and any shown bean that is neither downloading nor waiting clears it. For
        // example, two DOWNLOADING beans and one PAUSE bean give false, so the button reads
        // "全部开始". Beans whose track failed to resolve do not count here.
        boolean showPauseAllBtn = true;
        for (DownloadBean bean : beans) {
            Track track = DownloadActivity.getTrack(bean);
            if (track != null) {
                mData.add(new DownloadingBeans(track, bean));
                // only downloading (1) or waiting (0) beans keep the "pause all" button
                if (bean.state != DownloadState.DOWNLOADING && bean.state != DownloadState.WAITEING) {
                    showPauseAllBtn = false;
                }
            } else {
                unCachedBeans.add(bean);
            }
        }
        if (showPauseAllBtn) {
            mIvStartall.setImageResource(R.mipmap.img_downloading_pause);
            mTvStartall.setText("全部暂停");
        } else {
            mIvStartall.setImageResource(R.mipmap.img_downloading_down);
            mTvStartall.setText("全部开始");
        }
        // Deletion runs after the loop, once all beans are sorted. If delete reports through
        // onDownloadDelete, no entry matches, because these beans were never added to mData.
        for (DownloadBean bean : unCachedBeans) {
            BTApplication.getDownloadManager().delete(bean);
        }
        // Posted rather than called directly, so the adapter refresh takes the same handler path
        // as the download callbacks.
        mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
        // With nothing left to show, the fragment swaps to DownloadFrag in the same container.
        if (mData.size() <= 0) {
            mController.replaceFragment(mActivity.getSupportFragmentManager(), R.id.flyt_content, DownloadFrag.class);
        }
    }

    /**
     * Applies the same rule as initData but scans the manager's full unfinished list, including
     * beans with no resolvable track, and leaves mData alone. It runs after single-item toggles
     * and after pause, error and finish callbacks.
     */
    private void refreshBatchBtn() {
        List<DownloadBean> beans = BTApplication.getDownloadManager().getUnfinishedList();
        boolean showPauseAllBtn = true;
        for (DownloadBean bean : beans) {
            if (bean.state != DownloadState.DOWNLOADING && bean.state != DownloadState.WAITEING) {
                showPauseAllBtn = false;
            }
        }
        if (showPauseAllBtn) {
            mIvStartall.setImageResource(R.mipmap.img_downloading_pause);
            mTvStartall.setText("全部暂停");
        } else {
            mIvStartall.setImageResource(R.mipmap.img_downloading_down);
            mTvStartall.setText("全部开始");
        }
    }

    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed (true) and navigates to DownloadFrag; other keys return
        // false so the caller can handle them.
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                result = true;
                mController.replaceFragment(mActivity.getSupportFragmentManager(), R.id.flyt_content, DownloadFrag.class);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlyt_title_left_img_btn:
                mController.replaceFragment(mActivity.getSupportFragmentManager(), R.id.flyt_content, DownloadFrag.class);
                break;
            case R.id.rlyt_title_right_text_btn:
                // The manage button acts only when rows exist. It resolves each track again from
                // its download bean, skips nulls, and passes a single tab tag to the batch
                // activity.
                if (mData != null && mData.size() > 0) {
                    List<String> tabs = new ArrayList<>();
                    tabs.add("DeleteFromLocalDown");
                    List<Track> tracks = new ArrayList<>();
                    for (DownloadingBeans bean : mData) {
                        Track track = DownloadActivity.getTrack(bean.downloadBean);
                        if (track != null) {
                            tracks.add(track);
                        }
                    }
                    ActivityStarter.startBatchTrackActivity(mActivity, DownloadingFrag.class, tracks, tabs);
                }

                break;
            case R.id.iv_playall:
            case R.id.tv_playall:
                // The popup appears only on mobile data, when the "use_mobile_net" preference is
                // off and no MPD connection exists. Otherwise, or after the popup returns, the
                // toggle below runs at once.
                if (BTApplication.getWifiUtils().isUseMobileNet() && !BTApplication.getPreferenceUtils().getBoolean("use_mobile_net")) {
                    if (!BTApplication.getAudioPlayer().isMpdConnected()) {//本地播放器
                        new TtAlertPopupWindow(mActivity).setText("网络提醒", getString(R.string.popup_warning_mobile_net),
                                "取消", "确定").setBtnTextColor(TTConstants.getColor(mActivity, R.color.text_color_black), TTConstants.getColor(mActivity, R.color.text_color_black)).setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                            @Override
                            public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                                ttAlertPopupWindow.dismiss();
                            }

                            @Override
                            public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                                // The current label decides the action: "全部开始" means start
                                // everything and switch to the pause label; any other text means
                                // pause everything.
                                if (mTvStartall.getText().equals("全部开始")) {
                                    mIvStartall.setImageResource(R.mipmap.img_downloading_pause);
                                    mTvStartall.setText("全部暂停");
                                    BTApplication.getDownloadManager().startAll();
                                    if (mData != null) {
                                        for (DownloadingBeans bean : mData) {
                                            // States are set locally so every row shows "等待下载" at
                                            // once, without waiting for manager callbacks.
                                            bean.downloadBean.state = DownloadState.WAITEING;
                                        }
                                        mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
                                    }
                                } else {
                                    mIvStartall.setImageResource(R.mipmap.img_downloading_down);
                                    mTvStartall.setText("全部开始");
                                    BTApplication.getDownloadManager().pauseAll();
                                    if (mData != null) {
                                        for (DownloadingBeans bean : mData) {
                                            bean.downloadBean.state = DownloadState.PAUSE;
                                        }
                                        mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
                                    }
                                }
                                ttAlertPopupWindow.dismiss();
                            }
                        }).enableKeyBackDismiss().show();

                        // Returning here means nothing starts or pauses until the user confirms in
                        // the popup.
                        return;
                    }
                }


                // Same toggle as the popup's confirm button, used when no warning is needed.
                if (mTvStartall.getText().equals("全部开始")) {
                    mIvStartall.setImageResource(R.mipmap.img_downloading_pause);
                    mTvStartall.setText("全部暂停");
                    BTApplication.getDownloadManager().startAll();
                    if (mData != null) {
                        for (DownloadingBeans bean : mData) {
                            bean.downloadBean.state = DownloadState.WAITEING;
                        }
                        mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
                    }
                } else {
                    mIvStartall.setImageResource(R.mipmap.img_downloading_down);
                    mTvStartall.setText("全部开始");
                    BTApplication.getDownloadManager().pauseAll();
                    if (mData != null) {
                        for (DownloadingBeans bean : mData) {
                            // Marking every row PAUSE locally makes each one show "点击继续下载"
                            // straight away.
                            bean.downloadBean.state = DownloadState.PAUSE;
                        }
                        mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
                    }
                }
                break;
        }
    }

    /**
     * Each callback finds its row by comparing the row track's mp3Url with the reported bean's
     * url, stops at the first match, and ignores urls with no row.
     */
    private OnDownloadListener onDownloadListener = new OnDownloadListener() {
        @Override
        public void onDownloadStart(DownloadBean downloadBean) {

        }

        @Override
        public void onDownloadFinished(DownloadBean downloadBean) {
            if (mData != null) {
                for (int i = 0; i < mData.size(); i++) {
                    Track track = mData.get(i).track;
                    if (track.mp3Url.equals(downloadBean.url)) {//找到
                        // The method returns right after this removal, so the shifted indices are
                        // never walked.
                        mData.remove(i);
                        if (mData.size() <= 0) {
                            mController.replaceFragment(mActivity.getSupportFragmentManager(), R.id.flyt_content, DownloadFrag.class);
                        }

                        // The button is recomputed because the finished item may have been the
                        // only one that was neither downloading nor waiting.
                        refreshBatchBtn();
                        mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
                        return;
                    }
                }
            }
        }

        @Override
        public void onDownloadPause(DownloadBean downloadBean) {
            if (mData != null) {
                for (int i = 0; i < mData.size(); i++) {
                    Track track = mData.get(i).track;
                    if (track.mp3Url.equals(downloadBean.url)) {//找到
                        // Storing the reported bean lets bindViews read its new state on the next
                        // refresh.
                        mData.get(i).downloadBean = downloadBean;
                        refreshBatchBtn();
                        mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
                        return;
                    }
                }
            }
        }

        @Override
        public void onDownloadError(DownloadBean downloadBean) {
            if (mData != null) {
                for (int i = 0; i < mData.size(); i++) {
                    Track track = mData.get(i).track;
                    if (track.mp3Url.equals(downloadBean.url)) {//找到
                        mData.get(i).downloadBean = downloadBean;
                        refreshBatchBtn();
                        mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
                        // Besides refreshing, an error is logged as an analytics event; a null
                        // name becomes the text "null" through the string concatenation.
                        Analytics.onEvent(mActivity, "bb3_download_error", new String[]{"name"}, new String[]{track.name + ""});
                        return;
                    }
                }
            }
        }

        @Override
        public void onDownloadDelete(DownloadBean downloadBean) {
            if (mData != null) {
                // state 2: finished downloads are not in this list
                if (downloadBean.state != DownloadState.DOWNLOADED) {
                    for (int i = 0; i < mData.size(); i++) {
                        Track track = mData.get(i).track;
                        if (track.mp3Url.equals(downloadBean.url)) {//找到
                            // Removal here does not touch the start-all button or swap fragments
                            // when the list empties; the next initData recomputes both.
                            mData.remove(i);
                            mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void onDownloadProgress(DownloadBean downloadBean) {
            if (mData != null) {
                for (int i = 0; i < mData.size(); i++) {
                    Track track = mData.get(i).track;
                    if (track.mp3Url.equals(downloadBean.url)) {//找到
                        // Progress only swaps in the fresh bean and refreshes rows; button state
                        // is unaffected because the item stays downloading.
                        mData.get(i).downloadBean = downloadBean;
                        mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
                        return;
                    }
                }
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Same mobile-data guard as the start-all button, applied to a single row.
            if (BTApplication.getWifiUtils().isUseMobileNet() && !BTApplication.getPreferenceUtils().getBoolean("use_mobile_net")) {
                if (!BTApplication.getAudioPlayer().isMpdConnected()) {//本地播放器
                    new TtAlertPopupWindow(mActivity).setText("网络提醒", getString(R.string.popup_warning_mobile_net),
                            "取消", "确定").setBtnTextColor(TTConstants.getColor(mActivity, R.color.text_color_black), TTConstants.getColor(mActivity, R.color.text_color_black)).setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                        @Override
                        public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                            ttAlertPopupWindow.dismiss();
                        }

                        @Override
                        public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                            // The row is looked up by position when confirm is pressed, not when
                            // the row was tapped.
                            DownloadingBeans downloadingBeans = (DownloadingBeans) mAdapter.getItem(position);
                            // The manager decides whether this bean starts or pauses; the row's
                            // new state arrives through onDownloadListener rather than being set
                            // here.
                            BTApplication.getDownloadManager().pauseOrStart(downloadingBeans.downloadBean);
                            refreshBatchBtn();

                            ttAlertPopupWindow.dismiss();
                        }
                    }).enableKeyBackDismiss().show();

                    return;
                }
            }
            DownloadingBeans downloadingBeans = (DownloadingBeans) mAdapter.getItem(position);
            BTApplication.getDownloadManager().pauseOrStart(downloadingBeans.downloadBean);
            refreshBatchBtn();
        }
    };

    private class MAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list yields zero rows, so the ListView can be attached before initData runs.
            return (mData == null ? 0 : mData.size());
        }

        @Override
        public Object getItem(int position) {
            // Only reached for positions below getCount, so mData is non-null here.
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and holder, so every bind starts from the layout's
            // default visibility.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_downloading_track, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.mPgProgress = (ProgressBar) view.findViewById(R.id.pb_progress);
            holder.mTvName = (TextView) view.findViewById(R.id.tv_name);
            holder.mTvSpeed = (TextView) view.findViewById(R.id.tv_speed);
            holder.mTvSize = (TextView) view.findViewById(R.id.tv_size);

            view.setFocusable(false);

            // 设定最大进度
            holder.mPgProgress.setMax(100);
            // With max 100, progress is a percentage, reset to 0 before binding.
            holder.mPgProgress.setProgress(0);

            bindViews(holder, position);
            return view;
        }

        protected void bindViews(ViewHolder holder, int position) {
            // PAUSE, WAITEING and ERROR show a status text and hide size and progress. DOWNLOADING
            // fills all three, and any other state keeps the layout defaults apart from the name.
            if (mData != null && mData.size() > 0) {
                DownloadingBeans downloadingBeans = (DownloadingBeans) getItem(position);
                holder.mTvName.setText(downloadingBeans.track.name + "");
                if (downloadingBeans.downloadBean.state == DownloadState.PAUSE) {
                    holder.mTvSpeed.setText("点击继续下载");
                    holder.mTvSize.setVisibility(View.GONE);
                    holder.mPgProgress.setVisibility(View.GONE);

                } else if (downloadingBeans.downloadBean.state == DownloadState.WAITEING) {
                    holder.mTvSpeed.setText("等待下载");
                    holder.mTvSize.setVisibility(View.GONE);
                    holder.mPgProgress.setVisibility(View.GONE);

                } else if (downloadingBeans.downloadBean.state == DownloadState.ERROR) {
                    holder.mTvSpeed.setText("下载失败");
                    holder.mTvSize.setVisibility(View.GONE);
                    holder.mPgProgress.setVisibility(View.GONE);

                } else if (downloadingBeans.downloadBean.state == DownloadState.DOWNLOADING) {
                    DownloadBean bean = downloadingBeans.downloadBean;
                    // Float math avoids integer division. For example, 3,000,000 of 12,000,000
                    // bytes gives 0.25 × 100 = 25; a contentLen of 0 or less, meaning the length
                    // is unknown, gives 0 instead of dividing by zero.
                    int progress = bean.contentLen <= 0 ? 0 : (int) (bean.storedLen * 1.0f / bean.contentLen * 100.0f);
                    holder.mPgProgress.setProgress(progress);
                    // Speed uses the same size formatting as the lengths, with "/s" appended; the
                    // size line reads stored/total.
                    holder.mTvSpeed.setText(StringUtils.formatFileSize(bean.downSpeed) + "/s");
                    holder.mTvSize.setText(StringUtils.formatFileSize(bean.storedLen) + "/" + StringUtils.formatFileSize(bean.contentLen));

                }

            }
        }

        private class ViewHolder {
            public ProgressBar mPgProgress;
            public TextView mTvName;
            public TextView mTvSpeed;
            public TextView mTvSize;
        }
    }

    /**
     * Only status changes matter here: the floating player's rotation runs while isPlaying equals
     * 1 and stops for any other value.
     */
    private OnAudioPlayerListener onAudioPlayerListener = new OnAudioPlayerListener() {

        @Override
        public void onMpdConnectSuccess(String host) {

        }

        @Override
        public void onMpdConnectFail(String host) {

        }

        @Override
        public void onReconnectMpd(String host) {

        }

        @Override
        public void onPlaylistChanged(PlayerList playerList, MediaStatus currentStatus) {

        }

        @Override
        public void onStatusChanged(PlayerList playerList, MediaStatus status) {
            if (status.isPlaying == 1) {
                mVPlayer.startRotateAnimation();
            } else {
                mVPlayer.stopRotateAnimation();
            }
        }
    };

}
