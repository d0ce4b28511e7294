/*
 * Combines a ViewPager of ImageViews with a row of dots over its bottom edge. setCount rebuilds
 * the pages and dots and goes back to page 0. The adapter creates one ImageView per position, tags
 * it with that position and hands it to the callback for loading and clicks. A self-reposting
 * runnable moves on one page per period. scheduleNext runs after a count or setting change, on
 * attach and when the finger lifts; it cancels any pending post and posts again only when paging
 * can run.
 */
package com.gy.widget.viewpager.banner;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Pages of images with a row of dots over their bottom edge. The number of pages is set with
 * {@link #setCount(int)}; every page's image is loaded and every page click is handled by the
 * {@link BannerCallback}, both by the page's position. With {@link #setAutoStart} the pages move on
 * by themselves (after the last comes the first) while the view is attached and not touched.
 */
public class BannerView extends FrameLayout {

    /**
     * ARGB values: opaque white for the current page and half-transparent white for the others.
     */
    private static final int DOT_SELECTED = 0xFFFFFFFF;
    private static final int DOT_NORMAL = 0x80FFFFFF;

    private final ViewPager mViewPager;
    private final LinearLayout mLlytIndicator;
    private final BannerAdapter mAdapter = new BannerAdapter();
    private BannerCallback mBannerCallback;
    private int mCount;
    private boolean mAutoStart;
    private int mPeriod;
    private boolean mTouching;

    private final Runnable mAutoNext = new Runnable() {
        @Override
        public void run() {
            // Skips the move while touched or with a single page, but always calls scheduleNext,
            // which ends the loop once paging no longer applies; from the last of 5 pages, (4 + 1)
            // % 5 wraps to 0.
            if (mCount > 1 && !mTouching) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mCount, true);
            }
            scheduleNext();
        }
    };

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mViewPager = new ViewPager(context);
        // An id lets the ViewPager's state be saved and restored with the view hierarchy.
        mViewPager.setId(View.generateViewId());
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mLlytIndicator = new LinearLayout(context);
        mLlytIndicator.setOrientation(LinearLayout.HORIZONTAL);
        addView(mLlytIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
    }

    public void setBannerCallback(BannerCallback callback) {
        mBannerCallback = callback;
        if (callback != null) {
            LayoutParams lp = (LayoutParams) mLlytIndicator.getLayoutParams();
            // The callback sets the dots' distance from the bottom edge.
            lp.bottomMargin = callback.getIndicatorBottomMargin();
            mLlytIndicator.setLayoutParams(lp);
        }
        // Pages made before the callback came get their images now.
        for (int i = 0; i < mViewPager.getChildCount(); i++) {
            View page = mViewPager.getChildAt(i);
            // The tag written in instantiateItem tells which position each existing page shows.
            if (callback != null && page instanceof ImageView && page.getTag() instanceof Integer) {
                callback.displayImage((ImageView) page, (Integer) page.getTag());
            }
        }
    }

    /** Sets the number of pages (0 shows none) and starts again from the first. */
    public void setCount(int count) {
        mCount = Math.max(0, count);
        mAdapter.notifyDataSetChanged();
        // Not animated, so the return to the first page is immediate.
        mViewPager.setCurrentItem(0, false);
        mLlytIndicator.removeAllViews();
        // One page gets no dots, so selectDot then has nothing to colour.
        if (mCount > 1) {
            int size = dp(6);
            int margin = dp(3);
            for (int i = 0; i < mCount; i++) {
                View dot = new View(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                lp.leftMargin = lp.rightMargin = margin;
                mLlytIndicator.addView(dot, lp);
            }
        }
        // Colours dot 0 here because setCurrentItem(0) does not call onPageSelected when page 0
        // was already current.
        selectDot(0);
        scheduleNext();
    }

    /** Turns the automatic paging on or off; {@code period} is the time a page stays, in ms. */
    public void setAutoStart(boolean autoStart, int period) {
        mAutoStart = autoStart;
        mPeriod = period;
        scheduleNext();
    }

    private void scheduleNext() {
        // Removing first keeps at most one move pending, so repeated calls never speed up the
        // paging.
        removeCallbacks(mAutoNext);
        // If paging is off, the period is not positive, there are fewer than two pages or the view
        // is detached, nothing is posted and the loop stops.
        if (mAutoStart && mPeriod > 0 && mCount > 1 && isAttachedToWindow()) {
            postDelayed(mAutoNext, mPeriod);
        }
    }

    private void selectDot(int position) {
        for (int i = 0; i < mLlytIndicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? DOT_SELECTED : DOT_NORMAL);
            mLlytIndicator.getChildAt(i).setBackground(dot);
        }
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // No automatic move under the user's finger; the wait starts again when it lifts.
        int action = ev.getActionMasked();
        // This runs before the children see the event, so a drag on the ViewPager also counts as
        // touching.
        if (action == MotionEvent.ACTION_DOWN) {
            mTouching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouching = false;
            scheduleNext();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNext();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending move while detached; onAttachedToWindow posts it again.
        removeCallbacks(mAutoNext);
        super.onDetachedFromWindow();
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt after setCount.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView ivItem = new ImageView(container.getContext());
            // The click handler and setBannerCallback read the position from this tag.
            ivItem.setTag(position);
            ivItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBannerCallback != null) {
                        mBannerCallback.onItemClick(ivItem, (Integer) ivItem.getTag());
                    }
                }
            });
            if (mBannerCallback != null) {
                // Without a callback, the page stays empty until setBannerCallback loads it.
                mBannerCallback.displayImage(ivItem, position);
            }
            container.addView(ivItem, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return ivItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
