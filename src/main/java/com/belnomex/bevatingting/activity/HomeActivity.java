package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.audioplayer.OnAudioPlayerListener;
import com.belnomex.bevatingting.audioplayer.PlayerList;
import com.belnomex.bevatingting.beans.config.TtConfig;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.controller.HomeController;
import com.belnomex.bevatingting.fragment.ContentLibFrag;
import com.belnomex.bevatingting.fragment.DefaultErrorFrag;
import com.belnomex.bevatingting.fragment.DefaultLoadingFrag;
import com.belnomex.bevatingting.fragment.HomeRecommendFrag;
import com.belnomex.bevatingting.fragment.MineFrag;
import com.belnomex.bevatingting.fute.AppLinkService;
import com.belnomex.bevatingting.view.popups.TtExitPopupWindow;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.audio.mediaplayer.MediaStatus;
import com.gy.utils.log.LogUtils;

public class HomeActivity extends BaseTtActivity implements View.OnClickListener, IDataLoadCallback {

    /**
     * Index of the shown tab as used by setSelectedItem: 0 recommend, 1 content library, 3 mine;
     * values outside 0..3 are never stored.
     */
    private int selectedItem = 0;

    // widget
    @ViewInject(R.id.llyt_bottomBar_Recommand)
    private View mVRec;
    @ViewInject(R.id.iv_bottomBar_recommand)
    private ImageView mIvRec;
    @ViewInject(R.id.llyt_bottomBar_contentLib)
    private View mVContentLib;
    @ViewInject(R.id.iv_bottomBar_contentLib)
    private ImageView mIvContentLib;
    @ViewInject(R.id.llyt_bottomBar_beva)
    private View mVBeva;
    @ViewInject(R.id.iv_bottomBar_beva)
    private ImageView mIvBeva;
    @ViewInject(R.id.llyt_bottomBar_chat)
    private View mVChat;
    @ViewInject(R.id.iv_bottomBar_chat)
    private ImageView mIvChat;
    @ViewInject(R.id.llyt_bottomBar_mine)
    private View mVMine;
    @ViewInject(R.id.iv_bottomBar_mine)
    private ImageView mIvMine;
    @ViewInject(R.id.iv_msg_tip)
    private ImageView mIvMsgTip;
    @ViewInject(R.id.v_fute)
    private View mVFute;

    // related
    private TtExitPopupWindow ttExitPopupWindow;
    /**
     * Button 1 of the error fragment does nothing; button 2 retries the config load.
     */
    private DefaultErrorFrag.DefaultNetErrorFragCallback defaultNetErrorFragCallback = new DefaultErrorFrag.DefaultNetErrorFragCallback() {
        @Override
        public void onButton1Click() {

        }

        @Override
        public void onButton2Click() {
            ((HomeController) mController).loadData("TTConfig", null, HomeActivity.this, true);
            initData();
        }
    };

    // static func
    public static void startSelf(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        context.startActivity(intent);
    }

