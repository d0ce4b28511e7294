/*
 * Clips an ImageView's drawing to a rounded rectangle the size of the whole view.
 * setRoundRectRadus stores a non-negative radius and invalidates, and onDraw rebuilds the clip
 * path from the current size before ImageView draws.
 */
package com.gy.widget.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside a rounded rectangle of the radius given by
 * {@link #setRoundRectRadus(float)} (pixels; 0 draws square corners).
 */
public class RoundRectImageView extends ImageView {

    private float mRadius;
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RoundRectImageView(Context context) {
        super(context);
    }

    public RoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundRectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRoundRectRadus(float radius) {
        // Negative radii become 0, which onDraw treats as no clipping at all.
        mRadius = Math.max(0, radius);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRadius <= 0) {
            super.onDraw(canvas);
            return;
        }
        // The rectangle and path are reused fields, rebuilt on each draw so that a size change is
        // picked up.
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
        // Restoring to the saved count removes the clip again, so nothing drawn after this method
        // is clipped.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
