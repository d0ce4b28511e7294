package com.lorvato.xlsdk.Entity;

/**
 * Two distinct public int constants named for music start and finish.
 */
public class MessageWhat {
    public static final int MUSIC_START = 0xCA;
    public static final int MUSIC_FINISH = 0xCB;
}
