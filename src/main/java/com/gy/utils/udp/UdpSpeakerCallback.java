package com.gy.utils.udp;

/**
 * description：输出消息回调
 */
public interface UdpSpeakerCallback {

    boolean onSendBefore(String msg, String host, int port);

    void onSendSuccess(String msg, String host, int port);

    void onSendFailed(String msg, String host, int port, Exception e);

    void onReceive(String msg, String host, int port);

    /**
     * Receive errors carry no text, host or port, unlike send failures.
     */
    void onReceiveError(Exception e);
}
