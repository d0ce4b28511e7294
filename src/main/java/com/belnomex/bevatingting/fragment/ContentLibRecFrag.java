/*
 * Builds the content-library recommendation screen from the Recommend list passed in the fragment
 * arguments under "data". initViews sorts that list by type string into banner data, scene data,
 * one header recommendation block and a list of album entries, with ad entries mixed into the
 * album entries. initListHeader fills a single ListView header with the banner, scene grid, live
 * view and two-column recommendation rows, and MAdapter draws album entries three to a line and
 * ads one or two to a row. The controller's "LivePrograms" result reveals the live view, and a
 * scene tap requests "TracksByTag", whose result is played. Click listeners read the SubRecommend
 * or index stored in view tags to open screens and log analytics events.
 */
package com.belnomex.bevatingting.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.live.LiveProgram;
import com.belnomex.bevatingting.beans.live.Program;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.beans.media.Tracks;
import com.belnomex.bevatingting.beans.recommend.Recommend;
import com.belnomex.bevatingting.beans.recommend.SubRecommend;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.HomeController;
import com.belnomex.bevatingting.view.live.LiveView;
import com.belnomex.bevatingting.view.popups.TtAlertPopupWindow;
import com.belnomex.bevatingting.view.scene.SceneView;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.string.StringUtils;
import com.gy.widget.viewpager.banner.BannerCallback;
import com.gy.widget.viewpager.banner.BannerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements IDataLoadCallback so that HomeController.loadData reports results back through
 * onLoadSuccess under the key that was passed in.
 */
public class ContentLibRecFrag extends BaseTtFrag implements IDataLoadCallback {
	/**
	 * Full argument list; it is read once in initViews and split into the fields below.
	 */
	private List<Recommend> mData;

	@ViewInject(R.id.lv_content)
	private ListView mLvContent;

	// header view

	private BannerView mBannerView;
	private SceneView mSceneView;
	private LiveView mLiveView;

	private View mVRecTitle;
	private View mVRecColorBlock;
	private TextView mTvRecTitle;

