/*
 * Constants for the audio player: the preference key that stores the play mode, and the three
 * play-mode codes that PlayerList switches on.
 */
package com.belnomex.bevatingting.audioplayer;

public class AudioPlayerConsts {
	
	/** 存储与获取key */
	public static final class PrefKeys {
		
		public static final String PlayMode = "PlayMode";
	}
	
	/** 播放模式 */
	public static final class PlayMode {
		/** 顺序播放*/
		public static final int RepeatAll 	   = 0;
		/** 单曲循环*/
		public static final int RepeatSingle  = 1;
        /** 随机*/
         public static final int Random = 2;
	}

}
