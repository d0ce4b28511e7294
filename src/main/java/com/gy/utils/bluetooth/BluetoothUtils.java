/*
 * Wraps the default Bluetooth adapter for one application context. The constructor registers a
 * broadcast receiver for adapter, device and A2DP events, and each received event or profile-proxy
 * callback is fanned out to the registered listeners. Commands such as enableBluetooth, search,
 * bondDevice and connectA2dpRemoteService only start work; their outcomes come back later through
 * the listener callbacks. The A2DP proxy is held in mA2dp once the service listener hands it over,
 * so connectA2dpRemoteService must be called and its callback awaited before the A2DP queries or
 * connectAudioDevice can do anything. A SecurityException is logged or turned into false, null or
 * an empty list rather than thrown.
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
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gy.utils.log.LogUtils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bluetooth of the phone: switch, discovery, bonding and the A2DP (audio) profile. Events of the
 * system broadcasts and of the profile proxy go to every OnBluetoothListener on the main thread.
 */
public class BluetoothUtils {

    private static final String TAG = "BluetoothUtils";

    /**
     * Kept as the application context when there is one, so the receiver registration and the
     * profile proxy are not tied to the context passed in.
     */
    private Context mContext;
    /**
     * Null when the device has no Bluetooth adapter; every method that uses it checks for null
     * first.
     */
    private BluetoothAdapter mAdapter;
    /**
     * Set only by mServiceListener when the A2DP service connects and cleared when it disconnects;
     * while it is null the A2DP queries return empty results.
     */
    private BluetoothA2dp mA2dp;
    /**
     * True from an accepted getProfileProxy request until the service disconnects, so repeated
     * connectA2dpRemoteService calls do not send a second request while the first is pending.
     */
    private boolean mIsProxyRequested;
    /**
     * Used to post callbacks that would otherwise run inside the caller's own call, so they arrive
     * later on the main thread like real events do.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write so a listener can add or remove listeners from inside a callback without
     * disturbing the loop that is delivering it.
     */
    private List<OnBluetoothListener> mListeners = new CopyOnWriteArrayList<>();

    public BluetoothUtils(Context context) {
        // Falls back to the given context when it has no application context.
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        // Every action in this filter has its own branch in mReceiver, so adding an action here
        // needs a matching branch there.
        mContext.registerReceiver(mReceiver, filter);
    }

    public void addOnBluetoothListener(OnBluetoothListener listener) {
        // A null listener is dropped and a duplicate is ignored, so each event reaches a listener
        // at most once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeOnBluetoothListener(OnBluetoothListener listener) {
        mListeners.remove(listener);
    }

