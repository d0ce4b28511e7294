package com.gy.utils.audio.mpd.beans;

/**
 * One entry of an MPD playlist. A device keeps a track as "&lt;id&gt;.mp3" in its library; a
 * stream entry is the track's url with "?id=&lt;id&gt;" appended.
 */
public class Music {
    public String file;
    /** position in the playlist */
    public int pos;
    /** MPD's song id in the current playlist */
    public int mpdId;
    /** seconds */
    public int time;

    public boolean isStream() {
        return file != null && file.contains("://");
    }

    /**
     * @return the track id of a library file name or of a stream url's "id" parameter; "" if none
     */
    public static String getId(String file) {
        if (file == null) {
            return "";
        }
        if (file.contains("://")) {
            int q = file.indexOf('?');
            if (q >= 0) {
                for (String param : file.substring(q + 1).split("&")) {
                    if (param.startsWith("id=")) {
                        return param.substring(3);
                    }
                }
            }
            return "";
        }
        String name = file.substring(file.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * @return the library file name of a track id
     */
    public static String id2FileName(String id) {
        return id + ".mp3";
    }

    @Override
    public String toString() {
        return "Music{file=" + file + ", pos=" + pos + ", mpdId=" + mpdId + ", time=" + time + "}";
    }
}
