/*
 * Connects one device as the phone's A2DP audio output, pairing it first when it is not bonded.
 * The constructor registers for bond-state and A2DP connection-state broadcasts and asks for the
 * A2DP profile proxy, which arrives later. connectA2dp waits for the proxy through
 * mIsWaitingProxy. isMine drops broadcasts about other devices. finish clears mDevice, so
 * broadcasts that come after the result are dropped too. destroy unregisters the receiver and
 * closes the proxy.
 */
package com.gy.utils.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gy.utils.log.LogUtils;

/**
 * Connects one device as the phone's audio output: pairs it first when needed, then connects it
 * through the A2DP profile, and reports success or failure once per startConnect.
 */
public class A2dpConnecter {

    private static final String TAG = "A2dpConnecter";

    private Context mContext;
    private BluetoothAdapter mAdapter;
    private BluetoothA2dp mA2dp;
    private BluetoothDevice mDevice;
    private boolean mIsWaitingProxy;
    private OnA2dpConnectorListener mListener;

    /**
     * @throws IllegalStateException when the phone has no Bluetooth
     */
    public A2dpConnecter(Context context, OnA2dpConnectorListener listener) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null) {
            throw new IllegalStateException("no bluetooth adapter");
        }
        // The application context is used when there is one, so the registration is not tied to a
        // single Activity.
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        mListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
        // The proxy arrives later in mServiceListener; until then mA2dp stays null.
        mAdapter.getProfileProxy(mContext, mServiceListener, BluetoothProfile.A2DP);
    }

    public void startConnect(BluetoothDevice device) {
        // A new call replaces the device of any attempt in progress, and that attempt's later
        // broadcasts are then ignored.
        mDevice = device;
        if (device == null) {
            finish(false);
            return;
        }
        try {
            // A bonded device is connected at once. Otherwise createBond starts pairing, and the
            // bond broadcast carries the outcome. A false return means pairing could not start.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                connectA2dp();
            } else if (!device.createBond()) {
                finish(false);
            }
        } catch (SecurityException e) {
            // On Android versions that require the Bluetooth connect permission, these calls throw
            // SecurityException without it.
            LogUtils.e(TAG, "startConnect: " + e.getMessage());
            finish(false);
        }
    }

    public void destroy() {
        mDevice = null;
        try {
            // Unregistering twice throws IllegalArgumentException, so a second destroy does no
            // harm.
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // already unregistered
        }
        if (mA2dp != null) {
            mAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dp);
            mA2dp = null;
        }
    }

    private void connectA2dp() {
        if (mA2dp == null) {
            // continued in onServiceConnected
            mIsWaitingProxy = true;
            return;
        }
        // An already connected device succeeds at once, because no state broadcast would follow.
        // When a2dpConnect returns true, the result comes from the connection-state broadcast.
        if (mA2dp.getConnectionState(mDevice) == BluetoothProfile.STATE_CONNECTED) {
            finish(true);
        } else if (!BluetoothUtils.a2dpConnect(mA2dp, mDevice)) {
            finish(false);
        }
    }

    private void finish(boolean success) {
        LogUtils.d(TAG, "a2dp connect " + (success ? "success" : "fail"));
        // Clearing the device makes isMine false, so the same attempt gives no second result.
        mDevice = null;
        if (mListener != null) {
            if (success) {
                mListener.onA2dpConnectSuccess();
            } else {
                mListener.onA2dpConnectFail();
            }
        }
    }

    private boolean isMine(BluetoothDevice device) {
        // Devices are compared by address, since a broadcast carries its own BluetoothDevice
        // object.
        return mDevice != null && device != null && mDevice.getAddress().equals(device.getAddress());
    }

    private BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mA2dp = (BluetoothA2dp) proxy;
            if (mIsWaitingProxy && mDevice != null) {
                mIsWaitingProxy = false;
                connectA2dp();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // After this, the next connectA2dp waits for the proxy again.
            mA2dp = null;
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (!isMine(device)) {
                return;
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                // BOND_BONDING is ignored. BOND_NONE after createBond means pairing failed or was
                // cancelled.
                if (state == BluetoothDevice.BOND_BONDED) {
                    connectA2dp();
                } else if (state == BluetoothDevice.BOND_NONE) {
                    finish(false);
                }
            } else {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                int prev = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    finish(true);
                } else if (state == BluetoothProfile.STATE_DISCONNECTED && prev == BluetoothProfile.STATE_CONNECTING) {
                    finish(false);
                }
            }
        }
    };

    public interface OnA2dpConnectorListener {
        void onA2dpConnectSuccess();

        void onA2dpConnectFail();
    }
}
