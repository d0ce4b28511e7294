/*
 * Handles three taps on the no-device screen. The title back button finishes the activity. The
 * connect button starts BevaBtBabyConnectActivity with DeviceType.BevaBaby1. The scan area opens
 * CaptureActivity through the host activity with request code 101, so the result arrives in that
 * activity's onActivityResult rather than in this fragment.
 */
package com.belnomex.bevatingting.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.hugo.android.scanner.CaptureActivity;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.activity.BevaBtBabyConnectActivity;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.controller.ChatController;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.appbase.inject.ViewInject;

/**
 * Shown when no device is linked yet. It offers back navigation, connecting a story machine and a
 * QR scan.
 */
public class ChatNoDeviceFrag extends BaseTtFrag implements View.OnClickListener {

	/**
	 * Title bar, recoloured with the theme colour in initViews.
	 */
	@ViewInject(R.id.include_title)
	private View      mVTitle;

	/**
	 * 导航标题
	 */
	@ViewInject(R.id.tv_title)
	private TextView  mTvTitle;

	/**
	 * 导航返回是否显示区域
	 */
	@ViewInject(R.id.rlyt_title_left_img_btn)
	private View      mVBack;

	/**
	 * 导航返回按钮
	 */
	@ViewInject(R.id.iv_title_left_btn)
	private ImageView mIvBack;

	/**
	 * 连接群聊区域
	 */
	@ViewInject(R.id.tv_connect)
	private View      mVConnect;

	/**
	 * 扫描区域
	 */
	@ViewInject(R.id.llyt_scan)
	private View      mVScan;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chat_no_device, container, false);
	}

	@Override
	protected void initViews(View view, Bundle savedInstanceState) {
		mVTitle.setBackgroundColor(TTConstants.getColor(mActivity, R.color.theme_color));

		mTvTitle.setText("家庭圈");
		mVBack.setVisibility(View.VISIBLE);
		mIvBack.setImageResource(R.mipmap.img_default_back);
		mVBack.setOnClickListener(this);

		mVConnect.setOnClickListener(this);
		mVScan.setOnClickListener(this);
	}

	@Override
	protected BaseFragmentActivityController instanceController() {
		// Shares the ChatController used by the other chat fragments.
		return ChatController.getInstance(mActivity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rlyt_title_left_img_btn: // 返回
				mActivity.finish();
				break;
			case R.id.tv_connect: // 连接故事机
				ActivityStarter.startBevaBtBabyConnectActivity(mActivity, BevaBtBabyConnectActivity.DeviceType.BevaBaby1);
				break;
			case R.id.llyt_scan:
				Intent intentScan = new Intent(mActivity, CaptureActivity.class);
				// Started through mActivity, so request code 101 must be handled by the activity.
				mActivity.startActivityForResult(intentScan, 101);
				break;
		}
	}

}
