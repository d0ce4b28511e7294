/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.RPCMessage), which no registry serves.
 * An RPC with its function name ("Show", "Alert", "PutFile", ...).
 */
package com.smartdevicelink.proxy;

public class RPCMessage extends RPCStruct {
    private final String mFunctionName;

    public RPCMessage(String functionName) {
        mFunctionName = functionName;
    }

    public String getFunctionName() {
        return mFunctionName;
    }

    @Override
    public String toString() {
        return mFunctionName + super.toString().substring(getClass().getSimpleName().length());
    }
}
