/*
 * Reads facts about the app's own package through PackageManager and ActivityManager, using static
 * methods only. Most failed lookups fall back to a default (1, an empty string, def, or true for
 * isBackground) instead of throwing.
 */
package com.gy.utils.constants;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.List;

/**
 * Facts about the app package.
 */
public class AppConstants {

    /**
     * A NameNotFoundException becomes null, which the version getters turn into their defaults.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The manifest's versionCode, at least 1.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Example: a failed lookup gives 1, and so does a versionCode of 0 or less.
        return info == null ? 1 : Math.max(1, info.versionCode);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Never null: a missing package or a missing versionName gives an empty string.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The application's meta-data value under key as text, def when absent.
     */
    public static String getMetaData(Context context, String key, String def) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Bundle.get returns the stored object as it is, so a number in the meta-data comes
            // back through toString, for example 5 as "5".
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? def : value.toString();
        } catch (Exception e) {
            // Any exception, including a missing package, gives def.
            return def;
        }
    }

    /**
     * The launch intent of an installed app, null when it is not installed.
     */
    public static Intent getAppIntentByPackageName(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * True unless this app's process is in the foreground.
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // An unavailable service or process list counts as background.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            // Only a process whose name equals the package name exactly can match, so a separate
            // process such as pkg:remote is never looked at. When no process matches, the app
            // counts as background.
            if (p.processName != null && p.processName.equals(context.getPackageName())) {
                return p.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return true;
    }
}
