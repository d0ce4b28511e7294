/*
 * Shows the content library's anchors: a header grid of hot anchors above a list of all anchors,
 * three per row, paged in blocks of 60 as the user scrolls. Data comes from the shared
 * HomeController, which calls onLoadSuccess or onLoadError with the key "HotAnchors" or "Anchors".
 * The loading or error page in flyt_empty stays up until both results are present. The anchors
 * list, hasMore and isLoadingData are shared by the load-more listener, the load callbacks and the
 * adapter. isLoadingData keeps a second page request from being sent while one is pending.
 */
package com.belnomex.bevatingting.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.beans.anchor.Anchor;
import com.belnomex.bevatingting.beans.anchor.Anchors;
import com.belnomex.bevatingting.beans.recommend.Recommend;
import com.belnomex.bevatingting.beans.recommend.Recommends;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.HomeController;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.inject.ViewInject;
import com.gy.widget.listview.PushLoadMoreListView;

import java.util.ArrayList;
import java.util.List;

public class ContentLibAnchorFrag extends BaseTtFrag implements IDataLoadCallback {

    @ViewInject(R.id.lv_content)
    private PushLoadMoreListView mLvContent;
    @ViewInject(R.id.flyt_empty)
    private View mVEmpty;

    /**
     * Null until the first "HotAnchors" load succeeds; the header grid and the hot-anchor click
     * handler index into its recommends list.
     */
    private Recommends hotAnchors;
    /**
     * Every anchor loaded so far, in page order. Its size is the start offset of the next page
     * request, and the all-anchor click tags hold positions in it.
     */
    private List<Anchor> anchors;
    private MAdapter mAdapter;

    /**
     * True from the moment a request is sent until its success or error callback, so scrolling
     * cannot ask for the same page twice.
     */
    private boolean isLoadingData;
    /**
     * Taken from the server's hasMore flag after each page; while false the list view stops
     * offering load-more.
     */
    private boolean hasMore = true;

    private DefaultErrorFrag.DefaultNetErrorFragCallback defaultNetErrorFragCallback = new DefaultErrorFrag.DefaultNetErrorFragCallback() {
        @Override
        public void onButton1Click() {
            // Button 1 of the error page opens the download screen; button 2 retries the load
            // through initData.
            ActivityStarter.startDownloadActivity(mActivity);
        }

        @Override
        public void onButton2Click() {
            initData();
        }
    };

