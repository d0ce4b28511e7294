/*
 * Shows the results of a keyword search in a two-page ViewPager, with tracks on page 0 and
 * playlists on page 1. onResume and onHiddenChanged call initData, which asks SearchController to
 * search and shows a loading overlay. The controller reports back through this fragment's
 * IDataLoadCallback methods, which fill the list adapters, choose the page and hide the overlay. A
 * Recommend4Search result stores its first recommendation in preferences, where the pages' empty
 * views and their button read it. An audio-player listener, registered only between onResume and
 * onPause, drives the floating player's rotation and the highlight on the playing track.
 */
package com.belnomex.bevatingting.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.adapter.PlaylistsAdapter;
import com.belnomex.bevatingting.adapter.TrackListAdapter;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.OnAudioPlayerListener;
import com.belnomex.bevatingting.audioplayer.PlayerList;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.recommend.Recommend;
import com.belnomex.bevatingting.beans.recommend.Recommends;
import com.belnomex.bevatingting.beans.search.SearchResult;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.SearchController;
import com.belnomex.bevatingting.view.error.DefaultErrorView;
import com.belnomex.bevatingting.view.floating.TtPlayerFloatingView;
import com.belnomex.bevatingting.view.indicator.TowTabsIndicator;
import com.belnomex.bevatingting.view.popups.TtOptPopupWindow;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.audio.mediaplayer.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFrag extends BaseTtFrag implements IDataLoadCallback {

    /**
     * Overlay that holds the loading fragment while a search runs; initData shows it, and
     * onLoadSuccess and onLoadError hide it.
     */
    @ViewInject(R.id.flyt_empty) private View mVEmpty;
    @ViewInject(R.id.v_indicator) private TowTabsIndicator mVIndicator;
    @ViewInject(R.id.vp_content) private ViewPager mVpContent;

    /**
     * Its rotate animation follows the playback status reported to onAudioPlayerListener.
     */
    @ViewInject(R.id.v_float_player) private TtPlayerFloatingView mVPlayer;    // Bevatingting播放组件

    /**
     * Keyword of the last search that loaded successfully. It is null until then, so the first
     * non-empty "wd" argument always starts a load.
     */
    private String keyword ;
    /**
     * These lists and their adapters stay null until MAdapter.getItem builds pages 0 and 1.
     */
    private ListView mLvTrack;
    private TrackListAdapter mLvTrackAdapter;
    private ListView mLvPlist;
    private PlaylistsAdapter mLvPlistAdapter;
    /**
     * Latest search result, kept so the page choice and the analytics check in onLoadSuccess can
     * read both lists.
     */
    private SearchResult searchResult;

    private MAdapter mPagerAdapter;

    private AdapterView.OnItemClickListener onTrackItemClickListener = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Hands the adapter's full result list and the tapped index to play, so playback
            // covers the whole result starting at that row.
            play(mLvTrackAdapter.getData(), position);
        }
    };

    private AdapterView.OnItemClickListener onAlbumItemClickListener = new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is read from the clicked list's own adapter and cast to Playlist; its name
            // and id open the album detail screen.
            Playlist plist = (Playlist) parent.getAdapter().getItem(position);
            ActivityStarter.startAlbumDetailActivity(mActivity, plist.name, plist.id);
        }
    };

    private TrackListAdapter.OnInnerViewClickListener onInnerViewClickListener = new TrackListAdapter.OnInnerViewClickListener() {
        @Override public void onMoreClick(int position) {
            // The popup gets these option keys in this order, with the track at the tapped row as
            // its data.
            List<String> lstStrs = new ArrayList<>();
            lstStrs.add("Down2Local");
            lstStrs.add("Add2FavorTracks");
            lstStrs.add("ShareTrack");
            new TtOptPopupWindow(mActivity, lstStrs, true)
                    .setData(mLvTrackAdapter.getItem(position))
                    .enableBackgroundDarkWhileShown(true)   // 设置背景变暗
                    .enableKeyBackDismiss()                 // 返回键可取消弹出框
                    .show();                                // 弹出Popupwindow窗口
        }
    };

    /**
     * Used by the empty views when a recommendation was stored at the time the page was built.
     * Button 1 reads the recommendation again at click time, opens it and logs an analytics event;
     * button 2 does nothing.
     */
    private DefaultErrorView.DefaultErrorViewCallback defaultErrorViewCallbackWithRec = new DefaultErrorView.DefaultErrorViewCallback() {
        @Override public void onButton1Click() {
            Recommend rec = BTApplication.getPreferenceUtils().get("Recommend4Search", Recommend.class);
            ActivityStarter.startRecActivity(mActivity, rec.name, rec.url, rec.picUrl);
            Analytics.onEvent(mActivity, "bb3_contentLib_searchNoResult_RecClick");
        }

        @Override public void onButton2Click() {
        }
    };

    /**
     * Used when no recommendation was stored: button 1 opens the download screen and finishes the
     * host activity.
     */
    private DefaultErrorView.DefaultErrorViewCallback defaultErrorViewCallback = new DefaultErrorView.DefaultErrorViewCallback() {
        @Override public void onButton1Click() {
            ActivityStarter.startDownloadActivity(mActivity);
            mActivity.finish();
        }

        @Override public void onButton2Click() {
        }
    };

    /**
     * Only status changes are acted on; connection and playlist events are ignored.
     */
    private OnAudioPlayerListener onAudioPlayerListener = new OnAudioPlayerListener() {
        @Override public void onMpdConnectSuccess(String ip) { }

        @Override public void onMpdConnectFail(String ip) { }

        @Override public void onReconnectMpd(String ip) { }

        @Override public void onPlaylistChanged(PlayerList playerList, MediaStatus mediaStatus) { }

        @Override
        public void onStatusChanged(PlayerList playerList, MediaStatus mediaStatus) {
            // A value of 1 starts the animation and moves the highlight to the current track. Any
            // other value only stops the animation and leaves the highlight where it was. The null
            // check covers status events that arrive before page 0 exists.
            if (mediaStatus.isPlaying == 1) {
                mVPlayer.startRotateAnimation();
                if (mLvTrackAdapter != null) {
                    mLvTrackAdapter.setPlayingTrack(playerList.getCurrentTrack());
                    mLvTrackAdapter.notifyDataSetChanged();
                }
            } else {
                mVPlayer.stopRotateAnimation();
            }
        }
    };

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_result, container, false);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        // Pages, and with them both list adapters, are created only when the ViewPager
        // instantiates them.
        mPagerAdapter = new MAdapter();
        mVpContent.setAdapter(mPagerAdapter);
        mVIndicator.setPager(mVpContent);
        // Labels go to the two tabs in page order, tracks first.
        mVIndicator.setText("单曲", "歌单");
    }

    @Override protected BaseFragmentActivityController instanceController() {
        // initData and the load callbacks work through this controller.
        return SearchController.getInstance(mActivity);
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Runs on both hide and show; the keyword check in initData stops a second load for the
        // same search.
        initData();
    }

    @Override public void onResume() {
        super.onResume();

        initData();

        // 播放组件的显示
        BTApplication.getAudioPlayer().addOnAudioPlayerListener(onAudioPlayerListener);
        BTApplication.getAudioPlayer().updatePlayerStatus();
    }

    /**
     * Paired with the registration in onResume, so the listener is attached only while the
     * fragment is resumed.
     */
    @Override public void onPause() {
        super.onPause();

        // 播放组件的显示
        BTApplication.getAudioPlayer().removeOnAudioPlayerListener(onAudioPlayerListener);
    }

    /**
     * Runs on every onResume and every show/hide change, so a search starts only when the "wd"
     * argument is non-empty and differs from the last keyword that loaded successfully. Because
     * keyword is set only in onLoadSuccess, a failed or errored load is retried the next time this
     * runs.
     */
    private void initData() {
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden each time this runs, whether or not a search starts.
        imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), 0); // 隐藏软键盘

        // Expects arguments to be set; "wd" holds the keyword to search.
        String newKeyword = getArguments().getString("wd");
        if (!TextUtils.isEmpty(newKeyword) &&
                !newKeyword.equals(keyword)) {
            Bundle extra = new Bundle();
            // The keyword travels in the extra and comes back to onLoadSuccess, which records it
            // from there.
            extra.putString("wd", newKeyword);
            ((SearchController)mController).loadData("SearchByKeyword", extra, this, true);

            mVEmpty.setVisibility(View.VISIBLE);
            // The loading fragment is placed in the overlay through the child fragment manager.
            mController.replaceFragment(getChildFragmentManager(), R.id.flyt_empty, DefaultLoadingFrag.class);
        }
    }

    /**
     * Both list adapters are created lazily in MAdapter.getItem, so this expects the pager to have
     * built both pages first. The playing track is set before the data so the highlight is in
     * place when the new rows are drawn. Only a search result fills the lists.
     */
    @Override public void onLoadSuccess(String requestCode, Object data, Object extra) {
        if ("SearchByKeyword".equals(requestCode)) {
            searchResult = (SearchResult)data;
            // The current track is read from the audio player's player list.
            mLvTrackAdapter.setPlayingTrack(BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack());
            mLvTrackAdapter.setData(searchResult.tracks);
            mLvPlistAdapter.setData(searchResult.plists);
        }

        // The overlay is hidden for every request code, including Recommend4Search.
        mVEmpty.setVisibility(View.GONE);
        switch (requestCode) {
            case "SearchByKeyword":
                // Taken from the returned extra rather than the arguments, so it matches the
                // keyword that was actually searched.
                keyword = ((Bundle)extra).getString("wd");

                // The tracks page is chosen unless tracks are missing or empty while playlists are
                // not. Examples: 0 tracks and 3 playlists give page 1; 2 tracks and 0 playlists
                // give page 0; both empty give page 0 with its empty view.
                if ((searchResult.tracks != null && searchResult.tracks.size() > 0) ||
                        (searchResult.plists == null || searchResult.plists.size() <= 0)) {
                    mVpContent.setCurrentItem(0);
                } else {
                    mVpContent.setCurrentItem(1);
                }

                // The event is logged when either list is null or empty, not only when both are: 5
                // tracks with 0 playlists still logs it.
                if (searchResult.tracks == null || searchResult.tracks.size() <= 0 ||
                        searchResult.plists == null || searchResult.plists.size() <= 0) {
                    Analytics.onEvent(mActivity, "bb3_contentLib_searchNoResult");
                }
                break;

            case "Recommend4Search":
                Recommends rec = (Recommends)data;
                // Only the first recommendation is saved. An empty or null list leaves any earlier
                // saved value in place for the empty views and their button to read.
                if (rec.recommends != null && rec.recommends.size() > 0) {
                    BTApplication.getPreferenceUtils().save("Recommend4Search", rec.recommends.get(0));
                }
                break;
        }
    }

    /**
     * Nothing is done on failure: the overlay stays visible and keyword is unchanged, so the next
     * initData asks again.
     */
    @Override public void onLoadFail(String requestCode, Object extra) {
    }

    /**
     * Clearing both adapters makes each ListView fall back to its DefaultErrorView empty view; a
     * failed recommendation leaves the results shown.
     */
    @Override public void onLoadError(String requestCode, Object extra) {
        // The overlay is hidden for every request code.
        mVEmpty.setVisibility(View.GONE);
        if ("SearchByKeyword".equals(requestCode)) {
            mLvTrackAdapter.setData(null);
            mLvPlistAdapter.setData(null);
        }
    }

    /**
     * Builds each of the two pages once and keeps it, so each ListView and adapter is created a
     * single time.
     */
    private class MAdapter extends PagerAdapter {
        /**
         * Views keyed by page position. They are kept after destroyItem, so a page that comes back
         * reuses the same ListView and adapter.
         */
        protected SparseArray<View> mViews = new SparseArray<>();

        public View getItem(int position) {
            View view = mViews.get(position);
            // Read on every call but used only when a page is first built, so the empty view
            // reflects the preference at that moment.
            Recommend rec = BTApplication.getPreferenceUtils().get("Recommend4Search", Recommend.class);
            if (view == null) {
                switch (position) {
                    case 0:
                        view = LayoutInflater.from(mActivity).inflate(R.layout.view_list, mVpContent, false);
                        mLvTrack = (ListView)view.findViewById(R.id.lv_content);
                        DefaultErrorView defaultErrorView = (DefaultErrorView)view.findViewById(R.id.v_default_error);
                        // Without a recommendation the empty view shows the simple error text and
                        // a download button; with one, the recommendation's name labels the
                        // button.
                        if (rec == null) {
                            defaultErrorView.setContent(R.mipmap.img_default_search_no_result,
                                    getResources().getString(R.string.default_search_error_simple),
                                    getResources().getString(R.string.mine_download), "");
                            defaultErrorView.setCallback(defaultErrorViewCallback);
                        } else {
                            defaultErrorView.setContent(R.mipmap.img_default_search_no_result,
                                    getResources().getString(R.string.default_search_error),
                                    rec.name, "");
                            defaultErrorView.setCallback(defaultErrorViewCallbackWithRec);
                        }
                        // The ListView shows this view whenever its adapter is empty, including
                        // after onLoadError clears the data.
                        mLvTrack.setEmptyView(defaultErrorView);
                        // Assigned to the field that onLoadSuccess, onLoadError and the click
                        // listeners use.
                        mLvTrackAdapter = new TrackListAdapter();
                        mLvTrackAdapter.setOnInnerViewClickListener(onInnerViewClickListener);
                        mLvTrack.setAdapter(mLvTrackAdapter);
                        mLvTrack.setDivider(TTConstants.getDrawable(mActivity, R.drawable.shap_anchor_detail_divider));
                        mLvTrack.setDividerHeight(1);
                        mLvTrack.setVerticalScrollBarEnabled(false);
                        // Keeps row children from taking focus so the row click listener receives
                        // taps.
                        mLvTrack.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        mLvTrack.setSelector(R.drawable.selector_light_gray);
                        mLvTrack.setOnItemClickListener(onTrackItemClickListener);

                        mViews.put(position, view);
                        break;

                    // With getCount fixed at 2, only position 1 reaches this branch.
                    default:
                        view = LayoutInflater.from(mActivity).inflate(R.layout.view_list, mVpContent, false);
                        mLvPlist = (ListView)view.findViewById(R.id.lv_content);
                        DefaultErrorView defaultErrorView2 = (DefaultErrorView)view.findViewById(R.id.v_default_error);
                        if (rec == null) {
                            defaultErrorView2.setContent(R.mipmap.img_default_search_no_result,
                                    getResources().getString(R.string.default_search_error_simple),
                                    getResources().getString(R.string.mine_download), "");
                            defaultErrorView2.setCallback(defaultErrorViewCallback);
                        } else {
                            defaultErrorView2.setContent(R.mipmap.img_default_search_no_result,
                                    getResources().getString(R.string.default_search_error),
                                    rec.name, "");
                            defaultErrorView2.setCallback(defaultErrorViewCallbackWithRec);
                        }
                        mLvPlist.setEmptyView(defaultErrorView2);
                        // Unlike the track list, no inner-view listener is set, so playlist rows
                        // have no options popup.
                        mLvPlistAdapter = new PlaylistsAdapter();
                        mLvPlist.setAdapter(mLvPlistAdapter);
                        mLvPlist.setDivider(TTConstants.getDrawable(mActivity, R.drawable.shap_anchor_detail_divider));
                        mLvPlist.setDividerHeight(1);
                        mLvPlist.setVerticalScrollBarEnabled(false);
                        mLvPlist.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        mLvPlist.setSelector(R.drawable.selector_light_gray);
                        mLvPlist.setOnItemClickListener(onAlbumItemClickListener);

                        mViews.put(position, view);
                        break;
                }
            }
            return view;
        }

        @Override public int getCount() {
            // Fixed at two pages, matching the two tab labels.
            return 2;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The view is removed from the pager, but mViews still holds it for reuse.
            container.removeView((View) object);
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            // Returns the cached view when there is one, so adding it again shows the same list
            // and data.
            View v = getItem(position);
            container.addView(v);
            return v;
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            // The view itself serves as the page key, so an identity check is enough.
            return view == object;
        }
    }

}
