/*
 * Listens for the alarm broadcasts of several clock apps through one receiver. The receiver is
 * registered on the application context when the singleton is first made. Each broadcast is passed
 * on to every registered listener: actions ending in ALARM_ALERT go to onAlert, and every other
 * matched action goes to onDone.
 */
package com.gy.utils.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when a clock app's alarm goes off (onAlert) and when it is dismissed or snoozed
 * (onDone), from the broadcasts of the common clock apps.
 */
public class AlarmUtils {
    private static final String[] ALERT_ACTIONS = {
            "com.android.deskclock.ALARM_ALERT",
            "com.android.alarmclock.ALARM_ALERT",
            "com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT",
    };
    private static final String[] DONE_ACTIONS = {
            "com.android.deskclock.ALARM_DONE",
            "com.android.deskclock.ALARM_DISMISS",
            "com.android.deskclock.ALARM_SNOOZE",
            "com.android.alarmclock.ALARM_DONE",
            "com.samsung.sec.android.clockpackage.alarm.ALARM_STOPPED_IN_ALERT",
    };
    private static AlarmUtils mInstance;
    /**
     * Copy-on-write, so listeners can be added while a broadcast is being delivered.
     */
    private final List<OnAlarmStateListener> mListeners = new CopyOnWriteArrayList<>();

    public interface OnAlarmStateListener {
        void onAlert();

        void onDone();
    }

    public static synchronized AlarmUtils getInstance(Context context) {
        if (mInstance == null) {
            // The application context keeps the receiver from being tied to one activity; the
            // passed context is used only when it returns no application context.
            mInstance = new AlarmUtils(context.getApplicationContext() == null ? context : context.getApplicationContext());
        }
        return mInstance;
    }

    private AlarmUtils(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String a : ALERT_ACTIONS) {
            filter.addAction(a);
        }
        for (String a : DONE_ACTIONS) {
            filter.addAction(a);
        }
        // mReceiver is set by a field initializer, which runs before this constructor body, so it
        // is already non-null here.
        context.registerReceiver(mReceiver, filter);
    }

    public void addOnAlarmStateListener(OnAlarmStateListener listener) {
        // Duplicates are ignored, so a listener added twice is called once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a null action into "null", which then counts as a done event.
            String action = String.valueOf(intent.getAction());
            // For example, com.android.deskclock.ALARM_SNOOZE does not end in ALARM_ALERT, so
            // listeners get onDone.
            boolean alert = action.endsWith("ALARM_ALERT");
            for (OnAlarmStateListener l : mListeners) {
                if (alert) {
                    l.onAlert();
                } else {
                    l.onDone();
                }
            }
        }
    };
}
