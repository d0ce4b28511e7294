/*
 * Draws eight thin vertical bars that grow and shrink around the view's middle, like a level
 * meter. The animator acts only as a frame clock: each update calls postInvalidate. Every onDraw
 * moves each bar's top by its own step and bounces it between the top edge and the middle. Each
 * bar is mirrored, reaching as far above the bottom as its top is below the top edge.
 */
package com.belnomex.bevatingting.view.live;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class VerticalWaveAnimView extends View {

	private int transX;
	private int transY;
	private int duration;
	private int direction;
	private int mWidth;
	private int mHeight;
	ObjectAnimator objectAnimator;

	/**
	 * The Paint is made once at the first draw, so the color must be set before then.
	 */
	private int paintColor = Color.WHITE;

	private int middleY;

	/**
	 * Bar width in pixels; eight bars take 8 * lineW of the width and the rest is split into seven
	 * gaps.
	 */
	private int lineW = 3;
	private int stepW;

	private Paint paint;

	public VerticalWaveAnimView(Context context) {
		super (context);
	}

	public VerticalWaveAnimView(Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	public VerticalWaveAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
		super (context, attrs, defStyleAttr);
	}

	public void setPaintColor(int color) {
		this.paintColor = color;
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

	/**
	 * Current top of each bar, created at the first draw.
	 */
	float[] lineYs;
	/**
	 * Per-frame change of each bar's top in pixels. The sign flips on each bounce, and the
	 * different sizes keep the bars out of step. Both arrays are changed in place and persist
	 * across draws.
	 */
	float[] steps = {-1.3f, 0.8f, -0.8f, 1.3f, -0.8f, 1.3f, -1.8f, 0.8f};

	@Override
	protected void onDraw(Canvas canvas) {

		if (mWidth == 0) {
			mWidth = getWidth ();
			mHeight = getHeight ();
			middleY = mHeight / 2;
			// E.g. width 80: (80 - 24) / 7 = 8, so bars start at 0, 11, 22 ... 77 and the last
			// ends at 80.
			stepW = (mWidth - lineW * 8) / 7;

			paint = new Paint ();
			paint.setStyle (Paint.Style.FILL);
			paint.setColor (paintColor);

			// Tops start at a half, three quarters and zero of middleY, in integer math: with
			// height 40, middleY is 20 and the tops start at 10, 15 and 0.
			lineYs = new float[]{middleY / 2, middleY / 4 * 3, 0, middleY / 2, middleY / 4 * 3, 0, middleY / 2,
					middleY / 4 * 3};

		}

		canvas.drawColor (Color.TRANSPARENT);

		for (int i = 0; i <= 7; i++) {
			lineYs[i] += steps[i];
			// A top at middleY gives a zero-height bar when the height is even; the step then
			// reverses and the bar grows again.
			if (lineYs[i] >= middleY) {
				lineYs[i] = middleY;
				steps[i] = -steps[i];
			} else if (lineYs[i] <= 0) {
				lineYs[i] = 2;
				steps[i] = -steps[i];
			}
			int left = i * (stepW + lineW);
			int top = (int) lineYs[i];
			int right = left + lineW;
			// The bottom mirrors the top around the centre, so each bar is symmetric.
			int bottom = mHeight - top;
			canvas.drawRect (left, top, right, bottom, paint);
		}

	}

	/**
	 * 开始动画
	 */
	public void startAnim() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (objectAnimator == null) {

				// 动画只执行中间到上面的距离
				objectAnimator = ObjectAnimator.ofInt (this, "transY", getHeight () / 2, 2);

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
	 * 使用外部（例如外面的父控件）高度
	 * 
	 * @param height
	 */
	public void startAnim(int height) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (objectAnimator == null) {

				// The caller supplies the height, e.g. 81 px from LiveView, for use before this
				// view is measured.
				objectAnimator = ObjectAnimator.ofInt (this, "transY", height / 2, 2);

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
				// After cancel no more redraws are requested, so the bars freeze where they were.
				objectAnimator.cancel ();
			}
		}
	}

}
