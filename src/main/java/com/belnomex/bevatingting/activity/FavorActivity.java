/*
 * Shows the user's favourites on two swipeable pages, one for favourite tracks and one for
 * favourite playlists. The pager adapter inflates both pages once, caches them and sets the list
 * and header fields that everything else uses. initData reloads both lists from the database on
 * every start and after a delete from the options popup, then updates the counts, visibility and
 * adapters. Clicks play tracks, open playlist details, open batch management for the visible page
 * or show a per-track options popup. An audio player listener, registered in onStart and removed
 * in onStop, keeps the floating player's animation and the playing-track highlight in step with
 * playback.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.adapter.PlaylistsAdapter;
import com.belnomex.bevatingting.adapter.TrackListAdapter;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.OnAudioPlayerListener;
import com.belnomex.bevatingting.audioplayer.PlayerList;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.database.TtDBHelper;
import com.belnomex.bevatingting.view.error.DefaultErrorView;
import com.belnomex.bevatingting.view.floating.TtPlayerFloatingView;
import com.belnomex.bevatingting.view.indicator.TowTabsIndicator;
import com.belnomex.bevatingting.view.popups.TtOptPopupWindow;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.audio.mediaplayer.MediaStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Description: 我的收藏详情
 */
public class FavorActivity extends BaseTtActivity implements View.OnClickListener {
    @ViewInject(R.id.tv_title_right_btn)
    private TextView mTvBatch;
    /**
     * Set only when getItem(1) inflates the playlist page; it stays null until then.
     */
    private ListView mLvPlist;
    private PlaylistsAdapter mLvPlistAdapter;
    /**
     * Set only when getItem(0) inflates the track page, as are the track adapter and the play-all
     * and count views.
     */
    private ListView mLvTrack;
    private TrackListAdapter mLvTrackAdapter;
    @ViewInject(R.id.vp_content)
    private ViewPager mVpContent;
    @ViewInject(R.id.v_indicator)
    private TowTabsIndicator mVIndicator;
    @ViewInject(R.id.v_float_player)
    private TtPlayerFloatingView mVPlayer;
    private View mVPlayall;
    private ImageView mIvPlayall;
    private TextView mTvPlayall;
    private TextView mTvNum;
    @ViewInject(R.id.iv_title_left_btn)
    private ImageView mIvBack;
    @ViewInject(R.id.rlyt_title_left_img_btn)
    private View mVBack;
    @ViewInject(R.id.rlyt_title_right_text_btn)
    private View mVBatch;
    @ViewInject(R.id.tv_title)
    private TextView mTvTitle;
    /**
     * Favourite tracks from the last initData call, or null if the query gave none; reversed in
     * place after being passed to the adapter.
     */
    private List<Track> tracks;
    /**
     * Favourite playlists from the last initData call, held the same way as the tracks field.
     */
    private List<Playlist> playlists;
    private MAdapter mAdapter;