    public static void startSelfForFute(Context context, boolean showLockScreen) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("showLockScreen", showLockScreen);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as a
        // service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startSelf(Context context, String extra) {
        Intent intent = new Intent(context, HomeActivity.class);
        // The link is read in onStart, or in onNewIntent when the activity already exists.
        intent.putExtra("extra", extra);
        context.startActivity(intent);
    }


    // life circle
    @Override
    protected void setContent(Bundle savedInstanceState) {
        LogUtils.d("app.trace.HomeActivity", getClass().getSimpleName() + " --> " + "setContent");
        // Applied before setContentView so the layout is inflated under a translucent status bar.
        setTransluentStatus(true);
        setContentView(R.layout.activity_home);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        mVRec.setOnClickListener(this);
        mVContentLib.setOnClickListener(this);
        mVBeva.setOnClickListener(this);
        mVChat.setOnClickListener(this);
        mVMine.setOnClickListener(this);
        mVFute.setOnClickListener(this);
        // Makes the content library the tab that initData opens once the config is present.
        selectedItem = 1;

    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        // The controller is a shared instance, and mController is cast to HomeController for
        // loading.
        return HomeController.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running on every start means a return to this screen either redraws the current tab or
        // retries a missing config.
        initData();
        BTApplication.getAudioPlayer().addOnAudioPlayerListener(onAudioPlayerListener);
        // Status is requested after the listener is added, so a report, if one follows, reaches
        // onStatusChanged.
        BTApplication.getAudioPlayer().updatePlayerStatus();
        String extra = getIntent().getStringExtra("extra");
        // Links are acted on only when the app is not in the NewerCreated state. The value is then
        // blanked so a later onStart does not open it again; extras with another prefix stay in
        // place.
        if (!TextUtils.isEmpty(extra) && BTApplication.appState != BTApplication.AppState.NewerCreated) {
            if (extra.startsWith("bevatt://")) {
                ActivityStarter.startRecActivity(this, "贝瓦推荐", extra, "");
                getIntent().putExtra("extra", "");
            }
        }

        // start the link service when no app is connected yet
        if(AppLinkService.getInstance() == null || !AppLinkService.getInstance().isAppConnected()){
            mVFute.setVisibility(View.GONE);
            Intent intent = new Intent();
            intent.setClass(BTApplication.getApplication(), AppLinkService.class);
            BTApplication.getApplication().startService(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        BTApplication.getAudioPlayer().removeOnAudioPlayerListener(onAudioPlayerListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is not called, so getIntent still returns the old intent; both are blanked
        // after use. In the NewerCreated state the link is passed to the splash screen instead and
        // this activity finishes.
        String extra = intent.getStringExtra("extra");
        if (!TextUtils.isEmpty(extra) && BTApplication.appState != BTApplication.AppState.NewerCreated) {
            if (extra.startsWith("bevatt://")) {
                ActivityStarter.startRecActivity(this, "贝瓦推荐", extra, "");
                getIntent().putExtra("extra", "");
                intent.putExtra("extra", "");
            }
        } else if (!TextUtils.isEmpty(extra) && BTApplication.appState == BTApplication.AppState.NewerCreated) {
            ActivityStarter.startSplashActivity(this, extra);
            finish();
        }
    }

    /**
     * Back asks before leaving: the exit popup, made once and shown again on later presses.
     */
    @Override
    public void onBackPressed() {
        // The popup is built once on the first back press and reused afterwards.
        if (ttExitPopupWindow == null) {
            ttExitPopupWindow = new TtExitPopupWindow(this)
                    .setText(getString(R.string.app_name), "确定要退出吗？", "取消", "退出")
                    .setOnTtAlertWindowListener(new ExitPopupListener(this));
        }
        ttExitPopupWindow.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The proxy is reset only if the service instance still exists.
        AppLinkService proxy = AppLinkService.getInstance();
        if(proxy != null) {
            proxy.resetProxy();
        }
    }

    // private func
    private void initData() {
        // A null URL config means the config has not been loaded or stored yet.
        if (BTApplication.getTtUrlConfig() == null) {
            // This activity passes itself as the IDataLoadCallback, so the result arrives in
            // onLoadSuccess or onLoadError.
            mController.showFragment(getSupportFragmentManager(), true, null, R.id.flyt_content, DefaultLoadingFrag.class);
            ((HomeController) mController).loadData("TTConfig", null, this, true);
        } else {
            setSelectedItem(selectedItem);
        }
    }

    @Override
    public void onLoadSuccess(String key, Object data, Object extra) {
        TtConfig ttConfig = (TtConfig) data;

        // The outer hash is copied onto systemUrl before the check and before it is saved.
        ttConfig.systemUrl.hash = ttConfig.hash;
        if (ttConfig.systemUrl.isCorrect()) {
            // The config is both saved to preferences and set on the application, and tab 1 is
            // then chosen regardless of selectedItem.
            BTApplication.getPreferenceUtils().save("", ttConfig.systemUrl);
            BTApplication.setTtUrlConfig(ttConfig.systemUrl);
            setSelectedItem(1);
        } else {
            // A config that fails the check is handled like a load error, with an empty key.
            onLoadError("", extra);
        }
    }

    @Override
    public void onLoadFail(String key, Object extra) {
    }

    @Override
    public void onLoadError(String key, Object extra) {
        // The error fragment replaces the content area, and its reload button is wired to
        // defaultNetErrorFragCallback.
        DefaultErrorFrag defaultErrorFrag = ((DefaultErrorFrag) mController.showFragment(getSupportFragmentManager(), true, null, R.id.flyt_content, DefaultErrorFrag.class));
        defaultErrorFrag.setCallback(defaultNetErrorFragCallback);
        defaultErrorFrag.setContent(R.mipmap.img_default_net_error, getResources().getString(R.string.default_load_error), "", getResources().getString(R.string.default_reload));


    }

    @Override
    public void onClick(View v) {
        // Tab taps are ignored until the URL config is loaded.
        TtUrlConfig ttUrlConfig = BTApplication.getTtUrlConfig();
        if (ttUrlConfig != null) {
            switch (v.getId()) {
                case R.id.llyt_bottomBar_Recommand:
                    setSelectedItem(0);
                    break;
                case R.id.llyt_bottomBar_contentLib:
                    setSelectedItem(1);
                    Analytics.onEvent(this, "bb3_home_bottom_bar", new String[]{"name"}, new String[]{"contentLib"});
                    break;
                case R.id.llyt_bottomBar_beva:
                    // The beva and chat items open other activities and leave the selected tab
                    // unchanged.
                    ActivityStarter.startPlayerActivity(this);
                    Analytics.onEvent(this, "bb3_home_bottom_bar", new String[]{"name"}, new String[]{"player"});
                    break;
                case R.id.llyt_bottomBar_chat:
                    ActivityStarter.startChatActivity(this);
                    break;
                case R.id.llyt_bottomBar_mine:
                    setSelectedItem(3);
                    Analytics.onEvent(this, "bb3_home_bottom_bar", new String[]{"name"}, new String[]{"mine"});
                    break;
            }
        }
    }

    /**
     * Resets the four tab icons to their unselected images; the beva icon is left alone because it
     * is animated instead.
     */
    public void clearSelectedItem() {
        mIvRec.setImageResource(R.mipmap.img_home_bottom_bar_recommand);
        mIvContentLib.setImageResource(R.mipmap.img_home_bottom_bar_contentlib);
        mIvChat.setImageResource(R.mipmap.img_home_bottom_bar_chat);
        mIvMine.setImageResource(R.mipmap.img_home_bottom_bar_mine);
    }

    public void setSelectedItem(int item) {
        clearSelectedItem();
        // An out-of-range value keeps the previous selection. For example, setSelectedItem(7)
        // redraws whichever tab selectedItem already holds.
        if (item >= 0 && item <= 3) {
            selectedItem = item;
        }

        // A stored value of 2 matches no case, so all icons stay unselected and the shown fragment
        // is unchanged.
        switch (selectedItem) {
            case 0:
                mIvRec.setImageResource(R.mipmap.img_home_bottom_bar_recommand_selected);
                mController.showFragment(getSupportFragmentManager(), true, null, R.id.flyt_content, HomeRecommendFrag.class);
                break;
            case 1:
                mIvContentLib.setImageResource(R.mipmap.img_home_bottom_bar_contentlib_selected);
                mController.showFragment(getSupportFragmentManager(), true, null, R.id.flyt_content, ContentLibFrag.class);
                break;
            case 3:
                mIvMine.setImageResource(R.mipmap.img_home_bottom_bar_mine_selected);
                mController.showFragment(getSupportFragmentManager(), true, null, R.id.flyt_content, MineFrag.class);
                break;
        }
    }


    // listener
    private OnAudioPlayerListener onAudioPlayerListener = new OnAudioPlayerListener() {
        @Override
        public void onMpdConnectSuccess(String ip) {

        }

        @Override
        public void onMpdConnectFail(String ip) {

        }

        @Override
        public void onReconnectMpd(String ip) {

        }

        @Override
        public void onPlaylistChanged(PlayerList playerList, MediaStatus status) {

        }

        @Override
        public void onStatusChanged(PlayerList playerList, MediaStatus status) {
            // isPlaying 1 starts an endless linear turn around the icon's center, 10 seconds per
            // turn, if none is running; 0 stops it; any other value leaves it as it is.
            if (status.isPlaying == 1) {
                if (mIvBeva.getAnimation() == null) {
                    Animation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setDuration(10 * 1000);
                    animation.setRepeatCount(Animation.INFINITE);
                    mIvBeva.startAnimation(animation);
                }
            } else if (status.isPlaying == 0) {
                if (mIvBeva.getAnimation() != null) {
                    mIvBeva.clearAnimation();
                }
            }
        }
    };
}
