/*
 * Audio playback contract: play takes a file path, while stop, pause, resume, seek and volume
 * calls act on playback.
 */
package com.gy.utils.audio.mediaplayer;

public interface IMediaPlayer {
    /**
     * 播放声音
     */
    void play(String filePath);

    /**
     * 停止播放
     */
    void stop();

    /**
     * 更新播放状态
     */
    void updateStatus();

    /**
     * 播放或暂停
     */
    void playOrPause();

    /**
     * 设置音量大小
     */
    void setVolume(int amplitude);

    /**
     * 播放
     */
    void playOnly();

    /**
     * 暂停
     */
    void pauseOnly();

    /**
     * seek播放
     */
    void seek(int position);
}
