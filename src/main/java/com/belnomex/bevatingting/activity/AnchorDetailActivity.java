/*
 * Shows one anchor's details, loaded by the id passed to startSelf. The anchor's playlists sit on
 * one ViewPager page and the description on the other, under a shared cover and a two-tab
 * indicator. initViews builds both pages and the scroll listeners, and onStart requests the data
 * through AnchorController while it has not yet arrived. The result lands in onLoadSuccess, or in
 * onLoadError, which shows a retry fragment. Whichever page is current drives the indicator
 * margin, title background and cover alpha, and scrolls the other page by the matching amount so
 * both stay aligned. An audio listener, held only between onStart and onStop, starts or stops the
 * floating player's rotation.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.adapter.PlaylistsAdapter;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.OnAudioPlayerListener;
import com.belnomex.bevatingting.audioplayer.PlayerList;
import com.belnomex.bevatingting.beans.anchor.Anchor;
import com.belnomex.bevatingting.beans.anchor.AnchorInfo;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.AnchorController;
import com.belnomex.bevatingting.fragment.DefaultErrorFrag;
import com.belnomex.bevatingting.fragment.DefaultLoadingFrag;
import com.belnomex.bevatingting.view.floating.TtPlayerFloatingView;
import com.belnomex.bevatingting.view.indicator.TowTabsIndicator;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.audio.mediaplayer.MediaStatus;
import com.gy.utils.constants.WindowConstants;
import com.gy.widget.listview.PushLoadMoreListView;
import com.gy.widget.listview.ScrollObservedListView;
import com.gy.widget.scrollview.ScrollView;

public class AnchorDetailActivity extends BaseTtActivity implements IDataLoadCallback {
    /**
     * Pager page indices; MPagerAdapter.getItem builds the list for POS_ALBUM and the description
     * for any other position.
     */
    private final static int POS_ALBUM = 0;
    private final static int POS_ABOUT = 1;
    @ViewInject(R.id.v_float_player)
    private TtPlayerFloatingView mVPlayer;
    //内容view
    @ViewInject(R.id.vp_content)
    private ViewPager mVpContent;
    @ViewInject(R.id.include_title)
    private View mVTitle;
    /**
     * 标题图标左侧返回按钮
     */
    @ViewInject(R.id.rlyt_title_left_img_btn)
    private View mVBack;
    /**
     * 主页-主播大封面
     */
    @ViewInject(R.id.v_front_cover)
    private View mVFrontCover;
    @ViewInject(R.id.flyt_empty)
    private View mVEmpty;
    @ViewInject(R.id.v_indicator)
    private TowTabsIndicator mVIndicator;
    @ViewInject(R.id.iv_title_left_btn)
    private ImageView mIvBack;
    /**
     * 背景图
     */
    @ViewInject(R.id.iv_cover_bg)
    private ImageView mIvCoverBg;
    /**
     * 图标
     */
    @ViewInject(R.id.iv_cover_icon)
    private ImageView mIvCoverIcon;
    @ViewInject(R.id.tv_title)
    private TextView mTvTitle;
    /**
     * Not injected: initViews takes these three views from the pager pages the adapter builds.
     */
    private PushLoadMoreListView mLvContent;
    private TextView mTvDesc;
    private ScrollView mSvDesc;

    private PlaylistsAdapter mLvAdapter;

    //数据数据
    private Anchor mData;
    private String id;
    private String name;
    /**
     * Stays null until onLoadSuccess copies it from the loaded anchor, so the first initCoverBg
     * call shows the default cover.
     */
    private String picUrl;
    private int themeColor;

    /**
     * activity 启动器
     */
    public static void startSelf(Context context, String name, String id) {
        Intent intent = new Intent(context, AnchorDetailActivity.class);
        // The extras are read back under the same keys "name" and "id" in initViews.
        intent.putExtra("name", name);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    @Override
    protected void setContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_anchordetail);
    }

    /**
     * Pixel sizes read at the start of initViews. The adapter's page layouts and every scroll
     * listener depend on them, so they must be set before the adapter is created.
     */
    private int coverHeight;
    private int indicatorHeight;
    private int titleHeight;

    @Override
    protected void initViews(Bundle savedInstanceState) {


        coverHeight = (int) getResources().getDimension(R.dimen.anchor_detail_cover_height);
        indicatorHeight = (int) getResources().getDimension(R.dimen.indicator_height);
        titleHeight = (int) getResources().getDimension(R.dimen.title_height);

        mVIndicator.setPager(mVpContent);
        mVIndicator.setText("主播歌单", "主播介绍");
        RelativeLayout.LayoutParams indicatorParams
                = (RelativeLayout.LayoutParams) mVIndicator.getLayoutParams();
        // The indicator starts directly below the cover; the scroll listeners then move it between
        // coverHeight and titleHeight.
        indicatorParams.topMargin = coverHeight;
        mVIndicator.setLayoutParams(indicatorParams);

        mIvBack.setImageResource(R.mipmap.img_anchordetail_back);
        mVBack.setVisibility(View.VISIBLE);
        mVBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        id = getIntent().getStringExtra("id");

        name = getIntent().getStringExtra("name");
        // Concatenating with "" shows the text "null" rather than throwing if the extra is
        // missing.
        mTvTitle.setText("" + name);
        mTvTitle.setTextColor(Color.WHITE);

        initCoverBg();

        MPagerAdapter mPagerAdapter = new MPagerAdapter();
        mVpContent.setAdapter(mPagerAdapter);
        // The pager views are built here, before the pager shows them, so later calls reuse the
        // same instances. findViewById also matches a view's own id, so the list is found whether
        // getItem returns the list itself or its inflated parent.
        mLvContent = (PushLoadMoreListView) mPagerAdapter.getItem(0).findViewById(R.id.lv_content);

        // The about page's root view is itself the ScrollView.
        mSvDesc = (ScrollView) mPagerAdapter.getItem(1);
        mTvDesc = (TextView) mSvDesc.findViewById(R.id.tv_desc);

        // Must come after mLvContent and mSvDesc are assigned, because the listeners are attached
        // to them.
        initScrollListener();
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        return AnchorController.getInstance(this);
    }

    protected void initCoverBg() {
        // Before any data arrives, picUrl is empty, so a default icon and a gray background are
        // shown.
        if (!TextUtils.isEmpty(picUrl)) {
            imageLoader.displayImage(picUrl, mIvCoverBg, 4, 4);
            imageLoader.displayImage(picUrl, mIvCoverIcon);
        } else {
            mIvCoverIcon.setImageResource(R.mipmap.img_default_cover);
            mIvCoverBg.setBackgroundColor(TTConstants.getColor(this, R.color.list_divider_gray));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start but requests data only while mData is null, so returning to the
        // screen after a successful load does not reload it.
        initData();
        // Registered here and removed in onStop, so the player only calls into this activity while
        // it is visible.
        BTApplication.getAudioPlayer().addOnAudioPlayerListener(onAudioPlayerListener);
        //更新播放状态
        BTApplication.getAudioPlayer().updatePlayerStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BTApplication.getAudioPlayer().removeOnAudioPlayerListener(onAudioPlayerListener);
    }

    private void initData() {
        if (mData == null) {
            Bundle bundle = new Bundle();
            // The anchor id goes under the key "{anchorId}" for the "Anchor" load. This activity
            // is the callback, so the result arrives in onLoadSuccess or onLoadError.
            bundle.putString("{anchorId}", id);
            ((AnchorController) mController).loadData("Anchor", bundle, this, true);
            // The loading fragment fills the flyt_empty container until onLoadSuccess hides it or
            // onLoadError replaces it.
            mController.replaceFragment(getSupportFragmentManager(),
                    R.id.flyt_empty, DefaultLoadingFrag.class);
        }
    }

    @Override
    public void onLoadSuccess(String key, Object data, Object extra) {

        // Hides the container that holds the loading or error fragment.
        mVEmpty.setVisibility(View.GONE);

        AnchorInfo anchorInfo = (AnchorInfo) data;
        mData = anchorInfo.anchor;

        if (mLvAdapter == null) {
            mLvAdapter = new PlaylistsAdapter();
        }
        //规范填充
        WindowConstants windowConstants = WindowConstants.getInstance(this);
        // Window height minus title, indicator, status bar, all playlist rows, and one pixel per
        // row for the 1-pixel divider. For example, with a window of 1920, title 144, indicator
        // 120, status bar 72 and 5 rows of 150: 1920 - 144 - 120 - 72 - 750 - 5 = 829. The result
        // turns negative once the rows exceed the space.
        float fillHeight = windowConstants.getWindowHeight()
                - (titleHeight)
                - (indicatorHeight)
                - windowConstants.getNotificationBarHeight()
                - (mData.plists == null ? 0 : mData.plists.size()) * getResources().getDimension(R.dimen.anchor_detail_list_item_height)
                - (mData.plists == null ? 0 : (mData.plists.size()));
        mLvAdapter.setFillItemHeight((int) fillHeight);
        // The adapter is created once and reused; later successful loads only replace its data.
        mLvContent.setAdapter(mLvAdapter);
        mLvAdapter.setData(mData.plists);
        mLvContent.setOnItemClickListener(onItemClickListener);

        //填充主播介绍
        mTvDesc.setText(mData.description);
        //banner
        picUrl = mData.picUrl;
        // Runs again now that picUrl is set, replacing the default images with the anchor's
        // picture.
        initCoverBg();
    }

    @Override
    public void onLoadFail(String key, Object extra) {

    }

    @Override
    public void onLoadError(String key, Object extra) {
        // The error fragment replaces the loading fragment in the same container. Its first button
        // calls initData, which reloads because mData is still null.
        DefaultErrorFrag fragment = (DefaultErrorFrag) mController.replaceFragment(getSupportFragmentManager(),
                R.id.flyt_empty, DefaultErrorFrag.class);
        fragment.setCallback(defaultNetErrorFragCallback);
        fragment.setContent(0, getResources().getString(R.string.default_load_error),
                getResources().getString(R.string.default_reload),
                "");
    }

    private DefaultErrorFrag.DefaultNetErrorFragCallback
            defaultNetErrorFragCallback = new DefaultErrorFrag.DefaultNetErrorFragCallback() {
        @Override
        public void onButton1Click() {
            initData();
        }

        @Override
        public void onButton2Click() {

        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The parent's adapter also counts the header row, so position maps straight to its
            // item. The header was added as not selectable, so it never reaches this listener as a
            // click.
            Playlist playlist = (Playlist) (parent.getAdapter().getItem(position));
            ActivityStarter.startAlbumDetailActivity(AnchorDetailActivity.this, playlist.name, playlist.id);
        }
    };

    @SuppressWarnings("deprecation")
    private void initScrollListener() {
        // The title bar takes this color once the header has scrolled up under it, and turns
        // transparent otherwise.
        themeColor = TTConstants.getColor(this, R.color.theme_color);

        // Observes item 0, the dummy header, whose on-screen position drives the whole header
        // effect on the album page.
        mLvContent.setObservedItem(0);
        mLvContent.addOnScrollObservedListener(onScrollObservedListener);
        mSvDesc.setVerticalScrollBarEnabled(false);

        mSvDesc.setOnScrollChangedListener(onScrollChangedListener);

        mVpContent.addOnPageChangeListener(onPageChangeListener);
    }

    private ScrollObservedListView.OnScrollObservedListener onScrollObservedListener
            = new ScrollObservedListView.OnScrollObservedListener() {
        @Override
        public void onObservedItemPosChanged(ScrollObservedListView.ItemState state, int[] location, int[] size) {
            // Reacts only while the album page is current, so the scroll this listener pushes onto
            // the description page does not trigger a loop back.
            if (mVpContent.getCurrentItem() == POS_ALBUM) {
                final RelativeLayout.LayoutParams indicatorParams
                        = (RelativeLayout.LayoutParams) mVIndicator.getLayoutParams();
                if (state == ScrollObservedListView.ItemState.OnScreen) {
                    int[] titleLocation = new int[2];
                    mVTitle.getLocationOnScreen(titleLocation);
                    // For example, with cover 600, title 144 and indicator 120, a header 264 px
                    // below the title's top gives 264 + 600 - 144 - 120 = 600, the resting margin.
                    // Scrolling the list up another 456 px gives 144, the title height.
                    indicatorParams.topMargin = location[1] + coverHeight - titleHeight - indicatorHeight - titleLocation[1];
                    mVTitle.setBackgroundColor(Color.TRANSPARENT);
                    // Maps the margin to an alpha: a margin of 600 gives 1 - 456/456 = 0, and a
                    // margin of 144 gives 1 - 0 = 1, so the front cover fades in as the list
                    // scrolls up.
                    mVFrontCover.setAlpha(1 - (indicatorParams.topMargin - titleHeight * 1.0f) / (coverHeight - titleHeight));
                } else {
                    // With the header off screen, the indicator is pinned under the title and the
                    // title turns opaque.
                    indicatorParams.topMargin = titleHeight;
                    mVTitle.setBackgroundColor(themeColor);
                }
                // Mirrors the list's offset onto the description page: a margin of 600 scrolls it
                // to 0, and a margin of 144 scrolls it to 456. Both pages then line up when the
                // tabs are switched.
                mSvDesc.scrollTo(0, coverHeight - indicatorParams.topMargin);
                mVIndicator.setLayoutParams(indicatorParams);
            }
        }
    };


    private ScrollView.OnScrollChangedListener onScrollChangedListener
            = new ScrollView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(int x, int y, int oldx, int oldy) {
            // Acts only while the description page is current, the counterpart of the album-page
            // check above.
            if (mVpContent.getCurrentItem() == POS_ABOUT) {
                final RelativeLayout.LayoutParams indicatorParams
                        = (RelativeLayout.LayoutParams) mVIndicator.getLayoutParams();
                int listItemCount = mLvAdapter == null ? 0 : mLvAdapter.getCount();
                // The count is 0 while the first visible position is 0 or less, meaning the header
                // is still on screen. Subtracting the header then makes it -1, so the check below
                // passes for any playlist count.
                int visibleCount = mLvContent.getFirstVisiblePosition() <= 0 ? 0 :
                        mLvContent.getLastVisiblePosition() <= 0 ? 0 :
                                mLvContent.getLastVisiblePosition()
                                        - mLvContent.getFirstVisiblePosition()
                                        + 1;
                if (mLvContent.getHeaderViewsCount() > 0) {
                    visibleCount -= mLvContent.getHeaderViewsCount();
                }
                if (listItemCount > visibleCount) {
                    // For example, with cover 600 and title 144, y = 0 gives a margin of 600 and y
                    // = 455 gives 145. From y = 456 on, the indicator is pinned at the title
                    // height.
                    if (y < coverHeight - titleHeight) {
                        mVTitle.setBackgroundColor(Color.TRANSPARENT);
                        indicatorParams.topMargin = coverHeight - y;
                    } else {
                        mVTitle.setBackgroundColor(themeColor);
                        indicatorParams.topMargin = titleHeight;
                    }
                    // y = 0 gives alpha 0 and y = 228 gives 0.5. The cover is fully opaque once y
                    // reaches coverHeight - titleHeight.
                    mVFrontCover.setAlpha(1.0f * y / (coverHeight - titleHeight));
                    // Moves the list by the same vertical delta as the description, with zero
                    // duration, so the two pages stay in step.
                    mLvContent.smoothScrollBy(y - oldy, 0);
                    mVIndicator.setLayoutParams(indicatorParams);
                }
            }
        }
    };


    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            //切换了标签
            RelativeLayout.LayoutParams indicatorParams
                    = (RelativeLayout.LayoutParams) mVIndicator.getLayoutParams();
            if (mVpContent.getCurrentItem() == POS_ABOUT) {
                // If the header had scrolled fully under the title, the list is set to position 1,
                // the first playlist row after the header.
                if (indicatorParams.topMargin == titleHeight) {
                    mLvContent.setSelection(1);
                }
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private class MPagerAdapter extends PagerAdapter {
        /**
         * Caches page views by position. getItem builds each page only once, and a destroyed page
         * is re-added as the same instance.
         */
        protected SparseArray<View> mViews = new SparseArray<View>();

        public MPagerAdapter() {
        }

        public View getItem(int position) {
            View v = mViews.get(position);
            if (v == null) {
                switch (position) {
                    case POS_ALBUM:
                        View listContentV = LayoutInflater.from(AnchorDetailActivity.this)
                                .inflate(R.layout.view_anchordetail_pager_item1, mVpContent, false);
                        ListView listView = (ListView) listContentV.findViewById(R.id.lv_content);
                        listView.setDivider(TTConstants.getDrawable(AnchorDetailActivity.this, R.drawable.shap_anchor_detail_divider));
                        listView.setDividerHeight(1);
                        listView.setVerticalScrollBarEnabled(false);
                        // Keeps row children from taking focus, so item clicks reach the
                        // activity's onItemClickListener.
                        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        listView.setSelector(R.drawable.selector_light_gray);

                        View dummyHeadView = new View(AnchorDetailActivity.this);
                        // An invisible 1-pixel-wide spacer of coverHeight - titleHeight (456 for
                        // 600 and 144), so the first row starts below the cover. Scrolling it away
                        // brings the rows up to just below the title.
                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(1, coverHeight - titleHeight);
                        dummyHeadView.setLayoutParams(params);
                        // The third argument marks the header as not selectable, so it takes no
                        // clicks.
                        listView.addHeaderView(dummyHeadView, null, false);


                        v = listView;
                        mViews.put(position, listContentV);
                        break;
                    default:
                        View descripV = LayoutInflater.from(AnchorDetailActivity.this)
                                .inflate(R.layout.view_anchordetail_about, mVpContent, false);
                        TextView textView = (TextView) descripV.findViewById(R.id.tv_desc);
                        View headV = descripV.findViewById(R.id.v_header);
                        //保证不遮挡主页头部区域 ，缩小header宽度，保证下部不可滑动区域获得事件
                        ViewGroup.LayoutParams headParams = headV.getLayoutParams();
                        headParams.width = 1;
                        //中间区域可滑动
                        headParams.height = coverHeight + indicatorHeight;
                        headV.setLayoutParams(headParams);

                        ViewGroup.LayoutParams textParam = textView.getLayoutParams();
                        // The text area is at least one screen high minus title, indicator and
                        // status bar. That gives the page enough scroll range to push the header
                        // up under the title even for a short description.
                        textParam.height = WindowConstants.getInstance(AnchorDetailActivity.this).getWindowHeight()
                                - (titleHeight)
                                - (indicatorHeight)
                                - WindowConstants.getInstance(AnchorDetailActivity.this).getNotificationBarHeight();
                        textView.setLayoutParams(textParam);

                        v = descripV;
                        mViews.put(position, descripV);
                        break;
                }
            }
            return v;
        }

        @Override
        public int getCount() {
            // The two pages are fixed: playlists and description.
            return 2;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The view is only detached from the container; mViews keeps it for the next
            // instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reuses the cached page view, so it must already have been removed from any previous
            // parent before it is added.
            View view = getItem(position);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key object.
            return view == o;
        }
    }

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
        public void onPlaylistChanged(PlayerList playerList, MediaStatus currStatus) {

        }

        @Override
        public void onStatusChanged(PlayerList playerList, MediaStatus currStatus) {
            // A value of 1 means playing, which starts the floating player's rotation; any other
            // value stops it.
            if (currStatus.isPlaying == 1) {
                mVPlayer.startRotateAnimation();
            } else {
                mVPlayer.stopRotateAnimation();
            }
        }
    };

}
