/*
 * Builds a home screen as one scrolling list: a header with a banner, a scene strip, three
 * popular-product images and a product-section title, rows for the product section, and a footer
 * with four app images and a "more" control. When the fragment starts without data, it shows a
 * loading child fragment in the empty area and asks the home controller to load under the key
 * "HomeRec". A successful load sorts each recommendation by its type string into the fields below,
 * builds the header and footer from them, and only then attaches the adapter. A load error puts an
 * error child fragment in the same empty area, whose buttons open downloads or retry. Listeners
 * and callbacks read those fields lazily, so they work only after data has arrived.
 */
package com.belnomex.bevatingting.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.beans.recommend.Recommend;
import com.belnomex.bevatingting.beans.recommend.Recommends;
import com.belnomex.bevatingting.beans.recommend.SubRecommend;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.HomeController;
import com.belnomex.bevatingting.view.scene.SceneView;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.inject.ViewInject;
import com.gy.widget.viewpager.banner.BannerCallback;
import com.gy.widget.viewpager.banner.BannerView;

import java.util.List;

public class HomeRecommendFrag extends BaseTtFrag implements IDataLoadCallback {

	@ViewInject(R.id.include_title)
	private View mVTitle;
	@ViewInject(R.id.tv_title)
	private TextView mTvTitle;
	@ViewInject(R.id.lv_content)
	private ListView mLvContent;
	
	@ViewInject(R.id.flyt_go_top)
	private View mVGoTop;
	
	@ViewInject(R.id.flyt_empty)
	private View mVEmpty;
	
	private BannerView mBannerView; 
	private SceneView mSceneView;
	private ImageView mIvPopularProduct1;
	private ImageView mIvPopularProduct2;
	private ImageView mIvPopularProduct3;
	private ImageView mIvRecApp1;
	private ImageView mIvRecApp2;
	private ImageView mIvRecApp3;
	private ImageView mIvRecApp4;
	private View mVMore;
	
	private MAdapter mAdapter;
	
	/**
	 * Filled only by onLoadSuccess from the recommendation whose type matches; each stays null
	 * when the response has no such type, and the header, footer and adapter code test for that
	 * null.
	 */
	private List<SubRecommend> mBannerData;
	private List<SubRecommend> mSceneData;
	private Recommend mPopularProductData;
	private Recommend mProductData;
	private List<SubRecommend> mAppData;
	
