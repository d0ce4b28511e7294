/*
 * Draws a track with evenly spaced points, a label under each and a larger moving point that marks
 * the selected index. All geometry is recomputed on each call from the current size and padding:
 * lineLength and lineStart place the line, pointX maps an index to x, nearestIndex maps an x back
 * to an index, and lineY centres the block vertically. A drag gives the moving point a free x, and
 * snapTo then settles it on an index.
 */
package com.gy.widget.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.gy.widget.R;

/**
 * The sleep-timer picker: a line with {@code point_num} evenly spaced points and a label under each
 * one (the {@code text_splitDes} string cut at {@code split}). The moving point can be dragged;
 * when it is let go it snaps to the nearest point, and if that point is another one than before,
 * {@link OnChangedListener#OnChanged} is called. {@link #moveTo(int)} places the point without
 * calling the listener.
 */
public class TimerSeekBar extends View {

    private float mLineWidth;
    private float mLineHeight;
    private int mLineColor;
    private float mNormalPointR;
    private int mNormalPointColor;
    private float mMovePointR;
    private int mMovePointColor;
    private int mPointNum;
    private float mTextMarginTop;
    private String[] mLabels;
    private float mTextSizeNormal;
    private float mTextSizeSelected;
    private int mTextColorNormal;
    private int mTextColorSelected;

    private int mIndex;
    /** x of the moving point while it is dragged, or a negative value when it sits on mIndex. */
    private float mDragX = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnChangedListener mOnChangedListener;

    public TimerSeekBar(Context context) {
        this(context, null);
    }

    public TimerSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing defStyleAttr lets a theme style supply these values; each getter's second
        // argument is the default used when the attribute is missing.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimerSeekBar, defStyleAttr, 0);
        String split = a.getString(R.styleable.TimerSeekBar_split);
        mLineWidth = a.getDimension(R.styleable.TimerSeekBar_line_width, 0);
        mLineHeight = a.getDimension(R.styleable.TimerSeekBar_line_height, dp(2));
        mLineColor = a.getColor(R.styleable.TimerSeekBar_line_color, Color.parseColor("#E5E5E5"));
        mNormalPointR = a.getDimension(R.styleable.TimerSeekBar_normal_point_r, dp(5));
        mNormalPointColor = a.getColor(R.styleable.TimerSeekBar_normal_point_color, Color.parseColor("#CCCCCC"));
        mMovePointR = a.getDimension(R.styleable.TimerSeekBar_move_point_r, dp(9));
        mMovePointColor = a.getColor(R.styleable.TimerSeekBar_move_point_color,
                context.getResources().getColor(R.color.widget_tab_selected));
        // At least two points, so the divisions by mPointNum - 1 in pointX and nearestIndex never
        // divide by zero.
        mPointNum = Math.max(2, a.getInt(R.styleable.TimerSeekBar_point_num, 4));
        mTextMarginTop = a.getDimension(R.styleable.TimerSeekBar_text_marginTop, dp(8));
        String des = a.getString(R.styleable.TimerSeekBar_text_splitDes);
        mTextSizeNormal = a.getDimension(R.styleable.TimerSeekBar_text_size_normal,
                context.getResources().getDimension(R.dimen.widget_textSize_smaller));
        mTextSizeSelected = a.getDimension(R.styleable.TimerSeekBar_text_size_selected,
                context.getResources().getDimension(R.dimen.widget_textSize_small));
        mTextColorNormal = a.getColor(R.styleable.TimerSeekBar_text_color_normal,
                context.getResources().getColor(R.color.widget_text_color_black));
        // Falls back to the moving point's colour, so mMovePointColor has to be read before this
        // line.
        mTextColorSelected = a.getColor(R.styleable.TimerSeekBar_text_color_selected, mMovePointColor);
        a.recycle();

        if (TextUtils.isEmpty(split)) {
            split = ",";
        }
        if (des == null) {
            // Default labels: one step of 15 minutes per point.
            StringBuilder sb = new StringBuilder();
            // With 4 points and a comma separator, this builds "15分钟,30分钟,45分钟,60分钟", with the
            // separator only between entries.
            for (int i = 0; i < mPointNum; i++) {
                sb.append(i == 0 ? "" : split).append(15 * (i + 1)).append("分钟");
            }
            des = sb.toString();
        }
        // The separator is quoted because TextUtils.split takes a regular expression; otherwise a
        // separator such as "|" would split wrongly. The label count may differ from mPointNum,
        // and onDraw allows for that.
        mLabels = TextUtils.split(des, java.util.regex.Pattern.quote(split));
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setOnChangedListener(OnChangedListener listener) {
        mOnChangedListener = listener;
    }

    /** Puts the moving point on point {@code index} (clamped), without calling the listener. */
    public void moveTo(int index) {
        mIndex = Math.max(0, Math.min(mPointNum - 1, index));
        mDragX = -1;
        invalidate();
    }

