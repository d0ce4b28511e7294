/*
 * Opens the family chat screen and chooses the fragment for flyt_content from two sources: the
 * device the audio player is connected to, and the chat group cached in the database for that
 * device's DSN. A QR scan that returns to onActivityResult is only stored in scanedDevice. The
 * next onStart turns it into the group-info edit fragment and then clears it. ChatPortraitIds and
 * ChatDefaultNames are public tables that other screens also read, such as ChatMemeberActivity,
 * which picks a member's portrait from ChatPortraitIds.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.chat.ChatGroup;
import com.belnomex.bevatingting.beans.device.BevaDevice;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.ChatController;
import com.belnomex.bevatingting.database.TtDBHelper;
import com.belnomex.bevatingting.fragment.ChatFragment;
import com.belnomex.bevatingting.fragment.ChatInfoEditFrag;
import com.belnomex.bevatingting.fragment.ChatNoDeviceFrag;
import com.belnomex.bevatingting.view.toast.TipToast;
import com.gy.appbase.controller.BaseFragmentActivityController;

public class ChatActivity extends BaseTtActivity{
	
	public static void startSelf(Context mContext){
		Intent intent = new Intent(mContext,ChatActivity.class);
		mContext.startActivity(intent);
	}

	@Override
	protected void setContent(Bundle savedInstanceState) {
		setTransluentStatus(true);
		setContentView(R.layout.activity_chat);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		TtDBHelper mDBHelper = BTApplication.getDBHelper();
		BevaDevice connectedDevice = BTApplication.getAudioPlayer().getConnectedDevice();
		// When no device is connected, getChatGroup is called with a null DSN.
		String dsn = connectedDevice==null? null : connectedDevice.deviceDsn;
		//使用缓存的数据
		ChatGroup chatGroup = mDBHelper.getChatGroup(dsn);
		// There are three outcomes: no device and no cache shows the no-device fragment; a
		// connected device leads to either the edit screen or the chat; a cache with no device
		// opens the chat for the cached group.
		if(connectedDevice == null && chatGroup==null){//No BtBaby Co & No Cache
			mController.replaceFragment(getSupportFragmentManager(), R.id.flyt_content, ChatNoDeviceFrag.class);
		}else if(connectedDevice != null){
			// A cached group whose DSN differs from the connected device is treated as missing.
			// The user is then sent to set up group info for the connected device, with its DSN
			// and name.
			if(chatGroup == null || !chatGroup.group.dsn.equals(connectedDevice.deviceDsn)){
				Bundle bundle = new Bundle();
				bundle.putString("dsn", connectedDevice.deviceDsn);
				bundle.putString("name", connectedDevice.deviceName);
				mController.replaceFragment(getSupportFragmentManager(), R.id.flyt_content, ChatInfoEditFrag.class,bundle);
			}else{
				Bundle bundle = new Bundle();
				bundle.putParcelable("chatGroup", chatGroup);
				mController.replaceFragment(getSupportFragmentManager(), R.id.flyt_content, ChatFragment.class,bundle);
			}
		}else{
			// This branch runs only when no device is connected but a cached group exists, so the
			// cached group is shown.
			Bundle bundle = new Bundle();
			bundle.putParcelable("chatGroup", chatGroup);
			mController.replaceFragment(getSupportFragmentManager(), R.id.flyt_content, ChatFragment.class,bundle);
		}
	}

	@Override
	protected BaseFragmentActivityController instanceController() {
		return ChatController.getInstance(this);
	}
	/**
	 * There are eight portraits, and a member's head value is an index into this array. Index 0 is
	 * the fallback that ChatMemeberActivity uses for out-of-range values.
	 */
	public static final int[] ChatPortraitIds = new int[]{
		R.mipmap.img_chat_portrait_beva,
		R.mipmap.img_chat_portrait_bela,
		R.mipmap.img_chat_portrait_dudu,
		R.mipmap.img_chat_portrait_pike,
		R.mipmap.img_chat_portrait_yan,
		R.mipmap.img_chat_portrait_miao,
		R.mipmap.img_chat_portrait_haha,
		R.mipmap.img_chat_portrait_kak
	};
	/**
	 * Eight default names, the same number of entries as ChatPortraitIds.
	 */
	public static final String[] ChatDefaultNames = new String[]{
		"贝瓦","贝拉","贝嘟嘟","皮克","严","苗","贝哈哈","贝卡卡"
	};
	
	/**
	 * onActivityResult fills this from a scan and onStart uses it, so the fragment is swapped when
	 * the activity starts again, not inside the result callback.
	 */
	private BevaDevice scanedDevice = null;
	@Override
	protected void onStart() {
		super.onStart();
		if(scanedDevice != null){
			Bundle bundle = new Bundle();
			bundle.putString("dsn", scanedDevice.deviceDsn);
			bundle.putString("name", scanedDevice.deviceName);
			mController.replaceFragment(getSupportFragmentManager(), R.id.flyt_content, ChatInfoEditFrag.class,bundle);
			// It is cleared so that a later onStart does not open the edit screen again.
			scanedDevice = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		//处理扫描结果
		if(requestCode == 101){
			if(resultCode == 1){
				Bundle bundle = intent.getExtras();
				final String result_str = bundle.getString("result");
				String deviceId = TTConstants.getDeviceUidFromFormatStr(result_str);
				// An empty uid means the scanned text could not be parsed as device info. A toast
				// is shown and nothing is stored.
				if(TextUtils.isEmpty(deviceId)){
					TipToast.makeText(this, "无法获取群组信息", Toast.LENGTH_SHORT).show();
				}else{
					scanedDevice = new BevaDevice();
					scanedDevice.deviceDsn = deviceId;
					String tempName = TTConstants.getDeviceNameFromFormatStr(result_str);
					// If the scan has no name, the uid is used as the name; for example, uid "X1"
					// with no name gives deviceName "X1".
					scanedDevice.deviceName = TextUtils.isEmpty(tempName)?deviceId:tempName;
				}
			}
		}
	}
}
