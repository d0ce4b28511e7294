package com.gy.appbase.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.gy.appbase.fragment.BaseFragment;
import com.gy.utils.log.LogUtils;

import java.lang.ref.WeakReference;

/**
 * Puts fragments into an activity's (or a fragment's child) containers. showFragment keeps one
 * instance per class in a container, tagged with the class name; replaceFragment always puts in a
 * new one. Transactions allow state loss, since network results may arrive while the host is
 * stopped.
 */
public class BaseFragmentActivityController {
    private static final String TAG = "BaseFragmentActivityController";
    protected WeakReference<FragmentActivity> mActivityRef;

    public BaseFragmentActivityController(FragmentActivity activity) {
        mActivityRef = new WeakReference<>(activity);
    }

    /**
     * The activity last bound to this controller (may be null or finished).
     */
    public FragmentActivity getActivity() {
        return mActivityRef == null ? null : mActivityRef.get();
    }

    public Fragment showFragment(FragmentManager fm, boolean hideOthers, Fragment hideFragment, int containerId,
                                 Class<? extends Fragment> clazz) {
        return showFragment(fm, hideOthers, hideFragment, containerId, clazz, null);
    }

    /**
     * Shows the container's instance of clazz, adding one when there is none, and returns it.
     * hideOthers hides the other fragments of the container; hideFragment, when given, is hidden too.
     * args go to a new instance as its arguments, and are merged into an existing one's.
     */
    public Fragment showFragment(FragmentManager fm, boolean hideOthers, Fragment hideFragment, int containerId,
                                 Class<? extends Fragment> clazz, Bundle args) {
        String tag = clazz.getName();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null && fragment.getId() != containerId) {
            fragment = null;
        }
        boolean isNew = fragment == null;
        if (isNew) {
            fragment = createFragment(clazz, args);
        } else if (args != null) {
            mergeArguments(fragment, args);
        }
        if (fragment == null || fm.isDestroyed()) {
            return fragment;
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (hideOthers) {
            for (Fragment f : fm.getFragments()) {
                if (f != null && f != fragment && f.getId() == containerId && !f.isHidden()) {
                    ft.hide(f);
                }
            }
        }
        if (hideFragment != null && hideFragment != fragment && hideFragment.isAdded()) {
            ft.hide(hideFragment);
        }
        if (isNew) {
            ft.add(containerId, fragment, tag);
        } else {
            ft.show(fragment);
        }
        commit(fm, ft);
        return fragment;
    }

    public Fragment replaceFragment(FragmentManager fm, int containerId, Class<? extends Fragment> clazz) {
        return replaceFragment(fm, containerId, clazz, null);
    }

    /**
     * Replaces the container's content with a new instance of clazz and returns it.
     */
    public Fragment replaceFragment(FragmentManager fm, int containerId, Class<? extends Fragment> clazz, Bundle args) {
        Fragment fragment = createFragment(clazz, args);
        if (fragment == null || fm.isDestroyed()) {
            return fragment;
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerId, fragment, clazz.getName());
        commit(fm, ft);
        return fragment;
    }

    /**
     * A new instance of clazz with a copy of args as its arguments.
     */
    public Fragment createFragment(Class<? extends Fragment> clazz, Bundle args) {
        try {
            Fragment fragment = clazz.newInstance();
            if (args != null) {
                fragment.setArguments(new Bundle(args));
            }
            return fragment;
        } catch (Exception e) {
            LogUtils.e(TAG, "createFragment " + clazz.getName() + ": " + e);
            return null;
        }
    }

    /**
     * Hands this controller to the fragment (a BaseFragment), which keeps it unless its own
     * instanceController gives one.
     */
    public void setController(Fragment fragment) {
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).setController(this);
        }
    }

    private static void mergeArguments(Fragment fragment, Bundle args) {
        Bundle current = fragment.getArguments();
        if (current != null) {
            current.putAll(args);
        } else {
            try {
                fragment.setArguments(new Bundle(args));
            } catch (IllegalStateException e) {
                LogUtils.e(TAG, "arguments not set on " + fragment + ": " + e);
            }
        }
    }

    private static void commit(FragmentManager fm, FragmentTransaction ft) {
        ft.commitAllowingStateLoss();
        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException e) {
            // Called while the manager runs its transactions: the commit runs right after them.
        }
    }
}