	/**
	 * The whole loaded response; while it is null, initData will load again, so it also marks
	 * whether a load has succeeded.
	 */
	private Recommends mData;
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home_rec, container, false);
	}

	@Override
	protected void initViews(View view, Bundle savedInstanceState) {
		mVTitle.setBackgroundColor(TTConstants.getColor(mActivity, R.color.theme_color));
		mTvTitle.setText("首页");
		
		mLvContent.setDivider(null);
		mLvContent.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mLvContent.setVerticalScrollBarEnabled(false);
		// The scroll listener shows the go-top button once the header has scrolled out of view,
		// and the button starts hidden because the list opens at the top.
		mLvContent.setOnScrollListener(onScrollListener);
		mVGoTop.setOnClickListener(onGoTopClickListener);
		mVGoTop.setVisibility(View.GONE);
	}
	
	private View.OnClickListener onGoTopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Before any data loads there is no adapter, so a tap does nothing.
			if(mAdapter != null && mAdapter.getCount() > 0) {
				mLvContent.smoothScrollToPosition(0);
			}
		}
	};
	
	@Override
	protected BaseFragmentActivityController instanceController() {
		return HomeController.getInstance(mActivity);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, but initData loads only while mData is null, so coming back to the
		// screen after a successful load does not fetch again.
		initData();
	}
	
	public void initData() {
		if(mData == null) {
			mVEmpty.setVisibility(View.VISIBLE);
			// The loading fragment and, on failure, the error fragment both go into the same empty
			// container; onLoadSuccess hides that container.
			mController.showFragment(getChildFragmentManager(), true, null, R.id.flyt_empty, DefaultLoadingFrag.class);
			((HomeController)mController).loadData("HomeRec", null, this, false);
		}
	}
	
	@Override
	public void onLoadSuccess(String key, Object data, Object extra) {
		mVEmpty.setVisibility(View.GONE);
		// Types are compared as strings; unknown types are skipped. If two entries share a type,
		// the later one overwrites the earlier.
		mData = (Recommends) data;
		for (Recommend recommend : mData.recommends) {
			switch (recommend.type) {
			case "8":
				mBannerData = recommend.subRecs;
				break;
			case "10":
				mSceneData = recommend.subRecs;
				break;
			case "5":
				mPopularProductData = recommend;
				break;
			case "9":
				mProductData = recommend;
				break;
			case "4":
				mAppData = recommend.subRecs;
				break;
			}
		}
		
		
		// Header and footer are built after the fields are filled because they read those fields
		// at once. Both are added before setAdapter, the order that older ListView versions
		// require. initListFooter also sets isMoreShown before the adapter's first getCount.
		initListHeader();
		initListFooter();
		mAdapter = new MAdapter();
		mLvContent.setAdapter(mAdapter);
		mLvContent.setOnItemClickListener(onItemClickListener);
	}

	@Override
	public void onLoadFail(String key, Object extra) {
		
	}

	@Override
	public void onLoadError(String key, Object extra) {
		// The error fragment reuses the empty container that the loading fragment occupied, so it
		// replaces the spinner.
		mVEmpty.setVisibility(View.VISIBLE);
		DefaultErrorFrag defaultErrorFrag = (DefaultErrorFrag) mController.showFragment(getChildFragmentManager(), true, null, R.id.flyt_empty, DefaultErrorFrag.class);
		defaultErrorFrag.setCallback(defaultNetErrorFragCallback);
		defaultErrorFrag.setContent(R.mipmap.img_default_net_error, getResources().getString(R.string.default_load_error), 
				getResources().getString(R.string.mine_download), getResources().getString(R.string.default_reload));
	}
	
	private DefaultErrorFrag.DefaultNetErrorFragCallback defaultNetErrorFragCallback = new DefaultErrorFrag.DefaultNetErrorFragCallback() {
		@Override
		public void onButton1Click() {
			ActivityStarter.startDownloadActivity(mActivity);
		}
		
		@Override
		public void onButton2Click() {
			// Retrying works because mData is still null after an error, so initData starts a new
			// load.
			initData();
		}
	};
	
	private void initListHeader() {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View headerV = inflater.inflate(R.layout.view_home_rec_list_header, mLvContent, false);
		mBannerView = (BannerView) headerV.findViewById(R.id.v_banner);
		mSceneView = (SceneView) headerV.findViewById(R.id.v_scene);
		
		mIvPopularProduct1 = (ImageView) headerV.findViewById(R.id.iv_popular_product1);
		mIvPopularProduct2 = (ImageView) headerV.findViewById(R.id.iv_popular_product2);
		mIvPopularProduct3 = (ImageView) headerV.findViewById(R.id.iv_popular_product3);
		 
		// Not selectable: a tap on the header or footer row is no product click.
		mLvContent.addHeaderView(headerV, null, false);
		
		mSceneView.setOnSceneCallback(mSceneCallback);
		mBannerView.setBannerCallback(mBannerCallback );
		
		mSceneView.bindDatas();
		
		// With no banner data the count is 0.
		mBannerView.setCount(mBannerData == null ? 0 : mBannerData.size());
		// Auto-advance interval in milliseconds: 4000 gives one page every four seconds.
		mBannerView.setAutoStart(true, 4000);
		
		// The tag holds each image's index into the popular-product list; the shared click
		// listener reads it back. For example, the third image carries 2.
		mIvPopularProduct1.setTag(R.id.tag_key, 0);
		mIvPopularProduct2.setTag(R.id.tag_key, 1);
		mIvPopularProduct3.setTag(R.id.tag_key, 2);
		mIvPopularProduct1.setOnClickListener(mOnPopularProductClickLis);
		mIvPopularProduct2.setOnClickListener(mOnPopularProductClickLis);
		mIvPopularProduct3.setOnClickListener(mOnPopularProductClickLis);
		
		
		// Without a popular-product section the title falls back to this fixed text, and all three
		// images get an empty URL.
		String pProductName = mPopularProductData == null ? "热卖精选" : mPopularProductData.name;
		List<SubRecommend> pProducts = mPopularProductData == null ? null : mPopularProductData.subRecs;
		View popularProductV = headerV.findViewById(R.id.include_popular_product);
		TextView pProductTvTitle = (TextView) popularProductV.findViewById(R.id.tv_rec_title);
		pProductTvTitle.setText(pProductName);
		
		// Each slot checks the list size, so with two products the third image gets an empty URL
		// rather than an index error.
		imageLoader.displayImage(pProducts != null && pProducts.size() > 0 ? pProducts.get(0).picUrl : "", mIvPopularProduct1);
		imageLoader.displayImage(pProducts != null && pProducts.size() > 1 ? pProducts.get(1).picUrl : "", mIvPopularProduct2);
		imageLoader.displayImage(pProducts != null && pProducts.size() > 2 ? pProducts.get(2).picUrl : "", mIvPopularProduct3);
		
		// Without a product section its title is hidden and the list below stays empty.
		View productV = headerV.findViewById(R.id.include_product);
		TextView productTvName = (TextView) productV.findViewById(R.id.tv_rec_title);
		if(mProductData == null) {
			productV.setVisibility(View.GONE);
		} else {
			productTvName.setText(mProductData.name);
		}
		
		
	}
	
	private void initListFooter() {
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View footerV = inflater.inflate(R.layout.view_home_rec_list_footer, mLvContent, false);
		mVMore = footerV.findViewById(R.id.llyt_more);
		
		mIvRecApp1 = (ImageView) footerV.findViewById(R.id.iv_rec_app1);
		mIvRecApp2 = (ImageView) footerV.findViewById(R.id.iv_rec_app2);
		mIvRecApp3 = (ImageView) footerV.findViewById(R.id.iv_rec_app3);
		mIvRecApp4 = (ImageView) footerV.findViewById(R.id.iv_rec_app4);
		
		mIvRecApp1.setTag(R.id.tag_key, 0);
		mIvRecApp2.setTag(R.id.tag_key, 1);
		mIvRecApp3.setTag(R.id.tag_key, 2);
		mIvRecApp4.setTag(R.id.tag_key, 3);
		
		mIvRecApp1.setOnClickListener(onRecAppClickListener);
		mIvRecApp2.setOnClickListener(onRecAppClickListener);
		mIvRecApp3.setOnClickListener(onRecAppClickListener);
		mIvRecApp4.setOnClickListener(onRecAppClickListener);
		
		
		// Without app data all four images are hidden; with fewer than four entries the extra
		// slots stay visible but get an empty URL.
		if(mAppData == null) {
			mIvRecApp1.setVisibility(View.GONE);
			mIvRecApp2.setVisibility(View.GONE);
			mIvRecApp3.setVisibility(View.GONE);
			mIvRecApp4.setVisibility(View.GONE);
		} else {
			imageLoader.displayImage(mAppData.size() >= 1 ? mAppData.get(0).picUrl : "", mIvRecApp1);
			imageLoader.displayImage(mAppData.size() >= 2 ? mAppData.get(1).picUrl : "", mIvRecApp2);
			imageLoader.displayImage(mAppData.size() >= 3 ? mAppData.get(2).picUrl : "", mIvRecApp3);
			imageLoader.displayImage(mAppData.size() >= 4 ? mAppData.get(3).picUrl : "", mIvRecApp4);
		}
		
		// Over ten products starts the list collapsed to ten rows, and the footer's "more" control
		// expands it. With 14 products, 10 rows show until the tap, then 14. With exactly 10,
		// "more" is hidden and all 10 show.
		if(mProductData != null && mProductData.subRecs.size() > 10) {
			isMoreShown = true;
			mVMore.setOnClickListener(onMoreClickListener);
		} else {
			mVMore.setVisibility(View.GONE);
		}
		
		mLvContent.addFooterView(footerV, null, false);
	}
	
	private SceneView.SceneCallBack mSceneCallback = new SceneView.SceneCallBack() {
		
		@Override
		public void onItemClick(int pos, View v, ImageView ivIcon, TextView tvName) {
			// A position past the end of the scene list gives null, which is still passed on to
			// startRecActivity.
			SubRecommend subRecommend = mSceneData != null && mSceneData.size() > pos ? mSceneData.get(pos) : null;
			ActivityStarter.startRecActivity(mActivity, subRecommend);
		}
		
		@Override
		public void bindData(int pos, View v, ImageView ivIcon, TextView tvName) {
			imageLoader.displayImage(mSceneData != null && mSceneData.size() > pos ? mSceneData.get(pos).picUrl : "", ivIcon);
			tvName.setText(mSceneData != null && mSceneData.size() > pos ? mSceneData.get(pos).name : "");
		}
	};
	
	private BannerCallback mBannerCallback = new BannerCallback() {
		@Override
		public void onItemClick(ImageView imageView, int currentIndex) {
			// Unlike the scene callback, this indexes mBannerData directly, so the index must lie
			// within the count given in initListHeader.
			ActivityStarter.startRecActivity(mActivity, mBannerData.get(currentIndex));  
		}
		
		@Override
		public void displayImage(ImageView imageView, int currentIndex) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageLoader.displayImage(mBannerData.get(currentIndex).picUrl, imageView);  
		}
		
		@Override
		public int getIndicatorBottomMargin() {
			return (int) getResources().getDimension(R.dimen.padding_smaller);
		}
	};
	
	private View.OnClickListener mOnPopularProductClickLis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag set in initListHeader gives the slot index; a slot with no matching product
			// passes null.
			int index = (Integer) v.getTag(R.id.tag_key);
			List<SubRecommend> pProducts = mPopularProductData == null ? null : mPopularProductData.subRecs;
			SubRecommend data = pProducts != null && pProducts.size() > index ? pProducts.get(index) : null;
			ActivityStarter.startRecActivity(mActivity, data);
		} 
	};
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Position 0 is the header view, so the button shows only after the list has
				// settled with the header scrolled past.
				if (mLvContent.getFirstVisiblePosition() >= 1) {
					mVGoTop.setVisibility(View.VISIBLE);
				} else {
					mVGoTop.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		} 
	};
	
	/**
	 * True while the product rows are cut to ten. Only initListFooter sets it, and only when there
	 * are more than ten products.
	 */
	private boolean isMoreShown = false;
	private View.OnClickListener onMoreClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mVMore.setVisibility(View.GONE);
			// Clearing the flag makes getCount return the full list size, and notifyDataSetChanged
			// redraws with every row.
			isMoreShown = false;
			if(mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Because the list has a header, parent.getAdapter() is the header-wrapping adapter,
			// whose getItem shifts the position past the header. Header and footer were added as
			// not selectable, so only product rows reach here.
			SubRecommend subRecommend = (SubRecommend) parent.getAdapter().getItem(position);
			// The title is preferred for the opened screen; name is used when the title is empty.
			String name = TextUtils.isEmpty(subRecommend.title) ? subRecommend.name : subRecommend.title;
			ActivityStarter.startRecActivity(mActivity, name , subRecommend.url, subRecommend.picUrl);
		}
	};
	
	private View.OnClickListener onRecAppClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shows only the tapped slot's index (0 to 3) from its tag.
			TipToast.makeText(mActivity, "recApp : " + v.getTag(R.id.tag_key), Toast.LENGTH_SHORT).show();
		}
	};
	
	private class MAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// When collapsed the count is fixed at ten; the collapse is only set with more than
			// ten products, so getItem stays in range.
			return isMoreShown ? 10 : mProductData == null ? 0 : mProductData.subRecs.size();
		}

		@Override
		public Object getItem(int position) {
			// Reads mProductData without a null check; when it is null getCount returns 0, so no
			// row asks for an item.
			return mProductData.subRecs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their holder in the view tag, so the three child lookups run only
			// when a row is first inflated.
			if(convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_home_rec_product, parent, false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_item_icon);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_name);
				holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_item_price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			SubRecommend subRecommend = (SubRecommend) getItem(position);
			imageLoader.displayImage(subRecommend.picUrl, holder.ivIcon);
			holder.tvName.setText(subRecommend.name);
			// The price view shows the item's word field.
			holder.tvPrice.setText(subRecommend.word);
			return convertView;
		}
		
		private class ViewHolder {
			ImageView ivIcon;
			TextView tvName;
			TextView tvPrice;
		}
	}
}