    public static void startSelf(Context context) {
        Intent intent = new Intent(context, FavorActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void setContent(Bundle savedInstanceState) {
        setTransluentStatus(true);
        setContentView(R.layout.activity_favor);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        mIvBack.setImageResource(R.mipmap.img_default_back);
        mTvTitle.setText("我的收藏");
        mTvBatch.setText("管理");
        mVBack.setVisibility(View.VISIBLE);
        mVBatch.setVisibility(View.VISIBLE);
        mVBack.setOnClickListener(this);
        mVBatch.setOnClickListener(this);
        mVIndicator.setPager(mVpContent);
        mAdapter = new MAdapter();
        mVpContent.setAdapter(mAdapter);
        // Both pages are built now because initData dereferences the track and playlist adapters,
        // mTvNum and mVPlayall, which exist only after getItem has inflated each page.
        mAdapter.getItem(0);
        mAdapter.getItem(1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Data is reloaded on every start, so returning from batch management or album details
        // shows the current database contents.
        initData();
        // The listener is added before updatePlayerStatus is called, so it is in place for any
        // status the player then reports.
        BTApplication.getAudioPlayer().addOnAudioPlayerListener(onAudioPlayerListener);
        BTApplication.getAudioPlayer().updatePlayerStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BTApplication.getAudioPlayer().removeOnAudioPlayerListener(onAudioPlayerListener);
    }

    /**
     * Reads both favourite tables in full and refreshes every view that depends on them; a null
     * result counts as zero items.
     */
    private void initData() {
        TtDBHelper ttDBHelper = BTApplication.getDBHelper();
        tracks = ttDBHelper.query(Track.class, "select * from Table_Favor_Tracks", null);
        playlists = ttDBHelper.query(Playlist.class, "select * from Table_Favor_Plist", null);
        // Indicator labels follow page order, tracks first; with 3 tracks and null playlists the
        // labels are "单曲 (3)" and "歌单(0)".
        mVIndicator.setText("单曲 (" + (tracks == null ? 0 : tracks.size()) + ")", "歌单(" + (playlists == null ? 0 : playlists.size()) + ")");
        mLvTrackAdapter.setPlayingTrack(BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack());
        mLvTrackAdapter.setData(tracks);
        mLvPlistAdapter.setData(playlists);
        mTvNum.setText("(共" + (tracks == null ? "0" : (tracks.size() + "")) + "首)");
        if (tracks != null && tracks.size() > 0) {
            // The list is reversed in place after setData, so the tracks field used by play-all
            // and batch management holds the reverse of query order.
            Collections.reverse(tracks);
            mVPlayall.setVisibility(View.VISIBLE);
        } else {
            mVPlayall.setVisibility(View.GONE);
        }
        if (playlists != null && playlists.size() > 0) {
            Collections.reverse(playlists);
        }
        // The floating player and the manage button stay visible while either list has items, and
        // both hide only when both are empty or null.
        if ((tracks != null && tracks.size() > 0) || (playlists != null && playlists.size() > 0)) {
            mVPlayer.setVisibility(View.VISIBLE);
            mVBatch.setVisibility(View.VISIBLE);
        } else {
            mVPlayer.setVisibility(View.GONE);
            mVBatch.setVisibility(View.GONE);
        }
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_playall:
            case R.id.tv_playall:
                if (tracks != null) {
                    // Play-all always starts at index 0 of the tracks field, the first item after
                    // the reversal.
                    play(tracks, 0, "我的收藏", true);
                }
                break;
            case R.id.rlyt_title_left_img_btn:
                finish();
                break;
            case R.id.rlyt_title_right_text_btn:
                // The manage button acts on the visible page, 0 for tracks and 1 for playlists,
                // and does nothing when that page's list is empty.
                if (mVpContent.getCurrentItem() == 0) {
                    if (tracks != null && tracks.size() > 0) {
                        List<String> tabs = new ArrayList<String>();
                        // These two tab keys give the batch screen its actions for tracks; the
                        // playlist page passes only a delete tab.
                        tabs.add("Down2Local");
                        tabs.add("DeleteFromFavorTracks");
                        ActivityStarter.startBatchTrackActivity(this, FavorActivity.class, tracks, tabs);
                    }

                } else if (mVpContent.getCurrentItem() == 1) {
                    if (playlists != null && playlists.size() > 0) {
                        List<String> tabs = new ArrayList<String>();
                        tabs.add("DeleteFromFavorAlbums");
                        ActivityStarter.startBatchAlbumActivity(this, FavorActivity.class, playlists, tabs);
                    }
                }
                break;
        }
    }

    private AdapterView.OnItemClickListener onTrackItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Plays the adapter's own list from the tapped row, not the tracks field, so the start
            // index matches the row the user sees.
            play(mLvTrackAdapter.getData(), position, "我的收藏", true);
        }
    };
    private AdapterView.OnItemClickListener onAlbumItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Playlist playlist = (Playlist) parent.getAdapter().getItem(position);
            // The playlist comes from the adapter at the tapped position, and its name and id are
            // passed on to the detail screen.
            ActivityStarter.startAlbumDetailActivity(FavorActivity.this, playlist.name, playlist.id);
        }
    };

    private TrackListAdapter.OnInnerViewClickListener onInnerViewClickListener = new TrackListAdapter.OnInnerViewClickListener() {
        @Override
        public void onMoreClick(int position) {
            List<String> tabs = new ArrayList<String>();
            tabs.add("Down2Local");
            tabs.add("DeleteFromFavorTracks");
            tabs.add("ShareTrack");
            new TtOptPopupWindow(FavorActivity.this, tabs, true).setData(mLvTrackAdapter.getItem(position)).setOnTtOptListener(onTtOptListener).enableBackgroundDarkWhileShown(true).enableKeyBackDismiss().show();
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
            // Only a removal changes the favourites table, so only then are the lists and counts
            // reloaded.
            if (tab.equals("DeleteFromFavorTracks")) {
                initData();
            }
            return false;
        }
    };

    private DefaultErrorView.DefaultErrorViewCallback defaultErrorViewCallback = new DefaultErrorView.DefaultErrorViewCallback() {
        @Override
        public void onButton1Click() {
            finish();
        }

        @Override
        public void onButton2Click() {

        }
    };

    private OnAudioPlayerListener onAudioPlayerListener = new OnAudioPlayerListener() {
        @Override
        public void onMpdConnectSuccess(String remoteIp) {

        }

        @Override
        public void onMpdConnectFail(String remoteIp) {

        }

        @Override
        public void onReconnectMpd(String remoteIp) {

        }

        @Override
        public void onPlaylistChanged(PlayerList playerList, MediaStatus mediaStatus) {

        }

        @Override
        public void onStatusChanged(PlayerList playerList, MediaStatus mediaStatus) {
            // 1 means playing
            if (mediaStatus.isPlaying == 1) {
                mVPlayer.startRotateAnimation();
                // Guards against a status arriving before page 0 has created the track adapter.
                if (mLvTrackAdapter != null) {
                    mLvTrackAdapter.setPlayingTrack(playerList.getCurrentTrack());
                    mLvTrackAdapter.notifyDataSetChanged();
                }
            } else {
                mVPlayer.stopRotateAnimation();
            }
        }
    };

    /**
     * Caches each page's view by position, so a page is inflated at most once and the activity's
     * view fields stay valid after the pager drops it.
     */
    private class MAdapter extends PagerAdapter {
        protected SparseArray<View> mViews = new SparseArray<View>();

        /**
         * Returns the cached view, or on first use inflates the page and binds the related
         * activity fields and listeners; position 0 is the track page and any other position
         * builds the playlist page.
         */
        public View getItem(int position) {
            View view = mViews.get(position);
            if (view == null) {
                if (position == 0) {
                    LayoutInflater inflater = LayoutInflater.from(FavorActivity.this);
                    // The view is not attached here, because instantiateItem adds it to the
                    // container.
                    view = inflater.inflate(R.layout.item_favor_track, mVpContent, false);
                    mVPlayall = view.findViewById(R.id.rlyt_playall);
                    mIvPlayall = (ImageView) view.findViewById(R.id.iv_playall);
                    mTvPlayall = (TextView) view.findViewById(R.id.tv_playall);
                    mTvNum = (TextView) view.findViewById(R.id.tv_num);
                    mLvTrack = (ListView) view.findViewById(R.id.lv_content);
                    mIvPlayall.setOnClickListener(FavorActivity.this);
                    mTvPlayall.setOnClickListener(FavorActivity.this);
                    DefaultErrorView defaultErrorView = (DefaultErrorView) view.findViewById(R.id.v_default_error);
                    defaultErrorView.setContent(R.mipmap.img_default_no_content, getResources().getString(R.string.default_favor_track_error), "", "");
                    defaultErrorView.setCallback(defaultErrorViewCallback);
                    // The error view takes the list's place whenever its adapter is empty.
                    mLvTrack.setEmptyView(defaultErrorView);
                    mLvTrackAdapter = new TrackListAdapter();
                    mLvTrackAdapter.setOnInnerViewClickListener(onInnerViewClickListener);
                    mLvTrack.setAdapter(mLvTrackAdapter);
                    mLvTrack.setDivider(TTConstants.getDrawable(FavorActivity.this, R.drawable.shap_anchor_detail_divider));
                    mLvTrack.setDividerHeight(1);
                    mLvTrack.setVerticalScrollBarEnabled(false);//取消滚动条
                    // Row children cannot take focus, so taps reach the list's item click listener
                    // rather than being consumed by inner views.
                    mLvTrack.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    mLvTrack.setSelector(R.drawable.selector_light_gray);
                    mLvTrack.setOnItemClickListener(onTrackItemClickListener);
                    mViews.put(position, view);
                } else {
                    LayoutInflater inflater = LayoutInflater.from(FavorActivity.this);
                    view = inflater.inflate(R.layout.view_list, mVpContent, false);
                    mLvPlist = (ListView) view.findViewById(R.id.lv_content);
                    DefaultErrorView defaultErrorView = (DefaultErrorView) view.findViewById(R.id.v_default_error);
                    defaultErrorView.setContent(R.mipmap.img_default_no_content, getResources().getString(R.string.default_favor_plist_error), "", "");
                    defaultErrorView.setCallback(defaultErrorViewCallback);
                    mLvPlist.setEmptyView(defaultErrorView);
                    mLvPlistAdapter = new PlaylistsAdapter();
                    mLvPlist.setAdapter(mLvPlistAdapter);
                    mLvPlist.setDivider(TTConstants.getDrawable(FavorActivity.this, R.drawable.shap_anchor_detail_divider));
                    mLvPlist.setDividerHeight(1);
                    mLvPlist.setVerticalScrollBarEnabled(false);//取消滚动条
                    mLvPlist.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    mLvPlist.setSelector(R.drawable.selector_light_gray);
                    mLvPlist.setOnItemClickListener(onAlbumItemClickListener);
                    mViews.put(position, view);
                }
            }
            return view;
        }

        @Override
        public int getCount() {
            // Two fixed pages, matching the two indicator labels.
            return 2;
        }

        public MAdapter() {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its view, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page that was destroyed and then re-created reuses its cached view, so list state
            // and bound fields carry over.
            View view = getItem(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The view is only detached; it stays in mViews for reuse.
            container.removeView((View) object);
        }
    }
}
