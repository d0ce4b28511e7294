/*
 * Stand-in for Umeng push (com.umeng.message.PushAgent), which no registry serves.
 * Registration answers with a device token made from the package name and the device id;
 * enable/disable answer success. Callbacks come on the main thread. Messages come in through the
 * hook deliverMessage(body), which the start and tests call: while push is enabled, the message
 * reaches the service class set by setPushIntentServiceClass as the real service would get it
 * (onMessage with an intent whose extra "body" is the message JSON).
 */
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class PushAgent {
    private static final String TAG = "umeng-push";
    private static PushAgent sInstance;

    private final Context mContext;
    private volatile boolean mEnabled = true;
    private volatile String mToken;
    private volatile Class<? extends UmengMessageService> mServiceClass;

    private PushAgent(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** One agent per application; a new application (process) gets a fresh one. */
    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new PushAgent(context);
        }
        return sInstance;
    }

    public void setDebugMode(boolean debug) {
        Log.d(TAG, "debug mode " + debug);
    }

    public void enable(final IUmengCallback callback) {
        mEnabled = true;
        Log.d(TAG, "enabled");
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    public void disable(final IUmengCallback callback) {
        mEnabled = false;
        Log.d(TAG, "disabled");
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    public void register(final IUmengRegisterCallback callback) {
        mToken = makeToken();
        Log.d(TAG, "registered, token " + mToken);
        if (callback != null) {
            final String token = mToken;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(token);
                }
            });
        }
    }

    /** The device token of the last register, or "" before it. */
    public String getRegistrationId() {
        return mToken == null ? "" : mToken;
    }

    public <U extends UmengMessageService> void setPushIntentServiceClass(Class<U> serviceClass) {
        mServiceClass = serviceClass;
    }

    /**
     * Hook standing for Umeng's cloud: brings in one push message (Umeng JSON) on the calling
     * thread. Returns false, and drops it, when push is disabled, not registered or has no service
     * class.
     */
    public boolean deliverMessage(String body) {
        Class<? extends UmengMessageService> cls = mServiceClass;
        if (!mEnabled || mToken == null || cls == null) {
            Log.d(TAG, "message dropped (enabled=" + mEnabled + ", token=" + mToken + ", service=" + cls + ")");
            return false;
        }
        Intent intent = new Intent(mContext, cls);
        intent.putExtra("body", body);
        try {
            cls.newInstance().onMessage(mContext, intent);
            return true;
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private String makeToken() {
        String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((mContext.getPackageName() + "/" + id).getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.substring(0, 44);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
