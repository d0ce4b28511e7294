/*
 * String identifiers for message kinds: text, restart and failure, greeting requests, playback of
 * music, story, tts, image and audio, volume and brightness adjustment, restore, ending service,
 * sleep, repeat, refusal, error and listening state. Each value is the lowercase form of its field
 * name.
 */
package com.lorvato.xlsdk.Entity;

/**
 * The fields are neither final nor compile-time constants. They cannot serve as switch case
 * labels, so comparisons against them use equals.
 */
public class MessageType {
    /**
     * 文本
     */
    public static String TEXT = "text";
    /**
     * 重启
     */
    public static String RESTART = "restart";
    /**
     * 操作失败
     */
    public static String OPERATION_FAILED = "operation_failed";
    /**
     * 端和服务器建立连接之后，向服务器端请求打招呼的语句
     */
    public static String REQUEST_GREETING = "request_greeting";
    /**
     * 连接之后发送当前的用户信息以及状态
     */
    public static String RESTORE_WITH_GREETING = "restore_with_greeting";
    /**
     * 过程消息类型
     * 播放音乐
     */
    public static String PLAY_MUSIC = "play_music";
    /**
     * 播放故事
     */
    public static String PLAY_STORY = "play_story";
    /**
     * 播放tts
     */
    public static String PLAY_TTS = "play_tts";
    /**
     * 播放图片
     */
    public static String PLAY_IMG = "play_img";
    /**
     * 播放语音
     */
    public static String PLAY_AUDIO = "play_audio";
    /**
     * 调节音量
     */
    public static String ADJUST_VOLUME = "adjust_volume";
    /**
     * 调节亮度
     */
    public static String ADJUST_BRIGHTNESS = "adjust_brightness";
    /**
     * 恢复
     */
    public static String RESTORE = "restore";

    public static String END_SERVICE = "end_service";
    /**
     * 控制休眠状态
     */
    public static String SLEEP_SLEEP = "sleep_sleep";
    /**
     * 重复刚刚的动作
     */
    public static String REPEAT_LAST = "repeat_last";
    /**
     * 拒绝播放
     */
    public static String REFUSE_PLAY = "refuse_play";
    /**
     * 错误
     */
    public static String ERROR = "error";
    /**
     * 用户没有说话
     */
    public static String NO_LISTEN = "no_listen";

    /**
     * 继续监听
     */
    public static String CONTINUE_LISTEN = "continue_listen";

}
