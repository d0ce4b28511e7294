/*
 * Receives playback events, each with a MediaStatus; onError also carries a text description.
 */
package com.gy.utils.audio.mediaplayer;

public interface OnMediaListener {
    void onCompelete(MediaStatus status);

    void onError(MediaStatus status, String what);

    void onPause(MediaStatus status);

    void onPlay(MediaStatus status);

    void onSeek(MediaStatus status);

    void onStop(MediaStatus status);
}
