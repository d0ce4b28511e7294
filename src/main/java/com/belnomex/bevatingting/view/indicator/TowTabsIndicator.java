/*
 * Two-tab header bound to a ViewPager. Each tab's text color marks the selected page, and a
 * HorizontalIndicator follows the scroll. A tab click goes to the pager, and pager events come
 * back through one listener that moves the indicator, recolors the tabs and forwards every event
 * to an optional delegate. setPager must run before any tab is clicked, because the click handler
 * calls the pager directly.
 */
package com.belnomex.bevatingting.view.indicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.constant.TTConstants;
import com.gy.widget.indicator.HorizontalIndicator;

public class TowTabsIndicator extends FrameLayout {

	private TextView tab0, tab1;
	private HorizontalIndicator indicator;

	private ViewPager mPager;
	/**
	 * Optional listener set through setOnPageChangedListener; each pager callback reaches it
	 * first, then this view updates itself.
	 */
	private ViewPager.OnPageChangeListener onPagechangeDelegate;
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (onPagechangeDelegate != null) {
				onPagechangeDelegate.onPageScrolled (position, positionOffset, positionOffsetPixels);
			}
			if (indicator != null) {
				// positionOffset runs from 0 to 1 while dragging from page position toward
				// position + 1, so the indicator slides continuously, e.g. halfway between the
				// tabs at offset 0.5.
				indicator.scrollToPosition (position, positionOffset);
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (onPagechangeDelegate != null) {
				onPagechangeDelegate.onPageSelected (position);
			}
			if (indicator != null) {
				indicator.setCurrentIndicatorIndex (position);
				// Tab colors change here only when the indicator exists, and only for pages 0 and
				// 1; any other position leaves them as they were.
				switch (position) {
				case 0:
					tab0.setTextColor (selectedTextColor);
					tab1.setTextColor (unSelectedTextColor);
					break;
				case 1:
					tab0.setTextColor (unSelectedTextColor);
					tab1.setTextColor (selectedTextColor);
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (onPagechangeDelegate != null) {
				onPagechangeDelegate.onPageScrollStateChanged (state);
			}
		}
	};

	private int selectedTextColor;
	private int unSelectedTextColor;

	private View.OnClickListener onTabClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag set in initView holds the tab's page index as an Integer, unboxed here.
			int pos = (Integer) v.getTag (R.id.tag_key);
			switch (pos) {
			case 0:
				tab0.setTextColor (selectedTextColor);
				tab1.setTextColor (unSelectedTextColor);
				// Smooth scroll; the pager then fires onPageSelected, which sets the same colors
				// again.
				mPager.setCurrentItem (0, true);
				break;
			case 1:
				tab0.setTextColor (unSelectedTextColor);
				tab1.setTextColor (selectedTextColor);
				mPager.setCurrentItem (1, true);
				break;
			default:
				break;
			}
		}
	};


	public TowTabsIndicator(Context context) {
		super (context);
		initView (context);
	}

	public TowTabsIndicator(Context context, AttributeSet attrs) {
		super (context, attrs);
		initView (context);
	}

	public TowTabsIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super (context, attrs, defStyleAttr);
		initView (context);
	}

	@SuppressWarnings("deprecation")
	private void initView(Context context) {

		// Inflated with attachToRoot false, so the root gets layout params from this parent; it is
		// added with addView only after all wiring is done.
		View rootV = LayoutInflater.from (context).inflate (R.layout.view_2txt_indicator, this, false);

		tab0 = (TextView) rootV.findViewById (R.id.tv_indicator0);
		tab1 = (TextView) rootV.findViewById (R.id.tv_indicator1);
		indicator = (HorizontalIndicator) rootV.findViewById (R.id.hi_indicator);

		tab0.setTag (R.id.tag_key, 0);
		tab1.setTag (R.id.tag_key, 1);

		tab0.setOnClickListener (onTabClickListener);
		tab1.setOnClickListener (onTabClickListener);

		// Sized to half the screen width, one tab's span, e.g. 540 px on a 1080 px wide display.
		View indicatorV = rootV.findViewById (R.id.v_indicator);
		ViewGroup.LayoutParams params = indicatorV.getLayoutParams ();
		// 当前指示控件宽度为屏幕宽度的一半
		params.width = context.getResources ().getDisplayMetrics ().widthPixels / 2;
		indicatorV.setLayoutParams (params);
		selectedTextColor = TTConstants.getColor (context, R.color.theme_color);
		unSelectedTextColor = TTConstants.getColor (context, R.color.text_color_black);

		addView (rootV);

	}


	public void setText(String tab0Str, String tab1Str) {
		if (tab0 != null) {
			tab0.setText (tab0Str);
		}
		if (tab1 != null) {
			tab1.setText (tab1Str);
		}
	}

	public void setPager(ViewPager pager) {
		mPager = pager;
		// Adds rather than replaces, so other pager listeners keep working; calling setPager twice
		// registers this listener twice.
		mPager.addOnPageChangeListener (onPageChangeListener);
		// The pager may already sit on a page, so the tab colors are synced once here instead of
		// waiting for the first onPageSelected.
		int position = mPager.getCurrentItem ();
		switch (position) {
		case 0:
			tab0.setTextColor (selectedTextColor);
			tab1.setTextColor (unSelectedTextColor);
			break;
		case 1:
			tab0.setTextColor (unSelectedTextColor);
			tab1.setTextColor (selectedTextColor);
			break;
		default:
			break;
		}
	}


	public void setOnPageChangedListener(ViewPager.OnPageChangeListener listener) {
		onPagechangeDelegate = listener;
	}
}
