package com.belnomex.bevatingting.audioplayer;

import com.gy.utils.audio.mediaplayer.MediaStatus;

/**
 * Callbacks from the audio player; the Mpd callbacks pass the MPD server's ip.
 */
public interface OnAudioPlayerListener {
	/**
	 * 当播放列表改变时
	 *
	 * @param playerList
	 * @param playerStatus
	 */
	public void onPlaylistChanged(PlayerList playerList, MediaStatus playerStatus);
	/**
	 * 当播放或播放时间改变时
	 *
	 * @param playerStatus 播放状态
	 */
	public void onStatusChanged(PlayerList playerList, MediaStatus playerStatus);
	
	public void onReconnectMpd(String ip);
	public void onMpdConnectFail(String ip);
	public void onMpdConnectSuccess(String ip);
}
