package com.gy.utils.audio.mediaplayer;

/**
 * State of a player as its listeners see it: isPlaying 1 or 0, times in milliseconds, volume
 * 0-100.
 */
public class MediaStatus {
    public int isPlaying;
    public int duration;
    public int currentTime;
    public int volume = 100;

    /**
     * Copies every value of the other status.
     */
    public void update(MediaStatus other) {
        if (other == null) {
            return;
        }
        isPlaying = other.isPlaying;
        duration = other.duration;
        currentTime = other.currentTime;
        volume = other.volume;
    }

    @Override
    public String toString() {
        return "MediaStatus{isPlaying=" + isPlaying + ", duration=" + duration + ", currentTime=" + currentTime
                + ", volume=" + volume + "}";
    }
}