    public boolean isBluetoothEnabled() {
        try {
            // No adapter gives false, and so does a refused permission.
            return mAdapter != null && mAdapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Switches Bluetooth on or off without asking the user. A refused switch-on reports onOpenError
     * and returns false (the caller can then ask through ACTION_REQUEST_ENABLE).
     */
    public boolean enableBluetooth(boolean enable) {
        boolean ok = false;
        try {
            if (mAdapter != null) {
                // ok only says whether the request was accepted; the adapter has not finished
                // switching, and the final state arrives through ACTION_STATE_CHANGED.
                ok = enable ? mAdapter.enable() : mAdapter.disable();
            }
        } catch (SecurityException e) {
            LogUtils.e(TAG, "enableBluetooth: " + e.getMessage());
        }
        // Only a refused switch-on is reported, and it is called directly on the caller's thread.
        // A refused switch-off just returns false, and a switch-on that is accepted here but later
        // falls back to off is reported by the receiver.
        if (enable && !ok) {
            for (OnBluetoothListener l : mListeners) {
                l.onOpenError();
            }
        }
        return ok;
    }

    /**
     * Starts a new discovery (a running one is restarted). Found devices come through onFoundDevice,
     * the end through onDiscoveryFinished; a discovery that cannot start ends at once.
     */
    public void search() {
        boolean started = false;
        try {
            if (mAdapter != null) {
                // Cancelling first makes startDiscovery begin a new scan instead of relying on the
                // one already running.
                if (mAdapter.isDiscovering()) {
                    mAdapter.cancelDiscovery();
                }
                started = mAdapter.startDiscovery();
            }
        } catch (SecurityException e) {
            LogUtils.e(TAG, "search: " + e.getMessage());
        }
        // A discovery that never started produces no ACTION_DISCOVERY_FINISHED broadcast, so the
        // end is reported here. It is posted so that it still arrives after search returns, as a
        // real finish would.
        if (!started) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnBluetoothListener l : mListeners) {
                        l.onDiscoveryFinished();
                    }
                }
            });
        }
    }

    public void cancelSearch() {
        try {
            if (mAdapter != null && mAdapter.isDiscovering()) {
                mAdapter.cancelDiscovery();
            }
        } catch (SecurityException e) {
            LogUtils.e(TAG, "cancelSearch: " + e.getMessage());
        }
    }

    /**
     * Pairs with the device; the outcome comes through onBondStateChanged.
     */
    public void bondDevice(BluetoothDevice device) {
        try {
            // A refused request is only logged, so listeners hear nothing about it.
            if (device != null && !device.createBond()) {
                LogUtils.d(TAG, "createBond refused " + device.getAddress());
            }
        } catch (SecurityException e) {
            LogUtils.e(TAG, "bondDevice: " + e.getMessage());
        }
    }

    /**
     * Asks for the A2DP profile proxy; onBluetoothProxyServiceConnected follows (at once when the
     * proxy is already held).
     */
    public void connectA2dpRemoteService() {
        // With the proxy already held, no new request is made; the callback is posted so it still
        // arrives after this call returns, as a fresh connection would.
        if (mA2dp != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnBluetoothListener l : mListeners) {
                        l.onBluetoothProxyServiceConnected();
                    }
                }
            });
            return;
        }
        // A request already in flight will reach onServiceConnected, which notifies every
        // listener, so no second request is sent.
        if (mAdapter == null || mIsProxyRequested) {
            return;
        }
        try {
            // The flag takes the return value, so a refused request (false) leaves the way open
            // for a later call to try again.
            mIsProxyRequested = mAdapter.getProfileProxy(mContext, mServiceListener, BluetoothProfile.A2DP);
        } catch (Exception e) {
            LogUtils.e(TAG, "connectA2dpRemoteService: " + e.getMessage());
        }
    }

    /**
     * Connects a bonded device as the audio output (BluetoothA2dp.connect, a hidden method called by
     * reflection). Needs the proxy of connectA2dpRemoteService.
     */
    public void connectAudioDevice(BluetoothDevice device) {
        if (mA2dp == null || device == null) {
            LogUtils.d(TAG, "connectAudioDevice without proxy or device");
            return;
        }
        a2dpConnect(mA2dp, device);
    }

    /**
     * Static and given the proxy as an argument, so it works with any proxy instance. The method
     * is looked up on every call; a missing method, a failed invoke or a result that is not a
     * Boolean all give false.
     */
    static boolean a2dpConnect(BluetoothA2dp a2dp, BluetoothDevice device) {
        try {
            Method connect = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
            Object result = connect.invoke(a2dp, device);
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            LogUtils.e(TAG, "a2dp connect: " + e);
            return false;
        }
    }

    /**
     * @return the first device connected through A2DP, or null (also when the proxy is not held)
     */
    public BluetoothDevice getConnectedA2dpDevice() {
        // Example: with two connected sinks, this returns the one the proxy lists first.
        List<BluetoothDevice> devices = getA2dpDevices(BluetoothProfile.STATE_CONNECTED);
        return devices.isEmpty() ? null : devices.get(0);
    }

    public BluetoothDevice getConnectedA2dpDeviceByAddr(String address) {
        for (BluetoothDevice device : getA2dpDevices(BluetoothProfile.STATE_CONNECTED)) {
            // Addresses compare without regard to case, so a lower-case address still matches; a
            // null address never matches, and the method returns null.
            if (device.getAddress().equalsIgnoreCase(address)) {
                return device;
            }
        }
        return null;
    }

    public boolean isA2dpConnectedOrConnectingDeviceByAddr(String address) {
        // A device that is still connecting counts as true, so a connection already in progress is
        // detected.
        for (BluetoothDevice device : getA2dpDevices(BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING)) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns a list so that callers can loop without null checks: the list is empty when
     * the proxy is missing, when permission is refused, or when the proxy returns null.
     */
    private List<BluetoothDevice> getA2dpDevices(int... states) {
        List<BluetoothDevice> devices = null;
        try {
            if (mA2dp != null) {
                devices = mA2dp.getDevicesMatchingConnectionStates(states);
            }
        } catch (SecurityException e) {
            LogUtils.e(TAG, "getA2dpDevices: " + e.getMessage());
        }
        return devices == null ? new java.util.ArrayList<BluetoothDevice>() : devices;
    }

    private BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The proxy is only requested for A2DP, and this check keeps a proxy for another
            // profile from being cast to BluetoothA2dp.
            if (profile == BluetoothProfile.A2DP) {
                mA2dp = (BluetoothA2dp) proxy;
                for (OnBluetoothListener l : mListeners) {
                    l.onBluetoothProxyServiceConnected();
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                // Clearing both fields lets the next connectA2dpRemoteService call ask for a new
                // proxy.
                mA2dp = null;
                mIsProxyRequested = false;
                for (OnBluetoothListener l : mListeners) {
                    l.onBluetoothProxyServiceDisConnected();
                }
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Null for the adapter actions, which carry no device extra; device callbacks pass it
            // on unchecked, so listeners can also receive null.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // The broadcast name may be empty, so the device's own name is tried next. That
                // name can still be null, and onFoundDevice passes it on either way.
                String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                if (TextUtils.isEmpty(name) && device != null) {
                    try {
                        name = device.getName();
                    } catch (SecurityException e) {
                        name = null;
                    }
                }
                for (OnBluetoothListener l : mListeners) {
                    l.onFoundDevice(device, name);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                for (OnBluetoothListener l : mListeners) {
                    l.onDiscoveryFinished();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A missing extra reads as BOND_NONE.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                for (OnBluetoothListener l : mListeners) {
                    l.onBondStateChanged(device, state);
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                for (OnBluetoothListener l : mListeners) {
                    l.onDeviceConnected(device);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                for (OnBluetoothListener l : mListeners) {
                    l.onDeviceDisConnected(device);
                }
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // Only a change to connected, with a device present, is reported; the connecting,
                // disconnecting and disconnected states are dropped here.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED && device != null) {
                    for (OnBluetoothListener l : mListeners) {
                        l.onA2dpDeviceConnected(device);
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Turning on that falls back to off is a failed switch-on.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // With ERROR as the default for both extras, a broadcast missing either one cannot
                // match the failed-start check.
                int prev = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF && prev == BluetoothAdapter.STATE_TURNING_ON) {
                    for (OnBluetoothListener l : mListeners) {
                        l.onOpenError();
                    }
                }
            }
        }
    };

    /**
     * Callbacks arrive on the main thread, except onOpenError from a refused enableBluetooth,
     * which runs on the thread that called it.
     */
    public interface OnBluetoothListener {
        void onOpenError();

        void onBluetoothProxyServiceConnected();

        void onBluetoothProxyServiceDisConnected();

        /**
         * Both device and name may be null.
         */
        void onFoundDevice(BluetoothDevice device, String name);

        void onDiscoveryFinished();

        /**
         * state is one of the BluetoothDevice.BOND_* values, or BOND_NONE when the extra is
         * missing.
         */
        void onBondStateChanged(BluetoothDevice device, int state);

        void onDeviceConnected(BluetoothDevice device);

        void onA2dpDeviceConnected(BluetoothDevice device);

        void onDeviceDisConnected(BluetoothDevice device);
    }
}
