/*
 * Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent), which no registry serves.
 * Nothing is sent anywhere: every session call and event is written to the log (tag "umeng-analytics").
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "umeng-analytics";
    private static boolean sDebug;

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
        Log.d(TAG, "debug mode " + debug);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "session resume " + name(context));
    }

    public static void onPause(Context context) {
        Log.d(TAG, "session pause " + name(context));
    }

    public static void onPageStart(String page) {
        Log.d(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.d(TAG, "page end " + page);
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        Log.i(TAG, "event " + eventId + " " + attributes);
    }

    /** Called before the app kills its own process; the real SDK saves its pending data. */
    public static void onKillProcess(Context context) {
        Log.d(TAG, "kill process" + (sDebug ? " (debug)" : ""));
    }

    private static String name(Context context) {
        return context == null ? "null" : context.getClass().getSimpleName();
    }
}
