/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.RPCResponse), which no registry serves.
 * The head unit's answer to a request: success, result code, and the request's correlation id.
 */
package com.smartdevicelink.proxy;

import com.smartdevicelink.proxy.rpc.enums.Result;

public class RPCResponse extends RPCMessage {
    private Integer mCorrelationID;
    private Result mResultCode;

    public RPCResponse(String functionName) {
        super(functionName);
    }

    public void setCorrelationID(Integer correlationID) {
        mCorrelationID = correlationID;
    }

    public Integer getCorrelationID() {
        return mCorrelationID;
    }

    public void setResultCode(Result resultCode) {
        mResultCode = resultCode;
    }

    public Result getResultCode() {
        return mResultCode;
    }

    public Boolean getSuccess() {
        return mResultCode == Result.SUCCESS;
    }

    @Override
    public String toString() {
        return super.toString() + " " + mResultCode + " #" + mCorrelationID;
    }
}
