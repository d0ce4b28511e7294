/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.RPCRequest), which no registry serves.
 * A request the app sends to the head unit; its answer carries the same correlation id.
 */
package com.smartdevicelink.proxy;

public class RPCRequest extends RPCMessage {
    private Integer mCorrelationID;

    public RPCRequest(String functionName) {
        super(functionName);
    }

    public void setCorrelationID(Integer correlationID) {
        mCorrelationID = correlationID;
    }

    public Integer getCorrelationID() {
        return mCorrelationID;
    }
}
