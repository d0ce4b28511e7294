package com.lorvato.xlsdk.tts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;

/**
 * Speaks text with the device's TextToSpeech engine, one utterance at a time (a new text cuts the
 * current one), in Chinese. The listener set last hears start, finish or error of the current
 * utterance on the main thread; a stopped or paused utterance reports nothing. Text given before
 * the engine is ready is spoken once it is.
 */
public class TTSManager {
    private static final String TAG = "XLSDK TTSManager";
    private static final int ERROR_ENGINE = -1;
    private static final int START = 0;
    private static final int FINISH = 1;
    private static final int ERROR = 2;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final TextToSpeech mTts;
    private TTSListener mListener;
    /** null until the engine reports; then whether it started. */
    private Boolean mReady;
    /** The text of the current utterance (also while waiting for the engine), or null. */
    private String mText;
    /** The text a pause cut, spoken again by resumeTTS. */
    private String mPausedText;
    private String mUtteranceId;
    private int mUtteranceCount;

    public TTSManager(Context context) {
        mTts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onEngineReady(status == TextToSpeech.SUCCESS);
                    }
                });
            }
        });
        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                report(utteranceId, START, 0, null);
            }

            @Override
            public void onDone(String utteranceId) {
                report(utteranceId, FINISH, 0, null);
            }

            @Override
            public void onError(String utteranceId) {
                report(utteranceId, ERROR, TextToSpeech.ERROR, "TTS播放失败");
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                report(utteranceId, ERROR, errorCode, "TTS播放失败");
            }
        });
    }

    public void setTTSListener(TTSListener listener) {
        mListener = listener;
    }

    public void startTTS(String text) {
        mPausedText = null;
        mText = text;
        mUtteranceId = "xlsdk-" + (++mUtteranceCount);
        if (Boolean.TRUE.equals(mReady)) {
            speak();
        } else if (Boolean.FALSE.equals(mReady)) {
            report(mUtteranceId, ERROR, ERROR_ENGINE, "TTS引擎初始化失败");
        }
    }

    public void pauseTTS() {
        if (mText != null) {
            mPausedText = mText;
            cut();
        }
    }

    public void resumeTTS() {
        if (mPausedText != null) {
            startTTS(mPausedText);
        }
    }

    public void stopTTS() {
        mPausedText = null;
        cut();
    }

    private void cut() {
        mText = null;
        mUtteranceId = null;
        mTts.stop();
    }

    private void onEngineReady(boolean ok) {
        mReady = ok;
        if (ok) {
            int lang = mTts.setLanguage(Locale.CHINA);
            if (lang < TextToSpeech.LANG_AVAILABLE) {
                Log.e(TAG, "Chinese not available: " + lang);
            }
        }
        if (mText != null && mUtteranceId != null) {
            if (ok) {
                speak();
            } else {
                report(mUtteranceId, ERROR, ERROR_ENGINE, "TTS引擎初始化失败");
            }
        }
    }

    private void speak() {
        if (mTts.speak(mText, TextToSpeech.QUEUE_FLUSH, null, mUtteranceId) != TextToSpeech.SUCCESS) {
            report(mUtteranceId, ERROR, TextToSpeech.ERROR, "TTS播放失败");
        }
    }

    /** Passes an event of the current utterance on to the listener, on the main thread. */
    private void report(final String utteranceId, final int event, final int code, final String description) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (utteranceId == null || !utteranceId.equals(mUtteranceId)) {
                    return;
                }
                if (event != START) {
                    mText = null;
                    mUtteranceId = null;
                }
                TTSListener listener = mListener;
                if (listener == null) {
                    return;
                }
                if (event == START) {
                    listener.onSpeechStart();
                } else if (event == FINISH) {
                    listener.onSpeechFinish();
                } else {
                    listener.onSpeechError(code, description);
                }
            }
        });
    }
}
