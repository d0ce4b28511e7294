/*
 * Parses the "key: value" lines of a status answer into typed fields. Unknown keys are ignored,
 * and a value that fails to parse leaves its field as it was. Without the matching lines, state
 * stays "stop", songId stays -1 and volume stays 0.
 */
package com.gy.utils.audio.mpd.beans;

import java.util.List;

/**
 * Answer of the MPD "status" command.
 */
public class MPDStatus {
    private int volume;
    private boolean repeat;
    private boolean random;
    private boolean single;
    private String state = "stop";
    private int songId = -1;
    private long elapsedTime;
    private long totalTime;

    /**
     * @param lines "key: value" lines of the answer
     */
    public MPDStatus(List<String> lines) {
        for (String line : lines) {
            // The line is split at the first ": ". A line without one is skipped.
            int colon = line.indexOf(": ");
            if (colon < 0) {
                continue;
            }
            String key = line.substring(0, colon);
            String value = line.substring(colon + 2).trim();
            try {
                if ("volume".equals(key)) {
                    volume = Integer.parseInt(value);
                } else if ("repeat".equals(key)) {
                    repeat = "1".equals(value);
                } else if ("random".equals(key)) {
                    random = "1".equals(value);
                } else if ("single".equals(key)) {
                    single = "1".equals(value);
                } else if ("state".equals(key)) {
                    state = value;
                } else if ("songid".equals(key)) {
                    songId = Integer.parseInt(value);
                } else if ("time".equals(key)) {
                    // The old time field holds integer seconds as elapsed:total, so "42:215" gives
                    // 42 and 215. Without a colon, parts[1] throws after elapsedTime is already
                    // set, and the catch below takes it.
                    String[] parts = value.split(":");
                    elapsedTime = Long.parseLong(parts[0]);
                    totalTime = Long.parseLong(parts[1]);
                } else if ("elapsed".equals(key)) {
                    // Fractional seconds are truncated, so "42.7" gives 42. When both time and
                    // elapsed or duration appear, whichever line comes later wins.
                    elapsedTime = (long) Double.parseDouble(value);
                } else if ("duration".equals(key)) {
                    totalTime = (long) Double.parseDouble(value);
                }
            } catch (RuntimeException e) {
                // a value of another form is left at its default
            }
        }
    }

    /** 0-100, or -1 when the device has no mixer */
    public int getVolume() {
        return volume;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public boolean isRandom() {
        return random;
    }

    public boolean isSingle() {
        return single;
    }

    /** "play", "pause" or "stop" */
    public String getState() {
        return state;
    }

    /** -1 when no song is current */
    public int getSongId() {
        return songId;
    }

    /** seconds */
    public long getElapsedTime() {
        return elapsedTime;
    }

    /** seconds */
    public long getTotalTime() {
        return totalTime;
    }

    @Override
    public String toString() {
        return "MPDStatus{state=" + state + ", songId=" + songId + ", " + elapsedTime + "/" + totalTime
                + "s, volume=" + volume + ", repeat=" + repeat + ", random=" + random + ", single=" + single + "}";
    }
}
