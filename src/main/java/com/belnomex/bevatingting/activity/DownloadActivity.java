/*
 * Hosts the download manager screen, which puts DownloadFrag in flyt_content under
 * DownloadController. Its static helpers convert between Track and DownloadBean. A Track becomes a
 * waiting bean named after the last path segment of its mp3 URL, with query parameters removed. A
 * bean is mapped back to a Track by finding a cached track whose URL contains that file name.
 */
package com.belnomex.bevatingting.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belnomex.bevatingting.R;
import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.media.Track;
import com.belnomex.bevatingting.controller.DownloadController;
import com.belnomex.bevatingting.fragment.DownloadFrag;
import com.gy.appbase.controller.BaseFragmentActivityController;
import com.gy.utils.download.DownloadBean;
import com.gy.utils.download.DownloadState;
import com.gy.utils.file.SdcardUtils;
import com.gy.utils.http.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理Activity
 */
public class DownloadActivity extends BaseTtActivity {

	public static void startSelf(Context mContext) {
		Intent intent = new Intent(mContext, DownloadActivity.class);
		mContext.startActivity(intent);
	}
	@Override
	protected void setContent(Bundle savedInstanceState) {
		setTransluentStatus(true);
		setContentView(R.layout.activity_download);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		mController.replaceFragment(getSupportFragmentManager(), R.id.flyt_content, DownloadFrag.class);
	}

	@Override
	protected BaseFragmentActivityController instanceController() {
		return DownloadController.getInstance(this);
	}
	
	public static DownloadBean getDownloadBean(Track mTrack){
		DownloadBean mBean = new DownloadBean();
		mBean.url = mTrack.mp3Url;
		mBean.state = DownloadState.WAITEING;
		String noParamStr = HttpUtils.removeGetParams(mTrack.mp3Url);
		// The download directory is looked up each time a bean is built, using the application
		// context.
		mBean.storePath  = SdcardUtils.getUsableDownloadMp3Dir(BTApplication.getApplication());
		// For example, a URL ending in /audio/song1.mp3?t=5 gives "song1.mp3". A URL with no "/"
		// keeps its whole text as the name, because lastIndexOf returns -1 and the substring
		// starts at 0.
		mBean.fileName  = noParamStr.substring(noParamStr.lastIndexOf("/")+1);
		return mBean;
	}
	
	public static List<DownloadBean> getDownloadBeans(List<Track> mTracks){
		List<DownloadBean> mBeans = null;
		// A null list returns null, while an empty list returns an empty list. The beans keep the
		// order of the tracks.
		if(mTracks==null){
			return null;
		}
		mBeans = new ArrayList<DownloadBean>();
		for(Track mTrack : mTracks){
			mBeans.add(getDownloadBean(mTrack));
		}
		return mBeans;
	}
	
	public static Track getTrack(DownloadBean mBean){
		Track mTrack = null;
		// LIKE with % on both sides matches any cached mp3Url that contains the file name. When
		// several rows match, the first row returned is used; when none match, the result is null.
		List mList = BTApplication.getDBHelper().query(Track.class ,
				"select * from Table_Cached_Tracks where mp3Url like ?", new String[]{"%"+mBean.fileName+"%"});
		if(mList!=null && mList.size() > 0){
			mTrack = (Track) mList.get(0);
		}
		return mTrack;
	}
	
}
