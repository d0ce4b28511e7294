package com.belnomex.xlsdk;

/**
 * Dialogue session contract: sendMsg feeds key-value data, and start and stop bracket the session.
 */
public interface IXLTalker {

    /**
     * 传入键值对
     * @param key
     * @param value
     */
    public abstract void sendMsg(String key, String value);

    /**
     * 开始对话
     */
    public abstract void start();

    /**
     * 停止对话
     */
    public abstract void stop();

    public abstract void startWithTts(String ttsWord);
}
