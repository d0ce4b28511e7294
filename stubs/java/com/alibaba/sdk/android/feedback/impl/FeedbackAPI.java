/*
 * Stand-in for Alibaba's feedback SDK (com.alibaba.sdk.android.feedback.impl.FeedbackAPI), which
 * no registry serves. openFeedbackActivity opens a plain feedback screen (FeedbackActivity) in
 * place of the SDK's web page; nothing is sent to Alibaba.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

public class FeedbackAPI {
    private static final String TAG = "feedback-stub";
    private static Application sApplication;

    public static void init(Application application, String appKey) {
        sApplication = application;
        Log.d(TAG, "init, app key " + appKey);
    }

    public static void openFeedbackActivity() {
        if (sApplication == null) {
            throw new IllegalStateException("FeedbackAPI.init was not called");
        }
        Intent intent = new Intent(sApplication, FeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sApplication.startActivity(intent);
    }
}
