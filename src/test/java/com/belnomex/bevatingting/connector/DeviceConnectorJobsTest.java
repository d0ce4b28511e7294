/*
 * Checks LAN speaker discovery. startDetect sends keep-alive broadcasts through the UDP speaker on
 * port 17000, and replies arriving on that port are turned into BevaDevice objects for the
 * registered listeners. Replies are sent from a loopback socket and given time to arrive with
 * settle. The connected SSID decides whether replies are accepted, and stopDetect in the finally
 * block ends detection even when an assertion fails.
 */
package com.belnomex.bevatingting.connector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;

import com.belnomex.bevatingting.TestApp;
import com.belnomex.bevatingting.beans.device.BevaDevice;
import com.gy.utils.udp.UdpSpeaker;
import com.gy.utils.udp.UdpSpeakerCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * LAN device discovery: keep-alives go out as broadcasts (held back on this machine here), and
 * speaker replies on the loopback become BevaDevices for the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectorJobsTest {

    private static void reply(String text) throws Exception {
        // The reply goes out from an ephemeral loopback port to 17000, the port the speaker
        // listens on, and settle(10) then gives the receive time to reach the listeners.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            byte[] b = text.getBytes("UTF-8");
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 17000));
        }
        TestApp.settle(10);
    }

    private static void ssid(String name) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The shadow Wi-Fi manager reports this SSID as the current connection, which is the value
        // the connector copies into each device.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);
        shadowOf(wm).setConnectionInfo(info);
    }

    @Test
    public void keepAlivesGoOutAndSpeakerRepliesBecomeDevices() throws Exception {
        final List<String> sent = new ArrayList<>();
        // The callback records each outgoing message as "msg@host:port" before it is sent.
        UdpSpeaker.get(17000).addCallback(new UdpSpeakerCallback() {
            @Override
            public boolean onSendBefore(String msg, String host, int port) {
                sent.add(msg + "@" + host + ":" + port);
                return true;
            }

            @Override
            public void onSendSuccess(String msg, String host, int port) {
            }

            @Override
            public void onSendFailed(String msg, String host, int port, Exception e) {
            }

            @Override
            public void onReceive(String msg, String host, int port) {
            }

            @Override
            public void onReceiveError(Exception e) {
            }
        });
        final List<BevaDevice> found = new ArrayList<>();
        DeviceConnector.OnDeviceDetectorListener listener = new DeviceConnector.OnDeviceDetectorListener() {
            @Override
            public void onDeviceDetected(BevaDevice device) {
                found.add(device);
            }
        };
        DeviceConnector connector = DeviceConnector.getInstance();
        connector.addOnDeviceDetectorListener(listener);
        // The same listener is added twice, yet one valid reply yields exactly one device, so
        // duplicates are not delivered twice.
        connector.addOnDeviceDetectorListener(listener);
        ssid("HomeWifi");
        connector.startDetect();
        try {
            // This waits up to 100 settles for the first keep-alive to appear.
            for (int i = 0; i < 100 && sent.isEmpty(); i++) {
                TestApp.settle(1);
            }
            assertEquals("app:keepalive@255.255.255.255:18000", sent.get(0));

            // Only "type:keepalive:dsn" is accepted. "hello:there:A1" and a keep-alive without a
            // dsn produce no device.
            reply("hello:there:A1");
            reply("10:keepalive");
            reply("10:keepalive:A1B2");
            assertEquals(1, found.size());
            BevaDevice device = found.get(0);
            assertEquals("A1B2", device.deviceDsn);
            // The device name is "BEVA_" followed by the dsn.
            assertEquals("BEVA_A1B2", device.deviceName);
            assertEquals("127.0.0.1", device.deviceAddress);
            assertEquals("HomeWifi", device.deviceWifiSSid);
            assertEquals(10, device.deviceType);
            // handed on in a Parcel (an Intent or Bundle), the device keeps its Wi-Fi
            Parcel parcel = Parcel.obtain();
            device.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            assertEquals("HomeWifi", BevaDevice.CREATOR.createFromParcel(parcel).deviceWifiSSid);
            parcel.recycle();

            // on a speaker's own hotspot replies are not taken
            ssid("BEVA_A1B2");
            reply("10:keepalive:C3");
            connector.removeOnDeviceDetectorListener(listener);
            ssid("HomeWifi");
            reply("10:keepalive:D4");
            assertEquals(1, found.size());

            // detection starts again after a stop, and a second start replaces the first
            connector.stopDetect();
            // After a stop, detection starts again, and a second start replaces the first rather
            // than adding a second sender.
            connector.startDetect();
            connector.startDetect();
            sent.clear();
            // Over 2 s of real time exactly one keep-alive is recorded, which shows that only one
            // sender is running.
            Thread.sleep(2000);
            assertEquals("[app:keepalive@255.255.255.255:18000]", sent.toString());
        } finally {
            // Stopping in finally keeps the detector from sending into later tests.
            connector.stopDetect();
        }
    }
}
