package com.gy.utils.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.gy.utils.log.LogUtils;

/**
 * The app's preferences in one file. Objects are stored as JSON; an empty key stands for the
 * class's name, so objects of different classes saved under "" keep apart.
 */
public class SharedPreferenceUtils {
    private static final String TAG = "SharedPreferenceUtils";
    private final SharedPreferences mPreferences;
    private final Gson mGson = new Gson();

    public SharedPreferenceUtils(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String objectKey(String key, Class<?> clazz) {
        return TextUtils.isEmpty(key) ? clazz.getName() : key;
    }

    /**
     * Stores obj as JSON; a null obj removes the entry.
     */
    public void save(String key, Object obj) {
        if (obj == null) {
            if (!TextUtils.isEmpty(key)) {
                mPreferences.edit().remove(key).apply();
            }
            return;
        }
        mPreferences.edit().putString(objectKey(key, obj.getClass()), mGson.toJson(obj)).apply();
    }

    /**
     * The object saved under key (or under the class's name for an empty key), null when absent or
     * unreadable.
     */
    public <T> T get(String key, Class<T> clazz) {
        String json = mPreferences.getString(objectKey(key, clazz), null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return mGson.fromJson(json, clazz);
        } catch (Exception e) {
            LogUtils.e(TAG, "get " + key + " as " + clazz.getSimpleName() + ": " + e);
            return null;
        }
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        return mPreferences.getBoolean(key, def);
    }

    public void saveBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        return mPreferences.getInt(key, def);
    }

    public void saveInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public String getStr(String key) {
        return mPreferences.getString(key, "");
    }

    public void saveStr(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }
}
