/*
 * Screen that lets the user switch Bluetooth on before searching for a story device. initViews
 * matches the toggle background to the adapter's state and sizes the guide image and texts from
 * the "type" argument. onClick toggles Bluetooth and falls back to the system enable request when
 * a direct enable returns false. It moves on to BevaBtBabySearchFrag with the same arguments only
 * once Bluetooth is on. The toggle's background is the only record of the shown state: onClick,
 * the listener's open-error callback and onActivityResult each set it directly.
 */
package com.belnomex.bevatingting.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.controller.DeviceConnectController;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.bluetooth.BluetoothUtils;
import com.gy.widget.imageview.RatioImageView;

/**
 * 
 * 打开蓝牙界面
 */
public class BevaBtBabyOpenBtFrag extends BaseTtFrag
implements OnClickListener{

	@ViewInject(R.id.rlyt_title_left_img_btn)
	private View mVBack;
	@ViewInject(R.id.tv_title)
	private TextView mTvTitle;
	@ViewInject(R.id.iv_title_left_btn)
	private ImageView mIvBack;
	@ViewInject(R.id.v_open_bluetooth)
	private View mVOpenBtn;
	@ViewInject(R.id.tv_search)
	private TextView mTvSearch;
	@ViewInject(R.id.iv_guide)
	private RatioImageView mIvGuide;
	@ViewInject(R.id.tv_guide2)
	private TextView mTvGuide2;

	/**
	 * Read from the arguments in initViews; it picks the guide image size and texts, and is also
	 * passed on to the search screen inside the forwarded arguments.
	 */
	private int type;
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bevabtbaby_open_bt, container, false);
	}

	@Override
	protected void initViews(View view, Bundle savedInstanceState) {
		//同步蓝牙开关状态
		if(BTApplication.getBluetoothUtils().isBluetoothEnabled()){
			mVOpenBtn.setBackgroundResource(R.drawable.img_settings_toggle_btn_checked);
		}else{
			mVOpenBtn.setBackgroundResource(R.drawable.img_settings_toggle_btn_unchecked);
		}

		mTvTitle.setText("打开蓝牙");
		mIvBack.setImageResource(R.mipmap.img_default_back);
		mVBack.setVisibility(View.VISIBLE);
		mVBack.setOnClickListener(this);
		mVOpenBtn.setOnClickListener(this);
		mTvSearch.setOnClickListener(this);
		// getArguments() must not be null here; a missing "type" key reads as 0 and gives the
		// type-0 layout.
		type = getArguments().getInt("type");
		//0: 贝瓦故事机Q1, 2: 其他故事机, 1: 贝瓦魔法星
		if (type == 0||type == 2){
			ViewGroup.LayoutParams layoutParams = mIvGuide.getLayoutParams();
			mIvGuide.setRatio(1.066f);
			// The params object is changed and then set back, so the new width is applied to the
			// view.
			layoutParams.width = getResources().getDimensionPixelSize(R.dimen.connect_device_device_img_q1_width);
			mIvGuide.setLayoutParams(layoutParams);
			if (type == 0){
				mIvGuide.setImageResource(R.mipmap.img_device_connect_open_bt_beva_q1);
			}
			mTvSearch.setText("搜索贝瓦故事机");
		}else if (type == 1){
			ViewGroup.LayoutParams layoutParams = mIvGuide.getLayoutParams();
			mIvGuide.setRatio(0.51f);
			layoutParams.width = getResources().getDimensionPixelSize(R.dimen.connect_device_device_img_magic_star_width);
			mIvGuide.setLayoutParams(layoutParams);
			mIvGuide.setImageResource(R.mipmap.img_device_connect_open_bt_magic_star);
			mTvGuide2.setText("打开贝瓦魔法星开关，蓝牙默认开启");
			mTvSearch.setText("搜索贝瓦魔法星");
		}
	}


	@Override
	protected BaseFragmentActivityController instanceController() {
		// The shared controller instance; onClick uses it to swap in the search fragment.
		return DeviceConnectController.getInstance(mActivity);
	}

	@Override
	public void onResume() {
		super.onResume();
		BTApplication.getBluetoothUtils().addOnBluetoothListener(onBluetoothListener);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the listener added in onResume.
		BTApplication.getBluetoothUtils().removeOnBluetoothListener(onBluetoothListener);
	}
	/**
	 * Only onOpenError does anything. The listener is registered only between onResume and
	 * onPause, so it does not touch the toggle while the fragment is paused.
	 */
	private BluetoothUtils.OnBluetoothListener onBluetoothListener = new BluetoothUtils.OnBluetoothListener() {

		@Override
		public void onOpenError() {
			// Undoes the checked look that onClick sets when enableBluetooth(true) returned true
			// but opening then failed.
			mVOpenBtn.setBackgroundResource(R.drawable.img_settings_toggle_btn_unchecked);
		}

		//服务连接成功
		@Override
		public void onBluetoothProxyServiceConnected() {}
		//服务连接断开
		@Override
		public void onBluetoothProxyServiceDisConnected(){}
		@Override
		public void onFoundDevice(BluetoothDevice device,String name) {}
		@Override
		public void onDiscoveryFinished() {}
		@Override
		public void onBondStateChanged(BluetoothDevice device ,int state){}
		@Override
		public void onDeviceConnected(BluetoothDevice device) {}
		@Override
		public void onA2dpDeviceConnected(BluetoothDevice device) {}
		@Override
		public void onDeviceDisConnected(BluetoothDevice device) {}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlyt_title_left_img_btn:
			mActivity.finish();
			break;
		case R.id.v_open_bluetooth:
			// Checks the adapter's real state rather than the toggle's look, so a stale background
			// is corrected by the click.
			if(BTApplication.getBluetoothUtils().isBluetoothEnabled()){
				BTApplication.getBluetoothUtils().enableBluetooth(false);
				mVOpenBtn.setBackgroundResource(R.drawable.img_settings_toggle_btn_unchecked);
			}else{
				if(BTApplication.getBluetoothUtils().enableBluetooth(true)){
					mVOpenBtn.setBackgroundResource(R.drawable.img_settings_toggle_btn_checked);
				}else{
					// Reached when the direct enable returns false. The system dialog's outcome
					// comes back through onActivityResult under ENABLE_BLUETOOTH.
					Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);   
					startActivityForResult(mIntent, ENABLE_BLUETOOTH);
				}
			}
			break;
		case R.id.tv_search:
			if(BTApplication.getBluetoothUtils().isBluetoothEnabled()){
				// Passes the same arguments on, so the search fragment receives the same type
				// value.
				mController.replaceFragment(mActivity.getSupportFragmentManager(), R.id.flyt_content, BevaBtBabySearchFrag.class, getArguments());
			}else{
				TipToast.makeText(mActivity, "请先打开蓝牙", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	/**
	 * Request code that onActivityResult matches against the system enable dialog's result.
	 */
	private final int ENABLE_BLUETOOTH = 100;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ENABLE_BLUETOOTH) {
			// Only OK and CANCELED are handled; any other result code leaves the toggle as it was.
			if (resultCode == Activity.RESULT_OK) {
				TipToast.makeText(mActivity, "蓝牙开启成功", Toast.LENGTH_SHORT).show();
				mVOpenBtn.setBackgroundResource(R.drawable.img_settings_toggle_btn_checked);
			}else if(resultCode == Activity.RESULT_CANCELED){
				TipToast.makeText(mActivity, "蓝牙开启失败", Toast.LENGTH_SHORT).show();
				mVOpenBtn.setBackgroundResource(R.drawable.img_settings_toggle_btn_unchecked);
			}
		}

	}

}
