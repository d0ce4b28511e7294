/*
 * Stand-in for SmartDeviceLink 4.x (com.smartdevicelink.proxy.rpc.SendLocationResponse), which no registry serves.
 * Answer to SendLocation.
 */
package com.smartdevicelink.proxy.rpc;

import com.smartdevicelink.proxy.RPCResponse;

public class SendLocationResponse extends RPCResponse {

    public SendLocationResponse() {
        super("SendLocationResponse");
    }
}
