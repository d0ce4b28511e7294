package com.belnomex.share.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

/**
 * Base of the share popups: builds the content view from initContentView() in the constructor;
 * focusable, and a tap outside dismisses it.
 */
public abstract class SocialShareBase extends PopupWindow {
    protected WeakReference<Context> mContext;

    public SocialShareBase(Activity activity, int width, int height) {
        super(width, height);
        mContext = new WeakReference<Context>(activity);
        setContentView(initContentView());
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    protected abstract View initContentView();
}
