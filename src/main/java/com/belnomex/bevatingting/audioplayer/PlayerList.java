/*
 * Ordered track list with a current position and a play mode, from which the player takes the
 * track to play. autoNext follows the play mode, while next, prev and skipTo move the position
 * regardless of mode, wrapping or clamping at the ends. Lookups return null instead of throwing
 * when the list is unset or empty.
 */
package com.belnomex.bevatingting.audioplayer;

import android.text.TextUtils;

import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.media.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlayerList{
	/**
	 * Null until the first non-empty setTracks. Later calls copy into this same list, and a null
	 * or empty argument leaves the old tracks in place.
	 */
	private List<Track> tracks;
	private int currentPos;
	private String name;//节目单名字
	/**
	 * setPlayMode saves this to preferences, but this class never reads it back, so each new
	 * instance starts at RepeatAll.
	 */
	private int playMode = AudioPlayerConsts.PlayMode.RepeatAll;
	public String getName(){
		return TextUtils.isEmpty(name) ? "手机节目" : name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public void setTracks(List<Track> tracks){
		if(tracks != null && tracks.size() > 0){
			if(this.tracks == null){
				this.tracks = new ArrayList<Track>();
			}
			this.tracks.clear();
			this.tracks.addAll(tracks);
		}
	}
	
	public void setPlayMode(int playMode){
		this.playMode = playMode;
		BTApplication.getPreferenceUtils().saveInt(AudioPlayerConsts.PrefKeys.PlayMode, playMode);
	}
	
	public void setTrack(int positon, Track track){
		if(tracks != null && tracks.size() > positon){
			tracks.set(positon, track);
		}
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller alter this playlist.
	 */
	public List<Track> getAllTracks(){
		return tracks;
	}
	
	public int getPlayMode(){
		return playMode;
	}
	
	/**
	 * 设置当前位置
	 * @param position
	 * @return 节点歌曲
	 */
	public Track setCurrentPos(int position){
		// Out-of-range positions leave currentPos unchanged and return null.
		Track track = null;
		if(tracks != null && tracks.size() > position){
			currentPos = position;
			track = tracks.get(position);
		}
		return track;
	}
	
	/**
	 * 获取当前位置的歌曲
	 * @return currentTrack
	 */
	public Track getCurrentTrack(){
		Track track = null;
		if(tracks != null && tracks.size() > 0){
			// Wraps a stale position; for example, 5 becomes 2 once only 3 tracks remain.
			currentPos = currentPos % tracks.size();
			track = tracks.get(currentPos);
		}
		return track;
	}
	
	/**
	 * 自动切换到下一首，会受到循环模式的影响
	 * @return 下一首要播放的歌曲
	 */
	public Track autoNext(){
		Track track = null;
		if(tracks != null && tracks.size() > 0){
			switch (playMode) {
			case AudioPlayerConsts.PlayMode.RepeatSingle:
				break;

			// A new Random seeded with the time is made on each call, and the pick may repeat the
			// current track.
			case AudioPlayerConsts.PlayMode.Random:
				Random random = new Random(System.currentTimeMillis());
				currentPos = Math.abs(random.nextInt()) % tracks.size();
				break;
				
			default:
				// Also taken for any unknown mode code; for example, position 2 of 3 tracks wraps
				// to 0.
				currentPos = (currentPos+1) % tracks.size();
				break;
			}
			track = tracks.get(currentPos);
		}
		return track;
	}
	
	/**
	 * @return 获取下一首歌曲，跳转到下一首，不会受循环模式的影响
	 */
	public Track next() {
		Track track;
		if (tracks == null || tracks.isEmpty()) {
			track = null;
		} else {
			currentPos = (currentPos + 1) % tracks.size();
			track = tracks.get(currentPos);
		}
		
		return track;
	}
	/**
	 * @return 获取上一首歌曲，不会受循环模式的影响
	 */
	public Track prev() {
		Track track;
		if (tracks == null || tracks.isEmpty()) {
			track = null;
		} else {
			// Java's % keeps the sign, so from position 0 this gives -1, which is then moved to
			// the last index (2 with 3 tracks).
			currentPos = (currentPos - 1) % tracks.size();
			if(currentPos < 0){
				currentPos = tracks.size() - 1;
			}
			track = tracks.get(currentPos);
		}
		
		return track;
	}
	

	
	/**
	 * @return 获取某一首歌
	 */
	public Track skipTo(int pos) {
		Track track;
		if (tracks == null || tracks.isEmpty()) {
			track = null;
		} else {
			// Clamps out-of-range values: with 5 tracks, 7 selects index 4 and -2 selects index 0.
			if(tracks.size()<=pos) {
				currentPos=tracks.size()-1;//如果越界，则播放最后一首
			}else if(pos<0) {
				currentPos=0;//如果小于0，则播放第一首
			}else {
				currentPos=pos;
			}
			track = tracks.get(currentPos);
		}
		return track;
	}
	
	
	
	/**
	 * @return 获取当前的位置
	 */
	public int getCurrentPos() {
		return currentPos;
	}
	
	/**
	 * @return 获取下一首，如果有的话
	 */
	public Track getNextTrack() {
		Track track;
		if (tracks == null || tracks.isEmpty()) {
			track = null;
		} else {
			// Looks ahead without moving currentPos.
			int nextPos = (currentPos + 1) % tracks.size();
			track = tracks.get(nextPos);
		}
		
		return track;
	}
	
	/**
	 * Peeks without moving currentPos. At position 0 it returns the first track, while gePrevTrack
	 * wraps to the last.
	 */
	public Track getPrevTrack() {
		Track track;
		if (tracks == null || tracks.isEmpty()) {
			track = null;
		} else {
			int prevPos =(currentPos - 1) % tracks.size();
			if(prevPos < 0){
				prevPos = 0;
			}
			track = tracks.get(prevPos);
		}
		
		return track;
	}
	
    public Track gePrevTrack() {
        Track track;
        if (tracks == null || tracks.isEmpty()) {
            track = null;
        } else {
            int prevPos = (currentPos - 1) % tracks.size();
            if(prevPos < 0){
                prevPos = tracks.size() - 1;
            }
            track = tracks.get(prevPos);
        }
        
        return track;
    }
	public void remove(int position){
		// Removing a track before the current one shifts currentPos down, so it keeps pointing at
		// the same track. Removing the current track leaves the index in place, now on the
		// following track: with current 2 of 3 removed, currentPos stays 2, and getCurrentTrack
		// wraps it to 0.
		if(tracks != null && tracks.size() > position){
			tracks.remove(position);
			if(position < currentPos){
				currentPos = currentPos - 1;
				if(currentPos < 0){
					currentPos = 0;
				}
			}
		}
	}
	
	/**
	 * Keeps the list object and resets the position to the start.
	 */
	public void clear(){
		if(tracks != null){
			tracks.clear();
		}
		currentPos = 0;
	}
	
	public boolean isEmpty(){
		return tracks == null || tracks.size() <= 0;
	}

}
