/*
 * Builds a tab strip and a fragment pager from one shared list of tabs and keeps the two in step.
 * bindTabs fills mTabs, inflates one text view per tab into the strip and gives the pager a new
 * adapter that reads the same list. A tap on a tab moves the pager. Every page change, whether
 * from a tap, a swipe or setCurrentItem, comes back through the page listener to selectTab, which
 * restyles all tabs and scrolls the strip to centre the chosen one. The callback and the click
 * listener may be set before or after bindTabs, since they are read only when a page is created or
 * a tab is tapped.
 */
package com.gy.widget.viewpager.tabpage;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gy.widget.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling strip of tabs over a ViewPager of fragments, one page per {@link Tab}. Each page's
 * fragment comes from {@link TabPagesCallback#createFragment(Tab)}, or, without a callback, is an
 * instance of the tab's fragment class with the tab's arguments. A tap on a tab shows its page and
 * is reported to the {@link OnTabClickListener}.
 */
public class TabPages extends LinearLayout {

    private HorizontalScrollView mHsTabbar;
    private LinearLayout mLlytTabContainer;
    private ViewPager mVpContent;

    /**
     * Filled in place by bindTabs and read by both the adapter and the click listener, so a tab's
     * index here matches its child index in the strip and its page index.
     */
    private final List<Tab> mTabs = new ArrayList<>();
    private TabPagesCallback mTabPagesCallback;
    private OnTabClickListener mOnTabClickListener;
    private int mSelectedColor;
    private int mUnselectedColor;
    private float mSelectedSize;
    private float mUnselectedSize;

    /**
     * Finds the tab's position from its place in the strip instead of storing it per view; a view
     * that is no longer a child gives -1 and the tap is ignored.
     */
    private final View.OnClickListener mOnTabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = mLlytTabContainer.indexOfChild(v);
            if (pos < 0) {
                return;
            }
            mVpContent.setCurrentItem(pos, true);
            if (mOnTabClickListener != null) {
                mOnTabClickListener.onTabClick(pos, mTabs.get(pos).name);
            }
        }
    };

    public TabPages(Context context) {
        super(context);
        init(context);
    }

    public TabPages(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabPages(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_tabpage, this, true);
        mHsTabbar = (HorizontalScrollView) findViewById(R.id.hs_tabbar);
        mLlytTabContainer = (LinearLayout) findViewById(R.id.llyt_tabContainer);
        mVpContent = (ViewPager) findViewById(R.id.vp_content);
        mSelectedColor = context.getResources().getColor(R.color.widget_tab_selected);
        mUnselectedColor = context.getResources().getColor(R.color.widget_tab_unselected);
        // getDimension returns pixels, which is why selectTab sets the text size with
        // COMPLEX_UNIT_PX.
        mSelectedSize = context.getResources().getDimension(R.dimen.widget_tab_selectedSize);
        mUnselectedSize = context.getResources().getDimension(R.dimen.widget_tab_unselectedSize);
        mVpContent.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
    }

    public void setTabPagesCallback(TabPagesCallback callback) {
        mTabPagesCallback = callback;
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        mOnTabClickListener = listener;
    }

    /** Builds the tab strip and the pages; the fragments are added through {@code fm}. */
    public void bindTabs(List<Tab> tabs, FragmentManager fm) {
        // A null list leaves no tabs and an adapter with zero pages.
        mTabs.clear();
        if (tabs != null) {
            mTabs.addAll(tabs);
        }
        mLlytTabContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (Tab tab : mTabs) {
            TextView tvTab = (TextView) inflater.inflate(R.layout.item_tab, mLlytTabContainer, false);
            tvTab.setText(tab.name);
            tvTab.setOnClickListener(mOnTabClick);
            mLlytTabContainer.addView(tvTab);
        }
        // A new adapter is set on every call so the pager recounts the pages; selectTab then
        // styles the fresh tab views from the current item without waiting for a page change.
        mVpContent.setAdapter(new TabPagerAdapter(fm));
        selectTab(mVpContent.getCurrentItem());
    }

    public void setCurrentItem(int index) {
        // Indexes outside the tabs are ignored; a valid move reaches selectTab through the page
        // listener.
        if (index >= 0 && index < mTabs.size()) {
            mVpContent.setCurrentItem(index);
        }
    }

    private void selectTab(int position) {
        // Each child is cast to TextView, which holds for the views bindTabs adds from item_tab.
        for (int i = 0; i < mLlytTabContainer.getChildCount(); i++) {
            TextView tvTab = (TextView) mLlytTabContainer.getChildAt(i);
            boolean selected = i == position;
            tvTab.setTextColor(selected ? mSelectedColor : mUnselectedColor);
            tvTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected ? mSelectedSize : mUnselectedSize);
        }
        final View tvTab = mLlytTabContainer.getChildAt(position);
        if (tvTab != null) {
            // Brings the selected tab into the middle of the strip once it is laid out.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tab: for a tab at left 300 and width 100 in a strip 400 wide,
                    // the target is 300 + 50 - 200 = 150.
                    mHsTabbar.smoothScrollTo(tvTab.getLeft() + tvTab.getWidth() / 2 - mHsTabbar.getWidth() / 2, 0);
                }
            });
        }
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter asks for a page only when the manager has no fragment for that
            // position yet, so the callback or the tab's class is consulted once per position;
            // Fragment.instantiate needs a public no-arg constructor.
            Tab tab = mTabs.get(position);
            if (mTabPagesCallback != null) {
                return mTabPagesCallback.createFragment(tab);
            }
            return Fragment.instantiate(getContext(), tab.fragClazz.getName(), tab.arguments);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).name;
        }
    }

    public interface TabPagesCallback {
        Fragment createFragment(Tab tab);
    }

    public interface OnTabClickListener {
        void onTabClick(int pos, String name);
    }
}
