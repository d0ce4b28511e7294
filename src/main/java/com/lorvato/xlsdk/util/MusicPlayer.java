package com.lorvato.xlsdk.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.lorvato.xlsdk.Entity.MessageWhat;

/**
 * Plays the audio of reply items (one at a time) and reports to the handler set with setCallback:
 * MUSIC_START (202) once playback starts, MUSIC_FINISH (203) when it ends or cannot play, so the
 * reply queue goes on. stop and pause report nothing. Call it from a thread with a Looper (the
 * main thread); the player's callbacks come there.
 */
public class MusicPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final String TAG = "XLSDK MusicPlayer";
    private static MusicPlayer mInstance;

    private MediaPlayer mPlayer;
    private Handler mCallback;

    public static synchronized MusicPlayer getInstance() {
        if (mInstance == null) {
            mInstance = new MusicPlayer();
        }
        return mInstance;
    }

    private MusicPlayer() {
    }

    public void setCallback(Handler callback) {
        mCallback = callback;
    }

    public void playUrl(String url) {
        stop();
        MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + url, e);
            finish(player);
        }
    }

    public void pause() {
        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "pause", e);
        }
    }

    public void stop() {
        MediaPlayer player = mPlayer;
        mPlayer = null;
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mPlayer) {
            return;
        }
        mp.start();
        send(MessageWhat.MUSIC_START);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == mPlayer) {
            finish(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "error " + what + "/" + extra);
        if (mp == mPlayer) {
            finish(mp);
        }
        return true;
    }

    private void finish(MediaPlayer mp) {
        if (mp == mPlayer) {
            mPlayer = null;
        }
        mp.release();
        send(MessageWhat.MUSIC_FINISH);
    }

    private void send(int what) {
        if (mCallback != null) {
            mCallback.sendEmptyMessage(what);
        }
    }
}