	/**
	 * Taken from a type "8" entry; if several exist, the last one wins. It stays null when there
	 * is none.
	 */
	private List<SubRecommend> mBannerData;
	/**
	 * Taken from a type "7" entry; the last one wins. Scene callbacks treat null or a short list
	 * as empty cells.
	 */
	private List<SubRecommend> mSceneData;
	/**
	 * The last type "1" entry without a tagId; when it is null, the header recommendation title is
	 * hidden.
	 */
	private Recommend mRecData;
	/**
	 * Backing list of MAdapter, holding type "1" entries with a tagId and type "5" ads in display
	 * order.
	 */
	private List<Recommend> mListContentAlbumData;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contentlib_rec, container,
				false);
	}

	@Override
	protected void initViews(View rootV, Bundle savedInstanceState) {

		mLvContent.setDivider(null);
		mLvContent.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mLvContent.setVerticalScrollBarEnabled(false);

		mListContentAlbumData = new ArrayList<Recommend>();
		List<Recommend> advertiseData = new ArrayList<Recommend>();

		// The arguments must carry this list, because the loop below dereferences it directly.
		mData = getArguments().getParcelableArrayList("data");
		for (Recommend recommend : mData) {
			// Comparing constant.equals(value) keeps a null type from throwing; entries of any
			// type not listed here are dropped.
			if ("8".equals(recommend.type)) {
				mBannerData = recommend.subRecs;
			} else if ("7".equals(recommend.type)) {
				mSceneData = recommend.subRecs;
			} else if ("1".equals(recommend.type)
					&& TextUtils.isEmpty(recommend.tagId)) {
				// 只有无 tagId 的推荐才是推荐位，有 tagId 的可以走更多
				mRecData = recommend;
			} else if ("1".equals(recommend.type)) {
				mListContentAlbumData.add(recommend);
			} else if ("5".equals(recommend.type)) {
				advertiseData.add(recommend);
			}
		}

		/* 插入广告 */
		if (advertiseData.size() > 0) {
			// Ad i goes to index 3i+2 of the growing list, so each ad follows two albums. With 5
			// albums and 2 ads, ad 0 goes to index 2 ([A,A,Ad,A,A,A]) and ad 1 to index 5
			// ([A,A,Ad,A,A,Ad,A]).
			for (int i = 0; i < advertiseData.size(); i++) {
				if (mListContentAlbumData.size() > (i + 1) * 2 + i) {
					mListContentAlbumData.add((i + 1) * 2 + i,
							advertiseData.get(i));
				} else {
					// When the list is not longer than the target index, the ad is appended
					// instead. For example, 1 album and 1 ad give [A,Ad].
					mListContentAlbumData.add(advertiseData.get(i));
				}
			}
		}

		// The header is built and added before the adapter is set, which older ListView versions
		// require. It also creates mLiveView, which the "LivePrograms" result writes to.
		initListHeader();

		// Live programs are requested only after mLiveView exists, since onLoadSuccess uses it
		// without a null check.
		mLvContent.setAdapter(new MAdapter());
		((HomeController) mController).loadData("LivePrograms", null, this, true);
	}

	@Override
	protected BaseFragmentActivityController instanceController() {
		// The cast to HomeController at each loadData call relies on the controller created here.
		return HomeController.getInstance(mActivity);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onLoadSuccess(String key, Object data, Object extra) {
		switch (key) {
		case "LivePrograms":
			// The live view starts out GONE and is made visible only here, so a failed load leaves
			// it hidden.
			mLiveView.setData((LiveProgram) data);
			Track liveTrack = BTApplication.getAudioPlayer().getPlayerList().getCurrentTrack();
			// The live view shows as playing only when the player's current track URL equals the
			// configured live URL and the player status reports 1.
			mLiveView.updateState(liveTrack != null && liveTrack.mp3Url.equals(BTApplication.getTtUrlConfig().live)
					&& BTApplication.getAudioPlayer().getPlayerStatus().isPlaying == 1);
			mLiveView.setVisibility(View.VISIBLE);
			break;

		case "TracksByTag":
			Tracks tracks = (Tracks) data;

			/*
			 * 音单数据超过20条时随机截取其中20条播放
			 */
			List<Track> trackList = tracks.tracks;
			if (trackList != null) {
				// Lists of 20 or fewer tracks are played whole. For longer lists, a window of 20
				// consecutive tracks starts at a random offset.
				if (trackList.size() > 20) {
					// Sets the bound for the random offset. For 50 tracks, start is 29.
					int start = trackList.size() - 21;
					Random random = new Random(System.currentTimeMillis());
					// Random.nextInt() can be negative, and Java's % keeps the sign, so the result
					// is clamped to 0 below. For 50 tracks, the offset falls in 0..28. With 21 or
					// 22 tracks, start is 0 or 1, and the offset is always 0.
					int rate = start > 0 ? random.nextInt() % start : 0;
					if (rate <= 0) {
						rate = 0;
					}
					if (rate + 20 >= trackList.size()) {
						rate = trackList.size() - 21;
					}

					// subList returns a view of the original list covering indices rate to
					// rate+19.
					trackList = trackList.subList(rate, rate + 20);
				}

				// A null track list plays nothing.
				play(trackList, 0, false);
			}

			break;
		}
	}

	/**
	 * Failures are ignored, so the live view stays hidden and a scene tap has no visible result.
	 */
	@Override
	public void onLoadFail(String key, Object extra) {
	}

	@Override
	public void onLoadError(String key, Object extra) {
	}

	/**
	 * 初始化列表头部
	 */
	private void initListHeader() {

		// The header layout is inflated with the ListView as parent for its layout params but is
		// not attached here; addHeaderView at the end attaches it.
		LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
		View headerV = layoutInflater.inflate(
				R.layout.view_contentlib_list_header, mLvContent, false);
		mBannerView = (BannerView) headerV.findViewById(R.id.v_banner);
		mSceneView = (SceneView) headerV.findViewById(R.id.v_scene);
		mLiveView = (LiveView) headerV.findViewById(R.id.v_live);
		mVRecTitle = headerV.findViewById(R.id.include_recTitle);
		mVRecColorBlock = headerV.findViewById(R.id.v_rec_title_color);
		mTvRecTitle = (TextView) headerV.findViewById(R.id.tv_rec_title);
		mLiveView.setOnLiveClickListener(onLiveClickListener);
		// The view stays hidden until onLoadSuccess receives "LivePrograms".
		mLiveView.setVisibility(View.GONE);

		/* 刷新展示数据源 */
		mBannerView.setAutoStart(true, 4000);
		// With no banner entry, the count is 0, so bannerCallback is never asked for a position it
		// would have to index into a null list.
		mBannerView.setCount(mBannerData == null ? 0 : mBannerData.size());
		mBannerView.setBannerCallback(bannerCallback);

		// sceneCallBack looks up each cell by index in mSceneData and shows an empty name and
		// picture for cells that have no data.
		mSceneView.setOnSceneCallback(sceneCallBack);
		mSceneView.bindDatas();
		if (mRecData != null) {
			mTvRecTitle.setText(mRecData.name);
			mVRecColorBlock.setBackgroundColor(
					TTConstants.getColor(mRecData.color));

			// Two items per row, rounded up. With 5 items there are 3 rows, and the last row fills
			// only its left cell.
			int rowCount = (int) Math.ceil(((double) mRecData.subRecs.size()) / 2);
			for (int i = 0; i < rowCount && mRecData.subRecs.size() > i * 2; i++) {
				// Each row is inflated against headerV for layout params and then appended after
				// the header's existing children, so headerV's root must be a ViewGroup.
				View itemV = layoutInflater.inflate(
						R.layout.item_contentlib_rec_header, (ViewGroup) headerV,
						false);
				((ViewGroup) headerV).addView(itemV);

				SubRecommend subRecommend = mRecData.subRecs.get(i * 2);
				ImageView ivIconLeft = (ImageView) itemV
						.findViewById(R.id.iv_item_left_icon);
				TextView tvNameLeft = (TextView) itemV
						.findViewById(R.id.tv_item_left_name);
				TextView tvDescLeft = (TextView) itemV
						.findViewById(R.id.tv_item_left_desc);

				// The tag stores the item's index rather than the object, and onRecItemClick looks
				// the item up again in mRecData.subRecs.
				ivIconLeft.setTag(R.id.tag_key, Integer.valueOf(i * 2));
				ivIconLeft.setOnClickListener(onRecItemClick);

				imageLoader.displayImage(
						TextUtils.isEmpty(subRecommend.picUrl) ? "" : subRecommend.picUrl,
						ivIconLeft);
				tvNameLeft.setText(TextUtils.isEmpty(subRecommend.name) ? ""
						: subRecommend.name);
				tvDescLeft.setText(TextUtils.isEmpty(subRecommend.word) ? ""
						: subRecommend.word);

				// An odd item count stops here, leaving the right cell of the last row as
				// inflated.
				if (mRecData.subRecs.size() <= i * 2 + 1) {
					break;
				}

				subRecommend = mRecData.subRecs.get(i * 2 + 1);
				ImageView ivIconRight = (ImageView) itemV
						.findViewById(R.id.iv_item_right_icon);
				TextView tvNameRight = (TextView) itemV
						.findViewById(R.id.tv_item_right_name);
				TextView tvDescRight = (TextView) itemV
						.findViewById(R.id.tv_item_right_desc);

				imageLoader.displayImage(
						TextUtils.isEmpty(subRecommend.picUrl) ? "" : subRecommend.picUrl,
						ivIconRight);
				tvNameRight.setText(TextUtils.isEmpty(subRecommend.name) ? ""
						: subRecommend.name);
				tvDescRight.setText(TextUtils.isEmpty(subRecommend.word) ? ""
						: subRecommend.word);

				ivIconRight.setTag(R.id.tag_key, Integer.valueOf(i * 2 + 1));
				ivIconRight.setOnClickListener(onRecItemClick);
			}
		} else {
			// Without a header recommendation, only the title block is hidden, and no rows are
			// added.
			mVRecTitle.setVisibility(View.GONE);
		}

		mLvContent.addHeaderView(headerV);
	}

	/* listview 适配器 */
	private class MAdapter extends BaseAdapter {

		/**
		 * Counts only album and ad entries; the header is supplied separately by the ListView.
		 */
		@Override
		public int getCount() {
			return mListContentAlbumData == null ? 0
					: mListContentAlbumData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListContentAlbumData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call builds a new row from its entry and does not reuse convertView.
			Recommend recommend = (Recommend) getItem(position);
			View rootV = null;
			// initViews puts only types "1" and "5" into the list, so the default branch is
			// reached only if the list is changed elsewhere.
			switch (recommend.type) {
			case "1":
				rootV = getRecTagView(recommend, position);
				break;

			case "5":
				rootV = getRacAdView(recommend, position);
				break;

			default:
				rootV = new View(parent.getContext());
				break;
			}
			return rootV;
		}

		private View getRecTagView(Recommend recommend, int position) {
			View rootV;
			// An entry with no sub-recommendations renders as an empty View.
			if (recommend.subRecs != null) {

				LayoutInflater layoutInflater = LayoutInflater
						.from(mActivity);
				rootV = layoutInflater
						.inflate(R.layout.item_contentlib_rec_tag, mLvContent,
								false);
				View vRecTitleColorBlock = rootV
						.findViewById(R.id.v_rec_title_color);
				TextView tvRecTitle = (TextView) rootV
						.findViewById(R.id.tv_rec_title);
				View moreV = rootV.findViewById(R.id.rlyt_more);

				vRecTitleColorBlock.setBackgroundColor(
						TTConstants.getColor(recommend.color));
				tvRecTitle.setText(TextUtils.isEmpty(recommend.name) ? "推荐"
						: recommend.name);

				moreV.setVisibility(View.VISIBLE);
				// String concatenation turns a null tagId into the text "null", which the more
				// listener passes on as it is.
				moreV.setTag(R.id.tag_key, "" + recommend.tagId);
				moreV.setOnClickListener(onRecContentMoreClick);

				// Three items per row, rounded up. With 7 sub-recommendations there are 3 rows, and the
				// last row fills only its left cell because of the breaks below.
				int rowCount = (int) Math.ceil(((double) recommend.subRecs.size()) / 3);
				// The size check ends the loop once every item has been placed.
				for (int i = 0; i < rowCount
						&& recommend.subRecs.size() > i * 3; i++) {

					// Rows are appended below the title bar inside rootV, which must be a
					// ViewGroup.
					View itemRootV = layoutInflater.inflate(
							R.layout.item_contentlib_3colume_album,
							(ViewGroup) rootV, false);
					((ViewGroup) rootV).addView(itemRootV);

					SubRecommend subRecommend = recommend.subRecs.get(i * 3);
					ImageView ivLeft = (ImageView) itemRootV
							.findViewById(R.id.iv_item_left_icon);
					TextView tvLeft = (TextView) itemRootV
							.findViewById(R.id.tv_item_left_name);
					imageLoader.displayImage(
							TextUtils.isEmpty(subRecommend.picUrl) ? ""
									: subRecommend.picUrl,
							ivLeft);
					tvLeft.setText(TextUtils.isEmpty(subRecommend.name) ? ""
							: subRecommend.name);

					ivLeft.setTag(R.id.tag_key, subRecommend);
					// The extra tag pairs the list position with the item index for analytics. The
					// third item of the second line in list row 4 gives "4-5".
					ivLeft.setTag(R.id.tag_key_extra, "" + position + "-"
							+ (i * 3));
					ivLeft.setOnClickListener(onListContentItemClick);

					// This break and the one below stop at the last item, leaving later cells of
					// that line as inflated.
					if (recommend.subRecs.size() <= i * 3 + 1) {
						break;
					}

					subRecommend = recommend.subRecs.get(i * 3 + 1);
					ImageView ivMiddle = (ImageView) itemRootV
							.findViewById(R.id.iv_item_middle_icon);
					TextView tvMiddle = (TextView) itemRootV
							.findViewById(R.id.tv_item_middle_name);
					imageLoader.displayImage(
							TextUtils.isEmpty(subRecommend.picUrl) ? ""
									: subRecommend.picUrl,
							ivMiddle);
					tvMiddle.setText(TextUtils.isEmpty(subRecommend.name) ? ""
							: subRecommend.name);

					ivMiddle.setTag(R.id.tag_key, subRecommend);
					ivMiddle.setTag(R.id.tag_key_extra, "" + position + "-"
							+ (i * 3 + 1));
					ivMiddle.setOnClickListener(onListContentItemClick);

					if (recommend.subRecs.size() <= i * 3 + 2) {
						break;
					}

					subRecommend = recommend.subRecs.get(i * 3 + 2);
					ImageView ivRight = (ImageView) itemRootV
							.findViewById(R.id.iv_item_right_icon);
					TextView tvRight = (TextView) itemRootV
							.findViewById(R.id.tv_item_right_name);
					imageLoader.displayImage(
							TextUtils.isEmpty(subRecommend.picUrl) ? ""
									: subRecommend.picUrl,
							ivRight);
					tvRight.setText(TextUtils.isEmpty(subRecommend.name) ? ""
							: subRecommend.name);

					ivRight.setTag(R.id.tag_key, subRecommend);
					ivRight.setTag(R.id.tag_key_extra, "" + position + "-"
							+ (i * 3 + 2));
					ivRight.setOnClickListener(onListContentItemClick);
				}
			} else {
				rootV = new View(mActivity);
			}
			return rootV;
		}

		private View getRacAdView(Recommend recommend, int position) {
			View rootV;
			LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
			// Exactly one item uses the single-column layout with the default banner placeholder.
			// Two or more items use the two-column layout and show only the first two. An empty
			// list gives an empty View.
			if (recommend.subRecs.size() == 1) {
				rootV = layoutInflater
						.inflate(R.layout.item_contentlib_1colume_advertise,
								mLvContent, false);
				ImageView ivAd = (ImageView) rootV.findViewById(R.id.iv_ad1);

				imageLoader.displayImage(
						TextUtils.isEmpty(recommend.subRecs.get(0).picUrl) ? ""
								: recommend.subRecs.get(0).picUrl,
						ivAd, R.mipmap.img_default_banner);
				ivAd.setTag(R.id.tag_key, recommend.subRecs.get(0));
				// Ad tags carry the list position and cell index, so the first cell of row 2 gives
				// "2-0".
				ivAd.setTag(R.id.tag_key_extra, position + "-0");
				ivAd.setOnClickListener(onListContentAdvertiseItemClick);
			} else if (recommend.subRecs.size() >= 2) {
				rootV = layoutInflater
						.inflate(R.layout.item_contentlib_2colume_advertise,
								mLvContent, false);
				ImageView ivAd1 = (ImageView) rootV.findViewById(R.id.iv_ad1);
				ImageView ivAd2 = (ImageView) rootV.findViewById(R.id.iv_ad2);

				imageLoader.displayImage(
						TextUtils.isEmpty(recommend.subRecs.get(0).picUrl) ? ""
								: recommend.subRecs.get(0).picUrl,
						ivAd1);
				imageLoader.displayImage(
						TextUtils.isEmpty(recommend.subRecs.get(1).picUrl) ? ""
								: recommend.subRecs.get(1).picUrl,
						ivAd2);

				ivAd1.setTag(R.id.tag_key, recommend.subRecs.get(0));
				ivAd1.setTag(R.id.tag_key_extra, position + "-0");
				ivAd1.setOnClickListener(onListContentAdvertiseItemClick);
				ivAd2.setTag(R.id.tag_key, recommend.subRecs.get(1));
				ivAd2.setTag(R.id.tag_key_extra, position + "-1");
				ivAd2.setOnClickListener(onListContentAdvertiseItemClick);
			} else {
				rootV = new View(mActivity);
			}
			return rootV;
		}
	}

	/* banner加载显示 */
	private BannerCallback bannerCallback = new BannerCallback() {
		@Override
		public void displayImage(ImageView imageView, int position) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// The position always lies below the count set from mBannerData in initListHeader.
			imageLoader.displayImage(mBannerData.get(position).picUrl,
					imageView, R.mipmap.img_default_banner);
		}

		@Override
		public int getIndicatorBottomMargin() {
			return (int) getResources()
					.getDimension(R.dimen.padding_smaller);
		}

		@Override
		public void onItemClick(ImageView imageView, int position) {
			// The same banner entry that is opened is also logged, with its index and name.
			ActivityStarter.startRecActivity(mActivity,
					mBannerData.get(position));

			Analytics.onEvent(mActivity, "bb3_contentLib_banner", new String[] { "position",
					"name" }, new String[] { "" + position,
					"" + mBannerData.get(position).name });
		}
	};

	/* 推荐位点击事件 */
	private View.OnClickListener onRecItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Reads the Integer index stored in initListHeader and resolves it against mRecData,
			// which is non-null whenever these listeners are attached.
			SubRecommend subRecommend = mRecData.subRecs
					.get((Integer) view.getTag(R.id.tag_key));

			ActivityStarter.startRecActivity(mActivity, subRecommend);
			Analytics.onEvent(
					mActivity,
					"bb3_contentLib_recPlist",
					new String[] { "position", "name" },
					new String[] { "" + view.getTag(R.id.tag_key),
							"今日推荐-" + subRecommend.name });
		}
	};

	/* 列表项的推荐位点击事件 */
	private View.OnClickListener onListContentItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag holds the SubRecommend itself, set in getRecTagView.
			SubRecommend subRecommend = (SubRecommend) v
					.getTag(R.id.tag_key);

			ActivityStarter.startRecActivity(mActivity, subRecommend);
			Analytics.onEvent(
					mActivity,
					"bb3_contentLib_recPlist",
					new String[] { "position", "name" },
					new String[] { "" + v.getTag(R.id.tag_key_extra),
							subRecommend.name });

		}
	};

	/* 列表项的广告推荐位点击事件 */
	private View.OnClickListener onListContentAdvertiseItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ad cells store their SubRecommend the same way, and only the analytics event name
			// differs.
			SubRecommend subRecommend = (SubRecommend) v
					.getTag(R.id.tag_key);
			ActivityStarter.startRecActivity(mActivity, subRecommend);
			Analytics.onEvent(
					mActivity,
					"bb3_contentLib_recAdvertise",
					new String[] { "position", "name" },
					new String[] { "" + v.getTag(R.id.tag_key_extra),
							subRecommend.name });
		}
	};

	/* 音单列表项中更多按钮的监听 */
	private OnRecTagMoreClickListener onRecTagMoreClickListener;

	/**
	 * The listener can be set or replaced at any time, because it is read when the click happens.
	 */
	public void setOnRecTagMoreClickListener(
			OnRecTagMoreClickListener onRecTagMoreClickListener) {
		this.onRecTagMoreClickListener = onRecTagMoreClickListener;
	}

	public interface OnRecTagMoreClickListener {
		public void onMoreClick(View view, String tagId);
	}

	private View.OnClickListener onRecContentMoreClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// With no listener set, "more" taps are silently ignored.
			if (onRecTagMoreClickListener != null) {
				onRecTagMoreClickListener.onMoreClick(view,
						(String) view.getTag(R.id.tag_key));
			}
		}
	};

	/* 场景显示与点击事件 */
	private SceneView.SceneCallBack sceneCallBack = new SceneView.SceneCallBack() {
		@Override
		public void bindData(int index, View view, ImageView imageView,
				TextView textView) {
			String name;
			// An index past the end of the scene data, or missing scene data, gives an empty name
			// and picture.
			if (mSceneData == null || mSceneData.size() <= index) {
				name = "";
			} else {
				name = mSceneData.get(index).name;
			}

			String picUrl;
			if (mSceneData == null || mSceneData.size() <= index) {
				picUrl = "";
			} else {
				picUrl = mSceneData.get(index).picUrl;
			}

			// Cell 3 shows a bundled image and a fixed label instead of server data when its name
			// matches either of the two names checked.
			if (index == 3 && ("敬请关注".equals(name) || "呼叫皮克".equals(name))) {
				imageLoader.displayImage(R.mipmap.img_contentlib_callpike,
						imageView);
				textView.setText("呼叫皮克");
			} else {
				imageLoader.displayImage(picUrl, imageView);
				textView.setText(name);
			}
		}

		@Override
		public void onItemClick(int index, View view, ImageView imageView,
				TextView textView) {
			// Without a connection, a toast is shown, and neither the game nor a track request
			// starts.
			if (!BTApplication.getWifiUtils().isNetworkConnected()) {
				TipToast.makeText(mActivity, "网络未连接", Toast.LENGTH_SHORT).show();
				return;
			}

			String name;
			if (mSceneData == null || mSceneData.size() <= index) {
				name = "";
			} else {
				name = mSceneData.get(index).name;
			}

			SubRecommend subRecommend;
			if (index == 3 && ("敬请关注".equals(name) || "呼叫皮克".equals(name))) {
				// 呼叫皮克的游戏点击事件

				Analytics.onEvent(mActivity, "bb3_game_scene_click");
				// On mobile data, a confirmation popup appears until the user accepts once.
				// Accepting saves "use_mobile_net" as true, so later taps go straight to the game.
				if (BTApplication.getWifiUtils().isUseMobileNet()
						&& !BTApplication.getPreferenceUtils().getBoolean(
								"use_mobile_net")) {
					new TtAlertPopupWindow(mActivity).setText(
							"网络提醒",
							getString(R.string.popup_warning_mobile_net), "取消",
							"确定")
							.setBtnTextColor(
									TTConstants.getColor(mActivity,
											R.color.text_color_black),
									TTConstants.getColor(mActivity,
											R.color.text_color_black))
							.setOnTtAlertWindowListener(
									new TtAlertPopupWindow.OnTtAlertWindowListener() {
										@Override
										public void onLeftBtnClick(
												TtAlertPopupWindow window,
												View v) {
											window.dismiss();
										}

										@Override
										public void onRightBtnClick(
												TtAlertPopupWindow window,
												View v) {
											BTApplication
													.getPreferenceUtils()
													.saveBoolean(
															"use_mobile_net",
															true);

											window.dismiss();
											ActivityStarter
													.startGameActivity(mActivity);
										}
									}).enableKeyBackDismiss().show();
				} else {
					ActivityStarter.startGameActivity(mActivity);
				}
			} else {
				// A cell without scene data does nothing and logs no event.
				if (mSceneData == null || mSceneData.size() <= index) {
					return; // 该格没有场景数据,无可播放
				} else {
					subRecommend = mSceneData.get(index);
				}
				Bundle bundle = new Bundle();
				// An empty or non-numeric tagId becomes 1, so "12" sends 12 and "abc" sends 1.
				bundle.putInt("{tagId}", TextUtils.isEmpty(subRecommend.tagId) ? 1
						: (StringUtils.isNumeric(subRecommend.tagId) ? Integer
								.parseInt(subRecommend.tagId) : 1));
				// Asks for 60 tracks from offset 0; onLoadSuccess then plays a random run of 20
				// when more than 20 come back.
				bundle.putInt("{start}", 0);
				bundle.putInt("{num}", 60);
				((HomeController) mController).loadData(
						"TracksByTag", bundle,
						ContentLibRecFrag.this, true);

				Analytics.onEvent(mActivity,
						"bb3_contentLib_scene", new String[] { "position",
								"name" }, new String[] { "" + index,
								"" + subRecommend.name });
			}
		}
	};

	/**
	 * Both callbacks open the live player with the program list; the boolean is false for a plain
	 * live click and true for a join click.
	 */
	private LiveView.OnLiveClickListener onLiveClickListener = new LiveView.OnLiveClickListener() {
		@Override
		public void onLiveClick(List<Program> data) {
			ActivityStarter.startLivePlayerActivity(mActivity, false,
					data);
		}

		@Override
		public void onJoinLiveClick(List<Program> data) {
			ActivityStarter.startLivePlayerActivity(mActivity, true,
					data);
		}
	};
}
