/*
 * Hosts a libGDX game view full-screen, with two overlays on top: a rounded image the speech SDK
 * can show or clear, and a black layer whose alpha dims the screen on voice command. Sizes of the
 * overlays are scaled from a 720x1280 design grid to the real window size. The SDK conversation
 * listener lives from initViews to onDestroy. The image and listen callbacks, the game's
 * foreground and background notices, keep-screen-on and the network listener are all paired
 * between onResume and onPause. Server responses of type adjust_brightness change the dim alpha in
 * steps of 25 and answer with a spoken phrase.
 */
package com.belnomex.bevatingting.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorvato.xlsdk.Entity.Config;
import com.lorvato.xlsdk.client.AsrListenCallBack;
import com.lorvato.xlsdk.client.ImageViewCallBack;
import com.lorvato.xlsdk.util.InfoUtil;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.BaseGdxViewIniter;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.game.GameAdapter;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.belnomex.xlsdk.MsgContent;
import com.belnomex.xlsdk.Xlsdk;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.constants.WindowConstants;
import com.gy.utils.log.LogUtils;
import com.gy.utils.wifi.WifiUtils;
import com.gy.widget.imageview.RoundRectImageView;

import java.util.List;

public class GameActivity extends BaseTtActivity implements View.OnClickListener {

    // widget
    @ViewInject(R.id.flyt_gameRoot)
    private FrameLayout flytGameRoot;
    @ViewInject(R.id.rlyt_gameImgRoot)
    private RelativeLayout rlytGameImgRoot;
    @ViewInject(R.id.iv_gameImg)
    private RoundRectImageView ivGameImg;
    @ViewInject(R.id.v_tvBg)
    private View vTvBg;
    @ViewInject(R.id.v_brightness)
    private View vBrightness;


    // fields
    private float windowW;
    private float windowH;
    /**
     * Pixels per design unit, found by dividing the window size by the 720x1280 design grid; a
     * 1080x1920 window gives stepX and stepY of 1.5.
     */
    private float stepX;
    private float stepY;
    /**
     * Alpha of the black layer on vBrightness, kept between 0 (no dimming) and 200 (darkest) by
     * onServerResponse.
     */
    private int brihgtAlpha;


