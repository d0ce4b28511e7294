/*
 * Shows one playlist's detail screen: a cover header, a two-page pager holding the track list and
 * a description, and buttons for favoring, bulk download, sharing, batch editing and playing all.
 * On start it asks the AlbumController for the playlist info and its tracks, and onLoadSuccess
 * fills the cover, description and track adapter for each named service. While loading, a loading
 * or error fragment sits in the empty area. Scroll listeners on both pages share one set of values
 * (the indicator's top margin, the title background and the cover overlay alpha), so the header
 * collapses the same way whichever page is scrolled. An audio player listener, registered from
 * onStart to onStop, keeps the floating player and the playing row in step.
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
import android.widget.Toast;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.adapter.TrackListAdapter;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.OnAudioPlayerListener;
import com.belnomex.bevatingting.audioplayer.PlayerList;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.beans.media.Tracks;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.AlbumController;
import com.belnomex.bevatingting.fragment.DefaultErrorFrag;
import com.belnomex.bevatingting.fragment.DefaultLoadingFrag;
import com.belnomex.bevatingting.view.floating.TtPlayerFloatingView;
import com.belnomex.bevatingting.view.indicator.TowTabsIndicator;
import com.belnomex.bevatingting.view.popups.TtAlertPopupWindow;
import com.belnomex.bevatingting.view.popups.TtOptPopupWindow;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.belnomex.share.ui.ShareBottomPopupWindow;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.audio.mediaplayer.MediaStatus;
import com.gy.utils.constants.WindowConstants;
import com.gy.utils.database.DBHelper;
import com.gy.widget.listview.PushLoadMoreListView;
import com.gy.widget.listview.ScrollObservedListView;
import com.gy.widget.scrollview.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IDataLoadCallback so the controller can report each named load back here, and
 * OnClickListener for the back button and the action buttons wired in initViews.
 */
