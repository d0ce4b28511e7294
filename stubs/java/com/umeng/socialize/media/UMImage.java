/*
 * Stand-in for Umeng share (com.umeng.socialize.media.UMImage), which no registry serves.
 * The image of a share: a URL or a resource of the app.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final String mUrl;
    private final int mResId;

    public UMImage(Context context, String url) {
        mUrl = url;
        mResId = 0;
    }

    public UMImage(Context context, int resId) {
        mUrl = null;
        mResId = resId;
    }

    @Override
    public String toString() {
        return mUrl != null ? mUrl : "res:0x" + Integer.toHexString(mResId);
    }
}
