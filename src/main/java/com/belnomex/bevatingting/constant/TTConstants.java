/*
 * Gathers app-wide strings and small helpers: server URL templates, preference keys, URL
 * placeholder tokens, color lookup and device-string packing. getTtConfigUrl picks the debug or
 * release config template according to BTApplication.isDebug and fills in its platform and version
 * tokens. formatDeviceInfo packs a device type, serial and name into one slash-separated string,
 * and the two parsers at the end read the serial and the name back out of it.
 */
package com.belnomex.bevatingting.constant;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.belnomex.bevatingting.application.BTApplication;
import com.gy.utils.constants.AppConstants;

public class TTConstants {

    public static final String PLATFORM_VALUE = "2";
    public static final String VERSION = "3";

    /**
     * Both templates contain {pf} and {ver}, the same tokens as UrlParam.PlatformVal and
     * UrlParam.Version.
     */
    private static final String RELEASE_CONFIG_URL = "http://config.example/ting/v3/entrance/config-pf{pf}-v{ver}.json";
    private static final String DEBUG_CONFIG_URL = "http://config-debug.example/ting/v3/entrance/config-pf{pf}-v{ver}.json";

    public static String getTtConfigUrl() {
        // The replacement order does not matter because the two tokens differ; the release
        // template becomes .../config-pf2-v3.json from PLATFORM_VALUE "2" and VERSION "3".
        return BTApplication.isDebug()
               ? TTConstants.DEBUG_CONFIG_URL.replace("{ver}", VERSION).replace("{pf}", PLATFORM_VALUE)
               : TTConstants.RELEASE_CONFIG_URL.replace("{ver}", VERSION).replace("{pf}", PLATFORM_VALUE);
    }

    public static String BevaEGPackageName = "com.slanissue.apps.mobile.erge";
    /**
     * The {trackId} and {plistId} tokens exactly match UrlParam.TrackId and UrlParam.PlistId.
     */
    public static String TrackShareUrl = "http://share.example/mp3/share/song/{trackId}.html";
    public static String PlistShareUrl = "http://share.example/mp3/share/plist/{plistId}.html";
    public static String BevaShopUrl = "http://shop.example/redirect/click?id=1140";

    public static class PrefKeys {
        public static final String NotFirstInstall = "not_first_install";

        public static final String UseMobileNet = "use_mobile_net";
        public static final String EnablePush = "enable_push";
        public static final String MineRecApp = "mine_rec_app";
        public static final String EnableTimer = "enable_timer";
        public static final String TimerTime = "timer_time";
        public static final String FuteRecData = "fute_rec_data";
    }

    /**
     * The entries from PlatformVal through Start are brace-wrapped tokens like those in the URL
     * templates above; Keyword and the Post names are bare words with no braces.
     */
    public static class UrlParam {
        public static final String PlatformVal = "{pf}";
        public static final String Channel = "{chan}";
        public static final String Version = "{ver}";
        public static final String CategoryId = "{categoryId}";
        public static final String TagId = "{tagId}";
        public static final String TrackId = "{trackId}";
        public static final String AnchorId = "{anchorId}";
        public static final String PlistId = "{plistId}";
        public static final String Num = "{num}";
        public static final String Start = "{start}";
        public static final String Keyword = "wd";

        public static final String PostUserId = "userId";
        public static final String PostCommandId = "commandId";
        public static final String PostUuid = "uuid";
        public static final String PostContent = "content";
        public static final String PostNickName = "nickName";
        public static final String PostDsn = "dsn";
        public static final String PostDevice = "device";
        public static final String PostHead = "head";
        public static final String PostSign = "sign";
    }

    public static String getUmengChannel() {
        return AppConstants.getMetaData(BTApplication.getApplication(), "UMENG_CHANNEL", "beva");
    }

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * Null or empty input, or text that Color.parseColor rejects, falls back to #ffd200; a missing
     * '#' is added first, so "ff0000" is parsed as "#ff0000".
     */
    public static int getColor(String color) {
        try {
            if (!TextUtils.isEmpty(color)) {
                return color.startsWith("#") ? Color.parseColor(color) : Color.parseColor("#" + color);
            }
        } catch (Exception e) {}
        return Color.parseColor("#ffd200");
    }

    /**
     * Returns null for an empty serial, and the serial unchanged when the name is empty. Otherwise
     * it builds a type/dsn/name string with the type defaulting to 10, so ("", "A1", "Bell") gives
     * "type:10/dsn:A1/name:Bell".
     */
    public static String formatDeviceInfo(String deviceType, String deviceUid, String deviceName) {
        if (TextUtils.isEmpty(deviceUid)) {
            deviceUid = null;
        } else if (!TextUtils.isEmpty(deviceName)) {
            deviceUid = ("type:" + (TextUtils.isEmpty(deviceType) ? "10" : deviceType)) +
                    ("/dsn:" + deviceUid) +
                    ("/name:" + deviceName);
        }
        return deviceUid;
    }

    /**
     * Lowercases the whole string before splitting, so "type:10/dsn:A1/name:Bell" yields "a1". A
     * bare serial with no dsn: part, as formatDeviceInfo returns when the name is empty, yields
     * null. formatStr must not be null.
     */
    public static String getDeviceUidFromFormatStr(String formatStr) {
        String[] split = formatStr.toLowerCase().split("/");
        for (String str : split) {
            if (str.startsWith("dsn:")) {
                return str.substring("dsn:".length());
            }
        }
        return null;
    }

    /**
     * Parses the same way as the serial lookup, so the name comes back lowercased ("bell"), but a
     * missing name gives an empty string rather than null.
     */
    public static String getDeviceNameFromFormatStr(String formatStr) {
        String[] split = formatStr.toLowerCase().split("/");
        for (String str : split) {
            if (str.startsWith("name:")) {
                return str.substring("name:".length());
            }
        }
        return "";
    }
}
