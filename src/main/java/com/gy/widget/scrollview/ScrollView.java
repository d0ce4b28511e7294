/*
 * Passes each scroll-position change of a standard ScrollView to at most one listener, with the
 * new and old left and top offsets. The listener is called after the platform's own handling.
 */
package com.gy.widget.scrollview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ScrollView that reports every change of its scroll position to one listener.
 */
public class ScrollView extends android.widget.ScrollView {

    private OnScrollChangedListener mOnScrollChangedListener;

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mOnScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener, scrolling behaves as in the base class; setting a listener replaces
        // the previous one.
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
