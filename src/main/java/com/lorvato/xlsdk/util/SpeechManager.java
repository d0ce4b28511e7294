package com.lorvato.xlsdk.util;

import android.content.Context;

import com.iflytek.cloud.SpeechUtility;
import com.lorvato.xlsdk.Entity.Config;
import com.lorvato.xlsdk.recognizer.RecognizerManager;
import com.lorvato.xlsdk.tts.TTSManager;

/**
 * Owns the speech engines: the iFlytek recogniser (set up with the app's iFlytek APP_ID from the
 * manifest meta-data before the recogniser is made) and the TTS manager. getInstance must run
 * first, on the main thread; the static getters give null before it.
 */
public class SpeechManager {
    private static SpeechManager mInstance;

    private final RecognizerManager mRecognizerManager;
    private final TTSManager mTTSManager;

    public static synchronized SpeechManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SpeechManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private SpeechManager(Context context) {
        String appId = InfoUtil.getMetaData(context, Config.APP_ID);
        SpeechUtility.createUtility(context, "appid=" + (appId == null ? "" : appId));
        mRecognizerManager = RecognizerManager.getInstance(context);
        mTTSManager = new TTSManager(context);
    }

    public static TTSManager getTTSManager() {
        return mInstance == null ? null : mInstance.mTTSManager;
    }

    public static RecognizerManager getRecognizerManager() {
        return mInstance == null ? null : mInstance.mRecognizerManager;
    }
}
