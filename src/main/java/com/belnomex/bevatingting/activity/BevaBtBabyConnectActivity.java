/*
 * Runs the Bluetooth connection flow for one kind of device. startSelf puts a DeviceType code into
 * the intent as "type", and initViews passes that code in a bundle to the open-Bluetooth fragment
 * it places in flyt_content. The controller is obtained from DeviceConnectController.getInstance
 * for this activity, and onStart sets a global application flag.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.controller.DeviceConnectController;
import com.belnomex.bevatingting.fragment.BevaBtBabyOpenBtFrag;
import com.gy.appbase.controller.BaseFragmentActivityController;

/**
 * 贝瓦宝宝APP-蓝牙(Bluetooth)连接Activity
 */ 
public class BevaBtBabyConnectActivity extends BaseTtActivity{
	public static void startSelf(Context mContext, int type) {
		Intent intent = new Intent(mContext, BevaBtBabyConnectActivity.class);
		intent.putExtra("type", type);
		mContext.startActivity(intent);
	}

		@Override
	protected void setContent(Bundle savedInstanceState) {
		setTransluentStatus(true);
		setContentView(R.layout.activity_bevabtbaby_connect);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		Bundle bundle = new Bundle();
		// If the intent has no "type" extra, BevaQ1 (0) is used, so a plain launch of this
		// activity assumes that device.
		bundle.putInt("type", getIntent().getIntExtra("type", DeviceType.BevaQ1));
		mController.replaceFragment(getSupportFragmentManager(), R.id.flyt_content, BevaBtBabyOpenBtFrag.class,bundle);
	}

	@Override
	protected BaseFragmentActivityController instanceController() {
		return DeviceConnectController.getInstance(this);
	}
	@Override
		protected void onStart() {
		super.onStart();
		// This runs on every start, not only the first, and nothing in this activity resets the
		// flag.
		BTApplication.isConnectBevaBtDevice = true;
	}

	/**
	 * Int codes sent as the "type" extra: 0, 1 and 2.
	 */
	public static final class DeviceType{
		/**
		 * 贝瓦Q1
		 */
		public static final int BevaQ1 = 0;
		/**
		 * 魔法书
		 */
		public static final int MagicStar = 1;
		/**
		 * 贝瓦宝宝1
		 */
		public static final int BevaBaby1 = 2;

	}

}
