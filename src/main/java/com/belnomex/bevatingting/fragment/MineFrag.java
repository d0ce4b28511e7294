/*
 * Builds the "mine" tab: it inflates its layout, sends taps on its entries to other screens with
 * an analytics event for most of them, and shows one recommended app. The recommended app lives in
 * recommendApp. It is read back from preferences on every start and every show/hide change, then
 * replaced by the first item of a "RecApp" load through HomeController. That item is saved back to
 * preferences, so the next start can show it before the load returns. Tapping the recommended
 * entry tries to launch an installed app by package name and falls back to the download URL.
 */
package com.belnomex.bevatingting.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.activity.BevaBtBabyConnectActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.recommend.Recommend;
import com.belnomex.bevatingting.beans.recommend.Recommends;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.HomeController;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.controller.IDataLoadCallback;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.constants.AppConstants;

/**
 * 我的
 */
public class MineFrag extends BaseTtFrag implements View.OnClickListener, IDataLoadCallback {

	@ViewInject(R.id.iv_login)private ImageView mIvLogin;
	@ViewInject(R.id.tv_login)private TextView mTvLogin;
	@ViewInject(R.id.llyt_mine_download)private View mVMineDown;
	@ViewInject(R.id.llyt_mine_recent_play)private View mVMineRecentPlay;
	@ViewInject(R.id.llyt_mine_favor)private View mVMineFavor;
	@ViewInject(R.id.llyt_rec_app)private View mVRecApp;
	@ViewInject(R.id.tv_rec_app)private TextView mTvRecApp;
	@ViewInject(R.id.iv_rec_app)private ImageView mIvRecApp;
	
	@ViewInject(R.id.rlyt_mine_device)private View mVMineDevice;
	@ViewInject(R.id.llyt_device_q1)private View mVDeviceQ1;
	@ViewInject(R.id.llyt_device_baby1)private View mVDeviceBaby1;
	@ViewInject(R.id.llyt_device_magic_star)private View mVDeviceMagicStar;
	
	@ViewInject(R.id.rlyt_shop)private View mVShop;
	@ViewInject(R.id.rlyt_feedback)private View mVFeedBack;
	@ViewInject(R.id.rlyt_settings)private View mVSettings;
	
