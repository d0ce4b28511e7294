/*
 * Stand-in for iFlytek MSC (com.iflytek.cloud.SpeechUtility), which no registry serves.
 * Keeps the init parameters ("appid=...") the app gives; nothing is checked against a cloud.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility sUtility;
    private final String mParams;

    private SpeechUtility(Context context, String params) {
        mParams = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (sUtility == null) {
            sUtility = new SpeechUtility(context, params);
        }
        return sUtility;
    }

    public boolean destroy() {
        synchronized (SpeechUtility.class) {
            sUtility = null;
        }
        return true;
    }

    public String getParameter(String key) {
        if (mParams == null) {
            return null;
        }
        for (String pair : mParams.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(key)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
