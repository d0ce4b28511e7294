/*
 * Caches one process-wide instance holding a copy of the display metrics and the status bar
 * height, and converts dp to pixels with those metrics. getInstance builds it on first use and
 * rebuilds it only when the cached width is zero or less and a context is given.
 */
package com.gy.utils.constants;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen size and density, read once from the first context given (the system's when none).
 */
public class WindowConstants {
    private static WindowConstants mInstance;
    private final DisplayMetrics mMetrics;
    private final int mNotificationBarHeight;

    private WindowConstants(Context context) {
        Resources res = context == null ? Resources.getSystem() : context.getResources();
        DisplayMetrics metrics = new DisplayMetrics();
        // An Activity's window display fills a new metrics object, and other contexts copy the
        // resources' metrics. Either way the values are a snapshot, and later changes are not
        // seen.
        if (context instanceof Activity) {
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        } else {
            metrics.setTo(res.getDisplayMetrics());
        }
        mMetrics = metrics;
        // The framework dimen is looked up by name; an id of 0 means it is absent, and the height
        // then stays 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        int height = 0;
        try {
            height = id > 0 ? res.getDimensionPixelSize(id) : 0;
        } catch (Resources.NotFoundException e) {
            // fall back below
        }
        // The fallback is 25 dp rounded to pixels: at density 2.0, 25 * 2 + 0.5 = 50.5, which
        // truncates to 50.
        mNotificationBarHeight = height > 0 ? height : (int) (25 * metrics.density + 0.5f);
    }

    public static synchronized WindowConstants getInstance(Context context) {
        // A cached width of zero or less is replaced as soon as a non-null context is given.
        if (mInstance == null || (mInstance.mMetrics.widthPixels <= 0 && context != null)) {
            mInstance = new WindowConstants(context);
        }
        return mInstance;
    }

    public int getWindowWidth() {
        return mMetrics.widthPixels;
    }

    public int getWindowHeight() {
        return mMetrics.heightPixels;
    }

    public int getNotificationBarHeight() {
        return mNotificationBarHeight;
    }

    public float convertDpToPix(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mMetrics);
    }
}
