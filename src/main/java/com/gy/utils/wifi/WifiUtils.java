/*
 * Answers whether the device is connected, whether that connection is mobile data, and which Wi-Fi
 * SSID it is on, and forwards connectivity broadcasts to listeners. Each query turns a missing
 * service or an exception into false or an empty string instead of throwing. Adding the first
 * listener registers mReceiver for CONNECTIVITY_ACTION; each broadcast then re-reads the active
 * network and hands its connected flag and type to a snapshot of the listeners.
 */
package com.gy.utils.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.gy.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Network state of the device and its changes. Listeners hear every connectivity change on the main
 * thread, with the type of the active network (a ConnectivityManager.TYPE_*, -1 when none).
 */
public class WifiUtils {
    private static final String TAG = "WifiUtils";
    private final Context mContext;
    private final List<OnNetworkChangedListener> mListeners = new ArrayList<>();
    /**
     * Prevents mReceiver from being registered again when later listeners are added.
     */
    private boolean mReceiverRegistered;

    public interface OnNetworkChangedListener {
        void onNetworkChanged(boolean isConnected, int networkType);
    }

    public WifiUtils(Context context) {
        // Prefers the application context, so the service lookups and the receiver registration
        // use it rather than the passed context; falls back to the given context when it returns
        // null.
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    private NetworkInfo getActiveNetworkInfo() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            LogUtils.e(TAG, "active network: " + e);
            return null;
        }
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // An active network can exist while still connecting, so isConnected is checked as well.
        return info != null && info.isConnected();
    }

    /**
     * True when the connected active network is mobile data.
     */
    public boolean isUseMobileNet() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && isMobileType(info.getType());
    }

    private static boolean isMobileType(int type) {
        // Every mobile subtype counts, so a TYPE_MOBILE_HIPRI or TYPE_MOBILE_MMS connection also
        // makes isUseMobileNet true.
        return type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN
                || type == ConnectivityManager.TYPE_MOBILE_HIPRI || type == ConnectivityManager.TYPE_MOBILE_MMS
                || type == ConnectivityManager.TYPE_MOBILE_SUPL;
    }

    /**
     * SSID of the connected Wi-Fi without quotes; "" when there is none. Never null.
     */
    public String getConnectedWifiSSid() {
        try {
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            String ssid = info == null ? null : info.getSSID();
            // These placeholder values mean no SSID is known; they map to "" just like null.
            if (ssid == null || "<unknown ssid>".equals(ssid) || "0x".equals(ssid)) {
                return "";
            }
            // The platform reports a UTF-8 SSID in quotes, so "\"Home\"" becomes "Home"; the
            // length check keeps a lone quote character from reaching substring(1, 0), which would
            // throw.
            if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return ssid;
        } catch (Exception e) {
            LogUtils.e(TAG, "ssid: " + e);
            return "";
        }
    }

    public void addOnNetworkChangedListener(OnNetworkChangedListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
        // Registration happens only once, when the first listener is added; listeners added later
        // share the same receiver.
        if (!mReceiverRegistered) {
            mReceiverRegistered = true;
            mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void removeOnNetworkChangedListener(OnNetworkChangedListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads the active network instead of using the intent's extras, so listeners get
            // the state at delivery time; with no active network they get false and -1.
            NetworkInfo info = getActiveNetworkInfo();
            boolean connected = info != null && info.isConnected();
            int type = info == null ? -1 : info.getType();
            LogUtils.d(TAG, "network changed: connected=" + connected + " type=" + type);
            List<OnNetworkChangedListener> copy;
            synchronized (mListeners) {
                // The snapshot lets a listener add or remove listeners during its callback without
                // breaking this loop, and keeps the lock from being held while the listeners run.
                copy = new ArrayList<>(mListeners);
            }
            for (OnNetworkChangedListener l : copy) {
                l.onNetworkChanged(connected, type);
            }
        }
    };
}
