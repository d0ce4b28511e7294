/*
 * A fixed-size floating player button: a horizontal bar with a drawable background holding a 48dp
 * icon that opens the player screen and logs an analytics event when tapped. attatchActivity wraps
 * the activity's existing content in a RelativeLayout, so the button floats at the bottom center
 * above it. The icon can be set spinning and stopped again. attatchActivity moves the content
 * view's first child, so it belongs after setContentView.
 */
package com.belnomex.bevatingting.view.floating;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ActivityStarter;

public class TtPlayerFloatingView extends LinearLayout {
    private ImageView ivIcon;


    public TtPlayerFloatingView(Context context) {
        super(context);
        init(context);
    }

    public TtPlayerFloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TtPlayerFloatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        // Density converts dp to pixels; e.g. at density 2.0 the icon is 96 by 96 pixels with a
        // 12-pixel top margin.
        float ratio = context.getResources().getDisplayMetrics().density;
        setBackgroundResource(R.drawable.shap_player_floating_bg);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(LinearLayout.HORIZONTAL);
        ivIcon = new ImageView(context);
        LayoutParams iconLay = new LayoutParams((int) (48 * ratio),(int) (48 * ratio));
        iconLay.setMargins(0, (int) (6 * ratio), 0, 0);
        addView(ivIcon, iconLay);
        ivIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        ivIcon.setImageResource(R.mipmap.img_home_bottom_bar_beva);

        ivIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityStarter.startPlayerActivity(getContext());
                Analytics.onEvent(getContext(), "bb3_player_floatBtn");
            }
        });
    }

    /**
     * Ignores the parent's specs and forces exactly 60dp by 66dp, so the wrap_content params used
     * in attatchActivity resolve to this size; at density 3 that is 180 by 198 pixels.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float ratio = getResources().getDisplayMetrics().density;
        int viewW = (int) (60 * ratio);
        int viewH = (int) (66 * ratio);
        int w = MeasureSpec.makeMeasureSpec(viewW,MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(viewH,MeasureSpec.EXACTLY);
        super.onMeasure(w, h);
    }

    public TtPlayerFloatingView attatchActivity(Activity activity){
        // The view at index 0 of android.R.id.content, normally the layout set by setContentView,
        // is removed before being added to the wrapper, because a view can have only one parent at
        // a time.
        ViewGroup contentV = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View customV = contentV.getChildAt(0);
        contentV.removeView(customV);
        RelativeLayout rootV = new RelativeLayout(activity);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // The two rules pin the button to the bottom center, and adding it after customV draws it
        // on top of the content.
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rootV.addView(customV);
        rootV.addView(this, lps);
        contentV.addView(rootV);
        return this;
    }

    /**
     * 开始旋转动画
     */
    public void startRotateAnimation() {
        // The null check keeps repeated calls from restarting the spin at 0 degrees;
        // stopRotateAnimation clears the animation, so the next start creates a new one.
        if(ivIcon.getAnimation() == null) {
            RotateAnimation anim = new RotateAnimation(0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator interpolator = new LinearInterpolator();
            anim.setInterpolator(interpolator);
            // One full turn every 10 seconds at constant speed, repeated until cleared.
            anim.setDuration(10000);
            anim.setRepeatCount(Animation.INFINITE);
            ivIcon.startAnimation(anim);
        }
    }

    public void stopRotateAnimation(){
        ivIcon.clearAnimation();
    }
}
