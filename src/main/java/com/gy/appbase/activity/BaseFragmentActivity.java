package com.gy.appbase.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInjector;

import java.util.List;

/**
 * Base of the app's screens. onCreate makes the controller, lets the subclass set its content, fills
 * the {@code @ViewInject} fields, then calls initViews. A key-down goes to the shown fragments
 * (deepest first) before the activity handles it.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {
    protected BaseFragmentActivityController mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mController = instanceController();
        setContent(savedInstanceState);
        ViewInjector.inject(this, BaseFragmentActivity.class, getWindow().getDecorView());
        initViews(savedInstanceState);
    }

    protected abstract void setContent(Bundle savedInstanceState);

    protected abstract void initViews(Bundle savedInstanceState);

    protected abstract BaseFragmentActivityController instanceController();

    /**
     * Makes the status bar translucent (content drawn below it); call before setContentView.
     */
    protected void setTransluentStatus(boolean on) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (on) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (dispatchKeyToFragments(getSupportFragmentManager().getFragments(), keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private static boolean dispatchKeyToFragments(List<Fragment> fragments, int keyCode, KeyEvent event) {
        for (Fragment f : fragments) {
            if (f == null || !f.isAdded() || f.isHidden()) {
                continue;
            }
            if (dispatchKeyToFragments(f.getChildFragmentManager().getFragments(), keyCode, event)) {
                return true;
            }
            if (f instanceof OnKeyDownCallback && ((OnKeyDownCallback) f).onKeyDownListener(keyCode, event)) {
                return true;
            }
        }
        return false;
    }
}
