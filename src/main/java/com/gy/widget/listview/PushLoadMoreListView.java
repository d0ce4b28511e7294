package com.gy.widget.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.gy.utils.log.LogUtils;
import com.gy.widget.R;

/**
 * A list that asks for more items when it has been scrolled to its end: once a load-more listener
 * is set, reaching the last row calls {@link OnLoadMoreListener#canLoadMore()}, and only if that
 * says yes, shows the "loading" footer and calls {@link OnLoadMoreListener#onLoadMore()}. No
 * further request goes out until the footer is hidden again, by {@link #hideLoadMoreFooter()} or
 * by a change of the adapter's data (the new page arriving).
 */
public class PushLoadMoreListView extends ScrollObservedListView {

    private static final String TAG = "PushLoadMoreListView";

    private OnLoadMoreListener mOnLoadMoreListener;
    private FrameLayout mFooterHolder;
    private View mFooterV;
    private boolean mLoadingMore;
    private ListAdapter mObservedAdapter;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            hideLoadMoreFooter();
        }

        @Override
        public void onInvalidated() {
            hideLoadMoreFooter();
        }
    };

    public PushLoadMoreListView(Context context) {
        super(context);
    }

    public PushLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PushLoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
        if (listener != null && mFooterHolder == null) {
            // The footer row is always there; only its content shows or hides, so the row count
            // stays the same while loading.
            mFooterHolder = new FrameLayout(getContext());
            mFooterV = LayoutInflater.from(getContext()).inflate(R.layout.item_normal_load_more_footer, mFooterHolder, false);
            mFooterV.setVisibility(View.GONE);
            mFooterHolder.addView(mFooterV);
            addFooterView(mFooterHolder, null, false);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mObservedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataObserver);
        }
        super.setAdapter(adapter);
    }

    /** Hides the footer and allows the next request for more. */
    public void hideLoadMoreFooter() {
        mLoadingMore = false;
        if (mFooterV != null) {
            mFooterV.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
        int dataCount = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        if (mOnLoadMoreListener == null || mLoadingMore || dataCount <= 0
                || firstVisibleItem + visibleItemCount < totalItemCount) {
            return;
        }
        if (!mOnLoadMoreListener.canLoadMore()) {
            return;
        }
        LogUtils.d(TAG, "load more after " + dataCount + " items");
        mLoadingMore = true;
        mFooterV.setVisibility(View.VISIBLE);
        mOnLoadMoreListener.onLoadMore();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();

        boolean canLoadMore();
    }
}
