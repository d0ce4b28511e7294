/*
 * Keeps one shared instance that registers a call-state listener with TelephonyManager on the main
 * thread. It then passes each call-state change to every added OnPhoneStateListener, calling
 * onRinging, onOffHook or onIdle.
 */
package com.gy.utils.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.gy.utils.log.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners, on the main thread, when a call rings, is taken and ends.
 */
public class PhoneUtils {
    private static final String TAG = "PhoneUtils";
    private static PhoneUtils mInstance;
    /**
     * A copy-on-write list, so listeners can be added while a state change is being passed along.
     */
    private final List<OnPhoneStateListener> mListeners = new CopyOnWriteArrayList<>();

    public interface OnPhoneStateListener {
        void onRinging();

        void onOffHook();

        void onIdle();
    }

    public static synchronized PhoneUtils getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept when there is one, so the long-lived instance does
            // not hold on to a shorter-lived context.
            mInstance = new PhoneUtils(context.getApplicationContext() == null ? context : context.getApplicationContext());
        }
        return mInstance;
    }

    private PhoneUtils(final Context context) {
        Runnable listen = new Runnable() {
            @Override
            public void run() {
                try {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        // PhoneStateListener delivers its callbacks on the Looper of the thread
                        // that created it, so it is created here on the main thread.
                        tm.listen(newPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
                    }
                } catch (Exception e) {
                    // If registration throws, the failure is only logged, and listeners are then
                    // never called.
                    LogUtils.e(TAG, "can't listen to calls: " + e);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listen.run();
        } else {
            // Off the main thread, the registration is posted to the main looper and happens
            // later.
            new Handler(Looper.getMainLooper()).post(listen);
        }
    }

    private PhoneStateListener newPhoneStateListener() {
        return new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                for (OnPhoneStateListener l : mListeners) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            l.onRinging();
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            l.onOffHook();
                            break;
                        // Every state other than ringing and off-hook, idle included, is reported
                        // as onIdle.
                        default:
                            l.onIdle();
                            break;
                    }
                }
            }
        };
    }

    public void addOnPhoneStateListener(OnPhoneStateListener listener) {
        // Null and already-added listeners are ignored.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
}
