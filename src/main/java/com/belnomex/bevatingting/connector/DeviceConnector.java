/*
 * Finds devices on the local network over UDP. startDetect gets a UdpSpeaker for port 17000,
 * attaches the shared callback and broadcasts a keep-alive on a timer. Each received message
 * containing "keepalive" becomes a BevaDevice, which is handed to every registered listener. One
 * lazily created instance holds the speaker, the timer and the listener list, so all callers share
 * the same detection run. stopDetect detaches the callback and cancels the timer, and a later
 * startDetect starts over.
 */
package com.belnomex.bevatingting.connector;

import com.belnomex.bevatingting.application.BTApplication;
import com.belnomex.bevatingting.beans.device.BevaDevice;
import com.gy.utils.udp.UdpSpeaker;
import com.gy.utils.udp.UdpSpeakerCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceConnector {
    private static DeviceConnector mInstance;

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static DeviceConnector getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceConnector();
        }
        return mInstance;
    }

    /**
     * Local port passed to UdpSpeaker.get; the broadcasts themselves go to a different port,
     * 18000.
     */
    private final int UDP_SEND_PORT = 17000;
    private UdpSpeaker udpSpeaker;
    private Timer detectTimer = new Timer();

    /**
     * Stays null until the first addOnDeviceDetectorListener call, which is why onReceive and
     * removal check for null before touching it.
     */
    private List<OnDeviceDetectorListener> deviceDetectorListeners;
    /**
     * Only onReceive does any work; the send and error hooks are empty, and onSendBefore returns
     * false for every message.
     */
    private UdpSpeakerCallback udpSpeakerCallback = new UdpSpeakerCallback() {

        @Override
        public boolean onSendBefore(String msg, String host, int port) {
            return false;
        }

        @Override
        public void onSendSuccess(String msg, String host, int port) {

        }

        @Override
        public void onSendFailed(String msg, String host, int port, Exception e) {

        }

        @Override
        public void onReceive(String msg, String host, int port) {
            String ssid = BTApplication.getWifiUtils().getConnectedWifiSSid();
            // Reports devices only while the phone's connected SSID does not start with "BEVA",
            // and the message only needs to contain "keepalive" somewhere, not start with it.
            if (msg.contains("keepalive") && !ssid.startsWith("BEVA")) {
                String[] strs = msg.split(":");
                // The serial is the third colon-separated field: "keepalive:x:123" splits into
                // three parts and gives dsn "123" and name "BEVA_123". Messages with fewer than
                // three parts are dropped.
                if (strs.length >= 3) {
                    String dsn = strs[2];
                    BevaDevice device = new BevaDevice();
                    device.deviceType = BevaDevice.Type.TYPE_WIFI_V1;
                    device.deviceAddress = host;
                    device.deviceName = "BEVA_" + dsn;
                    device.deviceDsn = dsn;
                    device.deviceWifiSSid = ssid;

                    // Each matching reply builds a new BevaDevice, so a device that answers every
                    // broadcast is reported to the listeners each time it answers.
                    if (deviceDetectorListeners != null) {
                        for (OnDeviceDetectorListener listener : deviceDetectorListeners) {
                            listener.onDeviceDetected(device);
                        }
                    }
                }
            }
        }

        @Override
        public void onReceiveError(Exception e) {

        }
    };

    private DeviceConnector() {

    }

    public void startDetect() {
        // The speaker is looked up on each start rather than in the constructor, so the callback
        // is attached again every time detection begins.
        udpSpeaker = UdpSpeaker.get(UDP_SEND_PORT);
        udpSpeaker.addCallback(udpSpeakerCallback);
        // A cancelled Timer takes no more tasks and a TimerTask is scheduled once only, so each
        // start ends the last Timer and makes both anew.
        detectTimer.cancel();
        detectTimer = new Timer();
        // Broadcasts a keep-alive so devices on the LAN answer. The first broadcast goes out after
        // 1 s, then one every 5 s.
        detectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Sends to the IPv4 limited-broadcast address, which reaches every host on the
                // local segment at port 18000.
                udpSpeaker.send(UdpCommand.getKeepAliveStr(), "255.255.255.255", 18000);
            }
        }, 1000, 5000);
    }

    /**
     * Can run before any startDetect, because the null check covers an unset speaker and the
     * initial Timer can be cancelled.
     */
    public void stopDetect() {
        if (udpSpeaker != null) {
            udpSpeaker.removeCallback(udpSpeakerCallback);
        }
        detectTimer.cancel();
    }

    /**
     * Adding the same listener a second time has no effect, because contains compares with equals.
     */
    public void addOnDeviceDetectorListener(OnDeviceDetectorListener listener) {
        if (deviceDetectorListeners == null) {
            deviceDetectorListeners = new ArrayList<>();
        }
        if (!deviceDetectorListeners.contains(listener)) {
            deviceDetectorListeners.add(listener);
        }
    }

    public void removeOnDeviceDetectorListener(OnDeviceDetectorListener listener) {
        if (deviceDetectorListeners != null && deviceDetectorListeners.contains(listener)) {
            deviceDetectorListeners.remove(listener);
        }
    }

    public interface OnDeviceDetectorListener {
        void onDeviceDetected(BevaDevice device);
    }
}