    /** The line is centred; without line_width it leaves room for the end points and labels. */
    private float lineLength() {
        float usable = getWidth() - getPaddingLeft() - getPaddingRight();
        // Without line_width, each end keeps room for the larger radius or half the widest label,
        // whichever is bigger; for example, 300 px usable and a 40 px label give 300 - 2 * 20 =
        // 260 px.
        float margin = Math.max(Math.max(mMovePointR, mNormalPointR), maxLabelWidth() / 2);
        return Math.max(0, mLineWidth > 0 ? Math.min(mLineWidth, usable) : usable - 2 * margin);
    }

    private float lineStart() {
        float usable = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centres the line in the padded area; for example, padding left 10, usable width 300 and
        // length 260 start it at 30.
        return getPaddingLeft() + (usable - lineLength()) / 2;
    }

    private float lineEnd() {
        return lineStart() + lineLength();
    }

    private float pointX(int index) {
        float start = lineStart();
        // With a 260 px line starting at 30 and 4 points, index 2 sits at 30 + 260 * 2 / 3 ≈
        // 203.3.
        return start + (lineEnd() - start) * index / (mPointNum - 1);
    }

    private int nearestIndex(float x) {
        float start = lineStart();
        float step = (lineEnd() - start) / (mPointNum - 1);
        // A zero-length line maps every x to index 0; otherwise, with a step of 86.7, x = 150
        // gives round(1.38) = 1.
        int index = step <= 0 ? 0 : Math.round((x - start) / step);
        return Math.max(0, Math.min(mPointNum - 1, index));
    }

    private float maxLabelWidth() {
        // Measuring at the larger text size covers a label whether or not it is selected; this
        // changes mPaint's text size, which onDraw sets again for each label.
        mPaint.setTextSize(Math.max(mTextSizeNormal, mTextSizeSelected));
        float max = 0;
        for (String label : mLabels) {
            max = Math.max(max, mPaint.measureText(label));
        }
        return max;
    }

    private float lineY() {
        // The line and the points sit in the upper part; the labels go under them.
        float textHeight = Math.max(mTextSizeNormal, mTextSizeSelected);
        float content = 2 * Math.max(mMovePointR, mNormalPointR) + mTextMarginTop + textHeight;
        // A taller view centres the block; a shorter one starts it at the top padding and lets it
        // run past the bottom.
        float top = getPaddingTop() + Math.max(0, (getHeight() - getPaddingTop() - getPaddingBottom() - content) / 2);
        return top + Math.max(mMovePointR, mNormalPointR);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted height adds the padding, the larger diameter, the label margin and 1.3 times
        // the larger text size, and resolveSize keeps it within the parent's limits.
        int wanted = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * Math.max(mMovePointR, mNormalPointR)
                + mTextMarginTop + Math.max(mTextSizeNormal, mTextSizeSelected) * 1.3f);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = lineY();
        float start = lineStart();
        float end = lineEnd();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mLineColor);
        canvas.drawRect(start, y - mLineHeight / 2, end, y + mLineHeight / 2, mPaint);

        mPaint.setTextAlign(Paint.Align.CENTER);
        // The ascent is negative, so subtracting it puts the baseline low enough for the text's
        // top to sit at textTop.
        float textTop = y + Math.max(mMovePointR, mNormalPointR) + mTextMarginTop;
        for (int i = 0; i < mPointNum; i++) {
            float x = pointX(i);
            mPaint.setColor(mNormalPointColor);
            canvas.drawCircle(x, y, mNormalPointR, mPaint);
            // Points with no parsed label get no text.
            if (i < mLabels.length) {
                boolean selected = i == mIndex;
                mPaint.setColor(selected ? mTextColorSelected : mTextColorNormal);
                mPaint.setTextSize(selected ? mTextSizeSelected : mTextSizeNormal);
                canvas.drawText(mLabels[i], x, textTop - mPaint.ascent(), mPaint);
            }
        }
        mPaint.setColor(mMovePointColor);
        // Drawn last so it covers the line and the normal point under it; while dragging, it
        // follows mDragX instead of the index.
        canvas.drawCircle(mDragX >= 0 ? mDragX : pointX(mIndex), y, mMovePointR, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Clamping to the line keeps the drag on it and gives nearestIndex an in-range x.
        float x = Math.max(lineStart(), Math.min(lineEnd(), event.getX()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through: the point jumps to the finger
            case MotionEvent.ACTION_MOVE:
                mDragX = x;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // The listener hears of this only if the closest point differs from the previous
                // index.
                snapTo(nearestIndex(x));
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture goes back to the previous index, so the listener is not
                // called.
                snapTo(mIndex);
                return true;
            default:
                return true;
        }
    }

    private void snapTo(int index) {
        boolean changed = index != mIndex;
        mIndex = index;
        mDragX = -1;
        invalidate();
        if (changed && mOnChangedListener != null) {
            mOnChangedListener.OnChanged(this, index);
        }
    }

    public interface OnChangedListener {
        void OnChanged(TimerSeekBar bar, int index);
    }
}
