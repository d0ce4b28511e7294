/*
 * Builds a toast whose view is a padded white TextView on the toast background drawable. It uses
 * the application context, so the toast holds no activity.
 */
package com.belnomex.bevatingting.view.toast;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.bevatingting.R;

/**
 * The app's toast: the text on a rounded dark background, near the bottom of the screen.
 */
public class TipToast extends Toast {

    public TipToast(Context context) {
        super(context);
    }

    public static TipToast makeText(Context context, CharSequence text, int duration) {
        Context appContext = context.getApplicationContext();
        TipToast toast = new TipToast(appContext);
        TextView tvTip = new TextView(appContext);
        tvTip.setBackgroundResource(R.drawable.shap_toast_bg);
        tvTip.setTextColor(Color.WHITE);
        tvTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // This is 10dp converted to pixels: at density 2 it is 20px, giving 40px left and right
        // and 20px top and bottom.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                appContext.getResources().getDisplayMetrics());
        tvTip.setPadding(padding * 2, padding, padding * 2, padding);
        tvTip.setGravity(Gravity.CENTER);
        tvTip.setText(text);
        toast.setView(tvTip);
        // duration is passed to Toast unchanged, for example Toast.LENGTH_SHORT.
        toast.setDuration(duration);
        return toast;
    }
}
