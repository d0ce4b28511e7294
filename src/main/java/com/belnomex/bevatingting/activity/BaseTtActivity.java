/*
 * Base screen for the app's activities that ties each screen to the AppLinkService connection
 * state and offers a shared play entry point. onCreate registers a receiver for broadcasts whose
 * action is the AppLinkService class name, and each broadcast's showFuteScreenLock flag adds or
 * removes a full-screen image over the content. onStart re-applies the current connection state,
 * then sends the user to the home screen when connected or when the application state is
 * NewerCreated. The play overloads all funnel into one method that may ask before playing over
 * mobile data.
 */
package com.belnomex.bevatingting.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.fute.AppLinkService;
import com.belnomex.bevatingting.view.popups.TtAlertPopupWindow;
import com.gy.appbase.activity.BaseFragmentActivity;
import com.gy.utils.img.ImageLoaderUtils;
import com.gy.utils.log.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public abstract class BaseTtActivity extends BaseFragmentActivity {
    protected ImageLoaderUtils imageLoader;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it hears lock broadcasts only while
     * this activity exists.
     */
    protected FuteScreenLockReceiver futeScreenLockReceiver;
    /**
     * Overlay currently attached to the content view, or null when none is shown;
     * showFuteScreenLock relies on this null check to avoid adding or removing twice.
     */
    private ImageView ivFuteLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so it is already set during the base class's
        // creation steps.
        imageLoader = BTApplication.getImageLoader();
        super.onCreate(savedInstanceState);
        futeScreenLockReceiver = new FuteScreenLockReceiver();
        // Only broadcasts sent with the exact AppLinkService class name as their action reach the
        // receiver.
        IntentFilter intentFilter = new IntentFilter(AppLinkService.class.getName());
        registerReceiver(futeScreenLockReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-applied on every start, since broadcasts sent while another screen was in front were
        // handled there; a null service counts as not connected.
        showFuteScreenLock(AppLinkService.getInstance() == null ? false : AppLinkService.getInstance().isAppConnected());
        if (imageLoader == null) {
            imageLoader = BTApplication.getImageLoader();
        }
        if (BTApplication.appState == BTApplication.AppState.NewerCreated) {
            onAppCreated();
        }
        // While connected, every screen except HomeActivity sends the user to the home screen.
        if (AppLinkService.getInstance() != null && AppLinkService.getInstance().isAppConnected()) {
            if (!(this instanceof HomeActivity)) {
                ActivityStarter.startHomeActivity(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(futeScreenLockReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.d("tt.debug", "onSaveInstanceState -- " + this.getClass().getSimpleName() + "");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        LogUtils.d("tt.debug", "onSaveInstanceState 2 --> " + this.getClass().getSimpleName());
    }

    /**
     * HomeActivity restarts through the splash screen and finishes itself, forwarding any
     * non-empty "extra" string; other screens open the home screen instead and stay in the stack.
     */
    protected void onAppCreated() {
        LogUtils.d("tt.debug", "onAppCreated --> " + this.getClass().getSimpleName());
        if (this instanceof HomeActivity) {
            String extra = this.getIntent().getStringExtra("extra");
            if (TextUtils.isEmpty(extra)) {
                ActivityStarter.startSplashActivity(BaseTtActivity.this);
            } else {
                ActivityStarter.startSplashActivity(BaseTtActivity.this, extra);
                // Clearing the extra after forwarding it keeps a later pass with the same intent
                // from sending it again.
                this.getIntent().putExtra("extra", "");
            }
            finish();
        } else {
            ActivityStarter.startHomeActivity(this);
        }

    }

    protected void play(List<Track> tracks, int position, boolean showPlayerActivity) {
        play(tracks, position, "", showPlayerActivity);
    }

    protected void play(List<Track> tracks, int position) {
        play(tracks, position, "", true);
    }

    /**
     * The shorter overloads pass an empty list name, and the two-argument form always opens the
     * player screen.
     */
    protected void play(final List<Track> tracks, final int position, final String name, final boolean showPlayerActivity) {
        //使用移动网络、未允许使用流量、未连接MPD且曲目未下载时，弹窗询问是否播放；否则直接播放。
        if (BTApplication.getWifiUtils().isUseMobileNet()
                && !BTApplication.getPreferenceUtils().getBoolean("use_mobile_net")
                && !BTApplication.getAudioPlayer().isMpdConnected()
                && !BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(tracks.get(position)))) {
            // tracks.get(position) is evaluated only after the first three checks pass, so
            // position must be a valid index on the mobile-net path.
            new TtAlertPopupWindow(BaseTtActivity.this)
                    .setText("网络提醒", getString(R.string.popup_warning_mobile_net), "取消", "确定")
                    .setBtnTextColor(TTConstants.getColor(BaseTtActivity.this, R.color.text_color_black),
                            TTConstants.getColor(BaseTtActivity.this, R.color.text_color_black))
                    .setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
                        @Override
                        public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                            ttAlertPopupWindow.dismiss();
                        }

                        @Override
                        public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
                            // Saving the preference first makes the second check fail on later
                            // calls, so this prompt stops appearing.
                            BTApplication.getPreferenceUtils().saveBoolean("use_mobile_net", true);

                            BTApplication.getAudioPlayer().play(tracks, position);
                            BTApplication.getAudioPlayer().getPlayerList().setName(name);
                            if (showPlayerActivity) {
                                ActivityStarter.startPlayerActivity(BaseTtActivity.this);
                            }
                            ttAlertPopupWindow.dismiss();
                        }
                    })
                    .enableKeyBackDismiss()
                    .show();
        } else {
            BTApplication.getAudioPlayer().play(tracks, position);
            BTApplication.getAudioPlayer().getPlayerList().setName(name);
            if (showPlayerActivity) {
                ActivityStarter.startPlayerActivity(this);
            }
        }
    }


    /**
     * Acts only on a change: creates the overlay when asked to show and none exists, removes it
     * when asked to hide and one exists; repeating the same value does nothing.
     */
    private void showFuteScreenLock(boolean showFuteScreenLock) {
        if (ivFuteLock == null && showFuteScreenLock) {
            LogUtils.d("tt.debug", "create lock img");
            ViewGroup contentV = (ViewGroup) getWindow().getDecorView().findViewById(Window.ID_ANDROID_CONTENT);
            ivFuteLock = new ImageView(this);
            ivFuteLock.setImageResource(R.mipmap.img_player_bg);
            ivFuteLock.setScaleType(ImageView.ScaleType.FIT_XY);
            // Added as the last child of the content frame, so it draws above the screen's own
            // views and fills them.
            contentV.addView(ivFuteLock);
        } else if (ivFuteLock != null && !showFuteScreenLock) {
            LogUtils.d("tt.debug", "remove lock img");
            ViewGroup contentV = (ViewGroup) getWindow().getDecorView().findViewById(Window.ID_ANDROID_CONTENT);
            contentV.removeView(ivFuteLock);
            ivFuteLock.setVisibility(View.GONE);
            ivFuteLock = null;
        }
    }

    private class FuteScreenLockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as false, which removes the overlay.
            boolean showFuteScreenLock = intent.getBooleanExtra("showFuteScreenLock", false);
            showFuteScreenLock(showFuteScreenLock);
        }
    }
}
