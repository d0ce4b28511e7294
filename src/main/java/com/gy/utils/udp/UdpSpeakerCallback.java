package com.gy.utils.udp;

/**
 * description：输出消息回调
 */
public interface UdpSpeakerCallback {

    boolean onSendBefore(String deviceIp, String deviceId, int deviceType);

    void onSendSuccess(String deviceIp, String deviceId, int deviceType);

    void onSendFailed(String deviceIp, String deviceId, int devicType, Exception e);

    void onReceive(String deviceIp, String deviceId, int deviceType);

    /**
     * Receive errors carry no device IP, ID or type, unlike send failures.
     */
    void onReceiveError(Exception e);
}
