/*
 * Application entry point that sets up shared services when the process starts and hands out
 * process-wide singletons through static getters: the database helper, the download manager built
 * on it, the audio player and a cached URL config. onCreate marks the app as newly created and
 * resets the timer preference. It starts the download manager on the executor, ties network
 * changes to pausing and resuming downloads, and registers push only when the stored preference
 * allows it. Push can later be switched on or off through the two static push methods.
 */
package com.belnomex.bevatingting.application;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.audioplayer.AudioPlayer;
import com.belnomex.bevatingting.beans.config.TtUrlConfig;
import com.belnomex.bevatingting.database.TtDBHelper;
import com.belnomex.bevatingting.service.UmengMessageService;
import com.belnomex.share.SocialShare;
import com.belnomex.xlsdk.Xlsdk;
import com.gy.appbase.application.BaseApplication;
import com.gy.utils.download.DownloadManager;
import com.gy.utils.log.LogUtils;
import com.gy.utils.wifi.WifiUtils;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class BTApplication extends BaseApplication {
	private static TtUrlConfig ttUrlConfig;
	
	public static enum AppState {
		Normal,//进入正常状态
		NewerCreated,//新创建的
	}
	public static AppState appState;
	public static boolean isConnectBevaBtDevice = false;
	private static final boolean enableWifiDevice = false;
	@Override
	public void onCreate() {
		super.onCreate();	
		appState=AppState.NewerCreated;
		Analytics.isDebug(isDebug);
		getAudioPlayer();
		// The timer flag is cleared on every launch, so it starts false in each new process.
		getPreferenceUtils().saveBoolean("enable_timer", false);
		initDownloadManager();
		getWifiUtils().addOnNetworkChangedListener(onNetworkChangedListener);
		// A missing preference counts as enabled, so push registers until a stored false turns it
		// off.
		if (getPreferenceUtils().getBoolean("enable_push", true)){
			BTApplication.registerUmengPush();
		}
		SocialShare.init();
		// Failures from this SDK's init are caught and printed, so the rest of startup still runs.
		try {
			Xlsdk.init(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * MultiDex.install has to run here, before onCreate, so that classes in secondary dex files
	 * can be loaded during startup.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	/**
	 * Skips registration when the lowercased model contains both "mi" and "4c" (for example "MI
	 * 4C" becomes "mi 4c"). Otherwise it enables the push agent, registers for a device token and
	 * routes incoming messages to UmengMessageService. Callback results are only logged.
	 */
	public static void registerUmengPush(){
		String model = Build.MODEL + "";
		model = model.toLowerCase();
		if (model.contains("mi") && model.contains("4c")) {
			LogUtils.d("dev.user" + ".umeng.push", "mi-4c don't register push");
		} else {
			LogUtils.d("dev.user" + ".umeng.push", "register push : ");
			PushAgent pushAgent = PushAgent.getInstance(application);
			pushAgent.enable(new IUmengCallback() {

				@Override
				public void onSuccess() {
					LogUtils.d("dev.user" + ".umeng.push", "isDebug push success");
				}

				@Override
				public void onFailure(String errCode, String msg) {
					LogUtils.d("dev.user" + ".umeng.push", "isDebug push fail " + errCode);
				}
			});
			pushAgent.register(new IUmengRegisterCallback() {

				@Override
				public void onSuccess(String deviceToken) {
					LogUtils.d("dev.user" + ".umeng.push", "register success : " + deviceToken);
				}

				@Override
				public void onFailure(String msg, String errCode) {
					LogUtils.d("dev.user" + ".umeng.push", "register fail : " + msg);
				}
			});
			pushAgent.setPushIntentServiceClass(UmengMessageService.class);
			// Debug mode is switched off only when isDebug is false; otherwise the agent keeps its
			// default.
			if (!isDebug) {
				pushAgent.setDebugMode(false);
			}
		}
	}
	
	/**
	 * Disables the agent with no-op callbacks and clears the message service class, so no further
	 * messages are routed to it.
	 */
	public static void unRegisterUmengPush(){
		PushAgent pushAgent = PushAgent.getInstance(application);
		pushAgent.disable(new IUmengCallback() {
			
			@Override
			public void onSuccess() {
			}
			
			@Override
			public void onFailure(String errCode, String msg) {
			}
		});
		pushAgent.setPushIntentServiceClass(null);
	}
	
	private static TtDBHelper mDBHelper;
	/**
	 * Created on first call and reused afterwards; synchronized as the executor and the main thread
	 * both ask for it at startup.
	 */
	public static synchronized TtDBHelper getDBHelper() {
		if (mDBHelper == null) {
			mDBHelper = new TtDBHelper();
		}
		return mDBHelper;
	}
	
	/**
	 * Resumes all downloads on Wi-Fi and pauses them on mobile data or when disconnected. Any
	 * other connected network type leaves downloads as they are.
	 */
	private WifiUtils.OnNetworkChangedListener onNetworkChangedListener = new WifiUtils.OnNetworkChangedListener() {
		
		@Override
		public void onNetworkChanged(boolean isConnected, int networkType) {
			if (isConnected && networkType == ConnectivityManager.TYPE_WIFI) {
				getDownloadManager().startAll();
			} else if (isConnected && (networkType == ConnectivityManager.TYPE_MOBILE ||
					networkType == ConnectivityManager.TYPE_MOBILE_DUN)) {
				getDownloadManager().pauseAll();
			}else if(!isConnected) {
				getDownloadManager().pauseAll();
			}
		}
	};
	
	/**
	 * Makes the first download manager lookup, and with it a getDBHelper call, on the executor
	 * instead of the calling thread.
	 */
	private void initDownloadManager(){
		getExecutorService().execute(new Runnable() {
			
			@Override
			public void run() {
				getDownloadManager();
			}
		});
	}
	public static DownloadManager getDownloadManager(){
		return DownloadManager.getInstance(getDBHelper());
	}
	
	public static void setTtUrlConfig(TtUrlConfig config){
		ttUrlConfig = config;
	}
	/**
	 * Returns the config set by setTtUrlConfig. If none is held yet, it loads one from preferences
	 * and caches the result for later calls.
	 */
	public static TtUrlConfig getTtUrlConfig(){
		if(ttUrlConfig == null){
			ttUrlConfig = getPreferenceUtils().get("", TtUrlConfig.class);
		}
		
		return ttUrlConfig;
	}
	
	public static AudioPlayer getAudioPlayer() {
		return AudioPlayer.getInstance();
	}

	/**
	 * On every trim level, drops the image loader's memory cache and requests a garbage
	 * collection.
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		getImageLoader().clearMemCache();
		System.gc();
	}

}
