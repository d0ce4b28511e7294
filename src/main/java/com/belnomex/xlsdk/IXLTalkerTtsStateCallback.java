package com.belnomex.xlsdk;

/**
 * TTS播放语音回调
 */
public interface IXLTalkerTtsStateCallback {

    /**
     * 开始播放
     */
    public void onSpeechStart();

    /**
     * 播放结束
     */
    public void onSpeechFinish();

    /**
     * 播放出错
     * @param code
     * @param msg
     */
    public void onSpeechError(int code, String msg);
}
