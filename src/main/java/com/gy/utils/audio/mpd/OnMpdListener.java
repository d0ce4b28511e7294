package com.gy.utils.audio.mpd;

/**
 * Events of MpdPlayerUtils, on the main thread. onResponse gets the command as it was sent and
 * its answer: MPDStatus for "status", List&lt;Music&gt; for "playlistid" and "listplaylistinfo",
 * List&lt;String&gt; for "listall" (file names) and "idle" (changed subsystems, e.g. "player"),
 * null for the other commands.
 */
public interface OnMpdListener {
    void onConnectSuccess(String ip);

    void onConnectFail(String ip);

    /** the link broke and is being opened again */
    void onReconnect(String ip);

    void onResponse(String cmd, Object data);
}
