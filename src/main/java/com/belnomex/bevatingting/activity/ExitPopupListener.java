/*
 * Handles the exit popup's buttons: the left one only closes it, while the right one closes it,
 * reports the process kill to analytics and ends the process.
 */
package com.belnomex.bevatingting.activity;

import android.view.View;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.view.popups.TtExitPopupWindow;

class ExitPopupListener implements TtExitPopupWindow.OnTtAlertWindowListener {

    final HomeActivity homeActivity;

    ExitPopupListener(HomeActivity activity) {
        this.homeActivity = activity;
    }

    @Override
    public void onLeftBtnClick(TtExitPopupWindow ttAlertPopupWindow, View v) {
        ttAlertPopupWindow.dismiss();
    }

    @Override
    public void onRightBtnClick(TtExitPopupWindow ttAlertPopupWindow, View v) {
        ttAlertPopupWindow.dismiss();
        // The analytics call runs before System.exit, since nothing after exit executes.
        Analytics.onKillProcess(homeActivity);
        System.exit(0);
    }
}
