package com.lorvato.xlsdk.tts;

/**
 * Progress of one TTSManager.startTTS, reported on the main thread.
 */
public interface TTSListener {

    void onSpeechStart();

    void onSpeechFinish();

    void onSpeechError(int errorCode, String errorDescription);
}
