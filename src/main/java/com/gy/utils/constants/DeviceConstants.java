package com.gy.utils.constants;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Facts about the device.
 */
public class DeviceConstants {
    private static final String PREF_NAME = "device_constants";
    private static final String KEY_UNIQUE = "unique_code";
    private static final String BAD_ANDROID_ID = "9774d56d682e549c";

    /**
     * A code that stays the same for this device and app: the Android id, or else a random one kept
     * in the app's preferences. Never null.
     */
    public static synchronized String getUniqueCode(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // no id
        }
        if (!TextUtils.isEmpty(androidId) && !BAD_ANDROID_ID.equals(androidId)) {
            return androidId;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String code = sp.getString(KEY_UNIQUE, null);
        if (TextUtils.isEmpty(code)) {
            code = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_UNIQUE, code).commit();
        }
        return code;
    }
}
