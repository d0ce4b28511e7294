package com.belnomex.Wo;

import android.app.Activity;
import android.content.Context;

import com.gy.utils.log.LogUtils;

import java.lang.ref.WeakReference;

/**
 * Launch hooks of the splash screen: keeps the base context it is attached with, and takes the
 * back key, which closes the splash as back normally does.
 */
public class xdioa {
    private static WeakReference<Context> sContext;

    public static void setContext(Context context) {
        sContext = new WeakReference<Context>(context);
    }

    public static void onBackPressed(Activity activity) {
        LogUtils.d("xdioa", "back on " + activity.getClass().getSimpleName()
                + (sContext != null && sContext.get() != null ? "" : " (no context set)"));
        activity.finish();
    }
}