	/**
	 * Recommended app currently shown, filled from preferences or the latest load; while it is
	 * null the recommended-app tap does nothing.
	 */
	private Recommend recommendApp;
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mine, container,false);
	}

	@Override
	protected void initViews(View rootView, Bundle savedInstanceState) {
		// Every clickable entry shares this fragment as its listener, and onClick tells them apart
		// by view id.
		mIvLogin.setOnClickListener(this);
		mTvLogin.setOnClickListener(this);
		mVMineDown.setOnClickListener(this);
		mVMineRecentPlay.setOnClickListener(this);
		mVMineFavor.setOnClickListener(this);
		mVRecApp.setOnClickListener(this);
		mVMineDevice.setOnClickListener(this);
		mVDeviceQ1.setOnClickListener(this);
		mVDeviceBaby1.setOnClickListener(this);
		mVDeviceMagicStar.setOnClickListener(this);
		mVShop.setOnClickListener(this);
		mVFeedBack.setOnClickListener(this);
		mVSettings.setOnClickListener(this);
	}

	@Override
	protected BaseFragmentActivityController instanceController() {
		// onStart casts mController to HomeController, so this must keep returning that type.
		return HomeController.getInstance(mActivity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llyt_mine_download:
			ActivityStarter.startDownloadActivity(mActivity);
			Analytics.onEvent(mActivity, "bb3_mine_localClick", new String[]{"name"}, new String[]{"我的下载"});
			break;
		case R.id.llyt_mine_recent_play:
			ActivityStarter.startRecentPlayActivity(mActivity);
			Analytics.onEvent(mActivity, "bb3_mine_localClick", new String[]{"name"}, new String[]{"最近播放"});
			break;
		case R.id.llyt_mine_favor:
			ActivityStarter.startFavorActivity(mActivity);
			Analytics.onEvent(mActivity, "bb3_mine_localClick", new String[]{"name"}, new String[]{"我的收藏"});
			break;
		case R.id.llyt_rec_app: // 推荐应用：已安装则打开，否则去下载
			// The fallback needs recommendApp.downloadUrl, so nothing happens until a
			// recommendation exists.
			if(null!=recommendApp){
				Analytics.onEvent(mActivity, "bb3_mine_recApp");
				Intent intent = null;
				try{
					// The launch target is the fixed TTConstants.BevaEGPackageName, not a field of
					// recommendApp; any exception while building or starting this intent drops to
					// the download URL.
					intent = AppConstants.getAppIntentByPackageName(mActivity, TTConstants.BevaEGPackageName);
					startActivity(intent);
				}catch(Exception e){
					try {
						// Opens the download URL with ACTION_VIEW, which lets the system pick a
						// handler such as a browser or store.
						Uri uri=Uri.parse(recommendApp.downloadUrl);
						intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} catch (Exception e2) {
						// If the URL cannot be opened either, the error is only printed and the
						// tap shows no result.
						e2.printStackTrace();
					} 
				}
			}
			break;
		// The three device entries open the same connect screen with different DeviceType values
		// and log one event whose "name" tells them apart.
		case R.id.llyt_device_baby1:
			ActivityStarter.startBevaBtBabyConnectActivity(mActivity, BevaBtBabyConnectActivity.DeviceType.BevaBaby1);
			Analytics.onEvent(mActivity, "bb3_mine_bevaBB", new String[]{"name"}, new String[]{"baby1"});
			break;
		case R.id.llyt_device_q1:
			ActivityStarter.startBevaBtBabyConnectActivity(mActivity, BevaBtBabyConnectActivity.DeviceType.BevaQ1);
			Analytics.onEvent(mActivity, "bb3_mine_bevaBB", new String[]{"name"}, new String[]{"q1"});
			break;
		case R.id.llyt_device_magic_star:
			ActivityStarter.startBevaBtBabyConnectActivity(mActivity, BevaBtBabyConnectActivity.DeviceType.MagicStar);
			Analytics.onEvent(mActivity, "bb3_mine_bevaBB", new String[]{"name"}, new String[]{"m1"});
			break;
		case R.id.rlyt_shop:
			ActivityStarter.startWebActivity(mActivity,"船长铺子", TTConstants.BevaShopUrl,"");
			Analytics.onEvent(mActivity, "bb3_mine_market");
			break;
		case R.id.rlyt_feedback:
			// Feedback opens only with a network connection, and the SDK is initialised again on
			// each tap just before it opens.
			if(BTApplication.getWifiUtils().isNetworkConnected()){
				try {
					FeedbackAPI.init(mActivity.getApplication(), "YOUR_FEEDBACK_APP_KEY");
			        FeedbackAPI.openFeedbackActivity();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				TipToast.makeText(mActivity, "网络未连接", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.rlyt_settings:
			ActivityStarter.startSettingsActivity(mActivity);
			Analytics.onEvent(mActivity, "bb3_mine_settings");
			break;
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs on both hide and show, re-reading the cached recommendation each time.
		initData();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The cached app is shown first; the fresh one arrives later through onLoadSuccess.
		initData();
		((HomeController)mController).loadData("RecApp", null, this, true);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData(){
		// The cached value is displayed only when url, picUrl and downloadUrl are all non-empty.
		// It is still kept in recommendApp otherwise, so a tap can use an incomplete entry.
		recommendApp = BTApplication.getPreferenceUtils().get("mine_rec_app", Recommend.class);
		if(null!=recommendApp && !TextUtils.isEmpty(recommendApp.url)
				&& !TextUtils.isEmpty(recommendApp.picUrl)
				&& !TextUtils.isEmpty(recommendApp.downloadUrl)){
			imageLoader.displayImage(recommendApp.picUrl, mIvRecApp);
			mTvRecApp.setText(recommendApp.name);
		}
	}

	@Override
	public void onLoadSuccess(String type, Object result, Object none) {
		// Only the first recommendation is used, and a null or empty result leaves the current one
		// in place. Unlike initData, fields are not checked before display and save.
		Recommends recommends = (Recommends) result;
		if(null!=recommends && null!=recommends.recommends && recommends.recommends.size()>0){
			recommendApp = recommends.recommends.get(0);
			imageLoader.displayImage(recommendApp.picUrl, mIvRecApp);
			mTvRecApp.setText(recommendApp.name);
			BTApplication.getPreferenceUtils().save("mine_rec_app", recommendApp);
		}
	}

	/**
	 * Load failures are ignored, so the cached app stays on screen.
	 */
	@Override
	public void onLoadFail(String type, Object result) {
		
	}

	/**
	 * Errors are ignored as well; the display keeps whatever initData or an earlier success set.
	 */
	@Override
	public void onLoadError(String type, Object result) {
		
	}

}
