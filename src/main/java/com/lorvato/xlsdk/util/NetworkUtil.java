/*
 * Asks ConnectivityManager for the active network and maps it to one class code. It checks in
 * order: connection, then wifi, then mobile, then the mobile subtype grouped by radio generation.
 */
package com.lorvato.xlsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Class of the active network, in the codes XLManager names: 0 unknown, 1 none, 2 wifi, 3 2G,
 * 4 3G, 5 4G.
 */
public class NetworkUtil {
    private static final int NETWORK_UNKNOWN = 0;
    private static final int NETWORK_NONE = 1;
    private static final int NETWORK_WIFI = 2;
    private static final int NETWORK_2G = 3;
    private static final int NETWORK_3G = 4;
    private static final int NETWORK_4G = 5;

    public static int getNetworkClass(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network or one not yet connected all give NONE
        // (1). This is checked before the type, so a wifi network that is still connecting reports
        // 1, not 2.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        // Any connected network that is neither wifi nor mobile, such as ethernet, gives UNKNOWN
        // (0).
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_UNKNOWN;
        }
        // The subtype is read only for mobile networks: for example HSPAP gives 4 and LTE gives 5.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETWORK_4G;
            // Any subtype not listed above, such as NETWORK_TYPE_NR, gives 0.
            default:
                return NETWORK_UNKNOWN;
        }
    }
}
