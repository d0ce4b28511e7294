/*
 * Shows the albums (playlists) of one tag as a grid of three per row, loaded in pages of 60.
 * onStart calls initData, which asks HomeController for the first page under the "PlistByTag" key
 * and shows a loading fragment in the empty area. The controller answers through onLoadSuccess or
 * onLoadError. Success stores or extends mData, sets hasMore from the reply, adds a count header
 * once and binds or refreshes MAdapter. Reaching the end of the list calls onLoadMoreListener,
 * which asks for the next page starting at the current playlist count; isLoadingData stops further
 * page requests while one is pending.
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
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.beans.media.Playlist;
import com.belnomex.bevatingting.beans.tag.Tag;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.HomeController;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.inject.ViewInject;
import com.gy.widget.listview.PushLoadMoreListView;

/**
 * 标签下的专辑列表
 */
public class ContentLibTagFrag extends BaseTtFrag implements IDataLoadCallback {
    @ViewInject(R.id.lv_content)
    private PushLoadMoreListView mLvContent;
    @ViewInject(R.id.flyt_empty)
    private View mVEmpty;

    /**
     * True from a request until its success or error arrives; onLoadMore does nothing while it is
     * set, and onStart clears it.
     */
    private boolean isLoadingData;
    /**
     * Starts true so paging is allowed before any reply; afterwards it mirrors the last page's
     * hasMore flag, and canLoadMore returns it.
     */
    private boolean hasMore = true;
    private MAdapter mAdapter;
    /**
     * The tag with every playlist loaded so far; null until the first success, and initData loads
     * again while it or its plists is null.
     */
    private Tag mData;
    /**
     * Kept as text from the arguments and parsed to an int for each request.
     */
    private String tagId;