    // related fields
    private GameAdapter gameAdapter;
    private final int MSG_HIDE_GAME_IMG = 1;
    /**
     * Created on the thread that builds the activity, so handleMessage runs there; message 1 hides
     * the image overlay.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_GAME_IMG:
                    rlytGameImgRoot.setVisibility(View.GONE);
                    break;
            }
        }
    };


    // static func
    public static void startSelf(Context context) {
        Intent intent = new Intent(context, GameActivity.class);
        context.startActivity(intent);
    }


    // life circle
    @Override
    protected void setContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_game);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Diagnostic identifiers are written to the app.trace log tag only.
        LogUtils.d("app.trace", "meta data -->" + InfoUtil.getMetaData(this, "com.belnomex.bevatingting"));
        LogUtils.d("app.trace", "device id -->" + InfoUtil.getDeviceId(this));
        LogUtils.d("app.trace", "user id ---->" + Config.USER_ID);
        LogUtils.d("app.trace", "pkg name --->" + getPackageName());

        // Registered here in initViews and removed in onDestroy, unlike the image and listen
        // callbacks, which are set in onResume and cleared in onPause.
        Xlsdk.getInstance().addConversationListener(conversationListener);

        BaseGdxViewIniter baseGdxViewIniter = new BaseGdxViewIniter(this);
        // The adapter must exist before onResume, which calls into it without a null check.
        gameAdapter = new GameAdapter(this);
        View gameView = baseGdxViewIniter.initializeForView(gameAdapter, new AndroidApplicationConfiguration());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        flytGameRoot.addView(gameView, params);

        // update window size
        windowW = WindowConstants.getInstance(this).getWindowWidth();
        windowH = WindowConstants.getInstance(this).getWindowHeight();
        // Worked example at 1080x1920: stepX = 1080/720 = 1.5 and stepY = 1920/1280 = 1.5, so the
        // TV background below is 945 px high with a 15 px top margin.
        stepX = windowW / 720;
        stepY = windowH / 1280;

        RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (630 * stepY));
        tvParams.topMargin = (int) (10 * stepY);
        vTvBg.setLayoutParams(tvParams);

        // The image box is 640x360 design units and sits centered, 48 units from the top; at step
        // 1.5 that is 960x540 px with a 72 px margin and a 60 px corner radius.
        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams((int) (640 * stepX), (int) (360 * stepY));
        ivParams.topMargin = (int) (48 * stepY);
        ivParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ivGameImg.setLayoutParams(ivParams);
        ivGameImg.setRoundRectRadus(40 * stepX);

        // A tap anywhere on the overlay root hides it through onClick.
        rlytGameImgRoot.setOnClickListener(this);

        // Alpha 0 makes the black layer fully transparent, so the screen starts undimmed.
        brihgtAlpha = 0;
        vBrightness.setBackgroundColor(Color.argb(brihgtAlpha, 0, 0, 0));

        // Microphone use needs a runtime request only from API 23 on; request code 1 is passed to
        // the system with the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        }
    }

    @Override
    protected BaseFragmentActivityController instanceController() {
        // With no controller returned, this activity does not route fragments through one.
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hidden on every resume so an image from an earlier session does not come back.
        rlytGameImgRoot.setVisibility(View.GONE);
        // These SDK callbacks exist only between onResume and onPause, so images and listen
        // requests are not handled while paused.
        Xlsdk.getInstance().setImageViewCallback(imageViewCallBack);
        Xlsdk.getInstance().setAsrListenCallBack(asrListenCallBack);

        // Paired with onGameEnterIntoBackground in onPause, so the game knows when it is visible.
        gameAdapter.onGameEnterIntoForground();
        // Keep-screen-on is held only while resumed and cleared again in onPause.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Because it is removed in onPause, disconnect toasts and game notices happen only while
        // this screen is in front.
        BTApplication.getWifiUtils().addOnNetworkChangedListener(onNetworkChangedListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Xlsdk.getInstance().setImageViewCallback(null);
        Xlsdk.getInstance().setAsrListenCallBack(null);

        gameAdapter.onGameEnterIntoBackground();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        BTApplication.getWifiUtils().removeOnNetworkChangedListener(onNetworkChangedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Xlsdk.getInstance().removeConversationListener(conversationListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The returned instance is not used.
        WindowConstants.getInstance(GameActivity.this);
    }


    @Override
    public void onClick(View v) {
        // Only the image overlay root is handled; clicks from other views do nothing.
        switch (v.getId()) {
            case R.id.rlyt_gameImgRoot:
                rlytGameImgRoot.setVisibility(View.GONE);
                break;
        }
    }


    private AsrListenCallBack asrListenCallBack = new AsrListenCallBack() {
        @Override
        public void actListen() {
            // When the SDK asks to listen, a conversation is started with a null argument.
            Xlsdk.getInstance().startConversation(null);
        }
    };

    private ImageViewCallBack imageViewCallBack = new ImageViewCallBack() {
        @Override
        public void showImage(String imageUrl) {
            LogUtils.d("app.trace", "show iv : " + imageUrl);
            // TextUtils.isEmpty is true for both null and "", so the overlay is never opened
            // without an address.
            if (TextUtils.isEmpty(imageUrl)) return;
            rlytGameImgRoot.setVisibility(View.VISIBLE);
            // The overlay becomes visible first, then the URL is loaded into the rounded image
            // view.
            imageLoader.displayImageWithNoneDefaultImg(imageUrl, ivGameImg);
        }

        @Override
        public void clearImage() {
            LogUtils.d("app.trace", "clear iv : ");
            rlytGameImgRoot.setVisibility(View.GONE);
        }
    };


    private Xlsdk.ConversationListener conversationListener = new Xlsdk.ConversationListener() {
        @Override
        public void onStartListen() {
            LogUtils.d("app.trace", "onStartListen");


        }

        @Override
        public void onListenResult(String text) {
            LogUtils.d("app.trace", "onListenResult : " + text);
        }

        @Override
        public void onListenError(int code, String msg) {
            LogUtils.d("app.trace", "onListenError i=" + code + ", s=" + msg);
            // Only codes 20002 and 10108 show the SDK's message as a toast; every other code is
            // only logged.
            switch (code) {
                case 20002:
                    TipToast.makeText(GameActivity.this, msg, Toast.LENGTH_SHORT).show();
                    break;
                case 10108:
                    TipToast.makeText(GameActivity.this, msg, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        @Override
        public boolean onServerResponse(List<MsgContent> list) {
            // The return value reports whether an item in the list was consumed here; an empty
            // list gives false.
            boolean handled = false;
            for (MsgContent msgContent : list) {
                if ("adjust_brightness".equals(msgContent.msg_type)) {
                    handled = true;
                    String speakTxt = "";
                    // "up" brightens by lowering alpha 25 with a floor of 0, and any other type
                    // darkens by raising it 25 with a cap of 200. For example, 10 goes up to -15
                    // and is clamped to 0, and 190 goes down to 215 and is clamped to 200.
                    if ("up".equals(msgContent.type)) {
                        brihgtAlpha -= 25;
                        if (brihgtAlpha <= 0) brihgtAlpha = 0;
                        vBrightness.setBackgroundColor(Color.argb(brihgtAlpha, 0, 0, 0));
                        speakTxt = "阳光好刺眼";
                    } else {
                        brihgtAlpha += 25;
                        if (brihgtAlpha >= 200) brihgtAlpha = 200;
                        vBrightness.setBackgroundColor(Color.argb(brihgtAlpha, 0, 0, 0));
                        speakTxt = "天色暗下来了";
                    }
                    // The spoken reply matches the direction chosen above.
                    Xlsdk.getInstance().coversationTtsTalk(speakTxt);
                    // Only the first adjust_brightness item is applied; any later ones in the same
                    // list are ignored.
                    break;
                }
            }
            return handled;
        }

        @Override
        public void onServerError(int code, String msg) {
            LogUtils.d("app.trace", "onServerError i=" + code + " , s=" + msg);
        }

        @Override
        public void onSpeechStart(String tts) {
            LogUtils.d("app.trace", "onSpeechStart");
        }

        @Override
        public void onSpeechFinish() {
            LogUtils.d("app.trace", "onSpeechFinish");
        }

        @Override
        public void onSpeechError(int code, String msg) {
            LogUtils.d("app.trace", "onSpeechError i=" + code + " , s=" + msg);
        }
    };


    // listener
    private WifiUtils.OnNetworkChangedListener onNetworkChangedListener = new WifiUtils.OnNetworkChangedListener() {
        @Override
        public void onNetworkChanged(boolean isConnected, int type) {
            // Only loss of connection is acted on; reconnects are ignored. The game is told only
            // if its adapter already exists.
            if (!isConnected) {
                TipToast.makeText(GameActivity.this, "网络未连接", Toast.LENGTH_SHORT).show();
                if (gameAdapter != null) {
                    gameAdapter.onNetworkDisconnected();
                }
            }
        }
    };
}
