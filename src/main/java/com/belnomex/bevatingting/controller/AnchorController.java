/*
 * Loads one anchor's details by putting the anchor id into the config's anchor URL template and
 * fetching it as an AnchorInfo bean. The only key is Keys.Anchor. A missing Bundle or empty id
 * falls back to "1". Success or failure is reported under that key together with the original
 * Bundle. A single static instance is reused and rebound to the calling activity.
 */
package com.belnomex.bevatingting.controller;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.anchor.AnchorInfo;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.gy.utils.http.OnRequestListener;

public class AnchorController extends BaseTtController {
    public static class Keys {
        public static final String Anchor = "Anchor";
    }

    public static AnchorController getInstance(FragmentActivity activity) {
        if (null == mInstance) {
            mInstance = new AnchorController(activity);
        } else {
            mInstance.bindActivity(activity);
        }

        return mInstance;
    }

    private static AnchorController mInstance;

    private AnchorController(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected void loadPageData(String key, Object params) {
        switch (key) {
            case Keys.Anchor:
                // Null params give a null Bundle, so the default id is used; otherwise params must
                // be a Bundle.
                final Bundle bundle = (null == params) ? null : (Bundle) params;
                loadAnchorData(bundle);
                break;
        }
    }

    private void loadAnchorData(final Bundle extras) {
        String anchorId = null;

        if (null != extras) {
            anchorId = extras.getString("{anchorId}");
        }

        if (TextUtils.isEmpty(anchorId)) {
            anchorId = "1";
        }

        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();

        String urlString = ttUrlConfig.anchor;
        // The Bundle key "{anchorId}" matches the template placeholder, so an id of "7" replaces
        // each "{anchorId}" with "7".
        urlString = urlString.replace("{anchorId}", anchorId);

        BTApplication.getHttpUtils().getObject(urlString, AnchorInfo.class, new OnRequestListener() {
            @Override
            public void onResponse(String url, Object bean) {
                // The parsed bean and the request's extras are handed back under the Anchor key.
                AnchorController.this.onLoadSuccess(Keys.Anchor, bean, extras);
            }

            @Override
            public void onError(String message) {
                AnchorController.this.onLoadError(Keys.Anchor, extras);
            }
        });
    }

}
