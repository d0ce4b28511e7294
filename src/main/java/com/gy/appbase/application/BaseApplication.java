/*
 * Stores the application and its shared helpers in static fields during onCreate, so any code can
 * reach them through the static getters. Before onCreate runs, each getter returns null. Most
 * helpers are rebuilt on each onCreate, while the executor is created only once and the Bluetooth
 * helper only on first request.
 */
package com.gy.appbase.application;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.gy.utils.bluetooth.BluetoothUtils;
import com.gy.utils.http.HttpUtils;
import com.gy.utils.img.ImageLoaderUtils;
import com.gy.utils.preference.SharedPreferenceUtils;
import com.gy.utils.wifi.WifiUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Base of the app's Application: holds the process-wide helpers, all ready once super.onCreate()
 * has returned.
 */
public class BaseApplication extends Application {
    protected static Application application;
    protected static boolean isDebug;

    private static SharedPreferenceUtils mPreferenceUtils;
    private static HttpUtils mHttpUtils;
    private static WifiUtils mWifiUtils;
    private static BluetoothUtils mBluetoothUtils;
    private static ImageLoaderUtils mImageLoader;
    private static ExecutorService mExecutorService;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // True when the APK is built debuggable, read from the installed application's flags.
        isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mPreferenceUtils = new SharedPreferenceUtils(this, getPackageName());
        mHttpUtils = new HttpUtils();
        mWifiUtils = new WifiUtils(this);
        mImageLoader = new ImageLoaderUtils(this);
        // Cleared so that getBluetoothUtils builds it lazily on its first call.
        mBluetoothUtils = null;
        if (mExecutorService == null) {
            // Cached pool: idle threads are reused, and a new thread is created whenever none is
            // free, so tasks never wait in a queue.
            mExecutorService = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "app-executor");
                    // Daemon threads, each named app-executor.
                    t.setDaemon(true);
                    return t;
                }
            });
        }
    }

    public static boolean isDebug() {
        return isDebug;
    }

    public static Application getApplication() {
        return application;
    }

    public static SharedPreferenceUtils getPreferenceUtils() {
        return mPreferenceUtils;
    }

    public static HttpUtils getHttpUtils() {
        return mHttpUtils;
    }

    public static WifiUtils getWifiUtils() {
        return mWifiUtils;
    }

    /**
     * Made on first use, since it starts listening to the Bluetooth adapter.
     */
    public static synchronized BluetoothUtils getBluetoothUtils() {
        // Synchronized so concurrent first callers get one shared instance; returns null if called
        // before onCreate has set application.
        if (mBluetoothUtils == null && application != null) {
            mBluetoothUtils = new BluetoothUtils(application);
        }
        return mBluetoothUtils;
    }

    public static ImageLoaderUtils getImageLoader() {
        return mImageLoader;
    }

    public static ExecutorService getExecutorService() {
        return mExecutorService;
    }
}
