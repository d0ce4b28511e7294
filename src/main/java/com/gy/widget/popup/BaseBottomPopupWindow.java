package com.gy.widget.popup;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.gy.widget.R;

/**
 * A popup that slides in at the bottom of its activity. While {@link #enableBackgroundDarkWhileShown}
 * is set, the activity is dimmed as long as the popup is shown.
 */
public abstract class BaseBottomPopupWindow extends BasePopupWindow {

    /**
     * No initialiser on purpose: subclasses may set it from initContentView, which runs inside the
     * super constructor, and an initialiser here would run afterwards and reset it.
     */
    protected boolean enableBackgroundDarkWhileShown;

    private final PopupWindow.OnDismissListener mUndimListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setBackgroundAlpha(1.0f);
            setOnDismissListener(null);
        }
    };

    public BaseBottomPopupWindow(Context context, int width, int height) {
        super(context, width, height);
        setAnimationStyle(R.style.widget_popup_bottom_in_out);
    }

    public BaseBottomPopupWindow enableBackgroundDarkWhileShown(boolean enable) {
        enableBackgroundDarkWhileShown = enable;
        return this;
    }

    @Override
    public void show() {
        Context context = mContext.get();
        if (!(context instanceof Activity)) {
            return;
        }
        View parent = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        if (enableBackgroundDarkWhileShown) {
            setBackgroundAlpha(0.7f);
            // Restores the brightness; a subclass may put its own listener in place of this one.
            setOnDismissListener(mUndimListener);
        }
    }
}
