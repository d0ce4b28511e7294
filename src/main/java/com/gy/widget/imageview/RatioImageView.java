/*
 * Sizes an ImageView so that, after ImageView measures itself, the height becomes the measured
 * width times a ratio. The ratio comes from the layout attribute or from setRatio, which requests
 * a new layout pass so the change takes effect.
 */
package com.gy.widget.imageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.gy.widget.R;

/**
 * An ImageView whose height follows its width: height = width * ratio (attribute {@code ratio} or
 * {@link #setRatio(float)}). A ratio of 0 or less keeps ImageView's own measuring.
 */
public class RatioImageView extends ImageView {

    private float mRatio;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
        // Defaults to 0 when the attribute is absent, so measuring stays unchanged.
        mRatio = a.getFloat(R.styleable.RatioImageView_ratio, 0);
        a.recycle();
    }

    public void setRatio(float ratio) {
        if (mRatio != ratio) {
            mRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mRatio > 0) {
            int width = getMeasuredWidth();
            // The width stays as measured, so it still obeys the parent's spec, but the height
            // ignores the height spec; for example, width 300 and ratio 0.5625 give
            // Math.round(168.75) = 169.
            setMeasuredDimension(width, Math.round(width * mRatio));
        }
    }
}
