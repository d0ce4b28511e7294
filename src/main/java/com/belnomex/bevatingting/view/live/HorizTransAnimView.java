/*
 * Scrolls a drawable sideways in an endless loop. onDraw paints two copies side by side, offset by
 * transX. An ObjectAnimator sweeps transX across one width, linearly and restarting, so the second
 * copy fills the gap the first leaves. The animator sets transX through setTransX by reflection
 * and requests a redraw on every frame.
 */
package com.belnomex.bevatingting.view.live;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class HorizTransAnimView extends View {

	private int transX;
	private int transY;
	private int duration;
	private int direction;
	/**
	 * Nothing is drawn until setDrawableResource supplies one.
	 */
	private Drawable mDrawable;
	private int mWidth;
	private int mHeight;
	ObjectAnimator objectAnimator;

	public HorizTransAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
		super (context, attrs, defStyleAttr);
	}

	public HorizTransAnimView(Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	public HorizTransAnimView(Context context) {
		super (context);
	}

	public void setDrawableResource(int drawable) {
		mDrawable = getContext ().getResources ().getDrawable (drawable);
	}

	public int getTransX() {
		return transX;
	}

	public void setTransX(int transXV) {
		transX = transXV;
	}

	public int getTransY() {
		return transY;
	}

	public void setTransY(int transYV) {
		transY = transYV;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int durationV) {
		duration = durationV;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int directionV) {
		direction = directionV;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Size is read at the first draw and cached; later layout changes are not picked up.
		if (mWidth == 0) {
			mWidth = getWidth ();
			mHeight = getHeight ();
		}

		if (mDrawable != null) {
			mDrawable.setBounds (transX, transY, transX + mWidth, transY + mHeight);
			mDrawable.draw (canvas);
			// The second copy sits one width to the left. With width 200 and transX 50 the copies
			// span 50..250 and -150..50, so the view stays covered.
			mDrawable.setBounds (transX - mWidth, transY, transX, transY + mHeight);
			mDrawable.draw (canvas);
		}

	}

	/**
	 * 开始动画
	 */
	public void startAnim() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (objectAnimator == null) {

				if (direction == Direction.LEFT_TO_RIGHT) {
					// The property name must match the setTransX/getTransX pair that the animator
					// finds by reflection. getWidth is 0 before layout, which gives a zero-length
					// sweep; the overload taking a width avoids this.
					objectAnimator = ObjectAnimator.ofInt (this, "transX", 0, getWidth ());
				} else {
					objectAnimator = ObjectAnimator.ofInt (this, "transX", getWidth (), 0);
				}

				// A zero or negative duration falls back to 3000 ms per sweep.
				objectAnimator.setDuration (duration > 0 ? duration : 3000);
				objectAnimator.setInterpolator (new LinearInterpolator ());
				objectAnimator.setRepeatMode (ValueAnimator.RESTART);// 重启
				objectAnimator.setRepeatCount (ValueAnimator.INFINITE);// 无限循环
				objectAnimator.addUpdateListener (new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						postInvalidate ();
					}
				});
			}
			// The animator is built only once, so changes to direction, duration or width after
			// the first call have no effect on it; a call while it runs does nothing.
			if (!objectAnimator.isRunning ()) {
				objectAnimator.start ();
			}
		}

	}

	/**
	 * 使用外部（例如外面的父控件）宽度
	 * 
	 * @param width
	 */
	public void startAnim(int width) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (objectAnimator == null) {
				if (direction == Direction.LEFT_TO_RIGHT) {
					objectAnimator = ObjectAnimator.ofInt (this, "transX", 0, width);
				} else {
					objectAnimator = ObjectAnimator.ofInt (this, "transX", width, 0);
				}

				objectAnimator.setDuration (duration > 0 ? duration : 3000);
				objectAnimator.setInterpolator (new LinearInterpolator ());
				objectAnimator.setRepeatMode (ValueAnimator.RESTART);// 重启
				objectAnimator.setRepeatCount (ValueAnimator.INFINITE);// 无限循环
				objectAnimator.addUpdateListener (new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						postInvalidate ();
					}
				});
			}
			if (!objectAnimator.isRunning ()) {
				objectAnimator.start ();
			}
		}
	}

	/**
	 * 停止动画
	 */
	public void stopAnim() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (objectAnimator != null && objectAnimator.isRunning ()) {
				// cancel leaves transX where it stopped; the next startAnim restarts the same
				// animator from its start value.
				objectAnimator.cancel ();
			}
		}
	}

	/**
	 * Values for setDirection; any value other than LEFT_TO_RIGHT animates right to left.
	 */
	public static class Direction {
		public static final int LEFT_TO_RIGHT = 0;
		public static final int RIGHT_TO_LEFT = 1;
	}

}
