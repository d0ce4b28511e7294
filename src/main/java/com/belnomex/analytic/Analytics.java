/*
 * Forwards debug mode, session resume, page timing, process kill and events to MobclickAgent
 * unchanged. The only exception is the attribute overload, which first builds a map from two
 * parallel arrays.
 */
package com.belnomex.analytic;

import android.content.Context;

import com.gy.utils.log.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics wrapper over Umeng's MobclickAgent.
 */
public class Analytics {
    private static final String TAG = "analytics";

    public static void isDebug(boolean isDebug) {
        MobclickAgent.setDebugMode(isDebug);
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPageStart(String page) {
        MobclickAgent.onPageStart(page);
    }

    public static void onPageEnd(String page) {
        MobclickAgent.onPageEnd(page);
    }

    public static void onKillProcess(Context context) {
        MobclickAgent.onKillProcess(context);
    }

    public static void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    /**
     * keys[i] is paired with values[i]; keys without a value are dropped.
     */
    public static void onEvent(Context context, String eventId, String[] keys, String[] values) {
        Map<String, String> attributes = new HashMap<String, String>();
        if (keys != null && values != null) {
            // Stops at the shorter array: keys {"a","b"} with values {"1"} give {a=1}, and b is
            // dropped. A repeated key keeps its last value.
            for (int i = 0; i < keys.length && i < values.length; i++) {
                attributes.put(keys[i], values[i]);
            }
        }
        // A mismatch is only logged; the event is still sent, with an empty map if either array is
        // null.
        if (keys == null || values == null || keys.length != values.length) {
            LogUtils.e(TAG, "keys and values differ in length for " + eventId);
        }
        MobclickAgent.onEvent(context, eventId, attributes);
    }
}
