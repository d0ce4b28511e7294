/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.RPCStruct), which no registry serves.
 * Parameters of an RPC structure, kept by name as in the real library's store.
 */
package com.smartdevicelink.proxy;

import java.util.Hashtable;

public class RPCStruct {
    private final Hashtable<String, Object> mStore = new Hashtable<String, Object>();

    /** Sets a parameter; null removes it. */
    public void setParameters(String name, Object value) {
        if (value == null) {
            mStore.remove(name);
        } else {
            mStore.put(name, value);
        }
    }

    public Object getParameters(String name) {
        return mStore.get(name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + mStore;
    }
}
