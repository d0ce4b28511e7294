/*
 * Shows and edits the user settings: sleep timer, push, mobile-network use and cache clearing.
 * Each toggle is kept in BTApplication's shared preferences under enable_timer, enable_push,
 * use_mobile_net and timer_time. initViews reads those keys to set the toggle backgrounds,
 * measures the cache directory and positions the timer seek bar. onClick flips a key and its
 * background and reports an analytics event. While the timer is on, a SecCounter listener
 * registered under the class's simple name posts each tick to mHandler, which shows the remaining
 * time; onDestroy removes that listener and any queued messages.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.view.popups.TtAlertPopupWindow;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.constants.AppConstants;
import com.gy.utils.file.FileUtils;
import com.gy.utils.file.SdcardUtils;
import com.gy.utils.preference.SharedPreferenceUtils;
import com.gy.utils.string.StringUtils;
import com.gy.utils.timer.SecCounter;
import com.gy.widget.seekbar.TimerSeekBar;

import java.io.File;

public class SettingsActivity extends BaseTtActivity implements View.OnClickListener {
	@ViewInject(R.id.tv_title)
	private TextView mTvTitle;
	@ViewInject(R.id.iv_title_left_btn)
	private ImageView mIvBack;
	@ViewInject(R.id.rlyt_title_left_img_btn)
	private View mVBack;

    @ViewInject(R.id.rlyt_timer_seeker)
    private View mVTimerSeeker;
	@ViewInject(R.id.v_enable_timer)
	private View mVEnableTimer;
	@ViewInject(R.id.seeker_timer_seeker)
	private TimerSeekBar mSeekerTimer;

	@ViewInject(R.id.v_enable_push)
	private View mVEnablePush;

	@ViewInject(R.id.v_use_mobile_net)
	private View mVUseMobileNet;

	@ViewInject(R.id.tv_clear_cache)
	private TextView mTvClearCache;
	@ViewInject(R.id.rlyt_clear_cache)
	private View mVClearCache;

	@ViewInject(R.id.rlyt_about_beva)
	private View mVAboutBeva;

	@ViewInject(R.id.tv_timer_time)
	private TextView mTvTime;

	@ViewInject(R.id.tv_version)
	private TextView mTvVersion;

	/**
	 * Cache directory size in bytes as last measured; onDeleteFinished subtracts the new size from
	 * it to get the freed amount.
	 */
	private long cacheFileLen;
    /**
     * Timer step in seconds: 15*60 = 900. Seek index i maps to 900*(i+1) seconds, and the step is
     * also the default for timer_time, so an unset timer means 15 minutes.
     */
    private int timeStep = 15*60;

	/**
	 * 启动自身的Activity
	 *
	 * @param context 上下文
	 */
	public static void startSelf(Context context){
		Intent intent = new Intent(context,SettingsActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void setContent(Bundle savedInstanceState) {
        setTransluentStatus(true);
		setContentView(R.layout.activity_settings);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		mTvTitle.setText("设置");
		mIvBack.setImageResource(R.mipmap.img_default_back);
		mVBack.setVisibility(View.VISIBLE);
		mVBack.setOnClickListener(this);
		mVEnableTimer.setOnClickListener(this);
		mVEnablePush.setOnClickListener(this);
		mVUseMobileNet.setOnClickListener(this);
		mVClearCache.setOnClickListener(this);
		mVAboutBeva.setOnClickListener(this);

		SharedPreferenceUtils preferenceUtils = BTApplication.getPreferenceUtils();
		boolean enableTimer = preferenceUtils.getBoolean("enable_timer",false);
		// Ticks are subscribed only when the timer is already on, so the countdown label updates
		// only while a timer runs.
		if(enableTimer){
            mVTimerSeeker.setVisibility(View.VISIBLE);
			mVEnableTimer.setBackgroundResource(R.drawable.img_settings_toggle_btn_checked);
			SecCounter.getInstance().addOnTimeListener(SettingsActivity.class.getSimpleName(),onTimeListener);
		}else{
            mVTimerSeeker.setVisibility(View.GONE);
			mVEnableTimer.setBackgroundResource(R.drawable.img_settings_toggle_btn_unchecked);
		}
		boolean enablePush = preferenceUtils.getBoolean("enable_push",true);
		if(enablePush){
			mVEnablePush.setBackgroundResource(R.drawable.img_settings_toggle_btn_checked);
		}else{
			mVEnablePush.setBackgroundResource(R.drawable.img_settings_toggle_btn_unchecked);
		}
		boolean useMobileNet = preferenceUtils.getBoolean("use_mobile_net",false);
		if(useMobileNet){
			mVUseMobileNet.setBackgroundResource(R.drawable.img_settings_toggle_btn_checked);
		}else{
			mVUseMobileNet.setBackgroundResource(R.drawable.img_settings_toggle_btn_unchecked);
		}
		// Measured once here and kept, so that the clear-cache result can report the difference.
		cacheFileLen = FileUtils.getFileSize(SdcardUtils.getCacheDir(SettingsActivity.this).getAbsolutePath());
		mTvClearCache.setText(StringUtils.formatFileSize(cacheFileLen));
		mTvVersion.setText("(" + AppConstants.getVersionName(SettingsActivity.this) + ")");

        // The saved length maps back to a seek index as time/timeStep-1, e.g. 2700/900-1 = 2; the
        // default 900 gives index 0.
        int time = preferenceUtils.getInt("timer_time",timeStep);
        mSeekerTimer.setOnChangedListener(onSeekerChangedListener);
        mSeekerTimer.moveTo(time/timeStep-1);
	}

	@Override
	protected BaseFragmentActivityController instanceController() {
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both the SecCounter registration and any queued MSG_TIMER messages are removed, so ticks
		// stop reaching this activity's views after it is destroyed.
		SecCounter.getInstance().removeOnTimeListener(SettingsActivity.class.getSimpleName(), onTimeListener);
		mHandler.removeMessages(MSG_TIMER);
	}

	@Override
	public void onClick(View v) {
		SharedPreferenceUtils preferenceUtils = BTApplication.getPreferenceUtils();
		switch (v.getId()){
			case R.id.v_enable_timer:{
				// The saved flag, not the view state, decides which way the toggle goes.
				boolean enableTimer = preferenceUtils.getBoolean("enable_timer",false);
				if(enableTimer){//close
					preferenceUtils.saveBoolean("enable_timer",false);
					mVEnableTimer.setBackgroundResource(R.drawable.img_settings_toggle_btn_unchecked);
					mVTimerSeeker.setVisibility(View.GONE);
					SecCounter.getInstance().removeOnTimeListener(SettingsActivity.class.getSimpleName());
                    mTvTime.setText("");
					Analytics.onEvent(SettingsActivity.this,"bb3_mine_timer",new String[]{"name"},new String[]{"close"});
				}else{//open
					preferenceUtils.saveBoolean("enable_timer",true);
					mVEnableTimer.setBackgroundResource(R.drawable.img_settings_toggle_btn_checked);
                    mVTimerSeeker.setVisibility(View.VISIBLE);
					// Any earlier registration under the same key is dropped before adding, so
					// repeated opens leave a single listener.
					SecCounter.getInstance().removeOnTimeListener(SettingsActivity.class.getSimpleName());
					SecCounter.getInstance().addOnTimeListener(SettingsActivity.class.getSimpleName(),onTimeListener);
                    // Opening starts the player's timer with the saved length (default 900 s); the
                    // event reports minutes, e.g. 1800/60 = 30 gives "30分钟".
                    int time = preferenceUtils.getInt("timer_time",timeStep);
					BTApplication.getAudioPlayer().startTimer(time);
					Analytics.onEvent(SettingsActivity.this,"bb3_mine_timer",new String[]{"name","time"},new String[]{"open",time/60+"分钟"});
				}
			}break;
			case R.id.v_enable_push:{
				boolean enablePush = preferenceUtils.getBoolean("enable_push",true);
				if(enablePush){
					BTApplication.unRegisterUmengPush();
					preferenceUtils.saveBoolean("enable_push",false);
					mVEnablePush.setBackgroundResource(R.drawable.img_settings_toggle_btn_unchecked);
					Analytics.onEvent(SettingsActivity.this,"bb3_mine_enablePush",new String[]{"name"},new String[]{"close"});
				}else{
					BTApplication.registerUmengPush();
					preferenceUtils.saveBoolean("enable_push",true);
					mVEnablePush.setBackgroundResource(R.drawable.img_settings_toggle_btn_checked);
					Analytics.onEvent(SettingsActivity.this,"bb3_mine_enablePush",new String[]{"name"},new String[]{"open"});
				}
			}break;
			case R.id.v_use_mobile_net:{
				boolean useMobileNet = preferenceUtils.getBoolean("use_mobile_net",false);
				if(useMobileNet){
					preferenceUtils.saveBoolean("use_mobile_net",false);
					mVUseMobileNet.setBackgroundResource(R.drawable.img_settings_toggle_btn_unchecked);
					Analytics.onEvent(SettingsActivity.this,"bb3_mine_use3G",new String[]{"name"},new String[]{"close"});
				}else{
					// Enabling mobile-network use needs confirmation: the flag and background
					// change only in onRightBtnClick, while the left button and the back key just
					// dismiss the popup.
					new TtAlertPopupWindow(this).setText("网络提醒",getString(R.string.popup_warning_mobile_net),"取消","确定")
							.setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
								@Override
								public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
									ttAlertPopupWindow.dismiss();
								}

								@Override
								public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View v) {
									BTApplication.getPreferenceUtils().saveBoolean("use_mobile_net", true);
									mVUseMobileNet.setBackgroundResource(R.drawable.img_settings_toggle_btn_checked);
									ttAlertPopupWindow.dismiss();
									Analytics.onEvent(SettingsActivity.this,"bb3_mine_use3G",new String[]{"name"},new String[]{"open"});
								}
							}).enableKeyBackDismiss().show();
				}
			}break;
			case R.id.rlyt_clear_cache:{
				// The result arrives through onDeleteCallback; the size label is not updated here.
				FileUtils.deleteFiles(SdcardUtils.getCacheDir(SettingsActivity.this).getAbsolutePath(),onDeleteCallback);
				Analytics.onEvent(this,"bb3_mine_clearCache");
			}break;
			case R.id.rlyt_about_beva:{
				ActivityStarter.startTtAboutActivity(SettingsActivity.this);
				Analytics.onEvent(this,"bb3_mine_about");
			}break;
			case R.id.rlyt_title_left_img_btn:{
				finish();
			}break;
		}
	}

	private final int MSG_TIMER = 1;
	/**
	 * Created with the no-argument constructor, so it binds to the looper of the thread building
	 * the activity and runs handleMessage there; ticks are routed through it before they touch
	 * views.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case MSG_TIMER:{
					// Drops any older queued tick so only the latest one is shown.
					mHandler.removeMessages(MSG_TIMER);
					int time = msg.arg1;
					int timerTime = BTApplication.getPreferenceUtils().getInt("timer_time",timeStep);
					// Remaining seconds are the saved length minus the tick value; e.g. 900 - 300
					// = 600 is shown as formatted time. At zero or below, the label clears, the
					// seek area hides and the toggle shows off.
					int dt = timerTime-time;
					if(dt<=0){
                        mTvTime.setText("");
                        mVTimerSeeker.setVisibility(View.GONE);
						mVEnableTimer.setBackgroundResource(R.drawable.img_settings_toggle_btn_unchecked);
					}else {
                        mTvTime.setText(StringUtils.formatTimeSecond(dt));
					}
				}break;
			}
		}
	};

	/**
	 * On each seek change, the tick listener is re-registered, the length is saved as
	 * timeStep*(index+1) (index 0 gives 900 s, index 3 gives 3600 s) and the player's timer is
	 * restarted with it.
	 */
	private TimerSeekBar.OnChangedListener onSeekerChangedListener = new TimerSeekBar.OnChangedListener() {
		@Override
		public void OnChanged(TimerSeekBar stepSeekBar, int index) {
			SecCounter.getInstance().removeOnTimeListener(SettingsActivity.class.getSimpleName());
			SecCounter.getInstance().addOnTimeListener(SettingsActivity.class.getSimpleName(),onTimeListener);
			int time = timeStep*(index+1);
			BTApplication.getPreferenceUtils().saveInt("timer_time", time);
			BTApplication.getAudioPlayer().startTimer(time);
		}
	};

	/**
	 * Forwards each tick's second count to mHandler as arg1, narrowing the long to int.
	 */
	private SecCounter.OnTimeListener onTimeListener = new SecCounter.OnTimeListener() {
		@Override
		public void onTime(long second) {
			Message msg = Message.obtain();
			msg.what = MSG_TIMER;
			msg.arg1 = (int) second;
			mHandler.sendMessage(msg);
		}
	};

	private FileUtils.OnDeleteCallback onDeleteCallback = new FileUtils.OnDeleteCallback() {
		@Override
		public void onDeleteFile(File file) {

		}

		@Override
		public void onDeleteFinished() {
			// Re-measures the cache and takes freed bytes as old minus new, e.g. 5,000,000 -
			// 1,200,000 = 3,800,000; cacheFileLen is updated before any UI work.
			long newSize = FileUtils.getFileSize(SdcardUtils.getCacheDir(SettingsActivity.this).getAbsolutePath());
			final long dSize = cacheFileLen-newSize;
			cacheFileLen = newSize;
			if(dSize>0) {
				final String sizeStr = StringUtils.formatFileSize(dSize);
				// The label and toast go through runOnUiThread so they run on the UI thread
				// whatever thread calls back; the size is measured again inside.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cacheFileLen = FileUtils.getFileSize(SdcardUtils.getCacheDir(SettingsActivity.this).getAbsolutePath());
						mTvClearCache.setText(StringUtils.formatFileSize(cacheFileLen));
						TipToast.makeText(SettingsActivity.this, "清理完成，已清理" + sizeStr, Toast.LENGTH_SHORT).show();
					}
				});
			}else{
				// When the size did not shrink (difference zero or negative), only a plain
				// completion toast appears.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TipToast.makeText(SettingsActivity.this, "清理完成", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	};
}
