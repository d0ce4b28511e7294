/*
 * Checks, under Robolectric, that the Bluetooth helper turns system broadcasts and a shadowed A2DP
 * profile proxy into calls on its listener. Each test builds the helper on the test application
 * and registers an Events recorder. It then drives the shadow adapter or sends broadcasts, and
 * idles the main looper so queued receivers run. Finally it compares the recorded event list as
 * one string.
 */
package com.gy.utils.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BluetoothUtilsTest {

    /**
     * Records each callback as a short tag in arrival order, so a test can compare the whole
     * sequence with one toString; onFoundDevice also keeps the device so its identity can be
     * checked.
     */
    private static class Events implements BluetoothUtils.OnBluetoothListener {
        final List<String> list = new ArrayList<>();
        BluetoothDevice device;

        @Override public void onOpenError() { list.add("openError"); }
        @Override public void onBluetoothProxyServiceConnected() { list.add("proxy"); }
        @Override public void onBluetoothProxyServiceDisConnected() { list.add("proxyLost"); }
        @Override public void onFoundDevice(BluetoothDevice d, String name) { device = d; list.add("found " + name); }
        @Override public void onDiscoveryFinished() { list.add("finished"); }
        @Override public void onBondStateChanged(BluetoothDevice d, int state) { list.add("bond " + state); }
        @Override public void onDeviceConnected(BluetoothDevice d) { list.add("acl"); }
        @Override public void onA2dpDeviceConnected(BluetoothDevice d) { list.add("a2dp"); }
        @Override public void onDeviceDisConnected(BluetoothDevice d) { list.add("aclLost"); }
    }

    @Test
    public void discoveryReportsFoundDeviceAndItsEnd() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The test expects discovery to start only on an enabled adapter, so the shadow is
        // switched on before search.
        shadowOf(adapter).setEnabled(true);
        BluetoothUtils bt = new BluetoothUtils(app);
        Events events = new Events();
        bt.addOnBluetoothListener(events);

        bt.search();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The found broadcast goes through the application so it reaches whatever receiver the
        // helper registered; the name extra is the text the listener must pass on after "found ".
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, "Beva-M1"));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Sent broadcasts are only delivered when the main looper runs; without this idle the
        // event list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // cancelSearch must stop the discovery that search started, which the final isDiscovering
        // check confirms.
        bt.cancelSearch();

        assertEquals("[found Beva-M1, finished]", events.list.toString());
        assertSame(device, events.device);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void a2dpProxyAnswersConnectedDeviceQueries() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // Registers the fake proxy for the A2DP profile, so a profile proxy request from the
        // helper connects to it and produces the "proxy" event.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:66");
        BluetoothUtils bt = new BluetoothUtils(app);
        Events events = new Events();
        bt.addOnBluetoothListener(events);

        // Before connectA2dpRemoteService there is no proxy, and the lookup is expected to answer
        // null rather than fail.
        assertNull(bt.getConnectedA2dpDevice());
        bt.connectA2dpRemoteService();
        // A device still connecting counts for the connected-or-connecting check but not for the
        // connected-only lookup by address.
        shadowOf(a2dp).addDevice(speaker, BluetoothProfile.STATE_CONNECTING);
        assertTrue(bt.isA2dpConnectedOrConnectingDeviceByAddr("00:11:22:33:44:66"));
        assertNull(bt.getConnectedA2dpDeviceByAddr("00:11:22:33:44:66"));
        shadowOf(a2dp).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
        assertSame(speaker, bt.getConnectedA2dpDevice());
        // The state-change broadcast with STATE_CONNECTED is what the helper is expected to turn
        // into onA2dpDeviceConnected, recorded as "a2dp" after "proxy".
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, speaker).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[proxy, a2dp]", events.list.toString());
    }
}
