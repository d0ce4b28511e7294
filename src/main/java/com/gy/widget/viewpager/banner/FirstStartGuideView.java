package com.gy.widget.viewpager.banner;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The first-run guide: pages the user swipes through, with the dots of {@link BannerView} and the
 * same {@link BannerCallback} for images and clicks, but no automatic paging.
 */
public class FirstStartGuideView extends BannerView {

    public FirstStartGuideView(Context context) {
        super(context);
    }

    public FirstStartGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FirstStartGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
