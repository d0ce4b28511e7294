/*
 * Common base for the app's data controllers: it passes the activity to BaseDataController and
 * adds a getter that reads a TtUrlConfig from the app's preference utils.
 */
package com.belnomex.bevatingting.controller;

import android.support.v4.app.FragmentActivity;

import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.gy.appbase.controller.BaseDataController;

public abstract class BaseTtController extends BaseDataController {
    public BaseTtController(FragmentActivity activity) {
        super(activity);
    }

    public TtUrlConfig getTtUrlConfig() {
        return BTApplication.getPreferenceUtils().get("", TtUrlConfig.class);
    }

}
