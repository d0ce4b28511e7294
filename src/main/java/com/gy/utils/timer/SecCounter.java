package com.gy.utils.timer;

import com.gy.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A seconds counter per key. A key's counter starts when the key gets its first listener and counts
 * on until the whole key is removed; every listener under the key hears the same elapsed seconds
 * once a second, on the counter's thread.
 */
public class SecCounter {
    private static SecCounter mInstance;
    private final Map<String, Counter> mCounters = new HashMap<>();
    private ScheduledExecutorService mTimer;

    public interface OnTimeListener {
        void onTime(long elapsedSec);
    }

    private static class Counter {
        long elapsed;
        final List<OnTimeListener> listeners = new ArrayList<>();
    }

    public static synchronized SecCounter getInstance() {
        if (mInstance == null) {
            mInstance = new SecCounter();
        }
        return mInstance;
    }

    public synchronized void addOnTimeListener(String key, OnTimeListener listener) {
        Counter counter = mCounters.get(key);
        if (counter == null) {
            counter = new Counter();
            mCounters.put(key, counter);
        }
        if (listener != null && !counter.listeners.contains(listener)) {
            counter.listeners.add(listener);
        }
        if (mTimer == null) {
            mTimer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "SecCounter");
                    t.setDaemon(true);
                    return t;
                }
            });
            mTimer.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Removes the key with all its listeners; its counter starts again from 0 when it is next used.
     */
    public synchronized void removeOnTimeListener(String key) {
        mCounters.remove(key);
    }

    /**
     * Removes one listener; the key's counter goes on.
     */
    public synchronized void removeOnTimeListener(String key, OnTimeListener listener) {
        Counter counter = mCounters.get(key);
        if (counter != null) {
            counter.listeners.remove(listener);
        }
    }

    private void tick() {
        List<Object[]> calls = new ArrayList<>();
        synchronized (this) {
            for (Counter c : mCounters.values()) {
                c.elapsed++;
                for (OnTimeListener l : c.listeners) {
                    calls.add(new Object[]{l, c.elapsed});
                }
            }
        }
        for (Object[] call : calls) {
            try {
                ((OnTimeListener) call[0]).onTime((Long) call[1]);
            } catch (RuntimeException e) {
                LogUtils.e("SecCounter", "listener failed: " + e);
            }
        }
    }
}
