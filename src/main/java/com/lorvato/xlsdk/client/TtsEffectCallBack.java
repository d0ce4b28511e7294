package com.lorvato.xlsdk.client;

/**
 * Playback of reply speech or audio, on the main thread. onStart gets a JSON object text with
 * "msg_type" (play_tts or play_audio) and "face".
 */
public interface TtsEffectCallBack {

    void onStart(String ttsJson);

    void onFinish();

    void onError(int code, String msg);
}
