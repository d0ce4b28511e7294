/*
 * Holds the asset paths and atlas region names that the game looks up by string: background and
 * loading-bar textures, per-emotion texture atlases and voice clips for one character, a shared
 * prop atlas, a bird sound and region names. Paths are relative to the internal assets folder, as
 * Background and BirdAndLeaves open them through Gdx.files.internal or the stage's asset manager.
 * The prop atlas must already be loaded in that manager before either actor's setup reads it.
 */
package com.belnomex.bevatingting.game;

public class GameConsts {


    /**
     * 场景
     */
    /*
     * 背景
     */
    public static final String TEXTURE_BACKGROUND = "game_res/background/caodi.png";
    /*
     * 天空
     */
    public static final String TEXTURE_BACKGROUND_SKY = "game_res/background/tiankong.png";
    /*
     * 热气球
     */
    public static final String TEXTURE_BACKGROUND_REQIQIU = "game_res/background/reqiqiu.png";
    /**
     * Loading
     */
    public static final String TEXTURE_LOADING_HEAD = "game_res/loading/loading_head.png";
    /**
     * These three and TEXTURE_LOADING_HEAD make up the progress bar that Background draws while
     * the asset manager's progress is below its finish delay.
     */
    public static final String TEXTURE_LOADING_BG = "game_res/loading/loading_bg.png";
    public static final String TEXTURE_LOADING_PROGRESS = "game_res/loading/loading_progress.png";
    public static final String TEXTURE_LOADING_TEXT = "game_res/loading/loading_text.png";


    /**
     * 角色
     */
    /*
     * 皮克
     */
    public static final String ATLAS_PIKE_NORMAL = "game_res/emotion/pike/img/normal.pack";
    /**
     * Each emotion has its own .pack file under pike/img, and its voice clip below uses the same
     * word under pike/voice.
     */
    public static final String ATLAS_PIKE_WALK = "game_res/emotion/pike/img/walk.pack";
    public static final String ATLAS_PIKE_HAPPY = "game_res/emotion/pike/img/happy.pack";
    public static final String ATLAS_PIKE_LISTEN = "game_res/emotion/pike/img/listen.pack";
    public static final String ATLAS_PIKE_SPEAK = "game_res/emotion/pike/img/speak.pack";
    public static final String ATLAS_PIKE_THINK = "game_res/emotion/pike/img/think.pack";
    public static final String ATLAS_PIKE_SCARE = "game_res/emotion/pike/img/scare.pack";
    public static final String ATLAS_PIKE_SLEEP = "game_res/emotion/pike/img/sleep.pack";
    public static final String ATLAS_PIKE_SAD = "game_res/emotion/pike/img/sad.pack";


    public static final String ATLAS_PIKE_ALL = "game_res/emotion/pike/img/all.pack";
    /**
     * 工具
     */
    public static final String ATLAS_INTERACT_TOYS = "game_res/stuff/interact_toys.pack";

    /**
     * 声音
     */
    public static final String SOUND_BIRD = "game_res/stuff/bird.mp3";
    /**
     * WAV clips, unlike SOUND_BIRD, which is an MP3 that BirdAndLeaves opens as Music.
     */
    public static final String SOUND_PIKE_HAPPY = "game_res/emotion/pike/voice/happy.wav";
    public static final String SOUND_PIKE_THINK = "game_res/emotion/pike/voice/think.wav";
    public static final String SOUND_PIKE_SCARE = "game_res/emotion/pike/voice/scare.wav";
    public static final String SOUND_PIKE_SLEEP = "game_res/emotion/pike/voice/sleep.wav";
    public static final String SOUND_PIKE_SAD = "game_res/emotion/pike/voice/sad.wav";


    /**
     * Region名字
     */
    public static final String ATLAS_NAME_LAUGH = "happy";
    /**
     * The region strings follow the emotion folder words, not the constant names: LAUGH is
     * "happy", CONFUSE "think", FEAR "scare", REST "sleep" and DEPRESSED "sad", so look up by the
     * string.
     */
    public static final String ATLAS_NAME_SPEAK = "speak";
    public static final String ATLAS_NAME_LISTEN = "listen";
    public static final String ATLAS_NAME_CONFUSE = "think";
    public static final String ATLAS_NAME_FEAR = "scare";
    public static final String ATLAS_NAME_REST = "sleep";
    public static final String ATLAS_NAME_WALK = "walk";
    public static final String ATLAS_NAME_NORMAL = "normal";
    public static final String ATLAS_NAME_DEPRESSED = "sad";
}
