package com.belnomex.xlsdk;

/**
 * 语音识别回调
 */
public interface IXLTalkerRecogniserStateCallback {

    /**
     * 开始说话回调
     */
    public void onStartListen();

    /**
     * 说话识别结果回调
     */
    public void onListenResult();

    /**
     * 说话识别错误回调
     * @param code
     * @param msg
     */
    public void onListenError(int code, String msg);

}
