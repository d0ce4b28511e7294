/*
 * Base fragment that takes the application's shared image loader when its view is created, reports
 * page start and end to Analytics on resume and pause, and offers playback helpers to subclasses.
 * The two short play overloads pass an empty list name to the four-argument play. That method
 * either plays at once through the application's audio player or first shows a confirmation popup.
 * The popup appears only when the device is on mobile data, no consent flag is stored, no MPD
 * connection exists and the chosen track is not downloaded. Confirming stores the flag, so later
 * calls skip the popup.
 */
package com.belnomex.bevatingting.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnomex.analytic.Analytics;
import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.activity.ActivityStarter;
import com.belnomex.bevatingting.activity.DownloadActivity;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.constant.TTConstants;
import com.belnomex.bevatingting.view.popups.TtAlertPopupWindow;
import com.gy.appbase.fragment.BaseFragment;
import com.gy.utils.img.ImageLoaderUtils;

import java.util.List;

public abstract class BaseTtFrag extends BaseFragment {

	/**
	 * Set from BTApplication in onCreateView, so subclasses can use it from their view setup
	 * onward.
	 */
	protected ImageLoaderUtils imageLoader;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		imageLoader = BTApplication.getImageLoader();
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	@Override
	public void onStart() {
		// Tries again if the value taken in onCreateView was null, before the superclass start
		// runs.
		if(imageLoader == null){
			imageLoader = BTApplication.getImageLoader();
		}

		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();

		//统计
		Analytics.onPageStart(getClass().getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();

		//统计
		Analytics.onPageEnd(getClass().getSimpleName());
	}
	/**
	 * 播放audio
	 * <p>
	 *
	 * @param tracks
	 *            音频mp3的List
	 * @param position
	 *            当前播放位置
	 * @param showPlayerActivity
	 *            是否跳PlayerActivity
	 */
	protected void play(List<Track> tracks, int position,
						boolean showPlayerActivity) {
		play(tracks, position,"",showPlayerActivity);
	}
	protected void play(List<Track> tracks, int position) {
		// Same as the overload above, but always opens the player screen.
		play(tracks, position,"",true);
	}
	protected void play(final List<Track> tracks,final int position, final String name,final boolean showPlayerActivity){
		// The conditions short-circuit left to right, so tracks.get(position) only runs when the
		// first three hold; position must then be within the list bounds.
		if(BTApplication.getWifiUtils().isUseMobileNet() && !BTApplication.getPreferenceUtils().getBoolean("use_mobile_net")&&!BTApplication.getAudioPlayer().isMpdConnected()&&!BTApplication.getDownloadManager().isDownloaded(DownloadActivity.getDownloadBean(tracks.get(position)))){
			new TtAlertPopupWindow(mActivity).setText("网络提醒", getString(R.string.popup_warning_mobile_net), "取消", "确定")
					.setBtnTextColor(TTConstants.getColor(mActivity, R.color.text_color_black), TTConstants.getColor(mActivity, R.color.text_color_black))
					.setOnTtAlertWindowListener(new TtAlertPopupWindow.OnTtAlertWindowListener() {
						@Override
						public void onLeftBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View view) {
							// Cancelling only closes the popup: nothing plays and no flag is
							// stored, so the next call asks again.
							ttAlertPopupWindow.dismiss();
						}

						@Override
						public void onRightBtnClick(TtAlertPopupWindow ttAlertPopupWindow, View view) {
							// Storing the flag makes the second condition above false on later
							// calls, so the popup is not shown again.
							BTApplication.getPreferenceUtils().saveBoolean("use_mobile_net",true);
							// Repeats the direct branch below, so confirmed playback behaves the
							// same as unprompted playback.
							BTApplication.getAudioPlayer().play(tracks,position);
							BTApplication.getAudioPlayer().getPlayerList().setName(name);
							if(showPlayerActivity){
								ActivityStarter.startPlayerActivity(mActivity);
							}
							ttAlertPopupWindow.dismiss();
						}
					}).enableKeyBackDismiss().show();
		}else{
			BTApplication.getAudioPlayer().play(tracks,position);
			BTApplication.getAudioPlayer().getPlayerList().setName(name);
			if(showPlayerActivity){
				ActivityStarter.startPlayerActivity(mActivity);
			}
		}
	}
}
