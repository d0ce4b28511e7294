/*
 * Reacts to Bluetooth broadcasts, but only while BTApplication.isConnectBevaBtDevice is false, to
 * keep AppLinkService in step with the phone's links. A new ACL connection starts the service or
 * resets its proxy. An ACL disconnect resets the proxy of a running service. The adapter turning
 * off stops the service.
 */
package com.belnomex.bevatingting.fute;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnomex.bevatingting.application.BTApplication;

public class AppLinkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!BTApplication.isConnectBevaBtDevice) {
			String action = intent.getAction();
			// 车机连接手机
			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				AppLinkService service = AppLinkService.getInstance();
				// A null instance is read as "service not running", so it is started here; a
				// running one only gets its proxy reset.
				if (service == null) {
					Intent startIntent = new Intent(BTApplication
							.getApplication(), AppLinkService.class);
					context.startService(startIntent);
				} else {
					AppLinkService.getInstance().resetProxy();
				}
				// 蓝牙开启关闭监听
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				// Only STATE_TURNING_OFF acts; -1, the default when the extra is absent, and every
				// other state fall through to nothing.
				switch (state) {
				// 手机端断开蓝牙
				case BluetoothAdapter.STATE_TURNING_OFF:
					if (AppLinkService.getInstance() != null) {
						Intent service = new Intent(context,
								AppLinkService.class);
						BTApplication.getApplication().stopService(service);
					}
					break;
				default:
					break;
				}
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				AppLinkService service = AppLinkService.getInstance();
				if (service != null) {
					service.resetProxy();
				}
			}
		}

	}

}
