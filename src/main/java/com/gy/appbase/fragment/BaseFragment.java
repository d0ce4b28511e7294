package com.gy.appbase.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gy.appbase.activity.OnKeyDownCallback;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInjector;

/**
 * Base of the app's fragments. mActivity and mController are set on attach; onCreateView takes the
 * view of createView, fills the {@code @ViewInject} fields from it and calls initViews. Key-downs of
 * the host activity reach onKeyDown while the fragment is shown.
 */
public abstract class BaseFragment extends Fragment implements OnKeyDownCallback {
    protected FragmentActivity mActivity;
    protected BaseFragmentActivityController mController;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        BaseFragmentActivityController controller = instanceController();
        if (controller != null) {
            mController = controller;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = createView(inflater, container, savedInstanceState);
        ViewInjector.inject(this, BaseFragment.class, rootView);
        initViews(rootView, savedInstanceState);
        return rootView;
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected abstract void initViews(View rootView, Bundle savedInstanceState);

    protected abstract BaseFragmentActivityController instanceController();

    /**
     * The controller to use when instanceController gives none.
     */
    public void setController(BaseFragmentActivityController controller) {
        mController = controller;
    }

    /**
     * Return true to consume the key.
     */
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDownListener(int keyCode, KeyEvent event) {
        return onKeyDown(keyCode, event);
    }
}