    private PushLoadMoreListView.OnLoadMoreListener onLoadMoreListener = new PushLoadMoreListView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Requests the page that starts right after the anchors already held, e.g. with 60
            // loaded it asks for start 60, num 60. The flag is set after the call, so a second
            // scroll event before the reply is ignored.
            if (!isLoadingData) {
                Bundle bundle = new Bundle();
                bundle.putInt("{start}", anchors.size());
                bundle.putInt("{num}", 60);
                ((HomeController) mController).loadData("Anchors", bundle, ContentLibAnchorFrag.this, true);
                isLoadingData = true;
            }
        }

        @Override
        public boolean canLoadMore() {
            return hasMore;
        }
    };

    private View.OnClickListener onHotAnchorItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the index into hotAnchors.recommends set in initListHeader.
            int pos = (int) v.getTag(R.id.tag_key);
            Recommend recommend = hotAnchors.recommends.get(pos);
            ActivityStarter.startRecActivity(mActivity, recommend.name, recommend.url, recommend.picUrl);
            // Concatenating with an empty string turns a null name into the text "null" instead of
            // a null array element.
            Analytics.onEvent(mActivity, "bb3_contentLib_anchor", new String[]{"name"}, new String[]{recommend.name + ""});
        }
    };

    private View.OnClickListener onAllAnchorItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the index into anchors set by the adapter's getView, not the list row.
            int pos = (int) v.getTag(R.id.tag_key);
            Anchor anchor = anchors.get(pos);
            ActivityStarter.startAnchorDetailActivity(mActivity,anchor.name,anchor.id);
            Analytics.onEvent(mActivity, "bb3_contentLib_anchor", new String[]{"name"}, new String[]{anchor.name + ""});
        }
    };

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contentlib_anchor, container, false);
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        mLvContent.setVerticalScrollBarEnabled(false);
        mLvContent.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mLvContent.setDivider(null);
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        // mController, used throughout this class, is this shared HomeController instance.
        return HomeController.getInstance(mActivity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any pending-load flag left from before the fragment stopped, so load-more can
        // fire again; initData then requests whatever is still missing.
        isLoadingData = false;
        initData();
    }

    private void initData() {
        // Each missing part sends its own request, and the two results may arrive in either order.
        boolean isLoadData = false;
        if (hotAnchors == null || hotAnchors.recommends == null) {
            ((HomeController) mController).loadData("HotAnchors", null, this, true);
            isLoadData = true;
        }
        // An empty list counts as missing, so a first page with no anchors is requested again on
        // the next start.
        if (anchors == null || anchors.size() <= 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("{start}", 0);
            bundle.putInt("{num}", 60);
            ((HomeController) mController).loadData("Anchors", bundle, this, true);
            isLoadData = true;
        }
        // While anything is loading, the loading page covers the list. Otherwise both parts are
        // still held from an earlier visit, and the adapter and header are attached only if the
        // list has no adapter yet.
        if (isLoadData) {
            isLoadingData = true;
            mVEmpty.setVisibility(View.VISIBLE);
            mController.replaceFragment(getChildFragmentManager(), R.id.flyt_empty, DefaultLoadingFrag.class);
        } else {
            mVEmpty.setVisibility(View.GONE);
            if(mLvContent.getAdapter()==null){
            initListHeader();
            mLvContent.setAdapter(mAdapter == null ? (mAdapter = new MAdapter()) : mAdapter);
        }
    }
        // The load-more listener is set on both paths, so paging works as soon as the list is
        // shown.
        mLvContent.setOnLoadMoreListener(onLoadMoreListener);
}

    @Override
    public void onLoadSuccess(String key, Object data, Object extra) {
        // Keys other than these two leave the stored data unchanged but still run the display step
        // below.
        switch (key) {
            case "HotAnchors":
                hotAnchors = (Recommends) data;
                break;
            case "Anchors":
                Anchors anchors = (Anchors) data;
                // A first page (start 0) starts the list anew, so a repeated first-page request
                // does not list its anchors twice; later pages are appended.
                if (this.anchors == null || ((Bundle) extra).getInt("{start}") == 0) {
                    this.anchors = new ArrayList<>();
                }
                this.anchors.addAll(anchors.anchors);
                // Any value other than "Y", including null, ends paging.
                hasMore = "Y".equals(anchors.hasMore);
                isLoadingData = false;
                break;
        }
        // The list is shown only once both parts are present, so the first of the two responses
        // just stores its data. For example, if "Anchors" arrives first, nothing is drawn until
        // "HotAnchors" arrives.
        if (hotAnchors != null && this.anchors != null) {
            mVEmpty.setVisibility(View.GONE);
            // Adds the header only if none is attached yet, so hot anchors are drawn once per list
            // view.
            initListHeader();
            if (mAdapter == null) {
                mAdapter = new MAdapter();
                mLvContent.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            // Hides the footer shown during a load-more request.
            mLvContent.hideLoadMoreFooter();
        }
    }

    @Override
    public void onLoadFail(String key, Object extra) {

    }

    @Override
    public void onLoadError(String key, Object extra) {
        // Clearing the flag lets the next scroll retry the failed page.
        isLoadingData = false;
        mLvContent.hideLoadMoreFooter();
        // The error page replaces the loading page only when there is nothing to show; a failed
        // later page keeps the existing list.
        if (hotAnchors == null || anchors == null || anchors.size() <= 0) {
            DefaultErrorFrag defaultErrorFrag = (DefaultErrorFrag) mController.replaceFragment(getChildFragmentManager(), R.id.flyt_empty, DefaultErrorFrag.class);
            defaultErrorFrag.setCallback(defaultNetErrorFragCallback);
            defaultErrorFrag.setContent(R.mipmap.img_default_net_error, getResources().getString(R.string.default_load_error), getResources().getString(R.string.mine_download), getResources().getString(R.string.default_reload));
        }
    }

    /**
     * Builds the hot-anchor header once and needs hotAnchors to be non-null, which both callers
     * check first. Each row's three cells are filled left to right, and the loop stops at the
     * first missing recommend, leaving the rest of that row blank. For example, 7 recommends give
     * ceil(7/3.0) = 3 rows, and the third row fills only its left cell, with index 6.
     */
    private void initListHeader() {
        if (mLvContent.getHeaderViewsCount() <= 0) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            View headV = inflater.inflate(R.layout.view_contentlib_anchor_header, mLvContent, false);


            TextView hotAnchorTextV=(TextView)headV.findViewById(R.id.include_hot_anchor).findViewById(R.id.tv_rec_title);
            TextView allAnchorTextV=(TextView)headV.findViewById(R.id.include_all_anchor).findViewById(R.id.tv_rec_title);
            View hotAnchorColorBlock=headV.findViewById(R.id.include_hot_anchor).findViewById(R.id.v_rec_title_color);
            View allAnchorColorBlock=headV.findViewById(R.id.include_all_anchor).findViewById(R.id.v_rec_title_color);

            LinearLayout hotAnchorContent = (LinearLayout) headV.findViewById(R.id.llyt_hot_anchor);

            hotAnchorTextV.setText("热门主播");
            allAnchorTextV.setText("全部主播");
            hotAnchorColorBlock.setBackgroundColor( TTConstants.getColor(mActivity, R.color.theme_color));
            allAnchorColorBlock.setBackgroundColor(TTConstants.getColor(mActivity, R.color.theme_color));

            // three hot anchors per row
            int lines = hotAnchors.recommends == null ? 0 : (int) Math.ceil(hotAnchors.recommends.size() / 3.00);
            for (int i = 0; i < lines; i++) {
                if (hotAnchors.recommends.size() > (i*3)) {
                    Recommend recLeft = hotAnchors.recommends.get(i * 3);
                    View anchorV = inflater.inflate(R.layout.item_contentlib_3colume_anchor, hotAnchorContent, false);
                    hotAnchorContent.addView(anchorV);
                    ImageView anchorLeftImgV = (ImageView) anchorV.findViewById(R.id.iv_item_left_icon);
                    ImageView anchorMiddleImgV = (ImageView) anchorV.findViewById(R.id.iv_item_middle_icon);
                    ImageView anchorRightImgV = (ImageView) anchorV.findViewById(R.id.iv_item_right_icon);
                    TextView anchorLeftTextV = (TextView) anchorV.findViewById(R.id.tv_item_left_name);
                    TextView anchorMiddleTextV = (TextView) anchorV.findViewById(R.id.tv_item_middle_name);
                    TextView anchorRightTextV = (TextView) anchorV.findViewById(R.id.tv_item_right_name);

                    imageLoader.displayRoundImage(recLeft.picUrl, anchorLeftImgV);
                    anchorLeftTextV.setText(recLeft.name);
                    // Each cell's tag is its index into hotAnchors.recommends, read back by
                    // onHotAnchorItemClick.
                    anchorLeftImgV.setTag(R.id.tag_key, i * 3);
                    anchorLeftImgV.setOnClickListener(onHotAnchorItemClick);

                    if (hotAnchors.recommends.size() > (i*3 + 1)) {
                        Recommend recMiddle = hotAnchors.recommends.get(i * 3 + 1);

                        imageLoader.displayRoundImage(recMiddle.picUrl, anchorMiddleImgV);
                        anchorMiddleTextV.setText(recMiddle.name);
                        anchorMiddleImgV.setTag(R.id.tag_key, i * 3 + 1);
                        anchorMiddleImgV.setOnClickListener(onHotAnchorItemClick);

                        if (hotAnchors.recommends.size() > (i*3 + 2)) {
                            Recommend recRight = hotAnchors.recommends.get(i * 3 + 2);


                            imageLoader.displayRoundImage(recRight.picUrl, anchorRightImgV);
                            anchorRightTextV.setText(recRight.name);
                            anchorRightImgV.setTag(R.id.tag_key, i * 3 + 2);
                            anchorRightImgV.setOnClickListener(onHotAnchorItemClick);

                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            mLvContent.addHeaderView(headV);
        }
    }

    /**
     * Lays out all anchors three per row: row n holds anchors 3n, 3n+1 and 3n+2.
     */
    private class MAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rows round up, e.g. 7 anchors give ceil(7/3.0) = 3 rows, the last holding one
            // anchor.
            return anchors == null ? 0 : (int) Math.ceil(anchors.size() / 3.00);
        }

        @Override
        public Object getItem(int position) {
            // Takes an index into anchors, not a row number, and returns null past the end so
            // getView can hide empty cells.
            return (anchors == null || anchors.size() <= position) ? null : anchors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows keep their view holder in the row's tag, so the view lookups run only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_contentlib_3colume_anchor, parent, false);
                holder = new ViewHolder();
                holder.ivLeft = (ImageView) convertView.findViewById(R.id.iv_item_left_icon);
                holder.ivMiddle = (ImageView) convertView.findViewById(R.id.iv_item_middle_icon);
                holder.ivRight = (ImageView) convertView.findViewById(R.id.iv_item_right_icon);
                holder.tvLeft = (TextView) convertView.findViewById(R.id.tv_item_left_name);
                holder.tvMiddle = (TextView) convertView.findViewById(R.id.tv_item_middle_name);
                holder.tvRight = (TextView) convertView.findViewById(R.id.tv_item_right_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A cell past the end of the list is hidden and its name cleared, so a recycled row
            // never keeps an anchor from an earlier position.
            Object objLeft = getItem(position * 3);
            if (objLeft != null) {
                Anchor anchor = (Anchor) objLeft;
                holder.ivLeft.setVisibility(View.VISIBLE);
                // The tag stores the anchor's index for onAllAnchorItemClick.
                holder.ivLeft.setTag(R.id.tag_key, position * 3);
                holder.ivLeft.setOnClickListener(onAllAnchorItemClick);
                imageLoader.displayRoundImage(anchor.picUrl, holder.ivLeft);
                holder.tvLeft.setText(anchor.name);
            } else {
                holder.ivLeft.setVisibility(View.GONE);
                holder.tvLeft.setText("");
            }
            Object objMiddle = getItem(position * 3 + 1);
            if (objMiddle != null) {
                Anchor anchor = (Anchor) objMiddle;
                holder.ivMiddle.setVisibility(View.VISIBLE);
                holder.ivMiddle.setTag(R.id.tag_key, position * 3 + 1);
                holder.ivMiddle.setOnClickListener(onAllAnchorItemClick);
                imageLoader.displayRoundImage(anchor.picUrl, holder.ivMiddle);
                holder.tvMiddle.setText(anchor.name);
            } else {
                holder.ivMiddle.setVisibility(View.GONE);
                holder.tvMiddle.setText("");
            }
            Object objRight = getItem(position * 3 + 2);
            if (objRight != null) {
                Anchor anchor = (Anchor) objRight;
                holder.ivRight.setVisibility(View.VISIBLE);
                holder.ivRight.setTag(R.id.tag_key, position * 3 + 2);
                holder.ivRight.setOnClickListener(onAllAnchorItemClick);
                imageLoader.displayRoundImage(anchor.picUrl, holder.ivRight);
                holder.tvRight.setText(anchor.name);
            } else {
                holder.ivRight.setVisibility(View.GONE);
                holder.tvRight.setText("");
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView ivLeft, ivMiddle, ivRight;
            TextView tvLeft, tvMiddle, tvRight;
        }
    }
}
