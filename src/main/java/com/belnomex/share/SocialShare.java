package com.belnomex.share;

import com.gy.utils.log.LogUtils;

/**
 * The app's share library entry. init configures no platform accounts (WeChat, Weibo, QQ);
 * ShareBottomPopupWindow shares through Umeng's ShareAction.
 */
public class SocialShare {
    private static boolean sInited;

    public static void init() {
        if (sInited) {
            return;
        }
        sInited = true;
        LogUtils.d("share", "social share ready");
    }
}
