package com.gy.widget.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

/**
 * Base of the app's popups. The constructor builds the content with {@link #initContentView()}
 * (so a subclass can use its views right after {@code super(...)}); {@link #show()} shows it in the
 * middle of the activity it was made with.
 */
public abstract class BasePopupWindow extends PopupWindow {

    protected WeakReference<Context> mContext;

    public BasePopupWindow(Context context, int width, int height) {
        super(width, height);
        mContext = new WeakReference<>(context);
        setContentView(initContentView());
    }

    protected abstract View initContentView();

    /** Lets the back key (and a tap outside) close the popup. */
    public BasePopupWindow enableKeyBackDismiss() {
        setFocusable(true);
        setOutsideTouchable(true);
        // Without a background an older PopupWindow never sees the back key.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        return this;
    }

    /** Shows the popup over the centre of its activity's content. */
    public void show() {
        Context context = mContext.get();
        if (!(context instanceof Activity)) {
            return;
        }
        View parent = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /** Sets the alpha of the activity's window, e.g. 0.7 to dim it under the popup, 1.0 to restore. */
    public void setBackgroundAlpha(float alpha) {
        Context context = mContext.get();
        if (!(context instanceof Activity)) {
            return;
        }
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha;
        window.setAttributes(lp);
    }
}
