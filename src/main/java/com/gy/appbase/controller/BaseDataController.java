package com.gy.appbase.controller;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.gy.utils.log.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A controller that loads data for its screens. loadData records who asked and calls loadPageData;
 * the subclass answers with onLoadSuccess/onLoadError under the same key, passing the request's
 * params back as extra. Each answer goes, on the main thread, to the callback of that request: the
 * one whose key and params (the same object) match, else the oldest open one under the key. An
 * answer for a host that is gone (finished activity, fragment no longer added) is dropped.
 */
public abstract class BaseDataController extends BaseFragmentActivityController {
    private static final String TAG = "BaseDataController";
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Request> mRequests = new ArrayList<>();

    private static class Request {
        final String key;
        final Object params;
        final WeakReference<IDataLoadCallback> callback;

        Request(String key, Object params, IDataLoadCallback callback) {
            this.key = key;
            this.params = params;
            this.callback = new WeakReference<>(callback);
        }
    }

    public BaseDataController(FragmentActivity activity) {
        super(activity);
    }

    public void bindActivity(FragmentActivity activity) {
        mActivityRef = new WeakReference<>(activity);
    }

    /**
     * Starts the request key with params; its one answer goes to callback. The last argument is
     * kept for the callers' sake; either value gives exactly one answer.
     */
    public void loadData(String key, Object params, IDataLoadCallback callback, boolean flag) {
        synchronized (mRequests) {
            mRequests.add(new Request(key, params, callback));
        }
        loadPageData(key, params);
    }

    protected abstract void loadPageData(String key, Object params);

    public void onLoadSuccess(final String key, final Object model, final Object extra) {
        final IDataLoadCallback callback = takeCallback(key, extra);
        if (callback == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (isAlive(callback)) {
                    callback.onLoadSuccess(key, model, extra);
                }
            }
        });
    }

    public void onLoadError(final String key, final Object extra) {
        final IDataLoadCallback callback = takeCallback(key, extra);
        if (callback == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (isAlive(callback)) {
                    callback.onLoadError(key, extra);
                }
            }
        });
    }

    private IDataLoadCallback takeCallback(String key, Object extra) {
        synchronized (mRequests) {
            Request found = null;
            for (Request r : mRequests) {
                if (r.key != null && r.key.equals(key) && r.params == extra) {
                    found = r;
                    break;
                }
            }
            if (found == null) {
                for (Request r : mRequests) {
                    if (r.key != null && r.key.equals(key)) {
                        found = r;
                        break;
                    }
                }
            }
            if (found == null) {
                LogUtils.d(TAG, "no request waits for " + key);
                return null;
            }
            mRequests.remove(found);
            return found.callback.get();
        }
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMainHandler.post(r);
        }
    }

    private static boolean isAlive(IDataLoadCallback callback) {
        if (callback instanceof FragmentActivity) {
            FragmentActivity a = (FragmentActivity) callback;
            return !a.isFinishing() && !a.isDestroyed();
        }
        if (callback instanceof Fragment) {
            Fragment f = (Fragment) callback;
            return f.isAdded() && f.getActivity() != null && !f.getActivity().isFinishing();
        }
        return true;
    }
}
