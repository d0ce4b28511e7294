/*
 * Entry screen that shows either a first-run guide pager or a splash image with a skip countdown,
 * then opens the home screen. initViews picks the mode from the not_first_install preference,
 * saving it on first run, and requests the remote config. The response stores the URL config in
 * BTApplication, loads the first splash picture when the splash view is visible, and starts the
 * 5-second countdown. Countdown end, skip, a click on the last guide page and a config error all
 * call onOvertime, which forwards any "extra" string to home, cancels mTimer and finishes; tapping
 * a splash picture that has a URL opens home with that URL instead.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnomex.Wo.xdioa;
import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.config.Splash;
import com.belnomex.bevatingting.beans.config.TtConfig;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.http.TtDataUtils;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.constants.WindowConstants;
import com.gy.utils.http.OnRequestListener;
import com.gy.utils.img.OnImageloadListener;
import com.gy.utils.log.LogUtils;
import com.gy.utils.preference.SharedPreferenceUtils;
import com.gy.widget.viewpager.banner.BannerCallback;
import com.gy.widget.viewpager.banner.FirstStartGuideView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends BaseTtActivity implements View.OnClickListener {
    @ViewInject(R.id.rlyt_splash)
    private View mVSplash;
	@ViewInject(R.id.iv_splash)
	private ImageView mIvSplash;
	@ViewInject(R.id.tv_splash_skip)
	private TextView  mTvSkip;
	@ViewInject(R.id.v_Splash_guide)
	private FirstStartGuideView mVGuide;

	/**
	 * Guide page drawables; their count sets the pager size, and the last index is the page whose
	 * click leaves the guide.
	 */
	private int[] guideImgs = new int[]{R.mipmap.img_splash_guide1,R.mipmap.img_splash_guide2};
	/**
	 * Created only by startCountdown and null until then, so the cancel calls outside the
	 * countdown task check it for null.
	 */
	private Timer mTimer;
	/**
	 * Held so that onDestroy can recycle it.
	 */
	private Bitmap splashBitmap;

	/**
	 * 启动自身的Activity
	 *
	 * @param context 上下文
	 */
	public static void startSelf(Context context){
		Intent intent = new Intent(context,SplashActivity.class);
		context.startActivity(intent);
	}

	/**
	 * 启动自身的Activity
	 *
	 * @param context 上下文
	 */
	public static void startSelf(Context context,String extra){
		Intent intent = new Intent(context,SplashActivity.class);
		intent.putExtra("extra", extra);
		context.startActivity(intent);
	}

	@Override
	protected void setContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		mVGuide.setCount(guideImgs.length);
		mVGuide.setBannerCallback(bannerCallback);

		SharedPreferenceUtils prefUtils = BTApplication.getPreferenceUtils();
		// On first run the guide is shown and the flag is saved at once, so later launches go
		// straight to the splash view.
		boolean notFirstInstall = prefUtils.getBoolean("not_first_install");
		if(notFirstInstall){//直接显示启动页
            mVSplash.setVisibility(View.VISIBLE);
			mVGuide.setVisibility(View.GONE);
		}else{//显示引导页
            mVSplash.setVisibility(View.GONE);
			mVGuide.setVisibility(View.VISIBLE);
			prefUtils.saveBoolean("not_first_install", true);
		}

		// The countdown is not started here; it begins only from the config response.
		getTTConfig();

        LogUtils.d("yue.gan", "splash get tt config");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onAppCreated() {
		// Sets BTApplication.appState to Normal from this base-class hook.
		BTApplication.appState = BTApplication.AppState.Normal;
	}

	@Override
	protected BaseFragmentActivityController instanceController() {
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops countdown ticks after destruction; the bitmap is recycled only if it
		// has not been recycled already.
		if(mTimer!=null) {
			mTimer.cancel();
		}
		if(splashBitmap!=null && !splashBitmap.isRecycled()){
			try {
				splashBitmap.recycle();
				splashBitmap = null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	private OnImageloadListener onImageloadListener = new OnImageloadListener() {
		@Override
		public void onImageLoadSuccess(String url, Bitmap bitmap) {
			splashBitmap = bitmap;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mIvSplash.setImageBitmap(splashBitmap);
				}
			});
		}

		@Override
		public void onImageLoadError(String url, Object extra) {

		}
	};

	private void getTTConfig(){
		BTApplication.getHttpUtils().getJson(TTConstants.getTtConfigUrl(), new OnRequestListener() {
			@Override
			public void onResponse(String url, Object responseData) {
                LogUtils.d("yue.gan","splash get tt config onResponse");
				// Each field is parsed in its own try block, so a missing systemUrl, splash array
				// or hash leaves only that field null and keeps the others.
				TtConfig ttConfig = new TtConfig();
				try{
					JSONObject jsonObject = (JSONObject) responseData;
					String systemUrl = jsonObject.getJSONObject("data").getString("systemUrl");
					TtUrlConfig ttUrlConfig = (TtUrlConfig) BTApplication.getHttpUtils().jsonStr2Object(TtUrlConfig.class,systemUrl);
					ttConfig.systemUrl = ttUrlConfig;
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					JSONObject jsonObject = (JSONObject) responseData;
					JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("splash");
					List<Splash> splashs = new ArrayList<Splash>();
					for(int i=0;i<jsonArray.length();i++){
						String splashStr = jsonArray.getString(i);
						Splash splash = (Splash) BTApplication.getHttpUtils().jsonStr2Object(Splash.class, splashStr);
						splashs.add(splash);
					}
					ttConfig.splash = splashs;
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					JSONObject jsonObject = (JSONObject) responseData;
					ttConfig.hash = jsonObject.getJSONObject("data").getString("hash");
				}catch(Exception e){
					e.printStackTrace();
				}
				// Only a parsed systemUrl counts as a usable config; without it the countdown
				// starts directly.
				if(ttConfig.systemUrl!=null){
					ttConfig.systemUrl.hash = ttConfig.hash;
					BTApplication.getPreferenceUtils().save("",ttConfig.systemUrl);
					BTApplication.setTtUrlConfig(ttConfig.systemUrl);
                    LogUtils.d("yue.gan.config","config : "+ttConfig.systemUrl.toString());
					// The first splash entry is shown only when it has a non-empty picUrl and the
					// splash view is visible; its Splash bean is stored as the image tag so that
					// onClick can read its url.
					if(ttConfig.splash!=null && ttConfig.splash.size()>=1 && !TextUtils.isEmpty(ttConfig.splash.get(0).picUrl)) {
                        if (SplashActivity.this.mVSplash.getVisibility()==View.VISIBLE) {
							SplashActivity.this.imageLoader.displayImageWithNoneDefaultImg(ttConfig.splash.get(0).picUrl, SplashActivity.this.mIvSplash);
							SplashActivity.this.mIvSplash.setTag(R.id.tag_key,ttConfig.splash.get(0));
							SplashActivity.this.mIvSplash.setOnClickListener(SplashActivity.this);
							Analytics.onEvent(SplashActivity.this,"bb3_splash_btns",new String[]{"name"},new String[]{"展示"});
                        }
					}
                    // In guide mode no countdown runs, and the user leaves through the last guide
                    // page.
                    if(SplashActivity.this.mVSplash.getVisibility()==View.VISIBLE) {
                        startCountdown();
                    }
					TtDataUtils.cacheTTRecommend4Search();
					TtDataUtils.cacheFuteRecData();
				}else{
					startCountdown();
				}
			}

			@Override
			public void onError(String msg) {
                LogUtils.d("yue.gan", "splash get tt config onError");
				onOvertime();
			}
		});
	}

	private BannerCallback bannerCallback = new BannerCallback() {
		@Override
		public void displayImage(ImageView imageView, int pos) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageResource(guideImgs[pos]);
		}

		@Override
		public void onItemClick(ImageView imageView, int pos) {
			// Only a click on the last page leaves the guide; with two images that is pos 1.
			if(pos == guideImgs.length-1){
				Analytics.onEvent(SplashActivity.this, "bb3_guide_click");
				onOvertime();
			}
		}

		@Override
		public int getIndicatorBottomMargin() {
			// Converts 60 dp to pixels; at density 2.0 that is 120.
			return (int) (60*getResources().getDisplayMetrics().density);
		}
	};

	/**
	 * Countdown seconds left: the label starts at 5 and each tick takes one off.
	 */
	private int count = 5;

	private void startCountdown(){
		mTvSkip.setVisibility(View.VISIBLE);
		mTvSkip.setOnClickListener(this);
		mTimer = new Timer();
		// The first tick comes after 1000 ms and then every 1000 ms, so with count 5 the screen
		// leaves about 5 s after the countdown starts.
		mTimer.schedule(mCountdownTask,1000,1000);
		mTvSkip.setText("点击跳过 "+count);
	}

	private TimerTask mCountdownTask = new TimerTask() {
		@Override
		public void run() {
			// TimerTask runs on the Timer's own thread, so the decrement and the label update are
			// posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					count--;
					if(count<=0){
						mTimer.cancel();
						onOvertime();
					}else{
						mTvSkip.setText("点击跳过 "+count);
					}
				}
			});
		}
	};

	private void onOvertime(){
		String extra = getIntent().getStringExtra("extra");
		// A non-empty extra is forwarded to home and then cleared in the intent, so a second call
		// reads it as empty and starts home without it.
		if(TextUtils.isEmpty(extra)) {
			ActivityStarter.startHomeActivity(SplashActivity.this);
		}else{
			ActivityStarter.startHomeActivity(SplashActivity.this, extra);
			getIntent().putExtra("extra","");
		}
        if(mTimer!=null) {
            mTimer.cancel();
        }
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		WindowConstants.getInstance(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.tv_splash_skip:{
				Analytics.onEvent(SplashActivity.this,"bb3_splash_btns",new String[]{"name"},new String[]{"跳过"});
				onOvertime();
			}break;
			case R.id.iv_splash:{
				Object object = mIvSplash.getTag(R.id.tag_key);
				if (object != null) {
					Splash splash = (Splash) object;
					// Only a Splash with a non-empty url navigates; otherwise the tap does nothing
					// and the countdown goes on.
					if (splash.url != null && !TextUtils.isEmpty(splash.url)) {
						ActivityStarter.startHomeActivity(SplashActivity.this, splash.url);
						if(mTimer!=null) {
							mTimer.cancel();
						}
						Analytics.onEvent(SplashActivity.this,"bb3_splash_btns",new String[]{"name"},new String[]{"点击"});
						finish();
					}
				}
			}break;
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// Passes the new base context to xdioa.setContext after the framework attaches it.
		xdioa.setContext(newBase);
	}

	/**
	 * @param keyCode 按键码
	 * @param event 按键事件
	 * @return 是否捕获
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回键交由 xdioa 处理
	 */
	@Override
	public void onBackPressed() {
		// The back key does not reach super; it is handled by xdioa.onBackPressed with this
		// activity.
		xdioa.onBackPressed(this);
	}

}
