package com.gy.utils.audio.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gy.utils.log.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One android.media.MediaPlayer for the app's audio (a local file or a stream url). Every change
 * is reported to the OnMediaListeners, on the main thread, with the player's MediaStatus.
 */
public class MediaPlayerUtils implements IMediaPlayer {

    private static final String TAG = "MediaPlayerUtils";

    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    /** prepared, started, paused or completed: the player has a duration and a position */
    private static final int STATE_READY = 2;
    private static final int STATE_STOPPED = 3;
    private static final int STATE_ERROR = 4;

    private static MediaPlayerUtils mInstance;

    private MediaPlayer mPlayer;
    private AudioManager mAudioManager;
    private int mState = STATE_IDLE;
    private String mUrl;
    private boolean mStartWhenPrepared;
    /** counts play calls, so a late error report of an older source is dropped */
    private int mPlayCount;
    private MediaStatus mStatus = new MediaStatus();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private List<OnMediaListener> mListeners = new CopyOnWriteArrayList<>();

    public static synchronized MediaPlayerUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MediaPlayerUtils(context);
        }
        return mInstance;
    }

    private MediaPlayerUtils(Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mState = STATE_READY;
                mStatus.duration = mp.getDuration();
                mStatus.currentTime = 0;
                if (mStartWhenPrepared) {
                    mp.start();
                    mStatus.isPlaying = 1;
                    notifyPlay();
                } else {
                    notifyPause();
                }
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mStatus.isPlaying = 0;
                mStatus.currentTime = mStatus.duration;
                for (OnMediaListener l : mListeners) {
                    l.onCompelete(mStatus);
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                notifyError("what=" + what + ", extra=" + extra);
                // handled: no completion follows
                return true;
            }
        });
        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mState == STATE_READY) {
                    mStatus.currentTime = mp.getCurrentPosition();
                }
                for (OnMediaListener l : mListeners) {
                    l.onSeek(mStatus);
                }
            }
        });
    }

    public void addOnMediaListener(OnMediaListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Loads the file or url and starts it once prepared (onPlay). A source that cannot be opened is
     * reported through onError.
     */
    @Override
    public void play(String filePath) {
        mUrl = filePath;
        final int playCount = ++mPlayCount;
        mStartWhenPrepared = true;
        mStatus.isPlaying = 0;
        mStatus.duration = 0;
        mStatus.currentTime = 0;
        try {
            mPlayer.reset();
            mState = STATE_IDLE;
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(filePath);
            mPlayer.prepareAsync();
            mState = STATE_PREPARING;
        } catch (Exception e) {
            final String msg = "cannot open " + filePath + ": " + e;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (playCount == mPlayCount) {
                        notifyError(msg);
                    }
                }
            });
        }
    }

    @Override
    public void stop() {
        mStartWhenPrepared = false;
        if (mState == STATE_PREPARING || mState == STATE_READY) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                LogUtils.e(TAG, "stop: " + e);
            }
            mState = STATE_STOPPED;
        }
        mStatus.isPlaying = 0;
        mStatus.currentTime = 0;
        for (OnMediaListener l : mListeners) {
            l.onStop(mStatus);
        }
    }

    /**
     * Reads the position and reports it: onPlay while playing, onPause otherwise.
     */
    @Override
    public void updateStatus() {
        if (mState == STATE_READY) {
            mStatus.currentTime = mPlayer.getCurrentPosition();
            mStatus.duration = mPlayer.getDuration();
            mStatus.isPlaying = mPlayer.isPlaying() ? 1 : 0;
        }
        if (mStatus.isPlaying == 1) {
            notifyPlay();
        } else {
            notifyPause();
        }
    }

    @Override
    public void playOrPause() {
        if (mStatus.isPlaying == 1 || (mState == STATE_PREPARING && mStartWhenPrepared)) {
            pauseOnly();
        } else {
            playOnly();
        }
    }

    /**
     * Toggles the given source when it is the loaded one; any other source starts playing.
     */
    public void playOrPause(String url) {
        if (url != null && url.equals(mUrl) && (mState == STATE_PREPARING || mState == STATE_READY)) {
            playOrPause();
        } else {
            play(url);
        }
    }

    /**
     * Sets the music stream's volume, to the nearest of its steps.
     *
     * @param amplitude 0 (mute) to 100 (full)
     */
    @Override
    public void setVolume(int amplitude) {
        int volume = Math.max(0, Math.min(100, amplitude));
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                Math.round(volume * mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100f), 0);
        mStatus.volume = volume;
    }

    /**
     * Starts or resumes the loaded source (a stopped or failed one is loaded again).
     */
    @Override
    public void playOnly() {
        if (mState == STATE_READY) {
            if (!mPlayer.isPlaying()) {
                mPlayer.start();
            }
            mStatus.isPlaying = 1;
            notifyPlay();
        } else if (mState == STATE_PREPARING) {
            mStartWhenPrepared = true;
        } else if (!TextUtils.isEmpty(mUrl)) {
            play(mUrl);
        }
    }

    /**
     * May be called from any thread (the sleep timer pauses from its counter's thread); the pause
     * and its report happen on the main thread.
     */
    @Override
    public void pauseOnly() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    pauseOnly();
                }
            });
            return;
        }
        if (mState == STATE_READY && mPlayer.isPlaying()) {
            mPlayer.pause();
            mStatus.currentTime = mPlayer.getCurrentPosition();
        }
        mStartWhenPrepared = false;
        mStatus.isPlaying = 0;
        notifyPause();
    }

    /**
     * @param position milliseconds from the start; onSeek follows when the player has moved
     */
    @Override
    public void seek(int position) {
        if (mState == STATE_READY) {
            mPlayer.seekTo(position);
        }
    }

    private void notifyPlay() {
        for (OnMediaListener l : mListeners) {
            l.onPlay(mStatus);
        }
    }

    private void notifyPause() {
        for (OnMediaListener l : mListeners) {
            l.onPause(mStatus);
        }
    }

    private void notifyError(String msg) {
        LogUtils.e(TAG, "error " + mUrl + ": " + msg);
        mState = STATE_ERROR;
        mStartWhenPrepared = false;
        mStatus.isPlaying = 0;
        for (OnMediaListener l : mListeners) {
            l.onError(mStatus, msg);
        }
    }
}