    /**
     * Used by the error fragment shown when the first page fails. Button 1 opens the download
     * screen; button 2 retries through initData, which loads again because mData still has no
     * plists.
     */
    private DefaultErrorFrag.DefaultNetErrorFragCallback defaultNetErrorFragCallback = new DefaultErrorFrag.DefaultNetErrorFragCallback() {

        @Override
        public void onButton1Click() {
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
            // Skipped while a request is pending, so repeated end-of-list events do not send the
            // same page twice.
            if (!isLoadingData) {
                Bundle params = new Bundle();
                // Falls back to 1 when tagId is null or not a number.
                int id = 1;
                try {
                    id = Integer.parseInt(tagId);  //防止出现异常，导致加载更多失败
                } catch (Exception e) {

                }

                params.putInt("{tagId}", id);
                // The next page starts after the playlists already held; after two full pages of
                // 60 the start is 120.
                params.putInt("{start}", mData.plists.size());
                params.putInt("{num}", 60);
                ((HomeController) mController).loadData("PlistByTag", params, ContentLibTagFrag.this, true);
                isLoadingData = true;
            }
        }

        @Override
        public boolean canLoadMore() {
            return hasMore;
        }
    };


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contentlib_anchor, container, false);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        mLvContent.setVerticalScrollBarEnabled(false);
        mLvContent.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mLvContent.setDivider(null);

        // The fragment must be created with an arguments Bundle; getArguments() returning null
        // would throw here.
        tagId = getArguments().getString("id");
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        return HomeController.getInstance(mActivity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared on every start, so a request that never answered before the fragment stopped
        // does not block paging afterwards.
        isLoadingData = false;
        initData();
    }

    private void initData() {
        // True only when this call sent a first-page request.
        boolean isLoadData = false;
        // Loads only when nothing is held, so returning to the fragment keeps the list already
        // shown.
        if (mData == null || mData.plists == null) {
            Bundle params = new Bundle();
            int id = 1;
            try {
                id = Integer.parseInt(tagId);
            } catch (Exception e) {

            }
            params.putInt("{tagId}", id);
            params.putInt("{start}", 0);
            params.putInt("{num}", 60);
            ((HomeController) mController).loadData("PlistByTag", params, this, true);
            isLoadData = true;
        }

        if (isLoadData) {
            isLoadingData = true;
            mVEmpty.setVisibility(View.VISIBLE);
            // The loading fragment stays until a success hides the area or an error replaces it
            // with the error fragment.
            mController.replaceFragment(getChildFragmentManager(), R.id.flyt_empty, DefaultLoadingFrag.class);
        } else {
            mVEmpty.setVisibility(View.GONE);
            // With data already held, the header and adapter are attached only if the list has no
            // adapter, so repeated starts add no second header.
            if (mLvContent.getAdapter() == null) {
                initListHeader();
                mLvContent.setAdapter(mAdapter == null ? (mAdapter = new MAdapter()) : mAdapter);
            }
        }
        // Set on every call, whether or not a load was started.
        mLvContent.setOnLoadMoreListener(onLoadMoreListener);
    }

    @Override
    public void onLoadSuccess(String key, Object data, Object extra) {
        // The extra is read as a Bundle holding the request's "{start}" value, which tells a first
        // page from a later one.
        Bundle bundle = (Bundle) extra;
        // A first page (start 0) becomes the whole Tag, also when it was requested twice. Later
        // pages only add their playlists to it, so count and other fields keep first-page values.
        if (mData == null || bundle.getInt("{start}") == 0) {
            mData = (Tag) data;
        } else {
            mData.plists.addAll(((Tag) data).plists);
        }
        // Only the exact string "Y" keeps paging on; null or any other value stops it.
        hasMore = "Y".equals(((Tag) data).hasMore);


        isLoadingData = false;
        mVEmpty.setVisibility(View.GONE);
        // The header is built only once, so its count text keeps the value mData held on the first
        // success.
        initListHeader();

        // The first success creates and binds the adapter. Later ones refresh it and hide the
        // footer shown while a page loads.
        if (mAdapter == null) {
            mAdapter = new MAdapter();
            mLvContent.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
            mLvContent.hideLoadMoreFooter();
        }
    }

    @Override
    public void onLoadFail(String key, Object extra) {
    }

    @Override
    public void onLoadError(String key, Object extra) {
        // Cleared so the user can scroll to the end again to retry.
        isLoadingData = false;
        mLvContent.hideLoadMoreFooter();
        // The error screen replaces the list area only when no playlists are held. A failed later
        // page leaves the list as it is.
        if (mData == null || mData.plists == null) {
            DefaultErrorFrag errorFrag;
            // setContent can run before the error fragment has views, because initContent skips
            // null views and initViews applies the stored values later.
            errorFrag = (DefaultErrorFrag) mController.replaceFragment(getChildFragmentManager(), R.id.flyt_empty, DefaultErrorFrag.class);
            errorFrag.setCallback(defaultNetErrorFragCallback);
            errorFrag.setContent(R.mipmap.img_default_net_error,
                    getResources().getString(R.string.default_load_error),
                    getResources().getString(R.string.mine_download),
                    getResources().getString(R.string.default_reload));
        }
    }

    private void initListHeader() {
        // Guards against adding the header twice.
        if (mLvContent.getHeaderViewsCount() <= 0) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            View headV = inflater.inflate(R.layout.view_rec_title, mLvContent, false);
            TextView recTitleTextV = ((TextView) headV.findViewById(R.id.tv_rec_title));
            View recTitleColorBlockV = headV.findViewById(R.id.v_rec_title_color);
            // Uses the server's count when it is non-empty, otherwise the number of loaded
            // playlists, otherwise "0". For example, an empty count with 45 playlists gives
            // "共45个专辑".
            recTitleTextV.setText("共" + (TextUtils.isEmpty(mData.count) ? (mData.plists == null ? "0" : (mData.plists.size() + "")) : mData.count) + "个专辑");
            recTitleColorBlockV.setBackgroundColor(TTConstants.getColor(mActivity, R.color.theme_color));
            mLvContent.addHeaderView(headV);
        }
    }

    /**
     * Each row holds three playlists: row r shows playlist indexes 3r, 3r+1 and 3r+2.
     */
    private class MAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rows are ceil(size / 3); for example, 7 playlists give 3 rows, and the last row
            // holds one.
            return mData != null && mData.plists != null ? (int) Math.ceil(mData.plists.size() / 3.0) : 0;
        }

        @Override
        public Object getItem(int position) {
            // Takes a playlist index, not a row index, and returns null past the end; getView
            // hides a slot when it gets null.
            return mData != null && mData.plists != null && mData.plists.size() > position ? mData.plists.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rootView;
            // Recycled rows reuse the holder stored as the view tag, so the findViewById lookups
            // run once per inflated row.
            if (convertView == null) {
                rootView = LayoutInflater.from(mActivity).inflate(R.layout.item_contentlib_3colume_album, parent, false);
                holder = new ViewHolder();
                holder.ivLeft = (ImageView) rootView.findViewById(R.id.iv_item_left_icon);
                holder.ivMiddle = (ImageView) rootView.findViewById(R.id.iv_item_middle_icon);
                holder.ivRight = (ImageView) rootView.findViewById(R.id.iv_item_right_icon);
                holder.tvLeft = (TextView) rootView.findViewById(R.id.tv_item_left_name);
                holder.tvMiddle = (TextView) rootView.findViewById(R.id.tv_item_middle_name);
                holder.tvRight = (TextView) rootView.findViewById(R.id.tv_item_right_name);

                rootView.setTag(holder);
            } else {
                rootView = convertView;
                holder = (ViewHolder) rootView.getTag();
            }

            // Row 2, for example, shows playlists 6, 7 and 8.
            Object albumLeft = getItem(position * 3);
            if (albumLeft != null) {
                Playlist playlist = (Playlist) albumLeft;
                holder.ivLeft.setVisibility(View.VISIBLE);

                // Stores the playlist index on the image so onAlbumClick can look up the tapped
                // playlist.
                holder.ivLeft.setTag(R.id.tag_key, position * 3);
                holder.ivLeft.setOnClickListener(onAlbumClick);
                imageLoader.displayImage(playlist.picUrl, holder.ivLeft);
                holder.tvLeft.setText(playlist.name);
            } else {
                // Empty slots are hidden and cleared, since a recycled row may still show an
                // earlier playlist.
                holder.ivLeft.setVisibility(View.GONE);
                holder.tvLeft.setText("");
            }

            Object albumMiddle = getItem(position * 3 + 1);
            if (albumMiddle != null) {
                Playlist playlist = (Playlist) albumMiddle;
                holder.ivMiddle.setVisibility(View.VISIBLE);
                holder.ivMiddle.setTag(R.id.tag_key, position * 3 + 1);
                holder.ivMiddle.setOnClickListener(onAlbumClick);
                imageLoader.displayImage(playlist.picUrl, holder.ivMiddle);
                holder.tvMiddle.setText(playlist.name);
            } else {
                holder.ivMiddle.setVisibility(View.GONE);
                holder.tvMiddle.setText("");
            }

            Object albumRight = getItem(position * 3 + 2);
            if (albumRight != null) {
                Playlist playlist = (Playlist) albumRight;
                holder.ivRight.setVisibility(View.VISIBLE);
                holder.ivRight.setTag(R.id.tag_key, position * 3 + 2);
                holder.ivRight.setOnClickListener(onAlbumClick);
                imageLoader.displayImage(playlist.picUrl, holder.ivRight);
                holder.tvRight.setText(playlist.name);
            } else {
                holder.ivRight.setVisibility(View.GONE);
                holder.tvRight.setText("");
            }

            return rootView;
        }

        private class ViewHolder {
            ImageView ivLeft;
            TextView tvLeft;
            ImageView ivMiddle;
            TextView tvMiddle;
            ImageView ivRight;
            TextView tvRight;

        }
    }

    private View.OnClickListener onAlbumClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A playlist index stored by getView, passed to getItem, which indexes playlists and
            // not rows.
            int tag = (Integer) v.getTag(R.id.tag_key);
            Playlist playlist = (Playlist) mAdapter.getItem(tag);
            ActivityStarter.startAlbumDetailActivity(mActivity, playlist.name, playlist.id);
        }
    };
}
