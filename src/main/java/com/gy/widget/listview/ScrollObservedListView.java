package com.gy.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView that watches one item (by its position in the list, headers included) and tells its
 * listeners on every scroll whether that item is on screen, and if so where.
 * A listener set with {@link #setOnScrollListener} still gets every scroll event.
 */
public class ScrollObservedListView extends ListView {

    /** Where the observed item is: OnScreen, or scrolled off above or below the visible rows. */
    public enum ItemState {
        OnScreen, OffScreenAbove, OffScreenBelow
    }

    private int mObservedItem = -1;
    private final List<OnScrollObservedListener> mObservedListeners = new ArrayList<>();
    private OnScrollListener mOuterScrollListener;
    private final int[] mLocation = new int[2];
    private final int[] mSize = new int[2];

    private final OnScrollListener mScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            ScrollObservedListView.this.onScrollStateChanged(scrollState);
            if (mOuterScrollListener != null) {
                mOuterScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            ScrollObservedListView.this.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
            if (mOuterScrollListener != null) {
                mOuterScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    public ScrollObservedListView(Context context) {
        super(context);
        super.setOnScrollListener(mScrollListener);
    }

    public ScrollObservedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(mScrollListener);
    }

    public ScrollObservedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnScrollListener(mScrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOuterScrollListener = l;
    }

    /** Position (headers included) of the item to watch; a negative one watches nothing. */
    public void setObservedItem(int position) {
        mObservedItem = position;
    }

    public void addOnScrollObservedListener(OnScrollObservedListener listener) {
        if (listener != null && !mObservedListeners.contains(listener)) {
            mObservedListeners.add(listener);
        }
    }

    protected void onScrollStateChanged(int scrollState) {
    }

    protected void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mObservedItem < 0 || mObservedListeners.isEmpty()) {
            return;
        }
        ItemState state;
        if (mObservedItem < firstVisibleItem) {
            state = ItemState.OffScreenAbove;
            mLocation[0] = mLocation[1] = mSize[0] = mSize[1] = 0;
        } else if (mObservedItem >= firstVisibleItem + visibleItemCount
                || getChildAt(mObservedItem - firstVisibleItem) == null) {
            state = ItemState.OffScreenBelow;
            mLocation[0] = mLocation[1] = mSize[0] = mSize[1] = 0;
        } else {
            state = ItemState.OnScreen;
            View item = getChildAt(mObservedItem - firstVisibleItem);
            item.getLocationOnScreen(mLocation);
            mSize[0] = item.getWidth();
            mSize[1] = item.getHeight();
        }
        for (OnScrollObservedListener listener : new ArrayList<>(mObservedListeners)) {
            listener.onObservedItemPosChanged(state, mLocation.clone(), mSize.clone());
        }
    }

    public interface OnScrollObservedListener {
        /**
         * @param location the item's top-left on screen (zeros when it is off screen)
         * @param size     the item's width and height (zeros when it is off screen)
         */
        void onObservedItemPosChanged(ItemState state, int[] location, int[] size);
    }
}
