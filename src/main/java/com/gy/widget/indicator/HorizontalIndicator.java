package com.gy.widget.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A horizontal bar that marks the current page of a pager. The bar is the first child of this
 * layout; at position p with offset f it sits (p + f) bar widths from the left.
 */
public class HorizontalIndicator extends FrameLayout implements IIndicator {

    private int mPosition;
    private float mOffset;

    public HorizontalIndicator(Context context) {
        super(context);
    }

    public HorizontalIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void scrollToPosition(int position, float positionOffset) {
        mPosition = position;
        mOffset = positionOffset;
        placeBar();
    }

    public void setCurrentIndicatorIndex(int index) {
        scrollToPosition(index, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeBar();
    }

    private void placeBar() {
        if (getChildCount() <= 0) {
            return;
        }
        View bar = getChildAt(0);
        bar.setTranslationX((mPosition + mOffset) * bar.getWidth());
    }
}
