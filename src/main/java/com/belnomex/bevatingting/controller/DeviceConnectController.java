/*
 * Gives device-connection screens a shared controller instance, created once and rebound to each
 * calling activity. Its load entry point does nothing.
 */
package com.belnomex.bevatingting.controller;

import android.support.v4.app.FragmentActivity;

public class DeviceConnectController extends BaseTtController {

    public static DeviceConnectController getInstance(FragmentActivity activity) {
        if (null == mInstance) {
            mInstance = new DeviceConnectController(activity);
        } else {
            mInstance.bindActivity(activity);
        }

        return mInstance;
    }

    private static DeviceConnectController mInstance;

    private DeviceConnectController(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Any key is accepted and ignored, so no result or error is ever reported.
     */
    @Override
    protected void loadPageData(String key, Object params) {

    }

}
