/*
 * Scans for nearby Bluetooth devices and lists those whose lowercased name contains "beva" or
 * "baby-q1", one row per unique address, then connects the tapped one as an A2DP audio device.
 * Scanning starts in initViews and again on retry. Results arrive through the BluetoothUtils
 * listener, which is added in onResume and removed in onPause. The devices list and the container
 * rows are filled in the same order, so a row's tag index points back into the list. A tap
 * connects through A2dpConnecter when one could be built; otherwise it bonds, waits for the A2DP
 * proxy service, and then calls connectAudioDevice, driven by onBondStateChanged and
 * onBluetoothProxyServiceConnected.
 */
package com.belnomex.bevatingting.fragment;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.DeviceConnectController;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;
import com.gy.utils.bluetooth.A2dpConnecter;
import com.gy.utils.bluetooth.BluetoothUtils;
import com.gy.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class BevaBtBabySearchFrag extends BaseTtFrag implements View.OnClickListener, BluetoothUtils.OnBluetoothListener {

	/**
	 * 导航返回是否显示区域
	 */
	@ViewInject(R.id.rlyt_title_left_img_btn)
	private View               mVBack;

	/**
	 * 导航返回按钮
	 */
	@ViewInject(R.id.iv_title_left_btn)
	private ImageView          mIvBack;

	/**
	 * 导航标题
	 */
	@ViewInject(R.id.tv_title)
	private TextView           mTvTitle;

	/**
	 * 正在搜索动画显示区域
	 */
	@ViewInject(R.id.iv_anim1)
	private View               mVSearchAnim1;
	/**
	 * Second spinning view, turned the opposite way from the first.
	 */
	@ViewInject(R.id.iv_anim2)
	private View               mVSearchAnim2;

	/**
	 * Centre icon: it shows the device-type image while searching, and onDiscoveryFinished turns
	 * it into a clickable retry image.
	 */
	@ViewInject(R.id.iv_icon)
	private ImageView          mIvState;

	/**
	 * 正在搜索
	 */
	@ViewInject(R.id.tv_searching)
	private TextView           mTvSearching;

	/**
	 * 重新搜索
	 */
	@ViewInject(R.id.tv_research)
	private TextView           mTvResearch;

	/**
	 * Read from the "type" argument; 0, 1 and 2 choose the search icon, and 1 also changes the
	 * title and searching text.
	 */
	private int                type;

	/**
	 * 设备列表
	 */
	@ViewInject(R.id.llyt_device_container)
	private LinearLayout       mLlytDeviceContainer;

	/**
	 * Matching devices, unique by address, null until the first match; element i belongs to row i
	 * of mLlytDeviceContainer.
	 */
	private List<BluetoothDevice> devices;

	/**
	 * Stays null when its constructor threw in onResume, and null sends connect taps down the bond
	 * and proxy-service path.
	 */
	private A2dpConnecter      a2dpConnecter;
	/**
	 * Device picked by the latest connect tap; on the fallback path it is reset to null when that
	 * attempt ends.
	 */
	private BluetoothDevice    connectDevice;
	/**
	 * Set by a connect tap and cleared only by onA2dpConnectFail or onA2dpDeviceConnected; while
	 * true, further connect taps do nothing.
	 */
	private boolean            isA2dpConnecting;
	/**
	 * A2DP device already connected when the proxy service came up; its row is marked connected
	 * and a tap on it only shows a toast.
	 */
	private BluetoothDevice    connectedDevice;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bevabtbaby_search_bt, container, false);
	}

	@Override
	protected void initViews(View view, Bundle savedInstanceState) {
		mTvTitle.setText("搜索贝瓦故事机");
		mIvBack.setImageResource(R.mipmap.img_default_back);
		mVBack.setVisibility(View.VISIBLE);
		mVBack.setOnClickListener(this);

		// 进行搜索
		BTApplication.getBluetoothUtils().search();
		// 2个旋转动画
		mVSearchAnim1.startAnimation(getRotateAnim(0f, 360f));
		mVSearchAnim2.startAnimation(getRotateAnim(360f, 0f));

		// A missing "type" key reads as 0; getArguments() must not be null.
		type = getArguments().getInt("type");
		if(type == 2){
			mIvState.setImageResource(R.mipmap.img_device_connect_search_beva);
		}else if(type == 0){
			mIvState.setImageResource(R.mipmap.img_device_connect_search_beva_q1);
		}else if(type == 1){
			mTvTitle.setText("搜索贝瓦魔法星");
			mTvSearching.setText("正在搜索贝瓦魔法星，请稍后...");
			mIvState.setImageResource(R.mipmap.img_device_connect_search_magic_star);
		}

		// Retry stays hidden until a finished search found nothing.
		mTvResearch.setVisibility(View.GONE);
	}

	private Animation getRotateAnim(float start, float end) {
		// The pivot at 0.5 of the view's own size spins it about its centre, one turn per 3000 ms,
		// repeating until clearAnimation.
		RotateAnimation rotateAnimation = new RotateAnimation(start, end, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(3000);

		rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
		return rotateAnimation;
	}

	@Override
	protected BaseFragmentActivityController instanceController() {
		return DeviceConnectController.getInstance(mActivity);
	}

	@Override
	public void onResume() {
		super.onResume();
		BTApplication.getBluetoothUtils().addOnBluetoothListener(this);

		// Once the proxy is ready, onBluetoothProxyServiceConnected refreshes connectedDevice.
		BTApplication.getBluetoothUtils().connectA2dpRemoteService();

		// Built at most once; if the constructor throws, the field stays null and each later
		// resume tries again.
		if (a2dpConnecter == null) {
			try {
				a2dpConnecter = new A2dpConnecter(mActivity, onA2dpConnectorListener);
			} catch (Exception e) {
				a2dpConnecter = null;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BTApplication.getBluetoothUtils().removeOnBluetoothListener(this);
		// With the listener removed, the scan's own finish callback cannot reach this fragment, so
		// calling it directly stops the animations and shows the empty state if nothing was found.
		BTApplication.getBluetoothUtils().cancelSearch();

		onDiscoveryFinished();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from destroy is caught and printed so onDestroy still finishes and the
			// field is cleared.
			a2dpConnecter.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		a2dpConnecter = null;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.tv_research:
			case R.id.iv_icon:// 重新搜索
				// Rows and list are cleared together so tag indexes stay in step with devices.
				mLlytDeviceContainer.removeAllViews();
				if (devices != null) {
					devices.clear();
				}

				BTApplication.getBluetoothUtils().search();
				mTvSearching.setVisibility(View.VISIBLE);
				mTvResearch.setVisibility(View.GONE);

				// Same icon choice as initViews, except that any type other than 0 or 1 gets the
				// type-2 icon.
				if(type == 1){
					mIvState.setImageResource(R.mipmap.img_device_connect_search_magic_star);
				}else if(type == 0){
					mIvState.setImageResource(R.mipmap.img_device_connect_search_beva_q1);
				}else{
					mIvState.setImageResource(R.mipmap.img_device_connect_search_beva);
				}
				// The icon stops acting as a retry button while a search runs.
				mIvState.setOnClickListener(null);
				mVSearchAnim1.startAnimation(getRotateAnim(0f, 360f));
				mVSearchAnim2.startAnimation(getRotateAnim(360f, 0f));
				break;
			case R.id.rlyt_title_left_img_btn:
				// Back swaps in the open-Bluetooth fragment with the same arguments instead of
				// popping the back stack.
				mController.replaceFragment(mActivity.getSupportFragmentManager(), R.id.flyt_content, BevaBtBabyOpenBtFrag.class, getArguments());
				break;
			case R.id.tv_connect:
				BTApplication.getBluetoothUtils().cancelSearch();
				mVSearchAnim1.clearAnimation();
				mVSearchAnim2.clearAnimation();

				// Index into devices, stored by getItem.
				int index = (Integer) v.getTag(R.id.tag_key);
				if(connectedDevice != null && connectedDevice.getAddress().equals(devices.get(index).getAddress())){
					TipToast.makeText(mActivity, "该设备已连接", Toast.LENGTH_SHORT).show();
				}else{
					if (!isA2dpConnecting) {
						isA2dpConnecting = true;
						connectDevice = devices.get(index);
						// Fallback path: an unbonded device is bonded first and continues in
						// onBondStateChanged; a bonded one waits for the proxy service in
						// onBluetoothProxyServiceConnected.
						if (a2dpConnecter == null) {
							if (connectDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
								LogUtils.d("sam.li.BevaBtBabySearchFrag", "bondDevice");
								BTApplication.getBluetoothUtils().bondDevice(connectDevice);
							} else {
								LogUtils.d("sam.li.BevaBtBabySearchFrag","connectA2dpRemoteService");
								BTApplication.getBluetoothUtils().connectA2dpRemoteService();
							}
						} else {
							LogUtils.d("sam.li.BevaBtBabySearchFrag", "a2dpConnecter.startConnect");
							a2dpConnecter.startConnect(connectDevice);
						}

						// Only the tapped row shows its progress bar.
						for (int i = 0; i < mLlytDeviceContainer.getChildCount(); i++) {
							if(i== index){
								mLlytDeviceContainer.getChildAt(i).findViewById(R.id.pb_progress).setVisibility(View.VISIBLE);
							}else{
								mLlytDeviceContainer.getChildAt(i).findViewById(R.id.pb_progress).setVisibility(View.GONE);
							}
						}
					}
				}
				break;
		}
	}

	@Override
	protected boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean canBack = false;
		// The back key is consumed (returns true) and leads to the same screen as the title back
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mController.replaceFragment(mActivity.getSupportFragmentManager(), R.id.flyt_content, BevaBtBabyOpenBtFrag.class, getArguments());
			canBack = true;
		} else {
			canBack = super.onKeyDown(keyCode, event);
		}
		return canBack;
	}

	/**
	 * Builds one result row; btName is expected in lower case. A null device makes the gray "no
	 * device" placeholder with its connect button hidden.
	 */
	protected View getItem(BluetoothDevice device, String btName) {
		View itemV = LayoutInflater.from(mActivity).inflate(R.layout.item_search_device_result, mLlytDeviceContainer, false);
		ImageView ivIcon = (ImageView) itemV.findViewById(R.id.iv_icon);
		TextView tvName = (TextView) itemV.findViewById(R.id.tv_name);
		TextView tvConnect = (TextView) itemV.findViewById(R.id.tv_connect);
		if (device != null) {
			if(btName.contains("baby-q1")){
				ivIcon.setImageResource(R.mipmap.img_device_connect_beva_device_q1);
			}else if(btName.contains("beva-m1")){
				ivIcon.setImageResource(R.mipmap.img_device_connect_beva_device_magic_star);
			}else{
				ivIcon.setImageResource(R.mipmap.img_device_connect_beva_device);
			}
			// Call only after device is in devices, or indexOf gives -1.
			tvConnect.setTag(R.id.tag_key, devices.indexOf(device));
			// A connected row gets status text and no click listener, so tapping it does nothing.
			if(connectedDevice != null && connectedDevice.getAddress().equals(device.getAddress())){// 已连接
				tvName.setText(device.getName());
				tvConnect.setText("已连接");
			}else{// 未连接
				tvName.setText(device.getName());
				tvConnect.setOnClickListener(this);
			}
		} else {
			if(btName.contains("baby-q1")){
				ivIcon.setImageResource(R.mipmap.img_device_connect_beva_device_q1_gray);
			}else if(btName.contains("beva-m1")){
				ivIcon.setImageResource(R.mipmap.img_device_connect_beva_device_magic_star_gray);
			}else{
				ivIcon.setImageResource(R.mipmap.img_device_connect_beva_device_gray);
			}
			tvName.setText("无设备");
			tvName.setTextColor(TTConstants.getColor(mActivity,R.color.text_color_gray));
			tvConnect.setVisibility(View.GONE);
		}
		return itemV;
	}

	/**
	 * Given to A2dpConnecter, and also called directly by the fallback path to end a failed
	 * attempt.
	 */
	private A2dpConnecter.OnA2dpConnectorListener onA2dpConnectorListener = new A2dpConnecter.OnA2dpConnectorListener() {
		@Override
		public void onA2dpConnectSuccess() {
			// Success is only logged here; onA2dpDeviceConnected handles the UI and closing the
			// screen.
			LogUtils.d("sam.li.bevaBtSearchFrag", "a2dp connect success");
		}

		@Override
		public void onA2dpConnectFail() {
			LogUtils.d("sam.li.bevaBtSearchFrag", "a2dp connect fail");
			isA2dpConnecting = false;

			// View changes are posted to the UI thread because this listener can be called off it.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < mLlytDeviceContainer.getChildCount(); i++) {
						mLlytDeviceContainer.getChildAt(i).findViewById(R.id.pb_progress).setVisibility(View.GONE);
					}
				}
			});
		}
	};

	@Override
	public void onOpenError() {

	}

	@Override
	public void onBluetoothProxyServiceConnected() {
		// Refreshed every time the proxy connects, including the request made in onResume.
		connectedDevice = BTApplication.getBluetoothUtils().getConnectedA2dpDevice();
		// Continues a connect only on the fallback path and only after a tap chose a device.
		if (a2dpConnecter == null && connectDevice != null) {
			LogUtils.d("sam.li", "onBluetoothProxyServiceConnected " + connectDevice.getBondState());
			if (connectDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
				BluetoothDevice bluetoothDevice = BTApplication.getBluetoothUtils().getConnectedA2dpDeviceByAddr(connectDevice.getAddress());
				if (bluetoothDevice != null) {
					TipToast.makeText(mActivity, "该设备已连接", Toast.LENGTH_SHORT).show();
					// Nothing left to connect: the attempt ends and the row's progress goes.
					connectDevice = null;
					onA2dpConnectorListener.onA2dpConnectFail();
				} else {
					BTApplication.getBluetoothUtils().isA2dpConnectedOrConnectingDeviceByAddr(connectDevice.getAddress());
					BTApplication.getBluetoothUtils().connectAudioDevice(connectDevice);
				}
			} else {
				// The device is not bonded, so bond it; BONDED then comes back through
				// onBondStateChanged.
				BTApplication.getBluetoothUtils().bondDevice(connectDevice);
			}
		}
	}

	@Override
	public void onBluetoothProxyServiceDisConnected() {
	}

	@Override
	public void onFoundDevice(BluetoothDevice device, String btName) {
		// Devices with no name are skipped.
		if(device != null && !TextUtils.isEmpty(btName)){
			// Lowercasing makes matching case-insensitive. For example, "BEVA-M1" becomes
			// "beva-m1", which passes and gets the magic-star icon in getItem, while the row still
			// shows device.getName().
			btName = btName.toLowerCase();
			if (btName.contains("beva-m1") || btName.contains("baby-q1") || btName.contains("beva")) {
				if (devices == null) {
					devices = new ArrayList<BluetoothDevice>();
				}
				// The same address can be reported more than once in a scan; repeats are dropped.
				for (BluetoothDevice bluetoothDevice : devices) {
					if (bluetoothDevice.getAddress().equals(device.getAddress())) {
						return;
					}
				}
				devices.add(device);
				View itemV = getItem(device, btName);
				mLlytDeviceContainer.addView(itemV);
			}
		}
	}

	@Override
	public void onDiscoveryFinished() {
		mVSearchAnim1.clearAnimation();
		mVSearchAnim2.clearAnimation();
		mTvSearching.setVisibility(View.INVISIBLE);
		// Only an empty result puts in the placeholder row and enables retry; a non-empty list is
		// left as it is.
		if(devices == null || devices.size() <= 0){
			mLlytDeviceContainer.removeAllViews();
			View itemV = getItem(null,"");
			mLlytDeviceContainer.addView(itemV);
			mIvState.setImageResource(R.mipmap.img_device_connect_search_retry);
			mIvState.setOnClickListener(this);
			mTvResearch.setVisibility(View.VISIBLE);
			mTvResearch.setOnClickListener(this);
		}
	}

	@Override
	public void onBondStateChanged(BluetoothDevice device, int state) {
		// Used only on the fallback path, and only for the chosen device. BONDED continues to the
		// proxy service, NONE (pairing refused or failed) ends the attempt, and BONDING is ignored.
		if (a2dpConnecter == null && connectDevice != null && connectDevice.getAddress().equals(device.getAddress())) {
			LogUtils.d("sam.li", "onBondStateChanged " + state);
			// Keeps the device object from this callback.
			connectDevice = device;
			if (state == BluetoothDevice.BOND_BONDED) {
				BTApplication.getBluetoothUtils().connectA2dpRemoteService();
			} else if (state == BluetoothDevice.BOND_NONE) {
				connectDevice = null;
				onA2dpConnectorListener.onA2dpConnectFail();
			}
		}
	}

	@Override
	public void onDeviceConnected(BluetoothDevice device) {
	}

	@Override
	public void onA2dpDeviceConnected(BluetoothDevice device) {
		// Reports the connection with the device name, or its address when the name is empty.
		Analytics.onEvent(mActivity,"bb3_mine_bevaBBConnected",new String[]{"name"}, new String[]{TextUtils.isEmpty(device.getName()) ? device.getAddress() : device.getName()});
		isA2dpConnecting = false;
		TipToast.makeText(mActivity, "连接成功", Toast.LENGTH_SHORT).show();
		// A successful connection closes the whole activity.
		mActivity.finish();
	}

	@Override
	public void onDeviceDisConnected(BluetoothDevice device) {
	}
}