public class AlbumDetailActivity extends BaseTtActivity implements
		IDataLoadCallback, View.OnClickListener {

	@ViewInject(R.id.iv_title_left_btn)
	private ImageView mIvBack;
	@ViewInject(R.id.tv_title)
	private TextView mTvTitle;
	// 内容
	@ViewInject(R.id.iv_cover_bg)
	private ImageView mIvCoverBg;
	@ViewInject(R.id.iv_cover_icon)
	private ImageView mIvCoverIcon;
	/**
	 * Not injected, because it lives inside the pager's second page; initViews looks it up after
	 * the pager adapter builds that page.
	 */
	private TextView mTvDesc;
	// 按键
	@ViewInject(R.id.llyt_btns)
	private View mVBtns;
	@ViewInject(R.id.iv_favor)
	private ImageView mIvFavor;
	@ViewInject(R.id.tv_favor)
	private TextView mTVFavor;
	@ViewInject(R.id.llyt_playall)
	private View mVPlayAll;
	// 列表 ViewPager
	@ViewInject(R.id.vp_content)
	private ViewPager mVpContent;
	@ViewInject(R.id.flyt_empty)
	private View mVEmpty;
	@ViewInject(R.id.llyt_indicator_bar)
	private View mVIndicator;
	/**
	 * Bound to mVpContent in initViews, so tapping a tab or swiping the pager keeps both in step.
	 */
	@ViewInject(R.id.v_indicator)
	private TowTabsIndicator mVTabIndicator;
	@ViewInject(R.id.tv_num)
	private TextView mTvNum;
	/**
	 * Its rotation runs only while the audio player reports playing, driven from
	 * onAudioPlayerListener.
	 */
	@ViewInject(R.id.v_float_player)
	private TtPlayerFloatingView mVPlayer;
	// 底部
	@ViewInject(R.id.llyt_favor)
	private View mVFavor;
	@ViewInject(R.id.llyt_down2device)
	private View mVDown2Device;
	@ViewInject(R.id.llyt_share)
	private View mVShare;
	@ViewInject(R.id.llyt_batch)
	private View mVBatch;
	@ViewInject(R.id.include_title)
	private View mVTitle;
	@ViewInject(R.id.rlyt_title_left_img_btn)
	private View mVBack;
	/**
	 * Overlay on the cover whose alpha the scroll listeners raise toward 1 as the header collapses
	 * under the title bar.
	 */
	@ViewInject(R.id.v_front_cover)
	private View mVFrontCover;

	/**
	 * Both live inside pager pages, so they are taken from MPagerAdapter in initViews rather than
	 * injected.
	 */
	private PushLoadMoreListView mLvContent;
	private ScrollView mSvDesc;

	/**
	 * The four sizes below are read once from dimens in initViews; the pager layout and every
	 * scroll calculation depend on them being set before MPagerAdapter is built.
	 */
	private int coverHeight; // 封面高度
	private int indicatorHeight; // 指示器高度
	private int titleHeight; // 标题高度
	/**
	 * Once the indicator's top margin falls to or below this value, the cover buttons are hidden.
	 */
	private int coverBtnTopMargin; // 封面按钮上距
	/**
	 * Set in initScrollListener; fills the title bar once the header is pinned.
	 */
	private int themeColor;

	/**
	 * Null until PlaylistInfo loads, so the first initCoverBg call shows the default cover.
	 */
	private String picUrl; // 图片Url
	private String id;
	private String name;
	/**
	 * Created on the first successful tracks load and then shared by the adapter, play, batch
	 * editing and bulk download.
	 */
	private List<Track> mTracks; // 列表数据
	private TrackListAdapter mLvAdapter;

	/**
	 * Null until PlaylistInfo arrives; the favor toggle does nothing until then, and initData
	 * keeps reloading while it is null.
	 */
	private Playlist mData;

	/**
	 * Puts the extras under the keys "name" and "id" that initViews reads back; the id keys the
	 * loads, the favor lookup and the share link.
	 */
	public static void startSelf(Context context, String name, String id) {
		Intent intent = new Intent(context, AlbumDetailActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("id", id);
		context.startActivity(intent);
	}

	@Override
	protected void setContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_albumdetail);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// Each dimension is truncated to whole pixels by the int cast.
		coverHeight = (int) getResources().getDimension(
				R.dimen.album_detail_cover_height);
		indicatorHeight = (int) getResources().getDimension(
				R.dimen.album_detail_indictor_bar_height);
		titleHeight = (int) getResources().getDimension(R.dimen.title_height);
		coverBtnTopMargin = (int) getResources().getDimension(
				R.dimen.album_detail_cover_btn_top_margin);

		// The indicator starts just below the cover (top margin = coverHeight); the scroll
		// listeners move it from here.
		mVTabIndicator.setPager(mVpContent);
		mVTabIndicator.setText("单曲", "简介");
		RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) mVIndicator
				.getLayoutParams();
		indicatorParams.topMargin = coverHeight;
		mVIndicator.setLayoutParams(indicatorParams);

		mIvBack.setImageResource(R.mipmap.img_anchordetail_back);
		mVBack.setVisibility(View.VISIBLE);

		// The cover buttons stay hidden until the tracks load, when onLoadSuccess shows them.
		mVBtns.setVisibility(View.GONE);

		mVBack.setOnClickListener(this);
		mVFavor.setOnClickListener(this);
		mVDown2Device.setOnClickListener(this);
		mVShare.setOnClickListener(this);
		mVBatch.setOnClickListener(this);
		mVPlayAll.setOnClickListener(this);

		id = getIntent().getStringExtra("id");
		// String concatenation means a missing extra becomes the text "null", never a null
		// reference.
		name = "" + getIntent().getStringExtra("name");
		mTvTitle.setText(name);
		mTvTitle.setTextColor(Color.WHITE);

		// Sets the initial favor icon from the local favor table, matched by the playlist id.
		if (BTApplication.getDBHelper().isExist("Table_Favor_Plist", "id=?",
				new String[] { id })) {
			mIvFavor.setImageResource(R.mipmap.img_albumdetail_favor_added);
			mTVFavor.setText("已收藏");
		}

		initCoverBg();

		// Both pages are built eagerly through getItem so the list and description views exist
		// before the scroll listeners attach; getItem caches each page in mViews, and
		// instantiateItem reads from that cache.
		MPagerAdapter mPagerAdapter = new MPagerAdapter();
		mVpContent.setAdapter(mPagerAdapter);
		mLvContent = (PushLoadMoreListView) mPagerAdapter.getItem(0)
				.findViewById(R.id.lv_content);
		mSvDesc = (ScrollView) mPagerAdapter.getItem(1);
		mTvDesc = (TextView) mSvDesc.findViewById(R.id.tv_desc);
		// Must run after mLvContent and mSvDesc are assigned, since it attaches listeners to them.
		initScrollListener();

		Analytics.onEvent(this, "bb3_plist_openCount", new String[] { "name" },
				new String[] { "" + name });

	}

	@Override
	protected BaseFragmentActivityController instanceController() {
		return AlbumController.getInstance(this);
	}

	/**
	 * With a URL, loads the image into both the background (through the overload taking two extra
	 * 4 arguments) and the icon; without one, it shows the default icon on a gray background. It
	 * runs once at init, when picUrl is still null, and again after PlaylistInfo loads.
	 */
	protected void initCoverBg() {
		if (!TextUtils.isEmpty(picUrl)) {
			imageLoader.displayImage(picUrl, mIvCoverBg, 4, 4);
			imageLoader.displayImage(picUrl, mIvCoverIcon);
		} else {
			mIvCoverIcon.setImageResource(R.mipmap.img_default_cover);
			mIvCoverBg.setBackgroundColor(TTConstants.getColor(this,
					R.color.list_divider_gray));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llyt_favor:
			// Ignored until PlaylistInfo has set mData. Otherwise it toggles: an existing row with
			// this id is deleted, and a missing one is written with insertOrReplace of the whole
			// Playlist, with icon, text, toast and analytics following each case.
			if (mData != null) {
				DBHelper ttDbHelper = BTApplication.getDBHelper();
				if (ttDbHelper.isExist("Table_Favor_Plist", "id=?",
						new String[] { mData.id })) {
					ttDbHelper.delete("Table_Favor_Plist", "id=?",
							new String[] { mData.id });
					mIvFavor.setImageResource(R.mipmap.img_albumdetail_favor);
					mTVFavor.setText("收藏");
					TipToast.makeText(this, "取消收藏成功", Toast.LENGTH_SHORT)
							.show();

					Analytics.onEvent(this, "bb3_albumDetail_favor",
							new String[] { "title", "name" }, new String[] {
									"remove", "" + name });
				} else {
					BTApplication.getDBHelper().insertOrReplace(
							"Table_Favor_Plist", mData);
					mIvFavor.setImageResource(R.mipmap.img_albumdetail_favor_added);
					mTVFavor.setText("已收藏");
					TipToast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();

					Analytics.onEvent(this, "bb3_albumDetail_favor",
							new String[] { "title", "name" }, new String[] {
									"add", "" + name });
				}
			}
			break;
		case R.id.llyt_down2device:
			// An empty or unloaded track list makes this button do nothing.
			if (mTracks != null && mTracks.size() > 0) {

				// Three paths. If on mobile data without the saved "use_mobile_net" permission and
				// the player reports isMpdConnected, the confirm shows at once. If on mobile data
				// without permission and not connected, a network warning shows first. In every
				// other case the confirm shows directly. Every confirm goes to
				// onTtAlertWindowListener.
				if (BTApplication.getWifiUtils().isUseMobileNet()
						&& !BTApplication.getPreferenceUtils().getBoolean(
								"use_mobile_net")) {
					if (BTApplication.getAudioPlayer().isMpdConnected()) {
						new TtAlertPopupWindow(this).setText("", "确定要全部下载吗？",
								"取消", "确定")
								.setOnTtAlertWindowListener(
										onTtAlertWindowListener)
								.enableKeyBackDismiss().show();
					} else {
						new TtAlertPopupWindow(this)
								.setText(
										"网络提醒",
										getString(R.string.popup_warning_mobile_net),
										"取消", "确定")
								.setBtnTextColor(
										TTConstants.getColor(this,
												R.color.text_color_black),
										TTConstants.getColor(this,
												R.color.text_color_black))
								.setOnTtAlertWindowListener(
										new TtAlertPopupWindow.OnTtAlertWindowListener() {

											@Override
											public void onLeftBtnClick(
													TtAlertPopupWindow ttAlertPopupWindow,
													View leftButton) {
												ttAlertPopupWindow.dismiss();
											}

											@Override
											public void onRightBtnClick(
													TtAlertPopupWindow ttAlertPopupWindow,
													View rightButton) {
												// Saving the permission before showing the confirm
												// makes the listener's own mobile-data check pass,
												// so no second warning follows on this path.
												BTApplication
														.getPreferenceUtils()
														.saveBoolean(
																"use_mobile_net",
																true);
												ttAlertPopupWindow.dismiss();
												new TtAlertPopupWindow(
														AlbumDetailActivity.this)
														.setText("", "确定要全部下载吗？",
																"取消", "确定")
														.setOnTtAlertWindowListener(
																onTtAlertWindowListener)
														.enableKeyBackDismiss()
														.show();
											}
										}).enableKeyBackDismiss().show();
					}
				} else {
					new TtAlertPopupWindow(this)
							.setText("", "确定要全部下载吗？", "取消", "确定")
							.setOnTtAlertWindowListener(onTtAlertWindowListener)
							.enableKeyBackDismiss().show();
				}
			}
			break;
		case R.id.llyt_share:
			// The share link is PlistShareUrl with its "{plistId}" placeholder replaced by this
			// playlist's id.
			String plistShareUrl = TTConstants.PlistShareUrl.replace(
					"{plistId}", id);
			new ShareBottomPopupWindow(this).setOnShareListener(
					onShareListener).setShareContent(plistShareUrl, name, "",
					picUrl).show();
			break;
		case R.id.llyt_playall:
			// Starts playback from the first track of the loaded list.
			play(mTracks, 0);

			Analytics.onEvent(this, "bb3_plist_playCount",
					new String[] { "name" }, new String[] { "" + name });

			Analytics.onEvent(this, "bb3_albumDetail_playAll",
					new String[] { "name" }, new String[] { "" + name });

			break;
		case R.id.llyt_batch:
			// These tab names choose which bulk actions the batch screen offers for this list.
			List<String> tabs = new ArrayList<>();
			tabs.add("Down2Local");
			tabs.add("Add2FavorTracks");
			ActivityStarter.startBatchTrackActivity(this,
					AlbumDetailActivity.class, mTracks, tabs);
			break;
		case R.id.rlyt_title_left_img_btn:

			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, but initData only fires requests while data is missing, so
		// returning to a loaded screen does not refetch.
		initData();

		// Paired with the removal in onStop. The status is requested right after registering so
		// the floating player matches the current state on arrival.
		BTApplication.getAudioPlayer().addOnAudioPlayerListener(
				onAudioPlayerListener);
		BTApplication.getAudioPlayer().updatePlayerStatus();
	}

	@Override
	protected void onStop() {
		super.onStop();
		BTApplication.getAudioPlayer().removeOnAudioPlayerListener(
				onAudioPlayerListener);
	}

	/** 初始化数据 */
	private void initData() {
		// Reloads when the info is missing or the track list is absent or empty; both services are
		// requested again even if only one failed.
		if (mData == null || mTracks == null || mTracks.size() <= 0) {
			// Both services get the same bundle, asking from start 0 for num 100, all passed as
			// strings.
			Bundle bundle = new Bundle();
			bundle.putString("{plistId}", id);
			bundle.putString("{start}", "" + 0);
			bundle.putString("{num}", "" + 100);
			((AlbumController) mController).loadData(
					"PlaylistInfo", bundle, this, true);
			((AlbumController) mController).loadData(
					"PlaylistTracks", bundle, this,
					true);
			// The loading fragment fills flyt_empty until a tracks success hides that area or a
			// tracks error swaps in the error fragment.
			mController.replaceFragment(getSupportFragmentManager(),
					R.id.flyt_empty, DefaultLoadingFrag.class);
		}
	}

	@Override
	public void onLoadSuccess(String serviceName, Object data, Object extra) {
		switch (serviceName) {
		case "PlaylistInfo":
			mData = (Playlist) data;
			// Refreshes name from the loaded data, so later analytics and sharing use the server's
			// name instead of the intent extra.
			name = "" + mData.name;
			mTvDesc.setText(mData.description);
			picUrl = mData.picUrl;
			initCoverBg();
			break;

		case "PlaylistTracks":
			// Hides the loading or error area once tracks arrive.
			mVEmpty.setVisibility(View.GONE);
			Tracks tracks = (Tracks) data;

			if (mTracks == null) {
				mTracks = new ArrayList<>();
			}
			// A repeated load (the info failed, so onStart asks again) replaces the first page.
			mTracks.clear();
			mTracks.addAll(tracks.tracks);

			// Shows the size of the loaded list.
			mTvNum.setText("(共" + mTracks.size() + "首)");

			// Created only once; later successes reuse it and only set new data.
			if (mLvAdapter == null) {
				mLvAdapter = new TrackListAdapter();
				mLvAdapter.setPlayingTrack(BTApplication.getAudioPlayer()
						.getPlayerList().getCurrentTrack());
			}

			WindowConstants windowConstants = WindowConstants
					.getInstance(this);
			// Space left below the rows: for example, a 1920 px window, a 150 px title, a 100 px
			// indicator, a 75 px status bar and 5 rows of 160 px give 1920-150-100-75-800-5 = 790.
			// The last subtraction counts one pixel for each 1 px divider set in MPagerAdapter.
			// The result can be negative when the rows overflow the window.
			int fillHeight = (int) (windowConstants.getWindowHeight()
					- titleHeight
					- indicatorHeight
					- windowConstants.getNotificationBarHeight()
					- (mTracks.size() * getResources().getDimension(R.dimen.track_list_item_height)) - mTracks
					.size());
			mLvAdapter.setFillItemHeight(fillHeight);

			mVBtns.setVisibility(View.VISIBLE);
			mLvContent.setAdapter(mLvAdapter);
			mLvAdapter.setPlayingTrack(BTApplication.getAudioPlayer()
					.getPlayerList().getCurrentTrack());
			mLvAdapter.setData(mTracks);
			mLvContent.setOnItemClickListener(onItemClickListener);
			mLvAdapter.setOnInnerViewClickListener(onItemMoreViewClickListener);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoadFail(String serviceName, Object extra) {
	}

	@Override
	public void onLoadError(String serviceName, Object extra) {
		// Only track errors show the error page; info errors, and any onLoadFail, leave the screen
		// as it is.
		if (serviceName.equals("PlaylistTracks")) {
			DefaultErrorFrag defaultErrorFrag = (DefaultErrorFrag) mController.replaceFragment(getSupportFragmentManager(), R.id.flyt_empty, DefaultErrorFrag.class);
			defaultErrorFrag.setCallback(defaultNetErrorFragCallback);
			defaultErrorFrag.setContent(0, getResources().getString(R.string.default_load_error), getResources().getString(R.string.default_reload), "");
		}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Subtracts 1 because position 0 is the spacer header added in MPagerAdapter, so row 1
			// maps to track 0.
			play(mTracks, position - 1);
			Analytics.onEvent(AlbumDetailActivity.this, "bb3_plist_playCount",
					new String[] { "name" }, new String[] { "" + name });
		}
	};

	/** 注册滚动监听 */
	private void initScrollListener() {
		themeColor = TTConstants.getColor(this, R.color.theme_color);

		// Item 0 is the spacer header, so its on-screen position drives the header collapse.
		mLvContent.setObservedItem(0);
		mLvContent.addOnScrollObservedListener(onScrollObservedListener);
		mSvDesc.setVerticalScrollBarEnabled(false);
		mSvDesc.setOnScrollChangedListener(onScrollChangedListener);
		mVpContent.addOnPageChangeListener(onPageChangeListener);
	}

	private ScrollObservedListView.OnScrollObservedListener onScrollObservedListener = new ScrollObservedListView.OnScrollObservedListener() {

		@Override
		public void onObservedItemPosChanged(ScrollObservedListView.ItemState state, int[] location,
				int[] windowLocation) {

			// Reacts only on the list page. This also stops a loop, because onScrollChanged
			// scrolls the list while the description page is current.
			if (mVpContent.getCurrentItem() != 0) {
				return;
			}
			RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) mVIndicator
					.getLayoutParams();
			if (state == ScrollObservedListView.ItemState.OnScreen) {
				int[] locationTitle = new int[2];
				mVTitle.getLocationOnScreen(locationTitle);
				// Places the indicator relative to the observed header's screen y and the title's
				// screen y. For example, with cover 600, title 150, indicator 100, title at y=0
				// and header at y=250, the margin is 600+250-150-100 = 600 and the alpha is
				// 1-(600-150)/450 = 0. At header y=-200 the margin is 150 and the alpha is 1.
				indicatorParams.topMargin = coverHeight + location[1]
						- titleHeight - indicatorHeight - locationTitle[1];

				mVTitle.setBackgroundColor(Color.TRANSPARENT);

				mVFrontCover
						.setAlpha(1 - (indicatorParams.topMargin - titleHeight
								* 1.0f)
								/ (coverHeight - titleHeight));
			} else {
				// Once the header has left the screen, the indicator is pinned under the title and
				// the title takes the theme color.
				indicatorParams.topMargin = titleHeight;
				mVTitle.setBackgroundColor(themeColor);
			}

			if (indicatorParams.topMargin <= coverBtnTopMargin) {
				mVBtns.setVisibility(View.GONE);
			} else {
				mVBtns.setVisibility(View.VISIBLE);
			}

			// Scrolls the description page by how far the header has collapsed (coverHeight minus
			// margin), so switching pages shows the same header state.
			mSvDesc.scrollTo(0, coverHeight - indicatorParams.topMargin);
			mVIndicator.setLayoutParams(indicatorParams);
		}
	};

	private ScrollView.OnScrollChangedListener onScrollChangedListener = new ScrollView.OnScrollChangedListener() {

		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			if (mVpContent.getCurrentItem() != 1) {
				return;
			}

			// Counts the visible list rows without headers. If every row already fits, the list
			// cannot follow the description scroll, so the method returns before moving anything.
			int listCount = mLvAdapter == null ? 0 : mLvAdapter.getCount();
			int lvViewCount;
			if (mLvContent.getFirstVisiblePosition() <= 0) {
				lvViewCount = 0;
			} else if (mLvContent.getLastVisiblePosition() <= 0) {
				lvViewCount = 0;
			} else {
				lvViewCount = mLvContent.getLastVisiblePosition()
						- mLvContent.getFirstVisiblePosition() + 1;
			}
			if (mLvContent.getHeaderViewsCount() > 0) {
				lvViewCount = lvViewCount - mLvContent.getHeaderViewsCount();
			}
			if (listCount <= lvViewCount) {
				return;
			}

			RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) mVIndicator
					.getLayoutParams();

			// For example, with cover 600 and title 150, t=200 gives a margin of 400 and an alpha
			// of 200/450 ≈ 0.44. Any t of 450 or more pins the indicator at the title height.
			if (t < coverHeight - titleHeight) {
				mVTitle.setBackgroundColor(Color.TRANSPARENT);
				indicatorParams.topMargin = coverHeight - t;
			} else {
				mVTitle.setBackgroundColor(themeColor);
				indicatorParams.topMargin = titleHeight;
			}

			if (indicatorParams.topMargin <= coverBtnTopMargin) {
				mVBtns.setVisibility(View.GONE);
			} else {
				mVBtns.setVisibility(View.VISIBLE);
			}

			mVFrontCover.setAlpha(t * 1.0f / (coverHeight - titleHeight));
			// Scrolls the list by the same vertical delta, so the list page is aligned when the
			// user swipes back.
			mLvContent.smoothScrollBy(t - oldt, 0);
			mVIndicator.setLayoutParams(indicatorParams);
		}
	};

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) mVIndicator
					.getLayoutParams();
			if (mVpContent.getCurrentItem() == 1) {
				// If the header is fully collapsed, the list is moved so its first track (row 1,
				// after the header) sits at the top, matching the collapsed state.
				if (indicatorParams.topMargin == titleHeight) {
					mLvContent.setSelection(1);
				}

				Analytics.onEvent(AlbumDetailActivity.this,
						"bb3_albumDetail_description");

			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Serves exactly two pages, the track list at 0 and the description at 1, building each on
	 * first request.
	 */
	private class MPagerAdapter extends PagerAdapter {

		/**
		 * Cache of built pages by position; destroyItem removes a page from the pager but leaves
		 * it in this cache.
		 */
		protected SparseArray<View> mViews = new SparseArray<View>();

		public View getItem(int position) {
			View view = mViews.get(position);
			WindowConstants windowConstants = WindowConstants
					.getInstance(AlbumDetailActivity.this);
			if (view == null) {

				if (position == 0) {
					View listContentV = LayoutInflater.from(
							AlbumDetailActivity.this).inflate(
							R.layout.view_albumdetail_pager_item1,
							mVpContent, false);

					ListView listView = (ListView) listContentV
							.findViewById(R.id.lv_content);
					listView.setDivider(TTConstants.getDrawable(
							AlbumDetailActivity.this,
							R.drawable.shap_anchor_detail_divider));
					listView.setDividerHeight(1);
					listView.setVerticalScrollBarEnabled(false);
					listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
					listView.setSelector(R.drawable.selector_light_gray);
					View listHeadView = new View(AlbumDetailActivity.this);
					AbsListView.LayoutParams headParams = new AbsListView.LayoutParams(
							1, coverHeight - titleHeight);
					listHeadView.setLayoutParams(headParams);
					// Added as not selectable, so taps on the spacer do not reach
					// onItemClickListener.
					listView.addHeaderView(listHeadView, null, false);

					view = listView;
					mViews.put(position, listContentV);
				} else {
					View descripV = LayoutInflater.from(
							AlbumDetailActivity.this).inflate(
							R.layout.view_anchordetail_about, mVpContent, false);
					TextView textView = (TextView) descripV
							.findViewById(R.id.tv_desc);
					View headV = descripV.findViewById(R.id.v_header);
					ViewGroup.LayoutParams headParams = headV.getLayoutParams();
					headParams.width = 1;
					// The description's spacer covers both the cover and the indicator bar, so the
					// text starts below the tabs.
					headParams.height = coverHeight + indicatorHeight;
					headV.setLayoutParams(headParams);
					ViewGroup.LayoutParams textParam = textView.getLayoutParams();
					// Fixed text height of the window minus title, indicator and status bar, for
					// example 1920-150-100-75 = 1595, so the page can always scroll the header
					// away.
					textParam.height = windowConstants.getWindowHeight()
							- titleHeight - indicatorHeight
							- windowConstants.getNotificationBarHeight();
					textView.setLayoutParams(textParam);
					view = descripV;
					mViews.put(position, descripV);
				}
			}
			return view;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = getItem(position);
			container.addView(view);
			return view;
		}

	}

	/**
	 * Opens the per-track options popup for the tapped row's track, with download, favor and share
	 * offered.
	 */
	private TrackListAdapter.OnInnerViewClickListener onItemMoreViewClickListener = new TrackListAdapter.OnInnerViewClickListener() {

		@Override
		public void onMoreClick(int pos) {
			List<String> tabs = new ArrayList<>();
			tabs.add("Down2Local");
			tabs.add("Add2FavorTracks");
			tabs.add("ShareTrack");
			new TtOptPopupWindow(AlbumDetailActivity.this, tabs, true)
					.setData(mLvAdapter.getItem(pos))
					.setOnTtOptListener(onTtOptListener)
					.enableBackgroundDarkWhileShown(true).enableKeyBackDismiss()
					.show();
		}
	};

	/**
	 * Only records which option ran; each callback returns false.
	 */
	private TtOptPopupWindow.OnTtOptListener onTtOptListener = new TtOptPopupWindow.OnTtOptListener() {

		@Override
		public boolean onHandleOptEnded(TtOptPopupWindow optPopupWindow,
				String optName, Object data) {

			if ("Down2Local".equals(optName)) {
				Analytics.onEvent(AlbumDetailActivity.this,
						"bb3_albumDetail_trackMore", new String[] { "title" },
						new String[] { "download" });
			} else if ("Add2FavorTracks".equals(optName)) {
				Analytics.onEvent(AlbumDetailActivity.this,
						"bb3_albumDetail_trackMore", new String[] { "title" },
						new String[] { "fav" });
			} else if ("ShareTrack".equals(optName)) {
				Analytics.onEvent(AlbumDetailActivity.this,
						"bb3_albumDetail_trackMore", new String[] { "title" },
						new String[] { "share" });
			}

			return false;
		}

		@Override
		public boolean onHandleOptBefore(TtOptPopupWindow optPopupWindow,
				String optName) {

			return false;
		}

		@Override
		public boolean onCancelClick(TtOptPopupWindow optPopupWindow) {

			return false;
		}
	};

	private ShareBottomPopupWindow.OnShareListener onShareListener = new ShareBottomPopupWindow.OnShareListener() {

		@Override
		public void onShare(String shareTarget) {
			Analytics.onEvent(AlbumDetailActivity.this, "bb3_albumDetail_share",
					new String[] { "name" }, new String[] { "" + shareTarget });
		}

		@Override
		public void onResult(String shareTarget, String resultDesp) {
			Analytics.onEvent(AlbumDetailActivity.this, "bb3_albumDetail_share",
					new String[] { "result" },
					new String[] { resultDesp + "-" + shareTarget });
		}
	};

	/**
	 * Right button of the "download all" confirm; the left button only dismisses.
	 */
	private TtAlertPopupWindow.OnTtAlertWindowListener onTtAlertWindowListener = new TtAlertPopupWindow.OnTtAlertWindowListener() {

		@Override
		public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow,
				View leftButton) {
			ttAlertPopupWindow.dismiss();
		}

		@Override
		public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow,
				View rightButton) {

			// Stores the tracks in the local database before any download is queued, even if the
			// user then cancels the network warning below.
			BTApplication.getDBHelper().cacheTracks(mTracks);

			// Checked again because the confirm can be reached on mobile data without permission
			// (the isMpdConnected path in onClick); that warning's confirm queues the downloads
			// without saving the permission.
			if (BTApplication.getWifiUtils().isUseMobileNet()
					&& !BTApplication.getPreferenceUtils().getBoolean(
							"use_mobile_net")) {
				new TtAlertPopupWindow(AlbumDetailActivity.this)
						.setText(
								"网络提醒",
								getString(R.string.popup_warning_mobile_net),
								"取消", "确定")
						.setBtnTextColor(
								TTConstants.getColor(AlbumDetailActivity.this,
										R.color.text_color_black),
								TTConstants.getColor(AlbumDetailActivity.this,
										R.color.text_color_black))
						.setOnTtAlertWindowListener(
								new TtAlertPopupWindow.OnTtAlertWindowListener() {

									@Override
									public void onLeftBtnClick(
											TtAlertPopupWindow ttAlertPopupWindow,
											View leftButton) {
										ttAlertPopupWindow.dismiss();
									}

									@Override
									public void onRightBtnClick(
											TtAlertPopupWindow ttAlertPopupWindow,
											View rightButton) {
										// add returns how many downloads it queued, and the toast
										// reports that count.
										int addCount = BTApplication
												.getDownloadManager().add(DownloadActivity.getDownloadBeans(mTracks));
										TipToast.makeText(
												AlbumDetailActivity.this,
												"共添加" + addCount + "首歌曲到下载列表",
												Toast.LENGTH_SHORT).show();
										ttAlertPopupWindow.dismiss();

										Analytics
												.onEvent(
														AlbumDetailActivity.this,
														"bb3_albumDetail_download",
														new String[] { "name" },
														new String[] { ""
																+ name });

									}
								}).enableKeyBackDismiss().show();
			} else {
				int addCount = BTApplication.getDownloadManager().add(DownloadActivity.getDownloadBeans(mTracks));
				TipToast.makeText(AlbumDetailActivity.this,
						"共添加" + addCount + "首歌曲到下载列表",
						Toast.LENGTH_SHORT).show();
				ttAlertPopupWindow.dismiss();

				Analytics.onEvent(AlbumDetailActivity.this,
						"bb3_albumDetail_download", new String[] { "name" },
						new String[] { "" + name });

			}
		}
	};

	private OnAudioPlayerListener onAudioPlayerListener = new OnAudioPlayerListener() {

		@Override
		public void onStatusChanged(PlayerList playerList, MediaStatus mediaStatus) {
			// Only a playing state refreshes the highlighted row; any other state just stops the
			// rotation.
			if (mediaStatus.isPlaying == 1) {
				mVPlayer.startRotateAnimation();
				if (mLvAdapter != null) {
					mLvAdapter.setPlayingTrack(playerList.getCurrentTrack());
					mLvAdapter.notifyDataSetChanged();
				}
			} else {
				mVPlayer.stopRotateAnimation();
			}
		}

		@Override
		public void onPlaylistChanged(PlayerList playerList,
				MediaStatus mediaStatus) {
		}

		@Override
		public void onMpdConnectSuccess(String host) {

		}

		@Override
		public void onMpdConnectFail(String host) {

		}

		@Override
		public void onReconnectMpd(String host) {

		}
	};

	private DefaultErrorFrag.DefaultNetErrorFragCallback defaultNetErrorFragCallback = new DefaultErrorFrag.DefaultNetErrorFragCallback() {

		@Override
		public void onButton2Click() {

		}

		@Override
		public void onButton1Click() {
			// Retries the same way as a first load: the loading fragment replaces the error page
			// and both services are requested again.
			initData();
		}
	};

}
