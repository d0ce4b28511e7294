/*
 * Gives download screens a shared controller instance, created once and rebound to each calling
 * activity. It defines no keys, and its load entry point does nothing.
 */
package com.belnomex.bevatingting.controller;

import android.support.v4.app.FragmentActivity;

public class DownloadController extends BaseTtController {
    /**
     * Keys is empty, so no load key is defined here.
     */
    public static class Keys {
    }

    public static DownloadController getInstance(FragmentActivity activity) {
        if (null == mInstance) {
            mInstance = new DownloadController(activity);
        } else {
            mInstance.bindActivity(activity);
        }

        return mInstance;
    }

    private static DownloadController mInstance;

    private DownloadController(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected void loadPageData(String key, Object params) {
    }

}
