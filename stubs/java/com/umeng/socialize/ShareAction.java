/*
 * Stand-in for Umeng share (com.umeng.socialize.ShareAction), which no registry serves.
 * No platform app is opened: share() logs what would be shared (tag "umeng-share") and reports to
 * the listener on the main thread. The outcome is the system property "umeng.share.result":
 * "success" (default), "error" or "cancel". A share with no platform, or with nothing to share,
 * reports an error.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    public static final String RESULT_PROPERTY = "umeng.share.result";
    private static final String TAG = "umeng-share";

    private final Activity mActivity;
    private SHARE_MEDIA mPlatform;
    private UMShareListener mListener;
    private String mTitle;
    private String mText;
    private String mTargetUrl;
    private UMImage mMedia;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    public ShareAction withTitle(String title) {
        mTitle = title;
        return this;
    }

    public ShareAction withText(String text) {
        mText = text;
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        mTargetUrl = url;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        mMedia = image;
        return this;
    }

    public void share() {
        final SHARE_MEDIA platform = mPlatform;
        final String outcome;
        if (platform == null || (mText == null && mTargetUrl == null && mMedia == null)) {
            outcome = "error";
        } else {
            outcome = System.getProperty(RESULT_PROPERTY, "success");
        }
        Log.i(TAG, "share to " + platform + " from " + (mActivity == null ? null : mActivity.getClass().getSimpleName())
                + ": title=" + mTitle + " text=" + mText + " url=" + mTargetUrl + " image=" + mMedia + " -> " + outcome);
        final UMShareListener listener = mListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ("cancel".equals(outcome)) {
                    listener.onCancel(platform);
                } else if ("success".equals(outcome)) {
                    listener.onResult(platform);
                } else {
                    listener.onError(platform, new Throwable(platform == null ? "no platform" : "share failed"));
                }
            }
        });
    }
}
