/*
 * Plays one audio file at a time on a single MediaPlayer created on first use, and relays start,
 * completion and error events to a list of registered listeners. Each play call resets the player,
 * so a new file replaces whatever was playing.
 */
package com.belnomex.bevatingting.audioplayer;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatMsgPlayer {
	
	private MediaPlayer mChatMessagePlayer;
	private List<OnChatPlayerListener> listeners;
	
	/**
	 * Listeners hear onStart after prepare succeeds and just before start. An IOException is
	 * routed through onErrorListener, so they get onError instead.
	 */
	public void playChatMsg(String filePath){
		if(mChatMessagePlayer == null){
			mChatMessagePlayer = new MediaPlayer();
			mChatMessagePlayer.setOnCompletionListener(onCompletionListener);
			mChatMessagePlayer.setOnErrorListener(onErrorListener);
		}
		mChatMessagePlayer.reset();
		try {
			mChatMessagePlayer.setDataSource(filePath);
			// prepare blocks until ready; if it or setDataSource throws, no listener gets onStart,
			// they get onError.
			mChatMessagePlayer.prepare();
			if(listeners != null){
				Iterator<OnChatPlayerListener> iterator = listeners.iterator();
				OnChatPlayerListener listener = null;
				while (iterator.hasNext()) {
					listener = iterator.next();
					listener.onStart();
				}
			}
			mChatMessagePlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
			onErrorListener.onError(mChatMessagePlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}
	
	public void stopPlayChatMsg(){
		if(mChatMessagePlayer != null){
			mChatMessagePlayer.stop();
		}
	}
	
	/**
	 * Returns false before the first play, when no player exists yet.
	 */
	public boolean isChatMsgPlaying(){
		return mChatMessagePlayer == null ? false : mChatMessagePlayer.isPlaying();
	}
	
	/**
	 * Adding the same listener twice keeps one entry, so it is called once per event.
	 */
	public void addOnChatPlayerListener(OnChatPlayerListener listener){
		if(listeners == null){
			listeners = new ArrayList<OnChatPlayerListener>();
		}
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	public void removeOnChatPlayerListener(OnChatPlayerListener listener){
		if(listeners != null && listeners.contains(listener)){
			listeners.remove(listener);
		}
	}
	
	public interface OnChatPlayerListener{
		public void onStart();
		public void onComplete();
		public void onError();
	}
	
	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			if(listeners != null){
				Iterator<OnChatPlayerListener> iterator = listeners.iterator();
				OnChatPlayerListener listener = null;
				while (iterator.hasNext()) {
					listener = iterator.next();
					listener.onComplete();
				}
			}
		}
	};
	
	private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if(listeners != null){
				Iterator<OnChatPlayerListener> iterator = listeners.iterator();
				OnChatPlayerListener listener = null;
				while (iterator.hasNext()) {
					listener = iterator.next();
					listener.onError();
				}
			}
			// Returning false tells MediaPlayer the error was not handled. A real playback error
			// therefore also fires onCompletionListener, and listeners get onError followed by
			// onComplete. On the IOException path this return value has no such effect.
			return false;
		}
	};
}
